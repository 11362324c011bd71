/*
 * Publishes a signed group authority document in two phases. A proposal is built and checked
 * against the signer's own device roster and against either the group's saved creation intent or
 * its previous state. It is then signed and saved as a pending record through Prepare before any
 * request is sent. The pending record is then posted, and the advanced state goes to Commit only
 * after the server echoes the expected sequence and hash. A saved pending record is not signed
 * again: later calls rebuild it from its stored inputs and require an identical canonical form
 * before resending it.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupAuthorityPublisher {
    /**
     * Receives the pending record and the stored state it will replace, before any network request
     * is made.
     */
    interface Prepare { void save(JSONObject pending, JSONObject prior) throws Exception; }
    /**
     * Receives the server-confirmed next state, the pending record it settles, and the stored
     * state it replaces.
     */
    interface Commit { void save(JSONObject state, JSONObject pending, JSONObject prior) throws Exception; }

    /**
     * Deep copy made by serialising and reparsing, so later puts on the result leave the argument
     * untouched.
     */
    private static JSONObject copy(JSONObject object) throws Exception { return new JSONObject(object.toString()); }
    /**
     * Identity equality of two device or root records: user_id, device_id and identity_key as
     * strings, signal_device_id through GroupAuthority.integer. A null on either side never
     * matches.
     */
    private static boolean same(JSONObject left, JSONObject right) throws Exception {
        if (left == null || right == null) return false;
        for (String key : new String[] { "user_id", "device_id", "identity_key" })
            if (!left.optString(key).equals(right.optString(key))) return false;
        return GroupAuthority.integer(left.opt("signal_device_id"))
                == GroupAuthority.integer(right.opt("signal_device_id"));
    }

    private static JSONObject proposal(
            String realm,
            String owner,
            String groupId,
            JSONObject ownerDevice,
            JSONObject rosterRecord,
            JSONObject creation,
            JSONObject previous,
            String kind,
            long issuedAt,
            boolean group) throws Exception {
        // initialize is allowed only without previous state, and renew and upgrade only with it;
        // for example, renew with previous null throws.
        if (!kind.equals("initialize") && !kind.equals("renew") && !kind.equals("upgrade")
                || (previous != null && kind.equals("initialize"))
                || (previous == null && !kind.equals("initialize")))
            throw new SecurityException("Сначала завершите настройку состава группы");
        JSONObject anchor = rosterRecord.getJSONObject("anchor");
        // The signer is the owner's device tagged with the owner's user id; it is compared with
        // the creation intent and embedded in the document.
        JSONObject signer = copy(ownerDevice).put("user_id", owner);
        JSONObject rosterState = rosterRecord.getJSONObject("state");
        if (!owner.equals(anchor.optString("user_id")) || !owner.equals(rosterState.optString("user_id")))
            throw new SecurityException("Состав другого аккаунта");
        // The owner's device must belong to the owner's own roster at the issue time.
        DeviceRoster.requireMembers(rosterState, new JSONArray().put(ownerDevice), issuedAt);
        // A first document needs a creation intent for the same realm and user, whose nonce equals
        // groupId. groupId must match a lowercase version-4 UUID pattern, and the saved owner root
        // and device must equal the current anchor and signer.
        if (previous == null && (creation == null || !realm.equals(creation.optString("realm"))
                || !owner.equals(creation.optString("user")) || !groupId.equals(creation.optString("nonce"))
                || !groupId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || !same(creation.optJSONObject("owner_root"), anchor)
                || !same(copy(creation.getJSONObject("device")).put("user_id", owner), signer)))
            throw new SecurityException("Нет сохранённого намерения создать эту новую группу");
        // Later documents require the owner to hold the owner or moderator role in the previous
        // member list, and require the same realm and group with status open.
        if (previous != null) {
            boolean authorised = false;
            JSONArray members = previous.getJSONArray("members");
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                if (owner.equals(member.getString("user_id"))
                    && (member.getString("role").equals("owner") || member.getString("role").equals("moderator")))
                    authorised = true;
            }
            if (!authorised || !realm.equals(previous.getString("realm"))
                    || !groupId.equals(previous.getString("group_id")) || !"open".equals(previous.getString("status")))
                throw new SecurityException("Нет подписанного права продлить состав группы");
        }
        // Upgrades also need the plain owner role and a version 1 predecessor; previous is
        // non-null here because the check above rejects upgrade without it.
        if (kind.equals("upgrade")) {
            boolean owned = false;
            if (previous != null) for (int index = 0; index < previous.getJSONArray("members").length(); index++) {
                JSONObject member = previous.getJSONArray("members").getJSONObject(index);
                if (owner.equals(member.getString("user_id")) && "owner".equals(member.getString("role"))) owned = true;
            }
            if (!owned || previous.getInt("version") != 1)
                throw new SecurityException("Только владелец может обновить подписанный протокол группы");
        }
        // Six hours at most, never past the signer's own roster expiry.
        long expiresAt = Math.min(issuedAt + 21600000L, rosterState.getLong("expires_at"));
        // Example: issuedAt 1,000,000 with roster expiry 30,000,000 gives 22,600,000; a roster
        // expiring at 900,000 gives 900,000, which is not after issuedAt, so it throws.
        if (expiresAt <= issuedAt)
            throw new SecurityException("Обновите собственный подписанный состав устройств");
        // Only the anchor's three identity fields go into the owner's member root.
        JSONObject root = new JSONObject().put("device_id", anchor.getString("device_id"))
            .put("signal_device_id", anchor.getInt("signal_device_id"))
            .put("identity_key", anchor.getString("identity_key"));
        // upgrade gives 2; a first document gives 1 only when group is set, otherwise 2; renew
        // keeps the previous version.
        int version = kind.equals("upgrade") ? 2 : previous == null ? (group ? 1 : 2) : previous.getInt("version");
        // Sequence starts at 0 and increments by one, and previous links to the prior hash, or is
        // empty for a first document. Members are copied from the previous document unchanged, so
        // renew and upgrade never alter membership.
        JSONObject document = new JSONObject().put("version", version).put("realm", realm)
            .put("group_id", groupId).put("sequence", previous == null ? 0L : previous.getLong("sequence") + 1)
            .put("previous", previous == null ? "" : previous.getString("hash")).put("issued_at", issuedAt)
            .put("expires_at", expiresAt).put("status", "open").put("signer", signer)
            .put("members", previous == null
                ? new JSONArray().put(new JSONObject().put("user_id", owner).put("role", "owner").put("root", root))
                : new JSONArray(previous.getJSONArray("members").toString()));
        GroupAuthority.canonical(document);
        return document;
    }

    static JSONObject publish(
            String realm,
            String owner,
            String groupId,
            JSONObject ownerDevice,
            JSONObject rosterRecord,
            JSONObject creation,
            JSONObject currentState,
            String kind,
            DeviceRosterPublisher.Request request,
            DeviceRosterPublisher.Sign sign,
            Prepare prepare,
            Commit commit,
            DeviceRosterClient.Active active,
            DeviceRosterClient.Clock clock) throws Exception {
        // Зафиксировать исходные документы до любого сетевого или Keystore ожидания.
        active.check();
        // The inputs are copied before any await, so later changes by the caller cannot reach the
        // objects being checked and signed.
        JSONObject device = copy(ownerDevice);
        JSONObject roster = copy(rosterRecord);
        JSONObject original = currentState == null ? new JSONObject() : copy(currentState);
        JSONObject state = original.optJSONObject("state");
        JSONObject pending = original.optJSONObject("pending");
        if (!kind.equals("initialize") && !kind.equals("renew") && !kind.equals("upgrade") && !kind.equals("resume"))
            throw new SecurityException("Неизвестное действие группы");
        // The current roster is checked at the clock's time even on resume, although the resent
        // document is checked against its saved roster.
        DeviceRoster.bindDevices(roster.getJSONObject("state"), roster.getJSONObject("state")
            .getJSONArray("devices"), clock.now());
        DeviceRoster.requireMembers(roster.getJSONObject("state"), new JSONArray().put(device), clock.now());
        JSONObject ownRoot = roster.getJSONObject("anchor");
        JSONObject priorAnchor = original.optJSONObject("anchor");
        // Without a stored anchor, the group is anchored to the caller's own root.
        if (priorAnchor == null) priorAnchor = new JSONObject().put("realm", realm).put("group_id", groupId)
            .put("owner", copy(ownRoot));
        // A stored anchor must be for this realm and group, and before any state exists its owner
        // must equal the caller's own root.
        if (!realm.equals(priorAnchor.optString("realm")) || !groupId.equals(priorAnchor.optString("group_id"))
                || state == null && !same(priorAnchor.getJSONObject("owner"), ownRoot))
            throw new SecurityException("Нельзя автоматически заменить корень группы");
        boolean renewalNeeded = false;
        if (pending != null) {
            String savedKind = pending.getString("kind");
            // A pending record must be version 1 or 2, may not be an upgrade at version 1, and
            // must carry a known kind. The requested kind must be resume or match the saved one.
            // It must also be based on the current state hash, or an empty string with no state,
            // and be signed under the same own root.
            if (GroupAuthority.integer(pending.opt("version")) != 1
                    && GroupAuthority.integer(pending.opt("version")) != 2
                    || GroupAuthority.integer(pending.opt("version")) == 1 && savedKind.equals("upgrade")
                    || !savedKind.equals("initialize") && !savedKind.equals("renew")
                    && !savedKind.equals("upgrade")
                    || !kind.equals("resume") && !kind.equals(savedKind)
                    || !pending.getString("base_hash").equals(state == null ? "" : state.getString("hash"))
                    || !same(pending.getJSONObject("own_roster").getJSONObject("anchor"), ownRoot))
                throw new SecurityException("Сохранённая операция группы изменилась");
            // The proposal is rebuilt from the saved roster and saved issued_at, so unchanged
            // inputs reproduce the signed document exactly and any drift in state, creation or
            // device shows up as a mismatch.
            JSONObject rebuilt = proposal(realm, owner, groupId, device, pending.getJSONObject("own_roster"),
                creation, state, savedKind, pending.getJSONObject("document").getLong("issued_at"),
                GroupAuthority.integer(pending.opt("version")) == 1);
            if (!GroupAuthority.canonical(rebuilt).equals(GroupAuthority.canonical(pending.getJSONObject("document")))
                    || !pending.getJSONObject("anchor").toString().equals(priorAnchor.toString()))
                throw new SecurityException("Сохранённое намерение не соответствует подписанному составу");
        } else {
            // resume has nothing to continue without a pending record.
            if (kind.equals("resume")) throw new SecurityException("Нет сохранённой операции группы");
            // The issue time never goes back before the previous state; for example, a clock of
            // 500 and a state issued at 700 give 700.
            JSONObject document = proposal(realm, owner, groupId, device, roster, creation, state, kind,
                Math.max(clock.now(), state == null ? 0L : state.getLong("issued_at")), false);
            // The proof ties the signature to the hash of the roster it was made under.
            JSONObject proof = new JSONObject()
                .put("signature", sign.sign(GroupAuthority.canonical(document)))
                .put("signer_roster_hash", roster.getJSONObject("state").getString("hash"));
            active.check();
            // The result is discarded; an exception here stops the operation before anything is
            // saved.
            GroupAuthority.advance(state, document, proof, priorAnchor, roster, clock.now());
            active.check();
            pending = new JSONObject().put("version", 2).put("kind", kind)
                .put("base_hash", state == null ? "" : state.getString("hash"))
                .put("anchor", copy(priorAnchor))
                .put("document", document).put("proof", proof).put("own_roster", roster);
            // The record is saved before the network call, so an interrupted request leaves it
            // available to a later resume.
            prepare.save(copy(pending), copy(original));
            active.check();
        }
        JSONObject proof = pending.getJSONObject("proof");
        JSONObject document = pending.getJSONObject("document");
        if (!proof.getString("signer_roster_hash").equals(pending.getJSONObject("own_roster")
                .getJSONObject("state").getString("hash")))
            throw new SecurityException("Изменилась привязка подписи устройства");
        // Evaluated at the document's own issued_at rather than the clock, so a resent record is
        // judged at its issue time.
        JSONObject next = GroupAuthority.advance(state, document, proof, priorAnchor,
            pending.getJSONObject("own_roster"), document.getLong("issued_at"));
        active.check();
        JSONObject response = request.post("/chat-groups/" + groupId + "/authority", new JSONObject()
            .put("document", copy(document)).put("proof", copy(proof)));
        active.check();
        // The server must answer ok and echo exactly the sequence and hash computed locally.
        if (!Boolean.TRUE.equals(response.opt("ok"))
                || GroupAuthority.integer(response.opt("sequence")) != next.getLong("sequence")
                || !next.getString("hash").equals(response.optString("hash")))
            throw new SecurityException("Сервер не подтвердил подписанный состав группы");
        commit.save(copy(next), copy(pending), copy(original));
        active.check();
        // needs_renewal is set when the new state has already expired by the current clock.
        return new JSONObject().put("state", copy(next)).put("needs_renewal", next.getLong("expires_at") <= clock.now() ? true : renewalNeeded)
            .put("duplicate", Boolean.TRUE.equals(response.opt("duplicate")));
    }
}
