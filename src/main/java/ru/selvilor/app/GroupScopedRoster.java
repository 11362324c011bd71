/*
 * Fetches, verifies and records one member's device-roster state, bound to a specific anchor
 * device within a group. read builds the anchor binding and starts from a stored roster, or from a
 * checkpoint for the same device. It follows the server's roster chain from that point and
 * confirms that a differing checkpoint is still in the history. observe stores the outcome under
 * the key from key, writing only when the stored text changes. unchanged later confirms stored
 * entries still equal the bound ones. active.check() is repeated between steps.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupScopedRoster {
    /**
     * Records exactly what observe is about to write; require checks the activity is still live
     * and that the store (by identity), key and before and next texts equal those given, throwing
     * otherwise.
     */
    final static class Observation {
        private final E2eeStore store; private final String key; private final String before, next; private final DeviceRosterClient.Active active;
        private Observation(E2eeStore store, String key, JSONObject before, JSONObject next, DeviceRosterClient.Active active) {
            this.store = store; this.key = key; this.before = before == null ? null : before.toString();
            this.next = next.toString(); this.active = active;
        }
        void require(E2eeStore store, String key, JSONObject before, JSONObject next) throws Exception {
            active.check();
            if (store != this.store || !this.key.equals(key) || !Objects.equals(this.before, before == null ? null : before.toString()) || !this.next.equals(next.toString())) throw GroupHistoryCodec.bad();
        }
    }
    /**
     * The key covers the group, user and every anchor field, so a replaced anchor device gets a
     * separate entry.
     */
    static String key(String groupId, String userId, JSONObject anchor) throws Exception {
        return WireJson.encode(new JSONArray().put(groupId).put(userId).put(anchor.getString("device_id")).put(GroupAuthority.integer(anchor.opt("signal_device_id"))).put(anchor.getString("identity_key")));
    }
    static JSONObject read(String groupId, String userId, JSONObject anchor, JSONObject stored, JSONObject checkpoint, DeviceRosterClient.Request request, DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        active.check();
        JSONObject bound = new JSONObject().put("user_id", userId).put("device_id", anchor.getString("device_id")).put("signal_device_id", GroupAuthority.integer(anchor.opt("signal_device_id"))).put("identity_key", anchor.getString("identity_key"));
        // A checkpoint is used only when its anchor is the same user and device; otherwise it is
        // ignored rather than rejected.
        JSONObject copy = checkpoint != null && checkpoint.has("anchor") && userId.equals(checkpoint.getJSONObject("anchor").optString("user_id"))
            && GroupHistoryCodec.sameDevice(anchor, checkpoint.getJSONObject("anchor")) ? GroupHistoryCodec.copy(checkpoint) : null;
        // A stored entry for a different group, user or device is an error, unlike a mismatched
        // checkpoint.
        if (stored != null && (!groupId.equals(stored.optString("group_id")) || !userId.equals(stored.getJSONObject("anchor").optString("user_id")) || !GroupHistoryCodec.sameDevice(anchor, stored.getJSONObject("anchor")))) throw GroupHistoryCodec.bad();
        // The stored roster takes priority over the checkpoint as the starting state.
        if (stored == null) stored = copy;
        JSONObject head = request.get("/e2ee/targets?user_id=" + URLEncoder.encode(userId, "UTF-8"));
        active.check();
        // The known state, if any, is passed as the starting point, and the per-device callback
        // does nothing.
        DeviceRosterClient.Result chain = DeviceRosterClient.read(userId, null, head.getJSONObject("roster_head"), stored == null ? null : stored.getJSONObject("state"), bound, request, (ignoredUser, ignoredDevice) -> { }, active, clock);
        active.check();
        // A differing checkpoint must still be reachable in the roster history
        if (copy != null && !copy.getJSONObject("state").getString("hash").equals(chain.state.getString("hash")))
            DeviceRosterHistory.read(userId, bound, chain.state, copy.getJSONObject("state").getString("hash"), request, active, clock);
        active.check();
        // The returned shape matches what read accepts as stored, so it can be saved and passed
        // back later.
        return new JSONObject().put("group_id", groupId).put("anchor", bound).put("state", chain.state);
    }
    static JSONObject observe(Context context, E2eeStore store, String groupId, String userId, JSONObject rawAnchor, JSONObject checkpoint, DeviceRosterClient.Request request, DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        active.check();
        String key = key(groupId, userId, rawAnchor);
        JSONObject buckets = GroupHistoryRecipient.bucket(store), observed = buckets.getJSONObject("rosters").optJSONObject(key);
        JSONObject next = read(groupId, userId, rawAnchor, observed, checkpoint, request, active, clock);
        JSONObject before = observed == null ? null : observed;
        // Write only when nothing is stored or the serialized text differs, inside one store
        // transaction.
        if (before == null || !before.toString().equals(next.toString())) {
            store.atomic(active, () -> {
                store.observeGroupRoster(key, before, next, new Observation(store, key, before, next, active));
                return null;
            });
        }
        active.check();
        return next;
    }
    /**
     * Throws if any given key is missing from the rosters bucket or its stored text differs; an
     * empty map always passes.
     */
    static void unchanged(E2eeStore store, Map<String, JSONObject> bound) throws Exception {
        JSONObject buckets = GroupHistoryRecipient.bucket(store), observed = buckets.getJSONObject("rosters");
        for (Map.Entry<String, JSONObject> item : bound.entrySet()) {
            JSONObject now = observed.optJSONObject(item.getKey());
            if (now == null || !now.toString().equals(item.getValue().toString()))
                throw new SecurityException("Сертификат группы изменился во время проверки");
        }
    }
    private GroupScopedRoster() {}
}
