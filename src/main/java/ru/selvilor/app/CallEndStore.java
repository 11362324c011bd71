package ru.selvilor.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Journal of ended calls, one entry per call id under its own key prefix. An entry keeps the call
 * terminal for a day; endings the user made on this device stay pending until the server took
 * them (delivered).
 */
final class CallEndStore {
    interface Storage {
        String get(String key);
        Set<String> keys();
        void putAll(Map<String, String> values);
        void remove(String key);
    }

    private static final String PREFIX = "call_end:";
    private static final long KEEP_MS = 86_400_000L;
    private final Storage storage;

    CallEndStore(Storage storage) { this.storage = storage; }

    boolean ended(String id) { return entry(PREFIX + id) != null; }

    /** The first ending of a call is kept; later ones for the same id change nothing. */
    void end(String id, String reason, String userId, String base, long atMs, boolean user) {
        if (ended(id)) return;
        try {
            storage.putAll(Collections.singletonMap(PREFIX + id, new JSONObject()
                    .put("reason", reason).put("user_id", userId).put("base", base)
                    .put("at", atMs).put("pending", user).toString()));
        } catch (Exception ignored) { }
    }

    /** Undelivered endings of this account on this server, oldest first, as id → reason. */
    Map<String, String> pending(String userId, String base) {
        Map<String, JSONObject> items = new HashMap<>();
        for (String key : storage.keys()) {
            JSONObject item = key.startsWith(PREFIX) ? entry(key) : null;
            if (item != null && item.optBoolean("pending") && userId.equals(item.optString("user_id"))
                    && base.equals(item.optString("base")))
                items.put(key.substring(PREFIX.length()), item);
        }
        List<String> ids = new ArrayList<>(items.keySet());
        ids.sort(Comparator.comparingLong(id -> items.get(id).optLong("at")));
        Map<String, String> out = new LinkedHashMap<>();
        for (String id : ids) out.put(id, items.get(id).optString("reason"));
        return out;
    }

    void delivered(String id) {
        JSONObject item = entry(PREFIX + id);
        if (item == null) return;
        try {
            storage.putAll(Collections.singletonMap(PREFIX + id, item.put("pending", false).toString()));
        } catch (Exception ignored) { }
    }

    void prune(long nowMs) {
        for (String key : storage.keys()) {
            if (!key.startsWith(PREFIX)) continue;
            JSONObject item = entry(key);
            if (item == null || item.optLong("at") < nowMs - KEEP_MS) storage.remove(key);
        }
    }

    private JSONObject entry(String key) {
        String value = storage.get(key);
        if (value == null) return null;
        try { return new JSONObject(value); } catch (Exception e) { return null; }
    }
}
