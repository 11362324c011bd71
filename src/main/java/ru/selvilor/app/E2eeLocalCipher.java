package ru.selvilor.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals local files with an AES-GCM device key held in Android Keystore. Layout: "MLC1", a 12-byte
 * IV, then the ciphertext and its 16-byte tag, with the header as AAD. The legacy layout starts
 * with its IV length (12 to 16), so it never reads as current.
 */
final class E2eeLocalCipher {
    private static final String ALIAS = "mayak.local.wrap.v1";
    private static final byte[] MAGIC = "MLC1".getBytes(StandardCharsets.US_ASCII);
    private static final int IV = 12, HEADER = 4 + IV;
    private static final Object KEY_LOCK = new Object();
    private static volatile SecretKey KEY;
    private E2eeLocalCipher() {}

    static boolean isCurrent(byte[] blob) {
        return blob != null && blob.length >= HEADER + 16 && Arrays.equals(Arrays.copyOf(blob, 4), MAGIC);
    }

    static byte[] seal(byte[] plain) throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The Keystore chooses the IV, so it is read back.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(MAGIC);
        byte[] iv = cipher.getIV();
        if (iv.length != IV) throw new GeneralSecurityException("Неверный IV локального хранилища");
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(MAGIC, HEADER + sealed.length);
        System.arraycopy(iv, 0, out, 4, IV);
        System.arraycopy(sealed, 0, out, HEADER, sealed.length);
        return out;
    }

    /** A wrong key fails GCM with AEADBadTagException; a missing key fails before decrypting. */
    static byte[] open(byte[] blob) throws IOException, GeneralSecurityException {
        if (!isCurrent(blob)) throw new IOException("Повреждён локальный зашифрованный файл");
        SecretKey key = key(false);
        if (key == null) throw new GeneralSecurityException("Ключ локального хранилища недоступен");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 4, IV));
        cipher.updateAAD(MAGIC);
        return cipher.doFinal(blob, HEADER, blob.length - HEADER);
    }

    /**
     * Reuses the key under ALIAS. Only sealing creates one, so a lost key never opens old files
     * under a fresh one. The lock stops concurrent first calls from generating two keys.
     */
    private static SecretKey key(boolean create) throws IOException, GeneralSecurityException {
        synchronized (KEY_LOCK) {
            if (KEY != null) return KEY;
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) return KEY = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            if (!create) return null;
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).setKeySize(256).build());
            return KEY = generator.generateKey();
        }
    }
}
