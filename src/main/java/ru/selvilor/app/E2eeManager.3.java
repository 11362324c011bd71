package ru.selvilor.app;

import android.content.Context;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LOCK serializes pairing, roster publishing, roster reads and device setup across threads.
 */
final class E2eeManager {
    static final Object LOCK = new Object();

    static JSONObject resumeDeviceProvisioning(Context context) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            // A saved controller handoff must finish before pairing can resume.
            if (store.groupState("controller-handoff").length() > 0) {
                throw new SecurityException("Сначала завершите передачу основного устройства");
            }
            // Resuming requires the roster policy and a saved pairing intent.
            if (!rosterRequired(store) || store.groupState("pairing-approval").length() == 0) {
                throw new SecurityException("Нет сохранённой привязки устройства");
            }
            String accountToken = Api.prefs(context).getString("token", "");
            String server = Api.base(context);
            // The intent is held in a one-element array so that the Active check and replace()
            // share the latest saved intent. They compare it by its JSON string form.
            final JSONObject[] intentBox = {store.groupState("pairing-approval")};
            // The saved intent is bound to the server it was made for.
            if (!server.equals(intentBox[0].optString("server"))) {
                throw new SecurityException("Сохранённая привязка относится к другому серверу");
            }
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store)
                        || !accountToken.equals(Api.prefs(context).getString("token", ""))
                        || !server.equals(Api.base(context)))
                    throw new SecurityException("Защищённый профиль закрыт");
                // Beyond the profile, token and server checks, this fails if the saved pairing
                // intent differs from the last one seen or written here.
                if (!store.groupState("pairing-approval").toString()
                        .equals(intentBox[0].toString()))
                    throw new SecurityException("Сохранённая привязка изменилась");
            };
            active.check();
            JSONObject local = Api.obj("device_id", store.deviceId(), "signal_device_id",
                    store.signalDeviceId(), "identity_key",
                    b64(store.getIdentityKeyPair().getPublicKey().serialize()));
            return PairingApproval.resume(store.owner(), local, new PairingApproval.Store() {
                public JSONObject intent() { return store.groupState("pairing-approval"); }
                public void replace(JSONObject oldRecord, JSONObject replacement) throws Exception {
                    // The check runs both before and after the store write, so a profile, account
                    // or server switch during the write is detected.
                    active.check();
                    store.replacePairingIntent(oldRecord, replacement);
                    // Keeps a copy made from the JSON string, so later changes to the replacement
                    // object cannot alter the value the Active check compares against.
                    intentBox[0] = new JSONObject(replacement.toString());
                    active.check();
                }
                public JSONObject roster() {
                    return store.groupState("device-roster:" + store.owner());
                }
            }, (path, body) -> Api.call(context, "POST", path, body),
                    roster -> publishOwnRoster(context, roster), active,
                    System::currentTimeMillis);
        }
    }

    static JSONObject inspectDeviceProvisioning(Context context, String qr) throws Exception {
        JSONObject payload = PairingQr.parse(qr);
        ensureReady(context);
        JSONObject response = Api.call(context, "GET", "/e2ee/provisioning/"
                + payload.getString("session"), null);
        PairingQr.verify(E2eeStore.open(context).owner(), qr, response);
        String pending = response.optString("approval_payload");
        // The approval payload the server sent must match the one rebuilt from the verified
        // response exactly.
        if (!PairingQr.approvalPayload(response).equals(pending)) {
            throw new SecurityException("Сервер прислал неожиданный формат подтверждения. Привязка остановлена.");
        }
        return response;
    }

    static boolean isActivated(Context context) {
        String uid = Api.prefs(context).getString("user_id", "");
        // Active only when the stored owner is the current non-empty user and the active flag is
        // set.
        return !uid.isEmpty() && uid.equals(Api.prefs(context).getString("e2ee_v2_owner", "")) &&
                Api.prefs(context).getBoolean("e2ee_v2_active", false);
    }

    static boolean remoteReady(Context context, String uid) throws Exception {
        ensureReady(context);
        org.json.JSONArray devices = targets(context, uid);
        // A missing or empty device list means the user cannot receive yet.
        if (devices == null || devices.length() <= 0) return false;
        return true;
    }

    static org.json.JSONArray avatarTargets(Context context, String uid) throws Exception {
        return targets(context, uid);
    }

    static void encryptAvatarForDevices(E2eeStore store, String uid, org.json.JSONArray devices,
                                        byte[] rawAvatar, org.json.JSONArray sent) throws Exception {
        // New entries are appended after any existing ones. They must number exactly one per
        // device and are then paired with the devices by index.
        int firstSent = sent.length();
        encryptForDevices(store, uid, devices, rawAvatar, sent);
        if (sent.length() - firstSent != devices.length()) {
            throw new SecurityException("Неполный пакет устройств фото");
        }
        for (int index = 0; index < devices.length(); ++index) {
            JSONObject device = devices.getJSONObject(index);
            JSONObject item = sent.getJSONObject(firstSent + index);
            // Each appended entry must name the same user and device as its target at the same
            // position.
            if (!uid.equals(item.getString("user_id")) ||
                    !device.getString("device_id").equals(item.getString("device_id"))) {
                throw new SecurityException("Получатель фото изменился");
            }
            item.put("recipient_identity_key", device.getString("identity_key"))
                    .put("recipient_signal_device_id", device.getInt("signal_device_id"));
        }
    }

    static org.json.JSONArray targets(Context context, String uid) throws Exception {
        // Encoded in UTF-8 so that any uid is safe to put in the query string.
        String encodedUid = URLEncoder.encode(uid, "UTF-8");
        // With no roster policy, the server's device list is returned as is. optJSONArray gives
        // null when the list is absent.
        if (!rosterRequired(E2eeStore.open(context)))
            return Api.call(context, "GET", "/e2ee/targets?user_id="
                    + encodedUid, null).optJSONArray("devices");
        return verifiedTargets(context, uid);
    }

    private static org.json.JSONArray verifiedTargets(Context context, String uid)
            throws Exception {
        E2eeStore store = E2eeStore.open(context);
        String encodedUid = URLEncoder.encode(uid, "UTF-8");
        synchronized (LOCK) {
            String accountToken = Api.prefs(context).getString("token", "");
            String server = Api.base(context);
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store)
                        || !accountToken.equals(Api.prefs(context).getString("token", ""))
                        || !server.equals(Api.base(context)))
                    throw new SecurityException("Защищённый профиль закрыт");
            };
            active.check();
        // The user's own roster cannot be refreshed while a controller handoff is saved.
        if (uid.equals(store.owner()) && store.groupState("controller-handoff").length() > 0) {
            throw new SecurityException("Завершите передачу основного устройства перед обновлением собственного состава");
        }
        JSONObject rosterRecord = store.groupState("device-roster:" + uid);
        JSONObject anchor = rosterRecord.optJSONObject("anchor");
        // An anchor stored locally beforehand is required. The server response alone is never
        // enough to start trust.
        if (anchor == null) {
            throw new SecurityException("Сначала независимо подтвердите ключ основного устройства собеседника и его состав устройств");
        }
        JSONObject response = Api.call(context, "GET", "/e2ee/targets?user_id=" + encodedUid, null);
        // Rechecked after the network call, because the profile, token or server may have changed
        // while waiting.
        active.check();
        DeviceRosterClient.Result result = DeviceRosterClient.read(uid,
                response.getJSONArray("devices"), response.getJSONObject("roster_head"),
                rosterRecord.optJSONObject("state"), anchor,
                path -> Api.call(context, "GET", path, null),
                (state, head) -> {
                    active.check();
                    // A null head is stored as an empty hash.
                    store.commitRoster(uid, head == null ? "" : head.getString("hash"), anchor, state);
                }, active, System::currentTimeMillis);
        // Runs after every successful read, including reads that commit a new state.
        store.checkRosterRoots(uid, result.state);
        return result.devices;
        }
    }

    private static boolean rosterRequired(E2eeStore store) {
        // optInt returns 0 for a missing key, so without a stored policy record no roster is
        // required.
        return store.groupState("device-roster-policy").optInt("version") == 1;
    }

    private static JSONObject localRosterDevice(E2eeStore store) throws Exception {
        return Api.obj("device_id", store.deviceId(), "signal_device_id", store.signalDeviceId(),
                "identity_key", b64(store.getIdentityKeyPair().getPublicKey().serialize()));
    }

    static JSONObject deviceSetup(Context context, String action, JSONObject request) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            String owner = store.owner();
            String server = Api.base(context);
            String accountToken = Api.prefs(context).getString("token", "");
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store) || !server.equals(Api.base(context))
                        || !accountToken.equals(Api.prefs(context).getString("token", "")))
                    throw new SecurityException("Защищённый профиль закрыт");
            };
            active.check();
            JSONObject local = localRosterDevice(store);
            JSONObject roster = store.groupState("device-roster:" + owner);
            JSONObject record = store.groupState("device-setup");
            // Review returns before the review-token check and the saved-operation checks. It
            // writes nothing.
            if ("review".equals(action)) {
                return DeviceSetup.review(server, owner, local, roster, record, System.currentTimeMillis());
            }
            DeviceSetup.requireReview(server, owner, local, roster, record, request,
                    System.currentTimeMillis());
            // Setup is refused while any handoff, pairing or root-recovery operation is saved.
            if (store.groupState("controller-handoff").length() > 0
                    || store.groupState("pairing-approval").length() > 0
                    || store.groupState("root-recovery-intent").length() > 0) {
                throw new SecurityException("Сначала завершите сохранённую операцию устройства");
            }
            if ("primary".equals(action)) {
                JSONObject next = DeviceSetup.choosePrimary(server, owner, local, roster,
                        record, request, System.currentTimeMillis());
                active.check();
                store.replaceDeviceSetup(record, roster, next);
                ensureReady(context, false);
                maintainOwnRosterReady(context, store, true);
            } else if ("activate".equals(action)) {
                ensureReady(context, false);
                // Activation verifies the user's own roster. Re-entering LOCK here is allowed
                // because Java monitors are reentrant.
                verifiedTargets(context, owner);
            } else {
                throw new SecurityException("Неизвестное действие настройки");
            }
            active.check();
            JSONObject currentRoster = store.groupState("device-roster:" + owner);
            // device-setup is read again because the primary branch has replaced it.
            store.activateDeviceSetup(server, store.groupState("device-setup"),
                    currentRoster, System.currentTimeMillis());
            active.check();
            return DeviceSetup.review(server, owner, localRosterDevice(store),
                    currentRoster, store.groupState("device-setup"), System.currentTimeMillis());
        }
    }

    static boolean controllerHandoffEnabled(Context context) throws Exception {
        synchronized (LOCK) { return rosterRequired(E2eeStore.open(context)); }
    }

    static JSONObject publishOwnRoster(Context context, JSONObject desired) throws Exception {
        synchronized (LOCK) {
            ensureReady(context, false);
            return publishOwnRosterReady(context, desired);
        }
    }

    private static JSONObject publishOwnRosterReady(Context context, JSONObject desired)
            throws Exception {
        // By default a controller handoff is not allowed.
        return publishOwnRosterReady(context, desired, false);
    }

    private static JSONObject publishOwnRosterReady(Context context, JSONObject desired,
                                                    boolean allowControllerHandoff)
            throws Exception {
        synchronized (LOCK) {
            final JSONObject[] currentBox = new JSONObject[1];
            E2eeStore store = E2eeStore.open(context);
            String owner = store.owner();
            String rosterKey = "device-roster:" + owner;
            String accountToken = Api.prefs(context).getString("token", "");
            String server = Api.base(context);
            currentBox[0] = store.groupState(rosterKey);
            // An alias of currentBox that the lambdas below capture.
            final JSONObject[] currentHolder = currentBox;
            // Without explicit permission, a controller handoff is refused in three cases: a saved
            // handoff exists, the requested kind is handoff, or the pending operation's kind is
            // handoff.
            if (!allowControllerHandoff && (store.groupState("controller-handoff").length() > 0 ||
                    "handoff".equals(desired.optString("kind")) ||
                    "handoff".equals(currentHolder[0].optJSONObject("pending") == null
                            ? "" : currentHolder[0].getJSONObject("pending")
                            .getJSONObject("operation").optString("kind")))) {
                throw new SecurityException("Передача основного устройства требует сохранённого согласия обоих устройств");
            }
            // With permission, both the roster policy and a saved handoff must exist.
            if (allowControllerHandoff
                    && (!rosterRequired(store) || store.groupState("controller-handoff").length() == 0)) {
                throw new SecurityException("Нет сохранённой передачи основного устройства");
            }
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store)
                        || !accountToken.equals(Api.prefs(context).getString("token", ""))
                        || !server.equals(Api.base(context)))
                    throw new SecurityException("Защищённый профиль закрыт");
                // Compares the stored roster record with the last one this call saw or wrote. A
                // write to it from anywhere else aborts the publish with an error.
                if (!store.groupState(rosterKey).toString().equals(currentHolder[0].toString()))
                    throw new SecurityException("Локальный корень или операция изменились");
            };
            active.check();
            JSONObject local = Api.obj("device_id", store.deviceId(), "signal_device_id",
                    store.signalDeviceId(), "identity_key",
                    b64(store.getIdentityKeyPair().getPublicKey().serialize()));
            // Initialization, whether requested now or already pending, must pass the device-setup
            // checks first.
            if ("initialize".equals(desired.optString("kind"))
                    || "initialize".equals(currentHolder[0].optJSONObject("pending") == null
                            ? "" : currentHolder[0].getJSONObject("pending")
                            .getJSONObject("operation").optString("kind"))) {
                DeviceSetup.requireInitialization(server, owner, local, currentHolder[0],
                        store.groupState("device-setup"));
            }
            return DeviceRosterPublisher.publish(owner, local, currentHolder[0], desired,
                    (path, body) -> Api.call(context, "POST", path, body),
                    signingInput -> {
                        active.check();
                        // The message bytes and raw signature are zeroed after encoding. The
                        // returned Base64 string is not.
                        byte[] messageBytes = signingInput.getBytes(StandardCharsets.UTF_8);
                        byte[] signature = null;
                        try {
                            signature = store.getIdentityKeyPair().getPrivateKey()
                                    .calculateSignature(messageBytes);
                            return b64(signature);
                        } finally {
                            Arrays.fill(messageBytes, (byte) 0);
                            if (signature != null) Arrays.fill(signature, (byte) 0);
                        }
                    },
                    (pending, signingInput) -> {
                        active.check();
                        JSONObject updated = new JSONObject(currentHolder[0].toString()).put(
                                "anchor", pending.getJSONObject("anchor")).put("pending", pending);
                        store.replaceRosterRecord(owner, currentHolder[0], updated);
                        // Advances the expected record to the one just written, so the next Active
                        // check accepts this write.
                        currentHolder[0] = updated;
                        active.check();
                    },
                    (state, pending, targets) -> {
                        active.check();
                        // The commit must carry exactly the pending operation stored here,
                        // compared as JSON strings.
                        if (!currentHolder[0].getJSONObject("pending").toString()
                                .equals(pending.toString())) {
                            throw new SecurityException("Сохранённая операция изменилась");
                        }
                        JSONObject updated = new JSONObject(currentHolder[0].toString())
                                .put("anchor", pending.getJSONObject("anchor"))
                                .put("state", state);
                        // Once the state is committed, the pending operation is dropped and the
                        // anchor is kept.
                        updated.remove("pending");
                        store.replaceRosterRecord(owner, currentHolder[0], updated);
                        currentHolder[0] = updated;
                        active.check();
                    },
                    active, System::currentTimeMillis);
        }
    }

    static JSONObject maintainOwnRoster(Context context, boolean allowControllerHandoff)
            throws Exception {
        synchronized (LOCK) {
            ensureReady(context, false);
            return maintainOwnRosterReady(context, E2eeStore.open(context),
                    allowControllerHandoff);
        }
    }

}
