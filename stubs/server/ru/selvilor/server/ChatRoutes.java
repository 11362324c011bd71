package ru.selvilor.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chats and their messages. A message is stored with one envelope per recipient device and each
 * reader gets only the envelopes of the devices its session registered; attachments are kept
 * under the message id and served whole or as a range of the chunk-sealed stream.
 */
final class ChatRoutes {
    private ChatRoutes() {}

    static void register(Server s) {
        s.route("GET", "/chats", c -> {
            JSONArray threads = new JSONArray(), members = new JSONArray();
            for (JSONObject t : c.state.threads.values()) {
                if (!c.state.members(t).contains(c.me())) continue;
                threads.put(view(c.state, t, c.me()));
                JSONArray these = members(c.state, t);
                for (int i = 0; i < these.length(); i++) members.put(these.get(i));
            }
            return new JSONObject().put("threads", threads).put("members", members);
        });
        s.route("POST", "/chats", c -> {
            Set<String> others = new LinkedHashSet<>();
            JSONArray ids = c.body.getJSONArray("member_ids");
            for (int i = 0; i < ids.length(); i++) {
                if (!c.state.accounts.containsKey(ids.getString(i))) throw new Server.Fail(404, "Пользователь не найден");
                if (!c.me().equals(ids.getString(i))) others.add(ids.getString(i));
            }
            if (others.size() != 1) throw new Server.Fail(400, "Диалог создаётся с одним собеседником");
            String peer = others.iterator().next();
            for (JSONObject t : c.state.threads.values())
                if ("direct".equals(t.optString("kind")) && c.state.members(t).containsAll(Arrays.asList(c.me(), peer))) return chat(c.state, t, c.me());
            JSONObject t = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "direct").put("created_at", c.state.now())
                    .put("members", new JSONArray().put(c.me()).put(peer)).put("marks", new JSONObject());
            c.state.threads.put(t.getString("id"), t);
            s.publish(c.state.members(t), "chat", new JSONObject().put("thread_id", t.getString("id")));
            return chat(c.state, t, c.me());
        });
        s.route("GET", "/chats/deletions", c -> {
            long after = c.number("after", 0), limit = Math.max(1, Math.min(500, c.number("limit", 500)));
            JSONArray out = new JSONArray();
            long next = after;
            boolean more = false;
            for (JSONObject d : c.state.deletions) {
                JSONObject t = c.state.threads.get(d.optString("thread_id"));
                if (d.getLong("event_id") <= after || t == null || !c.state.members(t).contains(c.me())) continue;
                if (out.length() == limit) { more = true; break; }
                out.put(State.pick(d, "event_id", "thread_id", "message_id", "deleted_at"));
                next = d.getLong("event_id");
            }
            return new JSONObject().put("deletions", out).put("has_more", more).put("next_event_id", next);
        });
        // A page holds the newest `limit` messages before the (before_at, before_id) cursor, the cursor's own with include_id=1, oldest first.
        s.route("GET", "/chats/([A-Za-z0-9-]+)", c -> {
            JSONObject t = c.state.thread(c.arg(1), c.me());
            long beforeAt = c.number("before_at", 0), limit = Math.max(1, Math.min(500, c.number("limit", 50)));
            String beforeId = c.query.getOrDefault("before_id", "");
            boolean including = "1".equals(c.query.get("include_id"));
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject m : c.state.messages(t.getString("id"))) {
                long at = m.getLong("created_at");
                if (at <= mark(t, c.me()).optLong("cleared_at")) continue;
                int order = at != beforeAt ? Long.compare(at, beforeAt) : m.getString("id").compareTo(beforeId);
                if (beforeAt == 0 || order < 0 || including && order == 0) older.add(m);
            }
            List<JSONObject> page = older.subList((int) Math.max(0, older.size() - limit), older.size());
            JSONArray messages = new JSONArray();
            for (JSONObject m : page) messages.put(render(m, c.session));
            JSONObject out = chat(c.state, t, c.me()).put("messages", messages).put("has_older", older.size() > page.size())
                    .put("my_state", State.pick(mark(t, c.me()), "read_at", "delivered_at"));
            if (older.size() > page.size())
                out.put("next_before", State.pick(page.get(0), "created_at", "id"));
            return out;
        });
        s.route("POST", "/chats/([A-Za-z0-9-]+)/e2ee-messages", c -> post(s, c, 1));
        s.route("POST", "/chats/([A-Za-z0-9-]+)/secure-messages", c -> post(s, c, 3));
        s.route("POST", "/chats/([A-Za-z0-9-]+)/receipt", c -> {
            JSONObject t = c.state.thread(c.arg(1), c.me()), mark = mark(t, c.me());
            long now = c.state.now();
            for (String key : new String[]{"read_at", "delivered_at"})
                if (c.body.has(key)) mark.put(key, Math.max(mark.optLong(key), Math.min(now, c.body.getLong(key))));
            mark.put("delivered_at", Math.max(mark.optLong("delivered_at"), mark.optLong("read_at")));
            List<String> others = c.state.members(t);
            others.remove(c.me());
            s.publish(others, "chat", new JSONObject().put("thread_id", t.getString("id")).put("receipt", true));
            return new JSONObject().put("ok", true).put("my_state", State.pick(mark, "read_at", "delivered_at"));
        });
        s.route("GET", "/chat-media/([A-Za-z0-9-]+)", c -> attachment(c, "media"));
        s.route("GET", "/chat-voice/([A-Za-z0-9-]+)", c -> attachment(c, "audio"));
    }

    private static JSONObject post(Server s, Server.Call c, int crypto) throws Exception {
        State st = c.state;
        JSONObject t = st.thread(c.arg(1), c.me()), b = c.body;
        String clientId = b.getString("id");
        if (!clientId.matches("[A-Za-z0-9-]{1,128}")) throw new Server.Fail(400, "Неверный id сообщения");
        String id = c.me() + "-" + clientId;
        List<JSONObject> thread = st.messages(t.getString("id"));
        for (JSONObject m : thread)
            if (id.equals(m.getString("id"))) return new JSONObject().put("ok", true).put("id", id).put("created_at", m.get("created_at")).put("duplicate", true);
        Map<String, JSONObject> registry = crypto == 1 ? st.devices : st.secureDevices;
        JSONObject sender = registry.get(b.getString("sender_device_id"));
        if (sender == null || !c.me().equals(sender.optString("user_id")) || !alive(st, sender))
            throw new Server.Fail(409, "Устройство отправителя уже недоступно");
        Set<String> expected = new TreeSet<>(), given = new TreeSet<>();
        List<String> members = st.members(t);
        for (JSONObject d : registry.values())
            if (d != sender && members.contains(d.optString("user_id")) && alive(st, d)) expected.add(d.getString("user_id") + "/" + d.getString("device_id"));
        JSONArray recipients = b.getJSONArray("recipients"), envelopes = new JSONArray();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject r = recipients.getJSONObject(i), d = registry.get(r.getString("device_id"));
            if (crypto == 1 && d != null && (d.getInt("signal_device_id") != r.optInt("recipient_signal_device_id")
                    || !d.getString("identity_key").equals(r.optString("recipient_identity_key"))))
                throw new Server.Fail(409, "Набор устройств изменился: ключ устройства уже недоступно");
            given.add(r.getString("user_id") + "/" + r.getString("device_id"));
            envelopes.put((crypto == 1 ? State.pick(r, "ciphertext_type", "ciphertext") : State.pick(r, "envelope"))
                    .put("recipient_device_id", r.getString("device_id")));
        }
        if (!given.equals(expected) || given.size() != recipients.length()) throw new Server.Fail(409, "Набор устройств получателей изменился");
        long now = st.now();
        JSONObject m = State.pick(b, "protocol_version", "content_format", "sender_utc_offset_minutes", "group_authority")
                .put("id", id).put("thread_id", t.getString("id")).put("user_id", c.me()).put("user_name", st.accounts.get(c.me()).getString("name"))
                .put("sender_device_id", sender.getString("device_id")).put("kind", b.optString("kind", "text"))
                .put("crypto_version", crypto).put("created_at", now).put("envelopes", envelopes);
        if (crypto == 1) m.put("sender_signal_device_id", sender.getInt("signal_device_id"));
        String field = b.has("audio") ? "audio" : b.has("media") ? "media" : null;
        if (field != null) {
            byte[] stream = b.has("media_stream") ? Base64.getMimeDecoder().decode(b.getString("media_stream")) : null;
            st.blobs.put(id, new State.Blob(t.getString("id"), field, b.getString(field), stream, crypto));
            m.put(field.equals("audio") ? "voice_id" : "media_id", id);
        }
        thread.add(m);
        s.publish(members, "chat", new JSONObject().put("thread_id", t.getString("id")).put("message_id", id));
        return new JSONObject().put("ok", true).put("id", id).put("created_at", now);
    }

    private static JSONObject attachment(Server.Call c, String field) throws Exception {
        State.Blob blob = c.state.blobs.get(c.arg(1));
        if (blob == null || !field.equals(blob.field)) throw new Server.Fail(404, "Вложение не найдено");
        c.state.thread(blob.threadId, c.me());
        JSONObject out = new JSONObject().put("crypto_version", blob.crypto);
        if (!c.query.containsKey("stream_offset")) return out.put(field, blob.data);
        long offset = c.number("stream_offset", 0), length = c.number("stream_length", 0);
        if (blob.stream == null || offset < 0 || length <= 0 || offset + length > blob.stream.length)
            throw new Server.Fail(416, "Диапазон потока недоступен");
        return out.put("chunk", Base64.getEncoder().encodeToString(Arrays.copyOfRange(blob.stream, (int) offset, (int) (offset + length))));
    }

    /** An E2EE device that is not revoked, or a secure device whose E2EE device is not. */
    private static boolean alive(State st, JSONObject device) {
        JSONObject e2ee = device.has("e2ee_device_id") ? st.devices.get(device.optString("e2ee_device_id")) : device;
        return e2ee != null && e2ee.isNull("revoked_at");
    }

    /** A stored message with only the envelopes of the reading session's own devices. */
    private static JSONObject render(JSONObject m, State.Session session) throws Exception {
        JSONObject out = new JSONObject(m.toString());
        JSONArray all = m.getJSONArray("envelopes"), mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            String device = all.getJSONObject(i).getString("recipient_device_id");
            if (device.equals(session.e2eeDevice) || device.equals(session.secureDevice)) mine.put(all.get(i));
        }
        return out.put("envelopes", mine);
    }

    private static JSONObject mark(JSONObject thread, String userId) throws Exception {
        JSONObject marks = thread.getJSONObject("marks"), mark = marks.optJSONObject(userId);
        if (mark == null) marks.put(userId, mark = new JSONObject());
        return mark;
    }

    private static JSONObject chat(State st, JSONObject t, String me) throws Exception {
        return new JSONObject().put("id", t.getString("id")).put("thread", view(st, t, me)).put("members", members(st, t));
    }

    private static JSONObject view(State st, JSONObject t, String me) throws Exception {
        JSONObject v = State.pick(t, "id", "kind", "name", "group_protocol", "created_at"), mark = mark(t, me);
        if ("direct".equals(t.optString("kind")))
            for (String id : st.members(t)) if (!id.equals(me)) v.put("name", st.accounts.get(id).getString("name"));
        int unread = 0;
        List<JSONObject> messages = st.messages(t.getString("id"));
        for (JSONObject m : messages) if (!me.equals(m.optString("user_id")) && m.getLong("created_at") > mark.optLong("read_at")) unread++;
        if (!messages.isEmpty()) v.put("last_message_at", messages.get(messages.size() - 1).getLong("created_at"));
        return v.put("unread_count", unread).put("group_muted", mark.optBoolean("group_muted"))
                .put("group_notification_tone", mark.optString("group_notification_tone", "default"));
    }

    private static JSONArray members(State st, JSONObject t) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : st.members(t))
            out.put(State.pick(st.accounts.get(id), "id", "name", "phone").put("thread_id", t.getString("id"))
                    .putOpt("read_at", mark(t, id).opt("read_at")).putOpt("delivered_at", mark(t, id).opt("delivered_at")));
        return out;
    }
}
