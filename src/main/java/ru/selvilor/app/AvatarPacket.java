/*
 * Wraps an avatar payload in a prefixed JSON array [2, chat, message, owner, sender,
 * senderSignalId, kind, timestamp, payload] that ties it to its owner and sending device. open
 * parses such a packet and checks every field against a row's user_id, revision, thread_id, id,
 * sender_device_id, sender_signal_device_id and kind. It returns the payload only when all of them
 * agree, and throws SecurityException otherwise.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class AvatarPacket {
    static final String PREFIX = "MAYAK-CHAT-CONTEXT/2\n";
    private AvatarPacket() {}

    static String seal(String chat, String message, String owner, String sender, int senderSignalId, String kind, String payload) throws Exception {
        // For owner "u1", chat must be "avatar:u1" and message must start with "u1-".
        if (!"avatar".equals(kind) || !chat.equals("avatar:" + owner) || !message.startsWith(owner + "-")) throw new SecurityException("Неверный контекст фото");
        return PREFIX + new JSONArray().put(2).put(chat).put(message).put(owner).put(sender).put(senderSignalId).put(kind).put(System.currentTimeMillis()).put(payload).toString();
    }

    static String open(String raw, JSONObject row) throws Exception {
        if (raw == null || raw.length() > 16384 || !raw.startsWith(PREFIX)) throw new SecurityException("Неверный защищённый пакет фото");
        JSONArray auth = new JSONArray(raw.substring(PREFIX.length()));
        String owner = row.getString("user_id"), revision = row.getString("revision");
        // integer() accepts only finite whole numbers in range. The timestamp may reach
        // 9,007,199,254,740,991, which is 2^53 − 1, the largest integer a double holds exactly.
        if (auth.length() != 9 || !integer(auth.opt(0), 2, 2) || !integer(auth.opt(5), 1, 127) || !integer(row.opt("sender_signal_device_id"), 1, 127) || !integer(auth.opt(7), 1, 9_007_199_254_740_991L) || !(auth.opt(8) instanceof String)) throw new SecurityException("Пакет фото повреждён");
        // Chat must equal both "avatar:" + owner and the row's thread_id, and message must equal
        // both owner-revision and the row's id, so the packet cannot be replayed onto another
        // revision or row.
        if (!same(auth,1, "avatar:"+owner) || !same(auth,1,row.getString("thread_id")) || !same(auth,2,owner+"-"+revision) || !same(auth,2,row.getString("id")) || !same(auth,3,owner)
         || !same(auth,4,row.getString("sender_device_id")) || !same(auth,6,"avatar") || !"avatar".equals(row.getString("kind"))
         || auth.getInt(5) != row.getInt("sender_signal_device_id")) throw new SecurityException("Контекст фото не подтверждён");
        return auth.getString(8);
    }

    /**
     * A non-string value fails even if its text would match.
     */
    private static boolean same(JSONArray items, int index, String expected) { Object value = items.opt(index); return value instanceof String && expected.equals(value); }

    private static boolean integer(Object value, long min, long max) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number) && number >= min && number <= max;
    }
}
