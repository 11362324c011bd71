package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

final class E2eeManager {
    /**
     * Single monitor that serializes key minting, roster records, pending sends and plaintext
     * caching. It is package-visible, so other classes in the package can synchronize on it too.
     * Java monitors are reentrant, and the nested synchronized calls here depend on that:
     * publishOwnRoster holds the lock while publishOwnRosterReady takes it again, and
     * sendDirectWithId holds it while ensureReady takes it.
     */
    static final Object LOCK = new Object();
    /**
     * Size the server-side one-time prekey pool is refilled to when it runs low, used together
     * with LOW_PREKEYS. For example, 4 free keys leads to 30 - 4 = 26 new EC or Kyber keys.
     */
    private static final int TARGET_PREKEYS = 30;
    /**
     * A pool counts as low only when it is strictly below this value. A pool of exactly 10 is not
     * topped up on the steady-state path.
     */
    private static final int LOW_PREKEYS = 10;
    /**
     * Rotation age for both the signed EC prekey and the Kyber last-resort key: 48 × 3,600,000 ms
     * = 172,800,000 ms. A key older than this is replaced on the next full readiness run.
     */
    private static final long ROTATE_MS = 48L * 60L * 60L * 1000L;
    /**
     * How long a successful ensureReady is trusted for the same profile. A call 59,999 ms after
     * success returns at once; a call at 60,000 ms runs the whole sequence again.
     */
    private static final long READY_TTL_MS = 60_000;

    /**
     * Standard Base64 without line breaks. Keys, signatures and ciphertexts take this form in the
     * JSON exchanged here.
     */
    private static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Inverse of b64. Android's decoder throws IllegalArgumentException on malformed input, and
     * that exception surfaces from whichever key or message parse called it.
     */
    private static byte[] un64(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    /**
     * Returns the current signed EC prekey unless force is set, no current id is stored, or the
     * record is missing from the store. Otherwise it mints a pair and signs the serialized public
     * key with the identity private key. It stores the record and only then marks it current with
     * the present time, which is the value ensureReady later compares against ROTATE_MS.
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
     * Kyber-1024 counterpart of ensureSigned, for the last-resort key. It draws ids from the same
     * "kyber" counter as newKyberPrekeys, so a last-resort key and a one-time Kyber key never
     * share an id in the store.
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
     * Mints count one-time EC prekeys. Each private record is stored locally before its public
     * half is listed, so every listed key already has its private part on this device. A count of
     * 0 yields an empty array, and ids come from the "prekeys" counter.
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
     * Mints count one-time Kyber-1024 prekeys. Unlike the EC one-time keys, each carries an
     * identity signature, which is uploaded next to its public key.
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

    /**
     * Public JSON form of a signed prekey: id, Base64 public key and Base64 signature. publicKyber
     * emits the same three fields for Kyber records.
     */
    private static JSONObject publicSigned(SignedPreKeyRecord record) throws Exception {
        return Api.obj("key_id", record.getId(), "public_key", b64(record.getKeyPair().getPublicKey().serialize()), "signature", b64(record.getSignature()));
    }

    private static JSONObject publicKyber(KyberPreKeyRecord record) throws Exception {
        return Api.obj("key_id", record.getId(), "public_key", b64(record.getKeyPair().getPublicKey().serialize()), "signature", b64(record.getSignature()));
    }

    /**
     * Linear scan that returns the first entry whose device_id equals id. A null array or no match
     * gives null, which ensureReady reads as an unregistered device.
     */
    private static JSONObject findDevice(JSONArray devices, String id) {
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject candidate = devices.optJSONObject(i);
            if (candidate != null && id.equals(candidate.optString("device_id"))) return candidate;
        }
        return null;
    }

    /**
     * Profile cache key of the owner whose readiness last succeeded; lastReadyAt holds the
     * matching time. Both are read and written under LOCK, and resetSession and
     * prepareLocalRecovery clear them to force a full run.
     */
    private static String lastReadyOwner = "";
    private static long lastReadyAt = 0;

    /**
     * Empties the readiness cache, so the next ensureReady goes to the server even within
     * READY_TTL_MS.
     */
    static void resetSession() {
        synchronized (LOCK) { lastReadyOwner = ""; lastReadyAt = 0; }
    }

    /**
     * Public entry that also lets readiness repair the owner's signed roster. Code already inside
     * roster work calls the private overload with repairRoster false.
     */
    static void ensureReady(Context context) throws Exception {
        ensureReady(context, true);
    }

    /**
     * Brings this device to a registered, keyed state in a fixed order: epoch probe and pin,
     * registry lookup, identity checks, prekey rotation and upload, heartbeat, optional roster
     * repair, and finally the cache and activation flags. An exception at any step leaves the
     * cache untouched, so the next call redoes the whole sequence.
     */
    private static void ensureReady(Context context, boolean repairRoster) throws Exception {
        synchronized (LOCK) {
        SharedPreferences prefs = Api.prefs(context);
        String currentOwner = prefs.getString("user_id", "");
        long now = System.currentTimeMillis();
        // The fast path needs a logged-in user, a profile cache key equal to the one recorded
        // after the last success, and less than READY_TTL_MS elapsed. An empty user_id never takes
        // it.
        if (!currentOwner.isEmpty() && ProfileScope.cacheKey(context, currentOwner).equals(lastReadyOwner)
                && now - lastReadyAt < READY_TTL_MS) return;
        E2eeStore store = E2eeStore.open(context);
        // Per-user pin of the highest security epoch this device has accepted. The default 0 lets
        // any valid epoch through on the first run.
        String ownerKey = "chat_server_epoch_" + currentOwner;
        int available = prefs.getInt(ownerKey, 0);
        JSONObject security = null;
        try {
            // Only a 404 from the epoch probe is tolerated, and only while the pin is below 2.
            // Once epoch 2 has been accepted, a missing endpoint aborts the run. Any other HTTP
            // error propagates unchanged.
            security = Api.call(context, "GET", "/chat-security", null);
        } catch (Api.ApiException apiError) {
            // The log line carries only the HTTP code, the pinned epoch and the server host name.
            Log.w("MayakChatSync", "security epoch probe: http=" + apiError.code + " pinned=" + available
                    + " host=" + Uri.parse(Api.base(context)).getHost());
            if (apiError.code == 404 && available >= 2) throw new SecurityException("Сервер не подтверждает ранее включённую защиту. Обновление переписки приостановлено; возврат к старой защите запрещён.", apiError);
            if (apiError.code != 404) throw apiError;
        }
        // A missing security endpoint means the legacy epoch 1
        int serverEpoch = security == null ? 1 : security.optInt("epoch", 0);
        // Accepts only epochs 1 and 2, and never one below the pin. With a pin of 2, a server
        // reporting 1 throws. A response without an epoch field yields 0 and throws as well.
        if (serverEpoch < 1 || serverEpoch > 2 || serverEpoch < available) throw new SecurityException("\u0420\u2014\u0420\u00b0\u0421\u2030\u0420\u0451\u0421\u201a\u0420\u00b0 \u0421\u0403\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u00b6\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0. \u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u00b5\u0421\u2026\u0420\u0455\u0420\u0491 \u0420\u0405\u0420\u00b0 \u0420\u0457\u0421\u0402\u0420\u00b5\u0420\u00b6\u0420\u0405\u0421\u040b\u0421\u040b \u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u0403\u0420\u0451\u0421\u040b \u0420\u00b7\u0420\u00b0\u0420\u0457\u0421\u0402\u0420\u00b5\u0421\u2030\u0421\u2018\u0420\u0405.");
        // Epoch 1 is accepted only when the activation flags, written at the end of a successful
        // run, name this same user as active. A fresh install, or a different account, that sees
        // epoch 1 is refused.
        if (serverEpoch == 1 && (!currentOwner.equals(prefs.getString("e2ee_v2_owner", "")) || !prefs.getBoolean("e2ee_v2_active", false))) {
            throw new SecurityException("\u0420\u040e\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b5\u0421\u0402 \u0420\u00b5\u0421\u2030\u0421\u2018 \u0420\u0405\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0456\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405 \u0420\u0454 \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u2116 \u0420\u0454\u0421\u0402\u0420\u0451\u0420\u0457\u0421\u201a\u0420\u0455\u0420\u0456\u0421\u0402\u0420\u00b0\u0421\u201e\u0420\u0451\u0420\u0451. \u0420\u045c\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u00b5 \u0421\u0453\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0455 \u0420\u0457\u0420\u0455\u0420\u0454\u0420\u00b0 \u0420\u0405\u0420\u00b5\u0420\u00bb\u0421\u040a\u0420\u00b7\u0421\u040f \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u0451\u0421\u201a\u0421\u040a.");
        }
        // Activation happens only when the endpoint actually answered with epoch 2. The 404
        // fallback always maps to 1, so it never activates.
        if (serverEpoch == 2 && security != null) {
            store.activateVerifiedChatEpoch(serverEpoch);
            ChatSecurity.cleanFiles(context);
        }
        // Saves the pin. Because of the check above, the stored value can only stay the same or
        // rise.
        prefs.edit().putInt(ownerKey, serverEpoch).apply();
        // The relay capability is 1 only for epoch 2 together with control_relay_version exactly
        // 1; in every other case it is 0.
        int relayCapability = serverEpoch == 2 && security != null && security.optInt("control_relay_version") == 1 ? 1 : 0;
        // The capability is written only when it changes. A missing record reads as -1, which
        // differs from both 0 and 1, so the first run always writes it. A failed write invalidates
        // the store before the error is rethrown.
        if (store.groupState("control-relay-capability").optInt("version", -1) != relayCapability) {
            try { store.saveGroupState("control-relay-capability", Api.obj("version", relayCapability)); }
            catch (RuntimeException error) { E2eeStore.invalidate(store); throw error; }
        }
        JSONObject response = Api.call(context, "GET", "/e2ee/devices", null);
        // Finds this device in the server registry by its local device id. Identity keys are
        // compared as Base64 strings.
        JSONObject existing = findDevice(response.optJSONArray("devices"), store.deviceId());
        String identity = b64(store.getIdentityKeyPair().getPublicKey().serialize());
        JSONArray devices = response.optJSONArray("devices");
        // An unknown device may register itself only when the registry is empty, which is the
        // account's first device. If any device is already listed, the new one must be approved
        // from a linked device, so this throws.
        if (existing == null && devices != null && devices.length() > 0) throw new IllegalStateException("Это новое устройство. Откройте меню Связь → Связанные устройства и покажите QR-код для подтверждения на уже связанном устройстве.");
        if (existing != null && !existing.isNull("revoked_at")) throw new IllegalStateException("Устройство отозвано. Откройте Связанные устройства для восстановления.");
        if (existing != null && !identity.equals(existing.optString("identity_key"))) throw new SecurityException("Identity key этого устройства не совпадает с реестром");
        // Adopts the server's Signal device id when it lies in 1..127 and differs from the local
        // one. A missing, zero or out-of-range value leaves the local id as it is.
        if (existing != null && existing.optInt("signal_device_id", 0) >= 1 && existing.optInt("signal_device_id", 0) <= 127 && existing.optInt("signal_device_id") != store.signalDeviceId()) store.setSignalDeviceId(existing.optInt("signal_device_id"));

        long timestamp = System.currentTimeMillis();
        // The signed key rotates when none is current, the current record is missing from the
        // store, or it is older than 48 hours. rotateLast applies the same three tests to the
        // Kyber last-resort key.
        boolean rotateSigned = store.currentSignedId() < 0 || !store.containsSignedPreKey(store.currentSignedId()) || timestamp - store.currentSignedAt() > ROTATE_MS;
        boolean rotateLast = store.currentLastResortId() < 0 || !store.containsKyberPreKey(store.currentLastResortId()) || timestamp - store.currentLastResortAt() > ROTATE_MS;
        SignedPreKeyRecord signed = ensureSigned(store, rotateSigned);
        KyberPreKeyRecord last = ensureLastResort(store, rotateLast);
        // A full registration is needed for a new device, for a registry entry below protocol 2 (a
        // missing value counts as 1), after any local rotation, or when the server's recorded
        // signed or last-resort id differs from the local current one.
        boolean staleProtocol = existing == null || existing.optInt("protocol_version", 1) < 2;
        boolean signedChanged = existing != null && existing.optInt("signed_prekey_id", -1) != signed.getId();
        boolean lastChanged = existing != null && existing.optInt("last_resort_kyber_prekey_id", -1) != last.getId();
        if (existing == null || staleProtocol || rotateSigned || rotateLast || signedChanged || lastChanged) {
            int freeEc = existing == null ? 0 : existing.optInt("available_prekeys", 0);
            int freeKyber = existing == null ? 0 : existing.optInt("available_kyber_prekeys", 0);
            // A new device uploads 30 keys of each kind. An existing one refills to 30 when below
            // 10 free, and otherwise still sends one fresh key. For example, 12 free gives max(1,
            // 1) = 1, and 3 free gives 27.
            int createEc = existing == null ? TARGET_PREKEYS : Math.max(1, freeEc < LOW_PREKEYS ? TARGET_PREKEYS - freeEc : 1);
            int createKyber = existing == null ? TARGET_PREKEYS : Math.max(1, freeKyber < LOW_PREKEYS ? TARGET_PREKEYS - freeKyber : 1);
            // Full registration body. publicSigned is built twice from the same record, so key and
            // signature agree. newEcPrekeys and newKyberPrekeys run while the body is built, so
            // the new keys are stored locally even if registration then fails.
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
                    // Only a 409 whose message names the Signal device ID conflict is retried, and
                    // only on attempts 0 through 7. The ninth failure, or any other error,
                    // propagates, so at most nine register calls are made.
                    if (apiError.code != 409 || apiError.getMessage() == null || !apiError.getMessage().contains("Signal device ID") || attempt >= 8) throw apiError;
                    // Once a device-setup record or this owner's roster exists, the Signal id is
                    // part of signed state, and this step refuses to change it automatically.
                    if (store.groupState("device-setup").length() > 0 || store.groupState("device-roster:" + store.owner()).length() > 0) throw new SecurityException("Signal ID уже закреплён настройкой защиты. Автоматическая замена запрещена", apiError);
                    // nextInt(127) + 1 gives a uniform id in 1..127. It is saved to the store
                    // before the body is updated, so the next attempt and the store agree. The new
                    // id may equal the old one.
                    int next = new SecureRandom().nextInt(127) + 1; store.setSignalDeviceId(next); body.put("signal_device_id", next);
                }
            }
        } else {
            // Steady state refills only a pool below 10, up to 30; for example, 7 free gives 23
            // new keys. A kind with nothing missing gets an empty array. Nothing is posted when
            // both pools hold 10 or more.
            int freeEc = existing.optInt("available_prekeys", 0);
            int freeKyber = existing.optInt("available_kyber_prekeys", 0);
            int missingEc = freeEc < LOW_PREKEYS ? TARGET_PREKEYS - freeEc : 0;
            int missingKyber = freeKyber < LOW_PREKEYS ? TARGET_PREKEYS - freeKyber : 0;
            if (missingEc > 0 || missingKyber > 0) {
                Api.call(context, "POST", "/e2ee/prekeys", Api.obj(
                        "device_id", store.deviceId(),
                        "prekeys", newEcPrekeys(store, missingEc),
                        "kyber_prekeys", newKyberPrekeys(store, missingKyber)));
            }
        }
        // The heartbeat runs on both paths. It carries this device's chat packet format and group
        // archive version 2, under the same field names that requireChatContext and
        // requireGroupArchive read from device lists.
        Api.call(context, "POST", "/e2ee/devices/heartbeat", Api.obj("device_id", store.deviceId(), "chat_context_version", ChatPacket.format(), "group_archive_version", 2));
        // Roster repair runs only when the signed-roster policy is on and the caller allowed it.
        // Roster code passes false, so readiness does not start another round of roster
        // maintenance from inside one.
        if (repairRoster && rosterRequired(store)) { maintainOwnRosterReady(context, store, false); }
        // The cache is set only after every step above has succeeded. Its key is built from the
        // store's owner, not from the user_id read at the start.
        lastReadyOwner = ProfileScope.cacheKey(context, store.owner()); lastReadyAt = System.currentTimeMillis();
        // isActivated and the epoch-1 check read these two flags. apply() writes them
        // asynchronously.
        prefs.edit().putString("e2ee_v2_owner", store.owner()).putBoolean("e2ee_v2_active", true).apply();
        }
    }

    /**
     * Checks that the account captured when recovery was confirmed is still the one in
     * preferences: same non-empty user, same server base and same token. When a device id is
     * given, the local device must match it too. Only then are the transport and E2EE stores
     * prepared for replacement and the readiness cache cleared, so the next ensureReady starts
     * fresh.
     */
    static void prepareLocalRecovery(Context context, String owner, String base, String token, String deviceId) throws Exception {
        synchronized (LOCK) {
            if (owner == null || owner.isEmpty()
                    || !owner.equals(Api.prefs(context).getString("user_id", ""))
                    || !base.equals(Api.base(context))
                    || !token.equals(Api.prefs(context).getString("token", "")))
                throw new SecurityException("Аккаунт изменился после подтверждения восстановления");
            if (deviceId != null && !deviceId.isEmpty()
                    && !deviceId.equals(E2eeStore.open(context).deviceId()))
                throw new SecurityException("Локальное устройство изменилось после подтверждения восстановления");
            SecureTransport.prepareReplacement(context);
            E2eeStore.prepareReplacement(context);
            lastReadyOwner = "";
            lastReadyAt = 0;
        }
    }

    /**
     * Joins manufacturer and model with a space, trims the result and caps it at 64 characters. A
     * null manufacturer becomes "Android" and a null model an empty string, so maker " M " and
     * model "Z1" give "M Z1".
     */
    static String androidDeviceName() {
        String maker = Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name = (maker + ' ' + model).trim();
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /**
     * Builds the request that both pairing and recovery start from, and refuses while a root
     * recovery intent is saved. DeviceSetup.provision derives the rollout record, and
     * replaceDeviceSetup installs it against the same setup and roster it was derived from. The
     * current signed and last-resort keys are reused rather than forced. 30 EC and 5 Kyber
     * one-time keys are minted and stored locally before anything is sent.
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
            // The bundle repeats the key fields of ensureReady's registration body. Name and type
            // go in the separate device object instead.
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
                // The response groups device metadata, the key bundle and the secure transport
                // pairing bundle. startDeviceProvisioning reads the last two back out to build the
                // QR.
                return Api.obj(
                    "device", Api.obj(
                    "device_id", store.deviceId(),
                    "name", androidDeviceName(),
                    "type", "android"),
                    "bundle", bundle,
                    "secure_device", SecureTransport.pairingBundle(context));
            }
    }

    /**
     * Posts the provisioning body, then adds a qr_payload built from the owner, the server's
     * response, and the bundle and secure device that were just sent. LOCK is held across both
     * steps, and deviceProvisioningBody takes it again reentrantly.
     */
    static JSONObject startDeviceProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            JSONObject body = deviceProvisioningBody(context, "pairing");
            JSONObject response = Api.call(context, "POST",
                    "/e2ee/provisioning/start", body);
            response.put("qr_payload", PairingQr.create(E2eeStore.open(context).owner(), response,
                    body.getJSONObject("bundle"), body.getJSONObject("secure_device")));
            return response;
        }
    }

    /**
     * Sends the same body as pairing, with rollout kind "recovery", to the recovery endpoint. The
     * response is returned as received, with no QR payload added.
     */
    static JSONObject startAccountRecovery(Context context) throws Exception {
        synchronized (LOCK) {
            return Api.call(context, "POST", "/e2ee/recovery/start",
                    deviceProvisioningBody(context, "recovery"));
        }
    }

    /**
     * Uses link version 1.
     */
    static String signSecureDeviceRegistration(Context context, String sessionId,
                                               String sessionPublicKey, String fingerprint) throws Exception {
        return signSecureDeviceRegistration(context, sessionId, sessionPublicKey,
                fingerprint, 1);
    }

    /**
     * Signs an eight-line, newline-joined transcript: a fixed label, the version, owner, local
     * device id, Signal device id, session id, session public key and fingerprint.
     * verifySecureBinding checks a transcript with the same layout, so the field order must stay
     * in step with it. Versions other than 1 and 2 are refused before anything is signed.
     * Transcript and signature bytes are zeroed, and only the Base64 string is returned.
     */
    static String signSecureDeviceRegistration(Context context, String sessionId,
                                               String sessionPublicKey, String fingerprint,
                                               int linkVersion) throws Exception {
        if (linkVersion != 1 && linkVersion != 2)
            throw new SecurityException("Неверная версия подписи устройства");
        E2eeStore store = E2eeStore.open(context);
        String owner = store.owner();
        byte[] transcript = String.join("\n",
                "MAYAK-SECURE-DEVICE-LINK", String.valueOf(linkVersion), owner, store.deviceId(),
                String.valueOf(store.signalDeviceId()), sessionId, sessionPublicKey,
                fingerprint).getBytes(StandardCharsets.UTF_8);
        byte[] signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(transcript);
        Arrays.fill(transcript, (byte) 0);
        try {
            return b64(signature);
        } finally {
            Arrays.fill(signature, (byte) 0);
        }
    }

    /**
     * Approves a pairing after the user has confirmed the device on screen. The QR is inspected
     * again against the server, and the five confirmed fields must still be equal; if any differs,
     * the user has to cancel and rescan.
     */
    static JSONObject approveDeviceProvisioning(Context context, String qrPayload,
                                                JSONObject confirmedDevice) throws Exception {
        synchronized (LOCK) {
            JSONObject device = inspectDeviceProvisioning(context, qrPayload);
            if (confirmedDevice == null
                    || !device.optString("device_id").equals(confirmedDevice.optString("device_id"))
                    || !device.optString("device_name").equals(confirmedDevice.optString("device_name"))
                    || !device.optString("device_type").equals(confirmedDevice.optString("device_type"))
                    || !device.optString("identity_key").equals(confirmedDevice.optString("identity_key"))
                    || !device.optString("approval_payload").equals(
                    confirmedDevice.optString("approval_payload")))
                throw new SecurityException("Сведения о QR изменились после проверки. Отмените привязку и просканируйте устройство заново.");
            // The second path segment of the QR URI is taken as the session id. Only the direct
            // approval path at the end uses it.
            List<String> path = Uri.parse(qrPayload).getPathSegments();
            String sessionId = path.get(1);
            E2eeStore store = E2eeStore.open(context);
            if (store.groupState("controller-handoff").length() != 0)
                throw new SecurityException("Сначала завершите передачу основного устройства");
            // Under the roster policy, approval takes two steps: the signature is saved as a
            // pairing intent, and resumeDeviceProvisioning carries out the roster change. It
            // requires no earlier intent and a roster with no pending operation, an anchor, and an
            // unexpired state naming this device as controller.
            if (rosterRequired(store)) {
                if (store.groupState("pairing-approval").length() != 0)
                    throw new SecurityException("Сначала завершите сохранённую привязку устройства");
                JSONObject persisted = store.groupState("device-roster:" + store.owner());
                JSONObject state = persisted.optJSONObject("state");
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
                    // After signing, profile, token and server are compared with the values read
                    // before. If any of them changed, nothing is stored.
                    signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(payload);
                    if (!E2eeStore.current(context, store)
                            || !token.equals(Api.prefs(context).getString("token", ""))
                            || !base.equals(Api.base(context)))
                        throw new SecurityException("Защищённый профиль закрыт");
                    // Compare-and-replace against an empty record, so an intent saved by someone
                    // else in the meantime makes this fail. The intent keeps server, user, QR,
                    // pending device, approver, identity and anchor, which cancel and resume check
                    // later.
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
                // Resume runs at once while LOCK is still held, so it picks up exactly the intent
                // just saved.
                return resumeDeviceProvisioning(context);
            }
            // Without the policy, approval is a single signed POST. The payload bytes are zeroed
            // as soon as the signature exists, and the signature after the call.
            byte[] payload = PairingQr.approvalPayload(device)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(payload);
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

    /**
     * True only when the roster policy is on and a pairing intent is saved.
     */
    static boolean hasPendingProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            return rosterRequired(store)
                    && store.groupState("pairing-approval").length() != 0;
        }
    }

    /**
     * Cancels a saved pairing that is still at approval. The intent must be in phase "approval"
     * and the roster must hold no pending operation; once the roster change has started, the
     * device counts as confirmed and has to be revoked instead.
     */
    static void cancelSavedProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            JSONObject intent = store.groupState("pairing-approval");
            if (!rosterRequired(store) || intent.length() == 0)
                throw new SecurityException("Нет сохранённой привязки устройства");
            if (!"approval".equals(intent.optString("phase"))
                    || store.groupState("device-roster:" + store.owner()).has("pending"))
                throw new SecurityException("Устройство уже подтверждено. Завершите привязку, затем отзовите его при необходимости");
            String base = Api.base(context);
            String token = Api.prefs(context).getString("token", "");
            // The intent must belong to this server, user, approving device and identity key. The
            // QR is then verified again against the pending device before the cancel request is
            // sent.
            if (!base.equals(intent.optString("server"))
                    || !store.owner().equals(intent.optString("user"))
                    || !store.deviceId().equals(intent.optString("approver"))
                    || !b64(store.getIdentityKeyPair().getPublicKey().serialize())
                    .equals(intent.optString("identity")))
                throw new SecurityException("Сохранённая привязка другого устройства или сервера");
            JSONObject pending = intent.getJSONObject("pending");
            PairingQr.verify(store.owner(), intent.getString("qr"), pending);
            JSONObject response = Api.call(context, "POST",
                    "/e2ee/provisioning/cancel",
                    Api.obj("session_id", pending.getString("id")));
            // Profile, server and token are checked again after the network call. The server must
            // confirm ok, canceled and the same session id; only then is the intent cleared, by
            // compare-and-replace against the copy read at the start.
            if (!E2eeStore.current(context, store) || !base.equals(Api.base(context))
                    || !token.equals(Api.prefs(context).getString("token", "")))
                throw new SecurityException("Защищённый профиль закрыт");
            if (!response.optBoolean("ok") || !response.optBoolean("canceled")
                    || !pending.getString("id")
                    .equals(response.optString("session_id")))
                throw new SecurityException("Сервер не подтвердил отмену заявки");
            store.replacePairingIntent(intent, new JSONObject());
        }
    }

    /**
     * Continues a saved pairing through PairingApproval.resume. No controller handoff may be
     * saved, and a pairing intent must exist for the current server.
     */
    static JSONObject resumeDeviceProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            if (store.groupState("controller-handoff").length() > 0) {
                throw new SecurityException("Сначала завершите передачу основного устройства");
            }
            if (!rosterRequired(store) || store.groupState("pairing-approval").length() == 0) {
                throw new SecurityException("Нет сохранённой привязки устройства");
            }
            String accountToken = Api.prefs(context).getString("token", "");
            String server = Api.base(context);
            // A one-element array, so the lambdas can see the intent as last written. Active
            // compares the stored intent with it as strings, so a change made outside this
            // operation aborts it.
            final JSONObject[] intentBox = {store.groupState("pairing-approval")};
            if (!server.equals(intentBox[0].optString("server"))) {
                throw new SecurityException("Сохранённая привязка относится к другому серверу");
            }
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store)
                        || !accountToken.equals(Api.prefs(context).getString("token", ""))
                        || !server.equals(Api.base(context)))
                    throw new SecurityException("Защищённый профиль закрыт");
                if (!store.groupState("pairing-approval").toString()
                        .equals(intentBox[0].toString()))
                    throw new SecurityException("Сохранённая привязка изменилась");
            };
            active.check();
            JSONObject local = Api.obj("device_id", store.deviceId(), "signal_device_id",
                    store.signalDeviceId(), "identity_key",
                    b64(store.getIdentityKeyPair().getPublicKey().serialize()));
            // The resume engine gets an intent store, a POST function, publishOwnRoster for the
            // roster change, the Active guard and the clock. Everything it persists goes through
            // replace below.
            return PairingApproval.resume(store.owner(), local, new PairingApproval.Store() {
                public JSONObject intent() { return store.groupState("pairing-approval"); }
                // Each replacement sits between two Active checks. The box is moved to a copy of
                // the replacement in between, so the second check compares against this
                // operation's own write.
                public void replace(JSONObject oldRecord, JSONObject replacement) throws Exception {
                    active.check();
                    store.replacePairingIntent(oldRecord, replacement);
                    intentBox[0] = new JSONObject(replacement.toString());
                    active.check();
                }
                public JSONObject roster() {
                    return store.groupState("device-roster:" + store.owner());
                }
            }, (path, body) -> Api.call(context, "POST", path, body),
                    roster -> publishOwnRoster(context, roster), active,
                    System::currentTimeMillis);
        }
    }

    /**
     * Parses the QR first, so a malformed code fails before any network call, then runs readiness
     * and fetches the session the QR names. PairingQr.verify ties the response to the owner and
     * the QR. The approval_payload the server sent must equal the one computed locally from the
     * response, and any difference stops the pairing.
     */
    static JSONObject inspectDeviceProvisioning(Context context, String qr) throws Exception {
        JSONObject payload = PairingQr.parse(qr);
        ensureReady(context);
        JSONObject response = Api.call(context, "GET", "/e2ee/provisioning/"
                + payload.getString("session"), null);
        PairingQr.verify(E2eeStore.open(context).owner(), qr, response);
        String pending = response.optString("approval_payload");
        if (!PairingQr.approvalPayload(response).equals(pending)) {
            throw new SecurityException("Сервер прислал неожиданный формат подтверждения. Привязка остановлена.");
        }
        return response;
    }

    /**
     * Answers from local state alone: true when a user is logged in and the activation flags
     * written by ensureReady name that same user.
     */
    static boolean isActivated(Context context) {
        String uid = Api.prefs(context).getString("user_id", "");
        return !uid.isEmpty() && uid.equals(Api.prefs(context).getString("e2ee_v2_owner", "")) &&
                Api.prefs(context).getBoolean("e2ee_v2_active", false);
    }

    /**
     * Runs readiness, then reports whether the peer has at least one target device. A null list
     * counts as none.
     */
    static boolean remoteReady(Context context, String uid) throws Exception {
        ensureReady(context);
        org.json.JSONArray devices = targets(context, uid);
        if (devices == null || devices.length() <= 0) return false;
        return true;
    }

    static org.json.JSONArray avatarTargets(Context context, String uid) throws Exception {
        return targets(context, uid);
    }

    /**
     * Encrypts an avatar for the given devices, then requires that exactly one entry per device
     * was appended, in the same order and with matching user and device ids. The entries are then
     * stamped with each device's identity key and Signal id. firstSent allows sent to already hold
     * earlier entries.
     */
    static void encryptAvatarForDevices(E2eeStore store, String uid, org.json.JSONArray devices,
                                        byte[] rawAvatar, org.json.JSONArray sent) throws Exception {
        int firstSent = sent.length();
        encryptForDevices(store, uid, devices, rawAvatar, sent);
        if (sent.length() - firstSent != devices.length()) {
            throw new SecurityException("Неполный пакет устройств фото");
        }
        for (int index = 0; index < devices.length(); ++index) {
            JSONObject device = devices.getJSONObject(index);
            JSONObject item = sent.getJSONObject(firstSent + index);
            if (!uid.equals(item.getString("user_id")) ||
                    !device.getString("device_id").equals(item.getString("device_id"))) {
                throw new SecurityException("Получатель фото изменился");
            }
            item.put("recipient_identity_key", device.getString("identity_key"))
                    .put("recipient_signal_device_id", device.getInt("signal_device_id"));
        }
    }

    /**
     * Without the roster policy this returns the raw server directory, which may be null. With the
     * policy, the list comes from verifiedTargets.
     */
    static org.json.JSONArray targets(Context context, String uid) throws Exception {
        String encodedUid = URLEncoder.encode(uid, "UTF-8");
        if (!rosterRequired(E2eeStore.open(context)))
            return Api.call(context, "GET", "/e2ee/targets?user_id="
                    + encodedUid, null).optJSONArray("devices");
        return verifiedTargets(context, uid);
    }

    /**
     * Reads a user's device list through the signed roster. The store is opened before LOCK is
     * taken; Active then pins profile, token and server for the rest of the operation.
     */
    private static org.json.JSONArray verifiedTargets(Context context, String uid)
            throws Exception {
        E2eeStore store = E2eeStore.open(context);
        String encodedUid = URLEncoder.encode(uid, "UTF-8");
        synchronized (LOCK) {
            String accountToken = Api.prefs(context).getString("token", "");
            String server = Api.base(context);
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store)
                        || !accountToken.equals(Api.prefs(context).getString("token", ""))
                        || !server.equals(Api.base(context)))
                    throw new SecurityException("Защищённый профиль закрыт");
            };
            active.check();
        // The owner's own roster is not refreshed while a controller handoff is saved.
        if (uid.equals(store.owner()) && store.groupState("controller-handoff").length() > 0) {
            throw new SecurityException("Завершите передачу основного устройства перед обновлением собственного состава");
        }
        JSONObject rosterRecord = store.groupState("device-roster:" + uid);
        JSONObject anchor = rosterRecord.optJSONObject("anchor");
        // Without an anchor, the peer's root was never confirmed independently, so the server's
        // list cannot be checked and the call throws.
        if (anchor == null) {
            throw new SecurityException("Сначала независимо подтвердите ключ основного устройства собеседника и его состав устройств");
        }
        JSONObject response = Api.call(context, "GET", "/e2ee/targets?user_id=" + encodedUid, null);
        active.check();
        // DeviceRosterClient.read checks the server's devices and roster head against the stored
        // state and anchor, fetching further entries by GET as needed. Its commit callback stores
        // each verified state with the head's hash, or with an empty hash when head is null.
        DeviceRosterClient.Result result = DeviceRosterClient.read(uid,
                response.getJSONArray("devices"), response.getJSONObject("roster_head"),
                rosterRecord.optJSONObject("state"), anchor,
                path -> Api.call(context, "GET", path, null),
                (state, head) -> {
                    active.check();
                    store.commitRoster(uid, head == null ? "" : head.getString("hash"), anchor, state);
                }, active, System::currentTimeMillis);
        // Stored roots are checked against the verified state before the verified devices are
        // returned.
        store.checkRosterRoots(uid, result.state);
        return result.devices;
        }
    }

    /**
     * The policy is on only when the stored record has version exactly 1. A missing record reads
     * as 0 and keeps the directory-based behaviour.
     */
    private static boolean rosterRequired(E2eeStore store) {
        return store.groupState("device-roster-policy").optInt("version") == 1;
    }

    /**
     * The device id, Signal id and Base64 identity key that roster code uses to recognise this
     * device.
     */
    private static JSONObject localRosterDevice(E2eeStore store) throws Exception {
        return Api.obj("device_id", store.deviceId(), "signal_device_id", store.signalDeviceId(),
                "identity_key", b64(store.getIdentityKeyPair().getPublicKey().serialize()));
    }

    /**
     * Runs device setup. "review" returns the current review and changes nothing. "primary" and
     * "activate" first require that request matches a review and that no handoff, pairing or root
     * recovery is saved.
     */
    static JSONObject deviceSetup(Context context, String action, JSONObject request) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            String owner = store.owner();
            String server = Api.base(context);
            String accountToken = Api.prefs(context).getString("token", "");
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store) || !server.equals(Api.base(context))
                        || !accountToken.equals(Api.prefs(context).getString("token", "")))
                    throw new SecurityException("Защищённый профиль закрыт");
            };
            active.check();
            JSONObject local = localRosterDevice(store);
            JSONObject roster = store.groupState("device-roster:" + owner);
            JSONObject record = store.groupState("device-setup");
            if ("review".equals(action)) {
                return DeviceSetup.review(server, owner, local, roster, record, System.currentTimeMillis());
            }
            DeviceSetup.requireReview(server, owner, local, roster, record, request,
                    System.currentTimeMillis());
            if (store.groupState("controller-handoff").length() > 0
                    || store.groupState("pairing-approval").length() > 0
                    || store.groupState("root-recovery-intent").length() > 0) {
                throw new SecurityException("Сначала завершите сохранённую операцию устройства");
            }
            // "primary" stores the chosen setup, refreshes readiness without roster repair, then
            // forces roster maintenance. "activate" refreshes readiness and reads the owner's own
            // roster through verifiedTargets. Any other action throws.
            if ("primary".equals(action)) {
                JSONObject next = DeviceSetup.choosePrimary(server, owner, local, roster,
                        record, request, System.currentTimeMillis());
                active.check();
                store.replaceDeviceSetup(record, roster, next);
                ensureReady(context, false);
                maintainOwnRosterReady(context, store, true);
            } else if ("activate".equals(action)) {
                ensureReady(context, false);
                verifiedTargets(context, owner);
            } else {
                throw new SecurityException("Неизвестное действие настройки");
            }
            active.check();
            // The roster is read again after the action, since it may have been republished.
            // activateDeviceSetup gets it with the current setup, and the returned review shows
            // the stored result.
            JSONObject currentRoster = store.groupState("device-roster:" + owner);
            store.activateDeviceSetup(server, store.groupState("device-setup"),
                    currentRoster, System.currentTimeMillis());
            active.check();
            return DeviceSetup.review(server, owner, localRosterDevice(store),
                    currentRoster, store.groupState("device-setup"), System.currentTimeMillis());
        }
    }

    /**
     * Controller handoff is offered only under the signed-roster policy.
     */
    static boolean controllerHandoffEnabled(Context context) throws Exception {
        synchronized (LOCK) { return rosterRequired(E2eeStore.open(context)); }
    }

    /**
     * Refreshes readiness without roster repair, then publishes. Handoff operations are refused on
     * this path.
     */
    static JSONObject publishOwnRoster(Context context, JSONObject desired) throws Exception {
        synchronized (LOCK) {
            ensureReady(context, false);
            return publishOwnRosterReady(context, desired);
        }
    }

    private static JSONObject publishOwnRosterReady(Context context, JSONObject desired)
            throws Exception {
        return publishOwnRosterReady(context, desired, false);
    }

    /**
     * Publishes a change to the owner's signed roster. A handoff is allowed only when
     * allowControllerHandoff is set and a handoff intent is stored. Without the flag, a handoff in
     * the stored intent, the desired kind or the pending operation aborts the call.
     */
    private static JSONObject publishOwnRosterReady(Context context, JSONObject desired,
                                                    boolean allowControllerHandoff)
            throws Exception {
        synchronized (LOCK) {
            // currentBox holds the roster record as last written by this operation. Active
            // requires the stored record to match it, so the callbacks below move it forward after
            // each write.
            final JSONObject[] currentBox = new JSONObject[1];
            E2eeStore store = E2eeStore.open(context);
            String owner = store.owner();
            String rosterKey = "device-roster:" + owner;
            String accountToken = Api.prefs(context).getString("token", "");
            String server = Api.base(context);
            currentBox[0] = store.groupState(rosterKey);
            final JSONObject[] currentHolder = currentBox;
            if (!allowControllerHandoff && (store.groupState("controller-handoff").length() > 0 ||
                    "handoff".equals(desired.optString("kind")) ||
                    "handoff".equals(currentHolder[0].optJSONObject("pending") == null
                            ? "" : currentHolder[0].getJSONObject("pending")
                            .getJSONObject("operation").optString("kind")))) {
                throw new SecurityException("Передача основного устройства требует сохранённого согласия обоих устройств");
            }
            if (allowControllerHandoff
                    && (!rosterRequired(store) || store.groupState("controller-handoff").length() == 0)) {
                throw new SecurityException("Нет сохранённой передачи основного устройства");
            }
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store)
                        || !accountToken.equals(Api.prefs(context).getString("token", ""))
                        || !server.equals(Api.base(context)))
                    throw new SecurityException("Защищённый профиль закрыт");
                if (!store.groupState(rosterKey).toString().equals(currentHolder[0].toString()))
                    throw new SecurityException("Локальный корень или операция изменились");
            };
            active.check();
            JSONObject local = Api.obj("device_id", store.deviceId(), "signal_device_id",
                    store.signalDeviceId(), "identity_key",
                    b64(store.getIdentityKeyPair().getPublicKey().serialize()));
            // An initialize operation, whether asked for now or already pending, must pass
            // DeviceSetup.requireInitialization against the saved setup record.
            if ("initialize".equals(desired.optString("kind"))
                    || "initialize".equals(currentHolder[0].optJSONObject("pending") == null
                            ? "" : currentHolder[0].getJSONObject("pending")
                            .getJSONObject("operation").optString("kind"))) {
                DeviceSetup.requireInitialization(server, owner, local, currentHolder[0],
                        store.groupState("device-setup"));
            }
            // DeviceRosterPublisher drives the publication through four callbacks: POST, signing
            // with the identity key, saving the pending operation, and committing the verified
            // state.
            return DeviceRosterPublisher.publish(owner, local, currentHolder[0], desired,
                    (path, body) -> Api.call(context, "POST", path, body),
                    signingInput -> {
                        // Active is checked before each signature. Message and signature bytes are
                        // zeroed, and only the Base64 string is returned.
                        active.check();
                        byte[] messageBytes = signingInput.getBytes(StandardCharsets.UTF_8);
                        byte[] signature = null;
                        try {
                            signature = store.getIdentityKeyPair().getPrivateKey()
                                    .calculateSignature(messageBytes);
                            return b64(signature);
                        } finally {
                            Arrays.fill(messageBytes, (byte) 0);
                            if (signature != null) Arrays.fill(signature, (byte) 0);
                        }
                    },
                    (pending, signingInput) -> {
                        // The pending operation and its new anchor are saved before the server
                        // commit, and the holder then follows that write.
                        active.check();
                        JSONObject updated = new JSONObject(currentHolder[0].toString()).put(
                                "anchor", pending.getJSONObject("anchor")).put("pending", pending);
                        store.replaceRosterRecord(owner, currentHolder[0], updated);
                        currentHolder[0] = updated;
                        active.check();
                    },
                    (state, pending, targets) -> {
                        // The commit is refused when the pending operation passed in differs from
                        // the stored one. Otherwise the new state and anchor are stored and
                        // pending is dropped, all in one replacement.
                        active.check();
                        if (!currentHolder[0].getJSONObject("pending").toString()
                                .equals(pending.toString())) {
                            throw new SecurityException("Сохранённая операция изменилась");
                        }
                        JSONObject updated = new JSONObject(currentHolder[0].toString())
                                .put("anchor", pending.getJSONObject("anchor"))
                                .put("state", state);
                        updated.remove("pending");
                        store.replaceRosterRecord(owner, currentHolder[0], updated);
                        currentHolder[0] = updated;
                        active.check();
                    },
                    active, System::currentTimeMillis);
        }
    }

    /**
     * Runs readiness, then roster maintenance; the flag is passed on as force.
     */
    static JSONObject maintainOwnRoster(Context context, boolean allowControllerHandoff)
            throws Exception {
        synchronized (LOCK) {
            ensureReady(context, false);
            return maintainOwnRosterReady(context, E2eeStore.open(context),
                    allowControllerHandoff);
        }
    }

    /**
     * Takes no lock of its own; each caller shown here holds LOCK. While a handoff is saved it
     * reports action-required with zero publications and changes nothing. Otherwise
     * DeviceRosterLifecycle.maintain reads the roster through the supplier and publishes through
     * publishOwnRosterReady, which refuses handoff operations.
     */
    private static JSONObject maintainOwnRosterReady(Context context, E2eeStore store, boolean force) throws Exception {
        String token = Api.prefs(context).getString("token", "");
        String base = Api.base(context);
        String userId = store.owner();
        DeviceRosterClient.Active active = () -> {
            if (!E2eeStore.current(context, store) ||
                    !token.equals(Api.prefs(context).getString("token", "")) ||
                    !base.equals(Api.base(context))) throw new SecurityException("Защищённый профиль закрыт");
        };
        active.check();
        if (store.groupState("controller-handoff").length() > 0) {
            return Api.obj("status", "action-required", "reason", "controller-handoff", "publications", 0);
        }
        return DeviceRosterLifecycle.maintain(
                userId,
                Api.obj("device_id", store.deviceId(),
                        "signal_device_id", store.signalDeviceId(),
                        "identity_key", b64(store.getIdentityKeyPair()
                                .getPublicKey().serialize())),
                force,
                () -> store.groupState("device-roster:" + userId),
                publication -> publishOwnRosterReady(context, publication),
                active,
                () -> System.currentTimeMillis());
    }

    /** Выполняет шаги передачи управления своим составом устройств. */
    static JSONObject controllerHandoff(Context context, String action, JSONObject payload) throws Exception {
        // The payload is copied first, so later changes by the caller are not seen. The flow runs
        // under LOCK and needs the roster policy, and its Active also aborts while a pairing
        // intent is saved.
        JSONObject input = payload == null ? new JSONObject() : new JSONObject(payload.toString());
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            if (!rosterRequired(store)) throw new SecurityException("Сначала завершите переход на подписанный состав устройств");
            String owner = store.owner();
            String token = Api.prefs(context).getString("token", "");
            String base = Api.base(context);
            DeviceRosterClient.Active active = () -> {
                // Смена профиля, аккаунта или незавершённая привязка прерывают передачу.
                if (!E2eeStore.current(context, store) ||
                        !token.equals(Api.prefs(context).getString("token", "")) ||
                        !base.equals(Api.base(context))) throw new SecurityException("Защищённый профиль закрыт");
                if (store.groupState("pairing-approval").length() > 0) throw new SecurityException(
                        "Сначала завершите сохранённую привязку устройства");
            };
            active.check();
            JSONObject local = Api.obj(
                    "device_id", store.deviceId(),
                    "signal_device_id", store.signalDeviceId(),
                    "identity_key", b64(store.getIdentityKeyPair().getPublicKey().serialize()));
            // The signer checks Active both before and after signing, and zeroes the message and
            // signature bytes.
            ControllerHandoff.Sign signer = unsigned -> {
                active.check();
                byte[] message = unsigned.getBytes(StandardCharsets.UTF_8);
                byte[] signature = null;
                try {
                    signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(message);
                    active.check();
                    return b64(signature);
                } finally {
                    Arrays.fill(message, (byte) 0);
                    if (signature != null) Arrays.fill(signature, (byte) 0);
                }
            };
            // The flow's store wraps every intent or record replacement in Active checks, and its
            // roster publication is allowed to carry handoff operations.
            ControllerHandoffFlow flow = new ControllerHandoffFlow(owner, base, local,
                    new ControllerHandoffFlow.Store() {
                        @Override
                        public JSONObject intent() { return store.groupState("controller-handoff"); }
                        @Override
                        public JSONObject record() { return store.groupState("device-roster:" + owner); }
                        @Override
                        public void replaceIntent(JSONObject expected, JSONObject value) throws Exception {
                            active.check();
                            store.replaceControllerIntent(expected, value);
                            active.check();
                        }
                        @Override
                        public void replaceRecord(JSONObject expected, JSONObject value) throws Exception {
                            active.check();
                            store.replaceRosterRecord(owner, expected, value);
                            active.check();
                        }
                    }, signer,
                    roster -> publishOwnRosterReady(context, roster, true),
                    active, () -> System.currentTimeMillis());
            // begin uses the caller's nonce, or a random UUID when none is given. inspect checks a
            // proposal against the roster record without the flow. finish takes an optional reply.
            // An unknown action throws.
            switch (action) {
                case "status": return flow.status();
                case "begin": return flow.begin(input.getString("target"),
                        input.has("nonce") ? input.getString("nonce") : UUID.randomUUID().toString());
                case "approve": return flow.approve(input.getJSONObject("proposal"));
                case "inspect": return ControllerHandoff.inspect(owner, base, local,
                        store.groupState("device-roster:" + owner),
                        input.getJSONObject("proposal"), active, () -> System.currentTimeMillis());
                case "apply": return flow.apply(input.getJSONObject("entry"));
                case "finish": return flow.finish(input.has("reply") ? input.getJSONObject("reply") : null);
                case "cancel": return flow.cancel();
                default: throw new SecurityException("Неизвестное действие передачи управления");
            }
        }
    }

    /** Отзывает устройство через новый подписанный состав или прямым запросом к серверу. */
    static JSONObject revokeRegisteredDevice(Context context,
                                             String blindDeviceId) throws Exception {
        // Under the roster policy, revocation is a roster publication of kind "revoke"; without
        // it, revocation is a direct server call. The store is opened without LOCK, and
        // publishOwnRoster takes it.
        E2eeStore store = E2eeStore.open(context);
        if (rosterRequired(store)) {
            return publishOwnRoster(context, Api.obj(
                    "kind", "revoke", "device_id", blindDeviceId));
        }
        return Api.call(context, "POST", "/e2ee/devices/revoke",
                Api.obj("device_id", blindDeviceId));
    }

    /**
     * Готовит код проверки своего состава; доступно только действующему
     * основному устройству без незавершённых изменений.
     */
    static JSONObject ownRosterVerification(Context context) throws Exception {
        // Returns null while no roster state exists. Otherwise this device must be the unexpired
        // controller with nothing pending, and requireMembers confirms it is listed itself before
        // the code is built from anchor and state.
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            JSONObject record = store.groupState("device-roster:" + store.owner());
            JSONObject state = record.optJSONObject("state");
            if (state == null) return null;
            if (record.optJSONObject("pending") != null ||
                    state.getLong("expires_at") <= System.currentTimeMillis()
                    || !store.deviceId().equals(state.getString("controller_device_id"))) {
                throw new SecurityException(
                        "Код состава нужно открыть на действующем основном устройстве после синхронизации");
            }
            DeviceRoster.requireMembers(state, new JSONArray().put(Api.obj(
                    "device_id", store.deviceId(),
                    "signal_device_id", store.signalDeviceId(),
                    "identity_key", b64(store.getIdentityKeyPair()
                            .getPublicKey().serialize()))), System.currentTimeMillis());
            return RosterVerification.create(
                    store.owner(), record.getJSONObject("anchor"), state);
        }
    }

    /**
     * Accepts a peer's roster after the user compared digests. RosterVerification.check yields
     * anchor and head, and a pending change blocks the call. An earlier anchor must agree on user
     * id, device id, Signal id and identity key; a changed root is refused here.
     */
    static JSONObject acceptRosterVerification(Context context, String userId,
            String expectedUserDigest, String remoteDigest) throws Exception {
        synchronized (LOCK) {
            final JSONObject[] current = new JSONObject[1];
            E2eeStore store = E2eeStore.open(context);
            String kind = "device-roster:" + userId;
            String token = Api.prefs(context).getString("token", "");
            String base = Api.base(context);
            current[0] = store.groupState(kind);
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store) ||
                        !token.equals(Api.prefs(context)
                                .getString("token", "")) ||
                        !base.equals(Api.base(context))) {
                    throw new SecurityException("Защищённый профиль закрыт");
                }
                // Запись состава не должна меняться в обход этой операции.
                if (!store.groupState(kind).toString()
                                .equals(current[0].toString())) {
                    throw new SecurityException(
                            "Локальный корень или операция изменились");
                }
            };
            active.check();
            JSONObject checked = RosterVerification.check(
                    userId, expectedUserDigest, remoteDigest);
            JSONObject anchor = checked.getJSONObject("anchor");
            JSONObject state = current[0].optJSONObject("state");
            JSONObject previous = current[0].optJSONObject("anchor");
            if (current[0].optJSONObject("pending") != null) {
                throw new SecurityException(
                        "Сначала завершите изменение своего состава");
            }
            if (previous != null) {
                for (String field : new String[] {
                        "user_id", "device_id", "signal_device_id",
                        "identity_key" }) {
                    if (!previous.get(field).equals(anchor.get(field))) {
                        throw new SecurityException(
                                "Корень изменился. Требуется отдельное подтверждение "
                                        + "восстановления аккаунта");
                    }
                }
            }
            JSONObject head = checked.getJSONObject("head");
            // The chain is read from the checked head without a server device list. Each verified
            // step is committed as anchor plus state, and current follows, so Active keeps
            // matching.
            DeviceRosterClient.Result loaded = DeviceRosterClient.read(
                    userId, null, head, state, anchor,
                    (path) -> Api.call(context, "GET", path, null),
                    (verified, additions) -> {
                        active.check();
                        JSONObject replacement = Api.obj("anchor", anchor, "state", verified);
                        store.replaceRosterRecord(userId, current[0], replacement);
                        current[0] = replacement;
                        active.check();
                    },
                    active, () -> System.currentTimeMillis());
            active.check();
            store.checkRosterRoots(userId, loaded.state);
            return loaded.state;
        }
    }

    /**
     * Сбрасывает корень состава чужого аккаунта. Без checkpoint возвращает
     * обзор; с ним проверяет цепочку состава и заменяет сохранённый корень.
     */
    static JSONObject peerRootReset(Context context, String userId,
            String pin, String acknowledgement, JSONObject checkpoint) throws Exception {
        // Refuses without the policy, and for the owner's own account. The current record and
        // retired roots are captured once, Active aborts if either changes, and replacePeerRoot
        // receives the same captured values as its expectations.
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            if (!rosterRequired(store) || userId.equals(store.owner())) {
                throw new SecurityException("Сначала включите подписанный состав. "
                        + "Для своего аккаунта используйте восстановление устройства");
            }
            final String server = Api.base(context);
            final String accountToken = Api.prefs(context).getString("token", "");
            final JSONObject capturedRecord =
                    store.groupState("device-roster:" + userId);
            final JSONArray capturedRetired = store.retiredRoots(userId);
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store) ||
                        !server.equals(Api.base(context)) ||
                        !accountToken.equals(Api.prefs(context)
                                .getString("token", "")) ||
                        !capturedRecord.toString().equals(
                                store.groupState("device-roster:" + userId)
                                        .toString()) ||
                        !capturedRetired.toString().equals(
                                store.retiredRoots(userId).toString())) {
                    throw new SecurityException(
                            "Аккаунт или прежний корень изменились");
                }
            };
            active.check();
            // Reset snapshot: server, owner, this device, the peer, the captured record and
            // retired roots, the pin entered, the user's acknowledgement of the comparison, and
            // the current time.
            JSONObject reset = Api.obj(
                    "server", server,
                    "owner", store.owner(),
                    "local", localRosterDevice(store),
                    "peer", userId,
                    "record", capturedRecord,
                    "retired", capturedRetired,
                    "token", pin,
                    "compared", acknowledgement,
                    "now", System.currentTimeMillis());
            // Without a checkpoint only a review is returned. With one, PeerRootReset.require
            // validates it against the snapshot.
            if (checkpoint == null) return PeerRootReset.review(reset);
            JSONObject verified = PeerRootReset.require(reset, checkpoint);
            JSONObject expected = verified.getJSONObject("checkpoint");
            JSONObject anchor = expected.getJSONObject("anchor");
            JSONObject head = expected.getJSONObject("head");
            // The chain is read from scratch (null state) up to the checkpoint head under the new
            // anchor. Retired roots are rejected in each commit callback and again on the final
            // state, which then replaces the captured record.
            JSONObject loaded = DeviceRosterClient.read(
                    userId, null, head, null, anchor,
                    (path) -> Api.call(context, "GET", path, null),
                    (state, additions) -> {
                        active.check();
                        PeerRootReset.rejectRetired(state, verified.getJSONArray("retired"));
                    },
                    active, () -> System.currentTimeMillis()).state;
            active.check();
            PeerRootReset.rejectRetired(loaded, verified.getJSONArray("retired"));
            store.replacePeerRoot(userId, capturedRecord, capturedRetired,
                    anchor, loaded, System.currentTimeMillis());
            return Api.obj("ok", true, "state", loaded);
        }
    }

    /**
     * Recovers this account's own roster root in phases. "review" and "confirm" fetch the server's
     * recovery context; "confirm" signs it and saves a signed intent, then goes on to the same
     * resume logic that "resume" runs. Any other phase throws.
     */
    static JSONObject ownRootRecovery(Context c, String phase, JSONObject adminPairing) throws Exception {
        synchronized (LOCK) {
        E2eeStore st=E2eeStore.open(c); String user=st.owner(); String base=Api.base(c); String token=Api.prefs(c).getString("token","");
        // Besides a change of profile, Active aborts while a handoff or pairing intent is saved.
        DeviceRosterClient.Active active=()-> {
            if(!E2eeStore.current(c,st) || !base.equals(Api.base(c)) || !token.equals(Api.prefs(c).getString("token","")))
                throw new SecurityException("\u0417\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u0437\u0430\u043a\u0440\u044b\u0442");
            if(st.groupState("controller-handoff").length()>0 || st.groupState("pairing-approval").length()>0)
                throw new SecurityException("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u0443\u044e \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");
        };
        active.check();
        // snapshot holds what review and require judge: server, user, this device, setup record,
        // roster record, retired roots and time. The time is refreshed after the network call.
        JSONObject intent=st.groupState("root-recovery-intent"), snapshot=Api.obj(
            "server",base,"user",user,"device",localRosterDevice(st),"origin",st.groupState("device-setup"),
            "record",st.groupState("device-roster:"+user),"retired",st.retiredRoots(user),"now",System.currentTimeMillis());
        if ("review".equals(phase) || "confirm".equals(phase)) {
            if ("confirm".equals(phase) && adminPairing==null) throw new SecurityException("\u041d\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f");
            // A stored intent blocks review and confirm unless all of these hold: its phase is
            // signed, its expires_at is not later than now, the own roster record is empty, and,
            // for confirm, the caller passes it back as previous_intent.
            if(intent.length()>0 && (!"signed".equals(intent.optString("phase")) ||
                intent.getJSONObject("context").getLong("expires_at")>System.currentTimeMillis() || snapshot.getJSONObject("record").length()>0 ||
                ("confirm".equals(phase) && (!adminPairing.has("previous_intent") || !intent.toString()
                    .equals(adminPairing.getJSONObject("previous_intent").toString())))))
                throw new SecurityException("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043a\u043e\u0440\u043d\u044f");
            JSONObject server=Api.call(c,"GET","/e2ee/device-roster/recovery-context?device_id="+
                URLEncoder.encode(st.deviceId(),"UTF-8"),null); active.check();
            snapshot.put("now",System.currentTimeMillis());
            if ("review".equals(phase)) {
                JSONObject review=OwnRootRecovery.review(snapshot,server);
                if(intent.length()>0) review.put("previous_intent",new JSONObject(intent.toString()));
                return review;
            }
            JSONObject previous=new JSONObject(intent.toString());
            // require validates the admin pairing against the snapshot and the server context. The
            // recovery context and retired roots it returns go into the new intent.
            JSONObject context=OwnRootRecovery.require(snapshot,server,adminPairing); JSONObject recoveryContext=context.getJSONObject("context"); active.check();
            byte[] document=DeviceRoster.canonical(recoveryContext.getJSONObject("document")).getBytes(StandardCharsets.UTF_8);
            byte[] statement=OwnRootRecovery.canonical(recoveryContext).getBytes(StandardCharsets.UTF_8);
            byte[] proof=null, signature=null; try {
                // Makes two identity-key signatures: proof over the canonical roster document, and
                // signature over the canonical recovery statement. The new intent replaces the
                // previous one only while the roster record still equals the snapshot's.
                proof=st.getIdentityKeyPair().getPrivateKey().calculateSignature(document);
                signature=st.getIdentityKeyPair().getPrivateKey().calculateSignature(statement);
                intent=Api.obj("version",1,"phase","signed","context",recoveryContext,"retired",
                    context.getJSONArray("retired"),"proof",b64(proof),"signature",b64(signature));
                st.replaceRootRecoveryIntent(previous,snapshot.getJSONObject("record"),intent);
            } finally {
                // Wipe signed material and signatures from memory.
                Arrays.fill(document,(byte)0); Arrays.fill(statement,(byte)0);
                if(proof!=null) Arrays.fill(proof,(byte)0);
                if(signature!=null) Arrays.fill(signature,(byte)0); }
            active.check();
        }
        else if (!"resume".equals(phase)) throw new SecurityException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043a\u043e\u0440\u043d\u044f");
        // Resume checks: version must be the number 1, the phase signed or acknowledged, the setup
        // record in phase recovery, and the context issued for this server and user. Device id,
        // identity key and Signal id must then equal the ones recorded in the context.
        Object version=intent.opt("version"); JSONObject context=intent.optJSONObject("context"); JSONObject origin=st.groupState("device-setup");
        JSONObject current=localRosterDevice(st);
        if(!(version instanceof Number) || ((Number)version).doubleValue()!=1 || !Arrays.asList("signed","acknowledged").contains(intent.optString("phase")) ||
            !"recovery".equals(origin.optString("phase")) || context==null ||
            !base.equals(context.optString("server")) || !user.equals(context.optString("user_id")))
            throw new SecurityException("\u041d\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0433\u043e \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u044d\u0442\u043e\u0433\u043e \u043f\u0440\u043e\u0444\u0438\u043b\u044f");
        for(String key:new String[]{"device_id","identity_key"}) if(!current.get(key).equals(context.getJSONObject("device").get(key)))
            throw new SecurityException("\u041a\u043b\u044e\u0447 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
        if(st.signalDeviceId()!=context.getJSONObject("device").getInt("signal_device_id"))
            throw new SecurityException("Signal ID \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
        // Proof and signature are verified at the context's issue time. Retired roots are then
        // rejected against the verified state and anchor.
        JSONObject verified=OwnRootRecovery.verify(context,intent.getString("proof"),intent.getString("signature"),
            context.getLong("issued_at")); PeerRootReset.rejectRetired(verified.getJSONObject("state"),
            intent.getJSONArray("retired"),verified.getJSONObject("anchor"));
        // Phase signed has not reached the server yet, so the own roster must still be empty. The
        // intent string is kept to detect any change while the call runs.
        if("signed".equals(intent.getString("phase"))) {
            JSONObject oldRoster=st.groupState("device-roster:"+user); if(oldRoster.length()>0)
                throw new SecurityException("\u0421\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0441\u043e\u0441\u0442\u0430\u0432 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
            String marker=intent.toString();
            JSONObject response;
            try { response=Api.call(c,"POST","/e2ee/device-roster/recover",Api.obj("context",context,
                    "proof",intent.getString("proof"),"signature",intent.getString("signature"))); }
            catch(Exception first){
                // On failure, a stored previous intent is consulted. When the server's recovery
                // context reports a completed reset with that intent's reset_id, the previous
                // intent is restored and the method re-enters in resume. Otherwise the original
                // error is rethrown.
                active.check();
                JSONObject previous=st.groupState("root-recovery-previous-intent");
                if(previous.length()>0){
                    JSONObject recovered=Api.call(c,"GET","/e2ee/device-roster/recovery-context?device_id="+
                        URLEncoder.encode(st.deviceId(),"UTF-8"),null);
                    active.check(); JSONObject completed=recovered.optJSONObject("completed");
                    if(completed!=null && previous.getJSONObject("context").getString("reset_id").equals(completed.optString("reset_id"))) {
                        st.replaceRootRecoveryIntent(intent,oldRoster,previous);
                        return ownRootRecovery(c,"resume",null);
                    }
                }
                throw first;
            }
            active.check(); Object sequence=response.opt("sequence");
            // The server must answer ok, with a numeric sequence and a hash equal to the verified
            // state's, and the stored intent must still equal the string kept before the call.
            // Only then does acknowledgeRootRecovery record it.
            if(!marker.equals(st.groupState("root-recovery-intent").toString()) ||
                !response.optBoolean("ok") || !(sequence instanceof Number) ||
                ((Number)sequence).doubleValue()!=verified.getJSONObject("state").getLong("sequence") ||
                !verified.getJSONObject("state").getString("hash").equals(response.optString("hash")))
                throw new SecurityException("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b \u043d\u043e\u0432\u044b\u0439 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u043d\u044b\u0439 \u043a\u043e\u0440\u0435\u043d\u044c");
            st.acknowledgeRootRecovery(base,intent,oldRoster); active.check();
        }
        // Both phases end the same way: roster maintenance, then finishRootRecovery with the
        // current intent, setup and roster. The stored state is returned.
        maintainOwnRosterReady(c,st,false); active.check();
        st.finishRootRecovery(base,st.groupState("root-recovery-intent"),st.groupState("device-setup"),
            st.groupState("device-roster:"+user),System.currentTimeMillis());
        return Api.obj("ok",true,"state",st.groupState("device-roster:"+user).getJSONObject("state"));
        }
    }

    /**
     * Loads a user's verified roster state and throws when none is stored. Stored roots are
     * checked against it before it is returned.
     */
    private static JSONObject rosterState(E2eeStore st,String user) throws Exception {
        JSONObject value=st.groupState("device-roster:"+user).optJSONObject("state");
        if(value==null) throw new SecurityException("\u041d\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u043e\u0433\u043e \u0441\u043e\u0441\u0442\u0430\u0432\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
        st.checkRosterRoots(user, value); return value;
    }

    /**
     * Signal address of this device: owner id plus Signal device id.
     */
    static SignalProtocolAddress localAddress(E2eeStore s) {
        return new SignalProtocolAddress(s.owner(), s.signalDeviceId());
    }

    /**
     * Under the roster policy, each user's roster is refreshed once, tracked by the set, and every
     * device must be a member of it. Identity is verified for every device in both modes.
     */
    static void verifyAudience(Context c, E2eeStore st, JSONArray devices) throws Exception {
        Set<String> checked=new HashSet<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i); String peer=device.getString("user_id");
            if(rosterRequired(st)){
                if(checked.add(peer)) targets(c,peer);
                DeviceRoster.requireMembers(rosterState(st,peer), new JSONArray().put(device),
                    System.currentTimeMillis());
            }
            verifyIdentity(st, peer, device);
        }
    }

    /**
     * Reads the identity key from a device's Base64 identity_key field.
     */
    private static IdentityKey identityFrom(JSONObject d) throws Exception {
        return new IdentityKey(un64(d.getString("identity_key")));
    }

    /**
     * This device itself passes when user, Signal id, identity and device id all match. Under the
     * roster policy the roster identity is adopted. Otherwise trust on first use applies: a
     * changed saved key, or an unseen device of a peer with known devices, raises
     * IdentityChangedException. A saved but unverified key is refused, and a peer never seen
     * before passes without anything being saved.
     */
    private static void verifyIdentity(E2eeStore st, String peer, JSONObject d) throws Exception {
        int id=d.getInt("signal_device_id"); SignalProtocolAddress a=new SignalProtocolAddress(peer,id);
        IdentityKey current=identityFrom(d),saved=st.getIdentity(a);
        if(peer.equals(st.owner()) && id==st.signalDeviceId() && current.equals(st.getIdentityKeyPair().getPublicKey()) && st.deviceId().equals(d.optString("device_id"))) return;
        if(rosterRequired(st)) {
            st.adoptRosterIdentity(peer,d);
            return;
        }
        if(saved!=null&&!saved.equals(current))
            throw new IdentityChangedException(peer,id,saved.getFingerprint(),current.getFingerprint());
        if(saved==null&&st.hasPeerIdentity(peer))
            throw new IdentityChangedException(peer,id,
                "\u041d\u043e\u0432\u043e\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u2014 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043d\u043e\u0432\u043e\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u00bb",current.getFingerprint());
        if(saved!=null&&!st.isVerifiedPeer(peer,id,current))
            throw new SecurityException("\u041a\u043b\u044e\u0447 \u0441\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u043c\u0443. "+
                "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430.");
    }

    /**
     * Safety code for one device: SHA-256 over a newline-joined label, peer id, Signal device id
     * and Base64 key, rendered as 64 uppercase hex digits. acceptVerifiedKey compares user input
     * against it.
     */
    static String keyCode(String peer,int id,String key)throws Exception{
        byte[] hash=MessageDigest.getInstance("SHA-256").digest(("mayak-contact-key-v1\n"+peer+"\n"+id+"\n"+key).getBytes(StandardCharsets.UTF_8));
        StringBuilder out=new StringBuilder(); for(byte b:hash)out.append(String.format(Locale.ROOT,"%02X",b&0xff)); return out.toString();
    }

    /**
     * Returns the raw server device list for a peer, without roster checks, with each entry marked
     * as manually verified and as automatically trusted or not. A null list is returned as null.
     */
    static JSONArray peerDevices(Context c,String peer)throws Exception{
        ensureReady(c); JSONArray devices=Api.call(c,"GET","/e2ee/targets?user_id="+URLEncoder.encode(peer,"UTF-8"),null).optJSONArray("devices");
        E2eeStore st=E2eeStore.open(c); for(int i=0;devices!=null&&i<devices.length();i++){ JSONObject d=devices.getJSONObject(i);
            IdentityKey k=identityFrom(d); int id=d.getInt("signal_device_id");
            d.put("key_verified",st.isManuallyVerifiedPeer(peer,id,k)); d.put("key_auto_trusted",st.isVerifiedPeer(peer,id,k));
        } return devices;
    }

    /**
     * Unchecked error for missing recipient key material, such as an absent Kyber prekey or too
     * few bundles.
     */
    static final class RecipientKeysUnavailableException extends IllegalStateException {
        RecipientKeysUnavailableException(String message) { super(message); }
    }

    /**
     * Checks the sender of an incoming message; formats below the current packet format are
     * skipped. Under the roster policy the sender's roster is refreshed, and a member must match
     * both the Signal id and the device id before its identity is adopted.
     */
    static void requireVerifiedSender(Context context, E2eeStore store, JSONObject envelope)
            throws Exception {
        if (envelope.optInt("content_format") < ChatPacket.format()) return;
        String senderUser = envelope.getString("user_id");
        int senderSignalDeviceId = envelope.getInt("sender_signal_device_id");
        if (rosterRequired(store)) {
            targets(context, senderUser);
            JSONObject roster = rosterState(store, senderUser);
            JSONArray members = roster.getJSONArray("devices");
            JSONObject sender = null;
            for (int i = 0; i < members.length(); i++) {
                JSONObject candidate = members.getJSONObject(i);
                if (senderSignalDeviceId == candidate.getInt("signal_device_id")
                        && envelope.getString("sender_device_id")
                                .equals(candidate.getString("device_id"))) sender = candidate;
            }
            if (sender == null) throw new SecurityException(
                    "Устройство отправителя не входит в подтверждённый состав");
            store.adoptRosterIdentity(senderUser, sender);
            return;
        }
        // Without the policy, this device's own sends are checked against the local key. An
        // unknown sender is looked up in the catalog and refused if the peer already has known
        // devices; otherwise the peer's whole set is trusted on first use before the final
        // verification test.
        SignalProtocolAddress sender = new SignalProtocolAddress(
                senderUser, senderSignalDeviceId);
        IdentityKey key = senderUser.equals(store.owner())
                && senderSignalDeviceId == store.signalDeviceId()
                ? store.getIdentityKeyPair().getPublicKey() : store.getIdentity(sender);
        if (key == null) {
            JSONArray devices = targets(context, senderUser);
            JSONObject matched = null;
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (senderSignalDeviceId == device.optInt("signal_device_id")
                        && envelope.optString("sender_device_id")
                                .equals(device.optString("device_id"))) matched = device;
            }
            if (matched == null) throw new SecurityException(
                    "Устройство отправителя отсутствует в каталоге ключей");
            if (store.hasPeerIdentity(senderUser)) throw new SecurityException(
                    "У собеседника появилось новое устройство. Подтвердите его в проверке безопасности.");
            store.trustInitialPeerSet(senderUser, devices);
            key = store.getIdentity(sender);
        }
        if (!store.isVerifiedPeer(senderUser, senderSignalDeviceId, key)) {
            throw new SecurityException(
                    "Ключ отправителя изменился. Сверьте код в карточке человека.");
        }
    }

    /**
     * Trust on first use after the user approved it. A fresh lookup must belong to the user and
     * list the device with the same Signal id and identity key. A different stored key is never
     * replaced here. The key is saved only when none was stored, and a tofu-peer record keeps key,
     * time and method.
     */
    static void acceptFirstSeenDevice(Context context, String userId, JSONObject device)
            throws Exception {
        synchronized (LOCK) {
            JSONObject response = Api.call(context, "GET",
                    "/e2ee/targets?user_id=" + URLEncoder.encode(userId, "UTF-8"), null);
            if (!userId.equals(response.optString("user_id"))) throw new SecurityException(
                    "Каталог устройств относится к другому аккаунту");
            JSONObject server = null;
            JSONArray devices = response.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject candidate = devices.getJSONObject(i);
                if (device.getString("device_id").equals(candidate.optString("device_id"))) {
                    server = candidate;
                }
            }
            if (server == null || device.getInt("signal_device_id")
                    != server.getInt("signal_device_id")
                    || !device.getString("identity_key")
                    .equals(server.getString("identity_key"))) {
                throw new SecurityException("Ключ изменился. Откройте проверку заново.");
            }
            E2eeStore store = E2eeStore.open(context);
            IdentityKey pinned = identityFrom(server);
            SignalProtocolAddress address = new SignalProtocolAddress(
                    userId, server.getInt("signal_device_id"));
            IdentityKey stored = store.getIdentity(address);
            if (stored != null && !stored.equals(pinned)) throw new SecurityException(
                    "Ранее известный ключ изменился. Без независимой проверки его заменить нельзя.");
            if (stored == null) store.saveIdentity(address, pinned);
            store.saveGroupState("tofu-peer:" + userId + ":" + address.getDeviceId(), Api.obj(
                    "identity_key", server.getString("identity_key"),
                    "at", System.currentTimeMillis(),
                    "method", "user-approved-first-use"));
        }
    }

    /**
     * Accepts a key after manual code comparison. The device is looked up again and the code
     * recomputed from the server's values. The entered code has whitespace and hyphens stripped
     * and is uppercased, so "ab12-cd34" becomes "AB12CD34", then it is compared in constant time.
     */
    static void acceptVerifiedKey(Context context, String userId, JSONObject device, String expectedSafetyCode)
            throws Exception {
        synchronized (LOCK) {
            JSONObject p = Api.call(context, "GET",
                    "/e2ee/targets?user_id=" + URLEncoder.encode(userId, "UTF-8"), null);
            JSONObject server = null;
            JSONArray devices = p.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject keyDevice = devices.getJSONObject(i);
                if (device.getString("device_id").equals(keyDevice.optString("device_id"))) {
                    server = keyDevice;
                }
            }
            if (server == null || server.getInt("signal_device_id") != device.getInt("signal_device_id")
                    || !server.getString("identity_key").equals(device.getString("identity_key"))) {
                throw new SecurityException("Ключ изменился во время проверки. Откройте проверку заново.");
            }
            String freshSafetyCode = keyCode(userId, server.getInt("signal_device_id"),
                    server.getString("identity_key"));
            String normalizedExpected = expectedSafetyCode.replaceAll("[\\s-]", "")
                    .toUpperCase(Locale.ROOT);
            if (!MessageDigest.isEqual(
                    freshSafetyCode.getBytes(StandardCharsets.US_ASCII),
                    normalizedExpected.getBytes(StandardCharsets.US_ASCII))) {
                throw new SecurityException("Коды не совпадают. Ключ не принят.");
            }
            E2eeStore store = E2eeStore.open(context);
            SignalProtocolAddress a = new SignalProtocolAddress(userId, server.getInt("signal_device_id"));
            IdentityKey previous = store.getIdentity(a);
            IdentityKey verified = identityFrom(server);
            // A replaced key drops the old session before the new identity and a verified-peer
            // record are saved.
            if (previous != null && !previous.equals(verified)) store.deleteSession(a);
            store.saveIdentity(a, verified);
            store.saveGroupState("verified-peer:" + userId + ":" + a.getDeviceId(), Api.obj(
                    "identity_key", server.getString("identity_key"),
                    "at", System.currentTimeMillis()
            ));
        }
    }

    /**
     * Checks that a secure-transport device is bound to an E2EE device by its signed link
     * transcript, then applies the same trust rules as messaging.
     */
    static void verifySecureBinding(Context context, JSONObject entry) throws Exception {
        synchronized (LOCK) {
            String userId = entry.getString("user_id");
            String deviceId = entry.getString("e2ee_device_id");
            String identity = entry.getString("identity_key");
            int signalDeviceId = entry.getInt("signal_device_id");
            Object rawVersion = entry.opt("secure_protocol_version");
            // A missing version means 1; a present one must be a number with the integral value 1
            // or 2. For example, 2 passes; 2.5 fails, because optInt gives 2 but the values
            // differ; the string "2" fails because it is not a Number.
            int secureVersion = rawVersion == null
                    ? 1 : entry.optInt("secure_protocol_version");
            if ((rawVersion != null && !(rawVersion instanceof Number)
                    || rawVersion instanceof Number
                    && ((Number) rawVersion).doubleValue() != secureVersion)
                    || (secureVersion != 1 && secureVersion != 2)) throw new SecurityException(
                    "Неверная версия защищённого устройства");
            // Same eight-line layout as the one signSecureDeviceRegistration signs. e2ee_proof
            // must verify under the identity key carried in the entry itself.
            String proofInput = String.join("\n",
                    "MAYAK-SECURE-DEVICE-LINK", String.valueOf(secureVersion), userId, deviceId,
                    String.valueOf(signalDeviceId), entry.getString("device_id"),
                    entry.getString("enc_public_key"), entry.getString("sign_public_key"));
            boolean valid = new IdentityKey(un64(identity)).getPublicKey().verifySignature(
                    proofInput.getBytes(StandardCharsets.UTF_8),
                    un64(entry.getString("e2ee_proof")));
            if (!valid) throw new SecurityException("Подпись ключей устройства не подтверждена");

            E2eeStore store = E2eeStore.open(context);
            // For this device's own entry, the identity must equal the local key, and the method
            // returns there.
            if (userId.equals(store.owner()) && signalDeviceId == store.signalDeviceId()
                    && deviceId.equals(store.deviceId())) {
                if (!identity.equals(b64(store.getIdentityKeyPair()
                        .getPublicKey().serialize()))) throw new SecurityException(
                        "Подмена собственных ключей");
                return;
            }
            if (rosterRequired(store)) {
                targets(context, userId);
                JSONObject roster = rosterState(store, userId);
                DeviceRoster.requireMembers(roster, new JSONArray().put(Api.obj(
                        "device_id", deviceId, "signal_device_id", signalDeviceId,
                        "identity_key", identity)), System.currentTimeMillis());
            }
            verifyIdentity(store, userId, entry);
            // A device without a stored identity must be listed in the peer
            // catalog with the same ids and identity key before it is trusted.
            SignalProtocolAddress address = new SignalProtocolAddress(userId, signalDeviceId);
            if (store.getIdentity(address) == null) {
                JSONArray devices = targets(context, userId);
                if (devices == null || devices.length() == 0) throw new SecurityException(
                        "Нет Signal-устройств получателя");
                boolean matched = false;
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    if (deviceId.equals(device.optString("device_id"))
                            && signalDeviceId == device.optInt("signal_device_id")
                            && identity.equals(device.optString("identity_key")))
                        matched = true;
                    // Every catalog entry passes verifyIdentity, not only the matching one, before
                    // trustInitialPeerSet records the whole set.
                    verifyIdentity(store, userId, device);
                }
                if (!matched) throw new SecurityException(
                        "Secure-ключ не принадлежит устройству в каталоге");
                store.trustInitialPeerSet(userId, devices);
            }
        }
    }

    /**
     * Turns a server bundle into a libsignal PreKeyBundle. Protocol below 2 (missing counts as 1)
     * is refused. The one-time EC prekey is optional and becomes id -1 with a null key when
     * absent. A missing Kyber prekey throws RecipientKeysUnavailableException.
     */
    private static PreKeyBundle preKeyBundle(JSONObject b) throws Exception {
        if (b.optInt("protocol_version", 1) < 2) throw new IllegalStateException(
                "Получатель ещё не использует PQXDH");
        JSONObject oneTime = b.optJSONObject("prekey");
        JSONObject signed = b.getJSONObject("signed_prekey");
        JSONObject kyber = b.optJSONObject("kyber_prekey");
        if (kyber == null) throw new RecipientKeysUnavailableException(
                "На сервере нет Kyber prekey для устройства");
        int preKeyId = oneTime == null ? -1 : oneTime.getInt("key_id");
        ECPublicKey preKeyPublic = oneTime == null ? null
                : new ECPublicKey(un64(oneTime.getString("public_key")));
        return new PreKeyBundle(
                b.getInt("registration_id"), b.getInt("signal_device_id"),
                preKeyId, preKeyPublic,
                signed.getInt("key_id"), new ECPublicKey(un64(signed.getString("public_key"))),
                un64(signed.getString("signature")),
                new IdentityKey(un64(b.getString("identity_key"))),
                kyber.getInt("key_id"),
                new KEMPublicKey(un64(kyber.getString("public_key"))),
                un64(kyber.getString("signature")));
    }

    /**
     * Makes sure each listed device of userId has a usable session. Identities are verified first,
     * and only devices without a usable session are claimed from the server; when none is missing,
     * no request is made.
     */
    static void ensureSessions(Context context, E2eeStore store, String userId, JSONArray devices)
            throws Exception {
        if (rosterRequired(store)) {
            targets(context, userId);
            DeviceRoster.requireMembers(rosterState(store, userId),
                    devices, System.currentTimeMillis());
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            verifyIdentity(store, userId, device);
            int signalDeviceId = device.getInt("signal_device_id");
            SignalProtocolAddress address = new SignalProtocolAddress(userId, signalDeviceId);
            if (!store.containsSession(address)
                    || !SignalSessionReadiness.usable(store.loadSession(address))) {
                ids.put(device.getString("device_id"));
            }
        }
        if (ids.length() == 0) return;
        // Under the policy the claim carries the roster hash it was made against. The response's
        // roster head must have the same hash and a numeric sequence equal to the stored one, and
        // membership is checked again.
        JSONObject rosterBeforeClaim = rosterRequired(store)
                ? rosterState(store, userId) : null;
        JSONObject bundleRequest = Api.obj("user_id", userId, "device_ids", ids);
        if (rosterBeforeClaim != null) {
            bundleRequest.put("roster_hash", rosterBeforeClaim.getString("hash"));
        }
        JSONObject response = Api.call(context, "POST", "/e2ee/bundles", bundleRequest);
        if (rosterBeforeClaim != null) {
            if (!E2eeStore.current(context, store)) {
                throw new SecurityException("Защищённый профиль закрыт");
            }
            // The roster head returned with the bundles must match the roster
            // the request was made against.
            JSONObject observedRoster = response.optJSONObject("roster_head");
            if (observedRoster == null
                    || !rosterBeforeClaim.getString("hash")
                            .equals(observedRoster.optString("hash"))
                    || !(observedRoster.opt("sequence") instanceof Number)
                    || rosterBeforeClaim.getLong("sequence")
                            != observedRoster.getLong("sequence")) {
                throw new SecurityException("Состав устройств изменился во время получения ключей");
            }
            DeviceRoster.requireMembers(rosterBeforeClaim, devices, System.currentTimeMillis());
        }
        JSONArray bundles = response.optJSONArray("bundles");
        // Exactly one bundle per requested device id is required.
        if (bundles == null || bundles.length() != ids.length()) {
            throw new RecipientKeysUnavailableException("Не удалось получить ключи всех устройств");
        }
        HashSet<String> returnedDeviceIds = new HashSet<>();
        for (int i = 0; i < bundles.length(); i++) {
            JSONObject bundle = bundles.getJSONObject(i);
            JSONObject expected = null;
            for (int j = 0; j < devices.length(); j++) {
                JSONObject liveDevice = devices.getJSONObject(j);
                if (liveDevice.getString("device_id").equals(bundle.optString("device_id"))) expected = liveDevice;
            }
            // Each bundle must belong to a distinct requested device with the
            // same Signal device id and identity key.
            if (expected == null || !returnedDeviceIds.add(bundle.getString("device_id"))
                    || expected.getInt("signal_device_id") != bundle.optInt("signal_device_id")
                    || !expected.getString("identity_key").equals(bundle.optString("identity_key"))) {
                throw new SecurityException("Prekey-набор не совпадает с проверенным устройством");
            }
            verifyIdentity(store, userId, bundle);
        }
        // The peer set is trusted only after every bundle passed its checks, and sessions are
        // built only after that.
        store.trustInitialPeerSet(userId, devices);
        for (int i = 0; i < bundles.length(); i++) {
            JSONObject bundle = bundles.getJSONObject(i);
            int signalDeviceId = bundle.getInt("signal_device_id");
            SignalProtocolAddress address = new SignalProtocolAddress(userId, signalDeviceId);
            // SessionBuilder processes the bundle and saves the new session in the store.
            new SessionBuilder(store, address)
                    .process(preKeyBundle(bundle));
        }
    }

    /**
     * Encrypts the same plaintext for each device in order, appending one recipient entry per
     * device; encryptAvatarForDevices relies on that order. Local sending authority and, under the
     * policy, roster membership are checked first, then identity per device. A prekey message is
     * labelled "prekey", any other "signal".
     */
    static void encryptForDevices(E2eeStore store, String userId, JSONArray devices, byte[] plaintext,
            JSONArray recipients) throws Exception {
        store.requireLocalSendingAuthority();
        if (rosterRequired(store)) {
            DeviceRoster.requireMembers(rosterState(store, userId), devices, System.currentTimeMillis());
        }
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.getJSONObject(index);
            verifyIdentity(store, userId, device);
            SignalProtocolAddress remote = new SignalProtocolAddress(userId, device.getInt("signal_device_id"));
            CiphertextMessage message = new SessionCipher(store, remote).encrypt(plaintext);
            String type = message.getType() == CiphertextMessage.PREKEY_TYPE ? "prekey" : "signal";
            recipients.put(Api.obj(
                    "user_id", userId,
                    "device_id", device.getString("device_id"),
                    "recipient_signal_device_id", device.getInt("signal_device_id"),
                    "recipient_identity_key", device.getString("identity_key"),
                    "ciphertext_type", type,
                    "ciphertext", b64(message.serialize())));
        }
    }

    /**
     * Throws when a device advertises a chat context version below the current packet format. A
     * missing field reads as 0 and fails.
     */
    static void requireChatContext(JSONArray devices) throws Exception {
        for (int index = 0; index < devices.length(); index++) {
            if (devices.getJSONObject(index).optInt("chat_context_version") < ChatPacket.format()) {
                throw new IllegalStateException("Собеседнику или вашему другому телефону нужно обновить приложение для защищённой переписки");
            }
        }
    }

    /**
     * Requires group archive version exactly 2 on every device. A missing field reads as 0 and
     * fails.
     */
    static void requireGroupArchive(JSONArray devices) throws Exception {
        for (int index = 0; index < devices.length(); index++) {
            if (devices.getJSONObject(index).optInt("group_archive_version") != 2) {
                throw new IllegalStateException("Участникам группы нужно обновить приложение для нового формата истории");
            }
        }
    }

    /**
     * One-recipient form of encryptPayloadForUsers.
     */
    private static JSONObject encryptPayload(Context context, E2eeStore store, String threadId,
            String recipientUserId, String plaintext, String id, String kind) throws Exception {
        return encryptPayloadForUsers(context, store, threadId, Collections.singleton(recipientUserId),
                plaintext, id, kind);
    }

    /**
     * Builds the pending payload for one message. A thread with group_protocol 3 goes to
     * GroupCrypto. Otherwise the sender is removed from the user set, which must then hold between
     * 1 and 29 users.
     */
    private static JSONObject encryptPayloadForUsers(Context context, E2eeStore store, String threadId,
            Set<String> userIds, String plaintext, String id, String kind) throws Exception {
        JSONObject thread = Api.call(context, "GET", "/chats/" + threadId + "?limit=1", null)
                .optJSONObject("thread");
        if (thread != null && thread.optInt("group_protocol") == 3) {
            return GroupCrypto.encrypt(context, threadId, plaintext, id, kind);
        }
        if (userIds == null || userIds.isEmpty()) {
            throw new IllegalStateException("В диалоге нет получателей");
        }
        LinkedHashSet<String> others = new LinkedHashSet<>(userIds);
        others.remove(store.owner());
        if (others.isEmpty()) {
            throw new IllegalStateException("В диалоге нет получателей");
        }
        if (others.size() > 29) {
            throw new SecurityException("Для большой группы нужен новый групповой протокол. Обновите состав группы в приложении");
        }
        // All own devices join allDevices for the authority check, while only the other own
        // devices get a copy.
        JSONArray ownDevices = targets(context, store.owner());
        JSONArray otherOwnDevices = new JSONArray();
        JSONArray allDevices = new JSONArray();
        Map<String, JSONArray> devicesByUser = new LinkedHashMap<>();
        for (int index = 0; ownDevices != null && index < ownDevices.length(); index++) {
            JSONObject device = ownDevices.getJSONObject(index);
            allDevices.put(new JSONObject(device.toString()).put("user_id", store.owner()));
            // The sending device itself gets no copy
            if (!store.deviceId().equals(device.optString("device_id"))) {
                otherOwnDevices.put(device);
            }
        }
        for (String userId : others) {
            JSONArray devices = targets(context, userId);
            if (devices == null || devices.length() == 0) {
                throw new IllegalStateException("У участника ещё нет защищённого Signal E2EE-устройства");
            }
            devicesByUser.put(userId, devices);
            for (int index = 0; index < devices.length(); index++) {
                allDevices.put(new JSONObject(devices.getJSONObject(index).toString()).put("user_id", userId));
            }
        }
        JSONObject authority;
        // A group authority is required under the policy when there is more than one other user,
        // when the thread is a group, or when an anchor is already stored for it.
        if (rosterRequired(store) && (others.size() > 1
                || thread != null && "group".equals(thread.optString("kind"))
                || store.groupState("group-authority:" + threadId).has("anchor"))) {
            authority = GroupTrust.recipients(context, store, threadId, allDevices);
        } else {
            authority = null;
        }
        // The plaintext is sealed once, under the id owner-id and bound to this device, and every
        // recipient gets the same sealed bytes.
        String sealed = ChatPacket.seal(threadId, store.owner() + "-" + id, store.owner(), store.deviceId(),
                store.signalDeviceId(), kind, plaintext);
        JSONArray recipients = new JSONArray();
        byte[] bytes = sealed.getBytes(StandardCharsets.UTF_8);
        JSONObject payload;
        try {
            for (Map.Entry<String, JSONArray> entry : devicesByUser.entrySet()) {
                String userId = entry.getKey();
                JSONArray devices = entry.getValue();
                requireChatContext(devices);
                ensureSessions(context, store, userId, devices);
                // The authority is checked again after each user's sessions are set up, and once
                // more before the sealed text is cached.
                GroupTrust.current(context, store, authority);
                encryptForDevices(store, userId, devices, bytes, recipients);
            }
            if (otherOwnDevices.length() > 0) {
                requireChatContext(otherOwnDevices);
                ensureSessions(context, store, store.owner(), otherOwnDevices);
                GroupTrust.current(context, store, authority);
                encryptForDevices(store, store.owner(), otherOwnDevices, bytes, recipients);
            }
            GroupTrust.current(context, store, authority);
            // The sealed text is cached under owner-id; rebuildPendingPayload reopens it when the
            // payload has to be encrypted again.
            store.cacheMessage(store.owner() + "-" + id, sealed);
            payload = Api.obj("id", id, "protocol_version", 2, "content_format", ChatPacket.format(),
                    "sender_device_id", store.deviceId(), "sender_utc_offset_minutes",
                    LinkClock.senderOffsetMinutes(System.currentTimeMillis()), "recipients", recipients);
            // The authority's sequence and hash are pinned in the payload, and pendingTrustCurrent
            // compares them before a retry.
            if (authority != null) {
                payload.put("group_authority",
                        Api.obj("sequence", Long.valueOf(authority.getLong("sequence")), "hash",
                        authority.getString("hash")));
            }
        } finally {
            // The byte copy is zeroed even when encryption fails; the sealed text itself stays in
            // the cache.
            Arrays.fill(bytes, (byte) 0);
        }
        return payload;
    }

    /**
     * Sends one pending record. Returns null when nothing is queued under id, true when the record
     * was posted and removed, and false on a retryable failure. Checks and any rebuild run under
     * LOCK, the POST runs outside it on a copy, and the record is removed under LOCK only if it is
     * unchanged.
     */
    private static Boolean retryPendingId(Context context, E2eeStore store, String threadId, String id) throws Exception {
        String token = Api.prefs(context).getString("token", "");
        String base = Api.base(context);
        JSONObject pendingCopy;
        JSONObject originalPending;
        synchronized (LOCK) {
            if (!E2eeStore.current(context, store)) {
                throw new SecurityException("Профиль отправки изменился");
            }
            JSONObject pending = store.pending(id);
            if (pending == null) return null;
            if (!threadId.equals(pending.optString("thread_id"))) {
                throw new SecurityException("Другой диалог очереди");
            }
            JSONObject payload = pending.getJSONObject("payload");
            // A payload below the current format, or with stale trust, is encrypted again before
            // sending, and the record is reloaded afterwards.
            if (payload.optInt("content_format") < ChatPacket.format()
                    || !pendingTrustCurrent(context, store, threadId, payload)) {
                rebuildPendingPayload(context, store, threadId, id, pending, payload);
                pending = store.pending(id);
            }
            store.requireLocalSendingAuthority();
            originalPending = pending;
            // A deep copy is posted, and the original is kept so the stored record can be compared
            // after the call.
            pendingCopy = new JSONObject(pending.getJSONObject("payload").toString());
        }
        try {
            Api.call(context, "POST", messageEndpoint(threadId, pendingCopy), pendingCopy);
            synchronized (LOCK) {
                // After the POST, delivery must still belong to the same owner, server and token,
                // and the store must still be current.
                DialogDelivery.require(context, store.owner(), base, token);
                if (!E2eeStore.current(context, store)) {
                    throw new SecurityException("Профиль отправки изменился");
                }
                JSONObject currentWork = store.pending(id);
                if (currentWork != null
                        && !currentWork.toString().equals(originalPending.toString())) {
                    throw new SecurityException("Сообщение очереди изменилось");
                }
                store.removePending(id);
            }
            return true;
        } catch (Api.ApiException exception) {
            String reason = exception.getMessage() == null ? "" : exception.getMessage();
            // A 409 whose message matches one of the device-set or roster phrases triggers a
            // rebuild, but only if the record is still the one that was sent; the next retry then
            // sends the rebuilt payload.
            if (exception.code == 409 && (reason.contains("Набор устройств")
                    || reason.contains("устройство уже недоступно")
                    || reason.contains("состав") || reason.contains("Состав"))) {
                synchronized (LOCK) {
                    if (!E2eeStore.current(context, store)) {
                        throw new SecurityException("Профиль отправки изменился");
                    }
                    JSONObject stale = store.pending(id);
                    if (stale != null && stale.toString().equals(originalPending.toString())) {
                        rebuildPendingPayload(context, store, threadId, id, stale, stale.getJSONObject("payload"));
                    }
                }
                return false;
            }
            // 5xx, 429, 401 and network errors return false so the send is retried later; any
            // other API error propagates.
            if (exception.code >= 500 || exception.code == 429 || exception.code == 401) return false;
            throw exception;
        } catch (IOException networkFailure) {
            return false;
        }
    }

    /**
     * Queues the text through the secure transport outbox and flushes outgoing work. It always
     * returns false.
     */
    static boolean sendDirect(Context context, String threadId, String recipientUserId, String plaintext) throws Exception {
        SecureTransport.queueChatText(context, threadId, plaintext);
        OutgoingWork.flush(context); return false;
    }

    /**
     * Idempotent per id: the payload is encrypted and queued only when no record exists under id,
     * so a repeated call just retries sending.
     */
    static boolean sendDirectWithId(Context context, String threadId, String recipientUserId, String plaintext, String id) throws Exception {
        E2eeStore store;
        synchronized (LOCK) {
            ensureReady(context); store = E2eeStore.open(context); if (store.pending(id) == null) store.putPending(id, Api.obj("thread_id", threadId, "recipient_user_id", recipientUserId, "payload", encryptPayload(context, store, threadId, recipientUserId, plaintext, id, "text"), "created_at", System.currentTimeMillis()));
        }
        return Boolean.TRUE.equals(retryPendingId(context, store, threadId, id));
    }

    /**
     * Queues media through the secure transport outbox and flushes outgoing work. It always
     * returns false.
     */
    static boolean sendDirectMedia(
            Context context,
            String threadId,
            String recipientUserId,
            String kind,
            byte[] clip,
            String mimeType,
            String fileName,
            long durationMs,
            int waveSize,
            int stickerSize,
            String packId) throws Exception {
        SecureTransport.queueChatMedia(context, threadId, kind, clip, mimeType, fileName, durationMs, waveSize, stickerSize, packId);
        OutgoingWork.flush(context); return false;
    }

    static boolean sendDirectMediaWithId(
            Context context, String threadId, String recipientUserId, String kind, byte[] clip, String mimeType,
            String fileName, long durationMs, int waveSize, int stickerSize, String packId, String id) throws Exception {
        return sendDirectMediaWithId(context, threadId, recipientUserId, kind, clip, mimeType, fileName,
                durationMs, waveSize, stickerSize, packId, id, false);
    }

    static boolean sendDirectMediaWithId(
            Context context, String threadId, String recipientUserId, String kind, byte[] clip, String mimeType,
            String fileName, long durationMs, int waveSize, int stickerSize, String packId, String id,
            boolean forwardedAttachment) throws Exception {
        // Only these five attachment kinds are accepted.
        if (!Arrays.asList("voice", "image", "video", "file", "round_video").contains(kind)) throw new IllegalArgumentException("Неверный тип вложения");
        // Account, realm and token are captured so that later steps can confirm the same account
        // is still active.
        String creator = Api.prefs(context).getString("user_id", "");
        String credential = ProfileScope.realm(context);
        String token = Api.prefs(context).getString("token", "");
        E2eeStore store;
        boolean needsMedia;
        synchronized (LOCK) {
            // Whether the attachment needs encrypting is decided under LOCK; the encryption itself
            // runs outside it.
            ensureReady(context); store = E2eeStore.open(context); needsMedia = store.pending(id) == null;
        }
        // The attachment is encrypted outside the lock
        SecureTransport.Media encrypted = null;
        if (needsMedia) encrypted = SecureTransport.encryptQueuedAttachment(context, id, clip, kind, mimeType, fileName, durationMs, waveSize, stickerSize, packId, "chat:" + threadId + ":" + kind);
        // The account is checked again before and after LOCK is reacquired, and readiness is
        // refreshed.
        ProfileScope.require(context, creator, credential); if (!token.equals(Api.prefs(context).getString("token", ""))) throw new SecurityException("Аккаунт отправки изменился");
        synchronized (LOCK) {
            ProfileScope.require(context, creator, credential); if (!token.equals(Api.prefs(context).getString("token", "")) || !E2eeStore.current(context, store)) throw new SecurityException("Профиль отправки изменился во время подготовки вложения");
            ensureReady(context); if (!E2eeStore.current(context, store)) throw new SecurityException("Хранилище отправки изменилось");
            if (store.pending(id) == null) {
                // If the record disappeared after encryption was skipped, no encrypted media
                // exists, so an IOException asks for the attachment to be prepared again.
                if (encrypted == null) throw new IOException("Видеофайл нужно подготовить заново");
                // The descriptor becomes the encrypted body, wrapped as forwarded content when
                // flagged. The media stream, when non-empty, and the audio field for voice or
                // media field for other kinds are added beside it.
                JSONObject text = encryptPayload(context, store, threadId, recipientUserId, forwardedAttachment ? ForwardedContent.mediaDescriptor(encrypted.descriptor) : encrypted.descriptor, id, kind); text.put("kind", kind);
                if (!encrypted.stream.isEmpty()) text.put("media_stream", encrypted.stream);
                text.put("voice".equals(kind) ? "audio" : "media", encrypted.audio); store.putPending(id, Api.obj("thread_id", threadId, "recipient_user_id", recipientUserId, "payload", text, "created_at", System.currentTimeMillis()));
            }
        }
        ProfileScope.require(context, creator, credential);
        if (!token.equals(Api.prefs(context).getString("token", "")) || !E2eeStore.current(context, store)) throw new SecurityException("Профиль отправки изменился");
        return Boolean.TRUE.equals(retryPendingId(context, store, threadId, id));
    }
    /**
     * Returns the thread members other than the logged-in user. An empty set is allowed only when
     * the thread uses group_protocol 3.
     */
    private static Set<String> chatRecipients(Context context, String threadId) throws Exception {
        JSONObject response = Api.call(context, "GET", "/chats/" + threadId + "?limit=1", null);
        JSONArray members = response.optJSONArray("members");
        String owner = Api.prefs(context).getString("user_id", "");
        LinkedHashSet<String> recipients = new LinkedHashSet<>();
        for (int index = 0; members != null && index < members.length(); index++) {
            JSONObject member = members.optJSONObject(index);
            if (member != null && !owner.equals(member.optString("id")))
                recipients.add(member.optString("id"));
        }
        if (recipients.isEmpty() && response.optJSONObject("thread").optInt("group_protocol") != 3) {
            throw new IllegalStateException("В диалоге нет других участников");
        }
        return recipients;
    }

    /**
     * Same queue-then-flush path as sendDirect; always returns false.
     */
    static boolean sendGroup(Context context, String threadId, String plaintext) throws Exception {
        SecureTransport.queueChatText(context, threadId, plaintext);
        OutgoingWork.flush(context); return false;
    }

    /**
     * Group counterpart of sendDirectWithId: recipients are read from the thread only when no
     * record exists yet.
     */
    static boolean sendGroupWithId(Context context, String threadId, String plaintext, String id) throws Exception {
        E2eeStore store;
        synchronized (LOCK) {
            ensureReady(context); store = E2eeStore.open(context);
            if (store.pending(id) == null) {
                Set<String> recipients = chatRecipients(context, threadId);

                JSONObject payload = encryptPayloadForUsers(context, store, threadId, recipients, plaintext, id, "text");

                store.putPending(id, Api.obj("thread_id", threadId, "group", true, "payload", payload, "created_at", System.currentTimeMillis()));
            }
        }
        return Boolean.TRUE.equals(retryPendingId(context, store, threadId, id));
    }

    /**
     * A payload that carries key_id goes to the group message endpoint; any other goes to the
     * thread's e2ee endpoint.
     */
    private static String messageEndpoint(String threadId, JSONObject envelope) {
        return envelope.has("key_id")
                ? "/chat-groups/" + threadId + "/messages"
                : "/chats/" + threadId + "/e2ee-messages";
    }

    static boolean sendGroupMedia(Context context, String groupId, String kind, byte[] bytes,
                                  String name, String mime, long durationMs, int width, int height,
                                  String caption) throws Exception {
        SecureTransport.queueChatMedia(context, groupId, kind, bytes, name, mime,
                durationMs, width, height, caption);
        OutgoingWork.flush(context);
        return false;
    }

    static boolean sendGroupMediaWithId(Context context, String groupId, String kind,
                                        byte[] bytes, String name, String mime,
                                        long durationMs, int width, int height,
                                        String caption, String localId) throws Exception {
        return sendGroupMediaWithId(context, groupId, kind, bytes, name, mime,
                durationMs, width, height, caption, localId, false);
    }

    /**
     * Group media follows the same sequence as sendDirectMediaWithId. Recipients are read from the
     * thread only when the record is created.
     */
    static boolean sendGroupMediaWithId(Context context, String groupId, String kind,
                                        byte[] bytes, String name, String mime,
                                        long durationMs, int width, int height,
                                        String caption, String localId,
                                        boolean forwardedMedia) throws Exception {
        if (!Arrays.asList("voice", "image", "video", "file", "round_video").contains(kind)) {
            throw new IllegalArgumentException("Неверный тип вложения");
        }
        String accountId = Api.prefs(context).getString("user_id", "");
        String accountRealm = ProfileScope.realm(context);
        String accountToken = Api.prefs(context).getString("token", "");
        boolean needsNew;
        E2eeStore first;
        synchronized (LOCK) {
            ensureReady(context);
            first = E2eeStore.open(context);
            needsNew = first.pending(localId) == null;
        }
        SecureTransport.Media secureMedia = needsNew
                ? SecureTransport.encryptQueuedAttachment(context, localId, bytes, kind, name,
                mime, durationMs, width, height, caption, "chat:" + groupId + ":" + kind)
                : null;
        ProfileScope.require(context, accountId, accountRealm);
        if (!accountToken.equals(Api.prefs(context).getString("token", ""))) {
            throw new SecurityException("Аккаунт отправки изменился");
        }
        synchronized (LOCK) {
            ProfileScope.require(context, accountId, accountRealm);
            if (!accountToken.equals(Api.prefs(context).getString("token", ""))
                    || !E2eeStore.current(context, first)) {
                throw new SecurityException("Профиль отправки изменился во время подготовки вложения");
            }
            ensureReady(context);
            if (!E2eeStore.current(context, first)) {
                throw new SecurityException("Хранилище отправки изменилось");
            }
            if (first.pending(localId) == null) {
                if (secureMedia == null) throw new IOException("Видеофайл нужно подготовить заново");
                String descriptor = forwardedMedia
                        ? ForwardedContent.mediaDescriptor(secureMedia.descriptor)
                        : secureMedia.descriptor;
                JSONObject payload = encryptPayloadForUsers(context, first, groupId,
                        chatRecipients(context, groupId), descriptor, localId, kind);
                payload.put("kind", kind);
                if (!secureMedia.stream.isEmpty()) payload.put("media_stream", secureMedia.stream);
                payload.put("voice".equals(kind) ? "audio" : "media", secureMedia.audio);
                first.putPending(localId, Api.obj(new Object[]{"thread_id", groupId, "group", true,
                        "payload", payload, "created_at", System.currentTimeMillis()}));
            }
        }
        ProfileScope.require(context, accountId, accountRealm);
        if (!accountToken.equals(Api.prefs(context).getString("token", ""))
                || !E2eeStore.current(context, first)) {
            throw new SecurityException("Профиль отправки изменился");
        }
        return Boolean.TRUE.equals(retryPendingId(context, first, groupId, localId));
    }

    /**
     * Delegates to the secure transport's chat outbox flush.
     */
    static int flushLegacyChatOutbox(Context context) throws Exception {
        return SecureTransport.flushChatOutbox(context);
    }

    static int flushPending(Context context) throws Exception {
        return DialogDelivery.flush(context);
    }

    /**
     * Sends this thread's pending records in map order. The store is opened without LOCK, which
     * retryPendingId takes itself.
     */
    static int flushPendingThread(Context context, String threadId) throws Exception {
        E2eeStore store = E2eeStore.open(context);
        Map<String, JSONObject> pending = store.pendingForThread(threadId);
        int sent = 0;
        // Stops at the first entry that cannot be sent now.
        for (Map.Entry<String, JSONObject> entry : pending.entrySet()) {
            if (!OutgoingRetry.ready(context, entry.getKey())) break;
            JSONObject payload = entry.getValue().optJSONObject("payload");
            boolean mediaEntry = payload != null
                    && (payload.has("media") || payload.has("audio"));
            // A media record needs a permit from DialogDelivery.MEDIA. When none is free the loop
            // stops instead of waiting, and the permit is released in finally.
            if (mediaEntry && !DialogDelivery.MEDIA.tryAcquire()) break;
            try {
                // A null result (record already gone) or false ends the loop. After a success, the
                // chat outbox entry is marked complete.
                if (!Boolean.TRUE.equals(retryPendingId(context, store, threadId, entry.getKey()))) break;
                SecureTransport.completeChatOutbox(context, entry.getKey());
                sent++;
            } finally {
                if (mediaEntry) DialogDelivery.MEDIA.release();
            }
        }
        return sent;
    }

    /**
     * Re-encrypts a queued record from its cached plaintext for the current
     * recipients and stores the new payload in the record.
     */
    private static JSONObject rebuildPendingPayload(Context context, E2eeStore store, String threadId,
                                                    String key, JSONObject pending,
                                                    JSONObject existing) throws Exception {
        // Opens the cached sealed text, checking it is bound to this thread, id, owner, device and
        // kind. It then encrypts the text again for the current recipients: the thread members for
        // a group, the stored recipient otherwise. Attachment fields are copied over from the old
        // payload. A missing cache entry throws.
        synchronized (LOCK) {
            String durable = store.cachedMessage(store.owner() + "-" + key);
            if (durable == null) throw new IllegalStateException("Не найдено сохранённое содержимое очереди");
            String kind = existing.optString("kind", "text");
            String plaintext = ChatPacket.open(durable, ChatPacket.expected(
                    threadId, store.owner() + "-" + key, store.owner(), store.deviceId(),
                    store.signalDeviceId(), kind));
            JSONObject rebuilt = pending.optBoolean("group")
                    ? encryptPayloadForUsers(context, store, threadId,
                    chatRecipients(context, threadId), plaintext, key, kind)
                    : encryptPayload(context, store, threadId, pending.getString("recipient_user_id"),
                    plaintext, key, kind);
            for (String attachment : new String[]{"kind", "audio", "media", "media_stream"}) {
                if (existing.has(attachment)) rebuilt.put(attachment, existing.get(attachment));
            }
            pending.put("payload", rebuilt);
            store.putPending(key, pending);
            return rebuilt;
        }
    }

    /**
     * False means the payload must be encrypted again before sending. A payload with
     * sender_ciphertext is checked against the thread's current devices: group authority, audience
     * identities, chat context, and an equal membership revision.
     */
    private static boolean pendingTrustCurrent(Context context, E2eeStore store, String threadId,
                                               JSONObject pending) throws Exception {
        store.requireLocalSendingAuthority();
        if (pending.has("sender_ciphertext")) {
            JSONObject current = Api.call(context, "GET", "/chat-groups/" + threadId + "/devices", null);
            JSONObject protectedRoster = GroupTrust.recipients(context, store, threadId, current.getJSONArray("devices"));
            if (protectedRoster != null) {
                JSONObject expected = pending.optJSONObject("group_authority");
                if (expected == null || expected.optLong("sequence", -1)
                        != protectedRoster.getLong("sequence")
                        || !protectedRoster.getString("hash").equals(expected.optString("hash"))) {
                    return false;
                }
                GroupTrust.current(context, store, protectedRoster);
            }
            verifyAudience(context, store, current.getJSONArray("devices"));
            requireChatContext(current.getJSONArray("devices"));
            return current.getLong("membership_revision") == pending.optLong("membership_revision");
        }
        // Under the policy, a payload with a pinned authority, or a thread with a stored anchor,
        // must match the current authority's sequence and hash.
        if (rosterRequired(store) && (pending.has("group_authority")
                || store.groupState("group-authority:" + threadId).has("anchor"))) {
            JSONObject current = Api.call(context, "GET", "/chat-groups/" + threadId + "/devices", null);
            JSONObject trusted = GroupTrust.recipients(context, store, threadId, current.getJSONArray("devices"));
            JSONObject expected = pending.optJSONObject("group_authority");
            if (expected == null || expected.optLong("sequence", -1) != trusted.getLong("sequence")
                    || !trusted.getString("hash").equals(expected.optString("hash"))) return false;
            GroupTrust.current(context, store, trusted);
        }
        // Every recipient entry must carry an identity key that is still verified for its user and
        // Signal id. An empty recipient list counts as stale.
        JSONArray recipients = pending.optJSONArray("recipients");
        if (recipients == null || recipients.length() == 0) return false;
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject item = recipients.getJSONObject(i);
            if (!item.has("recipient_identity_key")) return false;
            if (!store.isVerifiedPeer(item.getString("user_id"), item.optInt("recipient_signal_device_id"),
                    new IdentityKey(un64(item.getString("recipient_identity_key"))))) return false;
        }
        return true;
    }

    /**
     * Sends every pending record that is ready and drops malformed ones. recipientUserId holds the
     * thread id here.
     */
    private static int flushPendingInternal(Context context, E2eeStore store) throws Exception {
        Map<String, JSONObject> pending = store.allPending();
        int sent = 0;
        IOException backgroundFailure = null;
        for (Map.Entry<String, JSONObject> item : pending.entrySet()) {
            String key = item.getKey();
            JSONObject value = item.getValue();
            JSONObject payload = value.optJSONObject("payload");
            if (!OutgoingRetry.ready(context, key)) continue;
            String recipientUserId = value.optString("thread_id");
            String targetUserId = value.optString("recipient_user_id");
            if (payload == null || recipientUserId.isEmpty() || (!value.optBoolean("group") && targetUserId.isEmpty())) {
                store.removePending(key);
                continue;
            }
            try {
                if (payload.optInt("content_format") < ChatPacket.format()
                        || !pendingTrustCurrent(context, store, recipientUserId, payload)) {
                    payload = rebuildPendingPayload(context, store, recipientUserId, key, value, payload);
                }
                store.requireLocalSendingAuthority();
                Api.call(context, "POST", messageEndpoint(recipientUserId, payload), payload);
                SecureTransport.completeChatOutbox(context, key);
                store.removePending(key);
                sent++;
            } catch (Api.ApiException e) {
                String message = e.getMessage() == null ? "" : e.getMessage();
                // A 409 about a changed device set or membership: re-encrypt
                // for the current recipients and send again.
                if (e.code == 409 && (message.contains("Набор устройств")
                        || message.contains("устройство уже недоступно")
                        || message.contains("состав") || message.contains("Состав"))) {
                    // The rebuild and resend happen once. An error from them is not caught here
                    // and ends the loop.
                    JSONObject rebuilt = rebuildPendingPayload(context, store, recipientUserId, key,
                            value, payload);
                    store.requireLocalSendingAuthority();
                    Api.call(context, "POST", messageEndpoint(recipientUserId, rebuilt), rebuilt);
                    SecureTransport.completeChatOutbox(context, key);
                    store.removePending(key);
                    sent++;
                    continue;
                }
                // Any other failure is remembered and the loop goes on; the last failure recorded
                // is thrown after the loop.
                backgroundFailure = e;
            } catch (IOException network) {
                // The sealed record stays queued for a later retry.
                backgroundFailure = network;
            }
        }
        if (backgroundFailure != null) throw backgroundFailure;
        return sent;
    }

    /**
     * Returns displayable text for a stored message; presence is checked first. crypto_version 4
     * goes to GroupCrypto, and 0 or below returns the body as is. Otherwise readiness runs, the
     * sender is verified, and a cached plaintext is used before any decryption.
     */
    static String decryptForDisplay(Context context, JSONObject message) throws Exception {
        synchronized (LOCK) {
            E2eeStore.open(context).requireMessagePresent(message.getString("id"));
            if (message.optInt("crypto_version", 0) == 4) return GroupCrypto.decrypt(context, message);
            if (message.optInt("crypto_version", 0) <= 0) return message.optString("body");
            ensureReady(context);
            E2eeStore store = E2eeStore.open(context);
            requireVerifiedSender(context, store, message);
            String messageId = message.optString("id");
            String cached = store.cachedMessage(messageId);
            if (cached != null) return ChatPacket.open(cached, message);
            JSONArray envelopes = message.optJSONArray("envelopes");
            JSONObject envelope = null;
            // Picks the envelope addressed to this device id. Without one, a placeholder string is
            // returned.
            for (int i = 0; envelopes != null && i < envelopes.length(); i++) {
                JSONObject item = envelopes.optJSONObject(i);
                if (item != null && store.deviceId().equals(item.optString("recipient_device_id"))) {
                    envelope = item;
                    break;
                }
            }
            if (envelope == null) {
                return "🔒 Сообщение было зашифровано для другого устройства";
            }
            int senderDevice = message.optInt("sender_signal_device_id", 0);
            // Signal device ids are 1..127 here as in the rest of this code; the 0 that a missing
            // field gives is refused.
            if (senderDevice < 1 || senderDevice > 127) {
                throw new IllegalStateException("Некорректный Signal device ID отправителя");
            }
            String senderUser = message.getString("user_id");
            SignalProtocolAddress sender = new SignalProtocolAddress(senderUser, senderDevice);
            SignalProtocolAddress local = localAddress(store);
            SessionCipher cipher = new SessionCipher(store, sender);
            byte[] ciphertext = un64(envelope.getString("ciphertext"));
            byte[] plaintextBytes;
            // A prekey message carries the sender's identity. It must equal a pinned key, and a
            // new device of a peer with known devices raises IdentityChangedException before
            // anything is decrypted.
            if ("prekey".equals(envelope.optString("ciphertext_type"))) {
                PreKeySignalMessage preKeyMessage = new PreKeySignalMessage(ciphertext);
                IdentityKey incoming = preKeyMessage.getIdentityKey();
                IdentityKey pinned = store.getIdentity(sender);
                if (pinned != null && !pinned.equals(incoming)) {
                    throw new IdentityChangedException(senderUser, senderDevice,
                            pinned.getFingerprint(), incoming.getFingerprint());
                }
                if (pinned == null && store.hasPeerIdentity(senderUser)) {
                    throw new IdentityChangedException(senderUser, senderDevice,
                            "Новое устройство", incoming.getFingerprint());
                }
                plaintextBytes = cipher.decrypt(preKeyMessage);
            } else {
                plaintextBytes = cipher.decrypt(new SignalMessage(ciphertext));
            }
            try {
                String plaintext = new String(plaintextBytes, StandardCharsets.UTF_8);
                // The cache key is the authored packet id when ChatPacket returns one, and the
                // server message id otherwise.
                String packetId = ChatPacket.authoredId(plaintext, senderUser, senderDevice);
                // The ratchet has already advanced, so the plaintext is kept
                // for later displays of the same message.
                store.cacheMessage(packetId != null ? packetId : messageId, plaintext);
                return ChatPacket.open(plaintext, message);
            } finally {
                Arrays.fill(plaintextBytes, (byte) 0);
            }
        }
    }

    /** Forgets the stored state of the given peer device. */
    static void confirmIdentityChange(Context context, String peerUserId, int peerDeviceId) throws Exception {
        // Taken under LOCK, so no encryption or decryption here runs at the same time.
        synchronized (LOCK) {
            E2eeStore.open(context).forgetDeviceState(peerUserId, peerDeviceId);
        }
    }

    /**
     * Fingerprint of the stored key for a peer device, or an empty string when none is stored.
     */
    static String safetyNumber(Context context, String peerUserId, int peerDeviceId) throws Exception {
        synchronized (LOCK) {
            IdentityKey identityKey = E2eeStore.open(context)
                    .getIdentity(new SignalProtocolAddress(peerUserId, peerDeviceId));
            return identityKey == null ? "" : identityKey.getFingerprint();
        }
    }

    /**
     * Checked exception carrying the peer, the Signal id, and the old and new fingerprints. For a
     * new device, oldFingerprint holds a message instead of a fingerprint.
     */
    static final class IdentityChangedException extends Exception {
        final String userId; final int signalDeviceId; final String oldFingerprint; final String newFingerprint;
        IdentityChangedException(String userId, int signalDeviceId, String oldFingerprint, String newFingerprint) {
            super("Ключ безопасности собеседника изменился");
            this.userId = userId; this.signalDeviceId = signalDeviceId; this.oldFingerprint = oldFingerprint; this.newFingerprint = newFingerprint;
        }
    }
}
