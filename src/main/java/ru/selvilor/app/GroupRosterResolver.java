/*
 * Resolves signer device rosters for group authority checks within one group. The certified roster
 * for each group-scoped key is fetched through the port once and then reused. Historical roster
 * reads are cached per scoped key, roster state hash and signer roster hash. Port supplies
 * certification, retirement handling, requests, the active check and the clock, and records
 * returns copies of the certified rosters tagged with the group id.
 */
package ru.selvilor.app;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class GroupRosterResolver implements GroupAuthority.SignerRoster {
    interface Port extends DeviceRosterClient.Request, DeviceRosterClient.Active,
            DeviceRosterClient.Clock {
        JSONObject certified(String groupId, String userId, JSONObject local) throws Exception;

        JSONObject saved(String key) throws Exception;

        JSONObject contact(String userId) throws Exception;

        void retired(String userId, JSONObject state, JSONObject local) throws Exception;
    }

    private final Port port;
    private final String group;
    /**
     * The insertion order of the LinkedHashMap is the order in which records returns rosters.
     */
    private final Map<String, JSONObject> current = new LinkedHashMap<>();
    private final Map<String, JSONObject> historical = new HashMap<>();

    GroupRosterResolver(Port port, String group) {
        this.port = port;
        this.group = group;
    }

    /**
     * The three-argument form always throws, so callers must supply an authority and use the
     * overload below.
     */
    @Override
    public JSONObject get(
            JSONObject signer, JSONObject previous, JSONObject historicalState
    ) throws Exception {
        throw new SecurityException("Нужен корень из проверенного состава группы");
    }

    @Override
    public JSONObject get(
            JSONObject signer, JSONObject previous, JSONObject authority,
            JSONObject historicalState
    ) throws Exception {
        port.check();
        // A missing historical state or a previous state from another group is refused before
        // anything is fetched.
        if (historicalState == null || !group.equals(previous.optString("group_id"))) {
            throw GroupHistoryCodec.bad();
        }
        String userId = signer.getString("user_id");
        String scoped = GroupScopedRoster.key(group, userId, historicalState);
        if (!current.containsKey(scoped)) {
            current.put(scoped, port.certified(group, userId, historicalState));
        }
        port.check();
        JSONObject rosterRecord = current.get(scoped);
        // retired is called on every lookup, whether the roster was cached or just fetched.
        port.retired(
                userId, rosterRecord.getJSONObject("state"), rosterRecord.getJSONObject("anchor")
        );
        // Without a signer_roster_hash, the signer is authorized against the current certified
        // roster. Otherwise the roster history is read up to that hash, passing port as request,
        // active check and clock.
        if (authority == null || !authority.has("signer_roster_hash")) {
            return DeviceRosterHistory.authorize(rosterRecord, signer, previous);
        }
        String signerRosterHash = authority.getString("signer_roster_hash");
        String key = scoped + "|"
                + rosterRecord.getJSONObject("state").getString("hash")
                + "|" + signerRosterHash;
        if (!historical.containsKey(key)) {
            historical.put(key, DeviceRosterHistory.read(
                    userId, rosterRecord.getJSONObject("anchor"),
                    rosterRecord.getJSONObject("state"), signerRosterHash, port, port, port
            ));
        }
        port.check();
        // retired is called again after the history read, which may have fetched data over the
        // network.
        port.retired(
                userId, rosterRecord.getJSONObject("state"), rosterRecord.getJSONObject("anchor")
        );
        return DeviceRosterHistory.authorize(historical.get(key), signer, previous);
    }

    @Override
    public JSONObject current(JSONObject signer, JSONObject authority) throws Exception {
        port.check();
        String userId = signer.getString("user_id");
        String scoped = GroupScopedRoster.key(group, userId, authority);
        if (!current.containsKey(scoped)) {
            current.put(scoped, port.certified(group, userId, authority));
        }
        port.check();
        JSONObject rosterRecord = current.get(scoped);
        port.retired(
                userId, rosterRecord.getJSONObject("state"), rosterRecord.getJSONObject("anchor")
        );
        // Returns a copy made by re-parsing the text, so callers cannot change the cached roster.
        return new JSONObject(rosterRecord.toString());
    }

    Map<String, JSONObject> records() throws Exception {
        port.check();
        // Each cached roster is copied and tagged with group_id, and the cached object is left
        // unchanged.
        Map<String, JSONObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> value : current.entrySet()) {
            copy.put(value.getKey(), new JSONObject(value.getValue().toString())
                    .put("group_id", group));
        }
        return copy;
    }
}
