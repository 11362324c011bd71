/*
 * Keeps a journal of deleted message IDs as hashes: hash turns a validated ID into a prefixed
 * SHA-256 hex digest, read checks a stored journal object and returns its hash set, and append
 * adds a page of deletion entries to that set and returns a new journal object. Both read and
 * append refuse a journal over MAX hashes, so a caller reads, appends and then stores the returned
 * object.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageRetirement {
    static final int MAX = 65536;
    private MessageRetirement() {}

    /**
     * IDs must be 1 to 256 letters, digits, dots, underscores, colons or hyphens. The fixed prefix
     * keeps these hashes apart from other SHA-256 uses; the 32-byte digest becomes 64 lowercase
     * hex characters, with & 0xff stopping negative bytes from sign-extending.
     */
    static String hash(String messageId) throws Exception {
        if (messageId == null || !messageId.matches("[A-Za-z0-9._:-]{1,256}"))
            throw new SecurityException("Неверный ID удаляемого сообщения");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("MAYAK-RETIRED-MESSAGE/1\n" + messageId)
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * An empty object is an empty journal. Otherwise exactly two keys are allowed: version
     * numerically equal to 1 (1 or 1.0) and a hashes array of unique 64-character lowercase hex
     * strings; an oversized array gets its own maintenance error.
     */
    static Set<String> read(JSONObject journal) throws Exception {
        Set<String> out = new HashSet<>();
        if (journal.length() == 0) return out;
        if (journal.length() != 2 || !(journal.opt("version") instanceof Number)
                || ((Number) journal.opt("version")).doubleValue() != 1
                || journal.optJSONArray("hashes") == null)
            throw new SecurityException("Повреждён журнал удаления сообщений");
        JSONArray hashes = journal.getJSONArray("hashes");
        if (hashes.length() > MAX)
            throw new SecurityException("Журнал удаления сообщений требует обслуживания");
        for (int i = 0; i < hashes.length(); i++) {
            Object value = hashes.opt(i);
            if (!(value instanceof String) || !((String) value).matches("[a-f0-9]{64}")
                    || !out.add((String) value))
                throw new SecurityException("Повреждён журнал удаления сообщений");
        }
        return out;
    }

    /**
     * Takes up to 1000 entries, each needing a string message_id. current is copied, not changed;
     * the TreeSet sorts and removes duplicates so the stored array is deterministic, and the size
     * check after each addition throws on the 65,537th distinct hash without returning anything.
     */
    static JSONObject append(Set<String> current, JSONArray ids) throws Exception {
        if (ids == null || ids.length() > 1000)
            throw new SecurityException("Неверная страница удаления сообщений");
        Set<String> next = new TreeSet<>(current);
        for (int i = 0; i < ids.length(); i++) {
            JSONObject entry = ids.optJSONObject(i);
            if (entry == null || !(entry.opt("message_id") instanceof String))
                throw new SecurityException("Неверная запись удаления сообщения");
            next.add(hash(entry.getString("message_id")));
            if (next.size() > MAX)
                throw new SecurityException("Журнал удаления сообщений заполнен. История пока не удалена");
        }
        return new JSONObject().put("version", 1).put("hashes", new JSONArray(next));
    }
}
