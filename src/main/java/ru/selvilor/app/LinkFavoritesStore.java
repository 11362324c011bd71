/*
 * Keeps a per-account set of favorite person ids in one app-private file, encrypted with AES-GCM
 * under an Android Keystore key. The current account id is read from preferences, and its SHA-256
 * hex digest names both the key alias and the file, so each account gets its own key and file.
 * Both public entry points build a fresh store under one static lock, and the toggle does read,
 * change and write inside that lock, so concurrent toggles cannot lose each other's updates. The
 * decrypted JSON also holds the owner id, which is checked on every read.
 */
package ru.selvilor.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class LinkFavoritesStore {
  private static final String PREFIX = "mayak.link.favorites.v1.";
  /**
   * Shared by every instance, so reads and writes from any thread for any account are serialized.
   */
  private static final Object LOCK = new Object();

  private final Context app;
  private final String owner;
  private final String scope;
  private final String alias;
  private final java.io.File file;

  private LinkFavoritesStore(Context context) throws Exception {
    app = context.getApplicationContext();
    owner = Api.prefs(app).getString("user_id", "");
    // With no signed-in account there is no scope to derive, so both entry points fail here before
    // any file or key is touched.
    if (owner.isEmpty()) throw new IllegalStateException("Нет пользователя для локальных настроек");
    // A 32-byte digest gives a 64-character lowercase hex scope, which keeps the raw account id
    // out of the alias and the file name.
    scope = hex(MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8)));
    alias = PREFIX + scope;
    file = new java.io.File(app.getFilesDir(), "link-favorites-" + scope + ".bin");
  }

  static Set<String> favoritePeopleIds(Context context) throws Exception {
    synchronized (LOCK) {
      return new LinkFavoritesStore(context).read();
    }
  }

  static FavoriteChange toggleFavoritePerson(Context context, String personId) throws Exception {
    synchronized (LOCK) {
      LinkFavoritesStore store = new LinkFavoritesStore(context);
      Set<String> ids = store.read();
      // Set.remove returns true when the id was present, so an existing favorite is dropped and
      // reported as not added; otherwise it is appended last. For example, {a, b} with b gives {a}
      // and false, while with c it gives {a, b, c} and true.
      boolean becameFavorite = !ids.remove(personId);
      if (becameFavorite) ids.add(personId);
      store.write(ids);
      return new FavoriteChange(ids, becameFavorite);
    }
  }

  /**
   * Returns the stored key for this account's alias, or creates a 256-bit AES key for GCM without
   * padding on first use.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    KeyStore.Entry entry = store.getEntry(alias, null);
    if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  /**
   * A missing file means no favorites yet and yields an empty set. A file that is too short, has a
   * bad IV length byte or fails GCM authentication throws instead of being treated as empty.
   */
  private Set<String> read() throws Exception {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    if (!file.isFile()) return result;
    byte[] stored = readAll(file);
    // Stored layout is one IV-length byte, then the IV, then ciphertext with its 16-byte GCM tag
    // appended.
    if (stored.length < 16) throw new IllegalStateException("Повреждено зашифрованное избранное");
    int ivLength = stored[0] & 0xff;
    if (ivLength < 12 || ivLength > 16 || stored.length <= ivLength + 1) {
      throw new IllegalStateException("Повреждено зашифрованное избранное");
    }
    byte[] iv = java.util.Arrays.copyOfRange(stored, 1, ivLength + 1);
    byte[] encrypted = java.util.Arrays.copyOfRange(stored, ivLength + 1, stored.length);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length must match what the encrypting cipher used; a changed byte makes
    // doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    JSONObject object = new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    // Rejects a file that decrypts but names another owner.
    if (!owner.equals(object.optString("owner"))) {
      throw new SecurityException("Избранное принадлежит другому аккаунту");
    }
    JSONArray values = object.optJSONArray("people");
    for (int i = 0; values != null && i < values.length(); i++) {
      // Empty or non-string entries are skipped, and LinkedHashSet drops duplicates while keeping
      // file order.
      String id = values.optString(i, "");
      if (!id.isEmpty()) result.add(id);
    }
    return result;
  }

  private void write(Set<String> ids) throws Exception {
    JSONObject object = new JSONObject();
    object.put("owner", owner);
    object.put("people", new JSONArray(ids));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(object.toString().getBytes(StandardCharsets.UTF_8));
    byte[] stored = new byte[1 + iv.length + encrypted.length];
    stored[0] = (byte) iv.length;
    System.arraycopy(iv, 0, stored, 1, iv.length);
    System.arraycopy(encrypted, 0, stored, 1 + iv.length, encrypted.length);
    // The data is written and synced to a sibling temp file first, so a crash mid-write leaves the
    // previous file intact.
    java.io.File temp = new java.io.File(file.getParentFile(), file.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temp)) {
      output.write(stored);
      output.getFD().sync();
    }
    try {
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException failure) {
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static byte[] readAll(java.io.File source) throws Exception {
    try (FileInputStream input = new FileInputStream(source);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
      return output.toByteArray();
    }
  }

  private static String hex(byte[] data) {
    StringBuilder value = new StringBuilder(data.length * 2);
    // Masking with 0xff keeps negative bytes as two hex digits, so -1 becomes "ff"; Locale.ROOT
    // fixes the digit format.
    for (byte item : data) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return value.toString();
  }

  static final class FavoriteChange {
    final Set<String> ids;
    final boolean added;

    FavoriteChange(Set<String> ids, boolean added) {
      // Copies the set, so later changes to the caller's set do not show up in the result.
      this.ids = new LinkedHashSet<>(ids);
      this.added = added;
    }
  }
}
