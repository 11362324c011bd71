package ru.selvilor.server;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin's people tools: the pilot's system status, editing an account, a new PIN, revoking,
 * restoring and archiving access. Revoking ends the person's sessions and links and bars signing
 * in; an archived account leaves every list. Sign-in links are TeamRoutes' /admin/invitations.
 */
final class AdminRoutes {
    private AdminRoutes() {}

    private static final List<String> ROLES = Arrays.asList("client", "dispatcher", "responder", "admin");
    private static final SecureRandom RNG = new SecureRandom();

    static void register(Server s) {
        s.route("GET", "/admin/system-status", c -> {
            admin(c);
            JSONArray users = new JSONArray(), devices = new JSONArray(), secure = new JSONArray(), sessions = new JSONArray();
            for (JSONObject a : c.state.accounts.values()) {
                if (a.optBoolean("archived")) continue;
                String id = a.getString("id");
                users.put(State.pick(a, "id", "name", "roles").put("active", a.optBoolean("revoked") ? 0 : 1).put("last_seen", c.state.lastSeen.getOrDefault(id, 0L)));
                secure.put(new JSONObject().put("user_id", id).put("count", c.state.devicesOf(id).size()));
                sessions.put(new JSONObject().put("user_id", id).put("count", c.state.sessions.values().stream().filter(x -> id.equals(x.userId)).count()));
            }
            for (JSONObject i : c.state.installs.values())
                devices.put(State.pick(i, "user_id", "app_kind", "updated_at", "version_name", "version_code", "manufacturer", "model", "android_version"));
            return new JSONObject().put("server_time", c.state.now()).put("current_user_id", c.me()).put("users", users)
                    .put("devices", devices).put("secure_devices", secure).put("sessions", sessions);
        });
        s.route("POST", "/admin/users/([A-Za-z0-9-]+)", c -> {
            JSONObject a = target(c, c.arg(1));
            String name = c.body.getString("name").trim(), phone = c.body.optString("phone", "");
            JSONArray roles = c.body.getJSONArray("roles");
            for (int i = 0; i < roles.length(); i++) if (!ROLES.contains(roles.getString(i))) throw new Server.Fail(400, "Неизвестная роль");
            if (name.isEmpty() || roles.length() == 0 || !phone.isEmpty() && !phone.matches("\\+7\\d{10}")) throw new Server.Fail(400, "Неверное имя, телефон или роль");
            JSONObject other = phone.isEmpty() ? null : c.state.account(phone);
            if (other != null && other != a) throw new Server.Fail(409, "Этот телефон уже у другого пользователя");
            String group = c.body.isNull("group_id") ? "" : c.body.getString("group_id");
            boolean known = false;
            for (int i = 0; i < c.state.groups.length(); i++) known |= group.equals(c.state.groups.getJSONObject(i).getString("id"));
            if (!group.isEmpty() && !known || group.isEmpty() && roles.toString().contains("\"responder\"")) throw new Server.Fail(400, "Выберите группу ГБР");
            a.put("name", name).put("roles", roles).put("position", c.body.optString("position")).put("note", c.body.optString("note"));
            if (phone.isEmpty()) a.remove("phone"); else a.put("phone", phone);
            if (group.isEmpty()) a.remove("group_id"); else a.put("group_id", group);
            return new JSONObject().put("ok", true).put("user", c.state.user(a.getString("id")));
        });
        s.route("POST", "/admin/users/([A-Za-z0-9-]+)/credentials", c -> {
            JSONObject a = target(c, c.arg(1));
            a.put("password", String.format("%08d", RNG.nextInt(100_000_000)));
            if (c.body.optBoolean("logout_others")) endSessions(s, c.state, a.getString("id"), null);
            return State.pick(a, "phone", "username", "password");
        });
        s.route("POST", "/admin/revoke", c -> {
            JSONObject a = target(c, c.body.getString("user_id"));
            revoke(s, c.state, a);
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/admin/reactivate", c -> {
            JSONObject a = target(c, c.body.getString("user_id"));
            a.remove("revoked");
            a.put("password", String.format("%08d", RNG.nextInt(100_000_000)));
            return LinkRoutes.access(c.state, a).put("username", a.optString("username")).put("password", a.getString("password"));
        });
        s.route("POST", "/admin/archive-user", c -> {
            JSONObject a = target(c, c.body.getString("user_id"));
            revoke(s, c.state, a);
            a.put("archived", true);
            return new JSONObject().put("ok", true);
        });
    }

    /** Another listed account than the admin's own and the owner's. */
    private static JSONObject target(Server.Call c, String id) {
        if (!AlarmRoutes.role(c.state, c.me(), "admin")) throw new Server.Fail(403, "Только для администратора");
        JSONObject a = c.state.accounts.get(id);
        if (a == null || a.optBoolean("archived")) throw new Server.Fail(404, "Пользователь не найден");
        if (id.equals(c.me()) || "owner".equals(id)) throw new Server.Fail(403, "Эту учётную запись здесь изменить нельзя");
        return a;
    }

    private static void admin(Server.Call c) {
        if (!AlarmRoutes.role(c.state, c.me(), "admin")) throw new Server.Fail(403, "Только для администратора");
    }

    private static void revoke(Server s, State st, JSONObject a) throws Exception {
        a.put("revoked", true);
        st.invitations.values().removeIf(a.getString("id")::equals);
        endSessions(s, st, a.getString("id"), null);
    }

    /** Ends the user's sessions (but the one kept) and their realtime streams. */
    private static void endSessions(Server s, State st, String userId, String kept) {
        for (Iterator<State.Session> i = st.sessions.values().iterator(); i.hasNext(); ) {
            State.Session x = i.next();
            if (!userId.equals(x.userId) || x.token.equals(kept)) continue;
            i.remove();
            s.closeStreams(x.token);
        }
    }
}
