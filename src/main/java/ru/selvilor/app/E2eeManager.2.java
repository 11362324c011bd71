package ru.selvilor.app;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * Every method that reads or replaces stored device, roster or pairing state holds LOCK. Java
 * monitors are reentrant, so the start methods can call deviceProvisioningBody while already
 * holding it.
 */
final class E2eeManager {
    private static long lastReadyAt;
    private static String lastReadyOwner = "";
    static final Object LOCK = new Object();

    static void prepareLocalRecovery(Context context, String owner, String base, String token, String deviceId) throws Exception {
        synchronized (LOCK) {
            // Rechecks the user id, server base and token against the values captured when
            // recovery was confirmed. If any differ, nothing is replaced.
            if (owner == null || owner.isEmpty()
                    || !owner.equals(Api.prefs(context).getString("user_id", ""))
                    || !base.equals(Api.base(context))
                    || !token.equals(Api.prefs(context).getString("token", "")))
                throw new SecurityException("Аккаунт изменился после подтверждения восстановления");
            // The device check runs only when a non-empty deviceId was captured.
            if (deviceId != null && !deviceId.isEmpty()
                    && !deviceId.equals(E2eeStore.open(context).deviceId()))
                throw new SecurityException("Локальное устройство изменилось после подтверждения восстановления");
            // Both the secure transport and the E2EE store are replaced in this step.
            SecureTransport.prepareReplacement(context);
            E2eeStore.prepareReplacement(context);
            // Clears the cached readiness marker so it no longer matches any owner.
            lastReadyOwner = "";
            lastReadyAt = 0;
        }
    }

    /**
     * Returns at most 64 characters. "Android" is used only when the manufacturer is null, and the
     * result can be empty.
     */
    static String androidDeviceName() {
        String maker = Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name = (maker + ' ' + model).trim();
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /**
     * Refuses while a root recovery intent is saved. The rollout from DeviceSetup.provision is
     * persisted before any prekeys are created. Each call creates 30 new EC prekeys and 5 new
     * Kyber prekeys.
     */
    static JSONObject deviceProvisioningBody(Context context, String rolloutKind) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            if (store.groupState("root-recovery-intent").length() != 0)
                throw new SecurityException("Сначала завершите сохранённое восстановление корня");
            JSONObject persistedRoster = store.groupState("device-roster:" + store.owner());
            JSONObject setup = store.groupState("device-setup");
            JSONObject candidate = localRosterDevice(store);
            JSONObject rollout = DeviceSetup.provision(
                    Api.base(context), store.owner(), candidate, persistedRoster, setup, rolloutKind);
            store.replaceDeviceSetup(setup, persistedRoster, rollout);
            SignedPreKeyRecord signed = ensureSigned(store, false);
            KyberPreKeyRecord lastResort = ensureLastResort(store, false);
            JSONArray prekeys = newEcPrekeys(store, 30);
            JSONArray kyberPrekeys = newKyberPrekeys(store, 5);
            JSONObject signedPublic = publicSigned(signed);
            JSONObject kyberPublic = publicKyber(lastResort);
            JSONObject bundle = Api.obj(
                    "protocol_version", 2,
                "device_id", store.deviceId(),
                      "signal_device_id", store.signalDeviceId(),
                "registration_id", store.registrationId(),
                "identity_key", b64(store.getIdentityKeyPair()
                        .getPublicKey().serialize()),
                      "signed_prekey_id", signed.getId(),
                      "signed_prekey", signedPublic.getString("public_key"),
                      "signed_prekey_signature", signedPublic.getString("signature"),
                 "prekeys", prekeys,
                     "kyber_last_resort", kyberPublic,
                      "kyber_prekeys", kyberPrekeys);
                return Api.obj(
                    "device", Api.obj(
                    "device_id", store.deviceId(),
                    "name", androidDeviceName(),
                    "type", "android"),
                    "bundle", bundle,
                    "secure_device", SecureTransport.pairingBundle(context));
            }
    }

    static JSONObject startDeviceProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            JSONObject body = deviceProvisioningBody(context, "pairing");
            JSONObject response = Api.call(context, "POST",
                    "/e2ee/provisioning/start", body);
            // The QR is built from the same bundle and secure_device that were sent, so it
            // describes what the server received.
            response.put("qr_payload", PairingQr.create(E2eeStore.open(context).owner(), response,
                    body.getJSONObject("bundle"), body.getJSONObject("secure_device")));
            return response;
        }
    }

    static JSONObject startAccountRecovery(Context context) throws Exception {
        synchronized (LOCK) {
            return Api.call(context, "POST", "/e2ee/recovery/start",
                    deviceProvisioningBody(context, "recovery"));
        }
    }

    static String signSecureDeviceRegistration(Context context, String sessionId,
                                               String sessionPublicKey, String fingerprint) throws Exception {
        return signSecureDeviceRegistration(context, sessionId, sessionPublicKey,
                fingerprint, 1);
    }

    static String signSecureDeviceRegistration(Context context, String sessionId,
                                               String sessionPublicKey, String fingerprint,
                                               int linkVersion) throws Exception {
        // Only link versions 1 and 2 are signed. The version is part of the transcript, so a
        // signature for one version does not match the other.
        if (linkVersion != 1 && linkVersion != 2)
            throw new SecurityException("Неверная версия подписи устройства");
        E2eeStore store = E2eeStore.open(context);
        String owner = store.owner();
        // The fields are joined with newlines in a fixed order. The verifier has to rebuild
        // exactly this byte sequence.
        byte[] transcript = String.join("\n",
                "MAYAK-SECURE-DEVICE-LINK", String.valueOf(linkVersion), owner, store.deviceId(),
                String.valueOf(store.signalDeviceId()), sessionId, sessionPublicKey,
                fingerprint).getBytes(StandardCharsets.UTF_8);
        byte[] signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(transcript);
        // Only the raw byte arrays are wiped. The returned base64 string still carries the
        // signature.
        Arrays.fill(transcript, (byte) 0);
        try {
            return b64(signature);
        } finally {
            Arrays.fill(signature, (byte) 0);
        }
    }

    static JSONObject approveDeviceProvisioning(Context context, String qrPayload,
                                                JSONObject confirmedDevice) throws Exception {
        synchronized (LOCK) {
            JSONObject device = inspectDeviceProvisioning(context, qrPayload);
            // The QR is inspected again, and all five fields must equal what the user confirmed. A
            // null confirmation is rejected.
            if (confirmedDevice == null
                    || !device.optString("device_id").equals(confirmedDevice.optString("device_id"))
                    || !device.optString("device_name").equals(confirmedDevice.optString("device_name"))
                    || !device.optString("device_type").equals(confirmedDevice.optString("device_type"))
                    || !device.optString("identity_key").equals(confirmedDevice.optString("identity_key"))
                    || !device.optString("approval_payload").equals(
                    confirmedDevice.optString("approval_payload")))
                throw new SecurityException("Сведения о QR изменились после проверки. Отмените привязку и просканируйте устройство заново.");
            List<String> path = Uri.parse(qrPayload).getPathSegments();
            // Throws IndexOutOfBoundsException if the QR URI has fewer than two path segments.
            String sessionId = path.get(1);
            E2eeStore store = E2eeStore.open(context);
            // An unfinished controller handoff blocks any approval.
            if (store.groupState("controller-handoff").length() != 0)
                throw new SecurityException("Сначала завершите передачу основного устройства");
            if (rosterRequired(store)) {
                if (store.groupState("pairing-approval").length() != 0)
                    throw new SecurityException("Сначала завершите сохранённую привязку устройства");
                JSONObject persisted = store.groupState("device-roster:" + store.owner());
                JSONObject state = persisted.optJSONObject("state");
                // Only the current controller may approve. The roster must have an anchor, must
                // have no pending change, and expires_at (epoch milliseconds) must still lie in
                // the future.
                if (persisted.has("pending") || persisted.optJSONObject("anchor") == null
                        || state == null
                        || !store.deviceId().equals(state.getString("controller_device_id"))
                        || state.getLong("expires_at") <= System.currentTimeMillis())
                    throw new SecurityException("Сначала синхронизируйте состав на основном устройстве");
                String token = Api.prefs(context).getString("token", "");
                String base = Api.base(context);
                byte[] payload = PairingQr.approvalPayload(device)
                        .getBytes(StandardCharsets.UTF_8);
                byte[] signature = null;
                // The signed approval is saved as an intent first and then completed by the resume step.
                try {
                    signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(payload);
                    // The token and base live in prefs and are not guarded by LOCK. They are
                    // rechecked after signing so the intent is never saved for a different login
                    // or profile.
                    if (!E2eeStore.current(context, store)
                            || !token.equals(Api.prefs(context).getString("token", ""))
                            || !base.equals(Api.base(context)))
                        throw new SecurityException("Защищённый профиль закрыт");
                    // The empty object is the expected previous intent, which the check above
                    // already required.
                    store.replacePairingIntent(new JSONObject(), Api.obj(
                            "version", 1, "server", base,
                            "user", store.owner(), "qr", qrPayload,
                            "pending", device, "approver", store.deviceId(),
                            "identity", b64(store.getIdentityKeyPair().getPublicKey().serialize()),
                            "anchor", persisted.getJSONObject("anchor"),
                            "phase", "approval",
                            "signature", b64(signature)));
                } finally {
                    Arrays.fill(payload, (byte) 0);
                    if (signature != null) Arrays.fill(signature, (byte) 0);
                }
                // Because the intent is saved first, the approval can later be resumed or canceled
                // through cancelSavedProvisioning.
                return resumeDeviceProvisioning(context);
            }
            byte[] payload = PairingQr.approvalPayload(device)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(payload);
            // Without a roster, the payload is wiped before the network call, and the signature is
            // wiped after it returns or throws.
            Arrays.fill(payload, (byte) 0);
            try {
                return Api.call(context, "POST", "/e2ee/provisioning/approve",
                        Api.obj("session_id", sessionId,
                                "approver_device_id", store.deviceId(),
                                "signature", b64(signature)));
            } finally {
                Arrays.fill(signature, (byte) 0);
            }
        }
    }

    static boolean hasPendingProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            return rosterRequired(store)
                    && store.groupState("pairing-approval").length() != 0;
        }
    }

    static void cancelSavedProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            JSONObject intent = store.groupState("pairing-approval");
            if (!rosterRequired(store) || intent.length() == 0)
                throw new SecurityException("Нет сохранённой привязки устройства");
            // Cancel is allowed only in the "approval" phase and before the roster records the
            // device as pending.
            if (!"approval".equals(intent.optString("phase"))
                    || store.groupState("device-roster:" + store.owner()).has("pending"))
                throw new SecurityException("Устройство уже подтверждено. Завершите привязку, затем отзовите его при необходимости");
            String base = Api.base(context);
            String token = Api.prefs(context).getString("token", "");
            // The saved intent must match the current server, user, device and identity key.
            if (!base.equals(intent.optString("server"))
                    || !store.owner().equals(intent.optString("user"))
                    || !store.deviceId().equals(intent.optString("approver"))
                    || !b64(store.getIdentityKeyPair().getPublicKey().serialize())
                    .equals(intent.optString("identity")))
                throw new SecurityException("Сохранённая привязка другого устройства или сервера");
            JSONObject pending = intent.getJSONObject("pending");
            // The QR is verified against the saved pending device before its id is sent to the
            // server.
            PairingQr.verify(store.owner(), intent.getString("qr"), pending);
            JSONObject response = Api.call(context, "POST",
                    "/e2ee/provisioning/cancel",
                    Api.obj("session_id", pending.getString("id")));
            // The profile and login are checked again after the network call, since they may have
            // changed while it ran.
            if (!E2eeStore.current(context, store) || !base.equals(Api.base(context))
                    || !token.equals(Api.prefs(context).getString("token", "")))
                throw new SecurityException("Защищённый профиль закрыт");
            if (!response.optBoolean("ok") || !response.optBoolean("canceled")
                    || !pending.getString("id")
                    .equals(response.optString("session_id")))
                throw new SecurityException("Сервер не подтвердил отмену заявки");
            // The intent is cleared only after the server confirms the cancellation of this same
            // session.
            store.replacePairingIntent(intent, new JSONObject());
        }
    }

}
