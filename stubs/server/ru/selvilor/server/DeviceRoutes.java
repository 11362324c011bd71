package ru.selvilor.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;

/**
 * Linked devices: pairing and admin recovery requests that enroll a new device of an account, browser
 * logins approved by QR, the signed device rosters, encrypted history relayed between own devices,
 * and the account's own password. Signatures are checked with the signer's Signal identity key.
 */
final class DeviceRoutes {
    private DeviceRoutes() {}

    private static final String ROSTER = "MAYAK-DEVICE-ROSTER/1\n", ACCEPT = "MAYAK-DEVICE-CONTROL-ACCEPT/1\n";
    private static final long PAIRING_MS = 10 * 60_000L, RECOVERY_MS = 24 * 3_600_000L, CODE_MS = 15 * 60_000L, BROWSER_MS = 300_000L;

    /** This family's part of one server state: link requests, browser logins, roster chains, resets, transfers. */
    private static final class Family {
        final Map<String, JSONObject> links = new LinkedHashMap<>(), browsers = new HashMap<>(), resets = new HashMap<>(), transfers = new LinkedHashMap<>();
        final Map<String, List<JSONObject>> rosters = new HashMap<>();
    }

    private static final Map<State, Family> FAMILIES = new WeakHashMap<>();

    private static Family of(State st) { return FAMILIES.computeIfAbsent(st, k -> new Family()); }

    static void register(Server s) {
        s.route("POST", "/e2ee/provisioning/start", c -> {
            JSONObject link = start(c, "pairing", PAIRING_MS);
            return new JSONObject().put("session_id", link.get("id")).put("challenge", link.get("challenge")).put("expires_at", link.get("expires_at"));
        });
        s.route("GET", "/e2ee/provisioning/([a-f0-9-]{36})", c -> session(link(c, c.arg(1), "pairing", "pending")));
        s.route("POST", "/e2ee/provisioning/approve", c -> {
            JSONObject link = link(c, c.body.getString("session_id"), "pairing", "pending");
            JSONObject approver = mine(c, c.body.getString("approver_device_id"));
            if (!signed(approver.getString("identity_key"), session(link).getString("approval_payload"), c.body.getString("signature")))
                throw new Server.Fail(403, "Подпись подтверждения не сходится");
            String device = enroll(c.state, link.put("state", "approved"));
            JSONObject out = new JSONObject().put("ok", true).put("device_id", device)
                    .put("history_transfer_id", transfer(c.state, c.me(), approver.getString("device_id"), device));
            return of(c.state).rosters.containsKey(c.me()) ? out.put("needs_roster_publication", true) : out;
        });
        s.route("POST", "/e2ee/provisioning/cancel", c -> {
            JSONObject link = link(c, c.body.getString("session_id"), "pairing", "pending").put("state", "canceled");
            return new JSONObject().put("ok", true).put("canceled", true).put("session_id", link.get("id"));
        });
        s.route("POST", "/e2ee/recovery/start", c -> status(c.state, start(c, "recovery", RECOVERY_MS)));
        s.route("GET", "/e2ee/recovery/status", c -> {
            JSONObject last = null;
            for (JSONObject l : of(c.state).links.values()) if ("recovery".equals(l.optString("kind")) && c.me().equals(l.optString("user_id"))) last = l;
            return last == null ? new JSONObject() : status(c.state, last);
        });
        s.route("POST", "/e2ee/recovery/complete", c -> {
            JSONObject link = link(c, c.body.getString("request_id"), "recovery", "approved");
            if (!link.optString("code").equals(c.body.optString("code").trim()) || link.getLong("code_expires_at") <= c.state.now())
                throw new Server.Fail(403, "Код неверен или истёк");
            complete(s, c.state, link);
            return new JSONObject().put("ok", true).put("device_id", link.getJSONObject("bundle").getString("device_id"));
        });
        s.route("GET", "/admin/device-recovery", c -> {
            admin(c);
            JSONArray out = new JSONArray();
            for (JSONObject l : of(c.state).links.values())
                if ("recovery".equals(l.optString("kind")) && "pending".equals(status(c.state, l).getString("state")))
                    out.put(new JSONObject().put("id", l.get("id")).put("user_id", l.get("user_id")).put("name", c.state.accounts.get(l.getString("user_id")).getString("name"))
                            .put("device_name", l.getJSONObject("device").optString("name")).put("created_at", l.get("created_at")));
            return new JSONObject().put("requests", out);
        });
        s.route("POST", "/admin/device-recovery/([a-f0-9-]{36})/approve", c -> {
            admin(c);
            JSONObject link = of(c.state).links.get(c.arg(1));
            if (link == null || !"recovery".equals(link.optString("kind")) || !"pending".equals(status(c.state, link).getString("state")))
                throw new Server.Fail(404, "Запрос не найден или уже закрыт");
            if (c.body.optBoolean("activate")) { complete(s, c.state, link); return new JSONObject().put("ok", true); }
            String code = String.format("%08d", new SecureRandom().nextInt(100_000_000));
            link.put("state", "approved").put("code", code).put("code_expires_at", c.state.now() + CODE_MS);
            return new JSONObject().put("ok", true).put("code", code).put("expires_at", link.get("code_expires_at"));
        });

        s.open("POST", "/web/qr/start", c -> {
            JSONObject login = new JSONObject().put("id", UUID.randomUUID().toString()).put("challenge", Server.random())
                    .put("realm", c.body.getString("realm")).put("browser_name", c.body.getString("browser_name"))
                    .put("expires_at", c.state.now() + BROWSER_MS).put("state", "pending");
            of(c.state).browsers.put(login.getString("id"), login);
            return State.pick(login, "id", "challenge", "expires_at");
        });
        s.open("GET", "/web/qr/([a-f0-9-]{36})", c -> {
            JSONObject login = browser(c, c.arg(1), c.query.getOrDefault("challenge", ""));
            JSONObject out = State.pick(login, "state");
            if (login.has("token")) out.put("token", login.remove("token")).put("user", c.state.user(login.getString("user_id")));
            return out;
        });
        s.route("POST", "/web/qr/inspect", c -> inspect(c, browser(c, c.body.getString("id"), c.body.getString("challenge"))));
        s.route("POST", "/web/qr/approve", c -> {
            JSONObject login = browser(c, c.body.getString("id"), c.body.getString("challenge"));
            JSONObject view = inspect(c, login);
            if (!signed(mine(c, c.body.getString("device_id")).getString("identity_key"), view.getString("proof"), c.body.getString("signature")))
                throw new Server.Fail(403, "Подпись входа не сходится");
            login.put("state", "approved").put("user_id", c.me()).put("token", c.state.open(c.me()).token);
            return new JSONObject().put("ok", true);
        });

        s.route("POST", "/e2ee/device-roster", c -> {
            JSONObject document = c.body.getJSONObject("document");
            Object proof = c.body.get("proof");
            if (!c.me().equals(document.getString("user_id"))) throw new Server.Fail(403, "Состав другого аккаунта");
            List<JSONObject> chain = of(c.state).rosters.getOrDefault(c.me(), new ArrayList<>());
            String hash = hash(canonical(document));
            long sequence = document.getLong("sequence");
            if (sequence < chain.size()) {
                if (!hash.equals(chain.get((int) sequence).getString("hash"))) throw new Server.Fail(409, "Версия состава уже занята другим документом");
                return new JSONObject().put("ok", true).put("sequence", sequence).put("hash", hash).put("duplicate", true);
            }
            JSONObject last = chain.isEmpty() ? null : chain.get(chain.size() - 1).getJSONObject("document");
            if (sequence != chain.size() || !document.getString("previous").equals(last == null ? "" : chain.get(chain.size() - 1).getString("hash")))
                throw new Server.Fail(409, "Состав не продолжает подписанную цепочку");
            JSONObject signer = find(last == null ? document : last, last == null ? document.getString("signer_device_id") : last.getString("controller_device_id"));
            String signature = proof instanceof JSONObject ? ((JSONObject) proof).optString("signature") : String.valueOf(proof),
                    acceptance = proof instanceof JSONObject ? ((JSONObject) proof).optString("acceptance") : "";
            boolean handoff = last != null && !last.getString("controller_device_id").equals(document.getString("controller_device_id"));
            if (signer == null || !signer.getString("device_id").equals(document.getString("signer_device_id"))
                    || !signed(signer.getString("identity_key"), canonical(document), signature)
                    || handoff && !signed(find(document, document.getString("controller_device_id")).getString("identity_key"),
                    ACCEPT + canonical(document), acceptance))
                throw new Server.Fail(403, "Подпись состава не сходится");
            chain.add(new JSONObject().put("document", document).put("proof", proof).put("hash", hash));
            of(c.state).rosters.put(c.me(), chain);
            revokeDropped(s, c.state, c.me(), document);
            return new JSONObject().put("ok", true).put("sequence", sequence).put("hash", hash).put("duplicate", false);
        });
        s.route("GET", "/e2ee/device-roster", c -> {
            String user = c.query.getOrDefault("user_id", c.me());
            List<JSONObject> chain = of(c.state).rosters.get(user);
            if (chain == null) throw new Server.Fail(404, "Подписанного состава нет");
            long after = c.number("after", -1), limit = Math.max(1, Math.min(64, c.number("limit", 64)));
            JSONArray entries = new JSONArray();
            long next = after;
            for (long i = after + 1; i < chain.size() && entries.length() < limit; i++, next++)
                entries.put(State.pick(chain.get((int) i), "document", "proof"));
            return new JSONObject().put("user_id", user).put("head", head(c.state, user)).put("entries", entries)
                    .put("next_after", next).put("has_more", next < chain.size() - 1);
        });
        s.route("GET", "/e2ee/device-roster/recovery-context", c -> {
            JSONObject link = recovered(c, c.query.getOrDefault("device_id", ""));
            JSONObject device = c.state.devices.get(link.getJSONObject("bundle").getString("device_id"));
            List<JSONObject> chain = of(c.state).rosters.get(c.me());
            JSONObject previous = null;
            if (chain != null) {
                JSONObject last = chain.get(chain.size() - 1), root = chain.get(0).getJSONObject("document");
                previous = new JSONObject().put("sequence", chain.size() - 1).put("hash", last.get("hash"))
                        .put("state", state(last)).put("anchor", find(root, root.getString("signer_device_id")).put("user_id", c.me()));
            }
            JSONObject completed = of(c.state).resets.get(link.getString("id"));
            return new JSONObject().put("recovery_id", link.get("id")).put("device", State.pick(device, "device_id", "signal_device_id", "identity_key"))
                    .put("previous", previous == null ? JSONObject.NULL : previous).put("completed", completed == null ? JSONObject.NULL : completed);
        });
        s.route("POST", "/e2ee/device-roster/recover", c -> {
            JSONObject context = c.body.getJSONObject("context"), document = context.getJSONObject("document");
            JSONObject link = recovered(c, context.getJSONObject("device").getString("device_id"));
            JSONObject device = c.state.devices.get(link.getJSONObject("bundle").getString("device_id"));
            List<JSONObject> chain = of(c.state).rosters.get(c.me());
            JSONObject previous = context.optJSONObject("previous");
            boolean current = chain == null ? previous == null
                    : previous != null && previous.getLong("sequence") == chain.size() - 1 && previous.getString("hash").equals(chain.get(chain.size() - 1).getString("hash"));
            if (!c.me().equals(context.getString("user_id")) || !link.getString("id").equals(context.getString("recovery_id")) || !current
                    || document.getLong("sequence") != 0 || !document.getString("previous").isEmpty() || of(c.state).resets.containsKey(link.getString("id")))
                throw new Server.Fail(409, "Восстановление относится к другой версии состава");
            if (!signed(device.getString("identity_key"), canonical(document), c.body.getString("proof")))
                throw new Server.Fail(403, "Подпись нового корня не сходится");
            String hash = hash(canonical(document));
            List<JSONObject> fresh = new ArrayList<>();
            fresh.add(new JSONObject().put("document", document).put("proof", c.body.getString("proof")).put("hash", hash));
            of(c.state).rosters.put(c.me(), fresh);
            of(c.state).resets.put(link.getString("id"), new JSONObject().put("reset_id", context.getString("reset_id")));
            revokeDropped(s, c.state, c.me(), document);
            return new JSONObject().put("ok", true).put("sequence", 0).put("hash", hash);
        });

        s.route("GET", "/e2ee/history-transfers", c -> {
            String device = mine(c, c.query.getOrDefault("device_id", "")).getString("device_id");
            JSONArray out = new JSONArray();
            for (JSONObject t : of(c.state).transfers.values())
                if (t.isNull("completed_at") && (device.equals(t.getString("source_device_id")) || device.equals(t.getString("target_device_id"))))
                    out.put(State.pick(t, "id", "source_device_id", "target_device_id", "created_at", "ready_at", "completed_at").put("chunk_count", t.getJSONObject("chunks").length()));
            return new JSONObject().put("transfers", out);
        });
        s.route("POST", "/e2ee/history-transfers/([a-f0-9-]{36})/reset", c -> {
            own(c, "source_device_id", false).put("chunks", new JSONObject()).put("ready_at", JSONObject.NULL);
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/e2ee/history-transfers/([a-f0-9-]{36})/chunks", c -> {
            int index = c.body.getInt("index");
            if (index < 0 || index > 512) throw new Server.Fail(400, "Неверный номер блока");
            own(c, "source_device_id", false).getJSONObject("chunks").put(String.valueOf(index), c.body.getString("ciphertext"));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/e2ee/history-transfers/([a-f0-9-]{36})/ready", c -> {
            JSONObject t = own(c, "source_device_id", false);
            if (!t.getJSONObject("chunks").has("0")) throw new Server.Fail(409, "Заголовок переноса не загружен");
            t.put("ready_at", c.state.now());
            return new JSONObject().put("ok", true);
        });
        s.route("GET", "/e2ee/history-transfers/([a-f0-9-]{36})/chunks", c -> {
            JSONObject chunks = own(c, "target_device_id", true).getJSONObject("chunks");
            TreeMap<Integer, String> sorted = new TreeMap<>();
            for (String key : chunks.keySet()) sorted.put(Integer.parseInt(key), chunks.getString(key));
            long after = c.number("after", -1), next = after;
            JSONArray out = new JSONArray();
            for (Map.Entry<Integer, String> e : sorted.tailMap((int) after + 1).entrySet()) {
                if (out.length() == 16) break;
                out.put(new JSONObject().put("chunk_index", e.getKey()).put("ciphertext", e.getValue()));
                next = e.getKey();
            }
            return new JSONObject().put("chunks", out).put("next_after", next).put("has_more", sorted.lastKey() > next);
        });
        s.route("POST", "/e2ee/history-transfers/([a-f0-9-]{36})/complete", c -> {
            own(c, "target_device_id", true).put("completed_at", c.state.now()).put("chunks", new JSONObject());
            return new JSONObject().put("ok", true);
        });

        s.route("GET", "/account/credential-status", c -> {
            JSONObject account = c.state.accounts.get(c.me());
            return new JSONObject().put("self_set", account.optBoolean("password_self_set")).put("phone", account.optString("phone"));
        });
        s.route("POST", "/account/credentials/reset", c -> {
            String password = c.body.getString("password");
            if (password.length() < 8 || password.length() > 64) throw new Server.Fail(400, "Пароль должен быть от 8 до 64 символов");
            c.state.accounts.get(c.me()).put("password", password).put("password_self_set", true);
            if (c.body.optBoolean("logout_others"))
                for (State.Session other : c.state.sessions.values().toArray(new State.Session[0]))
                    if (other != c.session && c.me().equals(other.userId)) { c.state.sessions.remove(other.token); s.closeStreams(other.token); }
            return new JSONObject().put("ok", true);
        });
    }

    /** The head of a user's roster chain, or null when the user has none. */
    static JSONObject head(State st, String user) throws Exception {
        List<JSONObject> chain = of(st).rosters.get(user);
        if (chain == null) return null;
        JSONObject last = chain.get(chain.size() - 1);
        return new JSONObject().put("sequence", chain.size() - 1).put("hash", last.get("hash")).put("expires_at", last.getJSONObject("document").get("expires_at"));
    }

    /** A new pairing or recovery request of the caller for a device that is not enrolled yet. */
    private static JSONObject start(Server.Call c, String kind, long lifetime) throws Exception {
        JSONObject device = c.body.getJSONObject("device"), bundle = c.body.getJSONObject("bundle"), secure = c.body.getJSONObject("secure_device");
        String id = bundle.getString("device_id");
        if (!id.equals(device.getString("device_id")) || c.state.devices.containsKey(id)) throw new Server.Fail(409, "Устройство уже зарегистрировано");
        if (bundle.optInt("protocol_version") < 2) throw new Server.Fail(400, "Нужен протокол PQXDH");
        // A recovered device replaces the account's devices; a paired one joins them.
        for (JSONObject d : c.state.devicesOf(c.me()))
            if ("pairing".equals(kind) && d.getInt("signal_device_id") == bundle.getInt("signal_device_id"))
                throw new Server.Fail(409, "Signal device ID уже занят другим устройством");
        of(c.state).links.values().removeIf(l -> id.equals(l.optJSONObject("bundle").optString("device_id")) && !"completed".equals(l.optString("state")));
        long now = c.state.now();
        JSONObject link = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind).put("user_id", c.me()).put("token", c.session.token)
                .put("challenge", Server.random()).put("created_at", now).put("expires_at", now + lifetime).put("state", "pending")
                .put("device", device).put("bundle", bundle).put("secure_device", secure);
        of(c.state).links.put(link.getString("id"), link);
        return link;
    }

    /** The caller's own request of this kind in this state that has not expired, else 404. */
    private static JSONObject link(Server.Call c, String id, String kind, String state) throws Exception {
        JSONObject l = of(c.state).links.get(id);
        if (l == null || !c.me().equals(l.optString("user_id")) || !kind.equals(l.optString("kind")) || !state.equals(l.optString("state"))
                || "pending".equals(state) && l.getLong("expires_at") <= c.state.now()) throw new Server.Fail(404, "Заявка не найдена или истекла");
        return l;
    }

    /** A pairing session as the approving device inspects it, with the text it signs. */
    private static JSONObject session(JSONObject l) throws Exception {
        JSONObject bundle = l.getJSONObject("bundle"), device = l.getJSONObject("device"), secure = l.getJSONObject("secure_device");
        JSONObject out = State.pick(l, "id", "user_id", "challenge", "expires_at").put("secure_device_json", secure.toString())
                .put("device_id", bundle.get("device_id")).put("signal_device_id", bundle.get("signal_device_id")).put("identity_key", bundle.get("identity_key"))
                .put("device_name", device.optString("name")).put("device_type", device.optString("type"));
        return out.put("approval_payload", String.join("\n", "MAYAK-E2EE-DEVICE-LINK", "1", l.getString("user_id"), l.getString("id"),
                l.getString("challenge"), String.valueOf(l.getLong("expires_at")), bundle.getString("device_id"), String.valueOf(bundle.getInt("signal_device_id")),
                bundle.getString("identity_key"), device.optString("name"), device.optString("type"), secure.getString("device_id"),
                secure.getString("kind"), secure.getString("enc_public_key"), secure.getString("sign_public_key")));
    }

    private static JSONObject status(State st, JSONObject l) throws Exception {
        String state = "pending".equals(l.optString("state")) && l.getLong("expires_at") <= st.now() ? "expired" : l.getString("state");
        return new JSONObject().put("request_id", l.get("id")).put("device_id", l.getJSONObject("bundle").get("device_id")).put("state", state).put("expires_at", l.get("expires_at"));
    }

    /** Recovery completes: the account's other devices and sessions end and the requesting device is enrolled. */
    private static void complete(Server s, State st, JSONObject link) throws Exception {
        String user = link.getString("user_id");
        for (JSONObject d : st.devicesOf(user)) revoke(s, st, d);
        for (State.Session other : st.sessions.values().toArray(new State.Session[0]))
            if (user.equals(other.userId) && !other.token.equals(link.getString("token"))) { st.sessions.remove(other.token); s.closeStreams(other.token); }
        enroll(st, link.put("state", "completed").put("completed_at", st.now()));
    }

    /** Adds the request's device to the E2EE registry with the keys it published. */
    private static String enroll(State st, JSONObject link) throws Exception {
        JSONObject b = link.getJSONObject("bundle"), device = link.getJSONObject("device");
        long now = st.now();
        JSONObject d = State.pick(b, "device_id", "protocol_version", "signal_device_id", "registration_id", "identity_key", "signed_prekey_id",
                "signed_prekey", "signed_prekey_signature", "kyber_last_resort", "prekeys", "kyber_prekeys")
                .put("user_id", link.getString("user_id")).put("device_name", device.optString("name")).put("device_type", device.optString("type"))
                .put("created_at", now).put("last_seen_at", now).put("revoked_at", JSONObject.NULL).put("chat_context_version", 0).put("group_archive_version", 0);
        st.devices.put(d.getString("device_id"), d);
        return d.getString("device_id");
    }

    private static void revoke(Server s, State st, JSONObject d) throws Exception {
        d.put("revoked_at", st.now()).put("prekeys", new JSONArray()).put("kyber_prekeys", new JSONArray());
        for (State.Session other : st.sessions.values().toArray(new State.Session[0]))
            if (d.getString("device_id").equals(other.e2eeDevice)) { st.sessions.remove(other.token); s.closeStreams(other.token); }
    }

    /** A signed roster's revoked ids take effect in the registry. */
    private static void revokeDropped(Server s, State st, String user, JSONObject document) throws Exception {
        JSONArray revoked = document.getJSONArray("revoked");
        for (int i = 0; i < revoked.length(); i++) {
            JSONObject d = st.devices.get(revoked.getString(i));
            if (d != null && user.equals(d.optString("user_id")) && d.isNull("revoked_at")) revoke(s, st, d);
        }
    }

    private static String transfer(State st, String user, String source, String target) throws Exception {
        JSONObject t = new JSONObject().put("id", UUID.randomUUID().toString()).put("user_id", user).put("source_device_id", source)
                .put("target_device_id", target).put("created_at", st.now()).put("ready_at", JSONObject.NULL).put("completed_at", JSONObject.NULL)
                .put("chunks", new JSONObject());
        of(st).transfers.put(t.getString("id"), t);
        return t.getString("id");
    }

    /** The path's open transfer when the caller's device named in the request plays this role in it (and it is ready, for the target). */
    private static JSONObject own(Server.Call c, String role, boolean ready) throws Exception {
        JSONObject t = of(c.state).transfers.get(c.arg(1));
        String device = mine(c, c.body.has("device_id") ? c.body.getString("device_id") : c.query.getOrDefault("device_id", "")).getString("device_id");
        if (t == null || !device.equals(t.getString(role)) || !t.isNull("completed_at") || ready == t.isNull("ready_at"))
            throw new Server.Fail(404, "Перенос не найден");
        return t;
    }

    private static JSONObject mine(Server.Call c, String id) {
        JSONObject d = c.state.devices.get(id);
        if (d == null || !c.me().equals(d.optString("user_id")) || !d.isNull("revoked_at")) throw new Server.Fail(404, "Устройство не найдено");
        return d;
    }

    private static void admin(Server.Call c) {
        if (!c.state.accounts.get(c.me()).optJSONArray("roles").toString().contains("\"admin\"")) throw new Server.Fail(403, "Нужны права администратора");
    }

    /** The completed recovery request that enrolled this device of the caller. */
    private static JSONObject recovered(Server.Call c, String deviceId) throws Exception {
        for (JSONObject l : of(c.state).links.values())
            if (c.me().equals(l.optString("user_id")) && "recovery".equals(l.optString("kind")) && "completed".equals(l.optString("state"))
                    && deviceId.equals(l.getJSONObject("bundle").optString("device_id"))) { mine(c, deviceId); return l; }
        throw new Server.Fail(404, "Восстановление этого устройства не найдено");
    }

    private static JSONObject browser(Server.Call c, String id, String challenge) {
        JSONObject login = of(c.state).browsers.get(id);
        if (login == null || !login.optString("challenge").equals(challenge) || login.optLong("expires_at") <= c.state.now())
            throw new Server.Fail(404, "Вход не найден или истёк");
        return login;
    }

    /** A pending browser login as the caller's device sees it, with the proof text it signs. */
    private static JSONObject inspect(Server.Call c, JSONObject login) throws Exception {
        String device = mine(c, c.body.getString("device_id")).getString("device_id");
        if (!"pending".equals(login.optString("state"))) throw new Server.Fail(409, "Вход уже подтверждён");
        StringBuilder challenge = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(login.getString("challenge").getBytes(StandardCharsets.UTF_8)))
            challenge.append(String.format("%02x", b & 0xff));
        String proof = String.join("\n", "MAYAK-BROWSER-LOGIN", "1", login.getString("realm"), login.getString("id"), challenge,
                String.valueOf(login.getLong("expires_at")), login.getString("browser_name"), c.me(), device);
        return State.pick(login, "id", "realm", "browser_name", "expires_at").put("proof", proof);
    }

    private static boolean signed(String identityKey, String message, String signature) {
        try {
            return new IdentityKey(Base64.getDecoder().decode(identityKey)).getPublicKey()
                    .verifySignature(message.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject find(JSONObject document, String deviceId) throws Exception {
        JSONArray devices = document.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++)
            if (deviceId.equals(devices.getJSONObject(i).optString("device_id"))) return State.pick(devices.getJSONObject(i), "device_id", "signal_device_id", "identity_key");
        return null;
    }

    /** A chain entry as the verified state a device keeps of it. */
    private static JSONObject state(JSONObject entry) throws Exception {
        JSONObject d = entry.getJSONObject("document"), out = State.pick(d, "user_id", "sequence", "controller_device_id", "issued_at", "expires_at", "revoked");
        JSONArray devices = new JSONArray();
        for (int i = 0; i < d.getJSONArray("devices").length(); i++) devices.put(find(d, d.getJSONArray("devices").getJSONObject(i).getString("device_id")));
        return out.put("hash", entry.get("hash")).put("devices", devices);
    }

    /** The signed text of a roster document: its fields in fixed order, devices by id, revoked ids sorted. */
    static String canonical(JSONObject d) throws Exception {
        TreeMap<String, JSONArray> devices = new TreeMap<>();
        JSONArray list = d.getJSONArray("devices"), revoked = d.getJSONArray("revoked");
        for (int i = 0; i < list.length(); i++) {
            JSONObject x = list.getJSONObject(i);
            devices.put(x.getString("device_id"), new JSONArray().put(x.getString("device_id")).put(x.getLong("signal_device_id")).put(x.getString("identity_key")));
        }
        TreeSet<String> ids = new TreeSet<>();
        for (int i = 0; i < revoked.length(); i++) ids.add(revoked.getString(i));
        return ROSTER + wire(new JSONArray().put(1).put(d.getString("user_id")).put(d.getLong("sequence")).put(d.getString("previous"))
                .put(d.getLong("issued_at")).put(d.getLong("expires_at")).put(d.getString("signer_device_id")).put(d.getString("controller_device_id"))
                .put(new JSONArray(devices.values())).put(new JSONArray(ids)));
    }

    private static String wire(Object value) {
        if (value instanceof Number) return String.valueOf(((Number) value).longValue());
        if (!(value instanceof JSONArray)) return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < ((JSONArray) value).length(); i++) out.append(i > 0 ? "," : "").append(wire(((JSONArray) value).opt(i)));
        return out.append(']').toString();
    }

    private static String hash(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
