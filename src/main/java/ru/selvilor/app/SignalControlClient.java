/*
 * Queues, sends and receives encrypted control events (group invitations, consents and
 * history-ready notices) and keeps the outgoing queue as one JSON group-state record. Each entry
 * point holds E2eeManager.LOCK, builds a SignalControlDelivery.Port tied to the current token,
 * realm and device identity, and passes it to SignalControlDelivery's enqueue, flush, receive or
 * purge. The port re-checks that snapshot around store writes, peer verification and server calls,
 * so a logout or profile switch partway through ends the operation with a SecurityException.
 * queueFor takes the recipient's devices from the server audience before enqueueing, and sync
 * routes each received body by its kind.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignalControlClient {
    /**
     * Group-state key of the outgoing control queue; read, replace and sweep all use it, so
     * renaming it leaves entries already queued under the old key unread.
     */
    private static final String RECORD = "control-delivery-v1";

    private SignalControlClient() {
    }

    /**
     * Delivery counts as on only with a store, GroupTrust requiring it and a capability record
     * whose version is exactly 1; an empty record gives optInt 0, which counts as off.
     */
    private static boolean enabled(E2eeStore store) {
        return store != null && GroupTrust.required(store)
                && store.groupState("control-relay-capability").optInt("version") == 1;
    }

    /**
     * Captures token, realm and identities once; later port calls compare the live profile against
     * this capture. Throws before building anything when delivery is off.
     */
    private static SignalControlDelivery.Port port(Context context) throws Exception {
        Context app = context.getApplicationContext();
        E2eeStore store = E2eeStore.open(app);
        if (!enabled(store)) {
            throw new SecurityException("Защищённая доставка приглашений ещё не включена");
        }
        // A missing token is kept as "", and active() then rejects it, so the port can be built
        // for a logged-out profile but none of its guarded calls will pass.
        String token = Api.prefs(app).getString("token", "");
        String realm = ProfileScope.realm(app);
        JSONObject local = SecureTransport.controlIdentity(app);
        JSONObject scope = Api.obj(
                "realm", realm + "/api/v1",
                "user", store.owner(),
                "secure_device_id", local.getString("device_id"),
                "e2ee_device_id", store.deviceId(),
                "signal_device_id", store.signalDeviceId(),
                "identity_key", Base64.getEncoder().encodeToString(
                        store.getIdentityKeyPair().getPublicKey().serialize()));
        return new SignalControlDelivery.Port() {
            @Override
            public long now() {
                return System.currentTimeMillis();
            }

            @Override
            public JSONObject scope() throws Exception {
                // Hands out a fresh object parsed from the captured scope's text, so a caller's
                // edits cannot change the identity that active() compares against.
                return new JSONObject(scope.toString());
            }

            @Override
            public void active() throws Exception {
                // Fails on an empty or changed token, a changed realm, a store that is no longer
                // current, disabled delivery, or any changed device id or identity key; for
                // example, if signal_device_id moves from 3 to 4, every guarded call throws.
                if (token.isEmpty() || !token.equals(Api.prefs(app).getString("token", ""))
                        || !realm.equals(ProfileScope.realm(app))
                        || !E2eeStore.current(app, store) || !enabled(store)
                        || !scope.getString("e2ee_device_id").equals(store.deviceId())
                        || scope.getInt("signal_device_id") != store.signalDeviceId()
                        || !scope.getString("identity_key").equals(Base64.getEncoder().encodeToString(
                                store.getIdentityKeyPair().getPublicKey().serialize()))) {
                    throw new SecurityException("Защищённый профиль закрыт");
                }
                // With an unchanged profile, the store can still refuse sending authority on its
                // own terms.
                store.requireLocalSendingAuthority();
            }

            @Override
            public JSONObject read() {
                return store.groupState(RECORD);
            }

            @Override
            public void replace(JSONObject expected, JSONObject updated) throws Exception {
                active();
                JSONObject current = store.groupState(RECORD);
                // Compare-and-swap by serialized text: the stored record must match expected
                // exactly, except that an empty record accepts any expected value, which lets the
                // first write go through.
                if (current.length() > 0 && !current.toString().equals(expected.toString())) {
                    throw new SecurityException("Служебная очередь изменилась");
                }
                try {
                    store.saveGroupState(RECORD, updated);
                } catch (RuntimeException e) {
                    // Only a RuntimeException from the save invalidates the store before it is
                    // rethrown.
                    E2eeStore.invalidate(store);
                    throw e;
                }
                // Checked again after the write, so a profile change during the save still
                // surfaces to the caller, even though the record has already been written.
                active();
            }

            @Override
            public void verifyPeer(JSONObject peer) throws Exception {
                // Binding verification sits between two activity checks so a profile change during
                // it is caught.
                active();
                E2eeManager.verifySecureBinding(app, peer);
                active();
            }

            @Override
            public JSONObject encrypt(JSONObject peer, byte[] pad, long expires) throws Exception {
                // Neither encrypt nor deliver calls active(); both use the captured local identity
                // and the same "control:event:v1" label.
                return SignalTransient.encryptUntil(
                        app, local, peer, pad, "control:event:v1", expires);
            }

            @Override
            public void deliver(JSONObject envelope, SignalControlDelivery.BodyReceiver receiver) throws Exception {
                JSONObject payload = envelope.getJSONObject("envelope");
                // The wrapper holds the encrypted payload under "envelope" beside the sender ids;
                // each decrypted body goes to receiver.persist.
                SignalTransient.deliver(
                        app, local, payload, envelope.getString("sender_user_id"),
                        envelope.getString("sender_device_id"), "control:event:v1", receiver::persist);
            }

            @Override
            public JSONObject request(String method, String path, JSONObject body) throws Exception {
                // Activity checks on both sides of the server call keep a response from one
                // profile from being returned after a switch.
                active();
                JSONObject response = Api.call(app, method, path, body);
                active();
                return response;
            }
        };
    }

    /**
     * Enqueues one event for a target the caller already holds, after the secure transport is made
     * ready.
     */
    static JSONObject queue(
            Context context,
            JSONObject target,
            JSONObject event,
            long expires
    ) throws Exception {
        JSONObject result;
        synchronized (E2eeManager.LOCK) {
            SecureTransport.ensureReady(context);
            result = SignalControlDelivery.enqueue(port(context), target, event, expires);
        }
        // Runs after the synchronized block, so outgoing work starts without this method holding
        // the lock.
        OutgoingWork.flush(context);
        return result;
    }

    static int queueFor(
            Context context,
            String expectedUser,
            JSONObject offer,
            JSONObject event,
            long expires
    ) throws Exception {
        // Same as the full overload, with a caller check that always passes.
        return queueFor(context, expectedUser, offer, event, expires, () -> {
            // No caller-owned lifecycle.
        });
    }

    /**
     * Sends one event to each matching device of expectedUser and returns how many were enqueued,
     * from 1 to 32; failures throw SecurityException.
     */
    static int queueFor(
            Context context,
            String expectedUser,
            JSONObject offer,
            JSONObject event,
            long expires,
            DeviceRosterClient.Active caller
    ) throws Exception {
        synchronized (E2eeManager.LOCK) {
            caller.check();
            E2eeStore store = E2eeStore.open(context);
            String token = Api.prefs(context).getString("token", "");
            String realm = ProfileScope.realm(context);
            // Joins the caller's lifecycle check with checks on token, realm, store and delivery
            // state; it runs after every step that touches the network or the store.
            DeviceRosterClient.Active active = () -> {
                caller.check();
                if (!token.equals(Api.prefs(context).getString("token", ""))
                        || !realm.equals(ProfileScope.realm(context))
                        || !E2eeStore.current(context, store)
                        || !enabled(store)) {
                    throw new SecurityException("Профиль служебного события изменился");
                }
                store.requireLocalSendingAuthority();
            };
            active.check();
            // Sending a control event to the local user's own account is refused.
            if (store.owner().equals(expectedUser)) {
                throw new SecurityException("Неверный получатель служебного события");
            }
            JSONObject control = SignalControlDelivery.event(event);
            // A text copy of the offer; null means no device filter beyond user and protocol.
            JSONObject expected = offer == null ? null : new JSONObject(offer.toString());
            // The event has to pass against the local user id, device ids and identity key before
            // any device lookup.
            GroupOfferSender.requireEvent(control, Api.obj(
                    "user_id", store.owner(),
                    "device_id", store.deviceId(),
                    "signal_device_id", store.signalDeviceId(),
                    "identity_key", Base64.getEncoder().encodeToString(
                            store.getIdentityKeyPair().getPublicKey().serialize())));
            SecureTransport.ensureReady(context);
            active.check();
            SignalControlDelivery.Port transport = port(context);
            active.check();
            // The return value is unused; the roster snapshot taken next is compared again before
            // every enqueue.
            E2eeManager.targets(context, expectedUser);
            active.check();
            String rosterBefore = store.groupState("device-roster:" + expectedUser).toString();

            // Candidate devices of the recipient as listed by the server.
            JSONArray devices = Api.call(
                    context,
                    "GET",
                    "/secure/audience?scope=user&id="
                            + URLEncoder.encode(expectedUser, "UTF-8"),
                    null)
                    .getJSONArray("devices");
            active.check();
            // The server list is capped at 256 entries before any filtering.
            if (devices.length() > 256) {
                throw new SecurityException("Слишком большая аудитория служебного события");
            }
            Set<String> seen = new HashSet<>();
            int accepted = 0;
            for (int i = 0; i < devices.length(); i++) {
                JSONObject candidate = devices.getJSONObject(i);
                // Skips devices of another user, devices without secure protocol 2 and, when an
                // offer is given, any device whose e2ee id, Signal id or key differs; an offer
                // with signal_device_id 2 skips a candidate with 5.
                if (!expectedUser.equals(candidate.optString("user_id"))
                        || candidate.optInt("secure_protocol_version") != 2
                        || (expected != null && (
                        !expected.getString("device_id").equals(candidate.optString("e2ee_device_id"))
                                || expected.getInt("signal_device_id") != candidate.optInt("signal_device_id")
                                || !expected.getString("identity_key")
                                .equals(candidate.optString("identity_key")))) ) {
                    continue;
                }
                String device = candidate.getString("device_id");
                // A repeated device_id aborts the call, even after earlier candidates were
                // enqueued.
                if (!seen.add(device)) {
                    throw new SecurityException("Повтор устройства в аудитории");
                }
                // Pre-increment, so the 33rd accepted device throws before it is enqueued.
                if (++accepted > 32) {
                    throw new SecurityException("Слишком много устройств получателя");
                }
                active.check();
                // The recipient's roster must still match the snapshot before each enqueue.
                if (!rosterBefore.equals(store.groupState("device-roster:" + expectedUser).toString())) {
                    throw new SecurityException("Состав получателя изменился");
                }
                SignalControlDelivery.enqueue(transport, candidate, control, expires);
                active.check();
            }
            // With no device matched, nothing was enqueued and no flush runs.
            if (accepted == 0) {
                throw new SecurityException(
                        "Нет подходящего подтверждённого Signal-устройства получателя. "
                                + "Попросите обновить приложение");
            }
            OutgoingWork.flush(context);
            return accepted;
        }
    }

    /**
     * With no loaded store or delivery off, returns zero counters without opening a store or
     * building a port.
     */
    static JSONObject flush(Context context) throws Exception {
        synchronized (E2eeManager.LOCK) {
            if (!enabled(E2eeStore.loaded(context))) {
                return Api.obj("sent", 0, "failed", 0, "remaining", 0);
            }
            return SignalControlDelivery.flush(port(context), 8);
        }
    }

    /**
     * Receives queued control events and passes each body to a handler that chooses by kind; any
     * unknown kind throws.
     */
    static JSONObject sync(Context context) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeStore store = E2eeStore.loaded(context);
            if (!enabled(store)) {
                return Api.obj("accepted", 0, "failed", 0);
            }
            JSONObject result = SignalControlDelivery.receive(
                    port(context), (body, sender, receiver) -> {
                        if ("group-history-ready".equals(body.getString("kind"))) {
                            JSONObject payload = body.getJSONObject("payload");
                            GroupHistoryCodec.exact(payload, "manifest");
                            JSONObject manifest = payload.getJSONObject("manifest");
                            // A history notice is rejected unless its operation_id equals the
                            // manifest document id.
                            if (!body.getString("operation_id").equals(
                                    manifest.getJSONObject("document").getString("id"))) {
                                throw new SecurityException("Другая подготовка истории");
                            }
                            GroupHistoryRecipient.announce(context, manifest, sender, new GroupHistoryRecipient.Request() {
                                @Override
                                public JSONObject get(String path) throws Exception {
                                    return Api.call(context, "GET", path, null);
                                }

                                @Override
                                public JSONObject post(String path, JSONObject body) throws Exception {
                                    return Api.call(context, "POST", path, body);
                                }
                            }, System::currentTimeMillis, () -> {});
                            return;
                        }
                        if ("group-consent".equals(body.getString("kind"))) {
                            GroupOfferActions.receive(context, body, sender);
                            return;
                        }
                        if (!"group-invitation".equals(body.getString("kind"))) {
                            throw new SecurityException("Неизвестное служебное событие");
                        }
                        JSONObject payload = body.getJSONObject("payload");
                        JSONObject signer = payload.getJSONObject("document")
                                .getJSONObject("signer");
                        // An invitation is accepted only when operation_id equals the payload id
                        // and the signer's user id, device id, Signal device id and identity key
                        // all equal the sender's.
                        if (!body.getString("operation_id").equals(payload.getString("id"))
                                || !sender.getString("user_id").equals(signer.getString("user_id"))
                                || !sender.getString("e2ee_device_id")
                                .equals(signer.getString("device_id"))
                                || sender.getInt("signal_device_id")
                                != signer.getInt("signal_device_id")
                                || !sender.getString("identity_key")
                                .equals(signer.getString("identity_key"))) {
                            throw new SecurityException("Приглашение не связано с отправителем Signal");
                        }
                        GroupInvitations.signed(context, GroupInvitationActions.review(context, payload));
                    });
            // Waking the history worker and the package-restricted chat broadcast both require at
            // least one accepted event.
            if (result.optInt("accepted") > 0) {
                GroupHistoryWorker.wake(context);
            }
            if (result.optInt("accepted") > 0) {
                context.sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED")
                        .setPackage(context.getPackageName()));
            }
            // The throw comes after accepted events have been handled and announced, so a partial
            // failure still leaves those effects in place.
            if (result.optInt("failed") > 0) {
                throw new SecurityException("Не все служебные события проверены и сохранены; подтверждение им не отправлено");
            }
            return result;
        }
    }

    /**
     * Expires stale offers, history records and queue entries, all under the lock.
     */
    static void sweep(Context context) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeStore store = E2eeStore.loaded(context);
            // Uses loaded() rather than open(), so with no loaded store there is nothing to sweep.
            if (store == null) {
                return;
            }
            store.sweepGroupOffers(System.currentTimeMillis());
            store.sweepHistoryRecipients(System.currentTimeMillis());
            store.sweepHistoryPublications(System.currentTimeMillis());
            JSONObject state = store.groupState(RECORD);
            if (state.length() == 0) {
                return;
            }
            JSONObject swept = SignalControlDelivery.purge(state, System.currentTimeMillis());
            // The store is written only when the purge changed the record's text.
            if (!state.toString().equals(swept.toString())) {
                try {
                    store.saveGroupState(RECORD, swept);
                } catch (RuntimeException e) {
                    E2eeStore.invalidate(store);
                    throw e;
                }
            }
        }
    }
}
