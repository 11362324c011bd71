/*
 * Accepts a group-history archive signature only from the author key already confirmed locally,
 * and returns that key. The Base64 claimed key must equal stored, and the Base64 signature must
 * then verify over the UTF-8 bytes of signed; a failed check throws SecurityException.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.signal.libsignal.protocol.IdentityKey;

final class GroupArchiveAuthor {
    static IdentityKey verify(IdentityKey stored, String value, String signed, String signature)
        throws Exception {
        if (stored == null) {
            throw new SecurityException("Ключ автора истории ещё не подтверждён");
        }
        IdentityKey claimed = new IdentityKey(Base64.getDecoder().decode(value));
        if (!stored.equals(claimed)) {
            throw new SecurityException("Архив подписан другим ключом, а не проверенным автором");
        }
        if (!claimed.getPublicKey().verifySignature(
            signed.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Подпись автора истории не подтверждена");
        }
        return claimed;
    }
}
