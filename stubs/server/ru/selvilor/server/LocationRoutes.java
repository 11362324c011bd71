/*
 * Shares a user's location with direct-dialog contacts and lets alarm clients post positions to
 * their team, keeping one Sharing record per State in a weak map. current merges an owner's rule
 * and separate grants into a recipient-to-expiry map, where 0 means no expiry. Every route except
 * the alarm one calls settle first. settle compares those maps with shown, logs started, changed
 * or ended events, drops envelopes of departed recipients and publishes "link_location", so shown
 * is what the routes read. Positions are kept only as envelopes for secure devices of current
 * recipients and the owner, each post replacing the last.
 */
package ru.selvilor.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location sharing between contacts (people with a direct dialog). Each owner has a general rule
 * and separate grants; who may see the owner now, and until when, is worked out from them, and every
 * change is recorded as an event for both sides. Positions are kept only as the encrypted envelopes
 * the owner's device posts for each recipient device, and handed to those recipients. Alarm clients
 * post their encrypted positions for the team the same way.
 */
final class LocationRoutes {
    private LocationRoutes() {}

    /** One State's sharing records, so a server reset drops them with the rest. */
    private static final class Sharing {
        final Map<String, JSONObject> rules = new HashMap<>();
        final Map<String, Map<String, Long>> grants = new HashMap<>();
        /** What each owner's rule and grants gave at the last settle: recipient → expiry (0 none). */
        final Map<String, Map<String, Long>> shown = new HashMap<>();
        final Map<String, Long> since = new HashMap<>(), leases = new HashMap<>();
        final Map<String, List<JSONObject>> positions = new HashMap<>();
        final Map<String, JSONObject> replies = new HashMap<>();
        final List<JSONObject> events = new ArrayList<>();
    }

    private static final Map<State, Sharing> ALL = new WeakHashMap<>();

    static void register(Server s) {
        s.route("GET", "/link/location-sharing", c -> {
            Sharing sh = settle(s, c.state);
            JSONObject rule = rule(sh, c.me());
            JSONArray contacts = new JSONArray(), granted = new JSONArray(), incoming = new JSONArray();
            for (String id : contacts(c.state, c.me())) contacts.put(person(c.state, id));
            Map<String, Long> extra = sh.grants.getOrDefault(c.me(), new HashMap<>());
            for (Map.Entry<String, Long> e : sh.shown.getOrDefault(c.me(), new HashMap<>()).entrySet())
                granted.put(person(c.state, e.getKey()).put("expires_at", e.getValue()).put("separate", extra.containsKey(e.getKey())));
            for (Map.Entry<String, Map<String, Long>> e : sh.shown.entrySet())
                if (e.getValue().containsKey(c.me()))
                    incoming.put(new JSONObject().put("user_id", e.getKey()).put("name", name(c.state, e.getKey())).put("expires_at", e.getValue().get(c.me())));
            JSONArray recipients = new JSONArray();
            JSONArray listed = rule.getJSONArray("recipients");
            for (int i = 0; i < listed.length(); i++) recipients.put(new JSONObject().put("id", listed.getString(i)));
            return new JSONObject().put("policy", State.pick(rule, "mode", "interval_seconds", "expires_at")).put("recipients", recipients)
                    .put("contacts", contacts).put("effective_recipients", granted).put("incoming", incoming).put("effective", effective(sh, c.me()));
        });
        s.route("POST", "/link/location-sharing", c -> {
            Sharing sh = settle(s, c.state);
            String action = c.me() + "/" + c.body.optString("id");
            if (!c.body.optString("id").isEmpty() && sh.replies.containsKey(action)) return sh.replies.get(action);
            String mode = c.body.getString("mode");
            if (!mode.equals("off") && !mode.equals("selected") && !mode.equals("all")) throw new Server.Fail(400, "Неизвестный режим передачи");
            long now = c.state.now(), expires = c.body.isNull("duration_hours") ? 0 : now + c.body.getLong("duration_hours") * 3_600_000L;
            JSONObject rule = rule(sh, c.me());
            List<String> ids = new ArrayList<>();
            JSONArray given = c.body.optJSONArray("recipient_ids");
            for (int i = 0; !mode.equals("off") && given != null && i < given.length(); i++) ids.add(contact(c, given.getString(i)));
            if (mode.equals("off")) {
                sh.rules.put(c.me(), rule.put("mode", "off").put("expires_at", 0).put("recipients", new JSONArray()));
                sh.grants.remove(c.me());
            } else if (c.body.optBoolean("additive")) {
                for (String id : ids) sh.grants.computeIfAbsent(c.me(), k -> new LinkedHashMap<>()).put(id, expires);
            } else {
                boolean keep = c.body.optBoolean("preserve_expiry") && !"off".equals(rule.optString("mode"));
                sh.rules.put(c.me(), rule.put("mode", mode).put("interval_seconds", c.body.optInt("interval_seconds", 60))
                        .put("expires_at", keep ? rule.optLong("expires_at") : expires).put("recipients", new JSONArray(mode.equals("all") ? new ArrayList<>() : ids)));
            }
            JSONObject reply = new JSONObject().put("ok", true).put("effective", effective(settle(s, c.state), c.me()));
            if (!c.body.optString("id").isEmpty()) sh.replies.put(action, reply);
            return reply;
        });
        s.route("POST", "/link/location-grants/(update|revoke)", c -> {
            Sharing sh = settle(s, c.state);
            String id = contact(c, c.body.getString("recipient_user_id"));
            long hours = c.body.optLong("hours");
            if (c.arg(1).equals("revoke")) sh.grants.getOrDefault(c.me(), new HashMap<>()).remove(id);
            else sh.grants.computeIfAbsent(c.me(), k -> new LinkedHashMap<>()).put(id, hours == 0 ? 0 : c.state.now() + hours * 3_600_000L);
            return new JSONObject().put("ok", true).put("effective", effective(settle(s, c.state), c.me()));
        });
        // Other scopes belong to other route families, so the next /secure/audience route answers them.
        s.route("GET", "/secure/audience", c -> "link_location".equals(c.query.get("scope"))
                ? new JSONObject().put("devices", audience(settle(s, c.state), c.state, c.me())) : null);
        // A viewer holds a lease for 30 s; the owner's device sends faster while someone watches.
        s.route("POST", "/link/location-view", c -> {
            Sharing sh = settle(s, c.state);
            String key = c.body.getString("owner_user_id") + "/" + c.me();
            if (c.body.optBoolean("active") && sh.shown.getOrDefault(c.body.getString("owner_user_id"), new HashMap<>()).containsKey(c.me()))
                sh.leases.put(key, c.state.now() + 30_000L);
            else sh.leases.remove(key);
            return new JSONObject().put("ok", true);
        });
        s.route("GET", "/link/location-viewers", c -> {
            Sharing sh = settle(s, c.state);
            boolean watched = false;
            for (String viewer : sh.shown.getOrDefault(c.me(), new HashMap<>()).keySet())
                watched |= sh.leases.getOrDefault(c.me() + "/" + viewer, 0L) > c.state.now();
            return new JSONObject().put("active", watched).put("effective", effective(sh, c.me()));
        });
        // The latest position replaces the previous one; only envelopes for devices of current recipients are kept.
        s.route("POST", "/link/secure-location", c -> {
            Sharing sh = settle(s, c.state);
            String sender = mySecureDevice(c);
            Set<String> allowed = new LinkedHashSet<>(sh.shown.getOrDefault(c.me(), new HashMap<>()).keySet());
            if (allowed.isEmpty()) throw new Server.Fail(409, "Доступ к геопозиции выключен");
            allowed.add(c.me());
            sh.positions.put(c.me(), envelopes(c, sender, allowed));
            // A moved point is "link_position" (open maps refresh); a changed grant is "link_location".
            s.publish(allowed, "link_position", new JSONObject().put("owner_user_id", c.me()));
            return new JSONObject().put("ok", true).put("stored", sh.positions.get(c.me()).size());
        });
        s.route("GET", "/link/map-state", c -> {
            Sharing sh = settle(s, c.state);
            JSONArray shared = new JSONArray();
            for (Map.Entry<String, Map<String, Long>> e : sh.shown.entrySet()) {
                if (!e.getValue().containsKey(c.me())) continue;
                JSONArray mine = new JSONArray();
                for (JSONObject item : sh.positions.getOrDefault(e.getKey(), new ArrayList<>()))
                    if (c.me().equals(c.state.secureDevices.getOrDefault(item.getString("recipient_device_id"), new JSONObject()).optString("user_id"))) mine.put(item);
                shared.put(State.pick(c.state.accounts.get(e.getKey()), "id", "name", "phone")
                        .put("expires_at", e.getValue().get(c.me())).put("location_envelopes", mine));
            }
            return new JSONObject().put("user", c.state.user(c.me())).put("shared_locations", shared);
        });
        s.route("GET", "/link/location-events", c -> {
            Sharing sh = settle(s, c.state);
            String peer = c.query.getOrDefault("peer", ""), afterId = c.query.getOrDefault("after_id", "");
            long after = c.number("after", 0);
            JSONArray out = new JSONArray();
            for (JSONObject e : sh.events) {
                String owner = e.getString("owner_user_id"), recipient = e.getString("recipient_user_id");
                if (!c.me().equals(owner) && !c.me().equals(recipient)) continue;
                if (!peer.isEmpty() && !peer.equals(c.me().equals(owner) ? recipient : owner)) continue;
                long at = e.getLong("created_at");
                if (peer.isEmpty() && (at < after || at == after && e.getString("id").compareTo(afterId) <= 0)) continue;
                out.put(e);
            }
            return new JSONObject().put("events", out).put("revision", String.valueOf(sh.events.size()));
        });
        s.route("POST", "/link/location-events/receipt", c -> {
            JSONArray ids = c.body.getJSONArray("event_ids");
            int marked = 0;
            for (JSONObject e : settle(s, c.state).events)
                for (int i = 0; i < ids.length(); i++)
                    if (ids.getString(i).equals(e.getString("id")) && c.me().equals(e.getString("recipient_user_id")) && e.isNull("delivered_at")) {
                        e.put("delivered_at", c.state.now());
                        marked++;
                    }
            return new JSONObject().put("ok", true).put("marked", marked);
        });
        s.route("GET", "/link/location-events/pending-receipts", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject e : settle(s, c.state).events) if (c.me().equals(e.getString("recipient_user_id")) && e.isNull("delivered_at")) out.put(e);
            return new JSONObject().put("events", out);
        });
        // An alarm's client posts its position for the team; the alarm carries the envelopes in /state.
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/secure-location", c -> {
            JSONObject alarm = null;
            for (JSONObject a : c.state.alarms) if (c.arg(1).equals(a.optString("id")) && c.me().equals(a.optString("client_id"))) alarm = a;
            if (alarm == null) throw new Server.Fail(404, "Тревога не найдена");
            if ("closed".equals(alarm.optString("status"))) throw new Server.Fail(409, "Тревога закрыта");
            String sender = mySecureDevice(c);
            Set<String> team = new LinkedHashSet<>();
            for (String id : c.state.accounts.keySet()) if (AlarmRoutes.sees(c.state, id, alarm)) team.add(id);
            alarm.put("location_envelopes", new JSONArray(envelopes(c, sender, team))).put("location_attention", c.body.optBoolean("attention"))
                    .put("updated_at", c.state.now());
            return new JSONObject().put("ok", true);
        });
    }

    /** The devices a link_location packet is sealed for: each current recipient's and the owner's own, with access_since. */
    private static JSONArray audience(Sharing sh, State st, String me) throws Exception {
        JSONArray out = new JSONArray();
        Set<String> users = new LinkedHashSet<>(sh.shown.getOrDefault(me, new HashMap<>()).keySet());
        users.add(me);
        for (JSONObject d : st.secureDevices.values()) {
            JSONObject e2ee = st.devices.get(d.optString("e2ee_device_id"));
            if (!users.contains(d.optString("user_id")) || e2ee == null || !e2ee.isNull("revoked_at")) continue;
            long since = me.equals(d.optString("user_id")) ? 0 : sh.since.getOrDefault(me + "/" + d.optString("user_id"), 0L);
            out.put(new JSONObject(d.toString()).put("signal_device_id", e2ee.get("signal_device_id")).put("identity_key", e2ee.get("identity_key"))
                    .put("access_since", since));
        }
        return out;
    }

    private static String mySecureDevice(Server.Call c) {
        JSONObject d = c.state.secureDevices.get(c.body.optString("sender_device_id"));
        if (d == null || !c.me().equals(d.optString("user_id"))) throw new Server.Fail(409, "Устройство отправителя уже недоступно");
        return d.optString("device_id");
    }

    /** The posted envelopes addressed to secure devices of the given users, as readers get them. */
    private static List<JSONObject> envelopes(Server.Call c, String sender, Set<String> users) throws Exception {
        List<JSONObject> kept = new ArrayList<>();
        JSONArray recipients = c.body.getJSONArray("recipients");
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject r = recipients.getJSONObject(i), d = c.state.secureDevices.get(r.optString("device_id"));
            if (d == null || !users.contains(d.optString("user_id")) || !d.optString("user_id").equals(r.optString("user_id"))) continue;
            kept.add(new JSONObject().put("recipient_device_id", d.getString("device_id")).put("sender_device_id", sender)
                    .put("envelope", r.getJSONObject("envelope")).put("updated_at", c.state.now()));
        }
        return kept;
    }

    private static JSONObject rule(Sharing sh, String owner) throws Exception {
        JSONObject rule = sh.rules.get(owner);
        return rule != null ? rule : new JSONObject().put("mode", "off").put("interval_seconds", 60).put("expires_at", 0)
                .put("recipients", new JSONArray()).put("track_reset_at", 0);
    }

    /** Who sees the owner now: the rule's recipients (all contacts for "all") and the separate grants, each with its expiry. */
    private static Map<String, Long> current(State st, Sharing sh, String owner, long now) throws Exception {
        Map<String, Long> out = new LinkedHashMap<>();
        JSONObject rule = rule(sh, owner);
        long until = rule.optLong("expires_at");
        if (!"off".equals(rule.optString("mode")) && (until == 0 || until > now)) {
            List<String> ids = new ArrayList<>();
            if ("all".equals(rule.optString("mode"))) ids.addAll(contacts(st, owner));
            for (int i = 0; i < rule.getJSONArray("recipients").length(); i++) ids.add(rule.getJSONArray("recipients").getString(i));
            for (String id : ids) out.put(id, until);
        }
        for (Map.Entry<String, Long> g : sh.grants.getOrDefault(owner, new HashMap<>()).entrySet()) {
            if (g.getValue() != 0 && g.getValue() <= now) continue;
            Long had = out.get(g.getKey());
            out.put(g.getKey(), had == null ? g.getValue() : had == 0 || g.getValue() == 0 ? 0 : Math.max(had, g.getValue()));
        }
        return out;
    }

    /**
     * Brings the recorded view up to date: a recipient who appeared gets a "started" event, one who
     * is gone (revoked or expired) an "ended" event and loses the stored positions, a new expiry a
     * "changed" event. Both sides hear "link_location".
     */
    private static Sharing settle(Server s, State st) throws Exception {
        Sharing sh = ALL.computeIfAbsent(st, k -> new Sharing());
        long now = st.now();
        Set<String> owners = new LinkedHashSet<>(sh.shown.keySet());
        owners.addAll(sh.rules.keySet());
        owners.addAll(sh.grants.keySet());
        for (String owner : owners) {
            Map<String, Long> before = sh.shown.getOrDefault(owner, new HashMap<>()), after = current(st, sh, owner, now);
            Set<String> touched = new LinkedHashSet<>();
            for (Map.Entry<String, Long> e : after.entrySet()) {
                Long had = before.get(e.getKey());
                if (had != null && had.equals(e.getValue())) continue;
                event(st, sh, had == null ? "started" : "changed", owner, e.getKey(), e.getValue());
                if (had == null) sh.since.put(owner + "/" + e.getKey(), now);
                touched.add(e.getKey());
            }
            for (String gone : before.keySet()) {
                if (after.containsKey(gone)) continue;
                event(st, sh, "ended", owner, gone, 0);
                sh.since.remove(owner + "/" + gone);
                sh.positions.getOrDefault(owner, new ArrayList<>()).removeIf(item ->
                        gone.equals(st.secureDevices.getOrDefault(item.optString("recipient_device_id"), new JSONObject()).optString("user_id")));
                touched.add(gone);
            }
            if (touched.isEmpty()) continue;
            if (before.isEmpty()) sh.rules.put(owner, rule(sh, owner).put("track_reset_at", now));
            sh.shown.put(owner, after);
            touched.add(owner);
            s.publish(touched, "link_location", new JSONObject().put("owner_user_id", owner));
        }
        return sh;
    }

    private static void event(State st, Sharing sh, String kind, String owner, String recipient, long expires) throws Exception {
        sh.events.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("created_at", st.now()).put("kind", kind)
                .put("owner_user_id", owner).put("recipient_user_id", recipient).put("owner_name", name(st, owner))
                .put("recipient_name", name(st, recipient)).put("expires_at", expires == 0 ? JSONObject.NULL : expires)
                .put("delivered_at", JSONObject.NULL));
    }

    private static JSONObject effective(Sharing sh, String owner) throws Exception {
        Map<String, Long> now = sh.shown.getOrDefault(owner, new HashMap<>());
        long until = 0;
        for (long v : now.values()) until = v == 0 || until == -1 ? -1 : Math.max(until, v);
        JSONObject rule = rule(sh, owner);
        return new JSONObject().put("mode", now.isEmpty() ? "off" : "selected").put("expires_at", Math.max(0, until))
                .put("interval_seconds", rule.optInt("interval_seconds", 60)).put("track_reset_at", rule.optLong("track_reset_at"));
    }

    /** People with whom the user has a direct dialog. */
    private static List<String> contacts(State st, String me) {
        List<String> out = new ArrayList<>();
        for (JSONObject t : st.threads.values()) {
            List<String> members = st.members(t);
            if ("direct".equals(t.optString("kind")) && members.contains(me))
                for (String id : members) if (!id.equals(me) && !out.contains(id)) out.add(id);
        }
        return out;
    }

    private static String contact(Server.Call c, String id) {
        if (!contacts(c.state, c.me()).contains(id)) throw new Server.Fail(403, "Геопозицией можно делиться только с собеседниками");
        return id;
    }

    private static JSONObject person(State st, String id) throws Exception { return new JSONObject().put("id", id).put("name", name(st, id)); }

    private static String name(State st, String id) { return st.accounts.get(id).optString("name"); }
}
