package ru.selvilor.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The emergency wipe: arming hands out the account's clear key (only the newest one holds); the
 * clear command, sent without a session, deletes the messages the account wrote up to the
 * requested time for every member and drops its own copies of the ones it received.
 */
final class EmergencyRoutes {
    private EmergencyRoutes() {}

    static void register(Server s) {
        s.route("POST", "/account/emergency-clear", c -> {
            String key = Server.random();
            c.state.accounts.get(c.me()).put("emergency_clear_key", key);
            return new JSONObject().put("clear_key", key);
        });
        s.open("POST", "/emergency-clear", c -> {
            JSONObject account = c.state.accounts.get(c.body.optString("user_id"));
            if (account == null || !account.has("emergency_clear_key") || !account.getString("emergency_clear_key").equals(c.body.optString("clear_key")))
                throw new Server.Fail(403, "Команда очистки не подтверждена");
            clear(s, c.state, account.getString("id"), c.body.getLong("requested_at"));
            return new JSONObject().put("cleared", true);
        });
    }

    private static void clear(Server s, State st, String userId, long requestedAt) throws Exception {
        List<String> own = new ArrayList<>();
        for (JSONObject d : st.devices.values()) if (userId.equals(d.optString("user_id"))) own.add(d.getString("device_id"));
        for (JSONObject d : st.secureDevices.values()) if (userId.equals(d.optString("user_id"))) own.add(d.getString("device_id"));
        for (JSONObject t : st.threads.values()) {
            List<String> members = st.members(t);
            if (!members.contains(userId)) continue;
            boolean changed = false;
            for (Iterator<JSONObject> it = st.messages(t.getString("id")).iterator(); it.hasNext(); ) {
                JSONObject m = it.next();
                if (m.getLong("created_at") > requestedAt) continue;
                if (userId.equals(m.optString("user_id"))) {
                    it.remove();
                    st.blobs.remove(m.getString("id"));
                    st.deleted(t.getString("id"), m.getString("id"), st.now());
                    changed = true;
                    continue;
                }
                JSONArray envelopes = m.getJSONArray("envelopes"), kept = new JSONArray();
                for (int i = 0; i < envelopes.length(); i++)
                    if (!own.contains(envelopes.getJSONObject(i).getString("recipient_device_id"))) kept.put(envelopes.get(i));
                m.put("envelopes", kept);
            }
            if (changed) s.publish(members, "chat", new JSONObject().put("thread_id", t.getString("id")).put("deleted", true));
        }
    }
}
