/*
 * Sends a text archive to a server as numbered base64 chunks and rebuilds it on another device.
 * upload posts a JSON header as chunk index 0, then posts each 256 KiB slice as indexes 1 through
 * total. The header carries a format tag, version, transfer id, chunk count and SHA-256 hex
 * digest. download pages through the chunk list with a rising after cursor and checks the header,
 * the count and consecutive indexes. It then joins the slices and compares the digest before
 * decoding UTF-8. Both directions share CHUNK and MAX_CHUNKS, so changing either affects both.
 */
package ru.selvilor.app;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History relay codec. The archive is split into fixed-size chunks, preceded by a header chunk
 * that carries the chunk count and a SHA-256 digest of the whole archive.
 */
final class HistoryRelay {
    private static final int CHUNK = 256 * 1024;
    private static final int MAX_CHUNKS = 512; // 128 MiB of history

    interface Progress { void update(int done, int total); }

    private HistoryRelay() {}

    private static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }
    /**
     * Decodes with DEFAULT, which also accepts line breaks, while b64 always encodes without
     * wrapping.
     */
    private static byte[] un64(String value) { return Base64.decode(value, Base64.DEFAULT); }

    private static String sha(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder(64);
        // b & 0xff maps the signed byte to 0..255, so each byte gives exactly two lowercase hex
        // digits, the 64-character form download checks for.
        for (byte b : digest) out.append(String.format(java.util.Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    static int upload(Context ctx, String transferId, String deviceId, String text, Progress progress) throws Exception {
        byte[] archive = text.getBytes(StandardCharsets.UTF_8);
        // Ceiling division: a 600000-byte archive gives (600000 + 262143) / 262144 = 3 chunks,
        // while empty text gives 0 and is rejected.
        int total = (archive.length + CHUNK - 1) / CHUNK;
        if (total < 1 || total > MAX_CHUNKS) throw new IllegalArgumentException("Архив слишком велик для одного переноса");
        JSONObject header = Api.obj(
            "format", "mayak-history-relay",
            "version", 1,
            "transfer_id", transferId,
            "chunk_count", total,
            "sha256", sha(archive)
        );
        String path = "/e2ee/history-transfers/" + transferId + "/chunks";
        // The header takes index 0, so data chunks are numbered from 1, and download expects index
        // 0 to be this header.
        Api.call(ctx, "POST", path, Api.obj("device_id", deviceId, "index", 0,
            "ciphertext", b64(header.toString().getBytes(StandardCharsets.UTF_8))));
        for (int i = 0; i < total; i++) {
            int start = i * CHUNK;
            // The last slice is shorter: for 600000 bytes, chunk 2 starts at 524288 and takes
            // 75712 bytes.
            int len = Math.min(CHUNK, archive.length - start);
            byte[] part = new byte[len];
            System.arraycopy(archive, start, part, 0, len);
            try {
                Api.call(ctx, "POST", path, Api.obj("device_id", deviceId, "index", i + 1, "ciphertext", b64(part)));
            } finally {
                // Clears the slice copy even when the post throws.
                java.util.Arrays.fill(part, (byte) 0);
            }
            if (progress != null) progress.update(i + 1, total);
        }
        // Clears the encoded archive only after every chunk has been posted.
        java.util.Arrays.fill(archive, (byte) 0);
        return total;
    }

    static String download(Context ctx, String transferId, String deviceId, Progress progress) throws Exception {
        // after is appended per request, so the first page asks for chunks after -1.
        String baseUrl = "/e2ee/history-transfers/" + transferId + "/chunks?device_id="
            + URLEncoder.encode(deviceId, "UTF-8") + "&after=";
        JSONArray chunks = new JSONArray();
        int after = -1;
        while (true) {
            JSONObject page = Api.call(ctx, "GET", baseUrl + after, null);
            JSONArray pageChunks = page.optJSONArray("chunks");
            for (int i = 0; pageChunks != null && i < pageChunks.length(); i++) chunks.put(pageChunks.getJSONObject(i));
            if (!page.optBoolean("has_more")) break;
            int next = page.optInt("next_after", -1);
            // next_after must strictly grow, or paging could repeat forever; MAX_CHUNKS + 1 allows
            // the header plus the largest data count.
            if (next <= after || chunks.length() > MAX_CHUNKS + 1) throw new IllegalArgumentException("Некорректная страница переноса");
            after = next;
        }

        // An empty list or a first entry not indexed 0 means the header has not arrived yet.
        if (chunks.length() == 0 || chunks.getJSONObject(0).optInt("chunk_index", -1) != 0) {
            throw new IllegalStateException("Перенос ещё не загружен полностью");
        }
        JSONObject header = new JSONObject(new String(un64(chunks.getJSONObject(0).getString("ciphertext")), StandardCharsets.UTF_8));
        int count = header.optInt("chunk_count", -1);
        String expected = header.optString("sha256");
        if (!"mayak-history-relay".equals(header.optString("format")) || header.optInt("version") != 1
                || !transferId.equals(header.optString("transfer_id")) || count < 1 || count > MAX_CHUNKS
                || !expected.matches("[a-f0-9]{64}")) {
            throw new SecurityException("Заголовок переноса повреждён");
        }
        // The header plus exactly count data chunks must be present before assembly starts.
        if (chunks.length() != count + 1) throw new IllegalStateException("Не все блоки истории загружены");

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= count; i++) {
                JSONObject chunk = chunks.getJSONObject(i);
                // List position i must hold chunk_index i, so chunks out of order or with a gap
                // are rejected.
                if (chunk.optInt("chunk_index", -1) != i) throw new SecurityException("Блоки истории идут с пропуском");
                byte[] part = un64(chunk.getString("ciphertext"));
                // Caps each part at one CHUNK and the joined size at CHUNK * MAX_CHUNKS =
                // 134217728 bytes.
                if (part.length > CHUNK || out.size() + part.length > CHUNK * MAX_CHUNKS) {
                    throw new SecurityException("Некорректный размер блока");
                }
                out.write(part);
                java.util.Arrays.fill(part, (byte) 0);
                if (progress != null) progress.update(i, count);
            }
            byte[] archive = out.toByteArray();
            try {
                // The joined bytes' digest must match the header before any text is returned, and
                // the finally block zeroes archive on both paths.
                if (!expected.equals(sha(archive))) throw new SecurityException("Зашифрованные блоки повреждены");
                return new String(archive, StandardCharsets.UTF_8);
            } finally {
                java.util.Arrays.fill(archive, (byte) 0);
            }
        }
    }
}
