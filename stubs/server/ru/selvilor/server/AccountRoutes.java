package ru.selvilor.server;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sign-in, the state snapshot, install heartbeats and push registration. */
final class AccountRoutes {
    private AccountRoutes() {}

    static void register(Server s) {
        s.open("POST", "/login", c -> {
            JSONObject a = c.state.account(c.body.optString("username"));
            if (a == null || !a.getString("password").equals(c.body.optString("password")))
                throw new Server.Fail(401, "Неверный телефон или PIN");
            return signedIn(c.state, a.getString("id"));
        });
        s.open("POST", "/invitations/redeem", c -> {
            String userId = c.state.invitations.remove(c.body.optString("token"));
            if (userId == null) throw new Server.Fail(404, "Приглашение недействительно или уже использовано");
            return signedIn(c.state, userId);
        });
        s.route("GET", "/session", c -> new JSONObject().put("user", c.state.user(c.me())));
        s.route("POST", "/logout", c -> {
            c.state.sessions.remove(c.session.token);
            JSONObject push = c.state.pushes.get(c.body.optString("push_device_id"));
            if (push != null && c.me().equals(push.optString("user_id"))) c.state.pushes.remove(c.body.optString("push_device_id"));
            s.closeStreams(c.session.token);
            return new JSONObject().put("ok", true);
        });
        s.route("GET", "/state", c -> state(c.state, c.me()));
        s.route("POST", "/devices/heartbeat", c -> {
            String install = c.body.getString("install_id");
            c.state.installs.put(install, new JSONObject(c.body.toString()).put("user_id", c.me()).put("updated_at", c.state.now()));
            return new JSONObject().put("ok", true).put("server_time", c.state.now());
        });
        s.route("POST", "/devices/push", c -> {
            String provider = c.body.getString("provider"), token = c.body.getString("token");
            if (!provider.equals("fcm") && !provider.equals("hms") || token.length() < 16) throw new Server.Fail(400, "Неверный push-токен");
            c.state.pushes.put(c.body.getString("device_id"), new JSONObject().put("user_id", c.me()).put("provider", provider)
                    .put("token", token).put("updated_at", c.state.now()));
            // The host part is the push service: it delivers what Server.publish queues for this device.
            return new JSONObject().put("configured", true).put("refresh_required", false);
        });
        s.route("POST", "/devices/push/probe", c -> {
            JSONObject push = c.state.pushes.get(c.body.optString("device_id"));
            if (push == null || !c.me().equals(push.optString("user_id"))) throw new Server.Fail(404, "Push-устройство не зарегистрировано");
            push.append("queued", "delivery_probe");
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/devices/push/remove", c -> {
            JSONObject push = c.state.pushes.get(c.body.getString("device_id"));
            boolean mine = push != null && c.me().equals(push.optString("user_id"));
            if (mine) c.state.pushes.remove(c.body.getString("device_id"));
            return new JSONObject().put("ok", true).put("removed", mine);
        });
    }

    private static JSONObject signedIn(State st, String userId) throws Exception {
        if (st.accounts.get(userId).optBoolean("revoked")) throw new Server.Fail(403, "Доступ к Маяку отозван администратором");
        if (!st.accounts.get(userId).has("joined_at")) st.accounts.get(userId).put("joined_at", st.now());
        return new JSONObject().put("token", st.open(userId).token).put("user", st.user(userId));
    }

    /** The snapshot: the user, people and groups, and the alarms and calls this user may see. */
    private static JSONObject state(State st, String me) throws Exception {
        JSONArray users = new JSONArray(), directory = new JSONArray();
        for (String id : st.accounts.keySet()) {
            if (st.accounts.get(id).optBoolean("archived")) continue;
            JSONObject u = st.user(id).put("active", st.accounts.get(id).optBoolean("revoked") ? 0 : 1);
            if (st.lastSeen.containsKey(id)) u.put("last_seen", st.lastSeen.get(id));
            users.put(u);
            directory.put(new JSONObject().put("id", id).put("name", u.get("name")).put("roles", u.get("roles")).put("phone", u.optString("phone")));
        }
        JSONArray alarms = new JSONArray(), calls = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject a : st.alarms) if (AlarmRoutes.sees(st, me, a)) { alarms.put(a); seen.add(a.optString("id")); }
        for (JSONObject call : st.calls) if (me.equals(call.optString("caller_id")) || me.equals(call.optString("callee_id"))) calls.put(call);
        return new JSONObject().put("server_time", st.now()).put("user", st.user(me)).put("users", users)
                .put("groups", st.groups).put("directory", directory).put("alarms", alarms).put("calls", calls).put("radio_rooms", CallRoutes.radioRooms(st, me))
                .put("events", AlarmRoutes.events(st, me, seen)).put("assignments", of(st.assignments, seen)).put("members", of(st.alarmMembers, seen));
    }

    private static JSONArray of(List<JSONObject> records, Set<String> alarmIds) {
        JSONArray out = new JSONArray();
        for (JSONObject r : records) if (alarmIds.contains(r.optString("alarm_id"))) out.put(r);
        return out;
    }
}
