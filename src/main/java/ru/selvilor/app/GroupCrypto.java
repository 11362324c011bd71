/*
 * Encrypts and decrypts group chat messages and manages the per-thread keys they need, always
 * while holding E2eeManager.LOCK. There are two paths. When GroupTrust.required(store) holds or a
 * membership exists, the work goes to scoped helpers such as GroupDistributionVault,
 * GroupArchiveVault and GroupSenderKeyReceiver, guarded by Active callbacks that re-check the
 * profile, token, realm and roster. Otherwise a legacy path makes one epoch key per membership
 * revision. It hands that key to every other device in pairwise Signal envelopes posted to /keys,
 * then seals each message twice: with a Signal sender key and with AES-GCM under a 32-byte archive
 * key. State is shared through store.groupState entries named "key:<id>" and "epoch:<...>";
 * syncKeys fills them, and encrypt, decrypt, finishJoin and approve read them, so the join and
 * approve flows call syncKeys first.
 */
package ru.selvilor.app;

import android.content.Context;
import android.util.Base64;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.DuplicateMessageException;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupCipher;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

/**
 * Holds static methods only; all persistent state lives in E2eeStore and on the server.
 */
final class GroupCrypto {
    /**
     * One shared generator supplies both the 32-byte archive keys and the 12-byte GCM nonces.
     */
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * NO_WRAP keeps the output on one line, so encoded values can be joined into signed text and
     * compared as plain strings.
     */
    private static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    /**
     * DEFAULT decoding also accepts line-wrapped input, so it reads both stored values and
     * server-supplied fields.
     */
    private static byte[] unb64(String value) { return Base64.decode(value, Base64.DEFAULT); }

    private static String signatureInput(
            String threadId,
            String messageId,
            String kind,
            String keyId,
            String senderCiphertext,
            String archiveCiphertext
    ) {
        // The signed text binds thread, message id, kind and key id to both ciphertexts, so moving
        // either ciphertext to another message or swapping one changes the text that decrypt
        // verifies.
        return "mayak-group-message-v1|" + threadId + "|" + messageId + "|"
                + kind + "|" + keyId + "|" + senderCiphertext + "|" + archiveCiphertext;
    }

    private static byte[] associatedData(
            String threadId,
            String messageId,
            String kind,
            String keyId
    ) {
        // This is the AES-GCM associated data; openArchive rebuilds it from the same four values.
        // If any of them differ, for example kind "text" sealed but "image" presented, tag
        // verification fails even though the key is correct.
        return ("mayak-group-history-v1|" + threadId + "|" + messageId + "|" + kind + "|" + keyId)
                .getBytes(StandardCharsets.UTF_8);
    }

    private static JSONArray envelopes(
            Context context,
            E2eeStore store,
            JSONArray devices,
            JSONObject payload,
            String currentKeyId
    ) throws Exception {
        // Collects one grant per target device, appended by E2eeManager.encryptForDevices.
        JSONArray grants = new JSONArray();
        // The payload is serialised once and the same bytes are encrypted for every device.
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // LinkedHashMap keeps the first-seen order of users, so sessions and grants are
            // produced in the order of the devices array.
            Map<String, JSONArray> byUser = new LinkedHashMap<>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                String userId = device.getString("user_id");
                // Only this exact device is skipped; the owner's other devices still receive
                // grants.
                if (userId.equals(store.owner()) && device.getString("device_id").equals(store.deviceId())) continue;
                JSONArray userDevices = byUser.get(userId);
                if (userDevices == null) {
                    userDevices = new JSONArray();
                    byUser.put(userId, userDevices);
                }
                userDevices.put(device);
            }

            for (Map.Entry<String, JSONArray> entry : byUser.entrySet()) {
                // Sessions must exist before encryptForDevices runs, so they are set up per user
                // just before that user's devices are encrypted.
                E2eeManager.ensureSessions(context, store, entry.getKey(), entry.getValue());
                E2eeManager.encryptForDevices(store, entry.getKey(), entry.getValue(), bytes, grants);
            }
            // key_id is added to each grant object after encryption, outside the ciphertext, so
            // the server and receiver can index the grant.
            for (int i = 0; i < grants.length(); i++) grants.getJSONObject(i).put("key_id", currentKeyId);
        } finally {
            // The plaintext bytes are zeroed on success and on failure; the payload JSONObject
            // passed in is left untouched.
            Arrays.fill(bytes, (byte) 0);
        }
        return grants;
    }

    /**
     * Decodes strictly. Malformed or unmappable sequences raise CharacterCodingException instead
     * of being replaced, and anything over 65536 bytes is refused before decoding.
     */
    private static String decodeExactUtf8(byte[] bytes) throws Exception {
        if (bytes.length > 65536) {
            throw new SecurityException("Слишком большой пакет ключей группы");
        }
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    private static String decryptEnvelope(E2eeStore store, JSONObject grant, IdentityKey expectedIdentity) throws Exception {
        // Looks up the pairwise session by the grant sender's user id and Signal device id, not by
        // the key's original author.
        SignalProtocolAddress sender = new SignalProtocolAddress(
                grant.getString("grant_sender_user_id"),
                grant.getInt("grant_sender_signal_device_id")
        );
        SessionCipher cipher = new SessionCipher(store, sender);
        byte[] bytes = unb64(grant.getString("ciphertext"));
        byte[] plain;
        // Any ciphertext_type other than "prekey" is parsed as an ordinary SignalMessage on an
        // existing session.
        if ("prekey".equals(grant.getString("ciphertext_type"))) {
            PreKeySignalMessage message = new PreKeySignalMessage(bytes);
            // A prekey message can open a new session, so its embedded identity must match the
            // expected identity, or the stored identity when none is given. If neither exists, the
            // comparison is skipped.
            IdentityKey expected = expectedIdentity == null ? store.getIdentity(sender) : expectedIdentity;
            if (expected != null && !expected.equals(message.getIdentityKey())) {
                throw new SecurityException("Ключ устройства помощника изменился");
            }
            plain = cipher.decrypt(message);
        } else {
            plain = cipher.decrypt(new SignalMessage(bytes));
        }
        // The decrypted bytes are zeroed after decoding, even when decoding throws.
        try {
            return decodeExactUtf8(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    // Rejects arrays and objects nested deeper than two levels before parsing the packet.
    private static JSONObject verifiedKeyPacket(String plaintext) throws Exception {
        // Scans the text while tracking whether it is inside a quoted string, so braces inside
        // values are ignored and a character after a backslash is skipped. Outside strings, depth
        // above 2 or below 0 fails, and so does any '[' or ']'. Thus {"a":{"b":1}} passes,
        // {"a":{"b":{}}} reaches depth 3 and fails, and {"a":[1]} fails on the bracket.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        try {
            for (int i = 0; i < plaintext.length(); i++) {
                char value = plaintext.charAt(i);
                if (inString) {
                    if (escaped) escaped = false;
                    else if (value == '\\') escaped = true;
                    else if (value == '"') inString = false;
                    continue;
                }
                if (value == '"') inString = true;
                else if (value == '{') {
                    depth++;
                    if (depth > 2) throw new SecurityException();
                } else if (value == '}') {
                    depth--;
                    if (depth < 0) throw new SecurityException();
                } else if (value == '[' || value == ']') {
                    throw new SecurityException();
                }
            }
            // Unbalanced braces, or a string or escape still open at the end, are rejected before
            // JSON parsing.
            if (depth != 0 || inString || escaped) throw new SecurityException();
            return new JSONObject(plaintext);
        } catch (Exception error) {
            throw new SecurityException("Повреждён пакет ключей группы");
        }
    }

    /**
     * Fetches the key grants addressed to this device and imports each one. In the scoped path
     * (membership present), keys that already hold a v2 distribution are accepted only with
     * pairwise_scope 1; all others go through GroupSenderKeyReceiver.receiveScoped under an Active
     * check. In the legacy path, keys already holding archive_key are skipped and the rest are
     * decrypted, validated and saved. The raw response is returned so callers can read fields such
     * as required_key_ids or membership_revision.
     */
    static JSONObject syncKeys(Context context, String threadId) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeManager.ensureReady(context);
            E2eeStore store = E2eeStore.open(context);
            JSONObject membership = GroupTrust.membership(context, store, threadId);
            JSONObject response = Api.call(
                    context,
                    "GET",
                    "/chat-groups/" + threadId + "/keys?device_id=" + store.deviceId(),
                    null
            );
            // Membership is re-validated after the network call and before any returned key is
            // trusted.
            GroupTrust.current(context, store, membership);
            JSONArray keys = response.getJSONArray("keys");
            // With a membership the server must report archive_version 2; an older format is
            // refused before any key is touched.
            if (membership != null && response.optInt("archive_version") != 2) {
                throw new SecurityException("Сервер ещё не подготовил новый формат истории группы");
            }

            for (int i = 0; i < keys.length(); i++) {
                JSONObject key = keys.getJSONObject(i);
                String keyId = key.getString("id");
                JSONObject existing = store.groupState("key:" + keyId);
                // Already-imported legacy keys are not reprocessed, so repeated syncs leave them
                // unchanged.
                if (membership == null && existing.has("archive_key")) continue;
                if (membership != null) {
                    if (existing.optInt("v") == 2
                            && existing.has("distribution")) {
                        // A stored v2 distribution from outside the pairwise scope cannot be
                        // reused after migration, so the whole sync stops.
                        if (existing.optInt("pairwise_scope") != 1) {
                            throw new SecurityException(
                                    "Прежний групповой Signal-сеанс нельзя использовать после криптомиграции"
                            );
                        }
                    } else {
                        // Effectively final copies let the Active lambda below capture the store
                        // and membership.
                        E2eeStore expectedStore = store;
                        // Obtains the identity of the grant's sender for this scoped grant; the
                        // callback passed here is empty.
                        IdentityKey grantSender = GroupTrust.scopedGrant(
                                context,
                                expectedStore,
                                membership,
                                key,
                                () -> {}
                        );
                        // Token and profile realm are snapshotted now; the Active check compares
                        // against these values later.
                        String expectedToken = Api.prefs(context).getString("token", "");
                        String expectedRealm = ProfileScope.realm(context);
                        String senderUserId = key.getString("grant_sender_user_id");
                        String threadIdReference = membership.getString("group_id");
                        JSONArray members = membership.getJSONArray("members");
                        JSONObject member = null;
                        // Linear search of the member list; if a user_id appears more than once,
                        // the last match wins.
                        for (int memberIndex = 0; memberIndex < members.length(); memberIndex += 1) {
                            if (senderUserId.equals(members.getJSONObject(memberIndex).getString("user_id"))) {
                                member = members.getJSONObject(memberIndex);
                            }
                        }
                        // A key whose granting user is no longer in the member list is refused.
                        if (member == null) throw new SecurityException("Автор ключа исключён из группы");
                        // The sender's roster entry is located from the group id, the sender id
                        // and that member's "root" object.
                        String rosterId = GroupScopedRoster.key(
                                threadIdReference,
                                senderUserId,
                                member.getJSONObject("root")
                        );
                        // The roster JSON is kept as text for exact comparison. getJSONObject
                        // throws if "rosters" or this entry is missing, so a sender without a
                        // stored roster fails here.
                        String observedRoster = GroupHistoryRecipient.bucket(expectedStore)
                                .getJSONObject("rosters")
                                .getJSONObject(rosterId)
                                .toString();
                        JSONObject expectedMembership = membership;
                        // receiveScoped calls this check while it works. It fails if the store is
                        // no longer current, if the token or realm changed, or if the sender's
                        // roster text differs from the snapshot, and then it re-validates
                        // membership.
                        DeviceRosterClient.Active active = () -> {
                            if (!E2eeStore.current(context, expectedStore)
                                    || !expectedToken.equals(Api.prefs(context).getString("token", ""))
                                    || !expectedRealm.equals(ProfileScope.realm(context))
                                    || !observedRoster.equals(
                                            GroupHistoryRecipient.bucket(expectedStore)
                                                    .getJSONObject("rosters")
                                                    .getJSONObject(rosterId)
                                                    .toString()
                                    )) {
                                throw new SecurityException("Групповой сертификат автора изменился");
                            }
                            GroupTrust.current(context, expectedStore, expectedMembership);
                        };
                        membership = expectedMembership;
                        GroupSenderKeyReceiver.receiveScoped(
                                context,
                                store,
                                key,
                                membership,
                                grantSender,
                                active
                        );
                    }
                } else {
                    IdentityKey grantSender = membership == null
                            ? null
                            : GroupTrust.grant(context, store, membership, key);
                    // The grant is decrypted pairwise, checked as strict UTF-8 and scanned for
                    // nesting before it is parsed as JSON.
                    JSONObject packet = verifiedKeyPacket(decryptEnvelope(store, key, grantSender));
                    GroupTrust.current(context, store, membership);
                    // The inner packet must be version 1 and repeat the thread, key id and sender
                    // identity, user and device exactly as the outer grant states. Its archive_key
                    // must decode to 32 bytes, an AES-256 key. Any mismatch rejects the key.
                    if (packet.optInt("v") != 1
                            || !threadId.equals(packet.optString("thread_id"))
                            || !keyId.equals(packet.optString("key_id"))
                            || !key.getString("sender_identity_key").equals(packet.optString("sender_identity_key"))
                            || !key.getString("sender_user_id").equals(packet.optString("sender_user_id"))
                            || !key.getString("sender_device_id").equals(packet.optString("sender_device_id"))
                            || unb64(packet.optString("archive_key")).length != 32) {
                        throw new SecurityException("Повреждён пакет истории группы");
                    }

                    // Only "sender" grants carry a live Signal sender key. Its distribution id
                    // must equal keyId, and processing it under the sender's Signal address lets
                    // GroupCipher.decrypt read that sender's messages later.
                    if ("sender".equals(key.optString("grant_kind"))) {
                        SenderKeyDistributionMessage distribution =
                                new SenderKeyDistributionMessage(unb64(packet.getString("distribution")));
                        if (!keyId.equals(distribution.getDistributionId().toString())) {
                            throw new SecurityException("Ключ отправителя относится к другой группе");
                        }
                        GroupSessionBuilder builder = new GroupSessionBuilder(store);
                        builder.process(new SignalProtocolAddress(
                                key.getString("sender_user_id"),
                                key.getInt("sender_signal_device_id")
                        ), distribution);
                    } else if (packet.has("distribution")) {
                        throw new SecurityException("Архив не должен содержать действующий ключ отправителя");
                    }
                    // The outer grant's identity key is stored with the packet; decrypt compares
                    // it with each message's sender_identity_key.
                    packet.put("sender_identity_key", key.getString("sender_identity_key"));
                    // Stored under "key:<id>", the entry that decrypt, finishJoin and approve look
                    // up.
                    store.saveGroupState("key:" + keyId, packet);
                }
            }
            return response;
        }
    }

    /**
     * Completes a legacy join. It refuses when the new trust model is required, syncs keys, and
     * requires every required key id to have a local archive_key. It then signs
     * "mayak-group-join-v1|thread|revision|owner|device|ids" with the identity private key and
     * posts the sorted ids and signature to /join.
     */
    static void finishJoin(Context context, String threadId) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeManager.ensureReady(context);
            E2eeStore store = E2eeStore.open(context);
            if (GroupTrust.required(store)) {
                throw new SecurityException("Для вступления нужно атомарное подтверждение новой истории. Старый механизм отключён");
            }
            // Membership is read before syncKeys and re-checked with GroupTrust.current just
            // before signing.
            JSONObject membership = GroupTrust.membership(context, store, threadId);
            JSONObject response = syncKeys(context, threadId);
            JSONArray requiredKeys = response.getJSONArray("required_key_ids");
            ArrayList<String> keyIds = new ArrayList<>();
            for (int i = 0; i < requiredKeys.length(); i++) {
                String keyId = requiredKeys.getString(i);
                // One missing key aborts the join before anything is signed or posted.
                if (!store.groupState("key:" + keyId).has("archive_key")) {
                    throw new SecurityException("История ещё не подготовлена");
                }
                keyIds.add(keyId);
            }
            // Sorting makes the signed text independent of server order: required ["b","a"] signs
            // "...|a,b", and the same list is sent as verified_key_ids.
            Collections.sort(keyIds);
            String signed = "mayak-group-join-v1|" + threadId + "|"
                    + response.getLong("membership_revision") + "|"
                    + store.owner() + "|" + store.deviceId() + "|"
                    + String.join(",", keyIds);
            GroupTrust.current(context, store, membership);
            JSONObject body = Api.obj(
                    "sender_device_id", store.deviceId(),
                    "verified_key_ids", new JSONArray(keyIds),
                    "signature", b64(store.getIdentityKeyPair().getPrivateKey()
                            .calculateSignature(signed.getBytes(StandardCharsets.UTF_8)))
            );
            Api.call(context, "POST", "/chat-groups/" + threadId + "/join", body);
        }
    }

    /**
     * Builds the request body for one outgoing group message; it posts keys when needed but never
     * the message itself. It loads current devices and the revision, then resolves membership:
     * read from GroupTrust when required, otherwise derived from the device list. It checks the
     * chat context, then either delegates to the scoped vault path or follows the legacy epoch
     * path below.
     */
    static JSONObject encrypt(Context context, String threadId, String plaintext, String messageId, String kind)
            throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeManager.ensureReady(context);
            E2eeStore store = E2eeStore.open(context);
            JSONObject state = Api.call(context, "GET", "/chat-groups/" + threadId + "/devices", null);
            long revision = state.getLong("membership_revision");
            JSONObject membership = GroupTrust.required(store)
                    ? GroupTrust.read(context, store, threadId)
                    : GroupTrust.recipients(context, store, threadId, state.getJSONArray("devices"));
            E2eeManager.requireChatContext(state.getJSONArray("devices"));
            // Without a membership the device list itself is checked with verifyAudience before
            // anything is encrypted.
            if (membership == null) E2eeManager.verifyAudience(context, store, state.getJSONArray("devices"));
            if (membership != null) {
                // The scoped path needs the server's v2 history format and a group archive on the
                // devices list.
                if (state.optInt("archive_version") != 2) {
                    throw new SecurityException("Сервер ещё не подготовил новый формат истории группы");
                }
                E2eeManager.requireGroupArchive(state.getJSONArray("devices"));
                String tokenReference = Api.prefs(context).getString("token", "");
                String realmReference = ProfileScope.realm(context);
                JSONObject devicesReference = state;
                JSONObject membershipReference = membership;
                // Active callback for the scoped path. It confirms that the store, token and realm
                // captured above are unchanged, re-validates membership, and re-checks the fetched
                // devices as recipients at the current time. It is called directly here and also
                // passed to the vault helpers.
                DeviceRosterClient.Active active = () -> {
                    if (!E2eeStore.current(context, store)
                            || !tokenReference.equals(Api.prefs(context).getString("token", ""))
                            || !realmReference.equals(ProfileScope.realm(context))) {
                        throw new SecurityException("Профиль групповой отправки закрыт");
                    }
                    GroupTrust.current(context, store, membershipReference);
                    GroupAuthorityClient.recipients(
                            membershipReference,
                            devicesReference.getJSONArray("devices"),
                            System.currentTimeMillis()
                    );
                };
                // Computes the recipient audience; the following check ensures nothing changed
                // while that ran.
                GroupScopedAudience.Result audience = GroupTrust.liveAudience(
                        context,
                        store,
                        membership,
                        state.getJSONArray("devices"),
                        active
                );
                active.check();
                // Returns either an already published key (phase "published") or a pending
                // request. The callback fetches Signal bundles for one user's devices, pinned to
                // an expected roster hash.
                JSONObject archiveKey = GroupDistributionVault.prepareScoped(
                        context,
                        store,
                        membership,
                        revision,
                        state.getJSONArray("devices"),
                        audience,
                        active,
                        (user, devices, expectedHash) -> Api.call(
                                context,
                                "POST",
                                "/e2ee/bundles",
                                Api.obj(
                                        "user_id", user,
                                        "device_ids", devices,
                                        "roster_hash", expectedHash
                                )
                        )
                );
                // An unpublished key's request is posted to /keys, then acknowledged with the
                // server's reply so the vault can record it. Active is checked immediately before
                // the post.
                if (!"published".equals(archiveKey.getString("phase"))) {
                    JSONObject published = archiveKey.getJSONObject("request");
                    active.check();
                    JSONObject server = Api.call(
                            context,
                            "POST",
                            "/chat-groups/" + threadId + "/keys",
                            published
                    );
                    GroupDistributionVault.acknowledgeScoped(
                            context,
                            store,
                            membership,
                            revision,
                            state.getJSONArray("devices"),
                            audience,
                            published,
                            server,
                            active
                    );
                }
                // In the scoped path the message is sealed by GroupArchiveVault under the
                // package's key id, and the legacy code below is not reached.
                return GroupArchiveVault.encrypt(
                        context,
                        store,
                        membership,
                        revision,
                        archiveKey.getJSONObject("package").getString("key_id"),
                        plaintext,
                        messageId,
                        kind,
                        active
                );
            }
            // Legacy epoch id: thread id, revision and device id joined with ':'. For example,
            // thread "t", revision 7 and device "d" give "t:7:d", so a new revision starts a new
            // epoch with a fresh key.
            String localEpochKeyId = threadId + ":" + revision + ":" + store.deviceId()
                    + (membership == null ? "" : ":" + membership.getString("hash"));
            JSONObject epoch = store.groupState("epoch:" + localEpochKeyId);
            // On first use of an epoch, a random archive key and a random UUID are made; the UUID
            // serves as both key id and Signal distribution id. The record is saved under the
            // epoch id and under "key:<id>" so this device can open its own archived messages.
            if (!epoch.has("key_id")) {
                byte[] archiveKey = new byte[32];
                RNG.nextBytes(archiveKey);
                UUID keyId = UUID.randomUUID();
                SenderKeyDistributionMessage distribution =
                        new GroupSessionBuilder(store).create(E2eeManager.localAddress(store), keyId);
                epoch = Api.obj(
                        "key_id", keyId.toString(),
                        "archive_key", b64(archiveKey),
                        "distribution", b64(distribution.serialize()),
                        "thread_id", threadId,
                        "sender_user_id", store.owner(),
                        "sender_device_id", store.deviceId(),
                        "sender_identity_key", b64(store.getIdentityKeyPair().getPublicKey().serialize()),
                        "v", 1
                );
                // The raw key array is zeroed once encoded; the base64 copy stays in the stored
                // state.
                Arrays.fill(archiveKey, (byte) 0);
                store.saveGroupState("epoch:" + localEpochKeyId, epoch);
                store.saveGroupState("key:" + epoch.getString("key_id"), epoch);
            }
            String keyId = epoch.getString("key_id");
            // "published" is set only after the POST returns. A failed post leaves the epoch
            // unpublished, so the next send retries with the same key id.
            if (!epoch.optBoolean("published")) {
                JSONArray grants = envelopes(context, store, state.getJSONArray("devices"), epoch, keyId);
                if (membership != null) {
                    GroupTrust.current(context, store, membership);
                    GroupAuthorityClient.recipients(
                            membership,
                            state.getJSONArray("devices"),
                            System.currentTimeMillis()
                    );
                }
                Api.call(context, "POST", "/chat-groups/" + threadId + "/keys", Api.obj(
                        "key_id", keyId,
                        "membership_revision", revision,
                        "sender_device_id", store.deviceId(),
                        "grants", grants
                ));
                epoch.put("published", true);
                store.saveGroupState("epoch:" + localEpochKeyId, epoch);
            }

            // The sealed packet, AAD, signature and cache use an owner-prefixed id (owner "u1" and
            // id "m5" give "u1-m5"), while the body's "id" keeps the bare messageId.
            String messageIdValue = store.owner() + "-" + messageId;
            String plainPacket = ChatPacket.seal(
                    threadId,
                    messageIdValue,
                    store.owner(),
                    store.deviceId(),
                    store.signalDeviceId(),
                    kind,
                    plaintext
            );
            byte[] packetBytes = plainPacket.getBytes(StandardCharsets.UTF_8);
            // A fresh random 12-byte nonce per message keeps GCM nonces distinct under one archive
            // key.
            byte[] iv = new byte[12];
            byte[] archiveKeyMaterial = unb64(epoch.getString("archive_key"));
            RNG.nextBytes(iv);
            try {
                if (membership != null) {
                    GroupTrust.current(context, store, membership);
                    GroupAuthorityClient.recipients(
                            membership,
                            state.getJSONArray("devices"),
                            System.currentTimeMillis()
                    );
                }
                GroupCipher senderCipher = new GroupCipher(store, E2eeManager.localAddress(store));
                // Sender-key layer: readable by devices that processed this device's distribution
                // for keyId.
                String senderCiphertext = b64(senderCipher.encrypt(UUID.fromString(keyId), packetBytes).serialize());
                // Archive layer: AES-GCM with a 128-bit tag, laid out as iv(12) then ciphertext
                // with its 16-byte tag. A 100-byte packet therefore yields 128 bytes before
                // base64, matching openArchive's 28-byte minimum for an empty packet.
                Cipher archive = Cipher.getInstance("AES/GCM/NoPadding");
                archive.init(
                        Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(archiveKeyMaterial, "AES"),
                        new GCMParameterSpec(128, iv)
                );
                archive.updateAAD(associatedData(threadId, messageIdValue, kind, keyId));
                byte[] sealed = archive.doFinal(packetBytes);
                byte[] wire = new byte[iv.length + sealed.length];
                System.arraycopy(iv, 0, wire, 0, iv.length);
                System.arraycopy(sealed, 0, wire, iv.length, sealed.length);
                String archiveCiphertext = b64(wire);
                // Signs both ciphertexts with the identity key; decrypt checks this signature
                // through GroupArchiveAuthor.verify.
                String archiveSignature = b64(store.getIdentityKeyPair().getPrivateKey()
                        .calculateSignature(signatureInput(
                                threadId,
                                messageIdValue,
                                kind,
                                keyId,
                                senderCiphertext,
                                archiveCiphertext
                        ).getBytes(StandardCharsets.UTF_8)));
                // Caching under the prefixed id lets decrypt return this device's own message
                // without decrypting it.
                store.cacheMessage(messageIdValue, plainPacket);
                JSONObject body = Api.obj(
                        "id", messageId,
                        "content_format", ChatPacket.format(),
                        "kind", kind,
                        "membership_revision", revision,
                        "sender_device_id", store.deviceId(),
                        "sender_utc_offset_minutes", LinkClock.senderOffsetMinutes(System.currentTimeMillis()),
                        "key_id", keyId,
                        "sender_ciphertext", senderCiphertext,
                        "archive_ciphertext", archiveCiphertext,
                        "archive_signature", archiveSignature
                );
                if (membership != null) {
                    body.put("group_authority", Api.obj(
                            "sequence", membership.getLong("sequence"),
                            "hash", membership.getString("hash")
                    ));
                }
                return body;
            } finally {
                // Packet bytes and the decoded key copy are zeroed on every exit; the nonce and
                // ciphertexts are not cleared.
                Arrays.fill(packetBytes, (byte) 0);
                Arrays.fill(archiveKeyMaterial, (byte) 0);
            }
        }
    }

    /**
     * Passes straight through to GroupSenderKeyReceiver.receiveScoped, with the caller's
     * membership, grant sender identity and liveness callback: senders seal every grant in the
     * group's own Signal sessions (GroupDistributionVault.prepareScoped).
     */
    private static void importDistribution(
            Context context,
            E2eeStore store,
            JSONObject grant,
            JSONObject membership,
            IdentityKey grantSender,
            DeviceRosterClient.Active active
    ) throws Exception {
        GroupSenderKeyReceiver.receiveScoped(context, store, grant, membership, grantSender, active);
    }

    /**
     * Fetches grants for a single key id, requiring the selected archive to be valid before and
     * after the request. The response must be archive_version 2, hold at most 4096 entries, and
     * contain exactly one entry with the requested id; duplicates or absence fail. The sender
     * identity comes from GroupTrust.archiveGrant, and the import re-runs selected.require as its
     * liveness check.
     */
    private static void syncArchiveKey(
            Context context,
            E2eeStore store,
            String threadId,
            String keyId,
            GroupTrust.Archive selected
    ) throws Exception {
        selected.require(context, store);
        JSONObject response = Api.call(
                context,
                "GET",
                "/chat-groups/" + threadId + "/keys?device_id=" + store.deviceId()
                        + "&key_id=" + keyId,
                null
        );
        selected.require(context, store);
        JSONArray keys = response.getJSONArray("keys");
        if (response.optInt("archive_version") != 2 || keys.length() > 4096) {
            throw new SecurityException("Неверный ответ ключей истории");
        }
        JSONObject selectedSender = null;
        for (int index = 0; index < keys.length(); index += 1) {
            JSONObject candidate = keys.getJSONObject(index);
            if (keyId.equals(candidate.optString("id"))) {
                if (selectedSender != null) throw new SecurityException("Повтор ключа истории");
                selectedSender = candidate;
            }
        }
        if (selectedSender == null) {
            throw new SecurityException("Ключ отправителя ещё не доставлен");
        }
        IdentityKey grantSender = GroupTrust.archiveGrant(context, store, selected, selectedSender);
        importDistribution(
                context,
                store,
                selectedSender,
                selected.group(context, store),
                grantSender,
                () -> selected.require(context, store)
        );
    }

    /**
     * Returns the plaintext of one group message. When the new model is required, it needs an
     * archive_descriptor whose distribution_id equals key_id. It verifies through
     * GroupArchiveVault, fetches the sender key only if nothing usable is local, and decrypts
     * through the vault. Otherwise it rejects descriptors, checks the sender, serves cached
     * packets, loads or syncs the key, verifies author and signature, and tries the sender-key
     * layer before the archive layer.
     */
    static String decrypt(Context context, JSONObject message) throws Exception {
        // The presence check runs before the lock is taken, on its own store instance.
        E2eeStore.open(context).requireMessagePresent(message.getString("id"));
        synchronized (E2eeManager.LOCK) {
            E2eeStore store = E2eeStore.open(context);
            String messageId = message.getString("id");
            String threadId = message.getString("thread_id");
            JSONObject groupPayload = message.getJSONObject("group_payload");

            if (GroupTrust.required(store)) {
                if (groupPayload.optJSONObject("archive_descriptor") == null) {
                    throw new SecurityException("Прежняя история группы недоступна после перехода");
                }
                JSONObject membership = GroupTrust.membership(context, store, threadId);
                String keyId = groupPayload.getJSONObject("archive_descriptor")
                        .getString("distribution_id");
                if (!keyId.equals(groupPayload.optString("key_id"))) {
                    throw new SecurityException("Sender Keys относится к другому сообщению");
                }
                GroupTrust.Archive archive = GroupTrust.archive(
                        context,
                        store,
                        membership,
                        groupPayload.getJSONObject("archive_descriptor")
                );
                GroupArchiveVault.verify(context, store, message, archive);
                // A key is fetched only when there is no archive-message record for this id and no
                // stored distribution for the key.
                if (store.groupState("archive-message:" + messageId).length() == 0
                        && !store.groupState("key:" + keyId).has("distribution")) {
                    syncArchiveKey(context, store, threadId, keyId, archive);
                }
                return GroupArchiveVault.decrypt(
                        context,
                        store,
                        message,
                        archive,
                        () -> GroupTrust.current(context, store, membership)
                );
            }

            // A message in the new format cannot be read until the new profile is confirmed.
            if (groupPayload.has("archive_descriptor")) {
                throw new SecurityException("Сначала подтвердите новый защищённый профиль");
            }
            E2eeManager.requireVerifiedSender(context, store, message);
            String cached = store.cachedMessage(messageId);
            // A cached packet skips all decryption but still goes through ChatPacket.open with
            // this message.
            if (cached != null) return ChatPacket.open(cached, message);
            String kind = message.optString("kind", "text");

            String keyId = groupPayload.getString("key_id");
            JSONObject keyState = store.groupState("key:" + keyId);
            // One sync is attempted; if archive_key is still missing afterwards, the message is
            // refused rather than retried here.
            if (!keyState.has("archive_key")) {
                syncKeys(context, threadId);
                keyState = store.groupState("key:" + keyId);
            }
            if (!keyState.has("archive_key")) {
                throw new SecurityException("Ожидается подготовка ключей истории");
            }
            // The message's author and device must equal the key's recorded sender, so one
            // sender's key cannot open another sender's message.
            if (!message.getString("user_id").equals(keyState.optString("sender_user_id"))
                    || !message.getString("sender_device_id").equals(keyState.optString("sender_device_id"))) {
                throw new SecurityException("Подмена автора архива");
            }
            // Checked only when the key state carries an identity; keys saved by syncKeys and by
            // encrypt always do.
            if (keyState.has("sender_identity_key")
                    && !keyState.getString("sender_identity_key").equals(groupPayload.getString("sender_identity_key"))) {
                throw new SecurityException("Подмена ключа автора истории");
            }
            // For this very device the local public key is used; otherwise the stored identity for
            // the sender's Signal address is used.
            IdentityKey authorIdentity = message.getString("user_id").equals(store.owner())
                    && message.getInt("sender_signal_device_id") == store.signalDeviceId()
                    ? store.getIdentityKeyPair().getPublicKey()
                    : store.getIdentity(new SignalProtocolAddress(
                            message.getString("user_id"),
                            message.getInt("sender_signal_device_id")
                    ));
            GroupArchiveAuthor.verify(
                    authorIdentity,
                    groupPayload.getString("sender_identity_key"),
                    signatureInput(
                            threadId,
                            messageId,
                            kind,
                            keyId,
                            groupPayload.getString("sender_ciphertext"),
                            groupPayload.getString("archive_ciphertext")
                    ),
                    groupPayload.getString("archive_signature")
            );

            byte[] plain;
            // The sender-key layer is tried only for other users with a processed distribution;
            // messages from the owner's own user id always use the archive layer.
            if (keyState.has("distribution") && !message.getString("user_id").equals(store.owner())) {
                try {
                    GroupCipher groupCipher = new GroupCipher(
                            store,
                            new SignalProtocolAddress(
                                    message.getString("user_id"),
                                    message.getInt("sender_signal_device_id")
                            )
                    );
                    plain = groupCipher.decrypt(unb64(groupPayload.getString("sender_ciphertext")));
                } catch (DuplicateMessageException | NoSessionException duplicate) {
                    plain = openArchive(keyState, groupPayload, threadId, messageId, kind, keyId);
                }
            } else {
                plain = openArchive(keyState, groupPayload, threadId, messageId, kind, keyId);
            }
            try {
                // The packet is cached only after ChatPacket.open accepts it, and the plaintext
                // bytes are zeroed either way.
                String packet = new String(plain, StandardCharsets.UTF_8);
                String content = ChatPacket.open(packet, message);
                store.cacheMessage(messageId, packet);
                return content;
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /**
     * Splits the wire into a 12-byte IV and the ciphertext with its tag, rebuilds the AAD, and
     * decrypts; any change to the data or AAD fails the GCM tag check.
     */
    private static byte[] openArchive(
            JSONObject keyState,
            JSONObject groupPayload,
            String threadId,
            String messageId,
            String kind,
            String keyId
    ) throws Exception {
        byte[] wire = unb64(groupPayload.getString("archive_ciphertext"));
        byte[] archiveKey = unb64(keyState.getString("archive_key"));
        // 28 bytes is a 12-byte IV plus a 16-byte tag, the size of an empty plaintext; anything
        // shorter cannot be valid.
        if (wire.length < 28) throw new SecurityException("Повреждён архив");
        try {
            Cipher archive = Cipher.getInstance("AES/GCM/NoPadding");
            archive.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(archiveKey, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(wire, 0, 12))
            );
            archive.updateAAD(associatedData(threadId, messageId, kind, keyId));
            return archive.doFinal(Arrays.copyOfRange(wire, 12, wire.length));
        } finally {
            // Only the decoded key copy is zeroed; the wire bytes are not.
            Arrays.fill(archiveKey, (byte) 0);
        }
    }

    /**
     * Admits a user under the legacy model. It fetches the applicant's devices and needed keys,
     * validates them with GroupTrust.admission, and syncs keys locally. For each key it re-wraps a
     * v1 packet for the applicant's devices with envelopes. All grants go in one POST to /approve
     * with the revision and device fingerprint from the admission state.
     */
    static JSONObject approve(Context context, String threadId, String userId) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeManager.ensureReady(context);
            E2eeStore store = E2eeStore.open(context);
            if (GroupTrust.required(store)) {
                throw new SecurityException("Для вступления нужно подготовить ключи новой истории и получить подтверждение. Прежняя выдача ключа периода отключена");
            }
            JSONObject state = Api.call(
                    context,
                    "GET",
                    "/chat-groups/" + threadId + "/admission?user_id="
                            + URLEncoder.encode(userId, "UTF-8"),
                    null
            );
            JSONObject membership = GroupTrust.admission(
                    context,
                    store,
                    threadId,
                    userId,
                    state.getJSONArray("devices")
            );
            syncKeys(context, threadId);
            JSONArray keys = state.getJSONArray("keys");
            JSONArray grants = new JSONArray();
            for (int index = 0; index < keys.length(); index += 1) {
                JSONObject key = keys.getJSONObject(index);
                JSONObject selected = store.groupState("key:" + key.getString("id"));
                // Every key the server lists must already be local; otherwise approval must happen
                // on a device that holds the full history.
                if (!selected.has("archive_key")) {
                    throw new SecurityException("На этом устройстве нет всех ключей истории. Одобрите на устройстве, где доступна история.");
                }
                // Matches the fields syncKeys validates in its archive branch: v 1, thread, key
                // id, 32-byte archive_key and sender fields. There is no distribution, so no live
                // sender key is passed on.
                JSONObject grantSource = Api.obj(
                        "v", 1,
                        "thread_id", threadId,
                        "key_id", key.getString("id"),
                        "archive_key", selected.getString("archive_key"),
                        "sender_user_id", selected.getString("sender_user_id"),
                        "sender_device_id", selected.getString("sender_device_id"),
                        "sender_identity_key", selected.getString("sender_identity_key")
                );
                JSONArray part = envelopes(
                        context,
                        store,
                        state.getJSONArray("devices"),
                        grantSource,
                        key.getString("id")
                );
                for (int grantIndex = 0; grantIndex < part.length(); grantIndex += 1) {
                    grants.put(part.getJSONObject(grantIndex));
                }
            }
            // Membership is re-validated after all envelopes are built and just before posting.
            GroupTrust.current(context, store, membership);
            return Api.call(context, "POST", "/chat-groups/" + threadId + "/approve", Api.obj(
                    "user_id", userId,
                    "sender_device_id", store.deviceId(),
                    "membership_revision", state.getLong("membership_revision"),
                    "device_fingerprint", state.getString("device_fingerprint"),
                    "grants", grants
            ));
        }
    }
}
