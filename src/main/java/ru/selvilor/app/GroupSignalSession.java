/*
 * Provides libsignal's session and identity stores for exactly one current device of one group
 * member, backed by an E2eeStore. The constructor copies the recipient and loads the group
 * authority and the peer's roster certificate. It checks that the peer is a member of an open
 * group and builds one canonical key from the group, the peer user, the root device and the
 * current device. Every callback first calls require, which rechecks the stored state against
 * those snapshots, and most also call address. Sessions live in one JSON bucket under that key.
 */
package ru.selvilor.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SessionStore;

/** Signal session and identity store limited to one current device of one group member. */
final class GroupSignalSession implements SessionStore, IdentityKeyStore {
    /**
     * Store slot holding this device's single bucket of group sessions, shared by every
     * GroupSignalSession opened on the same store.
     */
    static final String SLOT = "group-signal-sessions-v1";
    private final Context context;
    private final E2eeStore store;
    /**
     * Checked at the start of every require call, so each store callback fails once the caller's
     * check fails.
     */
    private final DeviceRosterClient.Active caller;
    /**
     * Snapshots taken at open time; require compares the store's current state against them on
     * every call.
     */
    private final JSONObject authority, certificate, peer;
    private final String scope, key;

    private GroupSignalSession(Context context, E2eeStore store, String group,
                               JSONObject recipient, DeviceRosterClient.Active caller) throws Exception {
        this.context = context;
        this.store = store;
        this.caller = caller;
        // Rebuilt from its string form, so later changes to the caller's recipient object do not
        // change the peer that later checks use.
        peer = new JSONObject(recipient.toString());
        authority = store.groupState("group-authority:" + group).getJSONObject("state");
        GroupTrust.current(context, store, authority);
        JSONArray members = authority.getJSONArray("members");
        JSONObject member = null;
        // If a user_id appears more than once in members, the last matching entry wins.
        for (int index = 0; index < members.length(); index++) {
            if (peer.getString("user_id").equals(members.getJSONObject(index).getString("user_id")))
                member = members.getJSONObject(index);
        }
        // optString turns a missing status into an empty string, which is denied like any status
        // other than open.
        if (member == null || !"open".equals(authority.optString("status"))) throw denied();
        JSONObject root = member.getJSONObject("root");
        scope = GroupScopedRoster.key(group, peer.getString("user_id"), root);
        certificate = GroupHistoryRecipient.bucket(store).getJSONObject("rosters").getJSONObject(scope);
        if (!group.equals(certificate.optString("group_id"))) throw denied();
        DeviceRosterHistory.authorizeCurrent(certificate, peer, root, System.currentTimeMillis());
        // Key layout is [1, group, user, [root device_id, root signal id, root identity], [peer
        // device_id, peer signal id, peer identity]], the exact shape validateSaved accepts. A
        // change of root or current device gives a different key, so a session stored under the
        // old one is not found.
        key = WireJson.encode(new JSONArray().put(1).put(group).put(peer.getString("user_id"))
                .put(new JSONArray().put(root.getString("device_id"))
                        .put(GroupAuthority.integer(root.opt("signal_device_id")))
                        .put(root.getString("identity_key")))
                .put(new JSONArray().put(peer.getString("device_id"))
                        .put(GroupAuthority.integer(peer.opt("signal_device_id")))
                        .put(peer.getString("identity_key"))));
        // Runs the full check once while opening, and bucket validates the saved sessions up
        // front, so a stale permission or a corrupt bucket fails at open rather than at first use.
        require(store, key);
        bucket(store);
    }

    static GroupSignalSession open(Context context, E2eeStore store, String group,
                                   JSONObject recipient, DeviceRosterClient.Active caller) throws Exception {
        return new GroupSignalSession(context, store, group, recipient, caller);
    }

    private static SecurityException denied() {
        return new SecurityException("Нет актуального Signal-разрешения этой группы");
    }

    /**
     * Throws SecurityException unless loaded is the same store instance, expected equals this key,
     * and the stored authority and certificate serialize to the same text as the snapshots. Any
     * change after opening denies further use, so a new session has to be opened. Both the peer
     * device and this store's own device must then still be authorized as current.
     */
    void require(E2eeStore loaded, String expected) {
        try {
            caller.check();
            if (loaded != store || !key.equals(expected)
                    || !authority.toString().equals(loaded.groupState(
                            "group-authority:" + authority.getString("group_id"))
                            .getJSONObject("state").toString())
                    || !certificate.toString().equals(GroupHistoryRecipient.bucket(loaded)
                            .getJSONObject("rosters").getJSONObject(scope).toString())) throw denied();
            GroupTrust.current(context, loaded, authority);
            // getString is used here, so a missing status raises JSONException, which the handler
            // below wraps as a SecurityException.
            if (!"open".equals(authority.getString("status"))) throw denied();
            loaded.checkRosterRoots(peer.getString("user_id"), certificate.getJSONObject("state"),
                    certificate.getJSONObject("anchor"));
            DeviceRoster.requireMembers(certificate.getJSONObject("state"),
                    new JSONArray().put(peer), System.currentTimeMillis());
            JSONObject own = loaded.groupState("device-roster:" + loaded.owner());
            // Own descriptor is built from the store's identity key, encoded the same way as the
            // identity_key fields in the roster.
            JSONObject mine = Api.obj("user_id", loaded.owner(), "device_id", loaded.deviceId(),
                    "signal_device_id", loaded.signalDeviceId(), "identity_key",
                    java.util.Base64.getEncoder().encodeToString(
                            loaded.getIdentityKeyPair().getPublicKey().serialize()));
            JSONArray members = authority.getJSONArray("members");
            JSONObject ownRoot = null;
            for (int index = 0; index < members.length(); index++) {
                if (loaded.owner().equals(members.getJSONObject(index).getString("user_id")))
                    ownRoot = members.getJSONObject(index).getJSONObject("root");
            }
            DeviceRosterHistory.authorizeCurrent(own, mine, ownRoot, System.currentTimeMillis());
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            throw new SecurityException("Разрешение группового сеанса изменилось", error);
        }
    }

    /**
     * Accepts an address only if its name equals the peer's user_id and its device id equals the
     * peer's signal_device_id. For a peer "u1" with signal_device_id 2, ("u1", 2) passes and
     * ("u1", 3) is denied.
     */
    private void address(SignalProtocolAddress address) {
        require(store, key);
        try {
            if (!peer.getString("user_id").equals(address.getName())
                    || peer.getInt("signal_device_id") != address.getDeviceId()) throw denied();
        } catch (org.json.JSONException error) {
            throw denied();
        }
    }

    private static boolean identifier(String value) {
        // One to 128 characters drawn from letters, digits, dot, underscore, colon and hyphen.
        return value != null && value.matches("[a-zA-Z0-9._:-]{1,128}");
    }

    /**
     * A valid identity is 44 Base64 characters that decode to exactly 33 bytes and re-encode to
     * the same string, so no alternative spelling of the same bytes is accepted.
     */
    private static boolean canonicalIdentity(String encoded) {
        try {
            if (encoded == null || encoded.length() != 44) return false;
            byte[] key = java.util.Base64.getDecoder().decode(encoded);
            return key.length == 33
                    && java.util.Base64.getEncoder().encodeToString(key).equals(encoded);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /** Rejects saved sessions whose keys or canonical Base64 records are malformed. */
    static void validateSaved(JSONObject saved) throws Exception {
        JSONObject sessions = saved.getJSONObject("sessions");
        // Caps the bucket at 4096 sessions and each key at 1024 characters before any parsing.
        if (sessions.length() > 4096) throw denied();
        java.util.Iterator<String> iterator = sessions.keys();
        while (iterator.hasNext()) {
            String encodedKey = iterator.next();
            if (encodedKey.length() > 1024) throw denied();
            JSONArray parts = new JSONArray(encodedKey);
            // Re-encoding the parsed key with WireJson must reproduce it exactly, so only the
            // canonical form that the constructor builds is accepted.
            if (parts.length() != 5 || !(parts.opt(0) instanceof Number)
                    || GroupAuthority.integer(parts.opt(0)) != 1
                    || !(parts.opt(1) instanceof String) || !(parts.opt(2) instanceof String)
                    || !WireJson.encode(parts).equals(encodedKey)
                    || !identifier(parts.getString(1)) || !identifier(parts.getString(2))) throw denied();
            for (int item = 3; item <= 4; item++) {
                JSONArray participant = parts.getJSONArray(item);
                if (participant.length() != 3 || !(participant.opt(0) instanceof String)
                        || !(participant.opt(2) instanceof String)
                        || !identifier(participant.getString(0))
                        || !(participant.opt(1) instanceof Number)) throw denied();
                // Signal device ids must fall in 1 to 127.
                long deviceId = GroupAuthority.integer(participant.opt(1));
                if (deviceId < 1 || deviceId > 127 || !canonicalIdentity(participant.getString(2)))
                    throw denied();
            }
            Object stored = sessions.opt(encodedKey);
            if (!(stored instanceof String)) throw denied();
            String session = (String) stored;
            int padding;
            // A session record is standard padded Base64 of 4 to 1048576 characters whose length
            // is a multiple of 4.
            if (session.length() < 4 || session.length() > 1048576 || session.length() % 4 != 0) {
                throw denied();
            }
            // Padding is counted from trailing '=' signs. For "QQ==", padding is 2 and body is 2,
            // so the body loop checks 'Q','Q' and the tail loop checks the two '=' signs.
            if (session.endsWith("==")) padding = 2;
            else if (session.endsWith("=")) padding = 1;
            else padding = 0;
            int body = session.length() - padding;
            for (int offset = 0; offset < body; offset++) {
                // sextet returns -1 for '=', so an '=' inside the body, as in "A=B=", is denied.
                if (sextet(session.charAt(offset)) < 0) throw denied();
            }
            for (int offset = body; offset < session.length(); offset++) {
                if (session.charAt(offset) != '=') throw denied();
            }
            // With two padding signs, the last data character carries only 2 real bits, so its low
            // 4 bits must be zero. 'Q' is 16 and passes; 'R' is 17 and is denied. With one sign,
            // the low 2 bits must be zero.
            if (padding == 2 && (sextet(session.charAt(session.length() - 3)) & 15) != 0) {
                throw denied();
            }
            if (padding == 1 && (sextet(session.charAt(session.length() - 2)) & 3) != 0) {
                throw denied();
            }
        }
    }

    /**
     * Loads the slot, or builds an empty bucket in memory if the slot is empty; the new bucket is
     * only returned, not written. Either way it must hold exactly the listed fields and match this
     * store's realm, owner, device, Signal device id and identity key, so a bucket from another
     * profile or identity is refused.
     */
    static JSONObject bucket(E2eeStore store) throws Exception {
        JSONObject saved = store.groupState(SLOT);
        String identity = java.util.Base64.getEncoder().encodeToString(
                store.getIdentityKeyPair().getPublicKey().serialize());
        if (saved.length() == 0) {
            saved = Api.obj("version", 1, "realm", store.profileRealm(), "user", store.owner(),
                    "device", store.deviceId(), "signal_device_id", store.signalDeviceId(),
                    "identity_key", identity,
                    "sessions", new JSONObject());
        }
        GroupHistoryCodec.exact(saved, "version", "realm", "user", "device", "signal_device_id",
                "identity_key", "sessions");
        if (saved.optInt("version") != 1 || !store.profileRealm().equals(saved.optString("realm"))
                || !store.owner().equals(saved.optString("user"))
                || !store.deviceId().equals(saved.optString("device"))
                || store.signalDeviceId() != GroupAuthority.integer(saved.opt("signal_device_id"))
                || !identity.equals(saved.optString("identity_key"))
                || saved.getJSONObject("sessions").length() > 4096
                || saved.toString().length() > 33554432) throw denied();
        validateSaved(saved);
        return saved;
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        require(store, key);
        return store.getIdentityKeyPair();
    }

    @Override
    public int getLocalRegistrationId() {
        require(store, key);
        return store.getLocalRegistrationId();
    }

    /**
     * Always answers with the peer identity from the authorized descriptor; nothing stored by
     * libsignal can replace it.
     */
    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        address(address);
        try {
            return new IdentityKey(java.util.Base64.getDecoder().decode(peer.getString("identity_key")));
        } catch (Exception error) {
            throw denied();
        }
    }

    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identity, Direction direction) {
        address(address);
        // Trusted means equal to that fixed identity; direction is ignored.
        return identity != null && getIdentity(address).equals(identity);
    }

    @Override
    public IdentityChange saveIdentity(SignalProtocolAddress address, IdentityKey identity) {
        // No identity is ever recorded: an unchanged identity reports NEW_OR_UNCHANGED and any
        // other identity throws.
        if (!isTrustedIdentity(address, identity, Direction.SENDING)) throw denied();
        return IdentityChange.NEW_OR_UNCHANGED;
    }

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        address(address);
        try {
            // Every load rereads and revalidates the whole bucket; a missing key yields a fresh
            // empty SessionRecord.
            String encoded = bucket(store).getJSONObject("sessions").optString(key, null);
            if (encoded == null) return new SessionRecord();
            if (encoded.length() > 1048576) throw denied();
            return new SessionRecord(java.util.Base64.getDecoder().decode(encoded));
        } catch (Exception error) {
            throw new SecurityException("Повреждён защищённый сеанс группы", error);
        }
    }

    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        address(address);
        try {
            return bucket(store).getJSONObject("sessions").has(key);
        } catch (Exception error) {
            throw denied();
        }
    }

    @Override
    public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses)
            throws NoSessionException {
        // All or nothing: the first address without a session throws, and an empty input list
        // gives an empty result.
        List<SessionRecord> result = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            if (!containsSession(address)) {
                throw new NoSessionException(address, "Нет сеанса этой группы");
            }
            result.add(loadSession(address));
        }
        return result;
    }

    @Override
    public List<Integer> getSubDeviceSessions(String userId) {
        require(store, key);
        try {
            if (!peer.getString("user_id").equals(userId)) {
                throw denied();
            }
            SignalProtocolAddress address =
                    new SignalProtocolAddress(userId, peer.getInt("signal_device_id"));
            return containsSession(address)
                    ? Collections.singletonList(address.getDeviceId()) : Collections.emptyList();
        } catch (org.json.JSONException error) {
            throw denied();
        }
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        address(address);
        // Writes go through the store with this object and the single key, so storeSession and
        // deleteSession touch one entry only.
        store.writeGroupSignalSession(this, key, record.serialize());
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        address(address);
        store.writeGroupSignalSession(this, key, null);
    }

    @Override
    public void deleteAllSessions(String userId) {
        require(store, key);
        try {
            if (!peer.getString("user_id").equals(userId)) {
                throw denied();
            }
            store.writeGroupSignalSession(this, key, null);
        } catch (org.json.JSONException error) {
            throw denied();
        }
    }

    /**
     * Maps the standard Base64 alphabet to 0 to 63 and anything else, including URL-safe '-' and
     * '_', to -1.
     */
    private static int sextet(char value) {
        if (value >= 'A' && value <= 'Z') return value - 'A';
        if (value >= 'a' && value <= 'z') return value - 'a' + 26;
        if (value >= '0' && value <= '9') return value - '0' + 52;
        if (value == '+') return 62;
        if (value == '/') return 63;
        return -1;
    }
}
