package ru.selvilor.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.CiphertextMessage;

/**
 * Builds Signal-encrypted chat payloads and sends the stored pending copy. LOCK guards every read
 * and write of the store's pending entries.
 */
final class E2eeManager {
    static final Object LOCK = new Object();

    /**
     * Appends one entry per device to the caller's recipients array, in device order. A failed
     * identity check or roster check stops the loop, so entries already added stay in the array.
     */
    static void encryptForDevices(E2eeStore store, String userId, JSONArray devices, byte[] plaintext,
            JSONArray recipients) throws Exception {
        // Checked before any session is used, so a store that may not send encrypts nothing.
        store.requireLocalSendingAuthority();
        if (rosterRequired(store)) {
            DeviceRoster.requireMembers(rosterState(store, userId), devices, System.currentTimeMillis());
        }
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.getJSONObject(index);
            verifyIdentity(store, userId, device);
            SignalProtocolAddress remote = new SignalProtocolAddress(userId, device.getInt("signal_device_id"));
            CiphertextMessage message = new SessionCipher(store, localAddress(store), remote).encrypt(plaintext);
            // Only a pre-key message is labelled "prekey". Every other ciphertext type is sent as
            // "signal".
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
     * A device without chat_context_version reads as 0, so it fails whenever ChatPacket.format()
     * is above 0.
     */
    static void requireChatContext(JSONArray devices) throws Exception {
        for (int index = 0; index < devices.length(); index++) {
            if (devices.getJSONObject(index).optInt("chat_context_version") < ChatPacket.format()) {
                throw new IllegalStateException("Собеседнику или вашему другому телефону нужно обновить приложение для защищённой переписки");
            }
        }
    }

    /**
     * Only version 2 passes, so a device on a higher version is rejected too.
     */
    static void requireGroupArchive(JSONArray devices) throws Exception {
        for (int index = 0; index < devices.length(); index++) {
            if (devices.getJSONObject(index).optInt("group_archive_version") != 2) {
                throw new IllegalStateException("Участникам группы нужно обновить приложение для нового формата истории");
            }
        }
    }

    private static JSONObject encryptPayload(Context context, E2eeStore store, String threadId,
            String recipientUserId, String plaintext, String id, String kind) throws Exception {
        return encryptPayloadForUsers(context, store, threadId, Collections.singleton(recipientUserId),
                plaintext, id, kind);
    }

    /**
     * Returns a payload whose recipients cover every device of each other user and every own
     * device except this one. It throws rather than send to a partial set.
     */
    private static JSONObject encryptPayloadForUsers(Context context, E2eeStore store, String threadId,
            Set<String> userIds, String plaintext, String id, String kind) throws Exception {
        JSONObject thread = Api.call(context, "GET", "/chats/" + threadId + "?limit=1", null)
                .optJSONObject("thread");
        // Protocol-3 threads skip pairwise encryption, including the recipient, size and device
        // checks below.
        if (thread != null && thread.optInt("group_protocol") == 3) {
            return GroupCrypto.encrypt(context, threadId, plaintext, id, kind);
        }
        if (userIds == null || userIds.isEmpty()) {
            throw new IllegalStateException("В диалоге нет получателей");
        }
        LinkedHashSet<String> others = new LinkedHashSet<>(userIds);
        // The owner is removed first, so a set holding only the owner counts as empty.
        others.remove(store.owner());
        if (others.isEmpty()) {
            throw new IllegalStateException("В диалоге нет получателей");
        }
        // At most 29 other users: 29 passes and 30 throws.
        if (others.size() > 29) {
            throw new SecurityException("Для большой группы нужен новый групповой протокол. Обновите состав группы в приложении");
        }
        JSONArray ownDevices = targets(context, store.owner());
        JSONArray otherOwnDevices = new JSONArray();
        JSONArray allDevices = new JSONArray();
        Map<String, JSONArray> devicesByUser = new LinkedHashMap<>();
        // A null own-device list is treated as empty. A null or empty list for another user throws
        // below.
        for (int index = 0; ownDevices != null && index < ownDevices.length(); index++) {
            JSONObject device = ownDevices.getJSONObject(index);
            // The sending device is included here even though it gets no copy. The user_id is
            // added to a copy so the arrays passed to encryptForDevices keep their original
            // objects.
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
        // The group authority is fetched only when a roster is required and the thread looks like
        // a group: more than one other user, group kind, or an anchor already stored for this
        // thread.
        if (rosterRequired(store) && (others.size() > 1
                || thread != null && "group".equals(thread.optString("kind"))
                || store.groupState("group-authority:" + threadId).has("anchor"))) {
            authority = GroupTrust.recipients(context, store, threadId, allDevices);
        } else {
            authority = null;
        }
        // The message key is owner + "-" + id. For example, owner "u1" and id "42" give "u1-42",
        // the same key passed to cacheMessage.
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
                // Called again before each encryption batch and once after all of them, so the
                // authority is re-checked after each round of session setup.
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
            store.cacheMessage(store.owner() + "-" + id, sealed);
            payload = Api.obj("id", id, "protocol_version", 2, "content_format", ChatPacket.format(),
                    "sender_device_id", store.deviceId(), "sender_utc_offset_minutes",
                    LinkClock.senderOffsetMinutes(System.currentTimeMillis()), "recipients", recipients);
            if (authority != null) {
                payload.put("group_authority",
                        Api.obj("sequence", Long.valueOf(authority.getLong("sequence")), "hash",
                        authority.getString("hash")));
            }
        } finally {
            // The sealed bytes are zeroed even when encryption throws.
            Arrays.fill(bytes, (byte) 0);
        }
        return payload;
    }

    /**
     * Returns null when no pending entry exists, true once it is posted and removed, and false
     * when a later retry may succeed. Other API errors are rethrown.
     */
    private static Boolean retryPendingId(Context context, E2eeStore store, String threadId, String id) throws Exception {
        // The token and base are read before the POST so DialogDelivery.require checks against the
        // values in use when sending started.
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
            if (payload.optInt("content_format") < ChatPacket.format()
                    || !pendingTrustCurrent(context, store, threadId, payload)) {
                // The payload is rebuilt under the lock when its content format is older or its
                // trust is no longer current. The entry is then re-read.
                rebuildPendingPayload(context, store, threadId, id, pending, payload);
                pending = store.pending(id);
            }
            store.requireLocalSendingAuthority();
            originalPending = pending;
            // The POST runs outside the lock on a copy of the payload, so other work can reach the
            // store meanwhile.
            pendingCopy = new JSONObject(pending.getJSONObject("payload").toString());
        }
        try {
            Api.call(context, "POST", messageEndpoint(threadId, pendingCopy), pendingCopy);
            synchronized (LOCK) {
                DialogDelivery.require(context, store.owner(), base, token);
                if (!E2eeStore.current(context, store)) {
                    throw new SecurityException("Профиль отправки изменился");
                }
                JSONObject currentWork = store.pending(id);
                // The entry is removed only if it still matches the snapshot taken before the
                // POST. A missing entry is not an error.
                if (currentWork != null
                        && !currentWork.toString().equals(originalPending.toString())) {
                    throw new SecurityException("Сообщение очереди изменилось");
                }
                store.removePending(id);
            }
            return true;
        } catch (Api.ApiException exception) {
            String reason = exception.getMessage() == null ? "" : exception.getMessage();
            // 409 responses are matched on the server's message text. Only device-set or
            // membership changes trigger a rebuild, and only if the entry is unchanged.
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
            // Server errors, 429 and 401 are treated as retryable. Any other code reaches the
            // caller.
            if (exception.code >= 500 || exception.code == 429 || exception.code == 401) return false;
            throw exception;
        } catch (IOException networkFailure) {
            return false;
        }
    }

    /**
     * Always returns false. Sending happens later, through the queue that flush drains.
     */
    static boolean sendDirect(Context context, String threadId, String recipientUserId, String plaintext) throws Exception {
        SecureTransport.queueChatText(context, threadId, plaintext);
        OutgoingWork.flush(context); return false;
    }

    static boolean sendDirectWithId(Context context, String threadId, String recipientUserId, String plaintext, String id) throws Exception {
        E2eeStore store;
        synchronized (LOCK) {
            // A payload is built only when no entry exists for this id, so repeated calls resend
            // the stored payload instead of re-encrypting.
            ensureReady(context); store = E2eeStore.open(context); if (store.pending(id) == null) store.putPending(id, Api.obj("thread_id", threadId, "recipient_user_id", recipientUserId, "payload", encryptPayload(context, store, threadId, recipientUserId, plaintext, id, "text"), "created_at", System.currentTimeMillis()));
        }
        return Boolean.TRUE.equals(retryPendingId(context, store, threadId, id));
    }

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
        // Only these five kinds pass. Any other kind throws before the store is touched.
        if (!Arrays.asList("voice", "image", "video", "file", "round_video").contains(kind)) throw new IllegalArgumentException("Неверный тип вложения");
        // The profile and token are captured up front so the checks after unlocked work can detect
        // an account switch.
        String creator = Api.prefs(context).getString("user_id", "");
        String credential = ProfileScope.realm(context);
        String token = Api.prefs(context).getString("token", "");
        E2eeStore store;
        boolean needsMedia;
        synchronized (LOCK) {
            ensureReady(context); store = E2eeStore.open(context); needsMedia = store.pending(id) == null;
        }
        // The attachment is encrypted outside the lock
        SecureTransport.Media encrypted = null;
        // Skipped when an entry already exists, which leaves encrypted null.
        if (needsMedia) encrypted = SecureTransport.encryptQueuedAttachment(context, id, clip, kind, mimeType, fileName, durationMs, waveSize, stickerSize, packId, "chat:" + threadId + ":" + kind);
        ProfileScope.require(context, creator, credential); if (!token.equals(Api.prefs(context).getString("token", ""))) throw new SecurityException("Аккаунт отправки изменился");
        synchronized (LOCK) {
            ProfileScope.require(context, creator, credential); if (!token.equals(Api.prefs(context).getString("token", "")) || !E2eeStore.current(context, store)) throw new SecurityException("Профиль отправки изменился во время подготовки вложения");
            ensureReady(context); if (!E2eeStore.current(context, store)) throw new SecurityException("Хранилище отправки изменилось");
            if (store.pending(id) == null) {
                // The entry existed at the first check but is gone now, and the attachment was
                // never encrypted.
                if (encrypted == null) throw new IOException("Видеофайл нужно подготовить заново");
                JSONObject text = encryptPayload(context, store, threadId, recipientUserId, forwardedAttachment ? ForwardedContent.mediaDescriptor(encrypted.descriptor) : encrypted.descriptor, id, kind); text.put("kind", kind);
                if (!encrypted.stream.isEmpty()) text.put("media_stream", encrypted.stream);
                // Voice clips go under "audio"; every other kind goes under "media".
                text.put("voice".equals(kind) ? "audio" : "media", encrypted.audio); store.putPending(id, Api.obj("thread_id", threadId, "recipient_user_id", recipientUserId, "payload", text, "created_at", System.currentTimeMillis()));
            }
        }
        ProfileScope.require(context, creator, credential);
        if (!token.equals(Api.prefs(context).getString("token", "")) || !E2eeStore.current(context, store)) throw new SecurityException("Профиль отправки изменился");
        return Boolean.TRUE.equals(retryPendingId(context, store, threadId, id));
    }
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
        // An empty member list is accepted only for protocol-3 threads.
        if (recipients.isEmpty() && response.optJSONObject("thread").optInt("group_protocol") != 3) {
            throw new IllegalStateException("В диалоге нет других участников");
        }
        return recipients;
    }

    static boolean sendGroup(Context context, String threadId, String plaintext) throws Exception {
        SecureTransport.queueChatText(context, threadId, plaintext);
        OutgoingWork.flush(context); return false;
    }

    static boolean sendGroupWithId(Context context, String threadId, String plaintext, String id) throws Exception {
        E2eeStore store;
        synchronized (LOCK) {
            ensureReady(context); store = E2eeStore.open(context);
            // The recipient fetch, encryption and storing happen under one lock, so two calls with
            // the same id store one payload.
            if (store.pending(id) == null) {
                Set<String> recipients = chatRecipients(context, threadId);

                JSONObject payload = encryptPayloadForUsers(context, store, threadId, recipients, plaintext, id, "text");
                store.cacheMessage(store.owner() + "-" + id, plaintext);

                store.putPending(id, Api.obj("thread_id", threadId, "group", true, "payload", payload, "created_at", System.currentTimeMillis()));
            }
        }
        return Boolean.TRUE.equals(retryPendingId(context, store, threadId, id));
    }
}
