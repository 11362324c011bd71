/*
 * Moves a user's decrypted chat history from one of their devices to another through the server.
 * The source side lists its open transfer sessions and pages through every thread, decrypting each
 * message. It seals the records in an archive under a fresh random password, encrypts that
 * password for the target device, and uploads the manifest in blocks before marking the session
 * ready. The target side downloads ready sessions addressed to it and checks that the manifest,
 * the registered devices and the decrypted payload all name the same session, user and devices. It
 * then imports the records and reports completion. All work runs one task at a time on a shared
 * worker thread, and progress or errors go to an optional Status callback.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryAutoTransfer {
    /**
     * Called on the worker thread, not the caller's thread; every call site checks for null, so
     * callers may pass null.
     */
    interface Status { void update(String message); }
    /**
     * A single worker thread runs sends and receives one at a time in submission order, so two
     * transfers never touch the store or the network concurrently.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * True while a receive is queued or running; receivePending drops calls made during that time
     * instead of queueing duplicates.
     */
    private static final AtomicBoolean RECEIVING = new AtomicBoolean();
    private HistoryAutoTransfer() {}

    /**
     * Calls to send and sendPending are not deduplicated, but a repeated send of a finished
     * session stops early because sendNow returns once the session has ready_at.
     */
    static void send(Context c, String transferId, String targetId, Status status) { IO.execute(() -> sendSafely(c, transferId, targetId, status)); }
    static void sendPending(Context c, Status status) { IO.execute(() -> sendPendingSafely(c, status)); }
    static void receivePending(Context c, Status status) { if (RECEIVING.compareAndSet(false, true)) IO.execute(() -> receivePendingSafely(c, status)); }

    /**
     * Exceptions end here as a status message and are never rethrown, so one failed task does not
     * stop later queued tasks.
     */
    private static void sendSafely(Context c, String transferId, String targetId, Status status) {
        try { sendNow(c, transferId, targetId, status); }
        catch (Exception e) { if (status != null) status.update("Историю не удалось перенести: " + e.getMessage()); }
    }

    private static void sendPendingSafely(Context c, Status status) {
        try {
            E2eeManager.ensureReady(c);
            String source = E2eeStore.open(c).deviceId();
            JSONArray transfers = Api.call(c, "GET", "/e2ee/history-transfers?device_id=" + URLEncoder.encode(source, "UTF-8"), null).optJSONArray("transfers");
            if (transfers == null) return;
            for (int i = 0; i < transfers.length(); i++) {
                JSONObject t = transfers.getJSONObject(i);
                // Only unfinished sessions where this device is the source are pushed; an
                // exception in one aborts the rest of the loop.
                if (source.equals(t.optString("source_device_id")) && t.isNull("ready_at")) sendNow(c, t.getString("id"), t.getString("target_device_id"), status);
            }
        } catch (Exception e) { if (status != null) status.update("Ожидаем автоматический перенос: " + e.getMessage()); }
    }

    /**
     * The finally block clears the flag even after a failure, so a later receivePending can start
     * a new attempt.
     */
    private static void receivePendingSafely(Context c, Status status) {
        try { receiveNow(c, status); }
        catch (Exception e) { if (status != null) status.update("Ожидаем историю: " + e.getMessage()); }
        finally { RECEIVING.set(false); }
    }

    /**
     * Returns the first non-revoked device whose e2ee_device_id matches; a missing or revoked
     * device throws SecurityException, which aborts the whole transfer.
     */
    private static JSONObject findSecure(JSONArray devices, String signalId) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (signalId.equals(d.optString("e2ee_device_id")) && d.isNull("revoked_at")) return d;
        }
        throw new SecurityException("Ключ связанного устройства недоступен");
    }

    private static JSONArray collect(Context c, Status status) throws Exception {
        E2eeManager.ensureReady(c); SecureTransport.ensureReady(c);
        JSONArray out = new JSONArray();
        JSONArray threads = Api.call(c, "GET", "/chats", null).optJSONArray("threads");
        if (threads == null) return out;
        for (int ti = 0; ti < threads.length(); ti++) {
            JSONObject thread = threads.getJSONObject(ti);
            String threadId = thread.getString("id");
            String peer = thread.optString("name", "Диалог");
            // A beforeTime of 0 means the first, newest page. Later pages pass the created_at and
            // id of the previous page's next_before as the cursor.
            String beforeId = ""; long beforeTime = 0;
            boolean more = true;
            while (more) {
                // Example: after a page whose next_before is created_at 1700 and id m9, the next
                // request adds &before_at=1700&before_id=m9.
                String path = "/chats/" + threadId + "?limit=150&history_only=1" + (beforeTime > 0 ? "&before_at=" + beforeTime + "&before_id=" + URLEncoder.encode(beforeId, "UTF-8") : "");
                JSONObject page = Api.call(c, "GET", path, null);
                JSONArray messages = page.optJSONArray("messages");
                for (int mi = 0; messages != null && mi < messages.length(); mi++) {
                    JSONObject m = messages.getJSONObject(mi);
                    // Messages without a positive crypto_version are skipped and never sent.
                    int version = m.optInt("crypto_version"); if (version <= 0) continue;
                    String kind = m.optString("kind", "text"); String text;
                    try {
                        // Versions 1 and 4 go through E2eeManager, and 3 and anything above 4 go
                        // through SecureTransport with a context of chat, the thread id and the
                        // kind. Version 2 is skipped, and any decrypt failure skips just that
                        // message.
                        if (version == 1 || version == 4) text = E2eeManager.decryptForDisplay(c, m);
                        else if (version >= 3) text = SecureTransport.decryptText(c, m.optJSONArray("envelopes"), m.optString("user_id"), m.optString("sender_device_id"), "chat:" + threadId + ":" + ("text".equals(kind) ? "text" : kind));
                        else continue;
                    } catch (Exception ignored) { continue; }
                    // Decrypted texts that start with the lock or warning markers are left out of
                    // the archive.
                    if (text == null || text.startsWith("🔒") || text.startsWith("⚠️")) continue;
                    out.put(ChatPacket.historyRecord(m, text, peer, E2eeStore.open(c).cachedMessage(m.optString("id"))));
                    // The check runs after put, so it fires on the 5001st record and the whole
                    // transfer fails rather than being cut short.
                    if (out.length() > 5000) throw new IllegalStateException("История превышает 5000 сообщений; полный автоматический перенос пока недоступен");
                }
                JSONObject next = page.optJSONObject("next_before");
                // Paging stops when has_older is false, next_before is missing, or the cursor
                // lacks a positive created_at or a non-empty id. This prevents an endless loop on
                // a blank cursor.
                more = page.optBoolean("has_older") && next != null;
                if (more) { beforeTime = next.optLong("created_at"); beforeId = next.optString("id"); more = beforeTime > 0 && !beforeId.isEmpty(); }
            }
            if (status != null) status.update("Подготовлено " + out.length() + " сообщений · диалог " + (ti + 1) + " из " + threads.length());
        }
        return out;
    }

    /**
     * Steps run in a fixed order: check both devices, confirm the session, sync deletions, collect
     * history, build and encrypt the archive, then reset, upload and mark ready.
     */
    private static void sendNow(Context c, String transferId, String targetId, Status status) throws Exception {
        E2eeManager.ensureReady(c); SecureTransport.ensureReady(c);
        E2eeStore store = E2eeStore.open(c); String source = store.deviceId(); String user = store.owner();
        JSONArray devices = Api.call(c, "GET", "/secure/devices", null).getJSONArray("devices");
        JSONObject sourceDevice = findSecure(devices, source), targetDevice = findSecure(devices, targetId);
        JSONArray sessions = Api.call(c, "GET", "/e2ee/history-transfers?device_id=" + URLEncoder.encode(source, "UTF-8"), null).getJSONArray("transfers");
        boolean found = false;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            if (transferId.equals(s.optString("id"))) {
                // A session with this id that names other devices is treated as a security failure
                // rather than skipped.
                if (!source.equals(s.optString("source_device_id")) || !targetId.equals(s.optString("target_device_id"))) throw new SecurityException("Сеанс относится к другим устройствам");
                // An already-ready session returns without work, so repeated sends do not upload
                // twice.
                if (!s.isNull("ready_at")) return;
                found = true; break;
            }
        }
        if (!found) throw new IllegalStateException("Сеанс переноса больше не активен");

        // Sync chat deletions before reading local history.
        ChatDeletionSync.sync(c, true);
        JSONArray records = collect(c, status);
        // 24 random bytes become a 48-character lowercase hex password; for example, byte 0x0a
        // becomes "0a". The raw bytes are zeroed right after.
        byte[] secret = new byte[24]; new SecureRandom().nextBytes(secret);
        StringBuilder hex = new StringBuilder(48); for (byte b : secret) hex.append(String.format(Locale.US, "%02x", b & 0xff));
        Arrays.fill(secret, (byte) 0);
        char[] archivePassword = hex.toString().toCharArray();
        try {
            // The payload repeats the user, transfer and both device ids inside the encrypted
            // archive so the receiver can check them after decrypting.
            JSONObject payload = Api.obj("format", "mayak-history-transfer", "version", 1, "user_id", user, "created_at", System.currentTimeMillis(), "transfer_id", transferId, "source_device_id", source, "target_device_id", targetId, "messages", records);
            String archive = HistoryArchive.encrypt(archivePassword, payload);
            // Separate key context for the archive envelope.
            JSONObject target = new JSONObject(targetDevice.toString()).put("user_id", user);
            // The password is encrypted only for the target device under the context
            // history:<transferId>:key, and the receiver must use the same context.
            JSONObject keyEnvelope = SecureTransport.encryptForDevice(c, target, new String(archivePassword).getBytes(StandardCharsets.UTF_8), "history:" + transferId + ":key");
            JSONObject manifest = Api.obj("format", "mayak-history-auto", "version", 1, "transfer_id", transferId, "source_signal_device_id", source, "target_signal_device_id", targetId, "source_secure_device_id", sourceDevice.getString("device_id"), "target_secure_device_id", targetDevice.getString("device_id"), "key_envelope", keyEnvelope, "archive", archive);

            // Reset is posted before the upload and ready only after it succeeds, so a failed
            // upload never leaves the session marked ready.
            Api.call(c, "POST", "/e2ee/history-transfers/" + transferId + "/reset", Api.obj("device_id", source));
            HistoryRelay.upload(c, transferId, source, manifest.toString(), (done, total) -> { if (status != null) status.update("Шифрованная история: " + done + " из " + total + " блоков"); });
            Api.call(c, "POST", "/e2ee/history-transfers/" + transferId + "/ready", Api.obj("device_id", source));
            if (status != null) status.update("История зашифрована и передана новому устройству");
        } finally { Arrays.fill(archivePassword, '\0'); }
    }

    private static void receiveNow(Context c, Status status) throws Exception {
        E2eeManager.ensureReady(c); SecureTransport.ensureReady(c);
        String device = E2eeStore.open(c).deviceId(); String user = E2eeStore.open(c).owner();
        JSONArray sessions = Api.call(c, "GET", "/e2ee/history-transfers?device_id=" + URLEncoder.encode(device, "UTF-8"), null).getJSONArray("transfers");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            // Skips sessions aimed at other devices, sessions not yet ready, and sessions
            // reporting fewer than 2 blocks.
            if (!device.equals(s.optString("target_device_id")) || s.isNull("ready_at") || s.optInt("chunk_count") < 2) continue;
            String id = s.getString("id");
            String manifestJson = HistoryRelay.download(c, id, device, (done, total) -> { if (status != null) status.update("Получено " + done + " из " + total + " блоков"); });
            JSONObject manifest = new JSONObject(manifestJson);
            // The manifest must have the expected format and version and the same transfer id,
            // target device and source device as the server session before any key is used.
            if (!"mayak-history-auto".equals(manifest.optString("format")) || manifest.optInt("version") != 1 || !id.equals(manifest.optString("transfer_id")) || !device.equals(manifest.optString("target_signal_device_id")) || !s.optString("source_device_id").equals(manifest.optString("source_signal_device_id"))) throw new SecurityException("Архив не связан с сеансом подтверждения");
            JSONArray devices = Api.call(c, "GET", "/secure/devices", null).getJSONArray("devices");
            JSONObject sourceDevice = findSecure(devices, s.getString("source_device_id")), targetDevice = findSecure(devices, device);
            // The manifest's device IDs and sender key must match the registered devices.
            if (!sourceDevice.getString("device_id").equals(manifest.optString("source_secure_device_id")) || !targetDevice.getString("device_id").equals(manifest.optString("target_secure_device_id")) || !sourceDevice.getString("sign_public_key").equals(manifest.getJSONObject("key_envelope").optString("sender_sign_key"))) throw new SecurityException("Ключ отправителя истории не совпал с подтверждённым устройством");
            // The password is decrypted with the source's secure device id and the same history
            // key context the sender used.
            byte[] passwordBytes = SecureTransport.decryptFromDevice(c, manifest.getJSONObject("key_envelope"), user, sourceDevice.getString("device_id"), "history:" + id + ":key");
            char[] password = new String(passwordBytes, StandardCharsets.UTF_8).toCharArray(); Arrays.fill(passwordBytes, (byte) 0);
            try {
                JSONObject payload = HistoryArchive.decrypt(manifest.getString("archive"), password);
                // The decrypted payload is checked again against this user, this session and both
                // devices, so an archive re-labelled in the manifest is still rejected.
                if (!user.equals(payload.optString("user_id")) || !id.equals(payload.optString("transfer_id")) || !device.equals(payload.optString("target_device_id")) || !s.optString("source_device_id").equals(payload.optString("source_device_id"))) throw new SecurityException("Содержимое истории относится к другому устройству");
                JSONArray messages = payload.getJSONArray("messages");
                int imported = E2eeStore.open(c).importHistoryRecords(messages);
                // Deletion sync state is reset and run again after the import.
                ChatDeletionSync.resetAfterImport(c); ChatDeletionSync.sync(c, true);
                Api.call(c, "POST", "/e2ee/history-transfers/" + id + "/complete", Api.obj("device_id", device));
                // Complete is posted before the transient key for this transfer's context is
                // purged, and the password chars are zeroed in finally.
                SignalTransient.purge(c, "history:" + id + ":key");
                if (status != null) status.update("Защищённая история перенесена: " + imported + " сообщений");
            } finally { Arrays.fill(password, '\0'); }
        }
    }
}
