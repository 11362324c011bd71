/*
 * Callers read and write the session token as the plain "token" key, but it is stored under ENC as
 * an encrypted Base64 envelope. Reads go through token(), which decrypts the envelope and caches
 * the result against that exact envelope string. If only a plaintext value exists, token() seals
 * it under ENC and deletes the plaintext. The Keystore key is fetched or created lazily on the
 * first encrypt or decrypt and held in a static field, so every instance shares it and the cache
 * under KEY_LOCK.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * SharedPreferences wrapper that keeps the session token sealed with an AES-GCM key held in
 * Android Keystore; all other keys pass through unchanged.
 */
final class SecurePrefs implements SharedPreferences {
  /**
   * A different alias would create a new key, leaving stored envelopes undecryptable, so token()
   * would return its default.
   */
  private static final String ALIAS = "mayak.prefs.wrap.v1";
  private static final String ENC = "token__enc_v1";
  private static final Object KEY_LOCK = new Object();
  private static volatile SecretKey KEY;
  /**
   * Envelope and decrypted token are updated together under KEY_LOCK, so a changed envelope is
   * always decrypted again.
   */
  private static volatile String cachedEnvelope, cachedToken;
  private final Context app;
  private final SharedPreferences base;

  private SecurePrefs(Context c, SharedPreferences b) { app = c.getApplicationContext(); base = b; }

  static SharedPreferences wrap(Context c, SharedPreferences b) { return new SecurePrefs(c, b); }

  /**
   * Reads the raw file without decrypting. Each encryption uses a fresh IV, so re-saving even the
   * same token changes the stamp. With neither form stored, the result is just "legacy:".
   */
  static String sessionStamp(Context c) {
    SharedPreferences p = c.getApplicationContext().getSharedPreferences("selvilor", Context.MODE_PRIVATE);
    String enc = p.getString(ENC, null);
    // The ciphertext changes when the session changes and never contains the plaintext token.
    return enc != null ? "sealed:" + enc : "legacy:" + p.getString("token", "");
  }

  /**
   * Tries, in order, the cached key, an existing Keystore entry, a StrongBox key on API 28 and up
   * when the feature is reported, then a regular key. A failed StrongBox attempt deletes any
   * partial entry first.
   */
  private SecretKey key() throws Exception {
    synchronized (KEY_LOCK) {
      if (KEY != null) return KEY;
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      KeyStore.Entry entry = ks.getEntry(ALIAS, null);
      if (entry instanceof KeyStore.SecretKeyEntry) {
        KEY = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        return KEY;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && app.getPackageManager().hasSystemFeature(
          PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
        try {
          KEY = generate(true);
          return KEY;
        } catch (Exception unsupported) {
          try { ks.deleteEntry(ALIAS); } catch (Exception ignored) {}
        }
      }
      KEY = generate(false);
      return KEY;
    }
  }

  /**
   * Randomized encryption lets the Keystore choose the IV, so encrypt reads it back from the
   * cipher.
   */
  private SecretKey generate(boolean strongBox) throws Exception {
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true).setKeySize(256);
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) spec.setIsStrongBoxBacked(true);
    g.init(spec.build()); return g.generateKey();
  }

  /**
   * Layout is one IV-length byte, the IV, then the ciphertext with its 16-byte tag. Example: a
   * 12-byte IV and a 20-byte token give 1 + 12 + 36 = 49 bytes before encoding.
   */
  private String encrypt(String value) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = c.getIV();
    byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[1 + iv.length + ct.length];
    out[0] = (byte) iv.length;
    System.arraycopy(iv, 0, out, 1, iv.length);
    System.arraycopy(ct, 0, out, 1 + iv.length, ct.length);
    return Base64.encodeToString(out, Base64.NO_WRAP);
  }

  private String decrypt(String stored) throws Exception {
    byte[] p = Base64.decode(stored, Base64.NO_WRAP); int ivLen = p[0] & 0xff;
    // Empty or truncated input throws here or at p[0], and a wrong key or altered bytes fail the
    // tag check in doFinal.
    if (ivLen < 12 || ivLen > 16 || p.length <= 1 + ivLen) throw new IllegalArgumentException("bad encrypted pref");
    byte[] iv = Arrays.copyOfRange(p, 1, 1 + ivLen); byte[] ct = Arrays.copyOfRange(p, 1 + ivLen, p.length);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    return new String(c.doFinal(ct), StandardCharsets.UTF_8);
  }

  private String token(String def) {
    String enc = base.getString(ENC, null);
    // A decryption failure returns def but leaves the envelope stored, so reads keep failing until
    // the token is rewritten or removed.
    if (enc != null) {
      try {
        synchronized (KEY_LOCK) {
          String t = cachedToken;
          if (!enc.equals(cachedEnvelope) || t == null) { t = decrypt(enc); cachedToken = t; cachedEnvelope = enc; }
          return t;
        }
      }
      catch (Exception e) { return def; }
    }
    // Migrate an old session exactly once.  Failure simply leaves it unchanged for the next start.
    cachedEnvelope = null; cachedToken = null;
    String legacy = base.getString("token", null);
    if (legacy != null) {
      // The envelope write and the plaintext removal go into one commit, so both are applied or
      // neither is.
      try { base.edit().putString(ENC, encrypt(legacy)).remove("token").commit(); } catch (Exception ignored) {}
      return legacy;
    }
    return def;
  }

  /**
   * An undecryptable envelope leaves "token" out. Calling this may also run the migration.
   */
  @Override public Map<String, ?> getAll() {
    Map<String, Object> m = new HashMap<>(base.getAll());
    m.remove(ENC); m.remove("token");
    String t = token(null);
    if (t != null) m.put("token", t);
    return m;
  }

  @Override public String getString(String k, String def) {
    return "token".equals(k) ? token(def) : base.getString(k, def);
  }
  @Override public Set<String> getStringSet(String k, Set<String> d) { return base.getStringSet(k, d); }
  @Override public int getInt(String k, int d) { return base.getInt(k, d); }
  @Override public long getLong(String k, long d) { return base.getLong(k, d); }
  @Override public float getFloat(String k, float d) { return base.getFloat(k, d); }
  @Override public boolean getBoolean(String k, boolean d) { return base.getBoolean(k, d); }
  /**
   * Stays true even when the envelope would fail to decrypt.
   */
  @Override public boolean contains(String k) { return "token".equals(k)
      ? base.contains(ENC) || base.contains("token") : base.contains(k); }
  @Override public Editor edit() { return new SecureEditor(base.edit()); }
  @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
    base.registerOnSharedPreferenceChangeListener(l);
  }
  @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
    base.unregisterOnSharedPreferenceChangeListener(l);
  }

  private final class SecureEditor implements Editor {
    private final Editor e;
    SecureEditor(Editor e) { this.e = e; }
    /**
     * Null removes both stored forms. If encryption fails, this throws instead of storing
     * plaintext.
     */
    @Override public Editor putString(String k, String v) {
      if (!"token".equals(k)) { e.putString(k, v); return this; }
      if (v == null) { e.remove(ENC).remove("token"); return this; }
      try { e.putString(ENC, encrypt(v)).remove("token"); return this; }
      catch (Exception ex) { throw new IllegalStateException("Не удалось защитить токен сессии", ex); }
    }
    @Override public Editor putStringSet(String k, Set<String> v) { e.putStringSet(k, v); return this; }
    @Override public Editor putInt(String k, int v) { e.putInt(k, v); return this; }
    @Override public Editor putLong(String k, long v) { e.putLong(k, v); return this; }
    @Override public Editor putFloat(String k, float v) { e.putFloat(k, v); return this; }
    @Override public Editor putBoolean(String k, boolean v) { e.putBoolean(k, v); return this; }
    @Override public Editor remove(String k) {
      if ("token".equals(k)) e.remove(ENC).remove("token"); else e.remove(k); return this;
    }
    @Override public Editor clear() { e.clear(); return this; }
    @Override public boolean commit() { return e.commit(); }
    @Override public void apply() { e.apply(); }
  }
}
