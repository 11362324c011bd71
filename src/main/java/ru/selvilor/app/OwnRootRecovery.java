/*
 * Builds and checks a signed consent for replacing a user's own device-roster root with a fresh
 * roster that lists only the recovered local device. frame assembles the new sequence-0 roster and
 * the consent context from the client request and the server's authority record, and derives a
 * review code from them; review calls it with a new random reset id, and require calls it again
 * with the confirmed reset id and issue time and insists the result matches byte for byte.
 * canonical validates a consent context and serialises it into a fixed signed string, and verify
 * checks its time window, hands the roster to DeviceRoster.advance and checks the device's own
 * signature over that string.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OwnRootRecovery {
    private static SecurityException invalid(String message) {
        return new SecurityException(message);
    }
    /**
     * Accepts only strings of 1 to 128 letters, digits, dots, underscores, colons or hyphens;
     * non-strings fail, so a UUID string from review passes.
     */
    private static boolean id(Object value) {
        return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}");
    }
    /**
     * True only for finite integral numbers from 0 to 2^53-1, the range a JSON number keeps
     * exactly; 3.5, -1 and NaN all fail.
     */
    private static boolean safe(Object value) {
        return value instanceof Number n && Double.isFinite(n.doubleValue())
            && n.doubleValue() == n.longValue() && n.longValue() >= 0L
            && n.longValue() <= 9_007_199_254_740_991L;
    }
    /**
     * Matches two device records on id, identity key and a safe signal device id; either side null
     * gives false, and the safety checks run before getLong so an unsafe value cannot be compared.
     */
    private static boolean same(JSONObject left, JSONObject right) throws Exception {
        return left != null && right != null
            && Objects.equals(left.opt("device_id"), right.opt("device_id"))
            && Objects.equals(left.opt("identity_key"), right.opt("identity_key"))
            && safe(left.opt("signal_device_id"))
            && safe(right.opt("signal_device_id"))
            && left.getLong("signal_device_id") == right.getLong("signal_device_id");
    }

    /**
     * Returns the exact string the recovered device must sign, throwing SecurityException on any
     * malformed field, so callers can use it both as a validator and as the signed bytes.
     */
    static String canonical(JSONObject context) throws Exception {
        Object version = context.opt("version");
        String server = context.getString("server");
        String user = context.getString("user_id");
        // The issued_at ceiling is 2^53-1 minus 21,600,000, so the roster expiry issuedAt +
        // 21,600,000 checked below stays in the safe range; the consent itself must expire exactly
        // 600,000 after issue.
        if (!(context.opt("server") instanceof String) || !id(context.opt("user_id")) ||
            !safe(version) || ((Number) version).longValue() != 1L || !id(user) ||
            !id(context.opt("reset_id")) || !id(context.opt("recovery_id")) ||
            server.isEmpty() || server.length() > 2048 ||
            server.matches("(?s).*[\\x00-\\x1f\\x7f].*") ||
            !safe(context.opt("issued_at")) || context.getLong("issued_at") > 9_007_199_233_140_991L ||
            !safe(context.opt("expires_at")) ||
            context.getLong("expires_at") != context.getLong("issued_at") + 600_000L) {
            throw invalid("Неверное согласие на восстановление корня");
        }
        JSONObject recovery = context.getJSONObject("document"), device = context.getJSONObject("device");
        // The roster's canonical form is embedded in the signed string, so any change to the new
        // roster changes what must be signed.
        String recoveryDocument = DeviceRoster.canonical(recovery);
        DeviceSetup.context(server, user, device);
        JSONArray devices = recovery.getJSONArray("devices");
        long issuedAt = context.getLong("issued_at");
        // The new recovery roster must be an explicit, locally visible root reset.
        if (!user.equals(recovery.getString("user_id")) || recovery.getLong("sequence") != 0L ||
            !recovery.getString("previous").isEmpty() || recovery.getLong("issued_at") != issuedAt ||
            recovery.getLong("expires_at") != issuedAt + 21_600_000L || devices.length() != 1 ||
            !device.getString("device_id").equals(recovery.getString("signer_device_id")) ||
            !device.getString("device_id").equals(recovery.getString("controller_device_id")) ||
            !same(device, devices.getJSONObject(0))) {
            throw invalid("Новый состав не совпадает с локальным устройством");
        }
        // The previous key must be present even when its value is JSON null, which stands for no
        // known prior roster; a present object needs a safe sequence and a 64-character lowercase
        // hex hash.
        if (!context.has("previous")) throw invalid("Нет прежней версии состава");
        JSONObject previous = context.optJSONObject("previous");
        if (!context.isNull("previous") && (previous == null || !safe(previous.opt("sequence")) ||
            !(previous.opt("hash") instanceof String) || !previous.getString("hash").matches("[a-f0-9]{64}"))) {
            throw invalid("Неверная прежняя версия состава");
        }
        // Fields go into a positional array under a versioned prefix, so the order here is part of
        // the signed format and cannot be changed without breaking existing signatures.
        return "MAYAK-OWN-ROOT-RECOVERY/1\n" + WireJson.encode(new JSONArray()
            .put(1).put(server).put(user).put(context.getString("reset_id")).put(context.getString("recovery_id"))
            .put(new JSONArray().put(device.getString("device_id"))
                .put(device.getInt("signal_device_id")).put(device.getString("identity_key")))
            .put(previous == null ? JSONObject.NULL :
                new JSONArray().put(previous.getLong("sequence")).put(previous.getString("hash")))
            .put(issuedAt).put(context.getLong("expires_at")).put(recoveryDocument));
    }

    /**
     * Returns the anchor and the roster state that DeviceRoster.advance produces, after canonical,
     * the time window and the device signature all pass.
     */
    static JSONObject verify(JSONObject context, String identityKey, String signature, long now) throws Exception {
        String canonical = canonical(context);
        // With issued_at 1,000 the consent is accepted while now is below 601,000, and is refused
        // if now is below -119,000, the issue time allowing 120,000 of clock lead.
        if (now < 0L || now > 9_007_199_254_740_991L || context.getLong("expires_at") <= now ||
            context.getLong("issued_at") > now + 120_000L) {
            throw invalid("Согласие истекло");
        }
        // The recovered device becomes the anchor of the new root roster; its own
        // identity key must sign the canonical consent.
        JSONObject anchor = new JSONObject(context.getJSONObject("device").toString())
            .put("user_id", context.getString("user_id"));
        // The roster is advanced from no prior state, so it is installed as a fresh root rather
        // than chained to the previous one.
        JSONObject state = DeviceRoster.advance(null, context.getJSONObject("document"),
            identityKey, anchor, now);
        if (!DeviceRoster.verifySignature(anchor.getString("identity_key"), canonical, signature)) {
            throw invalid("Новый Signal-ключ не подтвердил замену корня");
        }
        return new JSONObject().put("anchor", anchor).put("state", state);
    }

    /**
     * Derives the new roster, consent context and review code from the request and authority; now
     * becomes both issue times, so require can rebuild identical output by passing the confirmed
     * issued_at.
     */
    private static JSONObject frame(JSONObject request, JSONObject authority,
                                    String resetId, long now) throws Exception {
        // Both inputs are deep-copied through their JSON text, so putting device into new objects
        // below never touches the caller's objects.
        request = new JSONObject(request.toString());
        authority = new JSONObject(authority.toString());
        JSONObject origin = request.getJSONObject("origin"),
            record = request.getJSONObject("record"),
            device = request.getJSONObject("device");
        String server = request.getString("server"), user = request.getString("user");
        // Recovery is only allowed from a recovery-phase origin with an empty record; the now
        // ceiling keeps now + 21,600,000 within the safe range.
        if (!"recovery".equals(origin.optString("phase")) || record.length() != 0 || !id(resetId) ||
            now < 0L || now > 9_007_199_233_140_991L) {
            throw invalid("Для нового корня нужен отдельный восстановленный профиль");
        }
        JSONObject review = DeviceSetup.review(server, user, device, record, origin, now);
        // A non-null completed value means a root was already prepared, so a second preparation is
        // refused.
        if (authority.has("completed") && !authority.isNull("completed")) {
            throw invalid("Корень уже подготовлен. Продолжите сохранённое восстановление");
        }
        DeviceSetup.context(server, user, authority.getJSONObject("device"));
        if (!id(authority.opt("recovery_id")) || !same(device, authority.getJSONObject("device"))) {
            throw invalid("Сервер вернул другое восстановленное устройство");
        }
        // The previous version must be present: either explicitly null or complete.
        if (!authority.has("previous")) throw invalid("Прежняя версия состава неполна");
        JSONObject previous = authority.optJSONObject("previous");
        // previous is an explicit null or an object whose sequence and hash equal those of its own
        // state; that prior roster is then passed to DeviceSetup.review as an anchor and state
        // pair.
        boolean noKnownPrevious = authority.isNull("previous");
        if (!noKnownPrevious) {
            if (previous == null) throw invalid("Прежняя версия состава неполна");
            JSONObject previousState = previous.getJSONObject("state");
            if (!safe(previous.opt("sequence")) || !safe(previousState.opt("sequence")) ||
                previous.getLong("sequence") != previousState.getLong("sequence") ||
                !Objects.equals(previous.opt("hash"), previousState.opt("hash"))) {
                throw invalid("Прежняя версия состава неполна");
            }
            DeviceSetup.review(server, user, device, new JSONObject()
                .put("anchor", previous.getJSONObject("anchor")).put("state", previousState),
                new JSONObject(), now);
        }
        // TreeSets sort and deduplicate, so the retired keys and revoked ids come out in a stable
        // order and the review code recomputed in require matches.
        TreeSet<String> revoked = new TreeSet<>(), closed = new TreeSet<>();
        JSONArray retired = PeerRootReset.validateRetired(request.getJSONArray("retired"));
        for (int i = 0; i < retired.length(); i++) closed.add(retired.getString(i));
        // Every device of the previous roster is revoked by id and retired by key, along with its
        // previously revoked ids and the old anchor's key.
        if (previous != null) {
            JSONObject previousState = previous.getJSONObject("state");
            JSONArray devices = previousState.getJSONArray("devices"),
                old = previousState.getJSONArray("revoked");
            for (int i = 0; i < old.length(); i++) revoked.add(old.getString(i));
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device1 = devices.getJSONObject(i);
                revoked.add(device1.getString("device_id"));
                closed.add(device1.getString("identity_key"));
            }
            closed.add(previous.getJSONObject("anchor").getString("identity_key"));
        }
        JSONArray retiredKeys = new JSONArray(), revokedIds = new JSONArray();
        for (String key : closed) retiredKeys.put(key);
        for (String id : revoked) revokedIds.put(id);
        PeerRootReset.validateRetired(retiredKeys);
        // The recovered device must bring an identity key that none of the retired roster keys
        // matches.
        if (closed.contains(device.getString("identity_key"))) {
            throw invalid("Для восстановления нужны новые локальные ключи");
        }
        JSONObject recovery = new JSONObject().put("version", 1).put("user_id", user)
            .put("sequence", 0).put("previous", "").put("issued_at", now)
            .put("expires_at", now + 21_600_000L)
            .put("signer_device_id", device.getString("device_id"))
            .put("controller_device_id", device.getString("device_id"))
            .put("devices", new JSONArray().put(device)).put("revoked", revokedIds);
        // canonical(context) below also runs every canonical check on this freshly built context,
        // so a bad previous hash from the authority fails here.
        JSONObject context = new JSONObject().put("version", 1).put("server", server)
            .put("user_id", user).put("reset_id", resetId)
            .put("recovery_id", authority.getString("recovery_id")).put("device", device)
            .put("previous", previous == null ? JSONObject.NULL : new JSONObject()
                .put("sequence", previous.getLong("sequence"))
                .put("hash", previous.getString("hash")))
            .put("issued_at", now).put("expires_at", now + 600_000L).put("document", recovery);
        // The code hashes the setup review code, the canonical consent and the retired keys
        // together, so a change to any of them yields a different code.
        String payload = "MAYAK-OWN-ROOT-REVIEW/1\n" + WireJson.encode(new JSONArray()
            .put(review.getString("code")).put(canonical(context)).put(retiredKeys));
        byte[] hash = MessageDigest.getInstance("SHA-256")
            .digest(payload.getBytes(StandardCharsets.UTF_8));
        StringBuilder code = new StringBuilder();
        // Masking with 0xff prints each signed byte as two lowercase hex digits, giving a
        // 64-character code.
        for (byte value : hash) code.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new JSONObject().put("context", context).put("retired", retiredKeys)
            .put("code", code.toString());
    }

    /**
     * A random UUID is used as the reset id, so each review call produces a new context and code.
     */
    static JSONObject review(JSONObject request, JSONObject authority) throws Exception {
        return frame(request, authority, UUID.randomUUID().toString(), request.getLong("now"));
    }

    /**
     * Rebuilds the frame from current inputs with the confirmed reset id and issue time, and
     * returns it only if the code, canonical consent and retired keys all equal the confirmed
     * ones.
     */
    static JSONObject require(JSONObject request, JSONObject authority, JSONObject confirmation) throws Exception {
        if (confirmation == null) throw invalid("Нет подтверждения восстановления");
        confirmation = new JSONObject(confirmation.toString());
        JSONObject context = confirmation.getJSONObject("context");
        long now = request.getLong("now");
        // The confirmation must still be in its window: with issued_at 5,000 and expires_at
        // 605,000, now must be below 605,000 and at least -115,000.
        if (!safe(request.opt("now")) || !safe(context.opt("issued_at")) ||
            !safe(context.opt("expires_at")) || context.getLong("expires_at") <= now ||
            context.getLong("issued_at") > now + 120_000L) {
            throw invalid("Подтверждение устарело");
        }
        JSONObject current = frame(request, authority, context.getString("reset_id"),
            context.getLong("issued_at"));
        // Retired arrays are compared by their JSON text, which works because frame always emits
        // them in sorted order.
        if (!current.getString("code").equals(confirmation.optString("code")) ||
            !canonical(current.getJSONObject("context")).equals(canonical(context)) ||
            !current.getJSONArray("retired").toString().equals(confirmation.getJSONArray("retired").toString())) {
            throw invalid("Настройка восстановления изменилась");
        }
        return current;
    }
}
