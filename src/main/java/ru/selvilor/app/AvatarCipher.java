/*
 * Encrypts and decrypts avatar JPEG bytes with AES-GCM. Each seal uses a fresh random 256-bit key
 * and 96-bit nonce, and binds the ciphertext to a kind/id context through additional authenticated
 * data. seal returns the key, the nonce, the ciphertext and a SHA-256 digest of the ciphertext,
 * all as Base64 text. open needs those four values plus the same kind and id. It checks their
 * sizes and the digest before decrypting, and key and ciphertext buffers are zeroed in finally
 * blocks.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AvatarCipher {
    static final int MAX_BYTES = 128 * 1024;

    static final class Sealed {
        final String key, nonce, ciphertext, digest;
        Sealed(String key, String nonce, String ciphertext, String digest) { this.key = key; this.nonce = nonce; this.ciphertext = ciphertext; this.digest = digest; }
    }

    private AvatarCipher() {}

    /**
     * Rejects a kind outside 1–128 characters or an id outside 8–128 characters, both limited to
     * letters, digits, underscore and hyphen. Because neither part can contain a newline, the
     * newline-separated label, kind and id cannot run together ambiguously.
     */
    private static byte[] aad(String kind, String id) {
        if (kind == null || id == null || !kind.matches("[a-zA-Z0-9_-]{1,128}") || !id.matches("[a-zA-Z0-9_-]{8,128}")) throw new SecurityException("Неверный контекст фото");
        return ("MAYAK-AVATAR/1\n" + kind + "\n" + id).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hashes the decoded ciphertext bytes rather than the Base64 text, so two encodings of the
     * same bytes give the same digest.
     */
    static String digest(String ciphertext) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(ciphertext);
        try { return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        finally { Arrays.fill(bytes, (byte) 0); }
    }

    static Sealed seal(byte[] jpeg, String kind, String id) throws Exception {
        // Plaintext must be 4 to MAX_BYTES bytes; the same SecurityException message covers the
        // null and too-short cases.
        if (jpeg == null || jpeg.length < 4 || jpeg.length > MAX_BYTES) throw new SecurityException("Слишком большое фото");
        byte[] key = new byte[32], nonce = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key); random.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad(kind, id));
            String ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(jpeg));
            return new Sealed(Base64.getEncoder().encodeToString(key), Base64.getEncoder().encodeToString(nonce), ciphertext, digest(ciphertext));
        } finally { Arrays.fill(key, (byte) 0); }
    }

    static byte[] open(String ciphertext, String key64, String nonce64, String digest, String kind, String id) throws Exception {
        // Text sizes are checked before any decoding. 44 Base64 characters hold 32 bytes, which
        // fits both the key and a SHA-256 digest, and 16 characters hold the 12-byte nonce. The
        // 180,000-character cap is above the 174,784 characters needed for the largest valid
        // ciphertext of MAX_BYTES + 16 = 131,088 bytes.
        if (ciphertext == null || ciphertext.length() > 180_000 || key64 == null || key64.length() != 44 || nonce64 == null || nonce64.length() != 16 || digest == null || digest.length() != 44) throw new SecurityException("Неверный защищённый файл");
        byte[] key = Base64.getDecoder().decode(key64), nonce = Base64.getDecoder().decode(nonce64), bytes = Base64.getDecoder().decode(ciphertext);
        try {
            // 20 is the 16-byte GCM tag plus the 4-byte minimum plaintext that seal accepts. The
            // digest is recomputed and compared with MessageDigest.isEqual before any decryption.
            // A kind or id that differs from the one used in seal makes doFinal fail its tag
            // check.
            if (key.length != 32 || nonce.length != 12 || bytes.length < 20 || bytes.length > MAX_BYTES + 16 || !MessageDigest.isEqual(digest(ciphertext).getBytes(StandardCharsets.US_ASCII), digest.getBytes(StandardCharsets.US_ASCII))) throw new SecurityException("Фото не подтверждено");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad(kind, id));
            return cipher.doFinal(bytes);
        } finally { Arrays.fill(key, (byte) 0); Arrays.fill(bytes, (byte) 0); }
    }
}
