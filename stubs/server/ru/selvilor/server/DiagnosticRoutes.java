/*
 * Registers four diagnostic routes on the given server, all working on one shared state map keyed
 * by the caller's id, a slash and the install id. Consent creates or deletes that map entry, batch
 * uploads need the entry and add their counters to it, and the admin summary reads it back joined
 * with the account data.
 */
package ru.selvilor.server;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test diagnostics: consent per install (withdrawing it deletes that install's reports), batches of
 * counters summed per code and version code, each batch_id counted once, and the admin summary of
 * the devices heard from in the last 7 days.
 */
final class DiagnosticRoutes {
    private static final long WEEK = 7L * 24 * 3_600_000L;
    private DiagnosticRoutes() {}

    static void register(Server s) {
        s.route("GET", "/diagnostics/capabilities", c -> new JSONObject().put("admin", admin(c)));
        s.route("POST", "/diagnostics/consent", c -> {
            String install = c.me() + "/" + c.body.getString("install_id");
            boolean enabled = c.body.getBoolean("enabled");
            if (!enabled) c.state.diagnostics.remove(install);
            else if (!c.state.diagnostics.containsKey(install))
                c.state.diagnostics.put(install, new JSONObject().put("user_id", c.me()).put("batches", new JSONObject()).put("metrics", new JSONObject()));
            return new JSONObject().put("install_id", c.body.getString("install_id")).put("enabled", enabled);
        });
        s.route("POST", "/diagnostics/batches", c -> {
            JSONObject install = c.state.diagnostics.get(c.me() + "/" + c.body.optString("install_id"));
            if (install == null) throw new Server.Fail(403, "Нет согласия на диагностику");
            String batch = c.body.optString("batch_id");
            JSONArray metrics = c.body.optJSONArray("metrics");
            JSONObject device = c.body.optJSONObject("device");
            if (batch.isEmpty() || metrics == null || device == null || c.body.optInt("policy_version") != 1)
                throw new Server.Fail(400, "Неверный формат отчёта");
            if (c.body.toString().length() > 64 * 1024) throw new Server.Fail(413, "Отчёт слишком велик");
            JSONObject seen = install.getJSONObject("batches");
            if (seen.has(batch)) return new JSONObject().put("batch_id", batch).put("duplicate", true);
            int version = device.optInt("version_code");
            JSONObject sums = install.getJSONObject("metrics");
            for (int i = 0; i < metrics.length(); i++) {
                JSONObject m = metrics.getJSONObject(i);
                String key = m.getString("code") + "@" + version;
                JSONObject sum = sums.optJSONObject(key);
                if (sum == null) sums.put(key, sum = new JSONObject().put("code", m.getString("code")).put("version_code", version)
                        .put("n", 0L).put("total_ms", 0L).put("max_ms", 0L));
                sum.put("n", sum.getLong("n") + m.getLong("n")).put("total_ms", sum.getLong("total_ms") + m.optLong("total_ms"))
                        .put("max_ms", Math.max(sum.getLong("max_ms"), m.optLong("max_ms")));
            }
            seen.put(batch, c.state.now());
            install.put("device", device).put("snapshot", c.body.optJSONObject("snapshot")).put("seen_at", c.state.now());
            return new JSONObject().put("batch_id", batch).put("duplicate", false);
        });
        s.route("GET", "/diagnostics/summary", c -> {
            if (!admin(c)) throw new Server.Fail(403, "Сводка доступна администратору");
            JSONArray devices = new JSONArray();
            long now = c.state.now();
            for (JSONObject install : c.state.diagnostics.values()) {
                if (!install.has("device") || now - install.getLong("seen_at") > WEEK) continue;
                JSONObject user = c.state.accounts.get(install.getString("user_id")), device = install.getJSONObject("device");
                JSONArray metrics = new JSONArray();
                for (Iterator<String> keys = install.getJSONObject("metrics").keys(); keys.hasNext(); )
                    metrics.put(install.getJSONObject("metrics").getJSONObject(keys.next()));
                devices.put(State.pick(device, "manufacturer", "model", "android_sdk", "version_name")
                        .put("user_id", install.getString("user_id")).put("user_name", user.optString("name")).put("user_phone", user.optString("phone"))
                        .put("seen_at", install.getLong("seen_at")).put("snapshot", install.opt("snapshot")).put("metrics", metrics));
            }
            return new JSONObject().put("devices", devices);
        });
    }

    private static boolean admin(Server.Call c) {
        JSONArray roles = c.state.accounts.get(c.me()).optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) if ("admin".equals(roles.optString(i))) return true;
        return false;
    }
}
