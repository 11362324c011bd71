/*
 * Runs the publisher and recipient sides of a group history transfer, advancing each call from the
 * phase already stored in E2eeStore so that an interrupted run resumes where it stopped. The
 * publisher path reads the "history-publish:" record, hands collecting, encrypting and uploading
 * to GroupHistorySource, notifies the recipient once uploaded, and leaves the commit to
 * GroupHistoryManager. The recipient path reads its record from the GroupHistoryRecipient bucket
 * and then re-posts a stored acknowledgement, acknowledges, or receives. Port supplies both the
 * HTTP Request and an Active guard that is checked around each step, so a profile, server or token
 * change raises an exception.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URLEncoder;

import org.json.JSONObject;

final class GroupHistoryActions {
    /**
     * Delivers a control message about a prepared history to one recipient device, receiving the
     * manifest document's expiry as expiresAt.
     */
    interface Notice {
        void send(JSONObject recipient, JSONObject payload, long expiresAt) throws Exception;
    }

    static JSONObject publisher(Context context, String operation, String owner, String base) throws Exception {
        return publisher(context, operation, owner, base, () -> {
        });
    }

    /**
     * Wires the real collaborators: Port for HTTP and profile checks, a Sessions callback that
     * sets up sessions through E2eeManager, and a Notice that queues through SignalControlClient.
     * Each callback checks the guard before and after its work.
     */
    static JSONObject publisher(Context context, String operation, String owner, String base,
                                DeviceRosterClient.Active active) throws Exception {
        Port port = new Port(context, owner, base, active);
        return publisher(context, operation, port, devices -> {
            // The guard is checked inside the global E2eeManager lock, so a profile change that
            // happens while waiting for the lock still aborts.
            synchronized (E2eeManager.LOCK) {
                port.active.check();
                // Only a single-device list is accepted, because the user id is taken from entry
                // 0. An empty list or a list of several devices is rejected.
                if (devices.length() != 1) throw GroupHistoryCodec.bad();
                E2eeManager.ensureSessions(context, port.store, devices.getJSONObject(0).getString("user_id"), devices);
                port.active.check();
            }
        }, (recipient, payload, expiresAt) -> {
            port.active.check();
            SignalControlClient.queueFor(context, recipient.getString("user_id"), recipient, payload, expiresAt, port.active);
            port.active.check();
        }, port.active);
    }

    /**
     * Stored phase selects the step. An empty record or "collecting" starts collection,
     * "collected"/"encrypting" encrypts, "ready"/"uploading" uploads, and "committing"/"committed"
     * completes. Any unknown phase is rejected.
     */
    static JSONObject publisher(Context context, String operation, GroupHistoryRecipient.Request request,
            GroupDistributionVault.Sessions ensure, Notice notify, DeviceRosterClient.Active active)
            throws Exception {
        active.check();
        E2eeStore store = E2eeStore.open(context);
        JSONObject state = store.groupState("history-publish:" + operation);
        String phase = state.optString("phase");
        JSONObject value;
        if (state.length() == 0 || "collecting".equals(phase)) {
            value = GroupHistorySource.collect(context, operation, request, active);
        } else if ("collected".equals(phase) || "encrypting".equals(phase)) {
            value = GroupHistorySource.prepare(context, operation, request, ensure, active);
        } else if ("ready".equals(phase) || "uploading".equals(phase)) {
            value = GroupHistorySource.upload(context, operation, request, active);
        } else if ("committing".equals(phase) || "committed".equals(phase)) {
            // GroupHistoryManager returns the stored result directly when the phase is already
            // "committed".
            return GroupHistoryManager.complete(context, operation, request, System::currentTimeMillis, active);
        } else if ("uploaded".equals(phase)) {
            // The manifest's own expiry is checked before anything is sent, so no notice goes out
            // for a lapsed preparation.
            JSONObject manifest = state.getJSONObject("manifest");
            JSONObject document = manifest.getJSONObject("document");
            long expiresAt = document.getLong("expires_at");
            if (expiresAt <= System.currentTimeMillis()) {
                throw new SecurityException("Срок подготовки истёк. Попросите новое приглашение.");
            }
            // This notice is sent again on every call made while the phase stays "uploaded", and
            // it carries the whole manifest.
            notify.send(document.getJSONObject("recipient"), Api.obj("version", 1,
                    "kind", "group-history-ready", "operation_id", document.getString("id"),
                    "payload", Api.obj("manifest", manifest)), expiresAt);
            active.check();
            JSONObject remote = request.get("/chat-groups/" + URLEncoder.encode(document.getString("group_id"),
                    "UTF-8") + "/history-prepare?id=" + document.getString("id")
                    + "&device_id=" + URLEncoder.encode(store.deviceId(), "UTF-8"));
            active.check();
            // Network calls can interleave with other writers. The stored record must still
            // serialize the same as when it was read, and the server must echo the same
            // preparation id and an identically serialized manifest.
            if (!state.toString().equals(store.groupState("history-publish:" + operation).toString())
                    || !document.getString("id").equals(remote.optString("id"))
                    || !manifest.toString().equals(remote.getJSONObject("manifest").toString())) {
                throw GroupHistoryCodec.bad();
            }
            // Server state "acknowledged" moves straight on to the commit, "ready" reports that
            // the recipient has not answered yet, and any other state is rejected.
            if ("acknowledged".equals(remote.optString("state"))) {
                return GroupHistoryManager.complete(context, operation, request, System::currentTimeMillis, active);
            }
            if (!"ready".equals(remote.optString("state"))) throw GroupHistoryCodec.bad();
            return Api.obj("invitation_id", operation, "phase", "awaiting-recipient",
                    "preparation_id", document.getString("id"));
        } else {
            throw GroupHistoryCodec.bad();
        }
        // Progress report for the collect, prepare and upload steps. prepared_pages counts the
        // pages array, or 0 without one. total_pages is page_count, or JSON null before a document
        // exists. For example, 3 pages and page_count 10 report 3 of 10.
        active.check();
        return Api.obj("invitation_id", operation, "phase", value.getString("phase"),
                "prepared_pages", value.optJSONArray("pages") == null ? 0 : value.getJSONArray("pages").length(),
                "total_pages", value.optJSONObject("document") == null
                        ? JSONObject.NULL : value.getJSONObject("document").getLong("page_count"));
    }

    static JSONObject recipient(Context context, String operation, String owner, String base) throws Exception {
        return recipient(context, operation, owner, base, () -> {
        });
    }

    static JSONObject recipient(Context context, String operation, String owner, String base,
                                DeviceRosterClient.Active active) throws Exception {
        Port port = new Port(context, owner, base, active);
        return recipient(context, operation, port, port.active);
    }

    /**
     * Recipient counterpart of publisher. With no live record, it returns a completed result or
     * "awaiting-history". A record holding an "ack" signature re-posts it. A "ready" record is
     * acknowledged. Otherwise the announcement or manifest is received.
     */
    static JSONObject recipient(Context context, String operation, GroupHistoryRecipient.Request request,
            DeviceRosterClient.Active active) throws Exception {
        active.check();
        E2eeStore store = E2eeStore.open(context);
        JSONObject records = GroupHistoryRecipient.bucket(store).getJSONObject("records");
        JSONObject record = records.optJSONObject(operation);
        if (record == null) {
            JSONObject completed = GroupHistoryRecipient.completed(store, operation);
            return completed != null ? completed : Api.obj("invitation_id", operation, "phase", "awaiting-history");
        }
        String phase = record.getString("phase");
        if (record.has("ack")) {
            JSONObject document = record.getJSONObject("manifest").getJSONObject("document");
            // The stored signature is posted again on each call in this state. The server must
            // answer ok with the same id, and the local record must serialize unchanged after the
            // request.
            JSONObject remote = request.post("/chat-groups/" + URLEncoder.encode(document.getString("group_id"),
                    "UTF-8") + "/history-ack", Api.obj("id", document.getString("id"),
                    "device_id", store.deviceId(), "signature", record.getString("ack")));
            active.check();
            if (!record.toString().equals(GroupHistoryRecipient.bucket(store).getJSONObject("records")
                    .getJSONObject(operation).toString()) || !Boolean.TRUE.equals(remote.opt("ok"))
                    || !document.getString("id").equals(remote.optString("id"))) {
                throw GroupHistoryCodec.bad();
            }
            // Server state "committed" lets the recipient finish. "acknowledged" means the commit
            // has not arrived yet, and any other state is rejected.
            if ("committed".equals(remote.optString("state"))) {
                return GroupHistoryRecipient.finish(context, operation, request, System::currentTimeMillis, active);
            }
            if (!"acknowledged".equals(remote.optString("state"))) {
                throw GroupHistoryCodec.bad();
            }
            return Api.obj("invitation_id", operation, "phase", "awaiting-confirmation");
        }
        GroupHistoryRecipient recipient = GroupHistoryRecipient.open(context, operation,
                request, System::currentTimeMillis, active);
        if ("ready".equals(phase)) {
            return recipient.acknowledge();
        }
        // An announcement takes precedence over a manifest. Either one supplies the document id
        // passed to receive.
        JSONObject input = record.optJSONObject("announcement");
        if (input == null) input = record.optJSONObject("manifest");
        if (input == null) return Api.obj("invitation_id", operation, "phase", "awaiting-history");
        return recipient.receive(input.getJSONObject("document").getString("id"), 1);
    }

    /**
     * Adapts Api.call to the Request interface and owns the profile guard that both entry points
     * thread through every step.
     */
    private static final class Port implements GroupHistoryRecipient.Request {
        final Context context;
        final E2eeStore store;
        final DeviceRosterClient.Active active;

        Port(Context context, String owner, String base, DeviceRosterClient.Active caller) throws Exception {
            caller.check();
            this.context = context;
            this.store = E2eeStore.open(context);
            // Token and realm are captured once, so that the guard can later detect a token or
            // profile change by comparing them with the live values.
            String token = Api.prefs(context).getString("token", "");
            String realm = ProfileScope.realm(context);
            // The guard runs the caller's check first. It then requires the owner, API base, realm
            // and token to equal the captured values, the store to still be current and group
            // trust to remain required, and finally local sending authority.
            this.active = () -> {
                caller.check();
                if (!owner.equals(store.owner()) || !base.equals(Api.base(context))
                        || !realm.equals(ProfileScope.realm(context))
                        || !token.equals(Api.prefs(context).getString("token", ""))
                        || !E2eeStore.current(context, store) || !GroupTrust.required(store)) {
                    throw new SecurityException("Профиль передачи истории изменился");
                }
                store.requireLocalSendingAuthority();
            };
            // Checking once here means no Port is built for a profile that already fails the
            // guard.
            this.active.check();
        }

        @Override
        public JSONObject get(String path) throws Exception {
            active.check();
            JSONObject value = Api.call(context, "GET", path, null);
            active.check();
            return value;
        }

        @Override
        public JSONObject post(String path, JSONObject payload) throws Exception {
            active.check();
            JSONObject value = Api.call(context, "POST", path, payload);
            active.check();
            return value;
        }
    }

    private GroupHistoryActions() {
    }
}
