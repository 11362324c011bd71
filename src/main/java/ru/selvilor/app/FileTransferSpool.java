/*
 * Stores the encrypted chunks of one file transfer in a private subdirectory of a shared root,
 * named by the SHA-256 of the transfer's identity fields. The sending side calls prepareChunk to
 * seal plaintext and persist it, or to reuse ciphertext already on disk. The receiving side calls
 * receiveChunk to authenticate incoming ciphertext before persisting it. Every write goes through
 * a synced temp file, an atomic rename and a directory sync. All disk work holds one static lock
 * shared by every instance, and check() runs between steps so close() or a failing active.check()
 * stops work. verifyComplete, cipherChunk, openChunk and discard read back or remove what was
 * stored.
 */
package ru.selvilor.app;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileTransferSpool implements AutoCloseable {
    /**
     * Injected hook that makes directory entry changes durable; it runs after each create, rename
     * or delete that changes a directory.
     */
    interface DirectorySync {
        void sync(File directory) throws Exception;
    }

    private final File directory;
    private final FileTransferCipher cipher;
    private final FileTransferCipher.Active active;
    private final DirectorySync durability;
    private volatile boolean closed;
    /**
     * Class-wide lock, so two spools for the same transfer directory in one process cannot
     * interleave file operations.
     */
    private static final Object FILES = new Object();

    FileTransferSpool(
        File root,
        JSONObject meta,
        JSONObject options,
        FileTransferCipher.Active active,
        DirectorySync durability
    ) throws Exception {
        this.active = active;
        this.durability = Objects.requireNonNull(durability);
        active.check();
        // The JSON is round-tripped through text, so the cipher and the hashing work on a separate
        // object from the caller's.
        meta = new JSONObject(meta.toString());
        cipher = new FileTransferCipher(meta, options, active);
        try {
            // The fields go in a fixed order, so the same transfer always gives the same directory
            // name; org.json's get throws if any key is missing.
            JSONArray identity = new JSONArray();
            for (String n : new String[]{
                "server", "user_id", "device_id", "signal_device_id", "thread_id",
                "client_id", "file_id", "size", "chunk_count", "secret_key"
            }) identity.put(meta.get(n));
            byte[] canonical = WireJson.encode(identity).getBytes(StandardCharsets.UTF_8);
            String name;
            // The bytes include secret_key, so they are zeroed right after hashing, and only the
            // 64-character hex digest reaches the file system.
            try { name = hash(canonical); } finally { Arrays.fill(canonical, (byte) 0); }
            synchronized (FILES) {
                if (!root.isDirectory() || Files.isSymbolicLink(root.toPath()))
                    throw new IOException("Хранилище файлов недоступно");
                File canonicalRoot = root.getCanonicalFile();
                directory = new File(canonicalRoot, name);
                // Comparing canonical paths rejects a child whose resolved location leaves the
                // root; the symlink test also catches a link that points back inside it.
                if (!directory.getCanonicalFile().getParentFile().equals(canonicalRoot)
                    || Files.isSymbolicLink(directory.toPath()))
                    throw new SecurityException("Неверный каталог передачи");
                if (!directory.exists() && !directory.mkdir())
                    throw new IOException("Не удалось создать хранилище передачи");
                if (!directory.isDirectory())
                    throw new IOException("Хранилище передачи повреждено");
                // Syncs the root so that a newly created transfer directory survives a crash.
                durability.sync(canonicalRoot);
                check();
            }
        } catch (Exception e) {
            // The constructor throws and the caller never receives an object to close, so the
            // cipher is released here.
            cipher.close();
            throw e;
        }
    }

    private void check() throws Exception {
        if (closed) throw new IOException("Передача закрыта");
        active.check();
        // closed is read again after active.check(), so a close() that happens during that call is
        // still caught.
        if (closed) throw new IOException("Передача закрыта");
    }

    private static String hash(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte give a 64-character string for the 32-byte digest.
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private File part(int index) throws Exception {
        // The result is discarded; the call only runs chunkLength's handling of the index before a
        // path is built.
        cipher.chunkLength(index);
        // For example, index 3 maps to "3.bin", and its temp file in save is "3.part".
        File file = new File(directory, index + ".bin");
        if (Files.isSymbolicLink(file.toPath())
            || !file.getCanonicalFile().getParentFile().equals(directory))
            throw new SecurityException("Неверный путь части файла");
        return file;
    }

    private byte[] read(File file, int index) throws Exception {
        check();
        // The on-disk size must equal the expected ciphertext length both before reading and after
        // (the trailing read() must hit end of stream), so a file that grows or shrinks is
        // rejected.
        if (!file.isFile() || file.length() != cipher.cipherLength(index))
            throw new IOException("Часть файла недоступна или повреждена");
        byte[] bytes = new byte[cipher.cipherLength(index)];
        boolean complete = false;
        try (InputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                if (count < 0) throw new EOFException();
                offset += count;
            }
            if (input.read() != -1) throw new IOException("Размер части изменился");
            check();
            complete = true;
        } finally {
            // A read that fails part way zeroes whatever was already copied into the buffer.
            if (!complete) Arrays.fill(bytes, (byte) 0);
        }
        return bytes;
    }

    /**
     * Decrypts only to prove the ciphertext authenticates for this index; the plaintext is wiped
     * straight away.
     */
    private void authenticated(int index, byte[] cipherBytes) throws Exception {
        byte[] opened = cipher.open(index, cipherBytes);
        try { check(); } finally { Arrays.fill(opened, (byte) 0); }
    }

    private void save(int index, byte[] cipherBytes) throws Exception {
        check();
        File destination = part(index);
        File temp = new File(directory, index + ".part");
        // A chunk that is already stored is never replaced: identical bytes count as success (the
        // directory is still synced), and different bytes throw.
        if (destination.exists()) {
            byte[] stored = read(destination, index);
            try {
                if (!MessageDigest.isEqual(stored, cipherBytes))
                    throw new SecurityException("Нельзя заменить уже сохранённую часть файла");
            } finally { Arrays.fill(stored, (byte) 0); }
            durability.sync(directory);
            check();
            return;
        }
        if (Files.isSymbolicLink(temp.toPath()))
            throw new SecurityException("Неверный временный путь файла");
        try {
            // The temp file is truncated, written and fsynced before the rename, so destination
            // never appears with partial contents.
            try (FileOutputStream output = new FileOutputStream(temp, false)) {
                output.write(cipherBytes);
                output.flush();
                output.getFD().sync();
            }
            check();
            Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            durability.sync(directory);
            check();
        } finally {
            // After a successful move this finds nothing; after any failure it removes the
            // leftover temp file.
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Returns the ciphertext to send for a chunk. If a stored chunk exists, it must decrypt to
     * exactly the given plaintext, and those stored bytes are returned instead of sealing again.
     */
    byte[] prepareChunk(int index, byte[] source) throws Exception {
        check();
        if (source == null || source.length != cipher.chunkLength(index))
            throw new IOException("Неверный размер части файла");
        byte[] plain = source.clone();
        try {
            synchronized (FILES) {
                File file = part(index);
                if (file.exists()) {
                    byte[] stored = read(file, index);
                    byte[] existing = null;
                    boolean success = false;
                    try {
                        existing = cipher.open(index, stored);
                        if (!MessageDigest.isEqual(existing, plain))
                            throw new SecurityException("Исходный файл изменился");
                        durability.sync(directory);
                        check();
                        success = true;
                        return stored;
                    } finally {
                        if (existing != null) Arrays.fill(existing, (byte) 0);
                        // On success the stored array goes to the caller, so it is zeroed only
                        // when an exception escapes.
                        if (!success) Arrays.fill(stored, (byte) 0);
                    }
                }
                byte[] opaque = cipher.seal(index, plain);
                boolean success = false;
                try {
                    save(index, opaque);
                    success = true;
                    return opaque;
                } finally {
                    if (!success) Arrays.fill(opaque, (byte) 0);
                }
            }
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    /**
     * Authenticates before saving, so bytes that fail cipher.open never reach disk. Returns a
     * receipt with the index, the ciphertext hash and the plaintext length.
     */
    JSONObject receiveChunk(int index, byte[] source) throws Exception {
        check();
        if (source == null || source.length != cipher.cipherLength(index))
            throw new IOException("Неверный размер части файла");
        byte[] opaque = source.clone();
        try {
            synchronized (FILES) {
                authenticated(index, opaque);
                save(index, opaque);
                check();
                return new JSONObject()
                    .put("index", index)
                    .put("cipher_sha256", hash(opaque))
                    .put("bytes", cipher.chunkLength(index));
            }
        } finally { Arrays.fill(opaque, (byte) 0); }
    }

    /**
     * Returns stored ciphertext only after it authenticates; the caller owns the returned array.
     */
    byte[] cipherChunk(int index) throws Exception {
        synchronized (FILES) {
            byte[] opaque = read(part(index), index);
            boolean success = false;
            try {
                authenticated(index, opaque);
                success = true;
                return opaque;
            } finally {
                if (!success) Arrays.fill(opaque, (byte) 0);
            }
        }
    }

    /**
     * Returns the decrypted chunk; the caller owns it and should wipe it.
     */
    byte[] openChunk(int index) throws Exception {
        synchronized (FILES) {
            byte[] opaque = read(part(index), index);
            try {
                return cipher.open(index, opaque);
            } finally { Arrays.fill(opaque, (byte) 0); }
        }
    }

    long verifyComplete() throws Exception {
        synchronized (FILES) {
            long bytes = 0;
            // A missing or damaged chunk throws from read() or authentication, so the loop reaches
            // the end only when every chunk from 0 to chunkCount - 1 is valid.
            for (int index = 0; index < cipher.chunkCount; index++) {
                check();
                byte[] opaque = read(part(index), index);
                int length;
                try {
                    authenticated(index, opaque);
                    length = cipher.chunkLength(index);
                } finally { Arrays.fill(opaque, (byte) 0); }
                bytes += length;
            }
            durability.sync(directory);
            check();
            // Even with every chunk valid, the summed plaintext lengths must equal the declared
            // size.
            if (bytes != cipher.size) throw new IOException("Файл ещё не получен полностью");
            return bytes;
        }
    }

    void discard() throws Exception {
        synchronized (FILES) {
            check();
            File[] children = directory.listFiles();
            if (children == null) throw new IOException("Хранилище недоступно");
            for (File child : children) {
                // Only names of one to four digits ending in .bin or .part are allowed. The first
                // loop checks every entry before any deletion, so one unknown entry leaves the
                // directory untouched.
                if (!child.getName().matches("[0-9]{1,4}\\.(?:bin|part)")
                    || Files.isSymbolicLink(child.toPath()) || !child.isFile())
                    throw new SecurityException("Неизвестный файл в хранилище передачи");
            }
            for (File child : children) {
                check();
                Files.delete(child.toPath());
            }
            Files.delete(directory.toPath());
            // Syncs the parent so that removing the transfer directory is durable; close() then
            // makes later calls fail in check().
            durability.sync(directory.getParentFile());
            close();
        }
    }

    @Override
    public void close() {
        // closed is set before the cipher is released, so any concurrent check() fails instead of
        // using a closed cipher.
        closed = true;
        cipher.close();
    }
}
