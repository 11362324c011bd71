/*
 * Builds a group-invitation packet and moves it through the phases "intent", "offered" and
 * "consented". intent checks the caller's signed role and both device rosters, then records what
 * is needed to sign. createPacket passes that record to GroupInvitation.create. offered checks
 * that the signed invitation matches the record, reviews it and stores it. consented verifies a
 * consent against current rosters whose roots must match the stored ones. Each stage first calls
 * active and works on a copy of the packet it was given.
 */
package ru.selvilor.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupOffer {

    /**
     * Round-trips through a string, so later puts such as the phase change land on a new object
     * and not on the caller's packet.
     */
    private static JSONObject copy(JSONObject source) throws Exception {
        return new JSONObject(source.toString());
    }

    /**
     * Keeps only "anchor" and "state" and drops any other keys; a missing key makes getJSONObject
     * throw.
     */
    private static JSONObject roster(JSONObject source) throws Exception {
        return new JSONObject()
            .put("anchor", copy(source.getJSONObject("anchor")))
            .put("state", copy(source.getJSONObject("state")));
    }

    /**
     * Projects a device onto its three identifying fields; the comparisons below ignore every
     * other field.
     */
    private static JSONObject device(JSONObject source) throws Exception {
        return new JSONObject()
            .put("device_id", source.getString("device_id"))
            .put("signal_device_id", source.getInt("signal_device_id"))
            .put("identity_key", source.getString("identity_key"));
    }

    /**
     * Equal only when device_id, signal_device_id and identity_key all agree after projection.
     */
    private static boolean sameDevice(JSONObject first, JSONObject second) throws Exception {
        return device(first).toString().equals(device(second).toString());
    }

    /**
     * A root matches when both the user_id and the projected device are equal.
     */
    private static boolean sameRoot(JSONObject first, JSONObject second) throws Exception {
        return first.getString("user_id").equals(second.getString("user_id"))
            && sameDevice(first, second);
    }

    static JSONObject intent(
        String intentId,
        String realm,
        String userId,
        JSONObject sourceDevice,
        JSONObject groupState,
        JSONObject group,
        JSONObject managerState,
        JSONObject targetState,
        String name,
        String description,
        long createdAt
    ) throws Exception {
        // The public snapshot supplies the realm, group_id, status, members and expires_at checked
        // below and is stored in the intent as "previous".
        JSONObject previous = GroupAuthority.publicSnapshot(groupState);
        JSONObject managerRoster = roster(managerState);
        JSONObject targetRoster = roster(targetState);
        JSONObject device = device(sourceDevice);
        JSONObject managerAnchor = managerRoster.getJSONObject("anchor");
        String targetUserId = targetRoster.getJSONObject("anchor").getString("user_id");
        // The intent id must be a lowercase UUID v4.
        if (!intentId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
            || !realm.equals(previous.getString("realm"))
            || !realm.equals(group.getString("realm"))
            || !previous.getString("group_id").equals(group.getString("group_id"))
            || !userId.equals(managerAnchor.getString("user_id"))
            || userId.equals(targetUserId)
            || name.trim().isEmpty()
            || name.length() > 80
            || description.length() > 1000
            || !"open".equals(previous.getString("status"))) {
            // Reached when the realms or group ids differ, the caller is not the manager anchor,
            // the caller invites themself, the name is blank or over 80 chars, the description is
            // over 1000 chars, or the group is not "open".
            throw new SecurityException("Неверное локальное намерение пригласить в группу");
        }
        // One pass does two jobs: it rejects a target already listed, even after the caller's
        // entry was found, and it looks for the caller's privileged entry.
        JSONArray members = previous.getJSONArray("members");
        boolean found = false;
        for (int index = 0; index < members.length(); index += 1) {
            JSONObject member = members.getJSONObject(index);
            if (targetUserId.equals(member.getString("user_id"))) {
                throw new SecurityException("Этот участник уже состоит в группе");
            }
            // Only an owner or moderator whose signed root matches the manager roster may invite.
            if (userId.equals(member.getString("user_id"))
                && Arrays.asList("owner", "moderator").contains(member.getString("role"))
                && sameDevice(member.getJSONObject("root"), managerAnchor)) {
                found = true;
            }
        }
        if (!found) throw new SecurityException("Нет подписанного права приглашать");
        // The signing device must pass the manager roster's member check at createdAt before
        // anything is built.
        DeviceRoster.requireMembers(
            managerRoster.getJSONObject("state"),
            new JSONArray().put(device),
            createdAt
        );
        // The target roster's own devices are bound against its own state at createdAt.
        DeviceRoster.bindDevices(
            targetRoster.getJSONObject("state"),
            targetRoster.getJSONObject("state").getJSONArray("devices"),
            createdAt
        );
        // The intent lives at most 15 minutes and never outlives the group or either roster.
        long expiresAt = Math.min(
            createdAt + 15L * 60 * 1000,
            Math.min(
                previous.getLong("expires_at"),
                Math.min(
                    managerRoster.getJSONObject("state").getLong("expires_at"),
                    targetRoster.getJSONObject("state").getLong("expires_at")
                )
            )
        );
        // Example: createdAt 1_000_000 gives a cap of 1_900_000; if the manager roster expires at
        // 1_500_000, expiresAt becomes 1_500_000. A group or roster that expires at or before
        // createdAt throws here.
        if (expiresAt <= createdAt) {
            throw new SecurityException("Обновите подтверждённые составы устройств");
        }
        // The anchor names the owner from the given group: its projected device plus user_id.
        JSONObject anchor = new JSONObject()
            .put("realm", realm)
            .put("group_id", previous.getString("group_id"))
            .put("owner", device(group.getJSONObject("owner")).put("user_id", group.getJSONObject("owner").getString("user_id")));
        return new JSONObject()
            .put("version", 1)
            .put("phase", "intent")
            .put("intent", new JSONObject()
                .put("id", intentId)
                .put("realm", realm)
                .put("user", userId)
                .put("device", device)
                .put("previous", previous)
                .put("anchor", anchor)
                .put("manager_roster", managerRoster)
                .put("target_roster", targetRoster)
                .put("name", name)
                .put("description", description)
                .put("created_at", createdAt)
                .put("expires_at", expiresAt));
    }

    /**
     * Shared gate for every later stage: it checks that the packet belongs to this profile and
     * device and that the current time lies in the intent's window.
     */
    static void active(
        JSONObject invitation,
        String userId,
        String realm,
        JSONObject device,
        DeviceRosterClient.Active active,
        DeviceRosterClient.Clock clock
    ) throws Exception {
        // The liveness check runs first, so a failed check stops the gate before the packet is
        // read.
        active.check();
        JSONObject intent = invitation.getJSONObject("intent");
        long now = clock.now();
        // Allows up to two minutes of clock skew for the creation time.
        if (
            GroupAuthority.integer(invitation.opt("version")) != 1L
            || !userId.equals(intent.optString("user"))
            || !realm.equals(intent.optString("realm"))
            || !sameDevice(device, intent.getJSONObject("device"))
            || intent.getLong("expires_at") <= now
            || intent.getLong("created_at") > now + 120_000
        ) {
            // Example with now = 10_000: created_at 130_000 passes, 130_001 fails, and expires_at
            // 10_000 fails because it must be strictly later than now.
            throw new SecurityException("Сохранённое приглашение истекло или относится к другому профилю");
        }
    }

    static JSONObject createPacket(
        JSONObject packet,
        GroupInvitation.Sign sign,
        DeviceRosterClient.Active active,
        DeviceRosterClient.Clock clock
    ) throws Exception {
        JSONObject copy = copy(packet);
        JSONObject intent = copy.getJSONObject("intent");
        // User, realm and device are read from the packet itself, so this call mainly checks
        // version, time window and liveness.
        active(copy, intent.getString("user"), intent.getString("realm"), intent.getJSONObject("device"), active, clock);
        if (!"intent".equals(copy.optString("phase"))) throw new SecurityException("Приглашение уже подготовлено");
        // Wraps the caller's check so that each check made during signing also tests the intent's
        // expiry; signing that runs past expires_at is aborted.
        DeviceRosterClient.Active activeCheck = () -> {
            active.check();
            if (intent.getLong("expires_at") <= clock.now()) {
                throw new SecurityException("Срок приглашения истёк во время подписи");
            }
        };
        // The clock handed to create is pinned to created_at, so the signed issued_at equals
        // created_at, which offered requires exactly.
        long createdAt = intent.getLong("created_at");
        return GroupInvitation.create(
            intent.getString("id"),
            intent.getString("realm"),
            intent.getJSONObject("previous"),
            intent.getJSONObject("anchor"),
            intent.getJSONObject("manager_roster"),
            intent.getJSONObject("target_roster"),
            intent.getJSONObject("device"),
            intent.getString("name"),
            intent.getString("description"),
            sign,
            activeCheck,
            () -> createdAt
        );
    }

    static JSONObject offered(
        JSONObject packet,
        JSONObject signedInvitation,
        DeviceRosterClient.Active active,
        DeviceRosterClient.Clock clock
    ) throws Exception {
        JSONObject copy = copy(packet);
        JSONObject intent = copy.getJSONObject("intent");
        JSONObject invitation = copy(signedInvitation);
        active(copy, intent.getString("user"), intent.getString("realm"), intent.getJSONObject("device"), active, clock);
        // Phase must still be "intent", and the signed invitation must repeat the intent's id,
        // name, description, created_at as issued_at, expires_at, and the signer's device and
        // user.
        if (
            !"intent".equals(copy.optString("phase"))
            || !intent.getString("id").equals(invitation.optString("id"))
            || !intent.getString("name").equals(invitation.optString("name"))
            || !intent.getString("description").equals(invitation.optString("description"))
            || intent.getLong("created_at") != GroupAuthority.integer(invitation.opt("issued_at"))
            || intent.getLong("expires_at") != GroupAuthority.integer(invitation.opt("expires_at"))
            || !sameDevice(intent.getJSONObject("device"), invitation.getJSONObject("document").getJSONObject("signer"))
            || !intent.getString("user").equals(invitation.getJSONObject("document").getJSONObject("signer").optString("user_id"))
        ) {
            throw new SecurityException("Подписанное приглашение не соответствует сохранённому действию");
        }
        JSONObject targetRoster = intent.getJSONObject("target_roster");
        JSONArray devices = targetRoster.getJSONObject("state").getJSONArray("devices");
        // An empty device list is rejected because only the first target device is passed to
        // review.
        if (devices.length() == 0) throw new SecurityException("Нет подтверждённого устройства получателя");
        GroupInvitation.review(
            invitation,
            intent.getJSONObject("previous"),
            intent.getJSONObject("anchor"),
            intent.getJSONObject("manager_roster"),
            targetRoster,
            devices.getJSONObject(0),
            targetRoster.getJSONObject("anchor").getString("user_id"),
            intent.getString("realm"),
            active,
            clock
        );
        // Checked again after review, since review may take time, before the phase changes.
        active.check();
        // The stored invitation is the copy, so later changes to signedInvitation do not reach the
        // packet.
        return copy.put("phase", "offered").put("invitation", invitation);
    }

    static JSONObject consented(
        JSONObject packet,
        JSONObject consent,
        JSONObject managerState,
        JSONObject targetState,
        DeviceRosterClient.Active active,
        DeviceRosterClient.Clock clock
    ) throws Exception {
        JSONObject copy = copy(packet);
        JSONObject intent = copy.getJSONObject("intent");
        // Rosters are rebuilt from the current states; their roots must equal the stored ones, but
        // their device lists and expiry may have moved on.
        JSONObject managerRoster = roster(managerState);
        JSONObject targetRoster = roster(targetState);
        active(copy, intent.getString("user"), intent.getString("realm"), intent.getJSONObject("device"), active, clock);
        // "consented" is accepted as well as "offered", so a repeated consent goes through full
        // verification again.
        if (
            !Arrays.asList("offered", "consented").contains(copy.optString("phase"))
            || !sameRoot(managerRoster.getJSONObject("anchor"), intent.getJSONObject("manager_roster").getJSONObject("anchor"))
            || !sameRoot(targetRoster.getJSONObject("anchor"), intent.getJSONObject("target_roster").getJSONObject("anchor"))
        ) throw new SecurityException("Нельзя заменить корни подписантов приглашения");
        // Verification uses the fresh rosters rather than the ones saved in the intent.
        JSONObject verified = GroupInvitation.verifyConsent(
            copy.getJSONObject("invitation"),
            consent,
            intent.getJSONObject("previous"),
            intent.getJSONObject("anchor"),
            managerRoster,
            targetRoster,
            intent.getString("realm"),
            active,
            clock
        );
        // Already consented: the consent is verified again but the stored packet is kept as is.
        if ("consented".equals(copy.optString("phase"))) return copy;
        // Liveness is checked once more before the packet records the consent copy and the
        // verification result.
        active.check();
        return copy
            .put("phase", "consented")
            .put("consent", copy(consent))
            .put("verified", verified);
    }
}
