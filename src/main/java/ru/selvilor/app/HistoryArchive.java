/*
 * Seals a JSON payload into a self-describing JSON container under a password, and opens it again.
 * encrypt derives an AES key from the password and a random salt with PBKDF2, encrypts the UTF-8
 * payload with AES-GCM under a random nonce, and records the parameters with Base64 salt, iv and
 * ciphertext. decrypt accepts only containers whose declared parameters equal these constants. It
 * rederives the key and authenticates the same associated data. Plaintext and derived key bytes
 * are zeroed after use.
 */
package ru.selvilor.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Password-encrypted history transfer file. */
final class HistoryArchive {
    private static final String FORMAT = "mayak-history-transfer";
    /**
     * decrypt rejects any other count, so changing this makes every existing file unreadable.
     */
    private static final int ITERATIONS = 600_000;
    private static final int MAX_PLAIN = 64 * 1024 * 1024;
    /**
     * Bounds the container's character count before parsing, a looser limit than the plaintext
     * because Base64 and JSON add overhead.
     */
    private static final int MAX_FILE = 128 * 1024 * 1024;

    private HistoryArchive() {}

    private static SecretKey key(char[] password, byte[] salt) throws Exception {
        // 256-bit PBKDF2 output is used directly as the AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        byte[] encoded = null;
        try {
            encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
                    .getEncoded();
            return new SecretKeySpec(encoded, "AES");
        } finally {
            // Clears the spec's own copy of the password; the caller's array is left as it is.
            spec.clearPassword();
            if (encoded != null) Arrays.fill(encoded, (byte) 0);
        }
    }

    static String encrypt(char[] password, JSONObject payload) throws Exception {
        byte[] plain = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (plain.length > MAX_PLAIN) throw new IOException("История превышает ограничение 64 МБ");
        // A fresh salt and nonce per file, so each file gets its own key and the same plaintext
        // never encrypts the same way twice.
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(nonce);
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, nonce));
            // Associated data binds the format name and version 1; decrypt must feed identical
            // bytes or the tag check fails.
            cipher.updateAAD((FORMAT + "\n1").getBytes(StandardCharsets.UTF_8));
            // The result is the ciphertext with the 16-byte GCM tag appended, so its length is the
            // plaintext length plus 16.
            encrypted = cipher.doFinal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        return new JSONObject().put("format", FORMAT).put("version", 1)
                .put("kdf", "PBKDF2-HMAC-SHA-256").put("iterations", ITERATIONS)
                .put("cipher", "AES-256-GCM")
                .put("salt", Base64.getEncoder().encodeToString(salt))
                .put("iv", Base64.getEncoder().encodeToString(nonce))
                .put("ciphertext", Base64.getEncoder().encodeToString(encrypted))
                .toString();
    }

    static JSONObject decrypt(String file, char[] password) throws Exception {
        if (file.length() > MAX_FILE) throw new IOException("История превышает ограничение 128 МБ");
        JSONObject container = new JSONObject(file);
        if (!FORMAT.equals(container.optString("format")) || container.optInt("version") != 1
                || !"PBKDF2-HMAC-SHA-256".equals(container.optString("kdf"))
                || container.optInt("iterations") != ITERATIONS
                || !"AES-256-GCM".equals(container.optString("cipher")))
            throw new IOException("Формат истории не поддерживается");
        byte[] salt = Base64.getDecoder().decode(container.getString("salt"));
        byte[] nonce = Base64.getDecoder().decode(container.getString("iv"));
        byte[] encrypted = Base64.getDecoder().decode(container.getString("ciphertext"));
        // A valid ciphertext holds at least the 16-byte tag and at most the plaintext limit plus
        // that tag.
        if (salt.length != 16 || nonce.length != 12 || encrypted.length < 16
                || encrypted.length > MAX_PLAIN + 16) throw new IOException("Повреждены параметры истории");
        byte[] plain = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, nonce));
            cipher.updateAAD((FORMAT + "\n1").getBytes(StandardCharsets.UTF_8));
            plain = cipher.doFinal(encrypted);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (javax.crypto.AEADBadTagException error) {
            throw new SecurityException("История повреждена или ключ другого устройства", error);
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(encrypted, (byte) 0);
        }
    }
}
