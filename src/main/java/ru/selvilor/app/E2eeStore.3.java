package ru.selvilor.app;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * Хранилище состояния libsignal по разделам локального JSON-документа.
 */
final class E2eeStore implements SignalProtocolStore {
    private static final String RETIRED_GROUP_STATE = "retired-messages-v1";
    private Set<String> retiredIndex;
    private String retiredSource;
    private JSONObject root;
    private final String owner;

    /** Переносит подписанный корень устройства в локальное доверенное состояние. */
    synchronized void adoptRosterIdentity(String contact, JSONObject roster) throws Exception {
        if (!signedRosterPolicy()) throw new SecurityException("Подписанный состав ещё не включён");
        int deviceId = roster.getInt("signal_device_id");
        Object raw = roster.opt("signal_device_id");
        // getInt accepts text like "5" and truncates numbers like 5.7. The raw value must
        // therefore be a real JSON number equal to its int form, and within 1..127.
        if (!(raw instanceof Number) || ((Number) raw).doubleValue() != deviceId || deviceId < 1 || deviceId > 127) {
            throw new SecurityException("Неверный Signal device ID");
        }
        IdentityKey identity = new IdentityKey(un64(roster.getString("identity_key")));
        JSONObject canonical = rosterIdentity(contact, deviceId, identity);
        String e2eeDevice = roster.optString("e2ee_device_id", "");
        // An empty or absent e2ee_device_id falls back to device_id. The signed binding must match
        // whichever one is used.
        String expectedDevice = e2eeDevice.isEmpty() ? roster.getString("device_id") : e2eeDevice;
        // user_id is checked only when the roster carries it.
        if (!canonical.getString("device_id").equals(expectedDevice)
                || roster.has("user_id") && !contact.equals(roster.getString("user_id"))) {
            throw new SecurityException("Устройство не входит в подтверждённый состав");
        }
        String key = contact + "|" + deviceId;
        String stateKey = "roster-peer:" + contact + ":" + deviceId;
        String encoded = b64(identity.serialize());
        JSONObject existing = groupState(stateKey);
        // If the key and the binding are both unchanged, the method returns without writing or
        // saving.
        if (encoded.equals(bucket("identities").optString(key)) && sameRosterBinding(existing, canonical)) return;
        // При смене ключа или привязки прежние сессии с устройством сбрасываются.
        boolean sameIdentity = encoded.equals(bucket("identities").optString(key))
                && (existing.length() <= 0 || sameRosterBinding(existing, canonical));
        boolean replaceIdentity = !sameIdentity;
        // The toString round trip takes detached copies. If save fails, the identities, sessions
        // and this device's state return to their earlier contents.
        JSONObject oldIdentities = new JSONObject(bucket("identities").toString());
        JSONObject oldSessions = new JSONObject(bucket("sessions").toString());
        String oldState = bucket("group_state").optString(stateKey, null);
        try {
            bucket("identities").put(key, encoded);
            if (replaceIdentity) bucket("sessions").remove(key);
            // The canonical binding is stored as a copy with version 1, so canonical itself is not
            // changed.
            bucket("group_state").put(stateKey, new JSONObject(canonical.toString()).put("version", 1).toString());
            save();
        } catch (Exception e) {
            root.put("identities", oldIdentities);
            root.put("sessions", oldSessions);
            // A null oldState means the entry did not exist before, so rollback deletes it rather
            // than writing an empty value.
            if (oldState == null) bucket("group_state").remove(stateKey); else bucket("group_state").put(stateKey, oldState);
            throw e;
        }
    }

    /** Проверяет конкретный device ID и Signal-ключ, а не список устройств собеседника. */
    synchronized boolean isVerifiedPeer(String contact, int deviceId, IdentityKey remoteIdentity) {
        if (remoteIdentity == null) return false;
        String remoteKey = b64(remoteIdentity.serialize());
        // The local device is matched only against the local identity key pair. Stored entries do
        // not count for it.
        if (contact.equals(owner()) && deviceId == signalDeviceId()) {
            return remoteKey.equals(b64(getIdentityKeyPair().getPublicKey().serialize()));
        }
        // Under the signed-roster policy only rosterIdentity decides. Any exception from it means
        // the peer is not verified, and the stored or manual keys are not consulted.
        if (signedRosterPolicy()) {
            try { rosterIdentity(contact, deviceId, remoteIdentity); return true; }
            catch (Exception error) { return false; }
        }
        // Without the policy, either a manual verification or the stored identity for this exact
        // device is enough.
        return remoteKey.equals(groupState("verified-peer:" + contact + ":" + deviceId).optString("identity_key"))
                || remoteKey.equals(bucket("identities").optString(contact + "|" + deviceId));
    }

    /** Истинно только для ключа, вручную подтверждённого для этого устройства. */
    synchronized boolean isManuallyVerifiedPeer(String contact, int deviceId, IdentityKey remoteIdentity) {
        return remoteIdentity != null && b64(remoteIdentity.serialize())
                .equals(groupState("verified-peer:" + contact + ":" + deviceId).optString("identity_key"));
    }

    synchronized boolean hasPeerIdentity(String contact) {
        String prefix = contact + "|";
        Iterator<String> keys = bucket("identities").keys();
        while (keys.hasNext()) {
            if (keys.next().startsWith(prefix)) return true;
        }
        return false;
    }

    /** Принимает первый набор ключей собеседника, если ни одного ещё не сохранено. */
    synchronized void trustInitialPeerSet(String contact, JSONArray bundles) throws Exception {
        // Once any identity is stored for the contact, the call does nothing, even if the bundles
        // list new devices.
        if (hasPeerIdentity(contact)) return;
        // All bundles are parsed into staged before anything is written. One bad bundle stores
        // nothing. A repeated device ID keeps the last key. An empty array stores nothing but
        // still saves.
        JSONObject staged = new JSONObject();
        for (int index = 0; index < bundles.length(); index++) {
            JSONObject bundle = bundles.getJSONObject(index);
            int deviceId = bundle.getInt("signal_device_id");
            if (deviceId < 1 || deviceId > 127) throw new SecurityException("Неверный Signal device ID");
            IdentityKey identity = new IdentityKey(un64(bundle.getString("identity_key")));
            staged.put(contact + "|" + deviceId, b64(identity.serialize()));
        }
        Iterator<String> keys = staged.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bucket("identities").put(key, staged.getString(key));
        }
        save();
    }

    @Override public IdentityKey getIdentity(SignalProtocolAddress address) {
        // A device with no stored key returns null.
        String encoded = bucket("identities").optString(akey(address), null);
        try { return encoded == null ? null : new IdentityKey(un64(encoded)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Override public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = get("prekeys", String.valueOf(id));
        if (bytes == null) throw new InvalidKeyIdException("PreKey " + id + " отсутствует");
        try { return new PreKeyRecord(bytes); } catch (Exception e) { throw new InvalidKeyIdException(e); }
    }
    @Override public void storePreKey(int id, PreKeyRecord record) { put("prekeys", String.valueOf(id), record.serialize()); }
    @Override public boolean containsPreKey(int id) { return bucket("prekeys").has(String.valueOf(id)); }
    @Override public void removePreKey(int id) { remove("prekeys", String.valueOf(id)); }

    @Override public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = get("signed", String.valueOf(id));
        if (bytes == null) throw new InvalidKeyIdException("SignedPreKey " + id + " отсутствует");
        try { return new SignedPreKeyRecord(bytes); } catch (Exception e) { throw new InvalidKeyIdException(e); }
    }
    @Override public List<SignedPreKeyRecord> loadSignedPreKeys() {
        ArrayList<SignedPreKeyRecord> records = new ArrayList<>();
        JSONObject bucket = bucket("signed");
        Iterator<String> keys = bucket.keys();
        while (keys.hasNext()) {
            try { records.add(new SignedPreKeyRecord(un64(bucket.getString(keys.next())))); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        return records;
    }
    @Override public void storeSignedPreKey(int id, SignedPreKeyRecord record) { put("signed", String.valueOf(id), record.serialize()); }
    @Override public boolean containsSignedPreKey(int id) { return bucket("signed").has(String.valueOf(id)); }
    @Override public void removeSignedPreKey(int id) { remove("signed", String.valueOf(id)); }

    @Override public SessionRecord loadSession(SignalProtocolAddress address) {
        // A missing session yields a new empty SessionRecord instead of an error.
        byte[] bytes = get("sessions", akey(address));
        try { return bytes == null ? new SessionRecord() : new SessionRecord(bytes); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    @Override public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        ArrayList<SessionRecord> sessions = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            // The first address without a session aborts the whole call, so no partial list is
            // returned.
            if (!containsSession(address)) throw new NoSessionException(address, "Сессия отсутствует");
            sessions.add(loadSession(address));
        }
        return sessions;
    }
    @Override public List<Integer> getSubDeviceSessions(String contact) {
        ArrayList<Integer> result = new ArrayList<>();
        String prefix = contact + "|";
        Iterator<String> keys = bucket("sessions").keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith(prefix)) {
                // Session keys whose suffix after "contact|" is not an integer are skipped.
                try { result.add(Integer.parseInt(key.substring(prefix.length()))); } catch (Exception ignored) {}
            }
        }
        return result;
    }
    @Override public void storeSession(SignalProtocolAddress address, SessionRecord record) { put("sessions", akey(address), record.serialize()); }
    @Override public boolean containsSession(SignalProtocolAddress address) { return bucket("sessions").has(akey(address)); }
    @Override public void deleteSession(SignalProtocolAddress address) { remove("sessions", akey(address)); }
    @Override public synchronized void deleteAllSessions(String contact) {
        String prefix = contact + "|";
        JSONObject sessions = bucket("sessions");
        // Keys are collected first and removed afterwards, so the bucket is not modified while its
        // key iterator is open.
        ArrayList<String> doomed = new ArrayList<>();
        Iterator<String> keys = sessions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith(prefix)) doomed.add(key);
        }
        for (String key : doomed) sessions.remove(key);
        save();
    }

    @Override public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = get("kyber", String.valueOf(id));
        if (bytes == null) throw new InvalidKeyIdException("KyberPreKey " + id + " отсутствует");
        try { return new KyberPreKeyRecord(bytes); } catch (Exception e) { throw new InvalidKeyIdException(e); }
    }
    @Override public List<KyberPreKeyRecord> loadKyberPreKeys() {
        ArrayList<KyberPreKeyRecord> records = new ArrayList<>();
        JSONObject bucket = bucket("kyber");
        Iterator<String> keys = bucket.keys();
        while (keys.hasNext()) {
            try { records.add(new KyberPreKeyRecord(un64(bucket.getString(keys.next())))); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        return records;
    }
    @Override public void storeKyberPreKey(int id, KyberPreKeyRecord record) { put("kyber", String.valueOf(id), record.serialize()); }
    @Override public boolean containsKyberPreKey(int id) { return bucket("kyber").has(String.valueOf(id)); }
    @Override public synchronized void markKyberPreKeyUsed(int preKeyId, int signedPreKeyId, ECPublicKey baseKey) throws ReusedBaseKeyException {
        // Одноразовый Kyber удаляется сразу. Для резервного запоминаются IDs + base key,
        // и повторное использование той же комбинации отклоняется.
        if (!isLastResort(preKeyId)) {
            bucket("kyber").remove(String.valueOf(preKeyId));
            save();
            return;
        }
        // The key combines both IDs and the base key. For example, prekey 7, signed prekey 3 and
        // base key B give "7:3:" followed by base64(B).
        String use = preKeyId + ":" + signedPreKeyId + ":" + b64(baseKey.serialize());
        JSONObject used = bucket("last_resort_uses");
        // The check runs before recording, so a reused combination is rejected and nothing is
        // written.
        if (used.optBoolean(use, false)) throw new ReusedBaseKeyException("Повторное использование last-resort Kyber base key");
        try { used.put(use, true); save(); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    @Override public synchronized void storeSenderKey(SignalProtocolAddress address, UUID distributionId, SenderKeyRecord record) {
        // Sender keys are stored per address and distribution ID, as "contact|device#uuid".
        put("sender_keys", akey(address) + "#" + distributionId, record.serialize());
    }
    @Override public SenderKeyRecord loadSenderKey(SignalProtocolAddress address, UUID distributionId) {
        byte[] bytes = get("sender_keys", akey(address) + "#" + distributionId);
        // No stored sender key returns null.
        try { return bytes == null ? null : new SenderKeyRecord(bytes); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    synchronized void clearTrustedIdentity(SignalProtocolAddress address) {
        bucket("identities").remove(akey(address));
        // The manual verification for the device is dropped along with the stored key.
        bucket("group_state").remove("verified-peer:" + address.getName() + ":" + address.getDeviceId());
        save();
    }

    synchronized void pruneOldSignedExcept(Set<Integer> keepIds) {
        JSONObject signed = bucket("signed");
        ArrayList<String> doomed = new ArrayList<>();
        Iterator<String> keys = signed.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Keys that do not parse as integers are kept, not pruned.
                if (!keepIds.contains(Integer.parseInt(key))) doomed.add(key);
            } catch (Exception ignored) {}
        }
        for (String key : doomed) signed.remove(key);
        save();
    }

    /** Стирает сессию и доверенный ключ одного устройства. */
    synchronized void forgetDeviceState(String contact, int deviceId) {
        // All errors are swallowed. If clearing the identity fails, the session may already be
        // deleted.
        try {
            SignalProtocolAddress address = new SignalProtocolAddress(contact, deviceId);
            deleteSession(address);
            clearTrustedIdentity(address);
        } catch (Exception ignored) {}
    }

    /** Кэширует расшифрованный текст, если сообщение не удалено локально. */
    synchronized void cacheMessage(String messageId, String body) {
        // A locally deleted message throws here and is never cached again.
        requireMessagePresent(messageId);
        put("local_messages", messageId, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Проверяет, удалено ли сообщение локально; индекс перечитывается,
     * только когда изменилось сохранённое состояние.
     */
    synchronized boolean messageRetired(String messageId) {
        try {
            // With no retirement state, "{}" gives an empty index. The cache is keyed on the raw
            // stored string, so it is rebuilt only when that string changes.
            String value = bucket("group_state").optString(RETIRED_GROUP_STATE, "{}");
            if (!value.equals(retiredSource)) {
                retiredIndex = MessageRetirement.read(new JSONObject(value));
                retiredSource = value;
            }
            // The index holds hashes of message IDs, so the ID is hashed before lookup.
            return retiredIndex.contains(MessageRetirement.hash(messageId));
        } catch (Exception e) {
            // Any failure to read the index is reported as a security error, never treated as "not
            // deleted".
            throw new SecurityException("Не удалось проверить локальное удаление сообщения");
        }
    }

    synchronized void requireMessagePresent(String messageId) {
        if (messageRetired(messageId)) {
            throw new SecurityException("Сообщение удалено. Повторное получение заблокировано");
        }
    }

    synchronized JSONObject groupState(String key) {
        // A missing entry yields an empty object. A malformed one throws IllegalStateException.
        try { return new JSONObject(bucket("group_state").optString(key, "{}")); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    synchronized JSONArray retiredRoots(String userId) throws Exception {
        JSONObject wrapper = groupState("device-roster-retired:" + userId);
        // No stored wrapper means no retired roots.
        if (wrapper.length() == 0) return new JSONArray();
        Object version = wrapper.opt("version");
        // The version must be the number 1. The string "1" or any other value is treated as
        // corruption.
        if (!(version instanceof Number) || ((Number) version).doubleValue() != 1.0) {
            throw new SecurityException("Повреждён список прежних корней");
        }
        return PeerRootReset.validateRetired(wrapper.getJSONArray("keys"));
    }

    synchronized void checkRosterRoots(String userId, JSONObject bundle) throws Exception {
        if (!userId.equals(bundle.optString("user_id"))) throw new SecurityException("Состав другого аккаунта");
        // The anchor is null when no roster state is stored for the user.
        PeerRootReset.rejectRetired(bundle, retiredRoots(userId), groupState("device-roster:" + userId).optJSONObject("anchor"));
    }

    /**
     * Проверка против переданного текущего якоря; состояние не сохраняется.
     */
    synchronized void checkRosterRoots(String userId, JSONObject bundle, JSONObject trustedCurrentAnchor) throws Exception {
        // A missing anchor, or an anchor or bundle for another user, is rejected before any root
        // check.
        if (!userId.equals(bundle.optString("user_id")) || trustedCurrentAnchor == null
                || !userId.equals(trustedCurrentAnchor.optString("user_id"))) {
            throw new SecurityException("Состав другого аккаунта");
        }
        PeerRootReset.rejectRetired(bundle, retiredRoots(userId), trustedCurrentAnchor);
    }

}
