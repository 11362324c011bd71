/*
 * Encrypts outgoing group messages into a signed history archive plus a live sender-key
 * ciphertext, and verifies and opens incoming ones. Both encrypt and decrypt hold E2eeManager.LOCK
 * and snapshot the group authority hash, the author's device roster and the login token. They wrap
 * the caller's Active check in guard, so each later check also fails once those snapshots are
 * stale. Store writes run inside store.atomic with that guard. Incoming messages first pass
 * through envelope, which binds the stored message fields to the signed descriptor.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupCipher;

final class GroupArchiveVault {
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters; masking with 0xff turns a
     * negative byte such as -1 into 255, printed as ff, rather than a sign-extended value.
     */
    private static String hash(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    // Fails once the profile, token, group authority or the author's roster changed since creation.
    private static DeviceRosterClient.Active guard(
        android.content.Context context, E2eeStore store, String group, String authorityHash,
        String author, String rosterState, DeviceRosterClient.Active active) throws Exception {
        // Token and realm are read once here, so the returned check compares later state with the
        // values at guard creation, not at check time.
        String token = Api.prefs(context).getString("token", "");
        String realm = ProfileScope.realm(context);
        return () -> {
            active.check();
            ProfileScope.require(context, store.owner(), realm);
            // The roster is compared as its whole JSON text, so any change to the roster record
            // fails, not only a change of its hash.
            if (!E2eeStore.current(context, store)
                || !token.equals(Api.prefs(context).getString("token", ""))
                || !authorityHash.equals(store.groupState("group-authority:" + group)
                    .getJSONObject("state").getString("hash"))
                || !rosterState.equals(store.groupState("device-roster:" + author).toString())) {
                throw new SecurityException("Профиль или подтверждённый состав изменились");
            }
        };
    }

    /**
     * Builds and records the send request for a group message so the same ID can be resent. The
     * passed authority must carry the same hash as the stored group authority, because guard
     * compares them on every check; keyId must parse as a UUID because it names the sender-key
     * distribution.
     */
    static JSONObject encrypt(
        android.content.Context context, E2eeStore store, JSONObject authority, long revision,
        String keyId, String packet, String id, String kind,
        DeviceRosterClient.Active active) throws Exception {
        synchronized (E2eeManager.LOCK) {
            String group = authority.getString("group_id");
            // Message IDs are scoped by owner: owner u1 and id 42 give u1-42, the key used for the
            // pending send.
            String messageId = store.owner() + "-" + id;
            String authorId = store.owner();
            // The author roster is snapshotted as text before guard, so a roster change during
            // encryption aborts rather than signing a stale roster hash.
            String authorState = store.groupState("device-roster:" + authorId).toString();
            String packetHash = hash(packet);
            DeviceRosterClient.Active guarded = guard(
                context, store, group, authority.getString("hash"), authorId, authorState, active);
            guarded.check();
            store.requireLocalSendingAuthority();
            store.requireMessagePresent(messageId);
            // A send already stored under this ID is only replayed if it matches exactly.
            JSONObject pending = store.groupState("group-archive-send:" + messageId);
            if (pending.length() > 0) {
                JSONObject saved = pending.getJSONObject("request");
                // The packet is compared by its SHA-256, and kind, revision, key ID and authority
                // hash field by field, so a retry with any differing input throws instead of
                // producing a second request.
                if (!packetHash.equals(pending.getString("body_hash"))
                    || !kind.equals(saved.getString("kind"))
                    || revision != saved.getLong("membership_revision")
                    || !keyId.equals(saved.getString("key_id"))
                    || !authority.getString("hash").equals(
                        saved.getJSONObject("archive_descriptor").getString("authority_hash"))) {
                    throw new SecurityException(
                        "Сохранена другая отправка. Нельзя заменить её по прежнему ID");
                }
                guarded.check();
                // A freshly parsed copy is returned, so a caller that edits the request does not
                // alter the pending record object.
                return new JSONObject(saved.toString());
            }
            return store.atomic(guarded, () -> {
                store.requireLocalSendingAuthority();
                // Sealing and then opening with the expected header checks the round trip before
                // anything is archived; expected also supplies the _sent_at value used as
                // issued_at.
                String sealed = ChatPacket.seal(group, messageId, store.owner(), store.deviceId(),
                    store.signalDeviceId(), kind, packet);
                JSONObject expected = ChatPacket.expected(group, messageId, store.owner(),
                    store.deviceId(), store.signalDeviceId(), kind);
                ChatPacket.open(sealed, expected);
                // The descriptor gets its own random key_id, while distribution_id carries the
                // sender-key ID; it pins the author's identity key, the authority sequence and
                // hash, and the roster hash at signing time.
                try (GroupMessageArchive.Prepared archive = GroupMessageArchive.prepare(
                    Api.obj(
                        "version", 2, "realm",
                        ProfileScope.realm(context) + "/api/v1", "group_id", group,
                        "message_id", messageId, "kind", kind, "key_id", UUID.randomUUID().toString(),
                        "distribution_id", keyId, "author", Api.obj(
                            "user_id", store.owner(), "device_id", store.deviceId(),
                            "signal_device_id", store.signalDeviceId(), "identity_key",
                            Base64.getEncoder().encodeToString(
                                store.getIdentityKeyPair().getPublicKey().serialize())),
                        "authority_sequence", authority.getLong("sequence"), "authority_hash",
                        authority.getString("hash"), "roster_hash", new JSONObject(authorState)
                            .getJSONObject("state").getString("hash"), "issued_at",
                        expected.getLong("_sent_at")), sealed)) {
                    // These live bytes are encrypted with the owner's sender key for keyId and
                    // zeroed in the finally block whether or not encryption succeeds.
                    byte[] livePacket = archive.liveBytes();
                    try {
                        String live = Base64.getEncoder().encodeToString(new GroupCipher(store,
                            new SignalProtocolAddress(store.owner(), store.signalDeviceId()))
                            .encrypt(UUID.fromString(keyId), livePacket).serialize());
                        // Checked again before the archive is signed and saved, so a change during
                        // encryption stops the write.
                        guarded.check();
                        // finish gets a signer that signs the UTF-8 text it is handed with the
                        // local identity private key and returns the signature in Base64.
                        JSONObject sealedArchive = archive.finish(
                            live, value -> Base64.getEncoder().encodeToString(
                                store.getIdentityKeyPair().getPrivateKey()
                                    .calculateSignature(value.getBytes(StandardCharsets.UTF_8))));
                        store.saveArchiveMessage(
                            sealedArchive, archive.secretRecord(), sealed);
                        JSONObject send = Api.obj(
                            "id", id, "content_format", 2, "kind", kind,
                            "membership_revision", revision, "sender_device_id", store.deviceId(),
                            "key_id", keyId, "archive_version", 2, "archive_descriptor",
                            sealedArchive.getJSONObject("descriptor"), "sender_ciphertext", live,
                            "archive_ciphertext", sealedArchive.getString("archive_ciphertext"),
                            "archive_signature", sealedArchive.getString("archive_signature"),
                            "group_authority", Api.obj("sequence", authority.getLong("sequence"),
                                "hash", authority.getString("hash")));
                        // The pending send keeps the body hash and the full request, which the
                        // replay branch above compares against.
                        store.saveArchiveOutgoing(messageId, Api.obj("version",
                            2, "body_hash", packetHash, "request", send));
                        guarded.check();
                        return send;
                    } finally {
                        Arrays.fill(livePacket, (byte) 0);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the archive envelope from a stored message and rejects it unless message ID,
     * thread, author user and device, Signal device ID, kind and distribution key all match the
     * signed descriptor. A missing content_format reads as 0 and fails, as does any value other
     * than 2.
     */
    private static JSONObject envelope(JSONObject stored) throws Exception {
        JSONObject transit = stored.getJSONObject("group_payload");
        JSONObject descriptor = GroupMessageArchive.descriptor(
            transit.getJSONObject("archive_descriptor"));
        JSONObject author = descriptor.getJSONObject("author");
        if (!stored.getString("id").equals(descriptor.getString("message_id"))
            || !stored.getString("thread_id").equals(descriptor.getString("group_id"))
            || !stored.getString("user_id").equals(author.getString("user_id"))
            || !stored.getString("sender_device_id").equals(author.getString("device_id"))
            || stored.getInt("sender_signal_device_id") != author.getInt("signal_device_id")
            || !stored.getString("kind").equals(descriptor.getString("kind"))
            || stored.optInt("content_format") != 2
            || !transit.getString("key_id").equals(descriptor.getString("distribution_id"))) {
            throw new SecurityException("Контекст истории подменён");
        }
        return Api.obj("descriptor", descriptor,
            "sender_ciphertext", transit.getString("sender_ciphertext"),
            "archive_ciphertext", transit.getString("archive_ciphertext"),
            "archive_signature", transit.getString("archive_signature"));
    }

    /**
     * Verifies a stored message's archive against the evidence's group and roster states;
     * evidence.require runs before and after, so success means the evidence stayed valid
     * throughout.
     */
    static void verify(
        android.content.Context context, E2eeStore store, JSONObject message,
        GroupTrust.Archive evidence) throws Exception {
        evidence.require(context, store);
        store.requireMessagePresent(message.getString("id"));
        GroupMessageArchive.verify(
            envelope(message), evidence.group(context, store), evidence.roster(context, store));
        evidence.require(context, store);
    }

    /**
     * Uses only the locally stored authority and roster, so the author needs a roster with state.
     */
    static String decrypt(android.content.Context context, E2eeStore store, JSONObject stored,
        DeviceRosterClient.Active active) throws Exception {
        return decrypt(context, store, stored, null, active);
    }

    /**
     * Verifies and opens a stored group message. Without evidence the local authority and roster
     * are used for verification; with evidence its states are used instead, while guard still
     * snapshots the local authority and roster.
     */
    static String decrypt(android.content.Context context, E2eeStore store, JSONObject stored,
        GroupTrust.Archive evidence, DeviceRosterClient.Active active) throws Exception {
        synchronized (E2eeManager.LOCK) {
            String id = stored.getString("id");
            String group = stored.getString("thread_id");
            String author = stored.getString("user_id");
            store.requireMessagePresent(id);
            JSONObject envelope = envelope(stored);
            JSONObject authority = store.groupState("group-authority:" + group).getJSONObject("state");
            JSONObject roster = store.groupState("device-roster:" + author);
            JSONObject groupState = evidence == null ? authority : evidence.group(context, store);
            JSONObject rosterState = evidence == null ? roster : evidence.roster(context, store);
            // When evidence is given, it is rechecked on every guarded check along with the
            // caller's check.
            DeviceRosterClient.Active current = () -> {
                active.check();
                if (evidence != null) evidence.require(context, store);
            };
            DeviceRosterClient.Active guarded = guard(
                context, store, group, authority.getString("hash"), author, roster.toString(), current);
            guarded.check();
            // A locally trusted roster must also pass the root check; an author without one is
            // allowed only with evidence and an archive secret already saved for this message, so
            // the live path is never taken on unconfirmed keys.
            if (roster.has("state")) {
                store.checkRosterRoots(author, roster.getJSONObject("state"));
            } else if (evidence == null
                || store.groupState("archive-message:" + id).length() == 0) {
                throw new SecurityException("Для автора без личного доверия нужны проверенные ключи архива");
            }
            // Signature and descriptor are verified before the atomic block, so a forged archive
            // fails without writing to the store.
            GroupMessageArchive.verify(envelope, groupState, rosterState);
            return store.atomic(guarded, () -> {
                store.requireMessagePresent(id);
                // A saved archive secret is used first; otherwise the live sender ciphertext is opened.
                JSONObject secret = store.groupState("archive-message:" + id);
                String packet;
                if (secret.length() > 0) {
                    packet = GroupMessageArchive.openArchive(
                        envelope, secret, groupState, rosterState);
                } else {
                    byte[] raw;
                    // The sender ciphertext is decrypted with the author's sender key for the
                    // stored Signal device, and the plaintext is zeroed after openLive returns or
                    // throws.
                    raw = new GroupCipher(store, new SignalProtocolAddress(
                        author, stored.getInt("sender_signal_device_id"))).decrypt(
                            Base64.getDecoder().decode(envelope.getString("sender_ciphertext")));
                    try {
                        JSONObject opened = GroupMessageArchive.openLive(
                            envelope, raw, groupState, rosterState);
                        packet = opened.getString("packet");
                        secret = opened.getJSONObject("secret");
                    } finally {
                        java.util.Arrays.fill(raw, (byte) 0);
                    }
                }
                // The packet is opened against the stored message fields before saving, so a
                // header mismatch leaves nothing recorded.
                String result = ChatPacket.open(packet, stored);
                guarded.check();
                // The archive record is saved on both paths, also when the message was opened from
                // an existing secret.
                if (evidence == null) store.saveArchiveMessage(envelope, secret, packet);
                else store.saveArchiveMessage(context, envelope, secret, packet, evidence);
                return result;
            });
        }
    }

    private GroupArchiveVault() {}
}
