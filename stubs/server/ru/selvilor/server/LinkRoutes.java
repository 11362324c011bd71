/*
 * Finds non-archived accounts by phone, creates invited accounts, reissues their sign-in links and
 * builds the owner's invite-tree report. An invite creates a client account with the caller as
 * inviter. Through access, it gets one sign-in token in invitations, which replaces any earlier
 * token for that account. reinvites allows a re-invite only to an admin or the inviter, never to
 * oneself, and a re-invite may reset the password to the first twelve characters of
 * Server.random(). Analytics starts tree at each listed account whose inviter is not listed, so
 * rows come out depth first, and then sums activation, consent, cities and maximum depth.
 */
package ru.selvilor.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone-book matching, invitations by phone number (a new account that its one-time link signs
 * in), re-invitations by the inviter or an admin, and the owner's growth analytics over the
 * invite tree. Invited accounts remember who invited them.
 */
final class LinkRoutes {
    private LinkRoutes() {}

    static void register(Server s) {
        s.route("POST", "/link/contacts/resolve", c -> {
            JSONArray phones = c.body.getJSONArray("phones"), matches = new JSONArray();
            if (phones.length() > 100) throw new Server.Fail(413, "Не больше 100 номеров за запрос");
            for (int i = 0; i < phones.length(); i++) {
                JSONObject a = byPhone(c.state, phones.getString(i));
                if (a != null) matches.put(State.pick(a, "id", "name", "phone").put("self", c.me().equals(a.getString("id"))));
            }
            return new JSONObject().put("matches", matches);
        });
        s.route("POST", "/link/contact/resolve", c -> {
            JSONObject a = byPhone(c.state, c.body.getString("phone"));
            if (a == null) return new JSONObject().put("found", false);
            return new JSONObject().put("found", true).put("self", c.me().equals(a.getString("id"))).put("user", State.pick(a, "id", "name"));
        });
        s.route("POST", "/link/invite", c -> {
            String phone = c.body.getString("phone"), password = c.body.getString("password");
            if (!phone.matches("\\+7\\d{10}") || password.length() < 8 || password.length() > 64) throw new Server.Fail(400, "Неверный номер или пароль");
            if (c.state.account(phone) != null) throw new Server.Fail(409, "Этот номер уже зарегистрирован");
            JSONObject a = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", c.body.optString("name", phone)).put("phone", phone)
                    .put("password", password).put("roles", new JSONArray().put("client")).put("inviter_user_id", c.me()).put("invited_at", c.state.now());
            c.state.accounts.put(a.getString("id"), a);
            return access(c.state, a).put("id", a.getString("id")).put("password", password);
        });
        s.route("GET", "/link/reinvite", c -> new JSONObject().put("allowed", reinvites(c, c.query.getOrDefault("user_id", ""))));
        s.route("POST", "/link/reinvite", c -> {
            String id = c.body.getString("user_id");
            if (!reinvites(c, id)) throw new Server.Fail(403, "Повторный вход выдаёт пригласивший или администратор");
            JSONObject a = c.state.accounts.get(id), out = access(c.state, a);
            if (c.body.optBoolean("reset_password")) { a.put("password", Server.random().substring(0, 12)); out.put("password", a.getString("password")); }
            return out;
        });
        s.route("GET", "/link/analytics", c -> {
            if (!"owner".equals(c.me())) throw new Server.Fail(403, "Статистика доступна только владельцу");
            List<JSONObject> listed = new ArrayList<>();
            for (JSONObject a : c.state.accounts.values()) if (!a.optBoolean("archived")) listed.add(a);
            JSONArray users = new JSONArray();
            for (JSONObject a : listed)
                if (listed.stream().noneMatch(o -> o.optString("id").equals(a.optString("inviter_user_id")))) tree(c.state, listed, a, 0, users);
            JSONObject cities = new JSONObject();
            int activated = 0, consented = 0, depth = 0;
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getLong("joined_at") > 0) activated++;
                if (u.has("city")) { consented++; if (!u.getString("city").isEmpty()) cities.put(u.getString("city"), cities.optInt(u.getString("city")) + 1); }
                depth = Math.max(depth, u.getInt("depth"));
            }
            return new JSONObject().put("summary", new JSONObject().put("total", users.length()).put("activated", activated)
                    .put("pending", users.length() - activated).put("consented", consented).put("max_depth", depth)).put("cities", cities).put("users", users);
        });
    }

    /** The listed (not archived) account with this phone, or null. */
    private static JSONObject byPhone(State st, String phone) {
        for (JSONObject a : st.accounts.values()) if (phone.equals(a.optString("phone")) && !a.optBoolean("archived")) return a;
        return null;
    }

    /** Re-inviting a listed account with access is for the admin or whoever invited it, never for oneself. */
    private static boolean reinvites(Server.Call c, String id) {
        JSONObject a = c.state.accounts.get(id);
        return a != null && !id.equals(c.me()) && !a.optBoolean("archived") && !a.optBoolean("revoked")
                && (AlarmRoutes.role(c.state, c.me(), "admin") || c.me().equals(a.optString("inviter_user_id")));
    }

    /** A new one-time sign-in link for the account; its earlier links stop working. */
    static JSONObject access(State st, JSONObject a) throws Exception {
        st.invitations.values().removeIf(a.getString("id")::equals);
        String token = Server.random();
        st.invitations.put(token, a.getString("id"));
        return new JSONObject().put("name", a.getString("name")).put("phone", a.optString("phone")).put("url", "https://app.example/link/i/" + token);
    }

    /** The account's row, then those it invited, depth first. */
    private static void tree(State st, List<JSONObject> listed, JSONObject a, int depth, JSONArray out) throws Exception {
        String id = a.getString("id");
        List<JSONObject> invited = new ArrayList<>();
        for (JSONObject o : listed) if (id.equals(o.optString("inviter_user_id"))) invited.add(o);
        JSONObject u = State.pick(a, "id", "name", "phone", "inviter_user_id", "name_confirmed_at").put("depth", depth).put("joined_at", a.optLong("joined_at"))
                .put("invite_count", invited.size()).put("activated_invites", invited.stream().filter(o -> o.optLong("joined_at") > 0).count());
        JSONObject profile = a.optJSONObject("link_profile");
        if (profile != null && profile.optInt("analytics_consent") == 1) u.put("city", profile.optString("city")).put("gender", profile.optString("gender")).put("birth_year", profile.opt("birth_year"));
        JSONObject install = null;
        for (JSONObject i : st.installs.values())
            if (id.equals(i.optString("user_id")) && (install == null || i.optLong("updated_at") > install.optLong("updated_at"))) install = i;
        if (install != null) u.put("device", (install.optString("manufacturer") + " " + install.optString("model")).trim()).put("android_version", install.optString("android_version"))
                .put("app_version", install.optString("version_name")).put("app_version_code", install.optInt("version_code")).put("app_reported_at", install.optLong("updated_at"));
        out.put(u);
        for (JSONObject o : invited) tree(st, listed, o, depth + 1, out);
    }
}
