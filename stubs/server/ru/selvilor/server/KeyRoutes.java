/*
 * Keeps each account's E2EE devices with their prekeys, hands those keys out to senders, and binds
 * secure P-256 devices to E2EE devices. Registration accepts an account's first device, or
 * re-registers an existing device whose identity key matches. It refuses a new device while the
 * account already has an active one, and a first device publishes "chat_ready" to other users.
 * Uploaded prekeys are merged by key id in add. /e2ee/bundles checks every requested device before
 * taking one one-time prekey of each kind per device, so a refused request consumes none. Revoking
 * a device clears its prekeys and ends the sessions bound to it.
 */
package ru.selvilor.server;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The chat epoch, the Signal E2EE device registry with its prekeys, and the secure (P-256) devices bound to it. */
final class KeyRoutes {
    private KeyRoutes() {}

    private static final String[] PUBLISHED = {"device_name", "device_type", "protocol_version", "signal_device_id", "registration_id",
            "identity_key", "signed_prekey_id", "signed_prekey", "signed_prekey_signature", "kyber_last_resort", "group_archive_version"};

    static void register(Server s) {
        s.route("GET", "/chat-security", c -> new JSONObject().put("epoch", 2).put("control_relay_version", 1));
        s.route("GET", "/e2ee/devices", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject d : c.state.devices.values()) if (c.me().equals(d.optString("user_id"))) out.put(view(d));
            return new JSONObject().put("devices", out);
        });
        s.route("POST", "/e2ee/devices/register", c -> {
            JSONObject b = c.body;
            String id = b.getString("device_id");
            int signalId = b.getInt("signal_device_id");
            if (!id.matches("[A-Za-z0-9._:-]{1,128}") || signalId < 1 || signalId > 127) throw new Server.Fail(400, "Неверный идентификатор устройства");
            if (b.optInt("protocol_version") < 2) throw new Server.Fail(400, "Нужен протокол PQXDH");
            JSONObject d = c.state.devices.get(id);
            if (d != null && !c.me().equals(d.optString("user_id"))) throw new Server.Fail(409, "Устройство принадлежит другому аккаунту");
            if (d != null && !d.isNull("revoked_at")) throw new Server.Fail(403, "Устройство отозвано");
            List<JSONObject> active = c.state.devicesOf(c.me());
            if (d == null && !active.isEmpty()) throw new Server.Fail(403, "Новое устройство нужно подтвердить на уже связанном устройстве");
            for (JSONObject other : active)
                if (other != d && other.getInt("signal_device_id") == signalId) throw new Server.Fail(409, "Signal device ID уже занят другим устройством");
            if (d != null && !d.getString("identity_key").equals(b.getString("identity_key"))) throw new Server.Fail(409, "Identity key устройства не совпадает");
            long now = c.state.now();
            JSONObject keys = new JSONObject();
            for (String key : PUBLISHED) keys.put(key, key.equals("group_archive_version") ? b.optInt(key) : b.get(key));
            if (d == null) {
                d = new JSONObject().put("device_id", id).put("user_id", c.me()).put("created_at", now).put("revoked_at", JSONObject.NULL)
                        .put("prekeys", new JSONArray()).put("kyber_prekeys", new JSONArray()).put("chat_context_version", 0);
                c.state.devices.put(id, d);
            }
            for (String key : PUBLISHED) d.put(key, keys.get(key));
            add(d, "prekeys", b.optJSONArray("prekeys"));
            add(d, "kyber_prekeys", b.optJSONArray("kyber_prekeys"));
            d.put("last_seen_at", now);
            c.session.e2eeDevice = id;
            // Whoever waited for this person's first device may send now.
            if (active.isEmpty()) s.publish(c.state.others(c.me()), "chat_ready", new JSONObject().put("user_id", c.me()));
            return view(d);
        });
        s.route("POST", "/e2ee/prekeys", c -> {
            JSONObject d = mine(c, c.body.getString("device_id"));
            add(d, "prekeys", c.body.optJSONArray("prekeys"));
            add(d, "kyber_prekeys", c.body.optJSONArray("kyber_prekeys"));
            c.session.e2eeDevice = d.getString("device_id");
            return view(d);
        });
        s.route("POST", "/e2ee/devices/heartbeat", c -> {
            JSONObject d = mine(c, c.body.getString("device_id"));
            d.put("chat_context_version", c.body.optInt("chat_context_version")).put("last_seen_at", c.state.now());
            if (c.body.has("group_archive_version")) d.put("group_archive_version", c.body.getInt("group_archive_version"));
            c.session.e2eeDevice = d.getString("device_id");
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/e2ee/devices/revoke", c -> {
            JSONObject d = mine(c, c.body.getString("device_id"));
            d.put("revoked_at", c.state.now()).put("prekeys", new JSONArray()).put("kyber_prekeys", new JSONArray());
            for (State.Session other : c.state.sessions.values().toArray(new State.Session[0]))
                if (d.getString("device_id").equals(other.e2eeDevice)) { c.state.sessions.remove(other.token); s.closeStreams(other.token); }
            return new JSONObject().put("ok", true).put("device_id", d.getString("device_id"));
        });
        s.route("GET", "/e2ee/targets", c -> {
            String user = c.query.getOrDefault("user_id", "");
            if (!c.state.accounts.containsKey(user)) throw new Server.Fail(404, "Пользователь не найден");
            JSONArray out = new JSONArray();
            for (JSONObject d : c.state.devicesOf(user))
                out.put(State.pick(d, "device_id", "signal_device_id", "identity_key", "registration_id", "protocol_version",
                        "chat_context_version", "group_archive_version", "device_name", "device_type"));
            return new JSONObject().put("user_id", user).put("devices", out).putOpt("roster_head", DeviceRoutes.head(c.state, user));
        });
        // Each one-time prekey is handed out once; without one-time Kyber keys the last-resort key is used.
        s.route("POST", "/e2ee/bundles", c -> {
            String user = c.body.getString("user_id");
            JSONArray ids = c.body.getJSONArray("device_ids"), bundles = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject d = c.state.devices.get(ids.getString(i));
                if (d == null || !user.equals(d.optString("user_id")) || !d.isNull("revoked_at"))
                    throw new Server.Fail(409, "Набор устройств изменился: устройство уже недоступно");
            }
            for (int i = 0; i < ids.length(); i++) {
                JSONObject d = c.state.devices.get(ids.getString(i));
                JSONObject bundle = State.pick(d, "device_id", "signal_device_id", "identity_key", "registration_id", "protocol_version")
                        .put("signed_prekey", new JSONObject().put("key_id", d.get("signed_prekey_id")).put("public_key", d.get("signed_prekey"))
                                .put("signature", d.get("signed_prekey_signature")));
                JSONArray ec = d.getJSONArray("prekeys"), kyber = d.getJSONArray("kyber_prekeys");
                if (ec.length() > 0) bundle.put("prekey", ec.remove(0));
                bundle.put("kyber_prekey", kyber.length() > 0 ? kyber.remove(0) : d.getJSONObject("kyber_last_resort"));
                bundles.put(bundle);
            }
            return new JSONObject().put("user_id", user).put("bundles", bundles).putOpt("roster_head", DeviceRoutes.head(c.state, user));
        });
        s.route("GET", "/secure/devices", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject d : c.state.secureDevices.values()) {
                if (!c.me().equals(d.optString("user_id"))) continue;
                JSONObject e2ee = c.state.devices.get(d.getString("e2ee_device_id"));
                out.put(new JSONObject(d.toString()).put("signal_device_id", e2ee.get("signal_device_id"))
                        .put("identity_key", e2ee.get("identity_key")).put("revoked_at", e2ee.get("revoked_at")));
            }
            return new JSONObject().put("devices", out);
        });
        s.route("POST", "/secure/devices/register", c -> {
            String id = c.body.getString("device_id");
            JSONObject e2ee = mine(c, c.body.getString("e2ee_device_id")), old = c.state.secureDevices.get(id);
            if (old != null && !c.me().equals(old.optString("user_id"))) throw new Server.Fail(409, "Устройство принадлежит другому аккаунту");
            c.state.secureDevices.values().removeIf(d -> e2ee.optString("device_id").equals(d.optString("e2ee_device_id")));
            c.state.secureDevices.put(id, State.pick(c.body, "device_id", "kind", "enc_public_key", "sign_public_key", "e2ee_device_id",
                    "secure_protocol_version", "e2ee_proof").put("user_id", c.me()));
            c.session.secureDevice = id;
            return new JSONObject().put("ok", true).put("device_id", id);
        });
    }

    /** The caller's own active device, else 404/403. */
    private static JSONObject mine(Server.Call c, String id) {
        JSONObject d = c.state.devices.get(id);
        if (d == null || !c.me().equals(d.optString("user_id"))) throw new Server.Fail(404, "Устройство не найдено");
        if (!d.isNull("revoked_at")) throw new Server.Fail(403, "Устройство отозвано");
        return d;
    }

    /** Appends the uploaded prekeys whose key ids the device does not hold yet. */
    private static void add(JSONObject device, String field, JSONArray keys) throws Exception {
        JSONArray held = device.getJSONArray(field);
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < held.length(); i++) ids.add(held.getJSONObject(i).getInt("key_id"));
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            if (ids.add(key.getInt("key_id"))) held.put(State.pick(key, "key_id", "public_key", "signature"));
        }
    }

    /** A device as /e2ee/devices lists it, with the counts of unclaimed prekeys. */
    private static JSONObject view(JSONObject d) throws Exception {
        JSONObject last = d.optJSONObject("kyber_last_resort");
        return State.pick(d, "device_id", "user_id", "device_name", "device_type", "protocol_version", "signal_device_id", "registration_id",
                "identity_key", "signed_prekey_id", "chat_context_version", "group_archive_version", "created_at", "last_seen_at", "revoked_at")
                .put("last_resort_kyber_prekey_id", last == null ? -1 : last.getInt("key_id"))
                .put("available_prekeys", d.getJSONArray("prekeys").length())
                .put("available_kyber_prekeys", d.getJSONArray("kyber_prekeys").length());
    }
}
