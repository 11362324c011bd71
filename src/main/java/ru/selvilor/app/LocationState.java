/*
 * Strips location data from JSON records whose "_location_expires_at" has passed or is malformed.
 * It edits the records in place and marks them unauthenticated and expired. prune walks a
 * response's user, the listed arrays, and the group members/best entries at top level and under
 * recommendation. Each method reports whether anything was changed.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocationState {
    /**
     * A missing field means the record never expires. A present but non-numeric value counts as
     * expired. So does a value that is not a whole number between 1 and the upper bound, or one at
     * or before now.
     */
    static boolean expired(JSONObject object, long now) {
        if (object == null || !object.has("_location_expires_at")) return false;
        Object value = object.opt("_location_expires_at");
        if (!(value instanceof Number)) return true;
        double expires = ((Number) value).doubleValue();
        return !Double.isFinite(expires) || expires != Math.rint(expires) || expires < 1
                || expires > 9_007_199_254_740_991d || expires <= now;
    }

    static boolean row(JSONObject object, long now) throws JSONException {
        // Records that have not expired are left untouched. The fixed key list removes
        // coordinates, battery, motion, session and route fields, including the expiry key itself.
        if (!expired(object, now)) return false;
        for (String key : new String[]{"lat", "lon", "accuracy", "location_at",
                "battery_percent", "charging", "speed_kmh", "stationary_seconds", "bearing", "trail",
                "session_id", "location_envelopes", "_location_context", "_location_expires_at",
                "route_shape", "route_source", "eta_sec", "distance_km"}) object.remove(key);
        // Because the expiry key is removed, a later call sees no expiry and leaves the record
        // alone, so it is not pruned twice.
        object.put("_location_authenticated", false).put("_location_expired", true);
        return true;
    }

    static boolean rows(JSONArray array, long now) throws JSONException {
        boolean changed = false;
        // A null array is treated as empty. optJSONObject yields null for non-object entries,
        // which expired then treats as not expired.
        for (int i = 0; array != null && i < array.length(); i++) {
            changed |= row(array.optJSONObject(i), now);
        }
        return changed;
    }

    private static boolean groups(JSONArray array, long now) throws JSONException {
        boolean changed = false;
        // Each group object may hold a "members" array and a "best" record. Both are optional.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject group = array.optJSONObject(i);
            if (group == null) continue;
            changed |= rows(group.optJSONArray("members"), now);
            changed |= row(group.optJSONObject("best"), now);
        }
        return changed;
    }

    static boolean prune(JSONObject object, long now) throws JSONException {
        if (object == null) return false;
        boolean changed = row(object.optJSONObject("user"), now);
        for (String key : new String[]{"alarms", "users", "directory",
                "radio_room_members", "shared_locations"}) {
            changed |= rows(object.optJSONArray(key), now);
        }
        changed |= groups(object.optJSONArray("groups"), now);
        JSONObject recommendation = object.optJSONObject("recommendation");
        if (recommendation != null) changed |= groups(recommendation.optJSONArray("groups"), now);
        return changed;
    }

    private LocationState() {}
}
