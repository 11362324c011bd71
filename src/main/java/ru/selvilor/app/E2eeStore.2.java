package ru.selvilor.app;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

final class E2eeStore implements SignalProtocolStore {
    private static final int FORMAT_VERSION = 1;
    private static final int MIN_FILE_BYTES = 16;
    private static final SecureRandom RNG = new SecureRandom();
    private static final int MAX_SIGNAL_DEVICE_ID = 127;
    private static final int MAX_REGISTRATION_ID = 16380;
    private static final String NEW_WRAP_KEY = "mayak.e2ee.wrap.v2";
    private static final String OLD_WRAP_KEY = "mayak.e2ee.wrap.v1";

    private final Context app;

    private final File file;
    private final String owner;
    private final String realm;
    private DeviceRosterClient.Active atomicGuard;
    private JSONObject root;

    /**
     * Raised when already-initialized local E2EE keys cannot be opened.
     */
    private static final class LocalIdentityUnavailable extends IOException {
        LocalIdentityUnavailable(Throwable cause) {
            super("Не удалось открыть локальные ключи. Откройте Связь → Связанные устройства для восстановления.", cause);
        }
    }

    private void validateLoadedIdentity() throws Exception {
        if (!owner.equals(root.opt("owner")))
            throw new SecurityException("E2EE identity принадлежит другому пользователю");
        byte[] rawIdentity = null;
        try {
            for (String n : new String[]{"v", "signal_device_id", "registration_id"}) {
                Object raw = root.opt(n);
                // Each number must be finite and integral before the range check, since JSON may
                // hold a fractional or non-finite value; 3.5 as a device id is rejected here.
                if (!(raw instanceof Number) || !Double.isFinite(((Number) raw).doubleValue())
                        || ((Number) raw).doubleValue() != Math.rint(((Number) raw).doubleValue()))
                    throw new SecurityException("Неверные параметры локального профиля");
            }
            double signalId = ((Number) root.get("signal_device_id")).doubleValue();
            double registrationId = ((Number) root.get("registration_id")).doubleValue();
            if (((Number) root.get("v")).doubleValue() != FORMAT_VERSION
                    || signalId < 1 || signalId > MAX_SIGNAL_DEVICE_ID
                    || registrationId < 1 || registrationId > MAX_REGISTRATION_ID
                    || !(root.opt("device_id") instanceof String)
                    || !root.getString("device_id").matches("[A-Za-z0-9._:-]{1,128}")
                    || !(root.opt("identity") instanceof String)
                    || root.getString("identity").length() > 1024)
                throw new SecurityException("Неверные параметры локального профиля");
            rawIdentity = un64(root.getString("identity"));
            final IdentityKeyPair identity = new IdentityKeyPair(rawIdentity);
            if (!Arrays.equals(identity.getPrivateKey().publicKey().serialize(),
                    identity.getPublicKey().serialize()))
                throw new SecurityException("Публичный и приватный ключи профиля не совпадают");
            for (String name : new String[]{"prekeys", "signed", "kyber", "sessions",
                    "identities", "sender_keys", "last_resort", "last_resort_uses",
                    "group_state"})
                if (root.has(name) && !(root.opt(name) instanceof JSONObject))
                    throw new SecurityException("Неверное состояние локального профиля");
        } catch (Exception cause) {
            throw new LocalIdentityUnavailable(cause);
        } finally {
            // The decoded private key bytes are wiped whether validation passes or throws.
            if (rawIdentity != null) Arrays.fill(rawIdentity, (byte) 0);
        }
    }

    private void load() throws Exception {
        byte[] disk = readAll(file);
        // Anything shorter than this cannot be a sealed state and is reported as damaged without
        // trying to decrypt it.
        if (disk.length < MIN_FILE_BYTES)
            throw new LocalIdentityUnavailable(new IOException("Повреждено локальное E2EE-хранилище"));
        if (E2eeLocalCipher.isCurrent(disk)) {
            byte[] encoded;
            try {
                encoded = E2eeLocalCipher.open(disk);
            } catch (IOException | GeneralSecurityException cause) {
                throw new LocalIdentityUnavailable(cause);
            }
            try {
                root = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
            } catch (JSONException cause) {
                throw new LocalIdentityUnavailable(new IOException("Некорректный формат локального профиля"));
            } finally { Arrays.fill(encoded, (byte) 0); }
            validateLoadedIdentity();
            // The file is rewritten only when binding to the realm changed the state.
            if (ProfileScope.bind(app, root, realm))
                save();
            return;
        }
        final SecretKey newKey = existingKey(NEW_WRAP_KEY);
        final SecretKey oldKey = existingKey(OLD_WRAP_KEY);
        Exception firstFailure = null;
        JSONObject loaded = null;
        if (newKey != null) {
            try {
                loaded = decryptState(disk, newKey);
            } catch (Exception cause) {
                firstFailure = cause;
            }
        }
        // The old wrap key is tried only if the new key is missing or failed, and the first
        // failure is kept, so the error refers to the newer key when both fail.
        if (loaded == null && oldKey != null) {
            try {
                loaded = decryptState(disk, oldKey);
            } catch (Exception cause) {
                if (firstFailure == null) firstFailure = cause;
            }
        }
        if (loaded == null) throw new LocalIdentityUnavailable(firstFailure);
        root = loaded;
        validateLoadedIdentity();
        ProfileScope.bind(app, root, realm);
        /* Re-seal the legacy state in the current format. */
        save();
    }

    private boolean atomicWriting;
    private boolean atomicDirty;

    private synchronized void save() {
        boolean failed = false;
        try {
            ProfileScope.require(app, owner, realm);
            if (!realm.equals(root.opt("profile_realm")))
                throw new SecurityException("Неверная область локальных ключей");
            // While an atomic write is in progress, only mark the state dirty.
            if (atomicWriting) {
                atomicDirty = true;
                return;
            }
            byte[] jsonData = root.toString().getBytes(StandardCharsets.UTF_8);
            byte[] toWrite;
            try {
                toWrite = E2eeLocalCipher.seal(jsonData);
            } finally {
                // Plaintext JSON bytes are wiped once sealed, whether sealing succeeded or not.
                Arrays.fill(jsonData, (byte) 0);
            }
            /* Re-check the profile scope right before writing to disk. */
            ProfileScope.require(app, owner, realm);
            final DeviceRosterClient.Active g = atomicGuard; if (g != null) g.check();
            // From here on the file may be partly replaced, so any throw must be treated as
            // leaving disk and memory out of step.
            failed = true;
            // The sealed bytes go to a sibling temp file and are synced before the rename, so a
            // crash leaves either the old file or the complete new one.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                output.write(toWrite); output.getFD().sync();
            }
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            failed = false;
        } catch (Throwable failure) {
            // Only failures after the disk write has started invalidate the store; a scope or
            // cipher failure earlier leaves the file and the loaded state as they were.
            if (failed) invalidate(this);
            if (failure instanceof Error) throw (Error) failure;
            throw new IllegalStateException("Не удалось сохранить E2EE state", failure);
        }
    }

    private static byte[] readAll(File source) throws IOException {
        try (FileInputStream in = new FileInputStream(source);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] un64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    /**
     * A missing bucket is created in memory only; it reaches disk with the next save.
     */
    private JSONObject bucket(String name) {
        ProfileScope.require(app, owner, realm);
        JSONObject value = root.optJSONObject(name);
        if (value == null) {
            value = new JSONObject();
            try {
                root.put(name, value);
            } catch (Exception cause) {
                throw new IllegalStateException(cause);
            }
        }
        return value;
    }

    private static String akey(SignalProtocolAddress address) {
        return address.getName() + '|' + address.getDeviceId();
    }

    /**
     * Returns null when the id is absent from the bucket.
     */
    private byte[] get(String name, String id) {
        String data = bucket(name).optString(id, null);
        return data == null ? null : un64(data);
    }

    private synchronized void put(String name, String id, byte[] data) {
        try {
            bucket(name).put(id, b64(data));
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    private synchronized void remove(String name, String id) {
        bucket(name).remove(id);
        save();
    }

    String owner() {
        ProfileScope.require(app, owner, realm);
        return owner;
    }

    String profileRealm() {
        ProfileScope.require(app, owner, realm);
        return realm;
    }

    /**
     * Empty entries are skipped; duplicates collapse while first-seen order is kept.
     */
    synchronized Set<String> pinnedChatIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        JSONArray raw = root.optJSONArray("link_pinned_threads");
        for (int index = 0; raw != null && index < raw.length(); index++) {
            String threadId = raw.optString(index, "");
            if (!threadId.isEmpty()) ids.add(threadId);
        }
        return ids;
    }

    synchronized void savePinnedChatIds(Set<String> ids) {
        try {
            root.put("link_pinned_threads", new JSONArray(ids));
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException("Не удалось сохранить закреплённые диалоги", cause);
        }
    }
    String deviceId() {
        ProfileScope.require(app, owner, realm);
        return root.optString("device_id");
    }

    int signalDeviceId() {
        ProfileScope.require(app, owner, realm);
        return root.optInt("signal_device_id");
    }

    int registrationId() {
        ProfileScope.require(app, owner, realm);
        return root.optInt("registration_id");
    }

    synchronized void setSignalDeviceId(int deviceId) {
        // Same range that load-time validation enforces, so a stored value always reloads.
        if (deviceId < 1 || deviceId > MAX_SIGNAL_DEVICE_ID)
            throw new IllegalArgumentException("Signal device ID 1..127");
        try {
            root.put("signal_device_id", deviceId);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Picks an id in 0..16777215 that is free in every named collection, giving up after 1000
     * random tries.
     */
    int newKeyId(String... collections) {
        for (int attempt = 0; attempt < 1000; attempt++) {
            int id = RNG.nextInt(1 << 24);
            boolean used = false;
            for (String collection : collections)
                used |= bucket(collection).has(String.valueOf(id));
            if (!used) return id;
        }
        throw new IllegalStateException("Не удалось подобрать key id");
    }

    /**
     * -1 means no signed prekey has been recorded.
     */
    int currentSignedId() { return root.optInt("current_signed", -1); }
    long currentSignedAt() { return root.optLong("current_signed_at", 0); }
    synchronized void setCurrentSigned(int id, long createdAt) {
        try {
            root.put("current_signed", id);
            root.put("current_signed_at", createdAt);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    int currentLastResortId() { return root.optInt("current_last_resort", -1); }
    long currentLastResortAt() {
        return root.optLong("current_last_resort_at", 0);
    }
    synchronized void setCurrentLastResort(int id, long createdAt) {
        try {
            root.put("current_last_resort", id);
            root.put("current_last_resort_at", createdAt);
            // The id is also marked in the last_resort bucket so isLastResort recognizes it after
            // later rotations.
            bucket("last_resort").put(String.valueOf(id), true);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }
    boolean isLastResort(int id) {
        return bucket("last_resort").optBoolean(String.valueOf(id), false);
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        ProfileScope.require(app, owner, realm);
        try {
            return new IdentityKeyPair(un64(root.optString("identity")));
        } catch (Exception cause) {
            throw new IllegalStateException(cause);
        }
    }

    @Override
    public int getLocalRegistrationId() {
        return registrationId();
    }

    @Override
    public synchronized IdentityChange saveIdentity(SignalProtocolAddress address,
                                                    IdentityKey identityKey)
    {
        String id = akey(address);
        String encoded = b64(identityKey.serialize());
        String old = bucket("identities").optString(id, null);
        // An identical key returns early without a save; REPLACED_EXISTING is returned only when a
        // different key was stored before.
        if (encoded.equals(old))
            return IdentityChange.NEW_OR_UNCHANGED;
        try {
            bucket("identities").put(id, encoded);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
        return old == null ? IdentityChange.NEW_OR_UNCHANGED : IdentityChange.REPLACED_EXISTING;
    }

    /*
     * An identity is trusted only after the peer passes explicit verification;
     * with a signed roster policy it must also match the bound roster entry.
     */
    @Override
    public synchronized boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey,
                                                  Direction direction)
    {
        // Explicit verification is required first; on failure the stored identity is never
        // consulted.
        if (!isVerifiedPeer(address.getName(), address.getDeviceId(), identityKey)) return false;
        String id = akey(address);
        String encoded = b64(identityKey.serialize());
        String stored = bucket("identities").optString(id, null);
        // Under a signed roster policy the key must match both the stored identity and the bound
        // roster entry; any exception there counts as untrusted.
        if (signedRosterPolicy()) {
            try {
                JSONObject signedDevice = rosterIdentity(
                        address.getName(), address.getDeviceId(), identityKey);
                JSONObject bound = groupState("roster-peer:" + address.getName()
                        + ':' + address.getDeviceId());
                return encoded.equals(stored) && sameRosterBinding(bound, signedDevice);
            } catch (Exception ignored) {
                return false;
            }
        }
        // Without a roster policy an unseen address is trusted only when no identity is held for
        // that user name; a known address must match exactly.
        return stored == null
                ? !hasPeerIdentity(address.getName())
                : stored.equals(encoded);
    }

    private boolean signedRosterPolicy() {
        // Only version 1 enables the roster policy; a missing or other version falls back to
        // stored-identity checks.
        return groupState("device-roster-policy").optInt("version") == 1;
    }

    private JSONObject rosterIdentity(String userId, int deviceId,
            IdentityKey identityKey) throws Exception {
        JSONObject record = groupState("device-roster:" + userId);
        // This local root is the roster anchor and shadows the profile state field.
        JSONObject root = record.optJSONObject("anchor");
        if (root == null || !userId.equals(root.optString("user_id"))) {
            throw new SecurityException("Нет независимо подтверждённого корня");
        }
        checkRosterRoots(userId, record.getJSONObject("state"));
        return DeviceRoster.identityMember(record.optJSONObject("state"), userId,
                deviceId, b64(identityKey.serialize()), System.currentTimeMillis());
    }

    private static boolean sameRosterBinding(JSONObject bound, JSONObject device)
            throws Exception {
        // A missing binding gives version 0 and fails; a device record without these fields
        // throws, which the caller turns into false.
        return bound.optInt("version") == 1
                && bound.optInt("signal_device_id") == device.getInt("signal_device_id")
                && device.getString("device_id").equals(bound.optString("device_id"))
                && device.getString("identity_key").equals(bound.optString("identity_key"));
    }

}
