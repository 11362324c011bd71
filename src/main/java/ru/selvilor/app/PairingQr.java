package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PairingQr {
    /**
     * Ids are 1 to 128 characters from letters, digits and "._:-", so they contain no newline or
     * slash.
     */
    private static boolean isId(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}"); }
    private static boolean isBase64(Object value) {
        if (!(value instanceof String)) return false;
        String v = (String) value;
        // A value must be 40 to 1024 characters of the standard Base64 alphabet, with at most two
        // trailing '=' characters.
        return v.length() >= 40 && v.length() <= 1024 && v.matches("[A-Za-z0-9+/]+={0,2}");
    }
    // Rejects unpaired UTF-16 surrogates.
    private static boolean wellFormed(String value) {
        for (int index = 0; index < value.length(); index += 1) {
            char unit = value.charAt(index);
            if (Character.isHighSurrogate(unit)) {
                // The high surrogate consumes the next unit, which must be a low surrogate. A lone
                // low surrogate or a high surrogate at the end fails.
                index += 1;
                if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) return false;
            } else if (Character.isLowSurrogate(unit)) return false;
        }
        return true;
    }

    private static long wholeLong(Object value) throws Exception {
        if (!(value instanceof Number)) throw new SecurityException("Неверные данные QR");
        Number number = (Number) value;
        double number_value = number.doubleValue();
        // Only whole numbers from 1 to 2^53-1 pass. For example, 1.5 fails because rint gives 2.0,
        // and NaN or infinity fails the finiteness test.
        if (!Double.isFinite(number_value) || number_value < 1 || number_value > 9007199254740991d || number_value != Math.rint(number_value)) throw new SecurityException("Неверные данные QR");
        return number.longValue();
    }

    private static JSONArray fields(String userId, String sessionId, String challenge, long expiresAt, JSONObject newDevice, JSONObject approverDevice) throws Exception {
        // The signal id is range-checked here as 1 or more and again below as at most 127.
        long newSignal = wholeLong(newDevice.opt("signal_device_id"));
        if (!isId(userId) || !sessionId.matches("[a-f0-9-]{36}") || !challenge.matches("[a-f0-9]{64}") || expiresAt < 1 || expiresAt > 9007199254740991d || !isId(newDevice.opt("device_id")) || newSignal > 127 || !(newDevice.opt("identity_key") instanceof String) || !newDevice.getString("identity_key").matches("B[Q-Za-f][A-Za-z0-9+/]{42}") || !isId(approverDevice.opt("device_id")) || !Arrays.asList("android", "web", "webview").contains(approverDevice.optString("kind")) || !isBase64(approverDevice.opt("enc_public_key")) || !isBase64(approverDevice.opt("sign_public_key"))) throw new SecurityException("Неверные данные локального QR привязки");
        // Order matters: the array is hashed as is, and the leading 2 ties it to the v2 link
        // format.
        return new JSONArray().put(2).put(userId).put(sessionId).put(challenge).put(expiresAt).put(newDevice.getString("device_id")).put(newSignal).put(newDevice.getString("identity_key")).put(approverDevice.getString("device_id")).put(approverDevice.getString("kind")).put(approverDevice.getString("enc_public_key")).put(approverDevice.getString("sign_public_key"));
    }

    private static String fingerprint(JSONArray values) throws Exception {
        // The domain line keeps this hash distinct from hashes of the same array under other
        // prefixes. The 32-byte digest becomes 64 lowercase hex characters, which is the form
        // parse's fp pattern requires.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("MAYAK-DEVICE-PAIR-QR/2\n" + WireJson.encode(values)).getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    static JSONObject parse(String value) throws Exception {
        // A null input is matched as an empty string, so it fails like any other non-matching
        // text.
        Matcher match = Pattern.compile("^mayak://device-link/v2/([a-f0-9-]{36})\\?c=([a-f0-9]{64})&fp=([a-f0-9]{64})$").matcher(value == null ? "" : value);
        if (!match.matches()) {
            // v1 links get a distinct message because they carry no key fingerprint.
            if (value != null && value.startsWith("mayak://device-link/v1/")) throw new SecurityException("Обновите новое устройство и создайте QR с отпечатком его ключей");
            throw new SecurityException("Это не защищённый QR привязки Маяк");
        }
        return new JSONObject().put("session", match.group(1)).put("challenge", match.group(2)).put("fingerprint", match.group(3));
    }

    static String create(String userId, JSONObject session, JSONObject newDevice, JSONObject approverDevice) throws Exception {
        // fields runs before the link is assembled, so any invalid input throws instead of
        // producing a link.
        JSONArray fields = fields(userId, session.getString("session_id"), session.getString("challenge"), wholeLong(session.opt("expires_at")), newDevice, approverDevice);
        return "mayak://device-link/v2/" + session.getString("session_id") + "?c=" + session.getString("challenge") + "&fp=" + fingerprint(fields);
    }

    static JSONObject verify(String userId, String value, JSONObject session) throws Exception {
        JSONObject qr = parse(value);
        // The link must belong to this user's session and carry the session's exact challenge
        // before any hashing is done.
        if (!userId.equals(session.optString("user_id")) || !session.optString("id").equals(qr.getString("session")) || !session.optString("challenge").equals(qr.getString("challenge"))) throw new SecurityException("QR относится к другому аккаунту или сеансу");
        JSONObject newDevice = new JSONObject(session.getString("secure_device_json"));
        // The session supplies the new device's id, signal id and identity key. secure_device_json
        // supplies the approver's id, kind and two public keys, in the same slots that create
        // filled.
        String actual = fingerprint(fields(userId, session.getString("id"), session.getString("challenge"), wholeLong(session.opt("expires_at")), session, newDevice));
        if (!actual.equals(qr.getString("fingerprint"))) throw new SecurityException("Ключи нового устройства не совпадают с его QR. Привязка остановлена.");
        return qr;
    }

    static String approvalPayload(JSONObject session) throws Exception {
        JSONObject newDevice = new JSONObject(session.getString("secure_device_json"));
        // The result is discarded; the call only rejects a session whose fields would not form a
        // valid QR array.
        fields(session.getString("user_id"), session.getString("id"), session.getString("challenge"), wholeLong(session.opt("expires_at")), session, newDevice);
        String name = session.getString("device_name");
        String kind = session.getString("device_type");
        // Control characters, including newline, are banned from the name, so it cannot split or
        // add lines in the newline-joined payload below.
        if (name.length() < 1 || name.length() > 64 || !wellFormed(name) || name.matches("(?s).*[\\x00-\\x1f\\x7f].*") || !Arrays.asList("android", "browser").contains(kind)) throw new SecurityException("Неверные сведения устройства для подтверждения");
        return String.join("\n", "MAYAK-E2EE-DEVICE-LINK", "1", session.getString("user_id"), session.getString("id"), session.getString("challenge"), String.valueOf(session.getLong("expires_at")), session.getString("device_id"), String.valueOf(session.getInt("signal_device_id")), session.getString("identity_key"), name, kind, newDevice.getString("device_id"), newDevice.getString("kind"), newDevice.getString("enc_public_key"), newDevice.getString("sign_public_key"));
    }
}
