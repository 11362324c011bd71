/*
 * Holds per-message send progress in a process-wide map that the circle view reads and the sending
 * code writes. Each update replaces the immutable State for a key and copies over the fields it
 * does not change. All map access holds the class monitor.
 */
package ru.selvilor.app;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

final class OutgoingProgress {
    static final int WAITING = 0, PREPARING = 1, UPLOADING = 2, CONFIRMING = 3, SENT = 4, FAILED = 5;
    static final class State {
        final int phase, percent; final long encrypted, encryptionTotal, uploaded, uploadTotal;
        State(int phase, int percent) { this(phase, percent, 0, 0, 0, 0); }
        State(int phase, int percent, long encrypted, long encryptionTotal, long uploaded, long uploadTotal) {
            this.phase = phase; this.percent = percent; this.encrypted = encrypted; this.encryptionTotal = encryptionTotal;
            this.uploaded = uploaded; this.uploadTotal = uploadTotal;
        }
    }
    /**
     * The map is access-ordered, so each read or write moves its key to the end. Once a put pushes
     * the size past 128, the least recently touched key is dropped.
     */
    private static final Map<String, State> states = new LinkedHashMap<String, State>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, State> eldest) { return size() > 128; }
    };
    private OutgoingProgress() {}
    static String key(Context context, String clientId) { return ProfileScope.realm(context) + ":" + Api.prefs(context).getString("user_id", "") + ":" + clientId; }
    /**
     * An unknown key reads as WAITING with percent -1 and zero counters, and nothing is stored for
     * it.
     */
    static synchronized State get(String key) { State state = states.get(key); return state == null ? new State(WAITING, -1) : state; }
    /**
     * A message with an empty client id gets no progress entry.
     */
    static void set(Context context, String clientId, int phase, int percent) { if (!clientId.isEmpty()) set(key(context, clientId), phase, percent); }
    static void set(String key, int phase, int percent) {
        synchronized (OutgoingProgress.class) {
            State current = get(key);
            states.put(key, new State(phase, percent, current.encrypted, current.encryptionTotal, current.uploaded, current.uploadTotal));
        }
    }
    static void crypto(String key, long encrypted, long total) {
        synchronized (OutgoingProgress.class) { State current = get(key); states.put(key, new State(current.phase, current.percent, Math.max(0, encrypted), Math.max(0, total), current.uploaded, current.uploadTotal)); }
    }
    static void upload(String key, long sent, long total) {
        // Forces the phase to UPLOADING and keeps the encryption counters. Percent is
        // sent*100/total, capped at 100, so 3 of 4 bytes gives 75. A non-positive total gives -1.
        synchronized (OutgoingProgress.class) { states.put(key, new State(UPLOADING, total > 0 ? (int) Math.min(100, sent * 100 / total) : -1, get(key).encrypted, get(key).encryptionTotal, Math.max(0, sent), Math.max(0, total))); }
    }
}
