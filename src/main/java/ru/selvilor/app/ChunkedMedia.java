/*
 * Encrypts a media blob chunk by chunk under a fresh random 32-byte AES key and 8-byte nonce
 * prefix. It returns the concatenated ciphertext as Base64, plus a JSON descriptor holding the
 * key, prefix, total size and chunk size. crypt handles one chunk in either direction, so a reader
 * can decrypt chunk i from the descriptor fields and the same kind.
 */
package ru.selvilor.app;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Every 128 KiB chunk is an independent AES-GCM message whose nonce and
 * authenticated data are bound to its index, the total size and the media kind.
 */
final class ChunkedMedia {
    /**
     * A 300 000-byte input splits into plaintext chunks of 131 072, 131 072 and 37 856 bytes, each
     * growing by a 16-byte tag.
     */
    static final int CHUNK = 128 * 1024;

    static final class Encoded {
        String data;
        JSONObject descriptor;
        Encoded(String data, JSONObject descriptor) { this.data = data; this.descriptor = descriptor; }
    }

    static byte[] crypt(boolean encrypt, byte[] root, byte[] prefix,
                                int index, long size, byte[] input, String kind) throws Exception {
        // Totals above 20 MiB are rejected, so encrypt throws for larger media.
        if (root.length != 32 || prefix.length != 8 || index < 0 || size < 0
                || size > 20_971_520L)
            throw new SecurityException("Неверный заголовок медиапотока");
        // Nonce is the 8-byte prefix followed by the 4-byte big-endian index, so every chunk under
        // one key gets a distinct nonce.
        byte[] nonce = ByteBuffer.allocate(12).put(prefix).putInt(index).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(root, "AES"), new GCMParameterSpec(128, nonce));
        // Decrypting with a different kind, size or index makes doFinal fail tag verification.
        String aad = "mayak-stream-v1|" + kind + "|" + size + "|" + index;
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(input);
    }

    interface Progress { void update(long processedBytes); }
    static Encoded encrypt(byte[] plain, String kind) throws Exception {
        return encrypt(plain, kind, bytes -> {});
    }

    static Encoded encrypt(byte[] plain, String kind, Progress progress) throws Exception {
        byte[] root = new byte[32];
        byte[] prefix = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(root);
        random.nextBytes(prefix);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int index = 0;
            // Empty input skips the loop, giving empty data and a descriptor with size 0.
            for (int offset = 0; offset < plain.length; offset += CHUNK, index++) {
                byte[] chunk = Arrays.copyOfRange(plain, offset, Math.min(offset + CHUNK, plain.length));
                bytes.write(crypt(true, root, prefix, index, plain.length, chunk, kind));
                // Reports cumulative plaintext bytes, ending at plain.length.
                progress.update(Math.min(offset + CHUNK, plain.length));
            }
            return new Encoded(Base64.getEncoder().encodeToString(bytes.toByteArray()), new JSONObject()
                    .put("version", 1).put("size", plain.length).put("chunk_size", CHUNK)
                    .put("key", Base64.getEncoder().encodeToString(root))
                    .put("prefix", Base64.getEncoder().encodeToString(prefix)));
        } finally { Arrays.fill(root, (byte) 0); }
    }

    private ChunkedMedia() {}
}
