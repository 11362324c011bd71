/*
 * Encrypts and decrypts a file in fixed 256 KiB chunks with AES-256-GCM, binding every chunk to a
 * validated transfer context. The static create builds the metadata for a new file: context
 * fields, size, chunk count, a random file id and a fresh random key. The constructor checks that
 * metadata against the caller's current context and its own format rules, then holds the decoded
 * key. seal and open handle one chunk by index and call the caller's Active callback before and
 * after the cipher work. close zeroes the key, and every later call fails.
 */
package ru.selvilor.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileTransferCipher implements AutoCloseable {
    /**
     * Chunk length in bytes; it is also written into the metadata and the AAD, so changing it
     * breaks existing files and any metadata that still carries the old value.
     */
    static final int CHUNK_SIZE = 256 * 1024;
    // version byte + 12-byte nonce + 16-byte GCM tag
    static final int OVERHEAD = 29;
    /**
     * Upper limit on plaintext size (1 GiB), checked both when creating and when opening metadata.
     */
    static final long MAX_SIZE = 1024L * 1024L * 1024L;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Context keys copied into the metadata and compared field by field in the constructor.
     */
    private static final String[] BINDING = new String[]{
            "server", "user_id", "device_id", "signal_device_id", "thread_id", "client_id"
    };
    private final byte[] secret;
    private final JSONObject context;
    private final Active active;
    final String fileId;
    final int chunkCount;
    final long size;
    /**
     * Volatile so that a close on one thread is seen by check on another.
     */
    private volatile boolean closed;

    /**
     * Caller-supplied liveness test; any exception it throws aborts the current operation.
     */
    interface Active { void check() throws Exception; }

    private static SecurityException invalid(String text) {
        return new SecurityException(text);
    }

    // Accepts only canonical https URLs (or http on loopback) without credentials, query or fragment.
    private static boolean server(String value) {
        try {
            if (value == null || value.length() > 2048) return false;
            URI uri = new URI(value);
            String scheme = uri.getScheme(), host = uri.getHost(), path = uri.getRawPath();
            if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) return false;
            if (path == null) path = "";
            // Each path segment needs at least one unreserved character, so an empty path passes
            // but "/" or a trailing slash fails.
            if (!path.matches("(?:/[A-Za-z0-9._~-]+)*")) return false;
            for (String part : path.split("/")) {
                if (part.equals(".") || part.equals("..")) return false;
            }
            boolean local = Arrays.asList("localhost", "127.0.0.1", "[::1]").contains(host);
            if (!("https".equals(scheme) || ("http".equals(scheme) && local))) return false;
            int port = uri.getPort();
            // Both ports are rejected: an explicit default port would not be canonical. Port 0 and
            // out-of-range values are also rejected, while -1 means no port was given.
            if (port == 0 || port > 65535 || port < -1 || port == ("https".equals(scheme) ? 443 : 80))
                return false;
            String expected = scheme + "://" + host.toLowerCase(Locale.ROOT)
                    + (port == -1 ? "" : ":" + port) + path;
            return value.equals(expected);
        } catch (Exception e) {
            return false;
        }
    }

    private static long number(Object value) throws Exception {
        // A fractional value such as 2.5 fails because its double form differs from its long form,
        // and negative values also fail.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()
                || ((Number) value).longValue() < 0) throw invalid("Неверное число файла");
        return ((Number) value).longValue();
    }

    private static JSONObject context(JSONObject meta) throws Exception {
        if (meta == null || !(meta.opt("server") instanceof String)
                || !server(meta.getString("server"))) throw invalid("Неверный контекст файла");
        for (String key : new String[]{"user_id", "device_id", "thread_id", "client_id"}) {
            if (!(meta.opt(key) instanceof String)
                    || !meta.getString(key).matches("[A-Za-z0-9._:-]{1,128}"))
                throw invalid("Неверный контекст файла");
        }
        long device = number(meta.opt("signal_device_id"));
        if (device < 1 || device > 127) throw invalid("Неверный Signal ID файла");
        JSONObject out = new JSONObject();
        // Copies only the binding keys, so any other metadata fields are dropped from the result.
        for (String key : BINDING) out.put(key, meta.get(key));
        return out;
    }

    static JSONObject create(JSONObject context, long size) throws Exception {
        JSONObject base = context(context);
        if (size < 0 || size > MAX_SIZE) throw invalid("Размер файла должен быть не больше 1 ГиБ");
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        try {
            return base.put("version", 2).put("algorithm", "AES-256-GCM")
                    .put("file_id", UUID.randomUUID().toString()).put("size", size)
                    .put("chunk_size", CHUNK_SIZE)
                    .put("chunk_count", Math.max(1L, (size + CHUNK_SIZE - 1L) / CHUNK_SIZE))
                    .put("secret_key", Base64.getEncoder().encodeToString(key));
        } finally {
            // The key leaves only as its Base64 text in the returned object; the raw array is
            // wiped even if building the object throws.
            Arrays.fill(key, (byte) 0);
        }
    }

    FileTransferCipher(JSONObject metadata, JSONObject context, Active active) throws Exception {
        this.context = context(metadata);
        JSONObject current = context(context);
        for (String key : BINDING) {
            // The device id is compared as a long because Objects.equals would treat an Integer 5
            // and a Long 5 as different.
            boolean equal = key.equals("signal_device_id")
                    ? number(this.context.get(key)) == number(current.get(key))
                    : Objects.equals(this.context.get(key), current.get(key));
            if (!equal) throw invalid("Файл относится к другому сообщению или устройству");
        }
        this.size = number(metadata.opt("size"));
        long expected = Math.max(1L, (this.size + CHUNK_SIZE - 1L) / CHUNK_SIZE);
        if (number(metadata.opt("version")) != 2
                || !"AES-256-GCM".equals(metadata.opt("algorithm"))
                || this.size > MAX_SIZE
                || number(metadata.opt("chunk_size")) != CHUNK_SIZE
                || number(metadata.opt("chunk_count")) != expected
                || !(metadata.opt("file_id") instanceof String)
                || !metadata.getString("file_id").matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || !(metadata.opt("secret_key") instanceof String)
                || !metadata.getString("secret_key").matches("[A-Za-z0-9+/]{43}=")) {
            throw invalid("Неверный формат защищённого файла");
        }
        byte[] decoded = Base64.getDecoder().decode(metadata.getString("secret_key"));
        // Re-encoding catches non-canonical text whose final character carries nonzero spare bits.
        if (decoded.length != 32 || !Base64.getEncoder().encodeToString(decoded)
                .equals(metadata.getString("secret_key"))) {
            Arrays.fill(decoded, (byte) 0);
            throw invalid("Неверный ключ файла");
        }
        this.secret = decoded;
        this.fileId = metadata.getString("file_id");
        this.chunkCount = (int) expected;
        this.active = active;
        try {
            check();
        } catch (Exception e) {
            // Wipes the key just stored if the liveness check fails during construction.
            close();
            throw e;
        }
    }

    private void check() throws Exception {
        if (closed) throw invalid("Передача закрыта");
        // The closed flag is checked on both sides of the callback, so a close that happens while
        // the callback runs still aborts the call.
        active.check();
        if (closed) throw invalid("Передача закрыта");
    }

    int chunkLength(int index) throws Exception {
        if (index < 0 || index >= chunkCount) throw invalid("Неверный номер части файла");
        // The last chunk holds the remainder: for size 600000, chunk 2 is 600000 - 2*262144 =
        // 75712 bytes, and for size 0 chunk 0 is empty.
        return (int) Math.min(CHUNK_SIZE, Math.max(0L, size - (long) index * CHUNK_SIZE));
    }

    int cipherLength(int index) throws Exception {
        return chunkLength(index) + OVERHEAD;
    }

    // Binds each chunk to its transfer context and position.
    private byte[] aad(int index) throws Exception {
        JSONArray parts = new JSONArray().put(2).put(context.getString("server"))
                .put(context.getString("user_id")).put(context.getString("device_id"))
                .put(context.getLong("signal_device_id")).put(context.getString("thread_id"))
                .put(context.getString("client_id")).put(fileId).put(index)
                .put(chunkCount).put(size).put(CHUNK_SIZE);
        // The AAD is a fixed label followed by the encoded field array; if any field, the index or
        // the chunk layout differs, the GCM tag check fails.
        return ("MAYAK-ATTACHMENT-CHUNK/2\n" + WireJson.encode(parts))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Synchronized with close, so a key copy is never taken while the key is being zeroed. Callers
     * get their own clone and must wipe it.
     */
    private synchronized byte[] key() throws Exception {
        check();
        return secret.clone();
    }

    byte[] seal(int index, byte[] plain) throws Exception {
        check();
        if (plain == null || plain.length != chunkLength(index))
            throw invalid("Неверный размер части файла");
        byte[] key = key(), clean = plain.clone(), iv = new byte[12];
        try {
            // A fresh random 12-byte nonce for every seal, so sealing the same chunk twice gives
            // different output.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad(index));
            byte[] encrypted = cipher.doFinal(clean);
            // Rechecks after encryption, so no output is returned if the transfer was closed or
            // became inactive meanwhile.
            check();
            // Layout: version byte, nonce, ciphertext with tag
            byte[] out = new byte[encrypted.length + 13];
            out[0] = 2;
            System.arraycopy(iv, 0, out, 1, 12);
            System.arraycopy(encrypted, 0, out, 13, encrypted.length);
            return out;
        } finally {
            Arrays.fill(clean, (byte) 0);
            Arrays.fill(key, (byte) 0);
        }
    }

    byte[] open(int index, byte[] payload) throws Exception {
        check();
        if (payload == null || payload.length != cipherLength(index) || payload[0] != 2)
            throw invalid("Неверный размер или формат части файла");
        byte[] clean = payload.clone(), key = key(), plain = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, clean, 1, 12));
            cipher.updateAAD(aad(index));
            // GCM authenticates before returning; a wrong key, context, index or altered byte
            // throws here.
            plain = cipher.doFinal(clean, 13, clean.length - 13);
            check();
            return plain;
        } catch (Throwable e) {
            Arrays.fill(clean, (byte) 0);
            Arrays.fill(key, (byte) 0);
            // Plaintext is zeroed only on failure, for example when the check after decryption
            // throws; on success the caller owns it.
            if (plain != null) Arrays.fill(plain, (byte) 0);
            throw e;
        } finally {
            Arrays.fill(clean, (byte) 0);
            Arrays.fill(key, (byte) 0);
        }
    }

    @Override
    public synchronized void close() {
        // Set before zeroing, so a concurrent check sees the transfer closed and does not use a
        // partly wiped key.
        closed = true;
        Arrays.fill(secret, (byte) 0);
    }
}
