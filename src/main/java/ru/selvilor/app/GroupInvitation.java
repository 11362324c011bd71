/*
 * Builds, checks and countersigns invitations that add one new member to an existing group roster.
 * create() derives the next roster document from a checkpoint (sequence + 1, previous = checkpoint
 * hash), signs it, then signs a canonical text of the whole invitation. review() rebuilds that
 * text on the recipient's side, matches the embedded checkpoint and anchor against the caller's
 * copies, and verifies both rosters and the signature; introduction() runs the same review against
 * the checkpoint and anchor carried inside the invitation. The consent methods sign only if a
 * fresh review reproduces the record the user saw, and verifyConsent lets the inviting side
 * re-check that consent.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupInvitation {
    /**
     * Fifteen minutes in milliseconds (15 × 60 × 1000 = 900000); normalized() rejects an
     * invitation whose expires_at minus issued_at exceeds it, and create() caps expiry at now +
     * MAX_AGE.
     */
    static final long MAX_AGE = 15 * 60 * 1000L;
    /**
     * Signing callback that turns a canonical text into a signature string; create() calls it
     * twice (roster document, then whole invitation) and signReviewed() once, and review() later
     * expects invitation signatures to have isSignature's 86-characters-plus-== shape.
     */
    interface Sign { String sign(String canonical) throws Exception; }

    /**
     * Deep copy by serialising and reparsing, so later put() calls on the copy cannot change the
     * caller's object.
     */
    private static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }
    /**
     * Identifiers are 1 to 128 characters from letters, digits and . _ : -; non-strings, including
     * the null that opt() returns for a missing key, fail.
     */
    private static boolean isId(Object value) { return value instanceof String && ((String) value).matches("[a-zA-Z0-9._:-]{1,128}"); }
    /**
     * Exactly 64 lowercase hex digits, the form digest() produces.
     */
    private static boolean isHash(Object value) { return value instanceof String && ((String) value).matches("[a-f0-9]{64}"); }
    private static boolean isSignature(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9+/]{86}=="); }

    /**
     * Validates a device description and reduces it to the triple [device_id, signal_device_id,
     * identity_key], dropping extra fields such as user_id. signal_device_id must lie in 1..127
     * and identity_key must match the fixed pattern, otherwise SecurityException.
     */
    private static JSONArray device(JSONObject value) throws Exception {
        long id = GroupAuthority.integer(value.opt("signal_device_id"));
        if (!isId(value.opt("device_id")) || id < 1 || id > 127
            || !(value.opt("identity_key") instanceof String)
            || !value.getString("identity_key").matches("B[Q-Za-f][A-Za-z0-9+/]{42}"))
            throw new SecurityException("Неверное устройство приглашения");
        return new JSONArray().put(value.getString("device_id")).put(id).put(value.getString("identity_key"));
    }
    /**
     * Same validation as device(), returned as an object holding only the three device keys, so
     * the copies handed out carry nothing else.
     */
    private static JSONObject publicDevice(JSONObject value) throws Exception {
        JSONArray item = device(value);
        return new JSONObject().put("device_id", item.get(0)).put("signal_device_id", item.get(1))
            .put("identity_key", item.get(2));
    }
    /**
     * Keeps only realm, group_id and the owner's device triple plus user_id; owner.user_id is not
     * checked here, normalized() checks it with isId.
     */
    private static JSONObject publicAnchor(JSONObject value) throws Exception {
        return new JSONObject().put("realm", value.getString("realm")).put("group_id", value.getString("group_id"))
            .put("owner", publicDevice(value.getJSONObject("owner")).put("user_id", value.getJSONObject("owner").getString("user_id")));
    }
    /**
     * Compares two devices by their encoded triples, so differing extra fields do not matter; both
     * inputs must pass device() or the comparison throws instead of returning false.
     */
    private static boolean sameDevice(JSONObject a, JSONObject b) throws Exception {
        return WireJson.encode(device(a)).equals(WireJson.encode(device(b)));
    }

    /**
     * Returns a validated copy in which checkpoint is replaced by its public snapshot and anchor
     * by publicAnchor; canonical(), review() and introduction() all go through it, so every field
     * they read has passed these checks.
     */
    private static JSONObject normalized(JSONObject value) throws Exception {
        JSONObject invitation = copy(value);
        JSONObject document = invitation.getJSONObject("document");
        JSONObject anchor = invitation.getJSONObject("anchor");
        JSONObject manager = invitation.getJSONObject("manager");
        long issuedAt = GroupAuthority.integer(invitation.opt("issued_at"));
        long expiresAt = GroupAuthority.integer(invitation.opt("expires_at"));
        // Rejects unless version is 1, id has the lowercase version-4 UUID layout, name is
        // non-blank and at most 80 characters, description at most 1000, history is "all", and the
        // lifetime is positive and at most MAX_AGE (issued 1000, expires 901000 passes; expires
        // 901001 fails). Realm, group_id and both timestamps must also agree with the document,
        // realm and group_id with the anchor, and the manager needs a well-formed signature and
        // roster hash.
        if (GroupAuthority.integer(invitation.opt("version")) != 1
            || !invitation.getString("id").matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
            || !isId(invitation.opt("target_user_id"))
            || !(invitation.opt("name") instanceof String) || invitation.getString("name").trim().isEmpty()
            || invitation.getString("name").length() > 80
            || !(invitation.opt("description") instanceof String) || invitation.getString("description").length() > 1000
            || !"all".equals(invitation.opt("history")) || expiresAt <= issuedAt || expiresAt - issuedAt > MAX_AGE
            || !invitation.getString("realm").equals(document.getString("realm"))
            || !invitation.getString("group_id").equals(document.getString("group_id"))
            || issuedAt != GroupAuthority.integer(document.opt("issued_at"))
            || expiresAt != GroupAuthority.integer(document.opt("expires_at"))
            || !invitation.getString("realm").equals(anchor.getString("realm"))
            || !invitation.getString("group_id").equals(anchor.getString("group_id"))
            || !isId(anchor.getJSONObject("owner").opt("user_id"))
            || !isSignature(manager.opt("signature")) || !isHash(manager.opt("signer_roster_hash")))
            throw new SecurityException("Некорректное защищённое приглашение");
        // Both results are discarded, so these calls matter only if they throw; device() does so
        // for a malformed owner device.
        GroupAuthority.canonical(document); device(anchor.getJSONObject("owner"));
        JSONObject checkpoint = GroupAuthority.publicSnapshot(invitation.getJSONObject("checkpoint"));
        // Ties the new document to the checkpoint it extends: same realm and group, previous
        // equals the checkpoint hash, and sequence exactly one more (checkpoint 7 requires
        // document 8). The invitation also may not outlive the checkpoint.
        if (!invitation.getString("realm").equals(checkpoint.getString("realm"))
            || !invitation.getString("group_id").equals(checkpoint.getString("group_id"))
            || !document.getString("previous").equals(checkpoint.getString("hash"))
            || document.getLong("sequence") != checkpoint.getLong("sequence") + 1
            || expiresAt > checkpoint.getLong("expires_at"))
            throw new SecurityException("Не подтверждён checkpoint приглашения");
        invitation.put("checkpoint", checkpoint);
        // The 262144-character limit is measured after the checkpoint is swapped for its snapshot
        // but before the anchor is trimmed.
        if (invitation.toString().length() > 256 * 1024) throw new SecurityException("Слишком большое приглашение");
        invitation.put("anchor", publicAnchor(anchor));
        return invitation;
    }

    /**
     * Produces the text the top-level invitation signature covers: a fixed prefix line, then a
     * JSON array that holds the fields at fixed positions rather than under object keys. The
     * top-level signature is not part of it, while the manager's document signature and roster
     * hash are. Because normalized() runs first, an invalid invitation throws instead of yielding
     * text.
     */
    static String canonical(JSONObject value) throws Exception {
        JSONObject invitation = normalized(value);
        JSONObject owner = invitation.getJSONObject("anchor").getJSONObject("owner");
        JSONObject manager = invitation.getJSONObject("manager");
        // The owner entry is flattened to [user_id, device_id, signal_device_id, identity_key].
        JSONArray anchor = new JSONArray().put(owner.getString("user_id"));
        JSONArray device = device(owner); for (int i = 0; i < device.length(); i++) anchor.put(device.get(i));
        return "MAYAK-GROUP-INVITATION/1\n" + WireJson.encode(new JSONArray()
            .put(1).put(invitation.getString("id")).put(invitation.getString("realm"))
            .put(invitation.getString("group_id")).put(invitation.getString("target_user_id"))
            .put(invitation.getString("name")).put(invitation.getString("description"))
            .put(invitation.getString("history")).put(invitation.getLong("issued_at"))
            .put(invitation.getLong("expires_at")).put(anchor)
            .put(GroupAuthority.canonical(invitation.getJSONObject("checkpoint")))
            .put(invitation.getJSONObject("checkpoint").getString("hash"))
            .put(GroupAuthority.canonical(invitation.getJSONObject("document")))
            .put(manager.getString("signature")).put(manager.getString("signer_roster_hash")));
    }
    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters, so results pass isHash(); masking
     * with 0xff makes a negative byte such as -1 print as ff.
     */
    private static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(); for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }
    // Tolerates up to two minutes of clock skew on the issue time.
    private static void time(JSONObject invitation, long now) throws Exception {
        GroupAuthority.integer(now);
        // Example: with issued_at 1000000 and expires_at 1500000, now 1100000 passes. now 1500000
        // fails because expiry is exclusive, and now 870000 fails because 1000000 > 870000 +
        // 120000 = 990000.
        if (invitation.getLong("issued_at") > now + 2 * 60 * 1000L || invitation.getLong("expires_at") <= now)
            throw new SecurityException("Приглашение истекло. Попросите новое.");
    }
    /**
     * Admission proof for GroupAuthority: the manager's document signature and roster hash, plus
     * an admissions map from the target user to an empty string; verifyConsent replaces that entry
     * with the real consent.
     */
    private static JSONObject proof(JSONObject invitation) throws Exception {
        return new JSONObject().put("signature", invitation.getJSONObject("manager").getString("signature"))
            .put("signer_roster_hash", invitation.getJSONObject("manager").getString("signer_roster_hash"))
            .put("admissions", new JSONObject().put(invitation.getString("target_user_id"), ""));
    }
    /**
     * Linear search returning the first member with that user_id; an absent user throws rather
     * than yielding null, so callers need no null check.
     */
    private static JSONObject member(JSONObject document, String user) throws Exception {
        JSONArray members = document.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (user.equals(members.getJSONObject(i).getString("user_id")))
            return members.getJSONObject(i);
        throw new SecurityException("Участник отсутствует в подтверждённом составе");
    }
    /**
     * Confirms the recipient's personal roster belongs to user (anchor and state user_id,
     * well-formed state hash) and authorizes the receiving device for the new document. It also
     * requires that the root recorded for user in the document is that roster's anchor device, so
     * an invitation built against an older root is refused.
     */
    private static void own(JSONObject personal, String user, JSONObject target, JSONObject document) throws Exception {
        if (!user.equals(personal.getJSONObject("anchor").optString("user_id"))
            || !user.equals(personal.getJSONObject("state").optString("user_id"))
            || !isHash(personal.getJSONObject("state").opt("hash")))
            throw new SecurityException("Приглашение относится к другому аккаунту");
        // Works on a copy of target with user_id attached, leaving the caller's device object
        // unchanged.
        DeviceRosterHistory.authorize(personal, new JSONObject(target.toString()).put("user_id", user), document);
        if (!sameDevice(member(document, user).getJSONObject("root"), personal.getJSONObject("anchor")))
            throw new SecurityException("Корень получателя изменился. Требуется новое приглашение.");
    }

    /**
     * Inviter side. checkpointValue is the current confirmed roster and anchorValue the group
     * root. inviterValue and targetValue are the device-roster records (anchor and state) of
     * inviter and recipient. signerValue becomes the document signer, and review() verifies the
     * invitation signature with its identity_key, so sign must use that device's key.
     */
    static JSONObject create(String id, String realm, JSONObject checkpointValue, JSONObject anchorValue,
            JSONObject inviterValue, JSONObject targetValue, JSONObject signerValue, String name, String description,
            Sign sign, DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        active.check(); JSONObject checkpoint = copy(checkpointValue), anchor = publicAnchor(anchorValue), inviter = copy(inviterValue), target = copy(targetValue), signer = publicDevice(signerValue); long now = clock.now();
        String manager = inviter.getJSONObject("anchor").getString("user_id"), targetUser = target.getJSONObject("anchor").getString("user_id");
        // The target's roster state must be current (issued no later than now, expiring after
        // now), and realm must match both checkpoint and anchor.
        if (!realm.equals(checkpoint.optString("realm")) || !realm.equals(anchor.optString("realm")) || !anchor.getString("group_id").equals(checkpoint.getString("group_id"))
            || !isId(targetUser) || !targetUser.equals(target.getJSONObject("state").optString("user_id"))
            || target.getJSONObject("state").getLong("issued_at") > now || target.getJSONObject("state").getLong("expires_at") <= now)
            throw new SecurityException("Нет подтверждённого нового получателя приглашения");
        // Rebuilds the member list with only user_id, role and a validated root triple, so a
        // malformed existing member aborts creation.
        JSONArray copyMembers = new JSONArray(); JSONArray members = checkpoint.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) { JSONObject item = members.getJSONObject(i);
            copyMembers.put(new JSONObject().put("user_id", item.getString("user_id")).put("role", item.getString("role"))
                .put("root", publicDevice(item.getJSONObject("root")))); }
        for (int i = 0; i < copyMembers.length(); i++) if (targetUser.equals(copyMembers.getJSONObject(i).getString("user_id")))
            throw new SecurityException("Получатель уже состоит в группе");
        // Only an owner or moderator whose checkpoint root is the inviter's anchor device may
        // invite; member() throws if the inviter is not in the checkpoint.
        JSONObject actor = member(checkpoint, manager);
        if (!Arrays.asList("owner", "moderator").contains(actor.getString("role")) || !sameDevice(actor.getJSONObject("root"), inviter.getJSONObject("anchor")))
            throw new SecurityException("Нет подтверждённого права приглашать");
        // Expiry is the earliest of the checkpoint, now + MAX_AGE and both roster states. Example:
        // now 1000000, checkpoint 1500000, inviter 2000000, target 1700000 gives min(1500000,
        // 1900000, 2000000, 1700000) = 1500000.
        long expiry = Math.min(checkpoint.getLong("expires_at"), Math.min(now + MAX_AGE, Math.min(inviter.getJSONObject("state").getLong("expires_at"), target.getJSONObject("state").getLong("expires_at"))));
        JSONObject targetDevice = target.getJSONObject("anchor");
        // The recipient is appended last with role member, its root taken from the target roster's
        // anchor.
        copyMembers.put(new JSONObject().put("user_id", targetUser).put("role", "member").put("root",
            new JSONObject().put("device_id", targetDevice.getString("device_id"))
                .put("signal_device_id", targetDevice.getInt("signal_device_id"))
                .put("identity_key", targetDevice.getString("identity_key"))));
        // The next roster document copies version from the checkpoint and sets sequence + 1 and
        // previous = checkpoint hash, exactly what normalized() later demands.
        JSONObject document = new JSONObject().put("version", checkpoint.getLong("version")).put("realm", realm)
            .put("group_id", checkpoint.getString("group_id")).put("sequence", checkpoint.getLong("sequence") + 1)
            .put("previous", checkpoint.getString("hash")).put("issued_at", now).put("expires_at", expiry)
            .put("status", "open").put("signer", new JSONObject(signer.toString()).put("user_id", manager)).put("members", copyMembers);
        // Confirms the signing device belongs to the inviter's roster for this document before
        // anything is signed.
        DeviceRosterHistory.authorize(inviter, document.getJSONObject("signer"), document);
        // The first signature covers the roster document alone; the inviter's roster state hash is
        // recorded so reviewers can match it against their own copy of that roster.
        JSONObject manifest = new JSONObject().put("signature", sign.sign(GroupAuthority.canonical(document)))
            .put("signer_roster_hash", inviter.getJSONObject("state").getString("hash"));
        active.check();
        JSONObject invitation = new JSONObject().put("version", 1).put("id", id).put("realm", realm)
            .put("group_id", document.getString("group_id")).put("target_user_id", targetUser).put("name", name)
            .put("description", description).put("history", "all").put("issued_at", now).put("expires_at", expiry)
            .put("anchor", anchor).put("checkpoint", GroupAuthority.publicSnapshot(checkpoint)).put("document", document).put("manager", manifest);
        // Runs the same admission review that recipients run, with the placeholder proof, so an
        // invitation that would fail there is not issued; the result is not used.
        GroupAuthority.reviewAdmission(checkpoint, document, proof(invitation), anchor, inviter, now);
        // The second signature covers canonical(invitation), which re-runs normalized(), so id
        // format and name and description limits are enforced here; the time check then uses a
        // clock reading taken after signing.
        active.check(); invitation.put("signature", sign.sign(canonical(invitation))); active.check(); time(invitation, clock.now());
        return copy(invitation);
    }

    /**
     * Recipient side, producing a review-only record. checkpointValue and rootValue are the
     * recipient's own confirmed checkpoint and group root, managerValue the inviter's device
     * roster, personalValue the recipient's roster and targetValue the receiving device.
     */
    static JSONObject review(JSONObject value, JSONObject checkpointValue, JSONObject rootValue, JSONObject managerValue,
            JSONObject personalValue, JSONObject targetValue, String userId, String realm,
            DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        active.check();
        JSONObject invitation = normalized(value), checkpoint = copy(checkpointValue), manager = copy(managerValue),
            personal = copy(personalValue), target = publicDevice(targetValue);
        // The canonical text is computed once and reused for both signature verification and the
        // invitation hash.
        String invitationCanonical = canonical(invitation); time(invitation, clock.now());
        JSONObject root = copy(rootValue), expectedRoot = invitation.getJSONObject("anchor");
        // The invitation's anchor must equal the caller's confirmed root, compared by realm,
        // group, owner user and owner device triple.
        if (!root.getString("realm").equals(expectedRoot.getString("realm"))
            || !root.getString("group_id").equals(expectedRoot.getString("group_id"))
            || !root.getJSONObject("owner").getString("user_id").equals(expectedRoot.getJSONObject("owner").getString("user_id"))
            || !sameDevice(root.getJSONObject("owner"), expectedRoot.getJSONObject("owner")))
            throw new SecurityException("Подтверждённый корень группы изменился");
        JSONObject embedded = invitation.getJSONObject("checkpoint");
        // The caller's checkpoint hash must equal the embedded one, both canonical forms must be
        // identical, and the embedded hash must be the SHA-256 of that form, so a hash cannot be
        // paired with different content.
        if (!checkpoint.getString("hash").equals(embedded.getString("hash"))
            || !GroupAuthority.canonical(checkpoint).equals(GroupAuthority.canonical(embedded))
            || !digest(GroupAuthority.canonical(embedded)).equals(embedded.getString("hash")))
            throw new SecurityException("Состав checkpoint изменился");
        active.check();
        // The invitation must be addressed to this realm and user, carry a well-formed top-level
        // signature, and have been signed under the inviter roster state the caller holds.
        if (!realm.equals(invitation.optString("realm")) || !userId.equals(invitation.optString("target_user_id"))
            || !isSignature(invitation.opt("signature"))
            || !manager.getJSONObject("state").getString("hash").equals(invitation.getJSONObject("manager").getString("signer_roster_hash")))
            throw new SecurityException("Приглашение относится к другому профилю или сертификату");
        JSONObject issuer = member(checkpoint, invitation.getJSONObject("document").getJSONObject("signer").getString("user_id"));
        if (!issuer.getString("user_id").equals(manager.getJSONObject("anchor").optString("user_id")) || !sameDevice(issuer.getJSONObject("root"), manager.getJSONObject("anchor")))
            throw new SecurityException("Не подтверждён корень приглашающего");
        DeviceRosterHistory.authorize(manager, invitation.getJSONObject("document").getJSONObject("signer"), invitation.getJSONObject("document"));
        own(personal, userId, target, invitation.getJSONObject("document"));
        // Verifies the top-level signature over the canonical text with the document signer's
        // identity_key.
        if (!DeviceRoster.verifySignature(invitation.getJSONObject("document").getJSONObject("signer").getString("identity_key"), invitationCanonical, invitation.get("signature")))
            throw new SecurityException("Подпись приглашения не подтверждена");
        active.check();
        // reviewAdmission reports the admitted target and the document; the target must be this
        // user.
        JSONObject review = GroupAuthority.reviewAdmission(checkpoint, invitation.getJSONObject("document"), proof(invitation),
            invitation.getJSONObject("anchor"), manager, clock.now());
        active.check();
        if (!userId.equals(review.getJSONObject("target").getString("user_id")))
            throw new SecurityException("Приглашён другой участник");
        String invitationHash = digest(invitationCanonical); active.check();
        // Time is checked again with a new clock reading after the verification steps.
        time(invitation, clock.now());
        // review_id binds realm, user, device, own roster hash, checkpoint hash and invitation
        // hash; reviewing the same invitation from another device, or after the recipient's roster
        // hash changes, gives a different digest.
        String reviewId = digest("MAYAK-GROUP-INVITATION-REVIEW/1\n" + WireJson.encode(new JSONArray()
            .put(realm).put(userId).put(device(target)).put(personal.getJSONObject("state").getString("hash"))
            .put(checkpoint.getString("hash")).put(invitationHash)));
        active.check();
        // trust existing-group marks that checkpoint and root came from the caller's parameters;
        // the returned document is the one from reviewAdmission.
        return new JSONObject().put("version", 1).put("stage", "review-only").put("trust", "existing-group")
            .put("review_id", reviewId).put("invitation_id", invitation.getString("id"))
            .put("invitation_hash", invitationHash).put("realm", realm).put("user", userId)
            .put("group_id", invitation.getString("group_id")).put("name", invitation.getString("name"))
            .put("description", invitation.getString("description")).put("history", invitation.getString("history"))
            .put("expires_at", invitation.getLong("expires_at")).put("base_hash", checkpoint.getString("hash"))
            .put("own_roster_hash", personal.getJSONObject("state").getString("hash"))
            .put("device", target).put("anchor", copy(invitation.getJSONObject("anchor")))
            .put("document", review.getJSONObject("document"));
    }

    /**
     * Review for a recipient without a confirmed copy of the group: the invitation's own
     * checkpoint and anchor serve as reference values, so trust rests on the inviter roster. The
     * record gets trust verified-inviter-introduction, the introducer's device, the checkpoint
     * snapshot, and a review_id rehashed over the earlier id plus the introducer.
     */
    static JSONObject introduction(JSONObject value, JSONObject managerValue, JSONObject personalValue, JSONObject targetValue, String userId, String realm,
            DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        // Normalizing first means the checkpoint and anchor passed on are the snapshot and trimmed
        // anchor, the same forms review() compares against.
        JSONObject invitation = normalized(value), manager = copy(managerValue);
        JSONObject review = review(invitation, invitation.getJSONObject("checkpoint"), invitation.getJSONObject("anchor"), manager, personalValue, targetValue, userId, realm, active, clock);
        active.check();
        JSONObject introducer = publicDevice(manager.getJSONObject("anchor")).put("user_id", manager.getJSONObject("anchor").getString("user_id"));
        review.put("trust", "verified-inviter-introduction").put("introduced_by", introducer)
            .put("checkpoint", GroupAuthority.publicSnapshot(invitation.getJSONObject("checkpoint")));
        review.put("review_id", digest("MAYAK-GROUP-INTRODUCTION-REVIEW/1\n" + WireJson.encode(new JSONArray()
            .put(review.getString("review_id")).put(introducer.getString("user_id")).put(device(introducer)))));
        active.check();
        time(invitation, clock.now());
        return review;
    }

    /**
     * Encodes every field of a review record at a fixed position, plus an introduction tail or
     * JSON null; a change in any listed field, including document or introducer, changes the text.
     * get() throws on a missing field, so an incomplete record fails instead of comparing equal.
     */
    private static String reviewContext(JSONObject value) throws Exception {
        JSONObject anchorOwner = value.getJSONObject("anchor").getJSONObject("owner");
        JSONArray owner = new JSONArray().put(anchorOwner.getString("user_id"));
        JSONArray ownerDevice = device(anchorOwner); for (int i = 0; i < ownerDevice.length(); i++) owner.put(ownerDevice.get(i));
        return WireJson.encode(new JSONArray()
            .put(value.get("version")).put(value.get("stage")).put(value.get("trust")).put(value.get("review_id"))
            .put(value.get("invitation_id")).put(value.get("invitation_hash")).put(value.get("realm")).put(value.get("user"))
            .put(value.get("group_id")).put(value.get("name")).put(value.get("description")).put(value.get("history"))
            .put(value.get("expires_at")).put(value.get("base_hash")).put(value.get("own_roster_hash"))
            .put(device(value.getJSONObject("device"))).put(owner)
            .put(GroupAuthority.canonical(value.getJSONObject("document")))
            .put("verified-inviter-introduction".equals(value.optString("trust"))
                ? new JSONArray().put(value.getJSONObject("introduced_by").getString("user_id"))
                    .put(device(value.getJSONObject("introduced_by")))
                    .put(GroupAuthority.canonical(value.getJSONObject("checkpoint")))
                    .put(value.getJSONObject("checkpoint").getString("hash"))
                : JSONObject.NULL));
    }

    /**
     * Consent for an invitation reviewed against the caller's own checkpoint and root.
     */
    static JSONObject signConsent(JSONObject value, JSONObject reviewedValue, JSONObject checkpointValue,
            JSONObject rootValue, JSONObject managerValue, JSONObject personalValue, JSONObject targetValue,
            String userId, String realm, Sign sign, DeviceRosterClient.Active active,
            DeviceRosterClient.Clock clock) throws Exception {
        return signReviewed(value, reviewedValue, checkpointValue, rootValue, managerValue,
            personalValue, targetValue, userId, realm, sign, active, clock, false);
    }

    /**
     * Introduction-path consent; checkpoint and root are null because introduction() uses those
     * embedded in the invitation.
     */
    static JSONObject signIntroductionConsent(JSONObject value, JSONObject reviewedValue,
            JSONObject managerValue, JSONObject personalValue, JSONObject targetValue,
            String userId, String realm, Sign sign, DeviceRosterClient.Active active,
            DeviceRosterClient.Clock clock) throws Exception {
        return signReviewed(value, reviewedValue, null, null, managerValue, personalValue,
            targetValue, userId, realm, sign, active, clock, true);
    }

    /**
     * Inviter-side check of a version 2 consent built by signReviewed. It re-runs review() with
     * the consent signer as the receiving device and personalValue as the target's roster, then
     * asks reviewConsentedAdmission for the candidate roster with the consent as admission proof.
     */
    static JSONObject verifyConsent(JSONObject value, JSONObject consentValue, JSONObject checkpointValue,
            JSONObject rootValue, JSONObject managerValue, JSONObject personalValue, String realm,
            DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        active.check();
        JSONObject invitation = copy(value), consent = copy(consentValue),
            checkpoint = copy(checkpointValue), root = copy(rootValue),
            manager = copy(managerValue), personal = copy(personalValue);
        String member = invitation.getString("target_user_id");
        // The invitation hash is recomputed from the invitation itself, so consent given for
        // different content under the same id is rejected.
        if (GroupAuthority.integer(consent.opt("version")) != 2
            || !invitation.getString("id").equals(consent.optString("invitation_id"))
            || !digest(canonical(invitation)).equals(consent.optString("invitation_hash"))
            || !member.equals(consent.getJSONObject("signer").optString("user_id")))
            throw new SecurityException("Согласие относится к другому участнику");
        JSONObject review = review(invitation, checkpoint, root, manager, personal,
            consent.getJSONObject("signer"), member, realm, active, clock);
        active.check();
        // Replaces the empty placeholder with the actual consent for the target user.
        JSONObject proof = proof(invitation).put("admissions", new JSONObject().put(member, consent));
        JSONObject candidate = GroupAuthority.reviewConsentedAdmission(checkpoint,
            invitation.getJSONObject("document"), proof, root, manager,
            new JSONObject().put(member, personal), clock.now()).getJSONObject("candidate");
        active.check();
        time(invitation, clock.now());
        return new JSONObject().put("version", 1).put("stage", "consent-verified")
            .put("invitation_id", invitation.getString("id"))
            .put("invitation_hash", review.getString("invitation_hash"))
            .put("realm", invitation.getString("realm"))
            .put("group_id", invitation.getString("group_id")).put("target_user_id", member)
            .put("candidate", candidate).put("proof", proof);
    }

    /**
     * Shared by both consent paths: recomputes the review, requires value to be the version 1
     * review-only record shown to the user with an identical reviewContext, then signs the consent
     * text and returns it as version 2.
     */
    private static JSONObject signReviewed(JSONObject value, JSONObject reviewedValue,
            JSONObject checkpointValue, JSONObject rootValue, JSONObject managerValue,
            JSONObject personalValue, JSONObject targetValue, String userId, String realm,
            Sign sign, DeviceRosterClient.Active active, DeviceRosterClient.Clock clock,
            boolean introduction) throws Exception {
        JSONObject consent = copy(value), reviewed;
        if (introduction) reviewed = introduction(reviewedValue,
            managerValue, personalValue, targetValue, userId, realm, active, clock);
        else reviewed = review(reviewedValue, checkpointValue, rootValue, managerValue,
            personalValue, targetValue, userId, realm, active, clock);
        active.check();
        if (GroupAuthority.integer(consent.opt("version")) != 1
            || !"review-only".equals(consent.optString("stage"))
            || !reviewContext(consent).equals(reviewContext(reviewed)))
            throw new SecurityException("Приглашение или устройство изменилось. Подтвердите заново.");
        // The signer is the reviewed receiving device plus the user id.
        JSONObject signer = new JSONObject(reviewed.getJSONObject("device").toString())
            .put("user_id", reviewed.getString("user"));
        String rosterHash = reviewed.getString("own_roster_hash");
        // The consent text covers the reviewed document, user, signing device, own roster hash,
        // invitation id and invitation hash.
        String canonical = GroupAuthority.invitationConsentText(reviewed.getJSONObject("document"),
            userId, signer, rosterHash, reviewed.getString("invitation_id"),
            reviewed.getString("invitation_hash"));
        String signature = sign.sign(canonical); active.check();
        // Checks the new signature against the reviewed device's identity_key, so a sign callback
        // that signs with a different key fails here.
        if (!DeviceRoster.verifySignature(signer.getString("identity_key"), canonical, signature))
            throw new SecurityException("Не подтверждена локальная подпись согласия");
        // The time window is read from the reviewed document's issued_at and expires_at.
        active.check(); time(reviewed.getJSONObject("document"), clock.now());
        return new JSONObject().put("version", 2).put("signer", signer)
            .put("roster_hash", rosterHash).put("invitation_id", reviewed.getString("invitation_id"))
            .put("invitation_hash", reviewed.getString("invitation_hash"))
            .put("signature", signature);
    }
}
