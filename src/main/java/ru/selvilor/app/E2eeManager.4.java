package ru.selvilor.app;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared monitor that serializes roster, handoff and verification work in this class, so that one
 * stored roster record is never rewritten by two operations at once.
 */
final class E2eeManager {
    static final Object LOCK = new Object();

    private static JSONObject maintainOwnRosterReady(Context context, E2eeStore store, boolean force) throws Exception {
        String token = Api.prefs(context).getString("token", "");
        String base = Api.base(context);
        String userId = store.owner();
        DeviceRosterClient.Active active = () -> {
            // The token and server captured at entry must still be current at every check, so a
            // logout, account switch or server change in the middle of the run aborts it.
            if (!E2eeStore.current(context, store) ||
                    !token.equals(Api.prefs(context).getString("token", "")) ||
                    !base.equals(Api.base(context))) throw new SecurityException("Защищённый профиль закрыт");
        };
        active.check();
        // A stored controller-handoff intent stops routine roster maintenance until the handoff is
        // finished or cancelled; nothing is published in that case.
        if (store.groupState("controller-handoff").length() > 0) {
            return Api.obj("status", "action-required", "reason", "controller-handoff", "publications", 0);
        }
        return DeviceRosterLifecycle.maintain(
                userId,
                Api.obj("device_id", store.deviceId(),
                        "signal_device_id", store.signalDeviceId(),
                        "identity_key", b64(store.getIdentityKeyPair()
                                .getPublicKey().serialize())),
                force,
                () -> store.groupState("device-roster:" + userId),
                publication -> publishOwnRosterReady(context, publication),
                active,
                () -> System.currentTimeMillis());
    }

    /** Выполняет шаги передачи управления своим составом устройств. */
    static JSONObject controllerHandoff(Context context, String action, JSONObject payload) throws Exception {
        // The payload is copied through its text form, so later changes by the caller do not reach
        // the flow. A null payload becomes an empty object, so actions that need "target",
        // "proposal" or "entry" then fail with a JSON exception.
        JSONObject input = payload == null ? new JSONObject() : new JSONObject(payload.toString());
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            if (!rosterRequired(store)) throw new SecurityException("Сначала завершите переход на подписанный состав устройств");
            String owner = store.owner();
            String token = Api.prefs(context).getString("token", "");
            String base = Api.base(context);
            DeviceRosterClient.Active active = () -> {
                // Смена профиля, аккаунта или незавершённая привязка прерывают передачу.
                if (!E2eeStore.current(context, store) ||
                        !token.equals(Api.prefs(context).getString("token", "")) ||
                        !base.equals(Api.base(context))) throw new SecurityException("Защищённый профиль закрыт");
                // A saved pairing approval blocks every handoff step, not only the first, because
                // this check runs before and after each signature and each store write.
                if (store.groupState("pairing-approval").length() > 0) throw new SecurityException(
                        "Сначала завершите сохранённую привязку устройства");
            };
            active.check();
            JSONObject local = Api.obj(
                    "device_id", store.deviceId(),
                    "signal_device_id", store.signalDeviceId(),
                    "identity_key", b64(store.getIdentityKeyPair().getPublicKey().serialize()));
            // The active check runs both before and after signing, so a signature made while the
            // profile was closing is never returned.
            ControllerHandoff.Sign signer = unsigned -> {
                active.check();
                byte[] message = unsigned.getBytes(StandardCharsets.UTF_8);
                byte[] signature = null;
                try {
                    signature = store.getIdentityKeyPair().getPrivateKey().calculateSignature(message);
                    active.check();
                    return b64(signature);
                } finally {
                    // The message and signature bytes are zeroed on both success and failure; the
                    // Base64 text is built before this runs.
                    Arrays.fill(message, (byte) 0);
                    if (signature != null) Arrays.fill(signature, (byte) 0);
                }
            };
            ControllerHandoffFlow flow = new ControllerHandoffFlow(owner, base, local,
                    new ControllerHandoffFlow.Store() {
                        @Override
                        public JSONObject intent() { return store.groupState("controller-handoff"); }
                        @Override
                        public JSONObject record() { return store.groupState("device-roster:" + owner); }
                        @Override
                        public void replaceIntent(JSONObject expected, JSONObject value) throws Exception {
                            // Every intent or record replacement is checked on both sides, so a
                            // write that overlaps a profile or account change is reported as a
                            // failure.
                            active.check();
                            store.replaceControllerIntent(expected, value);
                            active.check();
                        }
                        @Override
                        public void replaceRecord(JSONObject expected, JSONObject value) throws Exception {
                            active.check();
                            store.replaceRosterRecord(owner, expected, value);
                            active.check();
                        }
                    }, signer,
                    roster -> publishOwnRosterReady(context, roster, true),
                    active, () -> System.currentTimeMillis());
            switch (action) {
                case "status": return flow.status();
                // If the caller gives no nonce, a random UUID is used, so each begin gets its own
                // nonce.
                case "begin": return flow.begin(input.getString("target"),
                        input.has("nonce") ? input.getString("nonce") : UUID.randomUUID().toString());
                case "approve": return flow.approve(input.getJSONObject("proposal"));
                case "inspect": return ControllerHandoff.inspect(owner, base, local,
                        store.groupState("device-roster:" + owner),
                        input.getJSONObject("proposal"), active, () -> System.currentTimeMillis());
                case "apply": return flow.apply(input.getJSONObject("entry"));
                // Finish accepts a missing reply and passes null to the flow.
                case "finish": return flow.finish(input.has("reply") ? input.getJSONObject("reply") : null);
                case "cancel": return flow.cancel();
                default: throw new SecurityException("Неизвестное действие передачи управления");
            }
        }
    }

    /** Отзывает устройство через новый подписанный состав или прямым запросом к серверу. */
    static JSONObject revokeRegisteredDevice(Context context,
                                             String blindDeviceId) throws Exception {
        E2eeStore store = E2eeStore.open(context);
        // Once the signed roster is required, revocation is published as a new roster entry; the
        // direct server call is used only before that switch.
        if (rosterRequired(store)) {
            return publishOwnRoster(context, Api.obj(
                    "kind", "revoke", "device_id", blindDeviceId));
        }
        return Api.call(context, "POST", "/e2ee/devices/revoke",
                Api.obj("device_id", blindDeviceId));
    }

    /**
     * Готовит код проверки своего состава; доступно только действующему
     * основному устройству без незавершённых изменений.
     */
    static JSONObject ownRosterVerification(Context context) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            JSONObject record = store.groupState("device-roster:" + store.owner());
            JSONObject state = record.optJSONObject("state");
            // No stored state means there is nothing to verify yet, and the caller gets null
            // instead of an error.
            if (state == null) return null;
            // The code is refused if a change is pending, the state has expired (expires_at at or
            // before now), or this device is not the recorded controller.
            if (record.optJSONObject("pending") != null ||
                    state.getLong("expires_at") <= System.currentTimeMillis()
                    || !store.deviceId().equals(state.getString("controller_device_id"))) {
                throw new SecurityException(
                        "Код состава нужно открыть на действующем основном устройстве после синхронизации");
            }
            // The stored roster must still list this device with the same identity key before a
            // code is produced from it.
            DeviceRoster.requireMembers(state, new JSONArray().put(Api.obj(
                    "device_id", store.deviceId(),
                    "signal_device_id", store.signalDeviceId(),
                    "identity_key", b64(store.getIdentityKeyPair()
                            .getPublicKey().serialize()))), System.currentTimeMillis());
            return RosterVerification.create(
                    store.owner(), record.getJSONObject("anchor"), state);
        }
    }

    static JSONObject acceptRosterVerification(Context context, String userId,
            String expectedUserDigest, String remoteDigest) throws Exception {
        synchronized (LOCK) {
            // This one-slot array is the snapshot the guard compares against. It is updated after
            // each write made here, so this operation's own writes do not trip the guard, while
            // any other writer does.
            final JSONObject[] current = new JSONObject[1];
            E2eeStore store = E2eeStore.open(context);
            String kind = "device-roster:" + userId;
            String token = Api.prefs(context).getString("token", "");
            String base = Api.base(context);
            current[0] = store.groupState(kind);
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store) ||
                        !token.equals(Api.prefs(context)
                                .getString("token", "")) ||
                        !base.equals(Api.base(context))) {
                    throw new SecurityException("Защищённый профиль закрыт");
                }
                // Запись состава не должна меняться в обход этой операции.
                if (!store.groupState(kind).toString()
                                .equals(current[0].toString())) {
                    throw new SecurityException(
                            "Локальный корень или операция изменились");
                }
            };
            active.check();
            JSONObject checked = RosterVerification.check(
                    userId, expectedUserDigest, remoteDigest);
            JSONObject anchor = checked.getJSONObject("anchor");
            JSONObject state = current[0].optJSONObject("state");
            JSONObject previous = current[0].optJSONObject("anchor");
            if (current[0].optJSONObject("pending") != null) {
                throw new SecurityException(
                        "Сначала завершите изменение своего состава");
            }
            // With no earlier anchor, the checked anchor is accepted as the first root. Otherwise
            // all four fields must match exactly; a missing field throws.
            if (previous != null) {
                for (String field : new String[] {
                        "user_id", "device_id", "signal_device_id",
                        "identity_key" }) {
                    if (!previous.get(field).equals(anchor.get(field))) {
                        throw new SecurityException(
                                "Корень изменился. Требуется отдельное подтверждение "
                                        + "восстановления аккаунта");
                    }
                }
            }
            JSONObject head = checked.getJSONObject("head");
            DeviceRosterClient.Result loaded = DeviceRosterClient.read(
                    userId, null, head, state, anchor,
                    (path) -> Api.call(context, "GET", path, null),
                    (verified, additions) -> {
                        active.check();
                        JSONObject replacement = Api.obj("anchor", anchor, "state", verified);
                        // The replacement is conditional on the last known record, and the
                        // snapshot then moves forward for the next check.
                        store.replaceRosterRecord(userId, current[0], replacement);
                        current[0] = replacement;
                        active.check();
                    },
                    active, () -> System.currentTimeMillis());
            active.check();
            // Root consistency is checked again after the read, against the state that was finally
            // loaded.
            store.checkRosterRoots(userId, loaded.state);
            return loaded.state;
        }
    }

    /**
     * Сбрасывает корень состава чужого аккаунта. Без checkpoint возвращает
     * обзор; с ним проверяет цепочку состава и заменяет сохранённый корень.
     */
    static JSONObject peerRootReset(Context context, String userId,
            String pin, String acknowledgement, JSONObject checkpoint) throws Exception {
        synchronized (LOCK) {
            E2eeStore store = E2eeStore.open(context);
            // Resets apply only to other accounts and only once the signed roster is in use.
            if (!rosterRequired(store) || userId.equals(store.owner())) {
                throw new SecurityException("Сначала включите подписанный состав. "
                        + "Для своего аккаунта используйте восстановление устройства");
            }
            final String server = Api.base(context);
            final String accountToken = Api.prefs(context).getString("token", "");
            // The stored record and retired roots are captured once. The guard fails if either one
            // changes, and the final replace uses them as the expected values.
            final JSONObject capturedRecord =
                    store.groupState("device-roster:" + userId);
            final JSONArray capturedRetired = store.retiredRoots(userId);
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(context, store) ||
                        !server.equals(Api.base(context)) ||
                        !accountToken.equals(Api.prefs(context)
                                .getString("token", "")) ||
                        !capturedRecord.toString().equals(
                                store.groupState("device-roster:" + userId)
                                        .toString()) ||
                        !capturedRetired.toString().equals(
                                store.retiredRoots(userId).toString())) {
                    throw new SecurityException(
                            "Аккаунт или прежний корень изменились");
                }
            };
            active.check();
            JSONObject reset = Api.obj(
                    "server", server,
                    "owner", store.owner(),
                    "local", localRosterDevice(store),
                    "peer", userId,
                    "record", capturedRecord,
                    "retired", capturedRetired,
                    "token", pin,
                    "compared", acknowledgement,
                    "now", System.currentTimeMillis());
            // Without a checkpoint, only a review is returned and nothing is stored.
            if (checkpoint == null) return PeerRootReset.review(reset);
            JSONObject verified = PeerRootReset.require(reset, checkpoint);
            JSONObject expected = verified.getJSONObject("checkpoint");
            JSONObject anchor = expected.getJSONObject("anchor");
            JSONObject head = expected.getJSONObject("head");
            JSONObject loaded = DeviceRosterClient.read(
                    userId, null, head, null, anchor,
                    (path) -> Api.call(context, "GET", path, null),
                    (state, additions) -> {
                        active.check();
                        // Retired roots are rejected for every intermediate state and again for
                        // the final state, before the peer root is replaced.
                        PeerRootReset.rejectRetired(state, verified.getJSONArray("retired"));
                    },
                    active, () -> System.currentTimeMillis()).state;
            active.check();
            PeerRootReset.rejectRetired(loaded, verified.getJSONArray("retired"));
            store.replacePeerRoot(userId, capturedRecord, capturedRetired,
                    anchor, loaded, System.currentTimeMillis());
            return Api.obj("ok", true, "state", loaded);
        }
    }
}
