/*
 * Encrypts and decrypts a byte blob with an AES-256-GCM key kept in the Android Keystore under a
 * fixed alias, and creates that key on first use. seal lets the cipher pick the IV and writes it,
 * with its length, in front of the ciphertext. open reads that length back, checks it, and passes
 * the IV and the remaining bytes to a decrypting cipher.
 */
package ru.selvilor.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Seals the diagnostic counters file at rest with a Keystore AES-GCM key: [IV length][IV][ciphertext + tag]. */
final class TestDiagnosticEnvelope {
    /**
     * Changing this alias makes key() find or create a different key, so open would then fail on
     * blobs sealed earlier.
     */
    private static final String ALIAS = "mayak.test.diagnostics.v1";
    private TestDiagnosticEnvelope() {}

    static byte[] seal(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; init without parameters
        // makes the cipher generate a fresh IV, which getIV then returns.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[1 + iv.length + sealed.length];
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(sealed, 0, out, 1 + iv.length, sealed.length);
        return out;
    }

    static byte[] open(byte[] stored) throws Exception {
        // Empty input gives length 0, which fails the range check. With a 12-byte IV, a blob of 13
        // bytes or fewer is refused, so at least one byte must follow the IV.
        int ivLength = stored.length == 0 ? 0 : stored[0] & 0xff;
        if (ivLength < 12 || ivLength > 16 || stored.length <= ivLength + 1) throw new SecurityException("Повреждён файл диагностики");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag matches what seal's cipher produced by default. doFinal checks the tag and
        // throws if the data or the key differ.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(stored, 1, ivLength + 1)));
        return cipher.doFinal(stored, ivLength + 1, stored.length - ivLength - 1);
    }

    /** Callers run on TestTelemetry's single IO thread, so only one key is ever generated. */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
