/*
 * Drives one group invitation between devices while holding E2eeManager.LOCK. start creates or
 * resumes the offer saved under "group-offer:<operation>", moves it from phase "intent" to offered
 * by signing a packet with the local identity private key, and queues the invitation to the target
 * user. submit accepts a received invitation and queues this device's consent back to the
 * invitation's signer. receive, on the inviting device, checks that consent against the saved
 * offer and both users' verified rosters, then saves the consented offer with both roster
 * histories. Between steps, each method calls an Active check so that a profile or realm switch
 * partway through aborts the operation.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class GroupOfferActions {
    /**
     * Builds this device's descriptor: both device ids plus the Base64 of the serialized public
     * identity key. It is used as offer input in start and as the expected consent identity in
     * submit.
     */
    private static JSONObject device(E2eeStore store) throws Exception {
        return Api.obj("device_id", store.deviceId(), "signal_device_id", store.signalDeviceId(),
                "identity_key", Base64.getEncoder().encodeToString(
                        store.getIdentityKeyPair().getPublicKey().serialize()));
    }

    /**
     * The returned check captures token and realm once, at the start of an operation. Each later
     * call throws if the store is no longer current or if the saved token or realm has changed,
     * then requires local sending authority.
     */
    private static DeviceRosterClient.Active active(
            Context app, E2eeStore store, String token, String realm
    ) {
        return () -> {
            if (!E2eeStore.current(app, store)
                    || !token.equals(Api.prefs(app).getString("token", ""))
                    || !realm.equals(ProfileScope.realm(app))) {
                throw new SecurityException("Профиль приглашения закрыт");
            }
            store.requireLocalSendingAuthority();
        };
    }

    static JSONObject start(
            Context app, String operation, String group, String target,
            String name, String description, String owner, String base
    ) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeManager.ensureReady(app);
            E2eeStore store = E2eeStore.open(app);
            // The caller's owner and API base must still match the open store, and group trust
            // must be established, before any offer state is read.
            if (!GroupTrust.required(store) || !owner.equals(store.owner()) || !base.equals(Api.base(app))) {
                throw new SecurityException("Изменился профиль или не подтверждена защита устройств");
            }
            String token = Api.prefs(app).getString("token", "");
            String realm = ProfileScope.realm(app);
            String key = "group-offer:" + operation;
            DeviceRosterClient.Active check = active(app, store, token, realm);
            check.check();
            // An empty object (length 0) means no offer is saved for this operation, so a new
            // intent is built below. Otherwise the saved offer is resumed from whatever phase it
            // reached.
            JSONObject offer = store.groupState(key);
            JSONObject previous = GroupTrust.membership(app, store, group);
            // targets is called for both the owner and the target before their "device-roster:"
            // state is read. The check is repeated afterwards so a profile change during these
            // calls aborts.
            E2eeManager.targets(app, store.owner());
            E2eeManager.targets(app, target);
            check.check();
            if (offer.length() == 0) {
                offer = GroupOffer.intent(
                        operation, realm + "/api/v1", store.owner(), device(store),
                        previous,
                        store.groupState("group-authority:" + group).getJSONObject("anchor"),
                        store.groupState("device-roster:" + store.owner()),
                        store.groupState("device-roster:" + target), name, description,
                        System.currentTimeMillis()
                );
                // An empty JSONObject is passed as the previous value when the first intent is
                // saved. Later transitions pass the old offer instead.
                store.replaceGroupOffer(operation, new JSONObject(), offer, null, null);
            }
            JSONObject intent = offer.getJSONObject("intent");
            GroupOffer.active(
                    offer, store.owner(), realm + "/api/v1", device(store), check,
                    System::currentTimeMillis
            );
            // A resumed offer must describe the same group, target user, name and description as
            // this call. Another action saved under the same operation id is refused rather than
            // resent.
            if (!group.equals(intent.getJSONObject("previous").getString("group_id"))
                    || !target.equals(intent.getJSONObject("target_roster")
                    .getJSONObject("anchor").getString("user_id"))
                    || !name.equals(intent.getString("name"))
                    || !description.equals(intent.getString("description"))) {
                throw new SecurityException("Сохранено другое действие приглашения");
            }
            // A consented offer is returned before the membership hash is compared, so a finished
            // offer stays available after the group changes.
            if (offer.getString("phase").equals("consented")) return offer;
            // An unfinished offer must still match the group membership hash recorded in its
            // intent. If the group changed, a new invitation is required.
            if (!previous.getString("hash").equals(
                    intent.getJSONObject("previous").getString("hash")
            )) {
                throw new SecurityException("Состав группы изменился. Создайте новое приглашение");
            }
            if (offer.getString("phase").equals("intent")) {
                // The signer callback signs the UTF-8 bytes of the packet payload with the
                // identity private key and returns the signature as Base64. The offered state is
                // saved in place of the intent.
                JSONObject offered = GroupOffer.offered(offer, GroupOffer.createPacket(offer, payload -> {
                    byte[] signature = store.getIdentityKeyPair().getPrivateKey()
                            .calculateSignature(payload.getBytes(StandardCharsets.UTF_8));
                    return Base64.getEncoder().encodeToString(signature);
                }, check, System::currentTimeMillis), check, System::currentTimeMillis);
                store.replaceGroupOffer(operation, offer, offered, null, null);
                offer = offered;
            }
            JSONObject invitation = offer.getJSONObject("invitation");
            check.check();
            // Runs for both a newly offered and an already offered invitation, so repeating start
            // re-queues the same invitation, with the expiry taken from the invitation itself.
            SignalControlClient.queueFor(
                    app, target, null, Api.obj("version", 1, "kind", "group-invitation",
                            "operation_id", operation, "payload", invitation),
                    invitation.getLong("expires_at")
            );
            check.check();
            // Returns a copy made by re-parsing the text, so the caller cannot change the object
            // held here.
            return new JSONObject(offer.toString());
        }
    }

    /**
     * accept yields the invitation and this device's consent. The consent must name this device,
     * with the owner as user_id. The consent is then wrapped with the invitation id and queued to
     * the invitation's signer, expiring with the invitation. The profile check runs only after
     * queuing, just before the accepted result is returned.
     */
    static JSONObject submit(Context app, String offer, String password) throws Exception {
        synchronized (E2eeManager.LOCK) {
            JSONObject accepted = GroupInvitationActions.accept(app, offer, password);
            JSONObject invitation = accepted.getJSONObject("invitation");
            JSONObject signer = invitation.getJSONObject("document").getJSONObject("signer");
            JSONObject consent = accepted.getJSONObject("consent");
            E2eeStore store = E2eeStore.open(app);
            DeviceRosterClient.Active check = active(
                    app, store, Api.prefs(app).getString("token", ""),
                    ProfileScope.realm(app)
            );
            GroupOfferSender.requireConsent(consent,
                    device(store).put("user_id", store.owner()));
            JSONObject payload = Api.obj(
                    "invitation_id", offer,
                    "consent", consent
            );
            SignalControlClient.queueFor(
                    app, signer.getString("user_id"), signer,
                    Api.obj("version", 1, "kind", "group-consent",
                            "operation_id", offer, "payload", payload),
                    invitation.getLong("expires_at")
            );
            check.check();
            return accepted;
        }
    }

    static JSONObject receive(
            Context app, JSONObject event, JSONObject sender
    ) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeStore store = E2eeStore.open(app);
            if (!GroupTrust.required(store)) {
                throw new SecurityException("Сначала подтвердите подписанные ключи");
            }
            JSONObject payload = event.getJSONObject("payload");
            // The payload must have exactly two keys, invitation_id and consent, so extra fields
            // are refused.
            if (payload.length() != 2 || !payload.has("invitation_id")
                    || !payload.has("consent")) {
                throw new SecurityException("Неверный ответ на приглашение");
            }
            String offer = payload.getString("invitation_id");
            if (!offer.equals(event.getString("operation_id"))) {
                throw new SecurityException("Ответ относится к другому приглашению");
            }
            JSONObject consent = payload.getJSONObject("consent");
            // Consent identity fields must equal the Signal sender's, with e2ee_device_id mapped
            // to device_id.
            GroupOfferSender.requireConsent(consent, Api.obj(
                    "user_id", sender.getString("user_id"),
                    "device_id", sender.getString("e2ee_device_id"),
                    "signal_device_id", sender.getInt("signal_device_id"),
                    "identity_key", sender.getString("identity_key")
            ));
            String key = "group-offer:" + offer;
            String token = Api.prefs(app).getString("token", "");
            String realm = ProfileScope.realm(app);
            JSONObject current = store.groupState(key);
            // Only the inviting device holds the saved offer, so a consent for an offer this
            // device never made is refused.
            if (current.length() == 0) {
                throw new SecurityException("Нет сохранённого предложения этого устройства");
            }
            DeviceRosterClient.Active check = active(app, store, token, realm);
            GroupOffer.active(
                    current, store.owner(), realm + "/api/v1", device(store), check,
                    System::currentTimeMillis
            );
            String targetUser = current.getJSONObject("intent")
                    .getJSONObject("target_roster").getJSONObject("anchor").getString("user_id");
            // The consent must come from the user the saved offer targets.
            if (!targetUser.equals(sender.getString("user_id"))) {
                throw new SecurityException("Ответил другой участник");
            }
            E2eeManager.targets(app, store.owner());
            E2eeManager.targets(app, targetUser);
            check.check();
            JSONObject ownerRoster = store.groupState("device-roster:" + store.owner());
            JSONObject targetRoster = store.groupState("device-roster:" + targetUser);
            // The consent signer must also be a member of the target's currently stored roster at
            // this moment.
            GroupOfferSender.requireCurrentConsent(consent, targetRoster, System.currentTimeMillis());
            // The offer and both rosters are kept as JSON text, so the check below can detect any
            // change by comparing strings.
            String offerText = current.toString();
            String ownerText = ownerRoster.toString();
            String targetText = targetRoster.toString();
            // Aborts if the stored offer or either verified roster changed while histories load
            DeviceRosterClient.Active exact = () -> {
                check.check();
                if (!offerText.equals(store.groupState(key).toString())
                        || !ownerText.equals(store.groupState(
                        "device-roster:" + store.owner()).toString())
                        || !targetText.equals(store.groupState(
                        "device-roster:" + targetUser).toString())) {
                    throw new SecurityException("Приглашение или проверенные сертификаты изменились");
                }
            };
            // The owner history is read up to the signer_roster_hash recorded in the invitation's
            // manager, and the target history up to the consent's roster_hash. Both are fetched by
            // GET through Api.call and checked with exact.
            DeviceRosterHistory.Verified ownerHistory =
                    DeviceRosterHistory.readVerified(
                            store.owner(), ownerRoster.getJSONObject("anchor"),
                            ownerRoster.getJSONObject("state"),
                            current.getJSONObject("invitation").getJSONObject("manager")
                                    .getString("signer_roster_hash"),
                            path -> Api.call(app, "GET", path, null), exact,
                            System::currentTimeMillis
                    );
            DeviceRosterHistory.Verified targetHistory =
                    DeviceRosterHistory.readVerified(
                            targetUser, targetRoster.getJSONObject("anchor"),
                            targetRoster.getJSONObject("state"),
                            consent.getString("roster_hash"),
                            path -> Api.call(app, "GET", path, null), exact,
                            System::currentTimeMillis
                    );
            exact.check();
            // The consented offer is built only from rosters that requireCurrent accepts at this
            // time. It is saved together with both histories, and the saved offer is compared with
            // current.
            JSONObject offered = GroupOffer.consented(
                    current, consent,
                    ownerHistory.requireCurrent(
                            store.owner(), ownerRoster, System.currentTimeMillis()
                    ),
                    targetHistory.requireCurrent(
                            targetUser, targetRoster,
                            System.currentTimeMillis()
                    ), exact, System::currentTimeMillis
            );
            store.replaceGroupOffer(offer, current, offered, ownerHistory, targetHistory);
            check.check();
            return new JSONObject(offered.toString());
        }
    }

    private GroupOfferActions() {}
}
