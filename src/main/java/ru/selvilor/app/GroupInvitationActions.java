/*
 * Carries a group invitation on this device from review to signed consent or decline, holding
 * E2eeManager.LOCK for each call. review checks the invitation against the local profile, computes
 * a local review and stores it under "group-invitation:" plus the invitation id. accept and
 * decline then act on that stored entry, and accept computes the review again before it signs
 * anything. Stages move from reviewed to accepted to signed, or to declined, and each update goes
 * through replaceGroupInvitation with the previous entry passed as the expected value.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class GroupInvitationActions {
    /**
     * Describes this device by its two ids and its Base64-encoded public identity key, for
     * embedding in reviews and consents.
     */
    private static JSONObject device(E2eeStore s) throws Exception {
        return Api.obj("device_id", s.deviceId(), "signal_device_id", s.signalDeviceId(),
                "identity_key", Base64.getEncoder().encodeToString(
                        s.getIdentityKeyPair().getPublicKey().serialize()));
    }

    /**
     * The returned check fails once the store is no longer current or the saved token differs from
     * the one captured at the start of the action.
     */
    private static DeviceRosterClient.Active active(Context c, E2eeStore s, String tok) {
        return () -> {
            if (!E2eeStore.current(c, s) || !tok.equals(Api.prefs(c).getString("token", "")))
                throw new SecurityException("Профиль приглашения закрыт");
        };
    }

    private static void required(E2eeStore s) throws Exception {
        if (!GroupTrust.required(s))
            throw new SecurityException("Сначала подтвердите подписанный состав устройств");
        s.requireLocalSendingAuthority();
    }

    /**
     * Without a stored authority entry for the group, the invitation is treated as an introduction
     * and is checked against the device rosters of its signer and of the owner. With an entry,
     * both the anchor and the state must be present and are used to review the invitation against
     * the group's known state.
     */
    private static JSONObject localReview(
            Context c,
            E2eeStore s,
            JSONObject invite,
            DeviceRosterClient.Active active
    ) throws Exception {
        String signer = invite.getJSONObject("document").getJSONObject("signer").getString("user_id");
        JSONObject entry = s.groupState("group-authority:" + invite.getString("group_id"));
        if (entry.length() == 0)
            return GroupInvitation.introduction(invite,
                    s.groupState("device-roster:" + signer),
                    s.groupState("device-roster:" + s.owner()),
                    device(s), s.owner(), ProfileScope.realm(c) + "/api/v1", active,
                    System::currentTimeMillis);
        if (!entry.has("anchor") || !entry.has("state"))
            throw new SecurityException("Сначала подтвердите корень и состав этой группы");
        return GroupInvitation.review(invite, entry.getJSONObject("state"),
                entry.getJSONObject("anchor"), s.groupState("device-roster:" + signer),
                s.groupState("device-roster:" + s.owner()), device(s), s.owner(),
                ProfileScope.realm(c) + "/api/v1", active, System::currentTimeMillis);
    }

    static JSONObject review(Context c, JSONObject invite) throws Exception {
        synchronized (E2eeManager.LOCK) {
            // Works on a copy, so canonicalising never changes the caller's object.
            invite = new JSONObject(invite.toString());
            GroupInvitation.canonical(invite);
            E2eeManager.ensureReady(c);
            E2eeStore s = E2eeStore.open(c);
            required(s);
            String token = Api.prefs(c).getString("token", "");
            DeviceRosterClient.Active active = active(c, s, token);
            // The invitation must target this owner and this realm's "/api/v1" scope.
            if (!s.owner().equals(invite.optString("target_user_id"))
                    || !(ProfileScope.realm(c) + "/api/v1").equals(invite.optString("realm")))
                throw new SecurityException("Приглашение относится к другому профилю");
            // targets is called for the owner and the signer before localReview reads their
            // "device-roster:" entries.
            E2eeManager.targets(c, s.owner());
            E2eeManager.targets(c, invite.getJSONObject("document")
                    .getJSONObject("signer").getString("user_id"));
            // The group's authority is re-read only when an entry already exists, since an
            // introduction has nothing to read.
            if (s.groupState("group-authority:" + invite.getString("group_id")).length() > 0)
                GroupTrust.read(c, s, invite.getString("group_id"));
            active.check();
            JSONObject review = localReview(c, s, invite, active);
            JSONObject current = s.groupState("group-invitation:" + invite.getString("id"));
            // The first review is stored as stage "reviewed". Later calls succeed only if the
            // recomputed review and the signature are unchanged, so repeating review with the same
            // invitation returns the stored entry.
            if (current.length() == 0) {
                JSONObject created = Api.obj("stage", "reviewed", "invitation", invite, "review", review);
                s.replaceGroupInvitation(invite.getString("id"), current, created);
                current = created;
            } else if (!current.getJSONObject("review").toString().equals(review.toString())
                    || !current.getJSONObject("invitation").getString("signature")
                            .equals(invite.getString("signature"))) {
                throw new SecurityException("Приглашение изменилось. Попросите новое подтверждение");
            }
            active.check();
            return new JSONObject(current.toString());
        }
    }

    /**
     * reviewId must match the review the user was shown, and the review is recomputed and must
     * equal the stored one, so keys or roster changes since review force a fresh review.
     */
    static JSONObject accept(Context c, String id, String reviewId) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeStore s = E2eeStore.open(c);
            required(s);
            String token = Api.prefs(c).getString("token", "");
            DeviceRosterClient.Active active = active(c, s, token);
            JSONObject e = s.groupState("group-invitation:" + id);
            if (!e.has("review")
                    || !reviewId.equals(e.getJSONObject("review").optString("review_id")))
                throw new SecurityException("Показанное приглашение изменилось");
            JSONObject invite = e.getJSONObject("invitation");
            JSONObject review = localReview(c, s, invite, active);
            if (!review.toString().equals(e.getJSONObject("review").toString()))
                throw new SecurityException("Ключи или приглашение изменились. Подтвердите заново");
            // An already signed entry is returned as is, but only if its consent is version 2 and
            // names this invitation id and hash.
            if (e.optString("stage").equals("signed")) {
                JSONObject consent = e.getJSONObject("consent");
                if (GroupAuthority.integer(consent.opt("version")) != 2L
                        || !invite.getString("id").equals(consent.optString("invitation_id"))
                        || !review.getString("invitation_hash").equals(consent.optString("invitation_hash")))
                    throw new SecurityException("Согласие прежней версии не подтверждает это приглашение. Попросите новое приглашение");
                active.check();
                return new JSONObject(e.toString());
            }
            // The accepted stage is saved before signing, so a call that fails while signing
            // resumes from "accepted" next time.
            if (e.optString("stage").equals("reviewed")) {
                JSONObject decided = new JSONObject(e.toString()).put("stage", "accepted")
                        .put("decision", Api.obj("action", "accept", "user_id", s.owner(),
                                "review_id", reviewId, "at", System.currentTimeMillis()));
                s.replaceGroupInvitation(id, e, decided);
                e = decided;
            }
            // Any stage other than accepted at this point, such as declined, is refused.
            if (!e.optString("stage").equals("accepted"))
                throw new SecurityException("Это приглашение уже отклонено");
            String signer = invite.getJSONObject("document").getJSONObject("signer").getString("user_id");
            JSONObject entry = s.groupState("group-authority:" + invite.getString("group_id"));
            // Signs the UTF-8 bytes of the canonical text with the identity private key and
            // returns the signature in Base64.
            GroupInvitation.Sign sign = canon -> Base64.getEncoder().encodeToString(
                    s.getIdentityKeyPair().getPrivateKey()
                            .calculateSignature(canon.getBytes(StandardCharsets.UTF_8)));
            // The review's trust value picks the consent type: introduction consent uses only the
            // rosters, while the other kind also needs the authority entry's state and anchor.
            JSONObject consent = "verified-inviter-introduction".equals(review.optString("trust"))
                    ? GroupInvitation.signIntroductionConsent(review, invite,
                            s.groupState("device-roster:" + signer),
                            s.groupState("device-roster:" + s.owner()), device(s),
                            s.owner(), ProfileScope.realm(c) + "/api/v1", sign, active,
                            System::currentTimeMillis)
                    : GroupInvitation.signConsent(review, invite, entry.getJSONObject("state"),
                            entry.getJSONObject("anchor"),
                            s.groupState("device-roster:" + signer),
                            s.groupState("device-roster:" + s.owner()),
                            device(s), s.owner(), ProfileScope.realm(c) + "/api/v1", sign, active,
                            System::currentTimeMillis);
            active.check();
            JSONObject signed = new JSONObject(e.toString()).put("stage", "signed").put("consent", consent);
            s.replaceGroupInvitation(id, e, signed);
            active.check();
            return new JSONObject(signed.toString());
        }
    }

    /**
     * Needs only a matching reviewId. A stage already "declined" is left as it is, and any other
     * stage is replaced by declined with a decision record.
     */
    static void decline(Context c, String id, String reviewId) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeStore s = E2eeStore.open(c);
            JSONObject e = s.groupState("group-invitation:" + id);
            if (!e.has("review")
                    || !reviewId.equals(e.getJSONObject("review").optString("review_id")))
                throw new SecurityException("Показанное приглашение изменилось");
            if (!e.optString("stage").equals("declined"))
                s.replaceGroupInvitation(id, e, new JSONObject(e.toString()).put("stage", "declined")
                        .put("decision", Api.obj("action", "decline", "user_id", s.owner(),
                                "review_id", reviewId, "at", System.currentTimeMillis())));
        }
    }
}
