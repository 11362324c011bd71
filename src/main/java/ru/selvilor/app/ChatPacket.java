/*
 * Sealed chat context of a message: a prefixed JSON array [2, chat, message, owner, sender,
 * senderSignalId, kind, timestamp, payload], the wire format AvatarPacket shares. open checks every
 * field against a row's thread_id, id, user_id, sender_device_id, sender_signal_device_id and kind,
 * returns the payload only when all of them agree and leaves the sealed time in the row as _sent_at.
 * Packets under the /1 header carry 1 in place of 2 and still open.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatPacket {
    static final String PREFIX = "MAYAK-CHAT-CONTEXT/2\n";
    private static final String PREFIX_V1 = "MAYAK-CHAT-CONTEXT/1\n";
    private ChatPacket() {}

    static int format() { return 2; }

    static String seal(String chat, String message, String owner, String sender, int senderSignalId, String kind, String payload) throws Exception {
        // For owner "u1", message must start with "u1-".
        if (chat.isEmpty() || !message.startsWith(owner + "-") || senderSignalId < 1 || senderSignalId > 127) throw new SecurityException("Неверный контекст сообщения");
        return PREFIX + new JSONArray().put(2).put(chat).put(message).put(owner).put(sender).put(senderSignalId).put(kind).put(System.currentTimeMillis()).put(payload).toString();
    }

    static JSONObject expected(String chat, String message, String user, String sender, int senderSignalId, String kind) throws Exception {
        return new JSONObject().put("thread_id", chat).put("id", message).put("user_id", user)
                .put("sender_device_id", sender).put("sender_signal_device_id", senderSignalId).put("kind", kind);
    }

    static String open(String raw, JSONObject row) throws Exception {
        JSONArray auth = parse(raw);
        // A row without kind is a text message.
        if (!same(auth, 1, row.getString("thread_id")) || !same(auth, 2, row.getString("id")) || !same(auth, 3, row.getString("user_id"))
         || !auth.getString(2).startsWith(auth.getString(3) + "-") || !same(auth, 4, row.getString("sender_device_id"))
         || !same(auth, 6, row.optString("kind", "text")) || !integer(row.opt("sender_signal_device_id"), 1, 127)
         || auth.getInt(5) != row.getInt("sender_signal_device_id")) throw new SecurityException("Контекст сообщения не подтверждён");
        row.put("_sent_at", auth.getLong(7));
        return auth.getString(8);
    }

    /** The packet's message id when that user's device sealed it under its own prefix, else null. */
    static String authoredId(String raw, String user, int senderSignalId) {
        try {
            JSONArray auth = parse(raw);
            return same(auth, 3, user) && auth.getInt(5) == senderSignalId && auth.getString(2).startsWith(user + "-") ? auth.getString(2) : null;
        } catch (Exception notPacket) { return null; }
    }

    /** A search/history row that E2eeStore re-opens: the body must be what packet opens to. */
    static JSONObject historyRecord(JSONObject message, String body, String threadName, String packet) throws Exception {
        JSONObject record = new JSONObject();
        for (String key : new String[]{"id", "thread_id", "user_id", "user_name", "sender_device_id", "sender_signal_device_id", "created_at"})
            if (message.has(key)) record.put(key, message.get(key));
        record.put("kind", message.optString("kind", "text")).put("body", body).put("thread_name", threadName);
        if (packet != null) record.put("packet", packet);
        return record;
    }

    private static JSONArray parse(String raw) throws Exception {
        if (raw == null || raw.length() > 1024 * 1024 || !raw.startsWith(PREFIX) && !raw.startsWith(PREFIX_V1)) throw new SecurityException("Неверный защищённый пакет сообщения");
        int version = raw.startsWith(PREFIX) ? 2 : 1;
        JSONArray auth = new JSONArray(raw.substring(PREFIX.length()));
        // The timestamp may reach 2^53 − 1, the largest integer a double holds exactly.
        if (auth.length() != 9 || !integer(auth.opt(0), version, version) || !integer(auth.opt(5), 1, 127)
         || !integer(auth.opt(7), 1, 9_007_199_254_740_991L) || !(auth.opt(8) instanceof String)) throw new SecurityException("Пакет сообщения повреждён");
        return auth;
    }

    /** A non-string value fails even if its text would match. */
    private static boolean same(JSONArray items, int index, String expected) { Object value = items.opt(index); return value instanceof String && expected.equals(value); }

    private static boolean integer(Object value, long min, long max) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number) && number >= min && number <= max;
    }
}
