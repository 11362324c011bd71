package ru.selvilor.app;

import android.content.Context;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.state.PreKeyBundle;

final class E2eeManager {

    /**
     * Shared lock that serializes key acceptance and binding checks; requireVerifiedSender and
     * ensureSessions do not take it themselves.
     */
    static final Object LOCK = new Object();

    static final class RecipientKeysUnavailableException extends IllegalStateException {
        RecipientKeysUnavailableException(String message) { super(message); }
    }

    static void requireVerifiedSender(Context context, E2eeStore store, JSONObject envelope)
            throws Exception {
        // Envelopes with a content_format below ChatPacket.format() skip every sender check and
        // return at once; a missing field reads as 0 and takes this path too.
        if (envelope.optInt("content_format") < ChatPacket.format()) return;
        String senderUser = envelope.getString("user_id");
        int senderSignalDeviceId = envelope.getInt("sender_signal_device_id");
        // With a roster in force, the sender must appear in it with both the same Signal device id
        // and the same device_id. The later isVerifiedPeer check is not reached on this path.
        if (rosterRequired(store)) {
            // The result is ignored here; the call only has to happen before rosterState reads
            // this user's roster.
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
        SignalProtocolAddress sender = new SignalProtocolAddress(
                senderUser, senderSignalDeviceId);
        // The local account's own device resolves to the local identity key pair, not to a stored
        // peer identity.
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
            // An unknown device is trusted automatically only while no identity is stored for this
            // user at all. Any later new device must be approved by hand.
            if (store.hasPeerIdentity(senderUser)) throw new SecurityException(
                    "У собеседника появилось новое устройство. Подтвердите его в проверке безопасности.");
            store.trustInitialPeerSet(senderUser, devices);
            // Re-read after trustInitialPeerSet so the verified-peer check below sees the newly
            // trusted key.
            key = store.getIdentity(sender);
        }
        if (!store.isVerifiedPeer(senderUser, senderSignalDeviceId, key)) {
            throw new SecurityException(
                    "Ключ отправителя изменился. Сверьте код в карточке человека.");
        }
    }

    static void acceptFirstSeenDevice(Context context, String userId, JSONObject device)
            throws Exception {
        synchronized (LOCK) {
            JSONObject response = Api.call(context, "GET",
                    "/e2ee/targets?user_id=" + URLEncoder.encode(userId, "UTF-8"), null);
            // The catalog must describe the account that was asked for, not whatever the server
            // chose to return.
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
            // The device the user approved must still match the server in both Signal device id
            // and identity key. A key that changed between display and approval is refused.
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
            // First-use approval never replaces a different stored key; only acceptVerifiedKey,
            // after a code comparison, may do that.
            if (stored != null && !stored.equals(pinned)) throw new SecurityException(
                    "Ранее известный ключ изменился. Без независимой проверки его заменить нельзя.");
            // The tofu-peer record is written even when the same key was already stored.
            if (stored == null) store.saveIdentity(address, pinned);
            store.saveGroupState("tofu-peer:" + userId + ":" + address.getDeviceId(), Api.obj(
                    "identity_key", server.getString("identity_key"),
                    "at", System.currentTimeMillis(),
                    "method", "user-approved-first-use"));
        }
    }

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
            // Spaces and hyphens are dropped and letters uppercased with Locale.ROOT, so
            // "ab12-cd34 ef" becomes "AB12CD34EF" on any device locale.
            String normalizedExpected = expectedSafetyCode.replaceAll("[\\s-]", "")
                    .toUpperCase(Locale.ROOT);
            // MessageDigest.isEqual compares without stopping at the first differing byte; codes
            // of different length are unequal.
            if (!MessageDigest.isEqual(
                    freshSafetyCode.getBytes(StandardCharsets.US_ASCII),
                    normalizedExpected.getBytes(StandardCharsets.US_ASCII))) {
                throw new SecurityException("Коды не совпадают. Ключ не принят.");
            }
            E2eeStore store = E2eeStore.open(context);
            SignalProtocolAddress a = new SignalProtocolAddress(userId, server.getInt("signal_device_id"));
            IdentityKey previous = store.getIdentity(a);
            IdentityKey verified = identityFrom(server);
            // A session built on the old key is dropped before the new key is stored, so no
            // further messages go out under the replaced identity.
            if (previous != null && !previous.equals(verified)) store.deleteSession(a);
            store.saveIdentity(a, verified);
            store.saveGroupState("verified-peer:" + userId + ":" + a.getDeviceId(), Api.obj(
                    "identity_key", server.getString("identity_key"),
                    "at", System.currentTimeMillis()
            ));
        }
    }

    static void verifySecureBinding(Context context, JSONObject entry) throws Exception {
        synchronized (LOCK) {
            String userId = entry.getString("user_id");
            String deviceId = entry.getString("e2ee_device_id");
            String identity = entry.getString("identity_key");
            int signalDeviceId = entry.getInt("signal_device_id");
            Object rawVersion = entry.opt("secure_protocol_version");
            // An absent version means 1. A present one must be a Number equal to its int value, so
            // 2.5 or "2" are refused. Only versions 1 and 2 are accepted.
            int secureVersion = rawVersion == null
                    ? 1 : entry.optInt("secure_protocol_version");
            if ((rawVersion != null && !(rawVersion instanceof Number)
                    || rawVersion instanceof Number
                    && ((Number) rawVersion).doubleValue() != secureVersion)
                    || (secureVersion != 1 && secureVersion != 2)) throw new SecurityException(
                    "Неверная версия защищённого устройства");
            // The signed text is these fields joined by newlines in this exact order. The signer
            // must build the same string, or the signature check fails.
            String proofInput = String.join("\n",
                    "MAYAK-SECURE-DEVICE-LINK", String.valueOf(secureVersion), userId, deviceId,
                    String.valueOf(signalDeviceId), entry.getString("device_id"),
                    entry.getString("enc_public_key"), entry.getString("sign_public_key"));
            boolean valid = new IdentityKey(un64(identity)).getPublicKey().verifySignature(
                    proofInput.getBytes(StandardCharsets.UTF_8),
                    un64(entry.getString("e2ee_proof")));
            if (!valid) throw new SecurityException("Подпись ключей устройства не подтверждена");

            E2eeStore store = E2eeStore.open(context);
            // For this device itself, the identity must equal the local key and no catalog lookup
            // is made.
            if (userId.equals(store.owner()) && signalDeviceId == store.signalDeviceId()
                    && deviceId.equals(store.deviceId())) {
                if (!identity.equals(b64(store.getIdentityKeyPair()
                        .getPublicKey().serialize()))) throw new SecurityException(
                        "Подмена собственных ключей");
                return;
            }
            // Under a roster, the bound device must be a current member before anything else is
            // checked.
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
                    // Every device in the catalog is checked, not only the matching one, because
                    // the whole set is trusted below.
                    verifyIdentity(store, userId, device);
                }
                if (!matched) throw new SecurityException(
                        "Secure-ключ не принадлежит устройству в каталоге");
                store.trustInitialPeerSet(userId, devices);
            }
        }
    }

    private static PreKeyBundle preKeyBundle(JSONObject b) throws Exception {
        // A missing protocol_version counts as 1 and is refused; sessions are only built with
        // PQXDH.
        if (b.optInt("protocol_version", 1) < 2) throw new IllegalStateException(
                "Получатель ещё не использует PQXDH");
        JSONObject oneTime = b.optJSONObject("prekey");
        JSONObject signed = b.getJSONObject("signed_prekey");
        JSONObject kyber = b.optJSONObject("kyber_prekey");
        // A missing Kyber prekey raises this distinct subtype so callers can tell unavailable keys
        // from a failed check.
        if (kyber == null) throw new RecipientKeysUnavailableException(
                "На сервере нет Kyber prekey для устройства");
        // The one-time prekey is optional; without it the bundle carries id -1 and a null key.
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
            // A device needs a new bundle when it has no session or its stored session is not
            // usable.
            if (!store.containsSession(address)
                    || !SignalSessionReadiness.usable(store.loadSession(address))) {
                ids.put(device.getString("device_id"));
            }
        }
        // Nothing is claimed when every device already has a usable session.
        if (ids.length() == 0) return;
        // The roster is captured before the claim and its hash sent with the request, so the
        // answer can be tied to it.
        JSONObject rosterBeforeClaim = rosterRequired(store)
                ? rosterState(store, userId) : null;
        JSONObject bundleRequest = Api.obj("user_id", userId, "device_ids", ids);
        if (rosterBeforeClaim != null) {
            bundleRequest.put("roster_hash", rosterBeforeClaim.getString("hash"));
        }
        JSONObject response = Api.call(context, "POST", "/e2ee/bundles", bundleRequest);
        if (rosterBeforeClaim != null) {
            // The secure profile can close during the network call; no keys are processed after
            // that.
            if (!E2eeStore.current(context, store)) {
                throw new SecurityException("Защищённый профиль закрыт");
            }
            // The roster head returned with the bundles must match the roster
            // the request was made against.
            JSONObject observedRoster = response.optJSONObject("roster_head");
            // The sequence must be a real Number, not a string that getLong would parse, and hash
            // and sequence must both match the captured roster.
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
        // Every requested device must return exactly one bundle; a shorter or longer list is
        // treated as keys being unavailable.
        if (bundles == null || bundles.length() != ids.length()) {
            throw new RecipientKeysUnavailableException("Не удалось получить ключи всех устройств");
        }
        // A device_id returned twice is refused even when the count matches.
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
        // All bundles are validated before the set is trusted, so a single bad bundle stops any
        // session from being built.
        store.trustInitialPeerSet(userId, devices);
        for (int i = 0; i < bundles.length(); i++) {
            JSONObject bundle = bundles.getJSONObject(i);
            int signalDeviceId = bundle.getInt("signal_device_id");
            SignalProtocolAddress address = new SignalProtocolAddress(userId, signalDeviceId);
            new SessionBuilder(store, address, localAddress(store))
                    .process(preKeyBundle(bundle));
        }
    }
}
