package ru.selvilor.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group calls: the room and its members, the membership revision that every join or leave moves,
 * the leader device (the creator while joined, else the first joined) and the per-device key
 * envelopes the leader posts for a revision, handed on to each addressed device. Media runs on a
 * conference media server that this replacement does not run: join answers its address and a
 * participant token whose subject is the user id.
 */
final class ConferenceRoutes {
    private ConferenceRoutes() {}

    static void register(Server s) {
        s.route("GET", "/conference-calls", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject room : c.state.conferences) if (member(room, c.me()) != null) out.put(view(room, c.me()));
            return new JSONObject().put("enabled", true).put("calls", out);
        });
        s.route("GET", "/conference-calls/history", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject room : c.state.conferences)
                if (member(room, c.me()) != null && c.query.getOrDefault("thread_id", "").equals(room.optString("thread_id"))) out.put(view(room, c.me()));
            return new JSONObject().put("calls", out);
        });
        s.route("POST", "/conference-calls", c -> {
            JSONArray users = c.body.getJSONArray("user_ids"), members = new JSONArray().put(person(c.state, c.me(), "joined"));
            String source = c.body.optString("source_call_id", "");
            Object thread = c.body.has("thread_id") ? c.body.getString("thread_id") : JSONObject.NULL;
            for (JSONObject call : c.state.calls)
                if (call.getString("id").equals(source) && "active".equals(call.getString("status"))) {
                    // A 1:1 call that grows into a group call keeps its dialog.
                    if (thread == JSONObject.NULL) thread = call.get("thread_id");
                    for (String side : new String[]{call.getString("caller_id"), call.getString("callee_id")})
                        if (!side.equals(c.me())) members.put(person(c.state, side, "invited"));
                }
            JSONObject room = new JSONObject().put("id", c.body.getString("id")).put("title", "Групповой разговор").put("created_by", c.me())
                    .put("thread_id", thread)
                    .put("source_call_id", source.isEmpty() ? JSONObject.NULL : source).put("created_at", c.state.now()).put("ended_at", 0)
                    .put("revision", 0).put("key_revision", 0).put("members", members).put("keys", new JSONObject());
            c.state.conferences.add(room);
            invite(s, c, room, users);
            return view(room, c.me());
        });
        s.route("POST", "/conference-calls/([A-Za-z0-9-]+)/invite", c -> {
            JSONObject room = room(c);
            if (!"joined".equals(member(room, c.me()).getString("state"))) throw new Server.Fail(403, "Позвать может только участник разговора");
            invite(s, c, room, c.body.getJSONArray("user_ids"));
            return view(room, c.me());
        });
        s.route("POST", "/conference-calls/([A-Za-z0-9-]+)/(decline|consent)", c -> {
            JSONObject room = room(c), me = member(room, c.me());
            if ("decline".equals(c.arg(2)) || !c.body.optBoolean("accept")) leave(s, c.state, room, me, "declined");
            return view(room, c.me());
        });
        s.route("POST", "/conference-calls/([A-Za-z0-9-]+)/leave", c -> {
            JSONObject room = room(c);
            leave(s, c.state, room, member(room, c.me()), "left");
            return view(room, c.me());
        });
        s.route("POST", "/conference-calls/([A-Za-z0-9-]+)/(join|heartbeat|ready)", c -> {
            JSONObject room = room(c), me = member(room, c.me());
            String device = c.body.getString("device_id");
            if (room.getLong("ended_at") > 0) throw new Server.Fail(410, "Разговор завершён");
            if ("declined".equals(me.getString("state"))
                    || !"join".equals(c.arg(2)) && (!"joined".equals(me.getString("state")) || !device.equals(me.optString("device_id"))))
                throw new Server.Fail(403, "Вы не участвуете в разговоре");
            if ("join".equals(c.arg(2)) && (!"joined".equals(me.getString("state")) || !device.equals(me.optString("device_id")))) {
                me.put("state", "joined").put("device_id", device);
                moved(s, room);
            }
            me.put("muted", c.body.optBoolean("muted")).put("seen_at", c.state.now());
            if ("ready".equals(c.arg(2))) me.put("ready_revision", c.body.optInt("key_revision"));
            JSONObject out = state(c.state, room, c.me(), device);
            if ("join".equals(c.arg(2)))
                out.put("server_url", "wss://messenger.example/conference").put("ice_servers", new JSONArray())
                        .put("participant_token", token(c.me(), room.getString("id")));
            return out;
        });
        s.route("POST", "/conference-calls/([A-Za-z0-9-]+)/rekey", c -> {
            JSONObject room = room(c);
            leader(c, room);
            if (room.getInt("key_revision") == room.getInt("revision")) moved(s, room);
            return new JSONObject().put("revision", room.getInt("revision")).put("key_revision", room.getInt("key_revision"));
        });
        s.route("GET", "/conference-calls/([A-Za-z0-9-]+)/audience", c -> {
            JSONObject room = room(c);
            String asking = c.query.getOrDefault("device_id", "");
            JSONArray devices = new JSONArray();
            for (JSONObject m : list(room)) {
                JSONObject d = c.state.secureDevices.get(m.optString("device_id"));
                if (!"joined".equals(m.getString("state")) || d == null || d.getString("device_id").equals(asking)) continue;
                JSONObject e2ee = c.state.devices.get(d.getString("e2ee_device_id"));
                devices.put(new JSONObject(d.toString()).put("signal_device_id", e2ee.get("signal_device_id")).put("identity_key", e2ee.get("identity_key")));
            }
            return new JSONObject().put("devices", devices);
        });
        s.route("POST", "/conference-calls/([A-Za-z0-9-]+)/keys", c -> {
            JSONObject room = room(c), sender = c.state.secureDevices.get(leader(c, room));
            if (c.body.getInt("revision") != room.getInt("revision")) throw new Server.Fail(409, "Состав разговора изменился");
            JSONObject keys = new JSONObject();
            JSONArray recipients = c.body.getJSONArray("recipients");
            for (int i = 0; i < recipients.length(); i++) {
                JSONObject r = recipients.getJSONObject(i);
                keys.put(r.getString("device_id"), new JSONObject().put("envelope", r.getJSONObject("envelope"))
                        .put("sender_user_id", c.me()).put("sender_device_id", sender.getString("e2ee_device_id")));
            }
            room.put("keys", keys).put("key_revision", room.getInt("revision"));
            return new JSONObject().put("ok", true).put("key_revision", room.getInt("key_revision"));
        });
        s.route("GET", "/conference-calls/([A-Za-z0-9-]+)", c -> {
            JSONObject room = room(c);
            member(room, c.me());
            return state(c.state, room, c.me(), c.query.getOrDefault("device_id", ""));
        });
    }

    /** A room's members as a list; each is {user_id, name, state, device_id, ready_revision, muted}. */
    private static List<JSONObject> list(JSONObject room) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) out.add(members.getJSONObject(i));
        return out;
    }

    private static JSONObject member(JSONObject room, String userId) throws Exception {
        for (JSONObject m : list(room)) if (userId.equals(m.getString("user_id"))) return m;
        return null;
    }

    private static JSONObject person(State st, String userId, String state) throws Exception {
        return new JSONObject().put("user_id", userId).put("name", st.accounts.get(userId).getString("name")).put("state", state);
    }

    /** The room named in the path if this user is a member, else 404. */
    private static JSONObject room(Server.Call c) throws Exception {
        for (JSONObject room : c.state.conferences)
            if (room.getString("id").equals(c.arg(1)) && member(room, c.me()) != null) return room;
        throw new Server.Fail(404, "Разговор не найден");
    }

    private static List<JSONObject> joined(JSONObject room) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : list(room)) if ("joined".equals(m.getString("state"))) out.add(m);
        return out;
    }

    /** The creator while joined, else the first joined member. */
    private static JSONObject leaderOf(JSONObject room) throws Exception {
        JSONObject creator = member(room, room.getString("created_by"));
        List<JSONObject> joined = joined(room);
        return joined.contains(creator) ? creator : joined.isEmpty() ? null : joined.get(0);
    }

    /** The caller's device if it is the leader device, else 403. */
    private static String leader(Server.Call c, JSONObject room) throws Exception {
        JSONObject leader = leaderOf(room);
        String device = c.body.optString("device_id", c.query.getOrDefault("device_id", ""));
        if (leader == null || !c.me().equals(leader.getString("user_id")) || !device.equals(leader.optString("device_id")))
            throw new Server.Fail(403, "Ключ раздаёт ведущее устройство");
        return device;
    }

    private static void invite(Server s, Server.Call c, JSONObject room, JSONArray users) throws Exception {
        if (users.length() + list(room).size() > 5) throw new Server.Fail(400, "Максимум 5 человек в разговоре");
        for (int i = 0; i < users.length(); i++) {
            String id = users.getString(i);
            if (!c.state.accounts.containsKey(id)) throw new Server.Fail(404, "Пользователь не найден");
            JSONObject m = member(room, id);
            if (m == null) room.getJSONArray("members").put(person(c.state, id, "invited"));
            else if (!"joined".equals(m.getString("state"))) m.put("state", "invited");
        }
        announce(s, room);
    }

    private static void leave(Server s, State st, JSONObject room, JSONObject me, String state) throws Exception {
        boolean was = "joined".equals(me.getString("state"));
        me.put("state", state);
        if (joined(room).isEmpty()) room.put("ended_at", st.now());
        if (was) moved(s, room);
        else announce(s, room);
    }

    /** Membership changed: a new revision, whose key the leader has to hand out afresh. */
    private static void moved(Server s, JSONObject room) throws Exception {
        room.put("revision", room.getInt("revision") + 1).put("keys", new JSONObject());
        announce(s, room);
    }

    private static void announce(Server s, JSONObject room) throws Exception {
        List<String> people = new ArrayList<>();
        for (JSONObject m : list(room)) people.add(m.getString("user_id"));
        s.publish(people, "call", new JSONObject().put("conference_id", room.getString("id")));
    }

    private static String status(JSONObject room) throws Exception {
        return room.getLong("ended_at") > 0 ? "ended" : joined(room).size() >= 2 ? "active" : "preparing";
    }

    private static JSONObject view(JSONObject room, String me) throws Exception {
        JSONArray members = new JSONArray();
        for (JSONObject m : list(room)) members.put(State.pick(m, "user_id", "name", "state", "muted"));
        String mine = member(room, me).getString("state");
        return State.pick(room, "id", "title", "created_by", "thread_id", "source_call_id", "created_at", "ended_at", "revision", "key_revision")
                .put("status", status(room)).put("mine", mine).put("invited", "invited".equals(mine)).put("members", members);
    }

    /** The room as a device in it sees it: leader, media readiness and this device's key envelope for the current revision. */
    private static JSONObject state(State st, JSONObject room, String me, String device) throws Exception {
        JSONObject leader = leaderOf(room), out = view(room, me);
        boolean ready = joined(room).size() >= 2;
        for (JSONObject m : joined(room)) ready &= m.optInt("ready_revision", -1) == room.getInt("revision");
        out.put("leader_user_id", leader == null ? "" : leader.getString("user_id")).put("leader_device_id", leader == null ? "" : leader.optString("device_id"))
                .put("media_ready", ready);
        JSONObject key = room.getJSONObject("keys").optJSONObject(device);
        if (key != null) out.put("key", key);
        return out;
    }

    /** A participant token for the media server: an unsigned JWT naming the user and the room. */
    private static String token(String userId, String roomId) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject().put("sub", userId).put("room", roomId).toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
