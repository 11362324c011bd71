package ru.selvilor.server;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The control relay: sealed control events (group invitations, consents, history notices) that one
 * secure device posts for another's, queued per recipient device until it acknowledges them, and
 * the secure devices of a user that a sender addresses them to.
 */
final class ControlRoutes {
    private ControlRoutes() {}

    private static final long TTL = 15 * 60_000L;

    private static final class Queue {
        final List<JSONObject> events = new ArrayList<>();
        long sequence;
    }

    private static final Map<State, Queue> ALL = new WeakHashMap<>();

    private static Queue of(State st) { return ALL.computeIfAbsent(st, k -> new Queue()); }

    static void register(Server s) {
        // Other scopes belong to other route families, so the next /secure/audience route answers them.
        s.route("GET", "/secure/audience", c -> {
            if (!"user".equals(c.query.get("scope"))) return null;
            String user = c.query.getOrDefault("id", "");
            if (!c.state.accounts.containsKey(user)) throw new Server.Fail(404, "Пользователь не найден");
            JSONArray out = new JSONArray();
            for (JSONObject d : c.state.secureDevices.values()) {
                JSONObject e2ee = c.state.devices.get(d.optString("e2ee_device_id"));
                if (user.equals(d.optString("user_id")) && e2ee != null && e2ee.isNull("revoked_at"))
                    out.put(new JSONObject(d.toString()).put("signal_device_id", e2ee.get("signal_device_id")).put("identity_key", e2ee.get("identity_key")));
            }
            return new JSONObject().put("devices", out);
        });
        s.route("POST", "/e2ee/control-events", c -> {
            JSONObject b = c.body;
            mine(c, b.getString("sender_device_id"));
            JSONObject to = c.state.secureDevices.get(b.getString("recipient_device_id"));
            if (to == null || !to.optString("user_id").equals(b.getString("recipient_user_id"))) throw new Server.Fail(404, "Устройство получателя не найдено");
            long now = c.state.now(), expires = b.getLong("expires_at");
            if (expires <= now || expires > now + TTL) throw new Server.Fail(400, "Неверный срок события");
            Queue q = of(c.state);
            for (JSONObject e : q.events) if (e.getString("nonce").equals(b.getString("id"))) return new JSONObject().put("ok", true).put("sequence", e.getLong("sequence"));
            JSONObject envelope = b.getJSONObject("envelope");
            JSONObject event = new JSONObject().put("sequence", ++q.sequence).put("nonce", b.getString("id")).put("cipher_hash", digest(envelope))
                    .put("expires_at", expires).put("sender_user_id", c.me()).put("sender_device_id", b.getString("sender_device_id"))
                    .put("recipient_device_id", to.getString("device_id")).put("envelope", envelope);
            q.events.add(event);
            s.publish(List.of(to.getString("user_id")), "e2ee_control", new JSONObject().put("device_id", to.getString("device_id")));
            return new JSONObject().put("ok", true).put("sequence", event.getLong("sequence"));
        });
        s.route("GET", "/e2ee/control-events", c -> {
            String device = mine(c, c.query.getOrDefault("device_id", ""));
            long after = c.number("after", 0), limit = Math.max(1, Math.min(16, c.number("limit", 16))), now = c.state.now();
            JSONArray out = new JSONArray();
            long next = after;
            boolean more = false;
            for (JSONObject e : of(c.state).events) {
                if (!device.equals(e.getString("recipient_device_id")) || e.getLong("sequence") <= after || e.getLong("expires_at") <= now) continue;
                if (out.length() == limit) { more = true; break; }
                out.put(State.pick(e, "sequence", "nonce", "cipher_hash", "expires_at", "sender_user_id", "sender_device_id", "envelope"));
                next = e.getLong("sequence");
            }
            return new JSONObject().put("events", out).put("next_after", next).put("has_more", more);
        });
        s.route("POST", "/e2ee/control-events/ack", c -> {
            String device = mine(c, c.body.getString("device_id"));
            boolean removed = of(c.state).events.removeIf(e -> device.equals(e.optString("recipient_device_id"))
                    && e.optLong("sequence") == c.body.optLong("sequence") && e.optString("cipher_hash").equals(c.body.optString("cipher_hash")));
            if (!removed) throw new Server.Fail(404, "Событие не найдено");
            return new JSONObject().put("ok", true);
        });
    }

    /** The caller's own secure device id, else 403. */
    private static String mine(Server.Call c, String device) {
        JSONObject d = c.state.secureDevices.get(device);
        if (d == null || !c.me().equals(d.optString("user_id"))) throw new Server.Fail(403, "Устройство не ваше");
        return device;
    }

    /** SHA-256 of the envelope's ciphertext bytes, as hex. */
    private static String digest(JSONObject envelope) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Base64.getMimeDecoder().decode(envelope.getString("ct")))) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
