/*
 * Replaces a peer user's confirmed root device key with a new one taken from a roster checkpoint,
 * after the user compares fingerprints. A list of at most 128 retired identity keys records
 * replaced roots, and rosters that bring one back are rejected. frame carries out every check and
 * computes a review: fingerprints of the old and new roots, plus a code that binds the whole
 * context. review runs frame with an expiry ten minutes ahead. require reruns frame with the
 * accepted expiry and insists the four compared fields are unchanged. Only then does it return the
 * checkpoint and the extended retired list.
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

final class PeerRootReset {
    private static SecurityException invalid(String message) { return new SecurityException(message); }
    private static boolean isId(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}"); }
    private static boolean isKey(Object value) { return value instanceof String && ((String) value).matches("B[Q-Za-f][A-Za-z0-9+/]{42}"); }
    /**
     * Accepts only finite, integer-valued numbers from 0 to 2^53-1. For example, 3.0 passes and
     * 3.5 fails, because longValue truncates it to 3.
     */
    private static boolean isSafe(Object value) { return value instanceof Number && Double.isFinite(((Number) value).doubleValue()) && ((Number) value).doubleValue() == ((Number) value).longValue() && ((Number) value).longValue() >= 0 && ((Number) value).longValue() <= 9007199254740991d; }
    private static JSONArray anchor(JSONObject value, String peerUserId) throws Exception {
        if (value == null || !peerUserId.equals(value.opt("user_id")) || !isId(value.opt("device_id")) || !isKey(value.opt("identity_key")) || !isSafe(value.opt("signal_device_id")) || value.getLong("signal_device_id") < 1 || value.getLong("signal_device_id") > 127) throw invalid("Неверный подтверждённый корень");
        // The tuple is [user, device id, signal id, identity key], so index 3 is the identity key
        // that callers compare.
        return new JSONArray().put(peerUserId).put(value.getString("device_id")).put(value.getInt("signal_device_id")).put(value.getString("identity_key"));
    }

    static JSONArray validateRetired(JSONArray value) throws Exception {
        if (value == null || value.length() > 128) throw invalid("Повреждён список прежних корней");
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < value.length(); index += 1) if (!isKey(value.get(index)) || !seen.add(value.getString(index))) throw invalid("Повреждён список прежних корней");
        // Reparsing the text returns a separate array, so a caller that appends to the result
        // leaves the input unchanged.
        return new JSONArray(value.toString());
    }

    static void rejectRetired(JSONObject roster, JSONArray retired) throws Exception {
        JSONArray valid = validateRetired(retired);
        JSONArray devices = roster.getJSONArray("devices");
        Set<String> forbidden = new HashSet<>();
        for (int index = 0; index < valid.length(); index += 1) forbidden.add(valid.getString(index));
        // Any roster device whose identity key appears in the validated retired list aborts the
        // whole roster.
        for (int index = 0; index < devices.length(); index += 1) if (forbidden.contains(devices.getJSONObject(index).getString("identity_key"))) throw invalid("Состав возвращает ранее заменённый ключ. Требуются новые ключи устройства");
    }

    static void rejectRetired(JSONObject roster, JSONArray current, JSONObject confirmed) throws Exception {
        rejectRetired(roster, current);
        // The currently confirmed root's key must not already sit in the retired list.
        if (confirmed != null) for (int index = 0; index < current.length(); index += 1) if (current.getString(index).equals(confirmed.optString("identity_key"))) throw invalid("Прежний корень не может вернуться автоматически");
    }

    private static String digest(String domain, JSONArray values) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest((domain + "\n" + WireJson.encode(values)).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // Uses uppercase hex, unlike the lowercase fingerprint in PairingQr.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02X", value & 255));
        return out.toString();
    }

    // The review expires at most ten minutes after "now".
    private static JSONObject frame(JSONObject input, long expectedExpiry) throws Exception {
        // Works on a copy so that the input object is never modified.
        JSONObject value = new JSONObject(input.toString());
        long now = value.getLong("now");
        String peer = value.getString("peer");
        String owner = value.getString("owner");
        String server = value.getString("server");
        // The limit on now is 2^53-1 minus 600000, so adding ten minutes stays a safe integer. The
        // expiry must fall in (now, now + 600000]. For example, with now = 1000, expiry values
        // from 1001 to 601000 pass.
        if (!isSafe(value.opt("now")) || now > 9007199254140991d || expectedExpiry <= now || expectedExpiry > now + 600000 || expectedExpiry > 9007199254740991d || !isId(peer) || peer.equals(owner)) throw invalid("Неверная настройка замены корня");
        JSONObject local = value.getJSONObject("local");
        DeviceSetup.context(server, owner, local);
        JSONObject record = value.getJSONObject("record");
        JSONObject confirmed = record.optJSONObject("anchor");
        if (record.has("pending") || confirmed == null) throw invalid("Нет прежнего подтверждённого корня или операция ещё не завершена");
        JSONArray old = anchor(confirmed, peer);
        JSONArray retired = validateRetired(value.getJSONArray("retired"));
        // A full list is refused because appending the old root below would make 129 entries,
        // which validateRetired would reject.
        if (retired.length() == 128) throw invalid("Прежние корни требуют отдельного восстановления");
        for (int index = 0; index < retired.length(); index += 1) if (retired.getString(index).equals(old.getString(3))) throw invalid("Прежние корни требуют отдельного восстановления");
        JSONObject state = record.optJSONObject("state");
        // A prior state is optional. If the key is present, it must hold a sequence, an expiry, a
        // matching user id and a 64-character lowercase hex hash.
        if (record.has("state") && (state == null || !isSafe(state.opt("sequence")) || !isSafe(state.opt("expires_at")) || !peer.equals(state.opt("user_id")) || !(state.opt("hash") instanceof String) || !state.getString("hash").matches("[a-f0-9]{64}"))) throw invalid("Повреждён прежний состав");
        JSONObject checkpoint = RosterVerification.check(peer, value.getString("token"), value.getString("compared"));
        JSONArray current = anchor(checkpoint.getJSONObject("anchor"), peer);
        String currentKey = current.getString(3);
        // The checkpoint must still be live at now, and it must actually change the root key.
        if (checkpoint.getJSONObject("head").getLong("expires_at") <= now || currentKey.equals(old.getString(3))) throw invalid("Новый корень устарел или совпадает с прежним");
        for (int index = 0; index < retired.length(); index += 1) if (currentKey.equals(retired.getString(index))) throw invalid("Корень уже заменялся");

        // Sorting makes the code independent of the stored order of the retired list.
        TreeSet<String> sorted = new TreeSet<>();
        for (int index = 0; index < retired.length(); index += 1) sorted.add(retired.getString(index));
        JSONArray retiredValue = new JSONArray();
        for (String key : sorted) retiredValue.put(key);
        // The code covers every value that shapes the decision: server, owner, local device, peer,
        // old root, prior state or null, retired keys, token and expiry. A change to any of these
        // changes the code.
        JSONArray codeInput = new JSONArray().put(1).put(server).put(owner).put(new JSONArray().put(local.getString("device_id")).put(local.getInt("signal_device_id")).put(local.getString("identity_key"))).put(peer).put(old).put(state == null ? JSONObject.NULL : new JSONArray().put(state.getLong("sequence")).put(state.getString("hash")).put(state.getLong("expires_at"))).put(retiredValue).put(value.getString("token")).put(expectedExpiry);
        JSONObject review = new JSONObject().put("peer", peer).put("old_fingerprint", digest("MAYAK-DEVICE-ROOT/1", old)).put("new_fingerprint", digest("MAYAK-DEVICE-ROOT/1", current)).put("expires_at", expectedExpiry).put("code", digest("MAYAK-PEER-ROOT-RESET/1", codeInput));
        // The old key is appended only to the returned list; the review's code was computed from
        // the list before this step.
        retired.put(old.getString(3));
        return new JSONObject().put("review", review).put("checkpoint", checkpoint).put("retired", retired);
    }

    static JSONObject review(JSONObject input) throws Exception {
        long now = input.getLong("now");
        if (!isSafe(input.opt("now")) || now > 9007199254140991d) throw invalid("Неверное время сверки");
        // For example, now = 5000 gives an expiry of 605000, the latest that frame allows.
        return frame(input, now + 600000L).getJSONObject("review");
    }

    static JSONObject require(JSONObject input, JSONObject accepted) throws Exception {
        if (accepted == null || !isSafe(accepted.opt("expires_at"))) throw invalid("Нет действующей сверки");
        // Passing the accepted expiry makes frame reproduce the same code only while now is still
        // below that expiry. Once ten minutes pass, frame rejects the call.
        JSONObject expected = frame(input, accepted.getLong("expires_at"));
        JSONObject review = expected.getJSONObject("review");
        // expires_at is not compared here because it was an input to frame and is already inside
        // the code.
        for (String key : new String[]{"peer", "old_fingerprint", "new_fingerprint", "code"}) if (!review.get(key).equals(accepted.opt(key))) throw invalid("Ключи или настройка изменились. Повторите сверку");
        return expected;
    }
}
