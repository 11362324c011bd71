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
            // This server has no push gateway, so it reports the token as stored but not configured.
            return new JSONObject().put("configured", false).put("refresh_required", false);
        });
        s.route("POST", "/devices/push/probe", c -> {
            JSONObject push = c.state.pushes.get(c.body.optString("device_id"));
            if (push == null || !c.me().equals(push.optString("user_id"))) throw new Server.Fail(404, "Push-устройство не зарегистрировано");
            throw new Server.Fail(409, "Push-шлюз на сервере не настроен");
        });
        s.route("POST", "/devices/push/remove", c -> {
            JSONObject push = c.state.pushes.get(c.body.getString("device_id"));
            boolean mine = push != null && c.me().equals(push.optString("user_id"));
            if (mine) c.state.pushes.remove(c.body.getString("device_id"));
            return new JSONObject().put("ok", true).put("removed", mine);
        });
    }

    private static JSONObject signedIn(State st, String userId) throws Exception {
        return new JSONObject().put("token", st.open(userId).token).put("user", st.user(userId));
    }

    /** The snapshot: the user, people and groups, and the alarms and calls this user may see. */
    private static JSONObject state(State st, String me) throws Exception {
        JSONArray users = new JSONArray(), directory = new JSONArray();
        for (String id : st.accounts.keySet()) {
            JSONObject u = st.user(id).put("active", true);
            if (st.lastSeen.containsKey(id)) u.put("last_seen", st.lastSeen.get(id));
            users.put(u);
            directory.put(new JSONObject().put("id", id).put("name", u.get("name")).put("roles", u.get("roles")).put("phone", u.optString("phone")));
        }
        boolean staff = st.staff(me);
        JSONArray alarms = new JSONArray(), calls = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject a : st.alarms) if (staff || me.equals(a.optString("client_id"))) { alarms.put(a); seen.add(a.optString("id")); }
        for (JSONObject call : st.calls) if (me.equals(call.optString("caller_id")) || me.equals(call.optString("callee_id"))) calls.put(call);
        return new JSONObject().put("server_time", st.now()).put("user", st.user(me)).put("users", users)
                .put("groups", st.groups).put("directory", directory).put("alarms", alarms).put("calls", calls)
                .put("events", of(st.events, seen)).put("assignments", of(st.assignments, seen)).put("members", of(st.alarmMembers, seen));
    }

    private static JSONArray of(List<JSONObject> records, Set<String> alarmIds) {
        JSONArray out = new JSONArray();
        for (JSONObject r : records) if (alarmIds.contains(r.optString("alarm_id"))) out.put(r);
        return out;
    }
}
