package ru.selvilor.server;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1:1 call signalling (place, delivered, accept, end, the callee's ringback music) and radio rooms
 * (create, accept, decline). Calls and rooms reach /state; every change is announced on the
 * realtime stream of the people concerned ("call", "radio"). Media goes peer to peer, not here.
 */
final class CallRoutes {
    private CallRoutes() {}

    static void register(Server s) {
        s.route("POST", "/calls", c -> {
            String callee = c.body.getString("callee_id");
            if (!c.state.accounts.containsKey(callee) || callee.equals(c.me())) throw new Server.Fail(404, "Пользователь не найден");
            long now = c.state.now();
            JSONObject me = c.state.accounts.get(c.me()), peer = c.state.accounts.get(callee);
            JSONObject call = new JSONObject().put("id", UUID.randomUUID().toString()).put("caller_id", c.me()).put("callee_id", callee)
                    .put("caller_name", me.getString("name")).put("callee_name", peer.getString("name"))
                    .put("caller_phone", me.optString("phone")).put("callee_phone", peer.optString("phone"))
                    .put("status", "ringing").put("media", c.body.optString("media", "audio")).put("thread_id", direct(c.state, c.me(), callee))
                    .put("created_at", now).put("updated_at", now).put("delivered_at", 0).put("accepted_at", 0).put("ended_at", 0);
            c.state.calls.add(call);
            announce(s, call);
            return call;
        });
        s.route("POST", "/calls/([A-Za-z0-9-]+)/received", c -> {
            JSONObject call = call(c);
            if (c.me().equals(call.getString("callee_id")) && call.getLong("delivered_at") == 0)
                announce(s, call.put("delivered_at", c.state.now()).put("updated_at", c.state.now()));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/calls/([A-Za-z0-9-]+)/accept", c -> {
            JSONObject call = call(c);
            if (!c.me().equals(call.getString("callee_id")) || !"ringing".equals(call.getString("status")))
                throw new Server.Fail(409, "Звонок уже нельзя принять");
            long now = c.state.now();
            announce(s, call.put("status", "active").put("accepted_at", now).put("updated_at", now));
            return call;
        });
        s.route("POST", "/calls/([A-Za-z0-9-]+)/end", c -> {
            JSONObject call = call(c);
            if (!"ended".equals(call.getString("status"))) {
                long now = c.state.now();
                announce(s, call.put("status", "ended").put("reason", c.body.optString("reason", "ended"))
                        .put("ended_by", c.me()).put("ended_at", now).put("updated_at", now));
            }
            return call;
        });
        s.route("GET", "/calls/([A-Za-z0-9-]+)/ringback", c -> {
            JSONObject call = call(c), music = c.state.ringbacks.get(call.getString("callee_id"));
            if (music == null || !c.me().equals(call.getString("caller_id"))) return new JSONObject().put("available", false);
            return State.pick(music, "mime", "duration", "media").put("available", true).put("call_id", call.getString("id"));
        });
        s.route("POST", "/radio-rooms", c -> {
            Set<String> invited = new LinkedHashSet<>();
            JSONArray groups = c.body.optJSONArray("group_ids"), people = c.body.optJSONArray("member_ids");
            for (JSONObject a : c.state.accounts.values())
                for (int i = 0; groups != null && i < groups.length(); i++) if (groups.getString(i).equals(a.optString("group_id"))) invited.add(a.getString("id"));
            for (int i = 0; people != null && i < people.length(); i++)
                if (c.state.accounts.containsKey(people.getString(i))) invited.add(people.getString(i));
            invited.remove(c.me());
            if (invited.isEmpty()) throw new Server.Fail(400, "Выберите группу или сотрудника");
            JSONObject members = new JSONObject().put(c.me(), "accepted");
            for (String id : invited) members.put(id, "invited");
            JSONObject room = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Общий эфир").put("status", "active")
                    .put("creator_id", c.me()).put("creator_name", c.state.accounts.get(c.me()).getString("name"))
                    .put("created_at", c.state.now()).put("members", members);
            c.state.radioRooms.add(room);
            s.publish(invited, "radio", new JSONObject().put("room_id", room.getString("id")));
            return view(room, c.me());
        });
        s.route("POST", "/radio-rooms/([A-Za-z0-9-]+)/(accept|decline)", c -> {
            JSONObject room = null;
            for (JSONObject r : c.state.radioRooms) if (r.getString("id").equals(c.arg(1))) room = r;
            if (room == null || !room.getJSONObject("members").has(c.me())) throw new Server.Fail(404, "Эфир не найден");
            if ("ended".equals(room.getString("status"))) throw new Server.Fail(410, "Эфир уже завершён");
            room.getJSONObject("members").put(c.me(), "accept".equals(c.arg(2)) ? "accepted" : "declined");
            s.publish(List.of(room.getString("creator_id")), "radio", new JSONObject().put("room_id", room.getString("id")));
            return view(room, c.me());
        });
    }

    /** The radio page (stubs/server/radio.html) under the server's base path, as the radio service loads it. */
    static boolean page(HttpExchange x, String path) throws Exception {
        if (!path.endsWith("/console/radio.html")) return false;
        byte[] body = Files.readAllBytes(Paths.get("stubs/server/radio.html"));
        try (HttpExchange closing = x) {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        }
        return true;
    }

    /** The radio rooms /state lists for this user: the rooms they are a member of, with their own membership. */
    static JSONArray radioRooms(State st, String me) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject room : st.radioRooms) if (room.getJSONObject("members").has(me)) out.put(view(room, me));
        return out;
    }

    private static JSONObject view(JSONObject room, String me) throws Exception {
        return State.pick(room, "id", "name", "status", "creator_id", "creator_name", "created_at")
                .put("member_status", room.getJSONObject("members").getString(me));
    }

    /** The call named in the path if this user is one of its two sides, else 404. */
    private static JSONObject call(Server.Call c) throws Exception {
        for (JSONObject call : c.state.calls)
            if (call.getString("id").equals(c.arg(1)) && Arrays.asList(call.getString("caller_id"), call.getString("callee_id")).contains(c.me())) return call;
        throw new Server.Fail(404, "Звонок не найден");
    }

    private static void announce(Server s, JSONObject call) throws Exception {
        s.publish(Arrays.asList(call.getString("caller_id"), call.getString("callee_id")), "call",
                new JSONObject().put("call_id", call.getString("id")).put("status", call.getString("status")));
    }

    /** The direct chat of the two, made as POST /chats makes it when they have none yet. */
    private static String direct(State st, String a, String b) throws Exception {
        for (JSONObject t : st.threads.values())
            if ("direct".equals(t.optString("kind")) && st.members(t).containsAll(Arrays.asList(a, b))) return t.getString("id");
        JSONObject t = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "direct").put("created_at", st.now())
                .put("members", new JSONArray().put(a).put(b)).put("marks", new JSONObject());
        st.threads.put(t.getString("id"), t);
        return t.getString("id");
    }
}
