package ru.selvilor.app;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

final class E2eeStore implements SignalProtocolStore {
    private final Context app;
    private final String owner, realm;
    private JSONObject root;

    synchronized JSONArray groupInvitations(long now) throws Exception {
        ProfileScope.require(app, owner(), realm);
        if (now < 0L) throw new IllegalArgumentException("Неверное время");
        List<JSONObject> values = new ArrayList<>();
        JSONObject bucket = bucket("group_state");
        for (Iterator<String> iterator = bucket.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (!key.startsWith("group-invitation:")) continue;
            JSONObject value = new JSONObject(bucket.getString(key));
            JSONObject review = value.getJSONObject("review");
            // One invitation from another profile fails the whole listing rather than being
            // skipped.
            if (!owner().equals(review.getString("user")) || !(realm + "/api/v1").equals(review.getString("realm")))
                throw new SecurityException("Приглашение другого профиля");
            // An invitation whose expires_at equals now counts as expired.
            if (!"declined".equals(value.getString("stage")) && review.getLong("expires_at") > now) values.add(value);
        }
        // Newest expiry first. Every entry already passed getLong on expires_at, so the opt calls
        // cannot fall back here.
        Collections.sort(values, (a, b) -> Long.compare(b.optJSONObject("review").optLong("expires_at"), a.optJSONObject("review").optLong("expires_at")));
        JSONArray out = new JSONArray();
        for (JSONObject value : values) out.put(value);
        return out;
    }

    synchronized JSONArray historyWorkItems(long now) throws Exception {
        ProfileScope.require(app, owner(), realm);
        // now must be at least 1, whereas groupInvitations accepts 0.
        if (now < 1L) throw GroupHistoryCodec.bad();
        JSONArray out = new JSONArray();
        if (!GroupTrust.required(this)) return out;
        JSONObject bucket = bucket("group_state");
        LinkedHashMap<String, JSONObject> offers = new LinkedHashMap<>();
        for (Iterator<String> keys = bucket.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("group-offer:")) continue;
            JSONObject value = new JSONObject(bucket.getString(key));
            if ("consented".equals(value.optString("phase")) && value.getJSONObject("invitation").getJSONObject("document").optInt("version") == 2)
                offers.put(value.getJSONObject("invitation").getString("id"), value);
        }
        // A history-publish entry in the committing phase replaces any consented offer for the
        // same invitation id, because put on a LinkedHashMap swaps the value but keeps the key's
        // first position.
        for (Iterator<String> keys = bucket.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("history-publish:")) continue;
            JSONObject value = new JSONObject(bucket.getString(key));
            if ("committing".equals(value.optString("phase")) && value.has("recovery_offer"))
                offers.put(value.getString("invitation_id"), value.getJSONObject("recovery_offer"));
        }
        for (Map.Entry<String, JSONObject> entry : offers.entrySet()) {
            String invitationId = entry.getKey();
            JSONObject offer = entry.getValue();
            JSONObject intent = offer.getJSONObject("intent");
            JSONObject publish = groupState("history-publish:" + invitationId);
            // A single offer for another user, realm or device fails the whole listing.
            if (!owner().equals(intent.getString("user")) || !(realm + "/api/v1").equals(intent.getString("realm"))
                    || !deviceId().equals(intent.getJSONObject("device").getString("device_id"))) throw GroupHistoryCodec.bad();
            if ("committed".equals(publish.optString("phase"))) continue;
            long deadline = offer.getJSONObject("invitation").getLong("expires_at");
            // A publish already in progress gets a week of grace past the invitation's expiry.
            deadline += "committing".equals(publish.optString("phase")) ? 7L * 24 * 3_600_000L : 0L;
            if (deadline > now) out.put(new JSONObject().put("direction", "publisher").put("invitation_id", invitationId).put("expires_at", deadline));
        }
        JSONObject records = GroupHistoryRecipient.bucket(this).getJSONObject("records");
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            String invitationId = keys.next();
            JSONObject record = records.getJSONObject(invitationId);
            if (!record.has("announcement") && !record.has("manifest")) continue;
            JSONObject invitation = groupState("group-invitation:" + invitationId);
            // Matching uses the JSON text, so the record's invitation and consent must serialize
            // identically to the signed invitation.
            if (!"signed".equals(invitation.optString("stage")) || !invitation.getJSONObject("invitation").toString().equals(record.getJSONObject("invitation").toString())
                    || !invitation.getJSONObject("consent").toString().equals(record.getJSONObject("consent").toString()))
                throw GroupHistoryCodec.bad();
            // 7 * 24 * 3,600,000 = 604,800,000 ms, so an acknowledged record stays listed for one
            // more week.
            long deadline = record.getJSONObject("invitation").getLong("expires_at") + (record.has("ack") ? 7L * 24 * 3_600_000L : 0L);
            if (deadline > now) out.put(new JSONObject().put("direction", "recipient").put("invitation_id", invitationId).put("expires_at", deadline));
        }
        // Both directions together are capped at 128 items.
        if (out.length() > 128) throw new SecurityException("Слишком много подготовок истории");
        return out;
    }

    synchronized void replaceGroupInvitation(
            String id,
            JSONObject current,
            JSONObject value
    ) throws Exception {
        ProfileScope.require(app, owner(), realm);
        if (!signedRosterPolicy()) throw new SecurityException("Сначала подтвердите подписанный состав устройств");
        String key = "group-invitation:" + id;
        if (!id.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"
        ) || !groupState(key).toString().equals(current.toString()))
            throw new SecurityException("Рассмотрение приглашения изменилось");
        // Resubmitting the stored value returns without any further checks and without saving.
        if (current.toString().equals(value.toString())) return;
        JSONObject invitation = value.getJSONObject("invitation");
        JSONObject review = value.getJSONObject("review");
        String stage = value.getString("stage");
        String currentStage = current.optString("stage");
        // The token is read before the slow roster and review work, so that active can tell when
        // the session changed in the meantime.
        String token = Api.prefs(app).getString("token", "");
        // Declining needs neither local sending authority nor the roster checks below.
        if (!stage.equals("declined")) requireLocalSendingAuthority();
        if (!id.equals(invitation.optString("id")) || !owner().equals(invitation.optString("target_user_id"))
                || !(realm + "/api/v1").equals(invitation.optString("realm")))
            throw new SecurityException("Приглашение относится к другому профилю");
        // Allowed moves are empty to reviewed, reviewed to accepted or declined, and accepted to
        // signed. Nothing leaves declined or signed.
        if (!(current.length() == 0 && stage.equals("reviewed")) && !(current.length() > 0 && (
                (currentStage.equals("reviewed") && (stage.equals("accepted") || stage.equals("declined")))
                        || (currentStage.equals("accepted") && stage.equals("signed"))
        ))) throw new SecurityException("Сначала покажите приглашение и сохраните решение пользователя");
        // Once shown, an invitation's canonical form, signature and review must stay the same
        // through every later stage.
        if (current.length() > 0 && (
                !GroupInvitation.canonical(current.getJSONObject("invitation")).equals(GroupInvitation.canonical(invitation))
                        || !current.getJSONObject("invitation").getString("signature").equals(invitation.getString("signature"))
                        || !current.getJSONObject("review").toString().equals(review.toString())
        )) throw new SecurityException("Нельзя заменить уже показанное приглашение");

        JSONObject authority = groupState("group-authority:" + invitation.getString("group_id"));
        JSONObject own = groupState("device-roster:" + owner());
        JSONObject signer = groupState("device-roster:" + invitation.getJSONObject("document").getJSONObject("signer").getString("user_id"));
        JSONObject currentDevice = new JSONObject().put("device_id", deviceId()).put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        // Fails once the profile or the session token changes while the invitation is handled.
        DeviceRosterClient.Active active = () -> {
            ProfileScope.require(app, owner(), realm);
            if (!token.equals(Api.prefs(app).getString("token", "")))
                throw new SecurityException("Сессия приглашения изменилась");
        };
        if (!stage.equals("declined")) {
            checkRosterRoots(owner(), own.getJSONObject("state"));
            checkRosterRoots(signer.getJSONObject("anchor").getString("user_id"), signer.getJSONObject("state"));
            // The review is rebuilt from stored roster and authority state and must match the
            // submitted one exactly; the rebuilt copy is what the decision and consent checks use.
            // With no stored authority for the group, the introduction path is used instead.
            JSONObject rebuilt = authority.length() == 0
                    ? GroupInvitation.introduction(invitation, signer, own, currentDevice, owner(), realm + "/api/v1", active, System::currentTimeMillis)
                    : GroupInvitation.review(
                            invitation,
                            authority.getJSONObject("state"),
                            authority.getJSONObject("anchor"),
                            signer,
                            own,
                            currentDevice,
                            owner(),
                            realm + "/api/v1",
                            active,
                            System::currentTimeMillis
                    );
            if (!rebuilt.toString().equals(review.toString()))
                throw new SecurityException("Приглашение или устройство изменилось. Покажите его заново.");
            review = rebuilt;
        }
        if (stage.equals("reviewed")) {
            if (value.has("decision") || value.has("consent"))
                throw new SecurityException("Просмотр приглашения не означает согласие");
        } else {
            JSONObject decision = value.getJSONObject("decision");
            long deviceTime = GroupAuthority.integer(decision.opt("at"));
            long now = System.currentTimeMillis();
            // The accept time may be at most 120 s ahead of now, no earlier than 120 s before
            // issued_at, and strictly before expires_at. The decline time must lie within 120 s
            // either side of now.
            if (!review.getString("review_id").equals(decision.optString("review_id"))
                    || !owner().equals(decision.optString("user_id"))
                    || !(stage.equals("declined") ? "decline" : "accept").equals(decision.optString("action"))
                    || deviceTime > now + 120_000L
                    || (stage.equals("declined")
                    ? deviceTime < now - 120_000L
                    : deviceTime < invitation.getLong("issued_at") - 120_000L || deviceTime >= invitation.getLong("expires_at")))
                throw new SecurityException("Нет сохранённого решения по этому приглашению");
            if (stage.equals("signed")) {
                // The decision saved at accept must be carried unchanged into the signed stage.
                if (!current.getJSONObject("decision").toString().equals(decision.toString()))
                    throw new SecurityException("Решение пользователя изменилось");
                JSONObject consent = value.getJSONObject("consent");
                JSONObject devicePart = consent.getJSONObject("signer");
                String text = GroupAuthority.invitationConsentText(
                        review.getJSONObject("document"),
                        owner(),
                        devicePart,
                        review.getString("own_roster_hash"),
                        review.getString("invitation_id"),
                        review.getString("invitation_hash")
                );
                // The consent signature is verified with the key from devicePart, which the
                // earlier tests require to be this device's own identity key.
                if (GroupAuthority.integer(consent.opt("version")) != 2 ||
                        !review.getString("invitation_id").equals(consent.optString("invitation_id")) ||
                        !review.getString("invitation_hash").equals(consent.optString("invitation_hash")) ||
                        !owner().equals(devicePart.optString("user_id")) ||
                        !deviceId().equals(devicePart.optString("device_id")) ||
                        signalDeviceId() != GroupAuthority.integer(devicePart.opt("signal_device_id")) ||
                        !b64(getIdentityKeyPair().getPublicKey().serialize()).equals(devicePart.optString("identity_key")) ||
                        !review.getString("own_roster_hash").equals(consent.optString("roster_hash")) ||
                        !DeviceRoster.verifySignature(devicePart.getString("identity_key"), text, consent.opt("signature")))
                    throw new SecurityException("Подпись не соответствует показанному приглашению");
            } else if (value.has("consent")) throw new SecurityException("Подпись нельзя сохранить до решения пользователя");
        }
        active.check();
        // The bucket is deep-copied by reparsing its text, so the catch below can restore it even
        // after stale entries were removed and the new value written.
        JSONObject snapshot = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject bucket = bucket("group_state");
            long now = System.currentTimeMillis();
            List<String> stale = new ArrayList<>();
            for (Iterator<String> iterator = bucket.keys(); iterator.hasNext(); ) {
                String other = iterator.next();
                if (other.startsWith("group-invitation:") && !other.equals(key)) {
                    JSONObject old = new JSONObject(bucket.getString(other));
                    // Only other invitations still in reviewed or declined are pruned, once their
                    // review expired at least 120 s ago. Accepted and signed entries and the key
                    // being written are always kept.
                    if (Arrays.asList("reviewed", "declined").contains(old.optString("stage"))
                            && old.getJSONObject("review").getLong("expires_at") <= now - 120_000L)
                        stale.add(other);
                }
            }
            for (String other : stale) bucket.remove(other);
            bucket.put(key, new JSONObject(value.toString()).toString());
            int count = 0;
            long bytes = 0;
            for (Iterator<String> iterator = bucket.keys(); iterator.hasNext(); ) {
                String other = iterator.next();
                if (other.startsWith("group-invitation:")) {
                    count++;
                    bytes += bucket.getString(other).getBytes(StandardCharsets.UTF_8).length;
                }
            }
            // The limits are checked after pruning and include the new value: at most 50
            // invitations and 4 * 1024 * 1024 = 4,194,304 UTF-8 bytes of stored text.
            if (count > 50 || bytes > 4L * 1024L * 1024L)
                throw new SecurityException("Слишком много незавершённых приглашений. Дождитесь завершения прежних");
            // The session is checked again just before writing; a failure here rolls the bucket
            // back.
            active.check();
            save();
        } catch (Exception exception) {
            // Roll the bucket back to its state before the change.
            root.put("group_state", snapshot);
            throw exception;
        }
    }

    synchronized void replaceHistoryRecipient(
            JSONObject current,
            JSONObject value,
            GroupHistoryRecipient.Checked checked
    ) throws Exception {
        checked.require(this, current, value);
        // Compare-and-set: the write only goes ahead when the stored bucket still equals current.
        if (!GroupHistoryRecipient.bucket(this).toString().equals(current.toString()))
            throw new SecurityException("Подготовка истории изменилась");
        GroupHistoryRecipient.validateBucket(this, value);
        // A null fallback tells an absent key apart from a stored one, so the rollback can remove
        // it rather than write back an empty value.
        String old = bucket("group_state").optString("group-history-recipient-v1", null);
        try {
            bucket("group_state").put("group-history-recipient-v1", value.toString());
            save();
        } catch (Exception exception) {
            if (old == null) bucket("group_state").remove("group-history-recipient-v1");
            else bucket("group_state").put("group-history-recipient-v1", old);
            throw exception;
        }
    }

}
