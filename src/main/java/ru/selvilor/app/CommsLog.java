/*
 * Sends each event to test telemetry and logcat, then appends it with a millisecond timestamp to a
 * JSON array in preferences. The method is synchronized so that concurrent read-trim-write cycles
 * do not drop entries.
 */
package ru.selvilor.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;

/** Persistent lifecycle log for audio, call and transport decisions, keeping the last 120 entries. */
public final class CommsLog {
    public static synchronized void event(Context context, String message) {
        TestTelemetry.record(context, message, 0);
        Log.i("MayakComms", message);
        try {
            JSONArray existing = new JSONArray(Api.prefs(context).getString("comms_log", "[]"));
            JSONArray next = new JSONArray();
            // Keeps the newest 119 entries plus the new one: with 150 stored, copying starts at
            // index 31.
            int first = Math.max(0, existing.length() - 119);
            for (int index = first; index < existing.length(); index++) next.put(existing.get(index));
            next.put(System.currentTimeMillis() + " " + message);
            Api.prefs(context).edit().putString("comms_log", next.toString()).apply();
        } catch (Exception ignored) {}
    }

}
