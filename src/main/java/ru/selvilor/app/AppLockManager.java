/*
 * Stores and checks an app-lock PIN in private SharedPreferences. Each PIN is stretched with
 * PBKDF2 over a fresh 16-byte salt and then passed through an HMAC keyed by an Android Keystore
 * key, and only the salt, that result and a keyed digest of the first four digits are saved. An
 * optional emergency PIN is kept under "emergency_"-prefixed keys and must differ from the
 * ordinary PIN in its first four digits. The session flags live in static volatile fields, while
 * manual locks, failure counts and the lock-out deadline are persisted, and needsGate combines the
 * two through AppLockPolicy.gate. The Keystore key is created on first use, preferring StrongBox,
 * and cached until clearCachedPepper is called.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class AppLockManager {
    private static final String PEPPER_ALIAS = "mayak.app.pin.pepper.v1";
    /**
     * ITER is the PBKDF2 iteration count used by kdf; it is not stored with the verifiers, so
     * changing it makes every saved verifier stop matching.
     */
    private static final String PREF = "mayak_app_lock_v1"; private static final int ITER = 220_000; private static final SecureRandom RNG = new SecureRandom();
    /**
     * Both flags exist only for the life of the process and start false, so a fresh process counts
     * as locked; lockNow resets both.
     */
    private static volatile boolean unlocked = false, gateShowing = false;
    /**
     * Filled by pepperKey and cleared by clearCachedPepper; after clearing, the next pepperKey
     * call reloads the key from the Keystore alias.
     */
    private static volatile SecretKey cachedPepper;

    static void clearCachedPepper() { cachedPepper = null; }

    private AppLockManager() {}
    private static SharedPreferences p(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    static boolean supported() { return true; }
    static boolean configured(Context c) { return supported() && p(c).getBoolean("configured", false); }
    static boolean protectionEnabled(Context c) { return supported() && p(c).getBoolean("enabled", false); }
    /**
     * Enabling protection drops the in-memory session at once. Disabling goes through
     * unlockSession, which also clears the manual lock and every failure counter, and throws if
     * that commit fails.
     */
    static void setProtectionEnabled(Context c, boolean enabled) { p(c).edit().putBoolean("enabled", enabled).apply(); if (enabled) lockNow(); else unlockSession(c); }
    static boolean biometricEnabled(Context c) { return configured(c) && p(c).getBoolean("biometric", true); }
    static void setBiometricEnabled(Context c, boolean enabled) { p(c).edit().putBoolean("biometric", enabled).apply(); }
    /**
     * Defaults to 30000 ms when unset; negative stored values read as 0.
     */
    static long lockDelayMs(Context c) { return Math.max(0, p(c).getLong("background_delay_ms", 30_000)); }
    static void setLockDelayMs(Context c, long ms) { p(c).edit().putLong("background_delay_ms", Math.max(0, ms)).apply(); }
    static boolean signedIn(Context c) { return supported() && !Api.prefs(c).getString("token", "").isEmpty(); }
    static boolean needsSetup(Context c) { return signedIn(c) && !configured(c); }
    /**
     * supported is passed as a literal true. unlocked is the in-memory session flag, so after a
     * process restart the gate applies again whenever protection is enabled.
     */
    static boolean needsGate(Context c) { return AppLockPolicy.gate(signedIn(c), true, configured(c), protectionEnabled(c), manuallyLocked(c), unlocked); }
    static boolean gateShowing() { return gateShowing; }
    static void gateShowing(boolean v) { gateShowing = v; }
    static boolean manuallyLocked(Context c) { return p(c).getBoolean("manual_locked", false); }
    /**
     * commit runs synchronously, so a failed write throws before the session is dropped and the
     * lock is never shown as set without being saved.
     */
    static void lockManually(Context c) { if (!p(c).edit().putBoolean("manual_locked", true).commit()) throw new IllegalStateException("Не удалось сохранить блокировку"); lockNow(); }
    /**
     * After this commit retryAfter returns 0 and failure counting starts again from zero; the
     * session flags change only once the write has succeeded.
     */
    static void unlockSession(Context c) { if (!p(c).edit().putBoolean("manual_locked", false).putInt("automatic_probes", 0).putInt("fail_count", 0).putLong("lock_until", 0).commit()) throw new IllegalStateException("Не удалось сохранить разблокировку"); unlocked = true; gateShowing = false; }
    static int lockChoice(Context c) { return AppLockPolicy.selection(protectionEnabled(c), lockDelayMs(c)); }
    /**
     * Index 0 is the manual-only choice: it disables automatic protection and stores DELAYS[0] =
     * -1 clamped to 0. Any other index enables protection with its delay, e.g. index 3 stores
     * 60000 ms.
     */
    static void setLockChoice(Context c, int index) { if (index < 0 || index >= AppLockPolicy.DELAYS.length) throw new IllegalArgumentException(); if (!p(c).edit().putBoolean("enabled", index != 0).putLong("background_delay_ms", Math.max(0, AppLockPolicy.DELAYS[index])).commit()) throw new IllegalStateException("Не удалось сохранить режим"); }
    /**
     * Clamped to 4..8, with a default of 6 when nothing is saved.
     */
    static int emergencyPinLength(Context c) { return Math.max(4, Math.min(8, p(c).getInt("emergency_pin_length", 6))); }
    /**
     * Returns 8 while the ordinary length is unknown, or while an emergency PIN exists without a
     * stored length, so input is never cut short. Otherwise it returns the longer known length,
     * e.g. ordinary 5 and emergency 7 gives 7.
     */
    static int maxPinLength(Context c) { if (!p(c).contains("pin_length")) return 8; if (emergencyConfigured(c) && !p(c).contains("emergency_pin_length")) return 8; return emergencyConfigured(c) ? Math.max(pinLength(c), emergencyPinLength(c)) : pinLength(c); }
    /**
     * Any valid PIN counts as complete while a relevant length is unknown; otherwise its length
     * must equal the ordinary or the emergency length. E.g. with ordinary length 6 and no
     * emergency PIN, "1234" gives false and "123456" gives true.
     */
    static boolean completeLength(Context c, String pin) { return pin != null && validPin(pin) && (!p(c).contains("pin_length") || (emergencyConfigured(c) && !p(c).contains("emergency_pin_length")) || pin.length() == pinLength(c) || (emergencyConfigured(c) && pin.length() == emergencyPinLength(c))); }
    // Keyed digest of the first four digits, used to keep the ordinary and emergency PINs from sharing a start.
    private static String prefix(Context c, String pin, String salt) throws Exception { return b64(pepper(c, ("pin-prefix4/v1:" + salt + ":" + pin.substring(0, 4)).getBytes(StandardCharsets.UTF_8))); }
    /**
     * The key prefix chooses the record ("" for ordinary, "emergency_" for emergency). The entered
     * PIN's digest is recomputed with that record's salt and compared with MessageDigest.isEqual;
     * the method throws when the record has no stored digest.
     */
    private static boolean samePrefix(Context c, String p, String prefix) throws Exception { String salt = p(c).getString(prefix + "salt", ""); String saved = p(c).getString(prefix + "prefix4", ""); if (saved.isEmpty()) throw new IllegalStateException("Сначала подтвердите обычный PIN"); return MessageDigest.isEqual(un64(saved), un64(prefix(c, p, salt))); }
    static int pinLength(Context c) { return Math.max(4, Math.min(8, p(c).getInt("pin_length", 6))); }
    static boolean validPin(String v) { return AppLockPolicy.validPin(v, true); }
    static String pinRange() { return "от 4 до 8 цифр"; }
    static void lockNow() { unlocked = gateShowing = false; }
    /**
     * Performs the reset at most once per install: after automatic_policy reaches 2, later calls
     * return immediately. The reset clears the failures, the lock-out and the probe count in one
     * commit.
     */
    static synchronized void migrateAutomaticPin(Context c) { if (p(c).getInt("automatic_policy", 0) >= 2) return; if (!p(c).edit().putInt("automatic_policy", 2).putInt("fail_count", 0).putLong("lock_until", 0).putInt("automatic_probes", 0).commit()) throw new IllegalStateException("Не удалось обновить проверку PIN"); }
    /**
     * Allows up to 20 automatic probes between resets: with 19 stored, the call writes 20 and
     * returns true; with 20 stored, it returns false. It also returns false if the commit fails,
     * and synchronized keeps the read and the increment together within the process.
     */
    static synchronized boolean beginAutomaticProbe(Context c) { int n = p(c).getInt("automatic_probes", 0); return n < 20 && p(c).edit().putInt("automatic_probes", n + 1).commit(); }
    /**
     * Runs after a successful ordinary match. It refreshes the prefix digest, records the entered
     * length as verified and clears all counters. It throws SecurityException when no salt is
     * stored.
     */
    static void matchedOrdinaryPin(Context c, String pin) throws Exception { String salt = p(c).getString("salt", ""); if (salt.isEmpty()) throw new SecurityException(); if (!p(c).edit().putString("prefix4", prefix(c, pin, salt)).putBoolean("pin_length_verified", true).putInt("pin_length", pin.length()).putInt("automatic_probes", 0).putInt("fail_count", 0).putLong("lock_until", 0).commit()) throw new IOException("Не удалось завершить проверку PIN"); }
    /**
     * Remaining lock-out time in milliseconds, or 0 when none is set or it has expired.
     */
    static long retryAfter(Context c) { return Math.max(0, p(c).getLong("lock_until", 0) - System.currentTimeMillis()); }

    /**
     * Checks run in order: format, then an emergency PIN without a prefix digest blocks the
     * change, then equal first four digits, then a full match with the emergency PIN. A new salt
     * on every call changes both the verifier and the prefix digest, and one commit keeps them
     * consistent with the length and the cleared counters.
     */
    static void setPin(Context c, String pin) throws Exception {
        if (!validPin(pin)) throw new IllegalArgumentException("PIN должен содержать " + pinRange());
        if (emergencyConfigured(c) && p(c).getString("emergency_prefix4", "").isEmpty()) throw new IllegalArgumentException("Сначала перенастройте аварийный PIN в его настройках или отключите его");
        if (emergencyConfigured(c) && samePrefix(c, pin, "emergency_")) throw new IllegalArgumentException("Первые четыре цифры обычного и аварийного PIN должны различаться");
        if (emergencyConfigured(c) && matchesEmergencyPin(c, pin)) throw new IllegalArgumentException("Обычный PIN должен отличаться от аварийного");
        byte[] salt = new byte[16]; RNG.nextBytes(salt);
        byte[] verifier = pepper(c, kdf(pin, salt));
        if (!p(c).edit().putString("salt", b64(salt)).putString("verifier", b64(verifier)).putString("prefix4", prefix(c, pin, b64(salt))).putBoolean("configured", true).putBoolean("pin_length_verified", true).putInt("pin_length", pin.length()).putInt("fail_count", 0).putLong("lock_until", 0).putInt("policy", 1).putInt("automatic_probes", 0).commit()) throw new IOException("Не удалось сохранить PIN");
    }

    static boolean verifyPin(Context c, String entered) throws Exception {
        // While a lock-out is running, the entry is rejected without hashing and without counting
        // as a failure.
        if (retryAfter(c) > 0) return false; String saltB64 = p(c).getString("salt", ""); String verifierB64 = p(c).getString("verifier", "");
        if (saltB64.isEmpty() || verifierB64.isEmpty()) return false;
        // A match resets every counter through matchedOrdinaryPin.
        if (MessageDigest.isEqual(pepper(c, kdf(entered, un64(saltB64))), un64(verifierB64))) { matchedOrdinaryPin(c, entered); return true; }
        int n = p(c).getInt("fail_count", 0) + 1;
        // Backoff by failure count: 1–4 no wait, 5–7 30 s, 8–9 5 min, 10 or more 15 min. E.g. the
        // 8th wrong PIN sets lock_until to now + 300000.
        long wait = n >= 10 ? 15 * 60_000L : n >= 8 ? 5 * 60_000L : n >= 5 ? 30_000L : 0;
        // apply writes asynchronously; with wait 0, lock_until is reset to 0.
        p(c).edit().putInt("fail_count", n).putLong("lock_until", wait == 0 ? 0 : System.currentTimeMillis() + wait).apply();
        return false;
    }

    /**
     * Unlike verifyPin, this neither counts failures nor honours a lock-out. Once the length is
     * verified, an entry of the wrong length is rejected without running PBKDF2.
     */
    static boolean matchesOrdinaryPin(Context c, String entered) throws Exception {
        if (p(c).getBoolean("pin_length_verified", false) && entered.length() != pinLength(c)) return false;
        String saltB64 = p(c).getString("salt", ""), verifierB64 = p(c).getString("verifier", "");
        return !saltB64.isEmpty() && !verifierB64.isEmpty() && MessageDigest.isEqual(pepper(c, kdf(entered, un64(saltB64))), un64(verifierB64));
    }

    static boolean emergencyConfigured(Context c) { return p(c).getBoolean("emergency_enabled", false); }
    /**
     * Requires a configured ordinary PIN. samePrefix with "" throws when the ordinary prefix
     * digest is missing, so an emergency PIN can only be set after the ordinary digest exists.
     */
    static void validateEmergencyPin(Context c, String pin) throws Exception { if (!validPin(pin) || !configured(c) || samePrefix(c, pin, "") || matchesOrdinaryPin(c, pin)) throw new IllegalArgumentException("Задайте от 4 до 8 цифр. Первые четыре цифры аварийного PIN должны отличаться от обычного"); }

    static void setEmergencyPin(Context c, String pin) throws Exception {
        validateEmergencyPin(c, pin);
        // A fresh salt on every call; the verifier, prefix digest, length and enabled flag are
        // saved together in one commit.
        byte[] salt = new byte[16]; RNG.nextBytes(salt); byte[] verifier = pepper(c, kdf(pin, salt));
        if (!p(c).edit().putString("emergency_salt", b64(salt)).putString("emergency_verifier", b64(verifier)).putString("emergency_prefix4", prefix(c, pin, b64(salt))).putInt("emergency_pin_length", pin.length()).putBoolean("emergency_enabled", true).commit()) throw new IOException("Не удалось сохранить PIN");
    }

    /**
     * Cheapest checks come first: enabled, format, stored length, prefix digest, and only then
     * PBKDF2. With no stored emergency prefix the prefix test is skipped and the full verifier
     * decides.
     */
    static boolean matchesEmergencyPin(Context c, String entered) throws Exception { if (!emergencyConfigured(c) || !validPin(entered) || (p(c).contains("emergency_pin_length") && entered.length() != emergencyPinLength(c))) return false; if (!p(c).getString("emergency_prefix4", "").isEmpty() && !samePrefix(c, entered, "emergency_")) return false; return MessageDigest.isEqual(pepper(c, kdf(entered, un64(p(c).getString("emergency_salt", "")))), un64(p(c).getString("emergency_verifier", ""))); }
    /**
     * After this, emergencyConfigured reads false, so every emergency check returns early.
     */
    static void disableEmergency(Context c) { p(c).edit().remove("emergency_salt").remove("emergency_verifier").remove("emergency_enabled").commit(); }
    static void changePin(Context c, String pin) throws Exception { setPin(c, pin); }

    /**
     * Produces 32 bytes (256 bits) of PBKDF2-HMAC-SHA256 output; the result is never stored
     * directly and is always fed through pepper first.
     */
    private static byte[] kdf(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITER, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
    /**
     * NO_WRAP keeps each value on one line, and un64 must decode with the same flag.
     */
    private static String b64(byte[] v) { return Base64.encodeToString(v, Base64.NO_WRAP); }
    private static byte[] un64(String v) { return Base64.decode(v, Base64.NO_WRAP); }

    /**
     * A new Mac is built on each call. Because the salt alone is not enough, recomputing a
     * verifier or prefix digest needs the Keystore key as well.
     */
    private static byte[] pepper(Context c, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(pepperKey(c));
        return mac.doFinal(value);
    }

    /**
     * Lookup order: cache, then an existing alias, then StrongBox generation on API 28+ when the
     * feature exists, then a plain Keystore key. A failed StrongBox attempt deletes the alias
     * before falling back. If the key is ever replaced, every stored verifier and digest stops
     * matching.
     */
    private static synchronized SecretKey pepperKey(Context c) throws Exception {
        if (cachedPepper != null) return cachedPepper;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        KeyStore.Entry existing = ks.getEntry(PEPPER_ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) return cachedPepper = ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        if (Build.VERSION.SDK_INT >= 28 && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
            try { return cachedPepper = generatePepper(true); } catch (Exception ignored) { try { ks.deleteEntry(PEPPER_ALIAS); } catch (Exception cleanup) { /* fall through */ } }
        }
        return cachedPepper = generatePepper(false);
    }

    /**
     * Builds a 256-bit HMAC-SHA256 sign/verify key under PEPPER_ALIAS; the StrongBox flag is
     * applied only on API 28+.
     */
    private static SecretKey generatePepper(boolean strongBox) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(PEPPER_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256);
        if (strongBox && Build.VERSION.SDK_INT >= 28) builder.setIsStrongBoxBacked(true);
        generator.init(builder.build());
        return generator.generateKey();
    }

    /**
     * On API 31+ the result comes from getSecurityLevel; older devices and unmatched levels fall
     * through to a reflective isInsideSecureHardware call. Any exception, including one from
     * first-time key creation inside pepperKey, returns the generic label.
     */
    static String keySecurity(Context context) {
        try {
            SecretKey key = pepperKey(context); SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            if (Build.VERSION.SDK_INT >= 31) {
                int level = info.getSecurityLevel();
                if (level == KeyProperties.SECURITY_LEVEL_STRONGBOX) return "StrongBox";
                if (level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || level == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE) return "TEE";
                if (level == KeyProperties.SECURITY_LEVEL_SOFTWARE) return "Software";
            }
            Method legacy = KeyInfo.class.getMethod("isInsideSecureHardware");
            return Boolean.TRUE.equals(legacy.invoke(info)) ? "TEE / аппаратное" : "Software";
        } catch (Exception e) { return "Android Keystore"; }
    }
}
