/*
 * Builds and checks device-roster verification data. create validates the user, anchor device and
 * roster head and packs them into an 8-element array. It returns a token, the prefix plus unpadded
 * URL-safe Base64 of the array's wire JSON, and a 64-character uppercase hex code, the SHA-256 of
 * the domain line plus that same JSON. check decodes a token and rebuilds the anchor and head from
 * it. It runs them through the same payload validation and requires the rebuilt encoding to match
 * the given text exactly. Finally it compares the typed code with the recomputed one.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class RosterVerification {
    private static final String PREFIX = "mayak://verify-roster/v1/";
    private static final String DOMAIN = "MAYAK-VERIFY-DEVICE-ROSTER/1\n";

    /**
     * Accepts only strings of 1–128 letters, digits, dots, underscores, colons or hyphens.
     */
    private static boolean id(Object value) {
        return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}");
    }

    /**
     * Accepts only whole, finite numbers from 0 to 9007199254740991 (2^53−1), so 42.0 returns 42
     * while 3.5, -1 or a string are rejected.
     */
    private static long number(Object value) throws Exception {
        if (!(value instanceof Number)) throw new SecurityException("Неверный код состава устройств");
        Number number = (Number) value;
        double parsed = number.doubleValue();
        if (!Double.isFinite(parsed) || parsed != Math.rint(parsed)
                || parsed < 0 || parsed > 9_007_199_254_740_991d) {
            throw new SecurityException("Неверный код состава устройств");
        }
        return number.longValue();
    }

    private static JSONArray payload(String userId, JSONObject anchor, JSONObject head) throws Exception {
        // The user id must equal the anchor's user_id. The identity key must be 44 characters
        // matching the pattern, and the head hash must be 64 lowercase hex digits.
        if (!id(userId) || !userId.equals(anchor.getString("user_id"))
                || !id(anchor.opt("device_id")) || !(anchor.opt("identity_key") instanceof String)
                || !anchor.getString("identity_key").matches("B[Q-Za-f][A-Za-z0-9+/]{42}")
                || !(head.opt("hash") instanceof String) || !head.getString("hash").matches("[a-f0-9]{64}")) {
            throw new SecurityException("Неверный код состава устройств");
        }
        long signalDevice = number(anchor.opt("signal_device_id"));
        long sequence = number(head.opt("sequence"));
        long expires = number(head.opt("expires_at"));
        // The signal device id must be 1–127 and expires_at must be nonzero; a sequence of 0 is
        // allowed.
        if (signalDevice < 1 || signalDevice > 127 || expires == 0) {
            throw new SecurityException("Неверный код состава устройств");
        }
        // Fixed order: version 1, user, device, signal device id, identity key, sequence, hash,
        // expiry. check reads the array back by these same indexes.
        return new JSONArray().put(1).put(userId).put(anchor.getString("device_id"))
                .put(signalDevice).put(anchor.getString("identity_key"))
                .put(sequence).put(head.getString("hash")).put(expires);
    }

    private static String encode(JSONArray payload) throws Exception {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(WireJson.encode(payload).getBytes(StandardCharsets.US_ASCII));
    }

    private static String code(JSONArray payload) throws Exception {
        // The digest covers the domain line followed by the payload JSON, and each of its 32 bytes
        // becomes two uppercase hex digits.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                (DOMAIN + WireJson.encode(payload)).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        for (byte b : hash) out.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return out.toString();
    }

    static JSONObject create(String userId, JSONObject anchor, JSONObject head) throws Exception {
        JSONArray payload = payload(userId, anchor, head);
        return new JSONObject().put("token", PREFIX + encode(payload)).put("code", code(payload));
    }

    static JSONObject check(String viewedUser, String token, String enteredCode) throws Exception {
        // Rejects a null token, a missing prefix or a token over 1400 characters before any
        // decoding.
        if (token == null || !token.startsWith(PREFIX) || token.length() > 1400) {
            throw new SecurityException("Неверный QR или текст состава");
        }
        String encoded = token.substring(PREFIX.length());
        // Only the unpadded URL-safe Base64 alphabet is allowed, so padding '=' or '+' and '/'
        // fail here.
        if (!encoded.matches("[A-Za-z0-9_-]+")) throw new SecurityException("Неверная кодировка состава");
        JSONArray payload = new JSONArray(new String(Base64.getUrlDecoder().decode(encoded),
                StandardCharsets.UTF_8));
        // The array must have exactly 8 elements and version 1.
        if (payload.length() != 8 || number(payload.opt(0)) != 1) {
            throw new SecurityException("Неверная версия кода состава");
        }
        JSONObject anchor = new JSONObject().put("user_id", payload.get(1)).put("device_id", payload.get(2))
                .put("signal_device_id", payload.get(3)).put("identity_key", payload.get(4));
        JSONObject head = new JSONObject().put("sequence", payload.get(5)).put("hash", payload.get(6))
                .put("expires_at", payload.get(7));
        // The decoded fields pass through the same validation as create.
        JSONArray canonical = payload(payload.getString(1), anchor, head);
        // Re-encoding must reproduce the exact token text, so any other spelling of the same data
        // (extra spaces, reordered or reformatted values) fails. The embedded user must also be
        // the viewed user.
        if (!viewedUser.equals(payload.getString(1)) || !encode(canonical).equals(encoded)) {
            throw new SecurityException("Код относится к другому аккаунту или изменён");
        }
        // Spaces and hyphens are removed and letters uppercased, so a code typed in lowercase
        // groups still matches. A null code becomes empty and fails.
        String normalized = enteredCode == null ? "" : enteredCode.replaceAll("[\\s-]", "")
                .toUpperCase(Locale.ROOT);
        // MessageDigest.isEqual gives a constant-time comparison of the two codes.
        if (!MessageDigest.isEqual(code(canonical).getBytes(StandardCharsets.US_ASCII),
                normalized.getBytes(StandardCharsets.US_ASCII))) {
            throw new SecurityException("Коды состава не совпадают");
        }
        return new JSONObject().put("user", viewedUser).put("anchor", anchor).put("head", head);
    }
}
