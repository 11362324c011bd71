/*
 * Finishes a pairing approval that was saved earlier, taking it from the approval phase through
 * roster publication to completion. resume first checks that the stored intent belongs to this
 * user and approving device and that its QR data and Ed25519-style Signal signature still verify;
 * in the approval phase it sends the stored signature to the server and advances the saved phase
 * to roster. It then drives roster changes through the Publish callback until the roster lists the
 * new device with the same keys, has no pending change and is not expired, and finally replaces
 * the stored intent with an empty object. authority reloads the roster from the Store before each
 * step and checks that this device is still its controller.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;

/**
 * Resumes only a persisted pairing approval. The stored approval payload and
 * signature are verified and reused verbatim.
 */
final class PairingApproval {
    /**
     * Persistence for the saved intent and roster; replace receives both the intent as read and
     * its successor.
     */
    interface Store {
        JSONObject intent() throws Exception;
        void replace(JSONObject previous, JSONObject next) throws Exception;
        JSONObject roster() throws Exception;
    }

    interface Post { JSONObject send(String path, JSONObject body) throws Exception; }
    interface Publish { void run(JSONObject envelope) throws Exception; }

    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * Compares the listed keys with get, so a key missing from either object throws instead of
     * comparing as equal.
     */
    private static boolean same(JSONObject a, JSONObject b, String... keys) throws Exception {
        if (a == null || b == null) return false;
        for (String key : keys) if (!a.get(key).equals(b.get(key))) return false;
        return true;
    }

    /**
     * Returns the roster entry with the given device id, or null when the device is not listed.
     */
    private static JSONObject find(JSONObject state, String deviceId) throws Exception {
        JSONArray devices = state.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (deviceId.equals(devices.getJSONObject(i).getString("device_id")))
                return devices.getJSONObject(i);
        }
        return null;
    }

    /**
     * Reloads the roster on every call because publish callbacks may change it; the stored anchor
     * must still match the intent's, and this device must be both controller and listed with
     * unchanged keys.
     */
    private static JSONObject authority(Store store, JSONObject intent, JSONObject device,
                                        DeviceRosterClient.Active active) throws Exception {
        active.check();
        JSONObject current = store.roster();
        JSONObject state = current.getJSONObject("state");
        if (!same(current.optJSONObject("anchor"), intent.optJSONObject("anchor"), "user_id",
            "device_id", "signal_device_id", "identity_key")
            || !device.getString("device_id").equals(state.getString("controller_device_id"))
            || !same(find(state, device.getString("device_id")), device, "device_id", "signal_device_id",
            "identity_key"))
            throw new SecurityException("Привязку должен продолжить действующий контроллер");
        return current;
    }

    static JSONObject resume(String userId, JSONObject device, Store store, Post post, Publish publish,
                             DeviceRosterClient.Active active, LongSupplier now) throws Exception {
        active.check();
        // Working on a copy keeps the intent as read intact for the replace calls below.
        JSONObject intent = copy(store.intent());
        JSONObject pending = intent.getJSONObject("pending");
        PairingQr.verify(userId, intent.getString("qr"), pending);
        if (intent.getInt("version") != 1 || !userId.equals(intent.getString("user"))
            || !device.getString("device_id").equals(intent.getString("approver"))
            || !device.getString("identity_key").equals(intent.getString("identity"))
            || !Arrays.asList(new String[]{"approval", "roster"}).contains(intent.getString("phase")))
            throw new SecurityException("Сохранённая привязка другого устройства");
        String payload = PairingQr.approvalPayload(pending);
        // The approval payload is recomputed from pending and must equal the saved text, and the
        // saved signature must verify over it under the approver's identity key.
        if (!payload.equals(pending.getString("approval_payload"))
            || !new IdentityKey(Base64.getDecoder()
            .decode(intent.getString("identity"))).getPublicKey().verifySignature(
            payload.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(intent.getString("signature"))))
            throw new SecurityException("Подпись сохранённой привязки повреждена");
        JSONObject session = new JSONObject();
        for (String key : new String[]{"device_id", "signal_device_id", "identity_key"})
            session.put(key, pending.get(key));
        authority(store, intent, device, active);
        // Only the approval phase contacts the server; once the phase is saved as roster, a later
        // resume skips straight to roster publication.
        if ("approval".equals(intent.getString("phase"))) {
            JSONObject response = post.send("/e2ee/provisioning/approve",
                new JSONObject().put("session_id", pending.getString("id"))
                    .put("approver_device_id", intent.getString("approver"))
                    .put("signature", intent.getString("signature")));
            authority(store, intent, device, active);
            if (!response.optBoolean("ok") || !session.getString("device_id").equals(response.optString("device_id"))
                || !response.optBoolean("needs_roster_publication"))
                throw new SecurityException("Сервер не подтвердил привязку для подписанного состава");
            JSONObject next = copy(intent).put("phase", "roster");
            store.replace(intent, next);
            active.check();
            intent = next;
        }
        JSONObject state = authority(store, intent, device, active);
        JSONObject add = new JSONObject().put("kind", "add").put("device", session);
        // A pending roster change is resumed only if it adds this same device; any other pending
        // change blocks pairing.
        if (state.has("pending")) {
            JSONObject operation = state.getJSONObject("pending").getJSONObject("operation");
            if (!"add".equals(operation.optString("kind"))
                || !same(operation.optJSONObject("device"), session, "device_id", "signal_device_id",
                "identity_key")) throw new SecurityException("Сначала завершите другое изменение состава");
            publish.run(new JSONObject().put("kind", "resume"));
        }
        // The device is added only if absent; if present it must carry the keys the approval
        // signed.
        JSONObject effective = find(authority(store, intent, device, active).getJSONObject("state"),
            session.getString("device_id"));
        if (effective != null && !same(effective, session, "device_id", "signal_device_id", "identity_key"))
            throw new SecurityException("Ключ добавляемого устройства изменился");
        if (effective == null) publish.run(add);
        // An expired roster is renewed so the final check below can see an unexpired roster that
        // includes the device.
        if (authority(store, intent, device, active).getJSONObject("state").getLong("expires_at")
            <= now.getAsLong()) publish.run(new JSONObject().put("kind", "renew"));
        JSONObject verified = authority(store, intent, device, active);
        if (verified.has("pending")
            || verified.getJSONObject("state").getLong("expires_at") <= now.getAsLong()
            || !same(find(verified.getJSONObject("state"), session.getString("device_id")), session,
            "device_id", "signal_device_id", "identity_key"))
            throw new SecurityException("Подписанный состав ещё не готов");
        // The saved intent is cleared only after the roster is confirmed, so a failure earlier
        // leaves it for another resume.
        store.replace(intent, new JSONObject());
        active.check();
        return new JSONObject().put("ok", true).put("device_id", session.getString("device_id"))
            .put("needs_roster_publication", false);
    }
}
