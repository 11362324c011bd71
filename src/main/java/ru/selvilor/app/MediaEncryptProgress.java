/*
 * Encrypts a whole byte array with AES-GCM in 128 KiB slices and reports progress after each
 * slice. The GCM tag is 128 bits, and the associated data binds the ciphertext to "media|" plus
 * the caller's context string.
 */
package ru.selvilor.app;

final class MediaEncryptProgress {

    static byte[] encrypt(byte[] plainData, byte[] key, byte[] iv, String context,
                          java.util.function.LongConsumer progress) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            new javax.crypto.spec.SecretKeySpec(key, "AES"),
            new javax.crypto.spec.GCMParameterSpec(128, iv)
        );
        // The associated data must be added before any update call. Decryption has to supply the
        // same "media|" + context bytes, or tag verification fails.
        cipher.updateAAD(("media|" + context).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // For GCM encryption the size is the plaintext length plus the 16-byte tag. For example,
        // 300000 bytes gives 300016.
        byte[] encrypted = new byte[cipher.getOutputSize(plainData.length)];
        int written = 0;
        try {
            // A 300000-byte input runs as slices of 131072, 131072 and 37856 bytes.
            for (int offset = 0; offset < plainData.length; offset += 131072) {
                int size = Math.min(131072, plainData.length - offset);
                written += cipher.update(plainData, offset, size, encrypted, written);
                // The ciphertext count can include buffered or tag bytes, so it is clamped to stay
                // within the plaintext length the callback expects.
                progress.accept(Math.min(plainData.length, written));
            }
            written += cipher.doFinal(encrypted, written);
            progress.accept(plainData.length);
            // The buffer is trimmed only when the provider wrote fewer bytes than getOutputSize
            // reserved.
            return written == encrypted.length ? encrypted : java.util.Arrays.copyOf(encrypted, written);
        } catch (Exception error) {
            // The partial ciphertext is wiped before the exception propagates.
            java.util.Arrays.fill(encrypted, (byte) 0);
            throw error;
        }
    }

    private MediaEncryptProgress() {}
}
