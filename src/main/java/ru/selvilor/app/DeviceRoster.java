/*
 * Validates and chains signed per-account device rosters, each listing the user's devices with
 * their Signal device ids and identity keys plus the revoked device ids. `canonical` checks a
 * roster document and renders it into a fixed signed string. `transition` checks one document
 * against the previous accepted state, or against a trust anchor for the first link, then verifies
 * the signatures and returns a trimmed state that carries the canonical string's SHA-256 hash.
 * `verifyChain` folds a list of `{document, proof}` entries through `transition`.
 * `requireMembers`, `bindDevices` and `identityMember` then accept only devices present in that
 * verified, unexpired state.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;

final class DeviceRoster {
    /**
     * Prepended to the canonical roster text before signing, so the signed bytes always begin with
     * this line and version marker.
     */
    static final String PREFIX = "MAYAK-DEVICE-ROSTER/1\n";
    /**
     * Prepended to the canonical text when a new controller accepts a handover, so a plain roster
     * signature can never be replayed as an acceptance signature.
     */
    static final String ACCEPT = "MAYAK-DEVICE-CONTROL-ACCEPT/1\n";
    /**
     * 2^53 − 1, the largest integer a double holds exactly; `number` compares against it as a
     * double, so every accepted value converts to long without loss.
     */
    private static final long MAX_INT = 9_007_199_254_740_991L;
    /**
     * Default verifier: decodes the base64 identity key and signature and checks the signature
     * over the message's UTF-8 bytes with libsignal; decode or parse failures surface as
     * exceptions that `signature` turns into false.
     */
    private static final Verifier SIGNAL = (identity, message, signature) ->
        new IdentityKey(Base64.getDecoder().decode(identity))
            .getPublicKey().verifySignature(
                message.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(signature));

    /**
     * Injection point for signature checking; overloads without a verifier pass SIGNAL.
     */
    interface Verifier { boolean verify(String identity, String message, String signature) throws Exception; }

    /**
     * Validates a roster document and returns PREFIX plus the WireJson encoding of a positional
     * array: version, user, sequence, previous, issued, expires, signer, controller, devices,
     * revoked. Devices pass through a TreeMap keyed by device_id and revoked ids through a
     * TreeSet, so input order never changes the signed text. Any violation throws
     * SecurityException.
     */
    static String canonical(JSONObject r) throws Exception {
        if (number(r.opt("version")) != 1 || !id(r.opt("user_id")) ||
            !id(r.opt("signer_device_id")) || !id(r.opt("controller_device_id"))) throw invalid("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0440\u0435\u0435\u0441\u0442\u0440 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
        long sequence = number(r.opt("sequence"));
        long issued = number(r.opt("issued_at"));
        long expires = number(r.opt("expires_at"));
        // The validity window must be positive and at most 86,400,000, which is one day if times
        // are milliseconds. `previous` is either empty, for a chain root, or 64 lowercase hex
        // characters, the shape `hash` produces.
        if (expires <= issued || expires - issued > 86_400_000L ||
            !(r.opt("previous") instanceof String prev) || !prev.matches("(?:[a-f0-9]{64})?"))
            throw invalid("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0441\u0440\u043e\u043a \u0438\u043b\u0438 \u043f\u0440\u0435\u0434\u0448\u0435\u0441\u0442\u0432\u0435\u043d\u043d\u0438\u043a");
        JSONArray source = r.getJSONArray("devices"), revokedSource = r.getJSONArray("revoked");
        // One to 127 devices, matching the 1..127 range allowed for Signal device ids; at most
        // 4096 revoked ids.
        if (source.length() < 1 || source.length() > 127 || revokedSource.length() > 4096)
            throw invalid("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0440\u0430\u0437\u043c\u0435\u0440 \u0440\u0435\u0435\u0441\u0442\u0440\u0430");
        TreeMap<String, JSONArray> devices = new TreeMap<>();
        Set<Integer> signalIds = new HashSet<>();
        TreeSet<String> revoked = new TreeSet<>();
        // Revoked ids are collected first so the device loop can reject any device that also
        // appears as revoked. A duplicate revoked id fails because `add` returns false.
        for (int i = 0; i < revokedSource.length(); i++) {
            Object value = revokedSource.get(i); if (!id(value) || !revoked.add((String) value))
                throw invalid("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043e\u0442\u0437\u044b\u0432 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject d = source.getJSONObject(i); Object did = d.opt("device_id");
            Object key = d.opt("identity_key"); long signal = number(d.opt("signal_device_id"));
            // Rejects a bad id, a Signal id outside 1..127, an identity key that is not 44 base64
            // characters with the pinned two-character lead, a revoked device, a reused Signal id,
            // or a repeated device_id. The int cast happens only after the range check.
            if (!id(did) || signal < 1 || signal > 127 || !(key instanceof String public_key) ||
                !public_key.matches("B[Q-Za-f][A-Za-z0-9+/]{42}") || revoked.contains((String) did) ||
                !signalIds.add((int) signal) || devices.containsKey((String) did))
                throw invalid("\u041a\u043e\u043d\u0444\u043b\u0438\u043a\u0442 \u0441\u043e\u0441\u0442\u0430\u0432\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
            // Each device is stored as the positional triple [device_id, signal_device_id,
            // identity_key] for the canonical output.
            devices.put((String) did, new JSONArray().put(did).put(signal).put(key));
        }
        // The controller must be one of the listed, non-revoked devices; `transition` relies on
        // this when it looks up the controller's key.
        if (!devices.containsKey(r.getString("controller_device_id")))
            throw invalid("\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0438\u0439 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440");
        JSONArray outputDevices = new JSONArray(), outputRevoked = new JSONArray();
        for (JSONArray device : devices.values()) outputDevices.put(device);
        for (String revokedId : revoked) outputRevoked.put(revokedId);
        return PREFIX + WireJson.encode(new JSONArray().put(1).put(r.getString("user_id"))
            .put(sequence).put(r.getString("previous")).put(issued).put(expires)
            .put(r.getString("signer_device_id")).put(r.getString("controller_device_id"))
            .put(outputDevices).put(outputRevoked));
    }

    /**
     * Public entry using the libsignal verifier; returns false rather than throwing on any
     * malformed input.
     */
    static boolean verifySignature(String identity, String message, Object signature) {
        return signature(identity, message, signature, SIGNAL);
    }

    /**
     * Returns false for a non-string or wrongly shaped signature and for any exception from the
     * verifier, so callers only have to branch on the boolean.
     */
    private static boolean signature(String identity, String message, Object signature, Verifier verifier) {
        if (!(signature instanceof String signed && signed.matches("[A-Za-z0-9+/]{86}==")))
            return false; // Only a 64-byte signature in padded base64 reaches the verifier.
        try { return verifier.verify(identity, message, signed); } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A non-string always fails; strings must be 1 to 128 characters from letters, digits and
     * `._:-`.
     */
    private static boolean id(Object value) {
        return value instanceof String id && id.matches("[a-zA-Z0-9._:-]{1,128}");
    }

    /**
     * Accepts only finite, whole, non-negative JSON numbers up to MAX_INT. For example, 3.0
     * returns 3, while 2.5, −1 and NaN throw. A non-Number, including a numeric string, also
     * throws.
     */
    private static long number(Object value) throws Exception {
        if (!(value instanceof Number raw)) throw invalid("\u041d\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0447\u0438\u0441\u043b\u043e \u0440\u0435\u0435\u0441\u0442\u0440\u0430");
        double text = raw.doubleValue();
        if (!Double.isFinite(text) || text != Math.rint(text) ||
            text < 0 || text > MAX_INT) throw invalid("\u041d\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0447\u0438\u0441\u043b\u043e \u0440\u0435\u0435\u0441\u0442\u0440\u0430");
        return raw.longValue();
    }

    private static SecurityException invalid(String text) { return new SecurityException(text); }

    /**
     * Deep copy via a JSON round trip, so later reads cannot be affected by callers mutating the
     * input objects.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; this is the value a
     * following document must quote in `previous`.
     */
    private static String hash(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(64);
        for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    /**
     * Linear search by device_id over an array of device objects; returns the first match, or null
     * if there is none.
     */
    private static JSONObject find(JSONArray array, String id) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (id.equals(item.getString("device_id"))) return item;
        }
        return null;
    }

    /**
     * Collects string ids into a set; duplicates collapse, and a non-string element throws.
     */
    private static Set<String> ids(JSONArray array) throws Exception {
        Set<String> output = new HashSet<>();
        for (int i = 0; i < array.length(); i++) output.add(array.getString(i));
        return output;
    }

    static JSONObject advance(JSONObject previousRaw, JSONObject documentRaw,
                              Object proofRaw, JSONObject anchorRaw, long now) throws Exception {
        return advance(previousRaw, documentRaw, proofRaw, anchorRaw, SIGNAL, now);
    }

    /**
     * Checks a single step against the current time; unlike chain replay, an expired document is
     * rejected here.
     */
    static JSONObject advance(JSONObject previousRaw, JSONObject documentRaw,
                              Object proofRaw, JSONObject anchorRaw,
                              Verifier verifier, long now) throws Exception {
        return transition(previousRaw, documentRaw, proofRaw, anchorRaw, verifier, now, false);
    }

    /**
     * Core step. previousRaw is null for the root, otherwise a state returned by an earlier call.
     * The order matters: canonical validation first, then the account and time window, then either
     * root-anchor or continuity checks, then the signer's signature, then the controller
     * acceptance, and finally the trimmed result.
     */
    private static JSONObject transition(JSONObject previousRaw, JSONObject documentRaw,
                                          Object proofRaw, JSONObject anchorRaw,
                                          Verifier verifier, long now,
                                          boolean allowHistoricalExpiry) throws Exception {
        // Validates `now` with the same numeric rules as document fields, then copies every input.
        number(now); JSONObject document = copy(documentRaw), anchor = copy(anchorRaw);
        JSONObject previous = previousRaw == null ? null : copy(previousRaw);
        // The proof may be a bare signature string or an object that can carry `signature` and
        // `acceptance`; anything else becomes an empty object, so the signature check fails.
        JSONObject supplied = proofRaw instanceof String s ? new JSONObject().put("signature", s) :
            proofRaw instanceof JSONObject o ? copy(o) : new JSONObject();
        // Running canonical first means the later getLong/getInt/getString reads see fields that
        // have already been type- and range-checked.
        String canonical = canonical(document);
        String user = document.getString("user_id"), signerId = document.getString("signer_device_id");
        String controller = document.getString("controller_device_id");
        JSONArray devices = document.getJSONArray("devices"), revoked = document.getJSONArray("revoked");
        if (!user.equals(anchor.getString("user_id"))) throw invalid("\u0420\u0435\u0435\u0441\u0442\u0440 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430");
        // issued_at may lead `now` by at most 120,000 to tolerate clock skew. Expiry is skipped
        // only during chain replay.
        if (document.getLong("issued_at") > now + 120_000 ||
            (!allowHistoricalExpiry && document.getLong("expires_at") <= now))
            throw invalid("\u0421\u0440\u043e\u043a \u0440\u0435\u0435\u0441\u0442\u0440\u0430 \u0438\u0441\u0442\u0451\u043a");
        JSONObject signer;
        // Root case: sequence 0, empty `previous`, and the anchor device must be both signer and
        // controller, with the same identity key and Signal id as the anchor.
        if (previous == null) {
            if (document.getLong("sequence") != 0 || !document.getString("previous").isEmpty() ||
                !signerId.equals(anchor.getString("device_id")) ||
                !controller.equals(anchor.getString("device_id")))
                throw invalid("\u041d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e \u043d\u0430\u0447\u0430\u043b\u043e \u0446\u0435\u043f\u043e\u0447\u043a\u0438");
            JSONObject self = find(devices, anchor.getString("device_id"));
            if (self == null || !self.getString("identity_key").equals(anchor.getString("identity_key")) ||
                self.getInt("signal_device_id") != number(anchor.opt("signal_device_id")))
                throw invalid("\u041f\u043e\u0434\u043c\u0435\u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043d\u043e\u0433\u043e \u043a\u043e\u0440\u043d\u044f");
            signer = self;
        } else {
            // Continuity: the sequence goes up by exactly one and `previous` quotes the prior
            // hash. For example, prior sequence 4 with hash H requires sequence 5 and previous H.
            // issued_at may not go backwards.
            if (!user.equals(previous.getString("user_id")) ||
                document.getLong("sequence") != previous.getLong("sequence") + 1 ||
                !document.getString("previous").equals(previous.getString("hash")) ||
                document.getLong("issued_at") < previous.getLong("issued_at"))
                throw invalid("\u041e\u0442\u043a\u0430\u0442 \u0438\u043b\u0438 \u0440\u0430\u0437\u0432\u0435\u0442\u0432\u043b\u0435\u043d\u0438\u0435 \u0440\u0435\u0435\u0441\u0442\u0440\u0430");
            // Only the controller named in the previous state may sign the next roster, and its
            // key is taken from the previous device list, not the new one.
            if (!signerId.equals(previous.getString("controller_device_id")))
                throw invalid("\u0422\u043e\u043b\u044c\u043a\u043e \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440 \u043c\u043e\u0436\u0435\u0442 \u043c\u0435\u043d\u044f\u0442\u044c \u0441\u043e\u0441\u0442\u0430\u0432");
            signer = find(previous.getJSONArray("devices"), signerId);
            if (signer == null) throw invalid("\u041f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u0442 \u043d\u0435 \u0438\u043c\u0435\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 \u043c\u0435\u043d\u044f\u0442\u044c \u0441\u043e\u0441\u0442\u0430\u0432");
            // The revocation set can only grow; every previously revoked id must still be listed.
            Set<String> current = ids(revoked);
            if (!current.containsAll(ids(previous.getJSONArray("revoked"))))
                throw invalid("\u041d\u0435\u043b\u044c\u0437\u044f \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u043e\u0442\u0437\u044b\u0432 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");
            JSONArray old = previous.getJSONArray("devices");
            // A surviving device keeps its identity key and Signal id. A device dropped from the
            // list must appear in the new revoked set.
            for (int i = 0; i < old.length(); i++) {
                JSONObject before = old.getJSONObject(i);
                JSONObject after = find(devices, before.getString("device_id"));
                if (after != null && (!after.getString("identity_key").equals(before.getString("identity_key")) ||
                    after.getInt("signal_device_id") != before.getInt("signal_device_id")))
                    throw invalid("\u041d\u0435\u043b\u044c\u0437\u044f \u043c\u0435\u043d\u044f\u0442\u044c \u043a\u043b\u044e\u0447 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0433\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");
                if (after == null && !current.contains(before.getString("device_id")))
                    throw invalid("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u0443\u0434\u0430\u043b\u0435\u043d\u043e \u0431\u0435\u0437 \u043e\u0442\u0437\u044b\u0432\u0430");
            }
        }
        // The signature is checked over the canonical text with the signer's key chosen above.
        if (!signature(signer.getString("identity_key"), canonical, supplied.opt("signature"), verifier))
            throw invalid("\u041f\u043e\u0434\u043f\u0438\u0441\u044c \u0440\u0435\u0435\u0441\u0442\u0440\u0430 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430");
        // When control moves to another device, that new controller must also sign ACCEPT plus the
        // canonical text. canonical guarantees the lookup finds it.
        if (previous != null && !controller.equals(previous.getString("controller_device_id")) &&
            !signature(find(devices, controller).getString("identity_key"), ACCEPT + canonical,
                supplied.opt("acceptance"), verifier))
            throw invalid("\u041d\u043e\u0432\u044b\u0439 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0443");
        // Devices are rebuilt as objects with only three fields; this is the shape `find`,
        // `requireMembers` and the next `transition` read.
        JSONArray outputDevices = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            outputDevices.put(new JSONObject().put("device_id", device.getString("device_id"))
                .put("signal_device_id", device.getInt("signal_device_id"))
                .put("identity_key", device.getString("identity_key")));
        }
        // Only the verified fields of the document are carried into the result.
        return new JSONObject().put("user_id", user).put("sequence", document.getLong("sequence"))
            .put("controller_device_id", controller).put("issued_at", document.getLong("issued_at"))
            .put("expires_at", document.getLong("expires_at")).put("hash", hash(canonical))
            .put("devices", outputDevices)
            .put("revoked", new JSONArray(revoked.toString()));
    }

    /**
     * Replays a chain with the libsignal verifier.
     */
    static JSONObject verifyChain(JSONObject previousRaw, JSONArray entries,
                                  JSONObject anchorRaw, long now) throws Exception {
        return verifyChain(previousRaw, entries, anchorRaw, SIGNAL, now);
    }

    /**
     * Starting from previousRaw, or from the anchor when it is null, applies each entry in order
     * and returns the final state. Any failing link aborts the whole chain.
     */
    static JSONObject verifyChain(JSONObject previousRaw, JSONArray entries,
                                  JSONObject anchorRaw, Verifier verifier, long now)
        throws Exception {
        // Bounds the chain to 1–256 entries before any work is done.
        if (entries == null || entries.length() == 0 || entries.length() > 256)
            throw invalid("\u041d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0434\u043b\u0438\u043d\u0430 \u0446\u0435\u043f\u043e\u0447\u043a\u0438");
        // The serialized size is capped at 2 * 1024 * 1024 characters, and the entries are
        // reparsed from that text so later mutation of the caller's array cannot affect replay.
        String raw = entries.toString();
        if (raw.length() > 2 * 1024 * 1024)
            throw invalid("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u0430\u044f \u0446\u0435\u043f\u043e\u0447\u043a\u0430");
        JSONArray parsed = new JSONArray(raw);
        JSONObject current = previousRaw == null ? null : copy(previousRaw);
        JSONObject anchor = copy(anchorRaw);
        // Intermediate entries may have expired; only the final roster must be current.
        for (int i = 0; i < parsed.length(); i++) {
            JSONObject entry = parsed.getJSONObject(i);
            current = transition(current, entry.getJSONObject("document"),
                entry.opt("proof"), anchor, verifier, now, true);
        }
        // Expiry is enforced once, on the final state only.
        if (current.getLong("expires_at") <= now)
            throw invalid("\u0421\u0440\u043e\u043a \u043a\u043e\u043d\u0435\u0447\u043d\u043e\u0433\u043e \u0440\u0435\u0435\u0441\u0442\u0440\u0430 \u0438\u0441\u0442\u0451\u043a");
        return current;
    }

    /** Requires the inbound list to hold exactly the devices of the verified roster:
     * the same count, and each one a distinct member with matching signed fields. */
    static JSONArray bindDevices(JSONObject verifiedRoster, JSONArray inbound, long now)
        throws Exception {
        // The equal count, together with the distinct-member check in requireMembers, makes the
        // inbound list cover the roster exactly.
        if (verifiedRoster == null || inbound == null ||
            inbound.length() != verifiedRoster.getJSONArray("devices").length())
            throw invalid("\u041d\u0435\u0442 \u0430\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u043e\u0433\u043e \u0441\u043e\u0441\u0442\u0430\u0432\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
        return requireMembers(verifiedRoster, inbound, now);
    }

    /** Checks that the roster has not expired and that every inbound device is a
     * distinct member of it with the same signal_device_id, identity_key and, when
     * given, user_id. Returns a copy of the inbound list. */
    static JSONArray requireMembers(JSONObject verifiedRoster, JSONArray inbound, long now)
        throws Exception {
        // Rejects a missing or expired roster or a null list before comparing anything.
        number(now);
        if (verifiedRoster == null || number(verifiedRoster.opt("expires_at")) <= now ||
            inbound == null)
            throw invalid("\u041d\u0435\u0442 \u0430\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u043e\u0433\u043e \u0441\u043e\u0441\u0442\u0430\u0432\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
        // Works on a reparsed copy and returns it, so the result is detached from the caller's
        // array.
        JSONArray copy = new JSONArray(inbound.toString());
        JSONArray signed = verifiedRoster.getJSONArray("devices");
        if (signed.length() == 0) throw invalid("\u041d\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u044b\u0445 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < copy.length(); i++) {
            JSONObject device = copy.getJSONObject(i); JSONObject trusted =
                find(signed, device.getString("device_id"));
            // Each inbound device must resolve to a roster member, appear only once, and match its
            // Signal id and identity key. user_id is compared only when the inbound device carries
            // one.
            if (trusted == null || !seen.add(device.getString("device_id")) ||
                number(device.opt("signal_device_id")) != trusted.getInt("signal_device_id") ||
                !device.getString("identity_key").equals(trusted.getString("identity_key")) ||
                device.has("user_id") && !device.getString("user_id")
                    .equals(verifiedRoster.getString("user_id")))
                throw invalid("\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442 \u0441 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u043d\u044b\u043c \u0441\u043e\u0441\u0442\u0430\u0432\u043e\u043c");
        }
        return copy;
    }

    /** Returns a copy of the single roster member with the given signal device id
     * and identity key, or fails. */
    static JSONObject identityMember(JSONObject verifiedRoster, String user,
                                     int signalDeviceId, String identityKey, long now)
        throws Exception {
        // optString keeps a roster without user_id from throwing here; the account mismatch error
        // is raised instead.
        if (verifiedRoster == null || !user.equals(verifiedRoster.optString("user_id")))
            throw invalid("\u0420\u0435\u0435\u0441\u0442\u0440 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430");
        JSONObject exact = null;
        JSONArray devices = verifiedRoster.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            // A device matches only when both the Signal id and the identity key agree.
            if (signalDeviceId != device.getInt("signal_device_id") ||
                !identityKey.equals(device.getString("identity_key"))) continue;
            // A second match throws instead of returning either one.
            if (exact != null) throw invalid("\u041f\u043e\u0432\u0442\u043e\u0440 Signal device ID");
            exact = device;
        }
        if (exact == null) throw invalid("\u041a\u043b\u044e\u0447 \u043d\u0435 \u0432\u0445\u043e\u0434\u0438\u0442 \u0432 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u044b\u0439 \u0441\u043e\u0441\u0442\u0430\u0432 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
        // Also checks roster expiry and the member's fields.
        requireMembers(verifiedRoster, new JSONArray().put(exact), now);
        // Returns a copy so callers cannot alter the roster's device object.
        return copy(exact);
    }
}
