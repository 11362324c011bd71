/*
 * Fetches the signed authority chain of one chat group from the server, checks it entry by entry
 * against a confirmed anchor and the last known head, and commits the new head. The server is read
 * in up to four pages. The first page pins the head, and every later page must report the same
 * head. Once the entries reach that head, GroupAuthority.verifyChain checks them. The head is then
 * handed to an optional callback and after that to Commit.save, with active.check() run between
 * the steps. evidence runs the same read with a no-op commit, and recipients binds a device list
 * to the group's member set.
 */
package ru.selvilor.app;

import java.net.URLEncoder;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupAuthorityClient {
    /**
     * Callback that gets copies of the verified head and of the fetched entries before the commit
     * runs; only evidence supplies one.
     */
    private interface Verified { void got(JSONObject head, JSONArray entries) throws Exception; }

    /**
     * Snapshot of a verified read; the constructor and value() both copy by serialising and
     * reparsing, so callers can neither change the stored object nor each other's copies.
     */
    static final class Evidence {
        private final JSONObject value;

        private Evidence(JSONObject source) throws Exception { value = new JSONObject(source.toString()); }

        JSONObject value() throws Exception { return new JSONObject(value.toString()); }
    }

    /**
     * Runs read with a Commit that does nothing, so nothing is persisted. The single-element array
     * lets the lambda hand back its result, and previous becomes JSONObject.NULL when there is no
     * known state.
     */
    static Evidence evidence(String realm, String groupId, JSONObject anchor, JSONObject known,
            DeviceRosterClient.Request request, GroupAuthority.SignerRoster roster,
            DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        Evidence[] result = new Evidence[1];
        read(realm, groupId, anchor, known, request, roster, (head, entries) -> {}, active, clock,
                (head, entries) -> result[0] = new Evidence(new JSONObject().put("state", head)
                        .put("entries", entries).put("anchor", anchor)
                        .put("previous", known == null ? JSONObject.NULL : known)));
        active.check();
        if (result[0] == null) throw new SecurityException("Нет проверенной цепочки группы");
        return result[0];
    }

    static JSONObject read(String realm, String groupId, JSONObject anchor, JSONObject known,
            DeviceRosterClient.Request request, GroupAuthority.SignerRoster roster,
            DeviceRosterClient.Commit commit, DeviceRosterClient.Active active,
            DeviceRosterClient.Clock clock) throws Exception {
        return read(realm, groupId, anchor, known, request, roster, commit, active, clock, null);
    }

    private static JSONObject read(String realm, String groupId, JSONObject anchor, JSONObject known,
            DeviceRosterClient.Request request, GroupAuthority.SignerRoster roster,
            DeviceRosterClient.Commit commit, DeviceRosterClient.Active active,
            DeviceRosterClient.Clock clock, Verified verified) throws Exception {
        // The anchor must name this realm and group before any request is made.
        if (anchor == null || !realm.equals(anchor.optString("realm"))
                || !groupId.equals(anchor.optString("group_id"))) {
            throw new SecurityException("Сначала подтвердите приглашение и корень группы");
        }
        // The caller's objects are copied so that later changes on either side cannot affect this
        // check.
        anchor = new JSONObject(anchor.toString());
        known = known == null ? null : new JSONObject(known.toString());
        JSONArray entries = new JSONArray();
        // The last known sequence is the paging cursor; with no known state it is -1, so the first
        // entry fetched must have sequence 0.
        long after = known == null ? -1L : GroupAuthority.integer(known.opt("sequence"));
        active.check();
        JSONObject head = null;
        int bytes = 0;
        // Four pages of at most 16 entries give the 64-entry cap checked below; if the head is
        // still not reached, the loop falls through to the throw at the end.
        for (int page = 0; page < 4; page++) {
            JSONObject body = request.get("/chat-groups/" + URLEncoder.encode(groupId, "UTF-8")
                    + "/authority?after=" + after + "&limit=16&authority_version=2");
            active.check();
            body = new JSONObject(body.toString());
            JSONObject nextHead = body.getJSONObject("head");
            JSONArray pageEntries = body.getJSONArray("entries");
            long headSequence = GroupAuthority.integer(nextHead.opt("sequence"));
            if (!groupId.equals(body.optString("group_id")) || !realm.equals(body.optString("realm"))
                    || headSequence < after
                    || !nextHead.getString("hash").matches("[a-f0-9]{64}")) {
                throw new SecurityException("Неверный ответ состава группы");
            }
            // The first page fixes the expected head; a different sequence or hash later means the
            // chain moved during paging.
            if (head == null) {
                head = new JSONObject(nextHead.toString());
            } else if (headSequence != head.getLong("sequence")
                    || !nextHead.getString("hash").equals(head.getString("hash"))) {
                throw new SecurityException("Состав группы изменился во время загрузки");
            }
            // Adds the character length of each serialised page toward a limit of 2*1024*1024.
            bytes += pageEntries.toString().length();
            if (bytes > 2 * 1024 * 1024 || entries.length() + pageEntries.length() > 64
                    || pageEntries.length() > 16) throw new SecurityException("Слишком большая цепочка группы");
            // An empty page while still behind the head cannot advance the cursor, so it is
            // rejected rather than looped on.
            if (pageEntries.length() == 0 && after < headSequence) {
                throw new SecurityException("Неполная цепочка состава группы");
            }
            for (int index = 0; index < pageEntries.length(); index++) {
                JSONObject entry = pageEntries.getJSONObject(index);
                long sequence = GroupAuthority.integer(entry.getJSONObject("document").opt("sequence"));
                // The cursor is incremented before the comparison: with a known sequence of 10,
                // entries must arrive as 11, 12, 13 and so on.
                after++;
                if (sequence != after) throw new SecurityException("Пропуск состава группы");
                entries.put(entry);
            }
            // Paging metadata must agree with the cursor. For example, with after 20 and head 20
            // the page needs next_after 20 and has_more false, while after 15 needs has_more true.
            if (after > headSequence || GroupAuthority.integer(body.opt("next_after")) != after
                    || !Boolean.valueOf(after < headSequence).equals(body.opt("has_more"))) {
                throw new SecurityException("Неполная цепочка состава группы");
            }
            if (after == headSequence) {
                JSONObject verifiedHead;
                if (entries.length() > 0) {
                    // The roster wrapper rejects lookups that have no target. For a target it
                    // reads the current roster and authorises the target at clock.now() both
                    // before and after fetching the historical roster, checking active between
                    // steps.
                    verifiedHead = GroupAuthority.verifyChain(known, entries, anchor, new GroupAuthority.SignerRoster() {
                            @Override public JSONObject get(JSONObject anchor, JSONObject state,
                                    JSONObject entry) throws Exception {
                                throw new SecurityException(
                                        "Нет корня из проверенного состава группы");
                            }
                            @Override public JSONObject get(JSONObject anchor, JSONObject state,
                                    JSONObject entry, JSONObject target) throws Exception {
                                active.check();
                                JSONObject currentRoster = roster.current(anchor, target);
                                active.check();
                                DeviceRosterHistory.authorizeCurrent(currentRoster, anchor, target,
                                        clock.now());
                                JSONObject historical = roster.get(anchor, state, entry, target);
                                active.check();
                                DeviceRosterHistory.authorizeCurrent(currentRoster, anchor, target,
                                        clock.now());
                                return historical;
                            }
                        }, clock.now());
                    active.check();
                } else {
                    // With no new entries the known state must already be the head; the hash
                    // comparison below enforces this.
                    verifiedHead = known;
                }
                if (verifiedHead == null
                        || !verifiedHead.getString("hash").equals(head.getString("hash"))
                        || verifiedHead.getLong("expires_at") <= clock.now()) {
                    throw new SecurityException("Состав группы устарел или разветвлён");
                }
                active.check();
                // The callback runs before the commit, so evidence captures exactly what would
                // have been saved.
                if (verified != null) verified.got(new JSONObject(verifiedHead.toString()),
                        new JSONArray(entries.toString()));
                active.check();
                commit.save(new JSONObject(verifiedHead.toString()),
                        known == null ? null : new JSONObject(known.toString()));
                active.check();
                // Expiry is checked again because time passes during the save.
                if (verifiedHead.getLong("expires_at") <= clock.now()) {
                    throw new SecurityException("Срок состава истёк во время сохранения");
                }
                return new JSONObject(verifiedHead.toString());
            }
        }
        throw new SecurityException("Цепочка группы требует полного подтверждения");
    }

    /**
     * Rejects a null device list or one longer than 63500. Each user_id|device_id pair may appear
     * once, and a user may own several devices. Distinct users, in first-seen order, are passed to
     * bindMembers, and the method returns a copy of the devices.
     */
    static JSONArray recipients(JSONObject anchor, JSONArray devices, long authoritySequence)
            throws Exception {
        if (devices == null || devices.length() > 63500) {
            throw new SecurityException("Неверный каталог устройств группы");
        }
        LinkedHashSet<String> users = new LinkedHashSet<>();
        LinkedHashSet<String> devicesSeen = new LinkedHashSet<>();
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.getJSONObject(index);
            String user = device.getString("user_id");
            String key = user + "|" + device.getString("device_id");
            users.add(user);
            if (!devicesSeen.add(key)) throw new SecurityException("Повтор устройства группы");
        }
        JSONArray usersArray = new JSONArray();
        for (String user : users) usersArray.put(user);
        GroupAuthority.bindMembers(anchor, usersArray, authoritySequence);
        return new JSONArray(devices.toString());
    }
}
