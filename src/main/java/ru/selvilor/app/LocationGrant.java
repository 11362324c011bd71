/*
 * Validates owner-signed location-sharing grants, the location samples sent under them, and a
 * replay checkpoint kept between samples. canonical checks each grant field and builds the
 * prefixed JSON array that is signed. verify adds participant, clock and trusted-device checks,
 * verifies the signature over that text, and returns the grant with its SHA-256 hash and a context
 * string derived from the hash. openLocation calls verify, binds a header and body to that result
 * and attaches the sample. advance takes openLocation's output with the prior checkpoint and
 * returns the next checkpoint. Times are treated as milliseconds, so 15 * 60 * 1000 is a 15-minute
 * cap.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;

/**
 * Verifies signed location grants against the owner's trusted devices and checks the location
 * samples and replay checkpoints that belong to them.
 */
final class LocationGrant {
    /**
     * Placed before the encoded field array, so the signature and hash cover it too.
     */
    private static final String PREFIX = "MAYAK-LOCATION-GRANT/1\n";
    /**
     * The order fixes the positions in the signed array and which keys verify keeps; reordering
     * changes every signature and hash.
     */
    private static final String[] FIELDS = {
            "version",
            "owner_user_id",
            "recipient_user_id",
            "session_id",
            "grant_id",
            "scope",
            "device_id",
            "signal_device_id",
            "identity_key",
            "issued_at",
            "starts_at",
            "access_until",
            "expires_at"
    };

    /**
     * Accepts 1 to 128 characters from letters, digits, dot, underscore, colon and hyphen;
     * non-strings fail.
     */
    private static boolean id(Object value) {
        return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}");
    }

    /**
     * Only lowercase hex is accepted, so an uppercase UUID is rejected.
     */
    private static boolean uuid(Object value) {
        return value instanceof String
                && ((String) value).matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /**
     * Accepts whole numbers from minimum up to 2^53 - 1, the largest integer a double holds
     * exactly; for example 1.5 fails the rint test, and NaN fails isFinite.
     */
    private static long integer(Object value, long minimum) throws Exception {
        if (!(value instanceof Number)) {
            throw new SecurityException("Неверное число разрешения");
        }
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < minimum || number > 9007199254740991d
                || number != Math.rint(number)) {
            throw new SecurityException("Неверное число разрешения");
        }
        return ((Number) value).longValue();
    }

    static String canonical(JSONObject grant) throws Exception {
        // Each timestamp must be a whole number of at least 1 before any relation between the
        // timestamps is checked.
        long issuedAt = integer(grant.opt("issued_at"), 1), startsAt = integer(grant.opt("starts_at"), 1), expiresAt = integer(grant.opt("expires_at"), 1), signalDevice = integer(grant.opt("signal_device_id"), 1);
        // access_until must be present, but it may be JSON null.
        Object accessUntil = grant.get("access_until");
        // issued_at may not precede starts_at, and expiry must fall within 15 minutes after issue:
        // issued 1,000,000 allows expires_at up to 1,900,000. A non-null access_until must exceed
        // starts_at and be no earlier than expires_at.
        if (integer(grant.opt("version"), 1) != 1
                || !id(grant.opt("owner_user_id")) || !id(grant.opt("recipient_user_id"))
                || grant.getString("owner_user_id").equals(grant.getString("recipient_user_id"))
                || !uuid(grant.opt("session_id")) || !uuid(grant.opt("grant_id"))
                || !Arrays.asList("point", "point-and-trail").contains(grant.optString("scope"))
                || !id(grant.opt("device_id")) || signalDevice > 127
                || !(grant.opt("identity_key") instanceof String)
                || !grant.getString("identity_key").matches("B[Q-Za-f][A-Za-z0-9+/]{42}")
                || startsAt > issuedAt || expiresAt <= issuedAt || expiresAt - issuedAt > 15 * 60 * 1000
                || (accessUntil != JSONObject.NULL
                && (integer(accessUntil, 1) <= startsAt || expiresAt > integer(accessUntil, 1)))) {
            throw new SecurityException("Неверное подписанное разрешение геопозиции");
        }
        // Values are taken in FIELDS order, so the signed text does not depend on the key order of
        // the incoming object.
        JSONArray values = new JSONArray();
        for (String field : FIELDS) values.put(grant.get(field));
        return PREFIX + WireJson.encode(values);
    }

    static JSONObject verify(JSONObject grant, String signature, String ownerUserId,
                             String recipientUserId, JSONArray currentDevices, long now) throws Exception {
        // Work on copies so every check below sees the same values.
        JSONObject stableGrant = new JSONObject(grant.toString());
        JSONArray stableDevices = new JSONArray(currentDevices.toString());
        String canonical = canonical(stableGrant);
        // Applies the same whole-number and range rule to the caller's clock.
        integer(now, 1);
        // issued_at may run up to 120,000 ms (2 minutes) ahead of now; the grant must already have
        // started and must not yet have expired.
        if (!ownerUserId.equals(stableGrant.getString("owner_user_id"))
                || !recipientUserId.equals(stableGrant.getString("recipient_user_id"))
                || stableGrant.getLong("issued_at") > now + 120_000
                || stableGrant.getLong("starts_at") > now
                || stableGrant.getLong("expires_at") <= now
                || (!stableGrant.isNull("access_until")
                && stableGrant.getLong("access_until") <= now)) {
            throw new SecurityException(
                    "Разрешение геопозиции истекло или относится к другому участнику");
        }
        boolean trustedDevice = false;
        // Matches the signing device by device id, Signal device id and identity key, all compared
        // with equals, so the values must agree exactly as parsed.
        for (int i = 0; i < stableDevices.length(); i++) {
            JSONObject device = stableDevices.getJSONObject(i);
            if (stableGrant.get("device_id").equals(device.opt("device_id"))
                    && stableGrant.get("signal_device_id").equals(device.opt("signal_device_id"))
                    && stableGrant.get("identity_key").equals(device.opt("identity_key"))) {
                trustedDevice = true;
            }
        }
        if (!trustedDevice) {
            throw new SecurityException("Разрешение подписано неподтверждённым устройством");
        }
        // 86 characters plus "==" decode to 64 bytes.
        if (signature == null || !signature.matches("[A-Za-z0-9+/]{86}==")) {
            throw new SecurityException("Подпись разрешения геопозиции не подтверждена");
        }
        IdentityKey key = new IdentityKey(Base64.getDecoder().decode(stableGrant.getString("identity_key")));
        // The signature is checked over the same canonical text that is hashed below, so hash and
        // context identify exactly what was signed.
        if (!key.getPublicKey().verifySignature(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Подпись разрешения геопозиции не подтверждена");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hash = new StringBuilder();
        // Masking with 255 keeps negative bytes to two lowercase hex digits, which gives a
        // 64-character hash.
        for (byte value : digest) hash.append(String.format(Locale.ROOT, "%02x", value & 255));
        JSONObject verifiedGrant = new JSONObject();
        // Only the listed fields are copied, so extra keys in the incoming grant are dropped.
        for (String field : FIELDS) verifiedGrant.put(field, stableGrant.get(field));
        return new JSONObject()
                .put("grant", verifiedGrant)
                .put("hash", hash.toString())
                .put("context", "location:" + hash + ":location");
    }

    private static double coordinate(Object value, double minimum, double maximum) throws Exception {
        if (!(value instanceof Number)) {
            throw new SecurityException("Неверный замер геопозиции");
        }
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < minimum || number > maximum) {
            throw new SecurityException("Неверный замер геопозиции");
        }
        return number;
    }

    /** Checks a decrypted location sample against its header and verified grant and returns both. */
    static JSONObject openLocation(JSONObject grant, String signature, String ownerUserId,
                                   String recipientUserId, JSONArray currentDevices, long now,
                                   JSONObject header, JSONObject body) throws Exception {
        // Work on copies so every check below sees the same values.
        JSONObject stableHeader = new JSONObject(header.toString());
        JSONObject stableBody = new JSONObject(body.toString());
        // The grant is fully verified before any header or body field is trusted.
        JSONObject verified = verify(grant, signature, ownerUserId, recipientUserId, currentDevices, now);
        JSONObject signed = verified.getJSONObject("grant");
        long issuedAt = integer(stableHeader.opt("issued_at"), 1);
        long expiresAt = integer(stableHeader.opt("expires_at"), 1);
        // The header must carry the verified context and the grant's participants and device. Its
        // lifetime must lie inside the grant's: issued no earlier than the grant and at most 2
        // minutes ahead of now, and expiring after now and after its own issue time but no later
        // than the grant.
        if (!verified.getString("context").equals(stableHeader.optString("context"))
                || !signed.getString("owner_user_id").equals(stableHeader.optString("sender_user_id"))
                || !signed.getString("recipient_user_id").equals(stableHeader.optString("recipient_user_id"))
                || !signed.getString("device_id").equals(stableHeader.optString("sender_e2ee_device_id"))
                || integer(stableHeader.opt("sender_signal_device_id"), 1) != signed.getInt("signal_device_id")
                || issuedAt < signed.getLong("issued_at")
                || issuedAt > now + 120_000
                || expiresAt <= now || expiresAt > signed.getLong("expires_at")
                || expiresAt <= issuedAt) {
            throw new SecurityException("Координаты не относятся к подписанному разрешению");
        }
        long locationAt = integer(stableBody.opt("location_at"), 1);
        // location_at must lie between starts_at and the header's issued_at plus 2 minutes, and
        // must fall before the grant expires.
        if (!signed.getString("grant_id").equals(stableBody.optString("grant_id"))
                || !signed.getString("session_id").equals(stableBody.optString("session_id"))
                || locationAt < signed.getLong("starts_at") || locationAt > issuedAt + 120_000
                || locationAt >= signed.getLong("expires_at")) {
            throw new SecurityException("Неверный замер геопозиции или сеанс");
        }
        // lat is limited to ±90 and lon to ±180; accuracy is capped at 100,000.
        JSONObject location = new JSONObject()
                .put("grant_id", signed.getString("grant_id"))
                .put("session_id", signed.getString("session_id"))
                .put("lat", coordinate(stableBody.opt("lat"), -90, 90))
                .put("lon", coordinate(stableBody.opt("lon"), -180, 180))
                .put("accuracy", coordinate(stableBody.opt("accuracy"), 0, 100000))
                .put("location_at", locationAt);
        // Each optional telemetry value is kept only if present. Bearing stays below 360, speed at
        // most 1000, and battery is a whole percentage from 0 to 100.
        for (String key : new String[]{"battery_percent", "speed_kmh", "bearing"}) {
            if (stableBody.has(key)) {
                double value = coordinate(stableBody.get(key), 0,
                        key.equals("battery_percent") ? 100 : key.equals("speed_kmh") ? 1000 : 359.999999999);
                if (key.equals("battery_percent") && value != Math.rint(value)) {
                    throw new SecurityException("Неверная телеметрия геопозиции");
                }
                location.put(key, value);
            }
        }
        if (stableBody.has("stationary_seconds")) {
            // 604,800 seconds is seven days; fractional values are rejected.
            double value = coordinate(stableBody.get("stationary_seconds"), 0, 604_800);
            if (value != Math.rint(value)) {
                throw new SecurityException("Некорректная длительность неподвижности");
            }
            location.put("stationary_seconds", value);
        }
        if (stableBody.has("charging")) {
            if (!(stableBody.get("charging") instanceof Boolean)) {
                throw new SecurityException("Неверное состояние зарядки");
            }
            location.put("charging", stableBody.get("charging"));
        }
        // getJSONArray throws when trail is missing, so every body must carry one, even an empty
        // one.
        JSONArray incoming = stableBody.getJSONArray("trail");
        JSONArray trail = new JSONArray();
        // A "point" grant allows no trail points at all; any other scope allows at most 1024.
        if (incoming.length() > 1024 || (signed.getString("scope").equals("point")
                && incoming.length() > 0)) {
            throw new SecurityException("Шлейф не разрешён или превышен лимит");
        }
        // Starting one below starts_at lets the first point fall exactly at starts_at.
        long lastAt = signed.getLong("starts_at") - 1;
        long lastOrder = 0;
        // Each point is [lon, lat, time, order]. Times must rise strictly and not pass
        // location_at, and order must not decrease. Example with starts_at 1000: times 1000 then
        // 1005 pass; a repeated 1005 is rejected.
        for (int index = 0; index < incoming.length(); index++) {
            JSONArray item = incoming.getJSONArray(index);
            if (item.length() != 4) throw new SecurityException("Неверная точка шлейфа");
            coordinate(item.get(0), -180, 180);
            coordinate(item.get(1), -90, 90);
            long itemAt = integer(item.get(2), 1);
            long order = integer(item.get(3), 0);
            if (itemAt < signed.getLong("starts_at") || itemAt <= lastAt || itemAt > locationAt
                    || order < lastOrder) {
                throw new SecurityException("Шлейф выходит за границы разрешения");
            }
            // Stores a copy of the point rather than the body's array.
            trail.put(new JSONArray(item.toString()));
            lastAt = itemAt;
            lastOrder = order;
        }
        location.put("trail", trail);
        // Adds the sample to the object verify just built and returns it.
        return verified.put("sample", location);
    }

    /**
     * Rejects stale and replayed locations or grants against the previous checkpoint and returns the
     * new checkpoint. The checkpoint keeps no trail.
     */
    static JSONObject advance(JSONObject previous, JSONObject verified, long now)
            throws Exception {
        JSONObject grant = verified.getJSONObject("grant");
        // Run only to re-validate the grant; a malformed grant throws and the text is discarded.
        canonical(grant);
        integer(now, 1);
        long locationAt = integer(verified.getJSONObject("sample").opt("location_at"), 1);
        long starts = grant.getLong("starts_at"), issued = grant.getLong("issued_at");
        String hash = verified.getString("hash"), context = verified.getString("context");
        // Repeats the clock checks on the grant and sample, and checks that context is still
        // derived from the hash as verify builds it.
        if (grant.getLong("expires_at") <= now || issued > now + 120_000
                || starts > now || locationAt < starts || locationAt >= grant.getLong("expires_at")
                || !hash.matches("[a-f0-9]{64}")
                || !context.equals("location:" + hash + ":location")) {
            throw new SecurityException("Неверная контрольная точка геопозиции");
        }
        // Works on a copy, so the caller's checkpoint is never altered.
        JSONObject old = previous == null ? null : new JSONObject(previous.toString());
        if (old != null) {
            // A stored checkpoint must be well formed and belong to the same owner and recipient.
            // Its retain_until must be at least 17 minutes after its issue time, the 15-minute
            // lifetime cap plus the 2-minute allowance.
            if (integer(old.opt("version"), 1) != 1
                    || !grant.getString("owner_user_id").equals(old.opt("owner"))
                    || !grant.getString("recipient_user_id").equals(old.opt("recipient"))
                    || !uuid(old.opt("session")) || integer(old.opt("starts"), 1) > integer(old.opt("issued"), 1)
                    || integer(old.opt("at"), 1) < old.getLong("starts")
                    || integer(old.opt("retain_until"), 1)
                    < old.getLong("issued") + 17 * 60_000L
                    || !old.getString("hash").matches("[a-f0-9]{64}")
                    || !old.getString("context").equals("location:" + old.getString("hash") + ":location")) {
                throw new SecurityException("Повреждена контрольная точка геопозиции");
            }
            // Once the retention time has passed, the old checkpoint is ignored and the sample is
            // judged as if none existed.
            if (now > old.getLong("retain_until")) old = null;
        }
        if (old != null) {
            // A grant start must not move back; an equal start must keep its session, and a
            // session must keep its start. Issue time must not move back; an equal issue time must
            // carry the same hash. Example: with an old checkpoint of starts 1000, issued 2000 and
            // at 2500, the same grant at 2600 passes, while a location_at of 2400 is rejected.
            if (starts < old.getLong("starts")
                    || (starts == old.getLong("starts")
                    && !grant.getString("session_id").equals(old.getString("session")))
                    || (grant.getString("session_id").equals(old.getString("session"))
                    && starts != old.getLong("starts"))
                    || issued < old.getLong("issued")
                    || (issued == old.getLong("issued")
                    && !hash.equals(old.getString("hash")))
                    || locationAt < old.getLong("at")) {
                throw new SecurityException(
                        "Получена прежняя геопозиция или прежнее разрешение");
            }
        }
        // The checkpoint is kept for at least 17 minutes after the grant was issued.
        long retainUntil = Math.max(old == null ? 0 : old.getLong("retain_until"),
                issued + 1_020_000L);
        return new JSONObject()
                .put("version", 1)
                .put("owner", grant.getString("owner_user_id"))
                .put("recipient", grant.getString("recipient_user_id"))
                .put("session", grant.getString("session_id"))
                .put("starts", starts)
                .put("issued", issued)
                .put("at", locationAt)
                .put("hash", hash)
                .put("context", context)
                .put("retain_until", retainUntil);
    }
}
