/*
 * Validates a device's local setup profile and its stored roster parts (anchor, state, pending
 * operation), and derives setup decisions from them. context builds a normalized identity from
 * server, user and device, and check validates the profile and stored parts against it. review
 * reports flags plus a SHA-256 code over a fixed-order payload that expires after ten minutes.
 * requireReview recomputes that code from current data, so choosePrimary proceeds only after a
 * matching, unexpired review. requireInitialization, provision and activate each rerun context and
 * check before applying their own phase rules, and every rejection is a SecurityException carrying
 * a user-facing message.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validation of the local device setup profile against the stored roster state. */
final class DeviceSetup {
    /**
     * Every rejection in this class goes through here; SecurityException is unchecked, so it also
     * escapes callers that only expect their declared Exception.
     */
    private static SecurityException invalid(String reason) { return new SecurityException(reason); }

    /**
     * Deep copy made by serializing and reparsing, so review can work without touching the
     * caller's objects; null becomes an empty object, which later reads treat as no phase and no
     * stored parts.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    /**
     * Accepts only strings of 1 to 128 letters, digits, dots, underscores, colons or hyphens;
     * non-strings, including JSONObject.NULL, fail.
     */
    private static boolean id(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}"); }
    /**
     * Requires exactly 44 characters: a leading B, a second character in Q–Z or a–f, then 42
     * base64-alphabet characters with no padding.
     */
    private static boolean key(Object value) { return value instanceof String && ((String) value).matches("B[Q-Za-f][A-Za-z0-9+/]{42}"); }
    /**
     * Accepts only integral values from 0 to 2^53-1, the range a double holds exactly; 3.0 passes,
     * while 3.5 fails because its double value differs from its truncated long value 3.
     */
    private static boolean number(Object value) {
        return value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()
            && ((Number) value).longValue() >= 0 && ((Number) value).longValue() <= (1L << 53) - 1;
    }
    /**
     * Numbers compare by long value only when both pass number, so Integer 1 equals Long 1 (which
     * Objects.equals would reject), while a negative or fractional number never equals anything.
     */
    private static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return number(a) && number(b) && ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }
    /**
     * A null a yields false, which lets callers pass an unfound lookup result directly; b must not
     * be null. The signal id is compared numerically, the other two fields exactly.
     */
    private static boolean same(JSONObject a, JSONObject b) {
        return a != null && Objects.equals(a.opt("device_id"), b.opt("device_id"))
            && equal(a.opt("signal_device_id"), b.opt("signal_device_id"))
            && Objects.equals(a.opt("identity_key"), b.opt("identity_key"));
    }

    /**
     * Validates the stored state header and reduces it to a fixed-order array for hashing. The
     * validity window must be positive and at most 24 hours: issued 1000 with expires 86_401_000
     * passes, while 86_401_001 fails.
     */
    private static JSONArray stateWire(JSONObject state, String user) throws Exception {
        if (!user.equals(state.opt("user_id")) || !number(state.opt("sequence"))
            || !number(state.opt("issued_at")) || !number(state.opt("expires_at"))
            || state.getLong("expires_at") <= state.getLong("issued_at")
            || state.getLong("expires_at") - state.getLong("issued_at") > 86_400_000L
            || !(state.opt("hash") instanceof String) || !state.getString("hash").matches("[a-f0-9]{64}")
            || !id(state.opt("controller_device_id"))) {
            throw invalid("Неверный сохранённый состав");
        }
        // The result is unused, so this call only runs DeviceRoster.canonical over a copy with
        // version, previous and signer filled in; the stored state itself is left unchanged.
        DeviceRoster.canonical(copy(state).put("version", 1).put("previous", "")
            .put("signer_device_id", state.getString("controller_device_id")));
        // Sorting by device_id makes the wire form independent of input order; a duplicate
        // device_id keeps the entry that appears last.
        TreeMap<String, JSONArray> devicesById = new TreeMap<>();
        JSONArray inputDevices = state.getJSONArray("devices");
        JSONArray inputRevoked = state.getJSONArray("revoked");
        JSONArray devices = new JSONArray();
        JSONArray revoked = new JSONArray();
        // Revoked ids are sorted and deduplicated for the same order-independence.
        TreeSet<String> revokedSet = new TreeSet<>();
        for (int index = 0; index < inputDevices.length(); index++) {
            JSONObject device = inputDevices.getJSONObject(index);
            devicesById.put(device.getString("device_id"), new JSONArray()
                .put(device.getString("device_id"))
                .put(device.getInt("signal_device_id"))
                .put(device.getString("identity_key")));
        }
        for (JSONArray device : (Collection<JSONArray>) devicesById.values()) devices.put(device);
        for (int index = 0; index < inputRevoked.length(); index++) {
            revokedSet.add(inputRevoked.getString(index));
        }
        for (String revokedId : revokedSet) revoked.put(revokedId);
        // The array order defines the hash input, so any reordering changes every derived code.
        return new JSONArray().put(user).put(state.getLong("sequence"))
            .put(state.getString("controller_device_id")).put(state.getLong("issued_at"))
            .put(state.getLong("expires_at")).put(state.getString("hash"))
            .put(devices).put(revoked);
    }

    /**
     * The operation kind must be one of five names, and the document must belong to this user.
     * base_hash must be either empty or 64 lowercase hex characters.
     */
    private static JSONArray pendingWire(JSONObject pending, String user) throws Exception {
        JSONObject operation = pending.optJSONObject("operation");
        JSONObject document = pending.optJSONObject("document");
        if (operation == null || !Arrays.asList("initialize", "renew", "revoke", "add", "handoff")
            .contains(operation.opt("kind")) || document == null || !user.equals(document.opt("user_id"))
            || !(pending.opt("base_hash") instanceof String)
            || !pending.getString("base_hash").matches("(?:[a-f0-9]{64})?")) {
            throw invalid("Неверная сохранённая операция");
        }
        // The proof is either a bare signature string or an object holding a signature and an
        // optional acceptance; a missing or null acceptance becomes the empty string.
        Object proofValue = pending.opt("proof");
        JSONObject proof = pending.optJSONObject("proof");
        if (!(proofValue instanceof String)) proofValue = proof == null ? null : proof.opt("signature");
        Object acceptance = proof == null ? "" : proof.opt("acceptance");
        if (acceptance == null) acceptance = "";
        // A signature must be 86 base64 characters followed by "==" (88 in all); a non-empty
        // acceptance must have the same shape.
        if (!(proofValue instanceof String) || !((String) proofValue).matches("[A-Za-z0-9+/]{86}==")
            || !(acceptance instanceof String) || (!((String) acceptance).isEmpty()
            && !((String) acceptance).matches("[A-Za-z0-9+/]{86}=="))) {
            throw invalid("Неверная подпись сохранённой операции");
        }
        // Wire form: kind, base hash, canonical document, then [signature, acceptance].
        return new JSONArray().put(operation.getString("kind")).put(pending.getString("base_hash"))
            .put(DeviceRoster.canonical(document)).put(new JSONArray().put(proofValue).put(acceptance));
    }

    /** Builds the validated profile-bound identity of this device. */
    static JSONObject context(String server, String user, JSONObject device) throws Exception {
        // The server string must be 1 to 2048 characters with no control characters; the signal
        // device id must lie in 1..127.
        if (server == null || server.isEmpty() || server.length() > 2048
            || server.matches("(?s).*[\\x00-\\x1f\\x7f].*") || !id(user) || !id(device.opt("device_id"))
            || !key(device.opt("identity_key")) || !number(device.opt("signal_device_id"))
            || device.getLong("signal_device_id") < 1 || device.getLong("signal_device_id") > 127) {
            throw invalid("Неверный локальный профиль настройки");
        }
        // Every later step compares against or extends this version-1 identity object.
        return new JSONObject()
            .put("version", 1)
            .put("server", server)
            .put("user", user)
            .put("device_id", device.getString("device_id"))
            .put("signal_device_id", device.getInt("signal_device_id"))
            .put("identity_key", device.getString("identity_key"));
    }

    /**
     * An empty profile skips the profile checks entirely. Otherwise the profile needs version 1, a
     * known phase, and the same six identity fields as the context.
     */
    private static void check(JSONObject context, JSONObject profile, JSONObject stored) throws Exception {
        if (profile.length() > 0) {
            if (!equal(profile.opt("version"), 1) || !Arrays.asList("primary-intent", "pairing",
                    "recovery", "active-primary", "active-secondary").contains(profile.optString("phase"))) {
                throw invalid("Неверный способ привязки");
            }
            for (String field : new String[] { "version", "server", "user", "device_id",
                    "signal_device_id", "identity_key" }) {
                if (!equal(context.get(field), profile.opt(field))) {
                    throw invalid("Способ привязки относится к другому профилю или серверу");
                }
            }
        }
        // A key that is present must hold an object; for example "state": "x" is rejected here
        // rather than later being treated as absent.
        for (String field : new String[] { "anchor", "state", "pending" }) {
            if (stored.has(field) && stored.optJSONObject(field) == null) {
                throw invalid("Повреждена локальная настройка состава");
            }
        }
        JSONObject anchor = stored.optJSONObject("anchor");
        if (anchor != null && (!context.getString("user").equals(anchor.optString("user_id"))
                || !id(anchor.opt("device_id")) || !key(anchor.opt("identity_key"))
                || !number(anchor.opt("signal_device_id"))
                || anchor.getLong("signal_device_id") < 1 || anchor.getLong("signal_device_id") > 127)) {
            throw invalid("Неверный подтверждённый корень");
        }
        // A state or a pending operation is accepted only alongside an anchor.
        if (stored.has("state")) {
            if (anchor == null) throw invalid("Нет подтверждённого корня");
            stateWire(stored.getJSONObject("state"), context.getString("user"));
        }
        if (stored.has("pending")) {
            if (anchor == null) throw invalid("Нет корня сохранённой операции");
            pendingWire(stored.getJSONObject("pending"), context.getString("user"));
        }
    }

    /**
     * Example: phase "pairing" always yields false. With phase empty or primary-intent, any anchor
     * must be this device, a state is allowed only under primary-intent when this device is its
     * controller, and any pending operation must be an initialize operation.
     */
    private static boolean mayInitialize(JSONObject context, JSONObject profile, JSONObject stored) throws Exception {
        JSONObject anchor = stored.optJSONObject("anchor");
        JSONObject state = stored.optJSONObject("state");
        JSONObject pending = stored.optJSONObject("pending");
        String phase = profile.optString("phase");
        return (phase.isEmpty() || phase.equals("primary-intent"))
            && (anchor == null || same(anchor, context))
            && (state == null || phase.equals("primary-intent")
                && context.getString("device_id").equals(state.optString("controller_device_id")))
            && (pending == null || pending.optJSONObject("operation") != null
                && pending.getJSONObject("operation").optString("kind").equals("initialize"));
    }

    /**
     * Signal-device number and identity key must resolve to exactly the profile
     * device in the authenticated active state.
     */
    private static JSONObject member(JSONObject context, JSONObject stored, long now) throws Exception {
        // Requires an anchor, no pending operation, and a state for this user whose expires_at is
        // strictly after now.
        JSONObject state = stored.optJSONObject("state");
        if (stored.optJSONObject("anchor") == null || stored.has("pending") || state == null
                || !context.getString("user").equals(state.optString("user_id"))
                || !number(state.opt("expires_at")) || state.getLong("expires_at") <= now
                || !id(state.opt("controller_device_id"))) {
            throw invalid("Нет актуального подтверждённого состава");
        }
        // The lookup goes by signal id and identity key; same then also requires the matched
        // device_id, and it rejects a null match.
        JSONObject match = DeviceRoster.identityMember(state, context.getString("user"),
            context.getInt("signal_device_id"), context.getString("identity_key"), now);
        if (!same(match, context)) {
            throw invalid("Локальный ключ не входит в подтверждённый состав");
        }
        return state;
    }

    /**
     * The payload includes the phase and the expiration, so a code is bound to both as well as to
     * the identity and all stored parts.
     */
    private static String code(JSONObject context, JSONObject profile, JSONObject stored, long expiration) throws Exception {
        JSONObject anchor = stored.optJSONObject("anchor");
        JSONObject state = stored.optJSONObject("state");
        JSONObject pending = stored.optJSONObject("pending");
        JSONArray payload = new JSONArray().put(1).put(context.getString("server")).put(context.getString("user"))
            .put(context.getString("device_id")).put(context.getInt("signal_device_id"))
            .put(context.getString("identity_key")).put(profile.optString("phase"))
            .put(anchor == null ? JSONObject.NULL : new JSONArray()
                .put(anchor.getString("user_id")).put(anchor.getString("device_id"))
                .put(anchor.getInt("signal_device_id")).put(anchor.getString("identity_key")))
            .put(state == null ? JSONObject.NULL : stateWire(state, context.getString("user")))
            .put(pending == null ? JSONObject.NULL : pendingWire(pending, context.getString("user")))
            .put(expiration);
        // The fixed prefix line keeps this digest distinct from hashes of the same encoding made
        // for other purposes.
        String transcript = "MAYAK-DEVICE-SETUP/1\n" + WireJson.encode(payload);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(transcript.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        // Output is 64 lowercase hex characters, two per digest byte.
        for (byte b : digest) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    /** Review snapshot computed on copies of the stored data; valid for ten minutes. */
    static JSONObject review(String server, String user, JSONObject device, JSONObject stored,
            JSONObject profile, long now) throws Exception {
        // Nulls are rejected here because copy would otherwise turn them into empty objects.
        if (stored == null || profile == null) throw invalid("Повреждена локальная настройка устройства");
        JSONObject context = context(server, user, device);
        JSONObject storedCopy = copy(stored);
        JSONObject profileCopy = copy(profile);
        // Structural validation runs before the time check, so a malformed profile is reported
        // first.
        check(context, profileCopy, storedCopy);
        if (now < 0 || now > 9007199254140991L) throw invalid("Неверное время настройки");
        boolean activate;
        // Any exception from member, whatever its cause, is recorded only as can_activate false.
        try { member(context, storedCopy, now); activate = true; } catch (Exception ignored) { activate = false; }
        // A missing phase is reported as "unclassified", yet code hashes optString's default "",
        // so the reported phase and the hashed phase can differ.
        long expiration = now + 600_000L;
        return context
            .put("phase", profileCopy.optString("phase", "unclassified"))
            .put("can_initialize", mayInitialize(context, profileCopy, storedCopy))
            .put("can_activate", activate)
            .put("expires_at", expiration)
            .put("code", code(context, profileCopy, storedCopy, expiration));
    }

    /** Requires an unexpired review that matches the current profile and stored state. */
    static void requireReview(String server, String user, JSONObject device, JSONObject stored,
            JSONObject profile, JSONObject expected, long now) throws Exception {
        // This works on the caller's objects rather than copies. The code is recomputed at the
        // expected expires_at, so any change to stored data, phase or identity yields a different
        // hash.
        JSONObject current = context(server, user, device);
        check(current, profile, stored);
        // The expiration must be after now and no more than ten minutes ahead.
        if (expected == null || now < 0 || now > 9007199254140991L || !number(expected.opt("expires_at"))
                || expected.getLong("expires_at") <= now
                || expected.getLong("expires_at") > now + 600_000L
                || !code(current, profile, stored, expected.getLong("expires_at"))
                    .equals(expected.optString("code"))) {
            throw invalid("Настройка изменилась или устарела. Откройте её заново");
        }
        // The identity fields are also compared directly against the review snapshot.
        for (String field : new String[] { "version", "server", "user", "device_id",
                "signal_device_id", "identity_key" }) {
            if (!equal(current.get(field), expected.opt(field))) {
                throw invalid("Настройка другого профиля");
            }
        }
    }

    /**
     * Only after a matching review and a true mayInitialize does this return the context marked
     * primary-intent.
     */
    static JSONObject choosePrimary(String server, String user, JSONObject device,
            JSONObject stored, JSONObject profile, JSONObject review, long now) throws Exception {
        requireReview(server, user, device, stored, profile, review, now);
        JSONObject context = context(server, user, device);
        if (!mayInitialize(context, profile, stored)) {
            throw invalid("Это устройство привязывается к существующему корню. Подтвердите основной телефон");
        }
        return context.put("phase", "primary-intent");
    }

    /** Requires an explicit primary choice and no stored state before initialization. */
    static void requireInitialization(String server, String user, JSONObject device,
            JSONObject stored, JSONObject profile) throws Exception {
        // Stricter than mayInitialize: the profile must already say primary-intent, and a stored
        // state is refused even when this device controls it.
        JSONObject context = context(server, user, device);
        check(context, profile, stored);
        if (!profile.optString("phase").equals("primary-intent") || !mayInitialize(context, profile, stored)
            || stored.has("state")) {
            throw invalid("Сначала явно выберите основное устройство в настройке защиты");
        }
    }

    /** Non-primary role intent for a device without any stored roster data. */
    static JSONObject provision(String server, String user, JSONObject device,
            JSONObject stored, JSONObject profile, String phase) throws Exception {
        // Only pairing or recovery is allowed, with no stored anchor, state or pending operation.
        // An existing profile phase must itself be pairing or recovery, so switching between those
        // two is allowed.
        JSONObject context = context(server, user, device);
        check(context, profile, stored);
        if (!Arrays.asList("pairing", "recovery").contains(phase) || stored.has("anchor")
                || stored.has("state") || stored.has("pending")
                || (profile.has("phase") && !Arrays.asList("pairing", "recovery")
                    .contains(profile.getString("phase")))) {
            throw invalid("Основное или подтверждённое устройство нельзя заново привязать как новое");
        }
        return context.put("phase", phase);
    }

    static JSONObject activate(String server, String user, JSONObject device,
            JSONObject stored, JSONObject profile, long now) throws Exception {
        JSONObject context = context(server, user, device);
        check(context, profile, stored);
        // Here the upper bound is exactly 2^53-1.
        if (now < 0 || now > (1L << 53) - 1) throw invalid("Неверное время настройки");
        // member throws unless this device is in the current, unexpired state.
        JSONObject state = member(context, stored, now);
        // A device that chose primary must be both the anchor and the state's controller.
        if (profile.optString("phase").equals("primary-intent")
                && (!same(stored.getJSONObject("anchor"), context)
                    || !context.getString("device_id").equals(state.getString("controller_device_id")))) {
            throw invalid("Подмена выбранного основного устройства");
        }
        // The active phase follows solely from whether this device is the controller.
        return context.put("phase", context.getString("device_id").equals(state.getString("controller_device_id"))
            ? "active-primary" : "active-secondary");
    }

}
