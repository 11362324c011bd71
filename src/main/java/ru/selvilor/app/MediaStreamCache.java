/*
 * Decrypts chunked, encrypted chat video one 131072-byte block at a time through per-video Session
 * objects. A Session checks owner, session stamp and descriptor, then serves each block from its
 * in-memory window of encrypted records, from EncryptedChatCache, or from a ranged GET,
 * authenticating every record before it keeps a window. Static maps shared by all sessions hold
 * in-flight fetches, a per-realm fallback to single-block requests, and warm-up times. warm()
 * queues the first and last blocks on a one-thread executor.
 */
package ru.selvilor.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Shared owner-scoped playback cache for chunked media streams. */
final class MediaStreamCache {
    /**
     * In-flight window fetches keyed by realm, owner, session stamp and window key. The first
     * caller installs its future and fetches; later callers wait on that future instead of sending
     * a second request.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<byte[]>> flights =
        new ConcurrentHashMap<>();
    /**
     * Per realm, the time a grouped range last got a 416 reply; for five minutes after that,
     * block() requests one block at a time.
     */
    private static final Map<String, Long> singleOnly = new ConcurrentHashMap<>();
    /**
     * Access-ordered and capped at 32 entries, but not thread-safe by itself, so each use holds
     * its lock.
     */
    private static final Map<String, Long> warmed = new LinkedHashMap<String, Long>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(
            Map.Entry<String, Long> oldest) { return size() > 32; }
    };
    /**
     * With the worker busy and two tasks queued, execute() throws RejectedExecutionException,
     * which warm() handles by dropping its throttle entry.
     */
    private static final ThreadPoolExecutor preload = new ThreadPoolExecutor(
        1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2),
        work -> { Thread thread = new Thread(work, "mayak-video-preload");
            thread.setDaemon(true); return thread; },
        new ThreadPoolExecutor.AbortPolicy());

    /** Progress meter keyed by realm, owner, media id and a digest of the stream descriptor, so
        different crypto metadata for the same id gets a fresh meter. */
    static MediaTransferProgress.Meter meter(Context app, String id, String aad, JSONObject desc)
        throws Exception {
        JSONObject stream = desc.getJSONObject("stream");
        // Hashes the same text as Session's slot, so a change to the stream fields or aad gives a
        // new meter as well as new cache keys.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            (aad + "\n" + stream.toString()).getBytes(StandardCharsets.UTF_8));
        return MediaTransferProgress.meter(ProfileScope.realm(app) + "\n"
            + Api.prefs(app).getString("user_id", "") + "\n" + id + ":"
            + Base64.getEncoder().encodeToString(digest), stream.getLong("size"));
    }

    /** Preloads the first and last blocks of a video stream in the background, at most once a
        minute per session and slot. */
    static void warm(Context app, JSONObject resolved) {
        try {
            String kind = resolved.optString("kind");
            if (!"round_video".equals(kind) && !"video".equals(kind)) return;
            JSONObject desc = new JSONObject(resolved.optString("_secure_media_desc"));
            if (desc.optJSONObject("stream") == null) return;
            Session session = new Session(app, resolved.optString("media_id"),
                "chat:" + resolved.optString("thread_id") + ":" + kind, desc);
            String key = session.realm + "\n" + session.owner + "\n" + session.token
                + "\n" + session.slot;
            long now = System.nanoTime();
            synchronized (warmed) {
                Long previous = warmed.get(key);
                // The time is stored before queueing, so parallel callers for the same key within
                // 60 seconds also return here.
                if (previous != null && now - previous < TimeUnit.SECONDS.toNanos(60)) return;
                warmed.put(key, now);
            }
            try {
                preload.execute(() -> {
                    try {
                        Arrays.fill(session.block(0), (byte) 0);
                        // Last block index: size 300000 gives 299999 / 131072 = 2, so blocks 0 and
                        // 2 load; a one-block stream gives 0 and skips the second load. The
                        // plaintext is only wanted for filling the caches, so it is zeroed at
                        // once.
                        int finalRecord = (int) ((session.size - 1) / 131072L);
                        if (finalRecord > 0) Arrays.fill(session.block(finalRecord), (byte) 0);
                    } catch (Exception ignored) {} });
            } catch (RejectedExecutionException capacity) {
                // Without this, a full queue would throttle this key for a minute with nothing
                // loaded.
                synchronized (warmed) { warmed.remove(key); }
            }
        } catch (Exception ignored) {}
    }

    private MediaStreamCache() {}

    static final class Session {
        final Context app; final String id; final String aad; final JSONObject descriptor; final long size;
        final MediaTransferProgress.Meter progress;
        final String slot; final String owner; final String realm; final String token;
        private int windowFirst = -1, windowCount; private byte[] windowCipher;
        private long cacheRevision = -1;
        Session(Context app, String id, String aad, JSONObject desc) throws Exception {
            this.app = app.getApplicationContext(); owner =
                Api.prefs(this.app).getString("user_id", ""); realm = ProfileScope.realm(this.app);
            token = SecurePrefs.sessionStamp(this.app);
            // Needs a signed-in owner, a non-legacy stamp, an id of 1 to 200 letters, digits or
            // hyphens, and an aad starting with "chat:".
            if (owner.isEmpty() || token.equals("legacy:") || !id.matches("[a-zA-Z0-9-]{1,200}")
                || !aad.startsWith("chat:"))
                throw new SecurityException("Нет защищённой сессии видео");
            // Reparsing the text gives a private copy, so the caller's object can change later
            // without affecting key, prefix or size.
            this.id = id; this.aad = aad; this.descriptor = new JSONObject(desc.toString());
            JSONObject stream = this.descriptor.getJSONObject("stream"); size = stream.getLong("size");
            if (stream.getInt("version") != 1 || stream.getInt("chunk_size") != 131072
                || size < 1 || size > 20L * 1024 * 1024 || size != desc.getLong("size"))
                throw new SecurityException("Неверный формат медиапотока");
            if (Base64.getDecoder().decode(stream.getString("key")).length != 32
                || Base64.getDecoder().decode(stream.getString("prefix")).length != 8)
                throw new SecurityException("Неверный ключ медиапотока");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (aad + "\n" + stream.toString()).getBytes(StandardCharsets.UTF_8));
            slot = "stream:" + id + ":" + Base64.getEncoder().encodeToString(digest);
            progress = meter(app, id, aad, desc);
            check();
        }
        /**
         * Called between slow steps; it throws if the profile changed, the message is gone from
         * the E2EE store, or the session stamp differs from the one captured at construction.
         */
        void check() throws Exception {
            ProfileScope.require(app, owner, realm); E2eeStore.open(app).requireMessagePresent(id);
            if (!token.equals(SecurePrefs.sessionStamp(app)))
                throw new SecurityException("Сессия видео изменилась");
        }
        synchronized void close() {
            if (windowCipher != null) Arrays.fill(windowCipher, (byte) 0);
            windowCipher = null; windowFirst = -1; windowCount = 0;
        }
        /** Returns a decrypted block, fetching and caching an authenticated encrypted window of up
            to eight blocks, or single blocks while the server rejects grouped ranges. */
        synchronized byte[] block(int index) throws Exception {
            // This is 131072 for every block but the last, which holds the remainder, and zero or
            // less past the end. A negative index still yields 131072, hence the separate index
            // check.
            check(); int expectedSize = (int) Math.min(131072L, size - (long) index
                * 131072L);
            if (index < 0 || expectedSize <= 0) throw new IOException("Неверный блок видео");
            long revision = EncryptedChatCache.revision(); if (cacheRevision != revision) {
                close(); cacheRevision = revision; }
            if (windowCipher != null && index >= windowFirst && index < windowFirst + windowCount)
                return fromWindow(index, expectedSize);
            long now = System.nanoTime(); Long blocked = singleOnly.get(realm);
            // Grouped mode rounds down to a multiple of 8 and takes up to 8 blocks, stopping at
            // the stream's end. For size 300000 and index 1, first is 0 and count is (300000 +
            // 131071) / 131072 = 3.
            boolean grouped = blocked == null || now - blocked > TimeUnit.MINUTES.toNanos(5); int first = grouped
                ? index - index % 8 : index; int count = grouped ? (int) Math.min(
                8L, (size - (long) first * 131072L + 131071L)
                / 131072L) : 1;
            // Window ciphertext is the blocks' plaintext plus a 16-byte tag per record, so 300000
            // + 48 = 300048 in the example above. Encoding first and count in rev keeps grouped
            // and single-block entries apart.
            int cb = count * 16; int expected = (int) Math.min((long) count * 131072L, size
                - (long) first * 131072L) + cb; byte[] data = null; String rev =
                slot + ":window:" + first + ":" + count; JSONObject stored = EncryptedChatCache.get(app, "video", rev);
            // A cached window counts only if its length and every record authenticate; otherwise
            // it is refetched.
            if (stored != null) try {
                data = Base64.getDecoder().decode(stored.getString("chunk"));
                authenticate(first, count, expected, data);
            } catch (Exception stale) { data = null; check(); }
            if (data == null) { String flightKey = realm + "\n" + owner + "\n" + token + "\n" + rev;
                CompletableFuture<byte[]> future = new CompletableFuture<>();
                CompletableFuture<byte[]> existing = flights.putIfAbsent(flightKey, future);
                // Waits up to 30 seconds for the leader. After a grouped 416 the leader has
                // already set singleOnly, so the retry runs with count 1.
                if (existing != null) try { data = existing.get(30, TimeUnit.SECONDS); }
                catch (ExecutionException e) {
                    if (e.getCause() instanceof Api.ApiException
                        && ((Api.ApiException) e.getCause()).code == 416 && count > 1)
                        return block(index);
                    throw e; }
                else try {
                    check(); try {
                        long started = System.nanoTime(); data = fetch(first, expected);
                        progress.received(first, count, System.nanoTime() - started);
                    } catch (Api.ApiException e) {
                        // Switches the realm to single blocks, fails waiting followers and frees
                        // the key before retrying, so the retry starts a fresh flight.
                        if (e.code != 416 || count == 1) throw e; singleOnly.put(realm, now);
                        future.completeExceptionally(e); flights.remove(flightKey, future);
                        return block(index); }
                    authenticate(first, count, expected, data); check(); EncryptedChatCache.put(
                        app, "video", rev, new JSONObject().put("chunk", Base64.getEncoder()
                            .encodeToString(data))); check(); future.complete(data);
                } catch (Exception e) { future.completeExceptionally(e); throw e; }
                finally { flights.remove(flightKey, future); } }
            // The array is cloned because the same one may have been handed to other sessions
            // through the shared future.
            check(); close(); windowCipher = data.clone(); windowFirst = first;
            windowCount = count; return fromWindow(index, expectedSize);
        }
        /**
         * Fixed 131088-byte strides hold because only the stream's last block is short, and it is
         * always last in its window.
         */
        private byte[] fromWindow(int index, int expectedSize) throws Exception {
            // Each encrypted record is a full block plus a 16-byte tag.
            check(); int start = (index - windowFirst) * 131088;
            return verify(index, expectedSize, Arrays.copyOfRange(windowCipher, start,
                start + expectedSize + 16));
        }
        /**
         * Decrypts each record in order only to prove the whole window authenticates, zeroing each
         * plaintext immediately.
         */
        private void authenticate(int first, int count, int expected, byte[] data) throws Exception {
            if (data.length != expected) throw new IOException("Неполное окно видео");
            int at = 0; for (int n = 0; n < count; n++) { check(); long offset = (long) (first + n)
                * 131072L;
                int expectedSize = (int) Math.min(131072L, size - offset);
                byte[] plain = verify(first + n, expectedSize, Arrays.copyOfRange(data, at,
                    at + expectedSize + 16)); at += expectedSize + 16; Arrays.fill(plain, (byte) 0); }
        }
        private byte[] fetch(int index, int expectedSize) throws Exception {
            JSONObject response; progress.begin();
            // Block index maps to ciphertext offset index × 131088. The length asked for is the
            // whole window's ciphertext, and the reply must match it exactly; begin() and end()
            // bracket the request for the meter's waiting().
            try { long offset = index * 131088L; response = Api.call(app, "GET",
                "/chat-media/" + id + "?stream_offset=" + offset + "&stream_length=" + expectedSize,
                null); byte[] chunk = Base64.getDecoder().decode(response.getString("chunk"));
                if (chunk.length != expectedSize) throw new IOException("Неполное окно видео"); return chunk; }
            finally { progress.end(); }
        }
        private byte[] verify(int index, int expectedSize, byte[] chunk) throws Exception {
            if (chunk.length != expectedSize + 16) throw new IOException("Неполный блок видео");
            JSONObject stream = descriptor.getJSONObject("stream"); byte[] key = Base64.getDecoder().decode(
                stream.getString("key")); try {
                // Marks the block verified only after ChunkedMedia.crypt returns, and zeroes the
                // decoded key copy either way.
                byte[] plain = ChunkedMedia.crypt(false, key, Base64.getDecoder().decode(
                    stream.getString("prefix")), index, size, chunk, aad); progress.verified(index); return plain; }
            finally { Arrays.fill(key, (byte) 0); }
        }
    }
}
