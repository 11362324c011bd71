/*
 * Rebuilds a new APK from the installed one and a BSDIFF40 patch, then checks it against an
 * expected SHA-256. apply checks the hashes of the old APK and the patch before it parses
 * anything. It then reads the header and opens the control, diff and extra blocks as three bzip2
 * streams, each at its own offset in the patch file. Each 24-byte control entry adds diff bytes to
 * old bytes, copies extra bytes, then moves the old-file cursor. The output is flushed and synced,
 * and is then hashed again.
 */
package ru.selvilor.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Applies a classic BSDIFF40 patch: a 32-byte header, then bzip2 control, diff and extra blocks.
 * The old APK is read in place, so memory stays small whatever the APK size.
 */
final class BsdiffApkPatch {
    /**
     * Upper bound on the new size that the header may declare: 180 × 1024 × 1024 = 188,743,680
     * bytes. A larger value is rejected as a bad format before any output file is opened.
     */
    private static final long MAX_OUTPUT = 180L * 1024 * 1024;
    private BsdiffApkPatch() {}

    /**
     * Streams the file through the digest in 32 KiB reads and returns 64 lowercase hex characters.
     * The mask with 255 makes negative bytes print as two digits, so (byte) -1 becomes "ff" and
     * not a sign-extended value.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    /**
     * The order matters. The old APK and the patch must match their hashes before the header is
     * trusted, and the output is hashed only after it is synced and closed. All three hash checks
     * use equalsIgnoreCase, so uppercase hex in the expected values also matches.
     */
    static void apply(File oldApk, File patch, File out, String oldSha, String patchSha, String expectedSha) throws Exception {
        if (!sha256(oldApk).equalsIgnoreCase(oldSha)) throw new SecurityException("Установленный APK не совпадает с патчем");
        if (!sha256(patch).equalsIgnoreCase(patchSha)) throw new SecurityException("Контрольная сумма патча не совпала");
        byte[] header = new byte[32];
        try (InputStream input = new FileInputStream(patch)) { fill(input, header, 32); }
        // Header layout: bytes 0–7 hold the magic, 8–15 the compressed control length, 16–23 the
        // compressed diff length and 24–31 the new file size. Each value uses the sign-magnitude
        // encoding read by offset.
        long controlBytes = offset(header, 8), diffBytes = offset(header, 16), newSize = offset(header, 24);
        // The extra block has no stored length; it runs from 32 + controlBytes + diffBytes to the
        // end of the patch. This check only requires the first two blocks to fit inside the file.
        if (!"BSDIFF40".equals(new String(header, 0, 8, StandardCharsets.US_ASCII)) || controlBytes < 0 || diffBytes < 0
                || newSize < 0 || newSize > MAX_OUTPUT || 32 + controlBytes + diffBytes > patch.length())
            throw new IOException("Неверный формат патча");
        // Each block gets its own FileInputStream positioned by block. The three decompressors
        // therefore read independently, and the try-with-resources closes them all, even if a
        // later resource fails to open.
        try (InputStream control = block(patch, 32); InputStream diff = block(patch, 32 + controlBytes);
             InputStream extra = block(patch, 32 + controlBytes + diffBytes);
             RandomAccessFile old = new RandomAccessFile(oldApk, "r");
             FileOutputStream file = new FileOutputStream(out);
             BufferedOutputStream output = new BufferedOutputStream(file, 64 * 1024)) {
            long oldSize = old.length(), oldPos = 0, newPos = 0;
            // triple holds one control entry of three 8-byte numbers. data and base are reused for
            // every chunk, so memory stays at about 128 KiB whatever the sizes.
            byte[] triple = new byte[24], data = new byte[64 * 1024], base = new byte[64 * 1024];
            while (newPos < newSize) {
                fill(control, triple, 24);
                long add = offset(triple, 0), copy = offset(triple, 8), seek = offset(triple, 16);
                // seek is allowed to be negative, but add and copy may not be. The entry must also
                // not write past newSize. For example, with newPos = 1000, add = 500, copy = 20
                // and newSize = 1510, the entry is rejected.
                if (add < 0 || copy < 0 || newPos + add + copy > newSize) throw new IOException("Повреждён патч");
                // Diff bytes are added to the old bytes at oldPos; positions outside the old file add zero.
                for (long left = add; left > 0; ) {
                    // Chunks are at most 64 KiB, so the cast to int cannot overflow even when add
                    // is larger than Integer.MAX_VALUE.
                    int count = (int) Math.min(data.length, left);
                    fill(diff, data, count);
                    // base is zeroed first, so any part of the chunk that falls outside the old
                    // file adds nothing.
                    Arrays.fill(base, 0, count, (byte) 0);
                    // Clips the chunk's window to the old file. With oldPos = -10, count = 100 and
                    // oldSize = 50, this gives from = 0 and to = 50. Fifty old bytes land at
                    // base[10..59], and base[0..9] and base[60..99] stay zero.
                    long from = Math.max(oldPos, 0), to = Math.min(oldPos + count, oldSize);
                    if (from < to) { old.seek(from); old.readFully(base, (int) (from - oldPos), (int) (to - from)); }
                    // Byte addition wraps modulo 256, which is how bsdiff's diff bytes are
                    // defined. For example, 0xF0 + 0x20 stores 0x10.
                    for (int i = 0; i < count; i++) data[i] += base[i];
                    output.write(data, 0, count);
                    // oldPos moves together with newPos only during the add phase; the copy phase
                    // below leaves oldPos unchanged.
                    oldPos += count; newPos += count; left -= count;
                }
                for (long left = copy; left > 0; ) {
                    int count = (int) Math.min(data.length, left);
                    fill(extra, data, count);
                    output.write(data, 0, count);
                    newPos += count; left -= count;
                }
                // The seek runs after both phases. It may move oldPos before 0 or past oldSize,
                // and the clipping above handles either case.
                oldPos += seek;
            }
            output.flush();
            // Forces the written bytes onto storage before the streams close and before the final
            // hash reads the file back.
            file.getFD().sync();
        }
        // The finished file is hashed from disk, not from the bytes written, so the check covers
        // what was actually stored.
        if (!sha256(out).equalsIgnoreCase(expectedSha)) throw new SecurityException("Собранный APK не совпал с манифестом");
    }

    /** A bzip2 stream starting at offset; it ends at its own end-of-stream mark. */
    private static InputStream block(File patch, long offset) throws IOException {
        FileInputStream input = new FileInputStream(patch);
        try {
            // If positioning fails, the stream is closed here. If it succeeds, ownership passes to
            // the returned bzip2 stream, and closing that stream closes this one.
            input.getChannel().position(offset);
            return new BZip2CompressorInputStream(new BufferedInputStream(input));
        } catch (IOException error) {
            input.close();
            throw error;
        }
    }

    /**
     * Reads exactly count bytes, looping because read may return fewer. End of stream before count
     * bytes throws, so a truncated block cannot yield a partial control entry or chunk.
     */
    private static void fill(InputStream input, byte[] buffer, int count) throws IOException {
        for (int done = 0; done < count; ) {
            int read = input.read(buffer, done, count - done);
            if (read < 0) throw new IOException("Патч обрывается");
            done += read;
        }
    }

    /** bsdiff's 8-byte little-endian magnitude with the sign in the top bit. */
    private static long offset(byte[] b, int at) {
        // Byte 7 holds the top seven magnitude bits and the sign flag. Bytes 6 down to 0 are then
        // shifted in. For example, 05 00 00 00 00 00 00 80 gives a magnitude of 5 with the sign
        // bit set, so the result is -5.
        long value = b[at + 7] & 0x7f;
        for (int i = 6; i >= 0; i--) value = value * 256 + (b[at + i] & 0xff);
        return (b[at + 7] & 0x80) != 0 ? -value : value;
    }
}
