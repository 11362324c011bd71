package ru.selvilor.app;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

final class E2eeStore implements SignalProtocolStore {
    private final Context app;
    private final String realm;
    private final String owner;
    private boolean atomicWriting;

    synchronized void saveGroupDistribution(GroupDistributionVault.Prepared prepared) throws Exception {
        if (!atomicWriting || prepared == null) throw new SecurityException("Рассылку ключа нужно сохранить вместе с Signal-сеансами");
        String slot = prepared.slot();
        // Compare-and-swap: the slot must still hold exactly what it held when the distribution
        // was prepared, compared as serialized text.
        if (!slot.startsWith("sender-v2:")
                || !groupState(slot).toString().equals(prepared.before())) throw new SecurityException("Рассылка ключа изменилась");
        JSONObject state = bucket("group_state");
        JSONObject value = prepared.value();
        // The new value's size is counted first and the slot's old copy is skipped below, so the
        // 32 MiB cap applies to the state as it will be after the write.
        long total = value.toString().getBytes(StandardCharsets.UTF_8).length;
        int count = 0;
        Iterator<String> old = state.keys();
        while (old.hasNext()) {
            String key = old.next();
            // Rewriting the same slot replaces it, so its old copy is not counted; keys without
            // the sender-v2 prefix are ignored entirely.
            if (!key.startsWith("sender-v2:") || key.equals(slot)) continue;
            count++;
            total += state.getString(key).getBytes(StandardCharsets.UTF_8).length;
        }
        // At most 128 other sender keys and 32 MiB of stored distributions.
        if (count >= 128
                || total > 33554432L) {
            throw new SecurityException("Защищённое хранилище групп заполнено. Новые ключи не отправлены; обратитесь в поддержку");
        }
        state.put(slot, value.toString());
        save();
    }

    /** Checks the sender's roster and stores the archived message against the stored group authority. */
    synchronized void saveArchiveMessage(JSONObject body, JSONObject entry, String key) throws Exception {
        JSONObject descriptor = GroupMessageArchive.descriptor(body.getJSONObject("descriptor"));
        String groupId = descriptor.getString("group_id");
        String sender = descriptor.getJSONObject("author").getString("user_id");
        JSONObject group = groupState("group-authority:" + groupId).getJSONObject("state");
        JSONObject roster = groupState("device-roster:" + sender);
        checkRosterRoots(sender, roster.getJSONObject("state"));
        saveArchiveVerified(body, entry, key, group, roster);
    }

    synchronized void saveArchiveMessage(Context context, JSONObject body, JSONObject entry,
            String key, GroupTrust.Archive proof) throws Exception {
        if (proof == null) throw new SecurityException("Нет подтверждения истории");
        proof.require(context, this);
        saveArchiveVerified(body, entry, key,
                proof.group(context, this), proof.roster(context, this));
        // The proof is required both before the group and roster are read and after the write; the
        // call returns normally only if both checks pass.
        proof.require(context, this);
    }

    private void saveArchiveVerified(JSONObject body, JSONObject entry, String key,
            JSONObject group, JSONObject roster) throws Exception {
        if (!atomicWriting) throw new SecurityException("Ключ и сообщение нужно сохранить вместе");
        String messageId = GroupMessageArchive.descriptor(
                body.getJSONObject("descriptor")).getString("message_id");
        requireMessagePresent(messageId);
        // The key recovered by opening the archive must be the one the caller supplied, so a key
        // cannot be stored against another message.
        if (!key.equals(GroupMessageArchive.openArchive(body, entry, group, roster))) {
            throw new SecurityException("Ключ истории относится к другому сообщению");
        }
        String slot = "archive-message:" + messageId;
        JSONObject existing = groupState(slot);
        // An archived entry is write-once. Re-saving is allowed only with the same canonical
        // descriptor and the same key string. If the cache already holds this key, nothing is
        // written.
        if (existing.length() > 0) {
            if (!GroupMessageArchive.canonical(existing.getJSONObject("descriptor"))
                    .equals(GroupMessageArchive.canonical(entry.getJSONObject("descriptor")))
                    || !existing.getString("key").equals(entry.getString("key"))) {
                throw new SecurityException("Нельзя заменить сохранённый ключ сообщения");
            }
            if (key.equals(cachedMessage(messageId))) return;
        }
        bucket("group_state").put(slot, new JSONObject(entry.toString()).toString());
        cacheMessage(messageId, key); save();
    }

    /** Persist one complete outbound protocol-v2 row. */
    synchronized void saveArchiveOutgoing(String messageId, JSONObject body) throws Exception {
        if (!atomicWriting) throw new SecurityException("Отправку нужно сохранить вместе с ключом");
        requireMessagePresent(messageId);
        JSONObject request = body.getJSONObject("request");
        JSONObject descriptor = request.getJSONObject("archive_descriptor");
        JSONObject existing = groupState("archive-message:" + messageId);
        Set<String> allowed = new HashSet<>(Arrays.asList("id",
                "content_format", "kind", "membership_revision", "sender_device_id", "key_id",
                "archive_version", "archive_descriptor", "sender_ciphertext", "archive_ciphertext",
                "archive_signature", "group_authority"));
        // The body must have exactly three fields, with version 2. The request must have exactly
        // the twelve listed fields: equal size plus the membership loop below rules out both
        // missing and extra names.
        if (body.length() != 3 || GroupAuthority.integer(body.opt("version")) != 2L
                || request.length() != allowed.size()) throw new SecurityException("Неверная ожидающая отправка");
        Iterator<String> fields = request.keys();
        while (fields.hasNext()) {
            if (!allowed.contains(fields.next())) throw new SecurityException("Неверное поле ожидающей отправки");
        }
        JSONObject author = descriptor.getJSONObject("author");
        JSONObject boundary = request.getJSONObject("group_authority");
        // The row must be this device's own send. The message id is owner, dash, request id (owner
        // "u1", id "42" gives "u1-42"), and the author must match this device's ids and current
        // identity key. The archive-message entry must already be stored with the same canonical
        // descriptor.
        if (!messageId.equals(descriptor.getString("message_id"))
                || !messageId.equals(owner() + "-" + request.getString("id"))
                || !owner().equals(author.getString("user_id"))
                || !deviceId().equals(author.getString("device_id"))
                || signalDeviceId() != author.getInt("signal_device_id")
                || !b64(getIdentityKeyPair().getPublicKey().serialize())
                    .equals(author.getString("identity_key"))
                || !deviceId().equals(request.getString("sender_device_id"))
                || GroupAuthority.integer(request.opt("content_format")) != 2L
                || GroupAuthority.integer(request.opt("archive_version")) != 2L
                || !descriptor.getString("kind").equals(request.getString("kind"))
                || !descriptor.getString("distribution_id").equals(request.getString("key_id"))
                || boundary.length() != 2
                || boundary.getLong("sequence") != descriptor.getLong("authority_sequence")
                || !boundary.getString("hash").equals(descriptor.getString("authority_hash"))
                || existing.length() == 0
                || !GroupMessageArchive.canonical(descriptor).equals(
                        GroupMessageArchive.canonical(existing.getJSONObject("descriptor")))) {
            throw new SecurityException("Не подтверждён ключ ожидающей отправки");
        }
        GroupAuthority.integer(request.opt("membership_revision"));
        JSONObject entry = new JSONObject()
                .put("descriptor", descriptor)
                .put("sender_ciphertext", request.getString("sender_ciphertext"))
                .put("archive_ciphertext", request.getString("archive_ciphertext"))
                .put("archive_signature", request.getString("archive_signature"));
        // Opens this device's own archive against the stored entry, group authority and own
        // roster, and binds the packet to the expected group, message, sender and kind.
        String plain = ChatPacket.open(GroupMessageArchive.openArchive(entry, existing,
                groupState("group-authority:" + descriptor.getString("group_id"))
                    .getJSONObject("state"), groupState("device-roster:" + owner())),
                ChatPacket.expected(descriptor.getString("group_id"), messageId, owner(),
                        deviceId(), signalDeviceId(), descriptor.getString("kind")));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder bodyHash = new StringBuilder();
        // Lowercase hex SHA-256, 64 characters. "& 255" makes a negative byte print as two digits:
        // -1 gives "ff". A missing body_hash reads as an empty string and never matches.
        for (byte value : digest.digest(plain.getBytes(StandardCharsets.UTF_8))) {
            bodyHash.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        if (!bodyHash.toString().equals(body.optString("body_hash"))) {
            throw new SecurityException("Содержимое ожидающей отправки изменилось");
        }
        String slot = "group-archive-send:" + messageId;
        JSONObject old = groupState(slot);
        // Write-once as well: only a byte-identical body may be stored again.
        if (old.length() > 0 && !old.toString().equals(body.toString())) {
            throw new SecurityException("Нельзя заменить сохранённую отправку");
        }
        bucket("group_state").put(slot, new JSONObject(body.toString()).toString());
        save();
    }

    synchronized void commitRoster(String userId, String oldHash, JSONObject anchor,
            JSONObject next) throws Exception {
        checkRosterRoots(userId, next);
        String slot = "device-roster:" + userId;
        JSONObject current = groupState(slot);
        JSONObject old = current.optJSONObject("state");
        // With no stored state the expected hash is the empty string. The record must still carry
        // an anchor, so a first commit needs an anchored record already present.
        String actual = old == null ? "" : old.getString("hash");
        if (!actual.equals(oldHash) || !userId.equals(next.getString("user_id"))
                || current.optJSONObject("anchor") == null) {
            throw new SecurityException("Локальный реестр изменился. Повторите отправку.");
        }
        // The four root fields of the caller's anchor must equal the stored anchor, so a roster
        // cannot be committed under a root that changed after checking.
        for (String field : new String[] {
            "user_id", "device_id", "signal_device_id", "identity_key"}) {
            if (!current.getJSONObject("anchor").get(field).equals(anchor.get(field))) {
                throw new SecurityException("Подтверждённый корень изменился. Повторите проверку.");
            }
        }
        // Only "state" is replaced; the anchor and any other fields of the record are kept.
        JSONObject updated = new JSONObject(current.toString())
                .put("state", new JSONObject(next.toString()));
        // The previous text is kept so that a failed save rolls back the in-memory bucket as well,
        // leaving memory and storage in agreement.
        String previous = bucket("group_state").optString(slot, null);
        try {
            bucket("group_state").put(slot, updated.toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(slot);
            else bucket("group_state").put(slot, previous);
            throw error;
        }
    }

    synchronized void replaceLocationConsent(JSONObject expected, JSONObject next) throws Exception {
        // Compare-and-swap on serialized text; the caller must pass the exact object it read.
        if (!groupState("location-consent").toString().equals(expected.toString())) {
            throw new SecurityException("Локальные доступы изменились");
        }
        String previous = bucket("group_state").optString(
                "location-consent", null);
        try {
            bucket("group_state").put("location-consent",
                    new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) {
                bucket("group_state").remove("location-consent");
            } else {
                bucket("group_state").put("location-consent", previous);
            }
            throw error;
        }
    }

    synchronized void replacePairingIntent(JSONObject expected, JSONObject next) throws Exception {
        if (!groupState("pairing-approval").toString().equals(expected.toString())) {
            throw new SecurityException("Сохранённая привязка изменилась");
        }
        String previous = bucket("group_state").optString(
                "pairing-approval", null);
        try {
            // An empty next object deletes the pairing approval instead of storing "{}".
            if (next.length() == 0) {
                bucket("group_state").remove("pairing-approval");
            } else {
                bucket("group_state").put("pairing-approval",
                        new JSONObject(next.toString()).toString());
            }
            save();
        } catch (Exception error) {
            if (previous == null) {
                bucket("group_state").remove("pairing-approval");
            } else {
                bucket("group_state").put("pairing-approval", previous);
            }
            throw error;
        }
    }

    synchronized void replaceControllerIntent(JSONObject expected, JSONObject next) throws Exception {
        if (!groupState("controller-handoff").toString().equals(expected.toString())) {
            throw new SecurityException("Сохранённая передача управления изменилась");
        }
        String previous = bucket("group_state").optString(
                "controller-handoff", null);
        try {
            bucket("group_state").put("controller-handoff",
                    new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) {
                bucket("group_state").remove("controller-handoff");
            } else {
                bucket("group_state").put("controller-handoff", previous);
            }
            throw error;
        }
    }

    synchronized void replaceRosterRecord(String userId, JSONObject expected,
            JSONObject next) throws Exception {
        // Root and retired-root checks run only when the new record has a state; a record without
        // state is stored after the compare check alone.
        if (next.optJSONObject("state") != null) {
            checkRosterRoots(userId, next.getJSONObject("state"));
            PeerRootReset.rejectRetired(next.getJSONObject("state"),
                    retiredRoots(userId), next.optJSONObject("anchor"));
        }
        String slot = "device-roster:" + userId;
        if (!groupState(slot).toString().equals(expected.toString())) {
            throw new SecurityException("Локальный корень или операция изменились");
        }
        String previous = bucket("group_state").optString(slot, null);
        try {
            bucket("group_state").put(slot, new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(slot);
            else bucket("group_state").put(slot, previous);
            throw error;
        }
    }

    synchronized void requireLocalSendingAuthority() throws Exception {
        ProfileScope.require(app, owner(), realm);
        // The profile scope is always checked. Only under the signed roster policy must this
        // device, with its current identity key, be a member of the owner's own roster at the
        // current time.
        if (!signedRosterPolicy()) return;
        JSONObject local = groupState("device-roster:" + owner()).getJSONObject("state");
        checkRosterRoots(owner(), local);
        DeviceRoster.requireMembers(local, new JSONArray().put(new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()))),
                System.currentTimeMillis());
    }
}
