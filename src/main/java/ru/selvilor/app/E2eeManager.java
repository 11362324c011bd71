package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * Keeps this device's registration, signed keys and one-time prekey supply on the server in step
 * with the local store.
 */
final class E2eeManager {
    /**
     * Serializes ensureReady and guards lastReadyOwner and lastReadyAt.
     */
    static final Object LOCK = new Object();
    private static final int TARGET_PREKEYS = 30;
    private static final int LOW_PREKEYS = 10;
    private static final long ROTATE_MS = 48L * 60L * 60L * 1000L;
    private static final long READY_TTL_MS = 60_000;

    private static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] un64(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    /**
     * Returns the current signed prekey unless forced or missing. A new key is signed by the
     * identity key and becomes current.
     */
    private static SignedPreKeyRecord ensureSigned(E2eeStore store, boolean force) throws Exception {
        int id = store.currentSignedId();
        if (!force && id >= 0 && store.containsSignedPreKey(id)) return store.loadSignedPreKey(id);
        ECKeyPair key = ECKeyPair.generate();
        int newId = store.newKeyId("signed");
        byte[] signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(key.getPublicKey().serialize());
        SignedPreKeyRecord record = new SignedPreKeyRecord(newId, System.currentTimeMillis(), key, signature);
        store.storeSignedPreKey(newId, record);
        store.setCurrentSigned(newId, System.currentTimeMillis());
        return record;
    }

    /**
     * Same rule as ensureSigned for the Kyber last-resort key.
     */
    private static KyberPreKeyRecord ensureLastResort(E2eeStore store, boolean force) throws Exception {
        int id = store.currentLastResortId();
        if (!force && id >= 0 && store.containsKyberPreKey(id)) return store.loadKyberPreKey(id);
        KEMKeyPair key = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        int newId = store.newKeyId("kyber");
        byte[] signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(key.getPublicKey().serialize());
        KyberPreKeyRecord record = new KyberPreKeyRecord(newId, System.currentTimeMillis(), key, signature);
        store.storeKyberPreKey(newId, record);
        store.setCurrentLastResort(newId, System.currentTimeMillis());
        return record;
    }

    /**
     * Each key is stored locally before its public half is returned for upload. A count of 0 gives
     * an empty array.
     */
    private static JSONArray newEcPrekeys(E2eeStore store, int count) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < count; i++) {
            int id = store.newKeyId("prekeys");
            ECKeyPair key = ECKeyPair.generate();
            store.storePreKey(id, new PreKeyRecord(id, key));
            out.put(Api.obj("key_id", id, "public_key", b64(key.getPublicKey().serialize())));
        }
        return out;
    }

    /**
     * IDs come from the same "kyber" counter as last-resort keys.
     */
    private static JSONArray newKyberPrekeys(E2eeStore store, int count) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < count; i++) {
            int id = store.newKeyId("kyber");
            KEMKeyPair key = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
            byte[] signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(key.getPublicKey().serialize());
            KyberPreKeyRecord record = new KyberPreKeyRecord(id, System.currentTimeMillis(), key, signature);
            store.storeKyberPreKey(id, record);
            out.put(Api.obj("key_id", id, "public_key", b64(key.getPublicKey().serialize()), "signature", b64(signature)));
        }
        return out;
    }

    private static JSONObject publicSigned(SignedPreKeyRecord record) throws Exception {
        return Api.obj("key_id", record.getId(), "public_key", b64(record.getKeyPair().getPublicKey().serialize()), "signature", b64(record.getSignature()));
    }

    private static JSONObject publicKyber(KyberPreKeyRecord record) throws Exception {
        return Api.obj("key_id", record.getId(), "public_key", b64(record.getKeyPair().getPublicKey().serialize()), "signature", b64(record.getSignature()));
    }

    /**
     * Returns null for a null list or no device_id match.
     */
    private static JSONObject findDevice(JSONArray devices, String id) {
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject candidate = devices.optJSONObject(i);
            if (candidate != null && id.equals(candidate.optString("device_id"))) return candidate;
        }
        return null;
    }

    private static String lastReadyOwner = "";
    private static long lastReadyAt = 0;

    /**
     * Forces the next ensureReady to run the full check.
     */
    static void resetSession() {
        synchronized (LOCK) { lastReadyOwner = ""; lastReadyAt = 0; }
    }

    static void ensureReady(Context context) throws Exception {
        ensureReady(context, true);
    }

    private static void ensureReady(Context context, boolean repairRoster) throws Exception {
        synchronized (LOCK) {
        SharedPreferences prefs = Api.prefs(context);
        String currentOwner = prefs.getString("user_id", "");
        long now = System.currentTimeMillis();
        // Skips the whole check when the same owner's cache key completed within READY_TTL_MS (60
        // s). An empty user_id never short-circuits.
        if (!currentOwner.isEmpty() && ProfileScope.cacheKey(context, currentOwner).equals(lastReadyOwner)
                && now - lastReadyAt < READY_TTL_MS) return;
        E2eeStore store = E2eeStore.open(context);
        String ownerKey = "chat_server_epoch_" + currentOwner;
        int available = prefs.getInt(ownerKey, 0);
        JSONObject security = null;
        try {
            security = Api.call(context, "GET", "/chat-security", null);
        } catch (Api.ApiException apiError) {
            Log.w("MayakChatSync", "security epoch probe: http=" + apiError.code + " pinned=" + available
                    + " host=" + Uri.parse(Api.base(context)).getHost());
            // A 404 after epoch 2 was pinned for this owner is refused rather than treated as
            // epoch 1. This blocks falling back from a previously confirmed epoch.
            if (apiError.code == 404 && available >= 2) throw new SecurityException("Сервер не подтверждает ранее включённую защиту. Обновление переписки приостановлено; возврат к старой защите запрещён.", apiError);
            // Only a 404 with pinned epoch below 2 is tolerated; security stays null and the
            // legacy default below applies.
            if (apiError.code != 404) throw apiError;
        }
        // A missing security endpoint means the legacy epoch 1
        int serverEpoch = security == null ? 1 : security.optInt("epoch", 0);
        // Accepts only epoch 1 or 2 and never below the pinned value. A response without "epoch"
        // yields 0 and is rejected.
        if (serverEpoch < 1 || serverEpoch > 2 || serverEpoch < available) throw new SecurityException("\u0420\u2014\u0420\u00b0\u0421\u2030\u0420\u0451\u0421\u201a\u0420\u00b0 \u0421\u0403\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u00b6\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0. \u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u00b5\u0421\u2026\u0420\u0455\u0420\u0491 \u0420\u0405\u0420\u00b0 \u0420\u0457\u0421\u0402\u0420\u00b5\u0420\u00b6\u0420\u0405\u0421\u040b\u0421\u040b \u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u0403\u0420\u0451\u0421\u040b \u0420\u00b7\u0420\u00b0\u0420\u0457\u0421\u0402\u0420\u00b5\u0421\u2030\u0421\u2018\u0420\u0405.");
        // Epoch 1 is accepted only if this owner already finished a full ensureReady, since that
        // run sets e2ee_v2_owner and e2ee_v2_active.
        if (serverEpoch == 1 && (!currentOwner.equals(prefs.getString("e2ee_v2_owner", "")) || !prefs.getBoolean("e2ee_v2_active", false))) {
            throw new SecurityException("\u0420\u040e\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b5\u0421\u0402 \u0420\u00b5\u0421\u2030\u0421\u2018 \u0420\u0405\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0456\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405 \u0420\u0454 \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u2116 \u0420\u0454\u0421\u0402\u0420\u0451\u0420\u0457\u0421\u201a\u0420\u0455\u0420\u0456\u0421\u0402\u0420\u00b0\u0421\u201e\u0420\u0451\u0420\u0451. \u0420\u045c\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u00b5 \u0421\u0453\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0455 \u0420\u0457\u0420\u0455\u0420\u0454\u0420\u00b0 \u0420\u0405\u0420\u00b5\u0420\u00bb\u0421\u040a\u0420\u00b7\u0421\u040f \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u0451\u0421\u201a\u0421\u040a.");
        }
        // Activation needs a real /chat-security answer at epoch 2, not the 404 default.
        if (serverEpoch == 2 && security != null) {
            store.activateVerifiedChatEpoch(serverEpoch);
            ChatSecurity.cleanFiles(context);
        }
        // Pins the epoch only after all checks pass, so later probes are compared against it.
        prefs.edit().putInt(ownerKey, serverEpoch).apply();
        // Example: epoch 2 with control_relay_version 1 gives 1; epoch 1, a 404, or any other
        // version gives 0.
        int relayCapability = serverEpoch == 2 && security != null && security.optInt("control_relay_version") == 1 ? 1 : 0;
        // Writes only on change. On a failed write the opened store is invalidated before
        // rethrowing.
        if (store.groupState("control-relay-capability").optInt("version", -1) != relayCapability) {
            try { store.saveGroupState("control-relay-capability", Api.obj("version", relayCapability)); }
            catch (RuntimeException error) { E2eeStore.invalidate(store); throw error; }
        }
        JSONObject response = Api.call(context, "GET", "/e2ee/devices", null);
        JSONObject existing = findDevice(response.optJSONArray("devices"), store.deviceId());
        String identity = b64(store.getIdentityKeyPair().getPublicKey().serialize());
        JSONArray devices = response.optJSONArray("devices");
        // An unknown device is refused only when other devices exist. An empty or missing list
        // lets the first device register itself.
        if (existing == null && devices != null && devices.length() > 0) throw new IllegalStateException("Это новое устройство. Откройте меню Связь → Связанные устройства и покажите QR-код для подтверждения на уже связанном устройстве.");
        if (existing != null && !existing.isNull("revoked_at")) throw new IllegalStateException("Устройство отозвано. Откройте Связанные устройства для восстановления.");
        if (existing != null && !identity.equals(existing.optString("identity_key"))) throw new SecurityException("Identity key этого устройства не совпадает с реестром");
        // Adopts the server's Signal device ID only when it lies in 1..127.
        if (existing != null && existing.optInt("signal_device_id", 0) >= 1 && existing.optInt("signal_device_id", 0) <= 127 && existing.optInt("signal_device_id") != store.signalDeviceId()) store.setSignalDeviceId(existing.optInt("signal_device_id"));

        long timestamp = System.currentTimeMillis();
        // Rotates when there is no current key, its record is gone, or it is older than ROTATE_MS
        // (172,800,000 ms, 48 h).
        boolean rotateSigned = store.currentSignedId() < 0 || !store.containsSignedPreKey(store.currentSignedId()) || timestamp - store.currentSignedAt() > ROTATE_MS;
        boolean rotateLast = store.currentLastResortId() < 0 || !store.containsKyberPreKey(store.currentLastResortId()) || timestamp - store.currentLastResortAt() > ROTATE_MS;
        SignedPreKeyRecord signed = ensureSigned(store, rotateSigned);
        KyberPreKeyRecord last = ensureLastResort(store, rotateLast);
        boolean staleProtocol = existing == null || existing.optInt("protocol_version", 1) < 2;
        boolean signedChanged = existing != null && existing.optInt("signed_prekey_id", -1) != signed.getId();
        boolean lastChanged = existing != null && existing.optInt("last_resort_kyber_prekey_id", -1) != last.getId();
        // Full registration whenever any published key or the protocol version differs from the
        // server's record.
        if (existing == null || staleProtocol || rotateSigned || rotateLast || signedChanged || lastChanged) {
            int freeEc = existing == null ? 0 : existing.optInt("available_prekeys", 0);
            int freeKyber = existing == null ? 0 : existing.optInt("available_kyber_prekeys", 0);
            // Example: 4 free gives 30 - 4 = 26. 15 free gives 1, so re-registration always
            // uploads at least one key.
            int createEc = existing == null ? TARGET_PREKEYS : Math.max(1, freeEc < LOW_PREKEYS ? TARGET_PREKEYS - freeEc : 1);
            int createKyber = existing == null ? TARGET_PREKEYS : Math.max(1, freeKyber < LOW_PREKEYS ? TARGET_PREKEYS - freeKyber : 1);
            JSONObject body = Api.obj(
                    "protocol_version", 2,
                    "device_id", store.deviceId(),
                    "device_name", androidDeviceName(),
                    "device_type", "android",
                    "signal_device_id", store.signalDeviceId(),
                    "registration_id", store.registrationId(),
                    "identity_key", identity,
                    "signed_prekey_id", signed.getId(),
                    "signed_prekey", publicSigned(signed).getString("public_key"),
                    "signed_prekey_signature", publicSigned(signed).getString("signature"),
                    "prekeys", newEcPrekeys(store, createEc),
                    "kyber_last_resort", publicKyber(last),
                    "kyber_prekeys", newKyberPrekeys(store, createKyber),
                    "group_archive_version", 2);
            // On a Signal device ID conflict, pick a new random ID and retry a limited number of times
            for (int attempt = 0; ; attempt++) {
                try {
                    Api.call(context, "POST", "/e2ee/devices/register", body);
                    break;
                } catch (Api.ApiException apiError) {
                    // Retries only a 409 naming the Signal device ID. Attempts 0..8 allow at most
                    // nine POSTs before the error is rethrown.
                    if (apiError.code != 409 || apiError.getMessage() == null || !apiError.getMessage().contains("Signal device ID") || attempt >= 8) throw apiError;
                    // Once device setup or roster state exists, the Signal ID is fixed and is
                    // never replaced automatically.
                    if (store.groupState("device-setup").length() > 0 || store.groupState("device-roster:" + store.owner()).length() > 0) throw new SecurityException("Signal ID уже закреплён настройкой защиты. Автоматическая замена запрещена", apiError);
                    // nextInt(127) + 1 yields 1..127, the same range accepted above. Both store
                    // and body change before the retry.
                    int next = new SecureRandom().nextInt(127) + 1; store.setSignalDeviceId(next); body.put("signal_device_id", next);
                }
            }
        } else {
            int freeEc = existing.optInt("available_prekeys", 0);
            int freeKyber = existing.optInt("available_kyber_prekeys", 0);
            // Example: 7 free gives 23 to upload. 10 or more gives 0, and no request is sent when
            // both counts are 0.
            int missingEc = freeEc < LOW_PREKEYS ? TARGET_PREKEYS - freeEc : 0;
            int missingKyber = freeKyber < LOW_PREKEYS ? TARGET_PREKEYS - freeKyber : 0;
            if (missingEc > 0 || missingKyber > 0) {
                Api.call(context, "POST", "/e2ee/prekeys", Api.obj(
                        "device_id", store.deviceId(),
                        "prekeys", newEcPrekeys(store, missingEc),
                        "kyber_prekeys", newKyberPrekeys(store, missingKyber)));
            }
        }
        Api.call(context, "POST", "/e2ee/devices/heartbeat", Api.obj("device_id", store.deviceId(), "chat_context_version", ChatPacket.format(), "group_archive_version", 2));
        // Roster repair runs only when requested and required, and passes false to it.
        if (repairRoster && rosterRequired(store)) { maintainOwnRosterReady(context, store, false); }
        // The cache is set only after every call succeeded, so any exception makes the next call
        // redo the full check.
        lastReadyOwner = ProfileScope.cacheKey(context, store.owner()); lastReadyAt = System.currentTimeMillis();
        // This flag is what lets a later epoch-1 answer pass the check above.
        prefs.edit().putString("e2ee_v2_owner", store.owner()).putBoolean("e2ee_v2_active", true).apply();
        }
    }

}
