/*
 * Tracks per-stream download and decryption progress in 131072-byte records, plus a smoothed
 * download speed, and judges whether playback may start. meter() hands out one shared Meter per
 * key from a 32-entry access-ordered map and replaces it when the total size changes; every Meter
 * method is synchronized.
 */
package ru.selvilor.app;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** In-memory media transfer meters, keyed by a caller-supplied key and reset when the size changes. */
final class MediaTransferProgress {
    private static final Map<String, Meter> meters =
        new LinkedHashMap<String, Meter>(32, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Meter> eldest) {
                return size() > 32; } };

    static synchronized Meter meter(String key, long totalBytes) {
        Meter meter = meters.get(key);
        if (meter == null || meter.total != totalBytes) {
            meter = new Meter(totalBytes); meters.put(key, meter);
        }
        return meter;
    }

    private MediaTransferProgress() {}

    static final class Meter {
        final long total; final int records;
        private final BitSet received = new BitSet(), verified = new BitSet();
        private long available, checked; private double speed; private int samples, inflight;

        Meter(long totalBytes) {
            total = totalBytes; records = (int) ((totalBytes + 131071L)
                / 131072L);
        }
        private int bytes(int index) {
            return (int) Math.min(131072L, total
                - (long) index * 131072L);
        }

        synchronized void received(int first, int count, long elapsed) {
            long urlBytes = 0; for (int n = 0; n < count; n++) {
                int index = first + n, size = bytes(index); if (size <= 0
                    || index < 0 || index >= records)
                    throw new IllegalArgumentException(); urlBytes += size;
                // Bytes are counted once per record, so refetching a window does not inflate
                // available.
                if (!received.get(index)) { received.set(index); available += size; }
            }
            // Speed is the whole batch in bytes per second, smoothed 65/35 after the first sample:
            // 262144 bytes in 0.5 s gives 524288 B/s.
            if (elapsed > 0) { double sample = urlBytes * 1_000_000_000d / elapsed;
                speed = samples++ == 0 ? sample : speed * .65 + sample * .35; }
        }
        synchronized void verified(int index) {
            if (index < 0 || index >= records) throw new IllegalArgumentException();
            // A verified record also counts as received, which covers windows that are
            // authenticated from the local cache without a fetch.
            int size = bytes(index); if (!received.get(index)) {
                received.set(index); available += size;
            } if (!verified.get(index)) { verified.set(index); checked += size; }
        }
        synchronized void begin() { inflight++; }
        synchronized void end() { inflight = Math.max(0, inflight - 1); }
        synchronized boolean waiting() { return inflight > 0; }
        synchronized float loaded() {
            return total == 0 ? 0 : Math.min(1, available / (float) total); }
        synchronized float decrypted() {
            return total == 0 ? 0 : Math.min(1, checked / (float) total); }
        /**
         * elapsed and duration are in milliseconds, as the remaining-time estimate multiplies by
         * 1000 against bytes per second. Example: 600000 bytes missing at 200000 B/s is 3000 ms,
         * which is within 75% of a 5000 ms duration, so the method returns true once 4000 ms have
         * elapsed. With no speed or duration it waits for 8000 ms.
         */
        synchronized boolean ready(long elapsed, long duration) {
            if (duration > 0 && elapsed >= duration - 100) return true;
            long warmup = duration > 0 ? duration : 1500;
            if (available >= total && elapsed >= Math.min(1500, warmup)) return true;
            long holdLimit = duration > 0 ? duration : 4000;
            if (elapsed < Math.min(4000, holdLimit)) return false;
            if (speed <= 0 || duration <= 0) return elapsed >= 8000;
            return (total - available) * 1000.0 / speed <= duration * .75;
        }
    }
}
