package ru.selvilor.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

final class E2eeManager {
    static final Object LOCK = new Object();

    /**
     * Group payloads carry a key_id and go to the group messages endpoint; pairwise payloads go to
     * the per-chat e2ee endpoint.
     */
    private static String messageEndpoint(String threadId, JSONObject envelope) {
        return envelope.has("key_id")
                ? "/chat-groups/" + threadId + "/messages"
                : "/chats/" + threadId + "/e2ee-messages";
    }

    /**
     * Only queues the attachment and starts a flush; the false result never reports whether
     * anything was delivered.
     */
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
     * Attachment encryption runs outside LOCK so a large file does not block other LOCK users. The
     * account id, realm, token and store are captured first and checked again after every unlocked
     * step, so a record cannot be sealed or sent under an account that changed in between.
     */
    static boolean sendGroupMediaWithId(Context context, String groupId, String kind,
                                        byte[] bytes, String name, String mime,
                                        long durationMs, int width, int height,
                                        String caption, String localId,
                                        boolean forwardedMedia) throws Exception {
        // Only these five kinds are accepted; anything else is rejected before any state is read.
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
            // An existing record for localId means the attachment was already sealed and queued,
            // so it is not encrypted a second time.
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
            // The account can change while the attachment is encrypted, so the checks are repeated
            // inside the lock before the store is written.
            ProfileScope.require(context, accountId, accountRealm);
            if (!accountToken.equals(Api.prefs(context).getString("token", ""))
                    || !E2eeStore.current(context, first)) {
                throw new SecurityException("Профиль отправки изменился во время подготовки вложения");
            }
            ensureReady(context);
            if (!E2eeStore.current(context, first)) {
                throw new SecurityException("Хранилище отправки изменилось");
            }
            // Checked again because another caller may have queued or removed this localId while
            // the lock was released.
            if (first.pending(localId) == null) {
                // The record existed at the first check and is gone now, and no sealed media was
                // prepared for this call.
                if (secureMedia == null) throw new IOException("Видеофайл нужно подготовить заново");
                String descriptor = forwardedMedia
                        ? ForwardedContent.mediaDescriptor(secureMedia.descriptor)
                        : secureMedia.descriptor;
                JSONObject payload = encryptPayloadForUsers(context, first, groupId,
                        chatRecipients(context, groupId), descriptor, localId, kind);
                payload.put("kind", kind);
                if (!secureMedia.stream.isEmpty()) payload.put("media_stream", secureMedia.stream);
                // Voice attachments are stored under "audio", all other kinds under "media"; the
                // flush code treats either key as a media entry.
                payload.put("voice".equals(kind) ? "audio" : "media", secureMedia.audio);
                first.putPending(localId, Api.obj(new Object[]{"thread_id", groupId, "group", true,
                        "payload", payload, "created_at", System.currentTimeMillis()}));
            }
        }
        // The final check before the network send, since the lock has been released again.
        ProfileScope.require(context, accountId, accountRealm);
        if (!accountToken.equals(Api.prefs(context).getString("token", ""))
                || !E2eeStore.current(context, first)) {
            throw new SecurityException("Профиль отправки изменился");
        }
        return Boolean.TRUE.equals(retryPendingId(context, first, groupId, localId));
    }

    static int flushLegacyChatOutbox(Context context) throws Exception {
        return SecureTransport.flushChatOutbox(context);
    }

    static int flushPending(Context context) throws Exception {
        return DialogDelivery.flush(context);
    }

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
            if (mediaEntry && !DialogDelivery.MEDIA.tryAcquire()) break;
            try {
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
        synchronized (LOCK) {
            String durable = store.cachedMessage(store.owner() + "-" + key);
            if (durable == null) throw new IllegalStateException("Не найдено сохранённое содержимое очереди");
            String kind = existing.optString("kind", "text");
            // The cached plaintext is opened against the thread, the record id, the owner and this
            // device, so a cache entry cannot be reused for a different record.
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
     * Returns false when the queued payload may no longer match the current recipients, and the
     * caller then re-encrypts it. Payloads with sender_ciphertext need the server roster to match
     * the recorded group_authority sequence and hash, and an unchanged membership_revision.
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
        // Pairwise payloads are checked against the group roster only when a roster is required
        // and an authority was recorded or anchored for this thread.
        if (rosterRequired(store) && (pending.has("group_authority")
                || store.groupState("group-authority:" + threadId).has("anchor"))) {
            JSONObject current = Api.call(context, "GET", "/chat-groups/" + threadId + "/devices", null);
            JSONObject trusted = GroupTrust.recipients(context, store, threadId, current.getJSONArray("devices"));
            JSONObject expected = pending.optJSONObject("group_authority");
            if (expected == null || expected.optLong("sequence", -1) != trusted.getLong("sequence")
                    || !trusted.getString("hash").equals(expected.optString("hash"))) return false;
            GroupTrust.current(context, store, trusted);
        }
        JSONArray recipients = pending.optJSONArray("recipients");
        // An empty recipient list, a recipient without an identity key, or any unverified peer
        // forces a rebuild.
        if (recipients == null || recipients.length() == 0) return false;
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject item = recipients.getJSONObject(i);
            if (!item.has("recipient_identity_key")) return false;
            if (!store.isVerifiedPeer(item.getString("user_id"), item.optInt("recipient_signal_device_id"),
                    new IdentityKey(un64(item.getString("recipient_identity_key"))))) return false;
        }
        return true;
    }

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
            // Records without a payload or thread, or pairwise records without a recipient, can
            // never be sent, so they are dropped.
            if (payload == null || recipientUserId.isEmpty() || (!value.optBoolean("group") && targetUserId.isEmpty())) {
                store.removePending(key);
                continue;
            }
            try {
                // A payload sealed in an older content format is re-encrypted before sending.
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
                    // The record is rebuilt and resent only once. An exception from this second
                    // attempt ends the whole pass.
                    JSONObject rebuilt = rebuildPendingPayload(context, store, recipientUserId, key,
                            value, payload);
                    store.requireLocalSendingAuthority();
                    Api.call(context, "POST", messageEndpoint(recipientUserId, rebuilt), rebuilt);
                    SecureTransport.completeChatOutbox(context, key);
                    store.removePending(key);
                    sent++;
                    continue;
                }
                // Only the last failure is kept. It is thrown after the loop, so one failing
                // record does not stop the remaining ones from being tried.
                backgroundFailure = e;
            } catch (IOException network) {
                // The sealed record stays queued for a later retry.
                backgroundFailure = network;
            }
        }
        if (backgroundFailure != null) throw backgroundFailure;
        return sent;
    }

    static String decryptForDisplay(Context context, JSONObject message) throws Exception {
        synchronized (LOCK) {
            // The presence check runs before any branch, including plain and group messages.
            E2eeStore.open(context).requireMessagePresent(message.getString("id"));
            // Version 4 is group encryption, and versions 0 or below are unencrypted bodies.
            if (message.optInt("crypto_version", 0) == 4) return GroupCrypto.decrypt(context, message);
            if (message.optInt("crypto_version", 0) <= 0) return message.optString("body");
            ensureReady(context);
            E2eeStore store = E2eeStore.open(context);
            requireVerifiedSender(context, store, message);
            String messageId = message.optString("id");
            // A Signal message can be decrypted only once, because the session advances, so later
            // displays read the cached plaintext.
            String cached = store.cachedMessage(messageId);
            if (cached != null) return ChatPacket.open(cached, message);
            JSONArray envelopes = message.optJSONArray("envelopes");
            JSONObject envelope = null;
            for (int i = 0; envelopes != null && i < envelopes.length(); i++) {
                JSONObject item = envelopes.optJSONObject(i);
                if (item != null && store.deviceId().equals(item.optString("recipient_device_id"))) {
                    envelope = item;
                    break;
                }
            }
            // The sender sealed no envelope for this device id.
            if (envelope == null) {
                return "🔒 Сообщение было зашифровано для другого устройства";
            }
            int senderDevice = message.optInt("sender_signal_device_id", 0);
            // Sender device ids outside 1..127 are rejected before a Signal address is built.
            if (senderDevice < 1 || senderDevice > 127) {
                throw new IllegalStateException("Некорректный Signal device ID отправителя");
            }
            String senderUser = message.getString("user_id");
            SignalProtocolAddress sender = new SignalProtocolAddress(senderUser, senderDevice);
            SignalProtocolAddress local = localAddress(store);
            SessionCipher cipher = new SessionCipher(store, local, sender);
            byte[] ciphertext = un64(envelope.getString("ciphertext"));
            byte[] plaintextBytes;
            if ("prekey".equals(envelope.optString("ciphertext_type"))) {
                PreKeySignalMessage preKeyMessage = new PreKeySignalMessage(ciphertext);
                IdentityKey incoming = preKeyMessage.getIdentityKey();
                IdentityKey pinned = store.getIdentity(sender);
                // A prekey message whose identity differs from the pinned one is rejected, and the
                // user must confirm the change.
                if (pinned != null && !pinned.equals(incoming)) {
                    throw new IdentityChangedException(senderUser, senderDevice,
                            pinned.getFingerprint(), incoming.getFingerprint());
                }
                // No key is pinned for this device, but the user has a known identity elsewhere,
                // so this is an unconfirmed new device.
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
                String packetId = ChatPacket.authoredId(plaintext, senderUser, senderDevice);
                // The ratchet has already advanced, so the plaintext is kept
                // for later displays of the same message.
                store.cacheMessage(packetId != null ? packetId : messageId, plaintext);
                return ChatPacket.open(plaintext, message);
            } finally {
                // The decrypted bytes are wiped even when opening the packet fails. The cached
                // copy and the returned string are not affected.
                Arrays.fill(plaintextBytes, (byte) 0);
            }
        }
    }

    /** Forgets the stored state of the given peer device. */
    static void confirmIdentityChange(Context context, String peerUserId, int peerDeviceId) throws Exception {
        synchronized (LOCK) {
            E2eeStore.open(context).forgetDeviceState(peerUserId, peerDeviceId);
        }
    }

    static String safetyNumber(Context context, String peerUserId, int peerDeviceId) throws Exception {
        synchronized (LOCK) {
            IdentityKey identityKey = E2eeStore.open(context)
                    .getIdentity(new SignalProtocolAddress(peerUserId, peerDeviceId));
            // An empty string means no identity is stored for this address.
            return identityKey == null ? "" : identityKey.getFingerprint();
        }
    }

    static final class RecipientKeysUnavailableException extends IllegalStateException {
        RecipientKeysUnavailableException(String message) { super(message); }
    }

    /**
     * When the device is new, oldFingerprint holds a label instead of a fingerprint.
     */
    static final class IdentityChangedException extends Exception {
        final String userId; final int signalDeviceId; final String oldFingerprint; final String newFingerprint;
        IdentityChangedException(String userId, int signalDeviceId, String oldFingerprint, String newFingerprint) {
            super("Ключ безопасности собеседника изменился");
            this.userId = userId; this.signalDeviceId = signalDeviceId; this.oldFingerprint = oldFingerprint; this.newFingerprint = newFingerprint;
        }
    }
}
