/*
 * Checks group authority states against the chain the server currently serves, replaying it from
 * sequence 0 one entry at a time through GroupAuthority.verifyChain. checkpoint confirms that a
 * given state is exactly what the replay produces at its sequence. read finds the earlier state
 * with a given hash inside a replay that must end at the current head. Both keep the head fixed
 * across pages, limit the pages to 16 and the UTF-8 size to 4 MiB, and require contiguous
 * sequences. They also require that issued_at be no more than 120000 ahead of clock.now().
 */
package ru.selvilor.app;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupAuthorityHistory {
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * One message covers every failed historical check.
     */
    private static SecurityException bad() {
        return new SecurityException("Исторический состав группы не подтверждён текущей цепочкой");
    }

    /**
     * Returns lowercase hex SHA-256, 64 characters, in the same form the hash regex accepts.
     */
    private static String digest(String text) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    static JSONObject checkpoint(String realm, String groupId, JSONObject anchor, JSONObject state,
            DeviceRosterClient.Request request, GroupAuthority.SignerRoster roster,
            DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        active.check();
        anchor = copy(anchor);
        state = copy(state);
        long stateSequence = GroupAuthority.integer(state.opt("sequence"));
        // Besides matching realm and group, the state's own hash must equal the digest of its
        // canonical form. Its sequence must stay below 256, which is what 16 pages of 16 entries
        // can reach.
        if (!realm.equals(anchor.optString("realm")) || !groupId.equals(anchor.optString("group_id"))
                || !realm.equals(state.optString("realm")) || !groupId.equals(state.optString("group_id"))
                || stateSequence >= 256L
                || !state.getString("hash").matches("[a-f0-9]{64}")
                || GroupAuthority.integer(state.opt("issued_at")) > clock.now() + 120000L
                || !digest(GroupAuthority.canonical(state)).equals(state.getString("hash"))) throw bad();
        JSONObject verified = null;
        long expected = -1L;
        int pages = 0;
        int bytes = 0;
        JSONObject previousHead = null;
        while (expected < stateSequence) {
            if (++pages > 16) throw bad();
            JSONObject body = copy(request.get("/chat-groups/" +
                    URLEncoder.encode(groupId, "UTF-8") + "/authority?after=" + expected +
                    "&limit=16&authority_version=2"));
            active.check();
            JSONObject header = body.getJSONObject("head");
            JSONArray entries = body.getJSONArray("entries");
            long headSequence = GroupAuthority.integer(header.opt("sequence"));
            // The head may be beyond the state being checked, but every page must carry 1 to 16
            // entries.
            if (!realm.equals(body.optString("realm")) || !groupId.equals(body.optString("group_id"))
                    || headSequence < stateSequence || !header.getString("hash").matches("[a-f0-9]{64}")
                    || entries.length() < 1 || entries.length() > 16) throw bad();
            // Every page must report the head seen on the previous page.
            if (previousHead != null && (previousHead.getLong("sequence") != headSequence ||
                    !previousHead.getString("hash").equals(header.getString("hash")))) throw bad();
            previousHead = copy(header);
            bytes += entries.toString().getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 4 * 1024 * 1024) throw bad();
            // The inner loop stops at the target sequence. For a state at 20, the second page's
            // entries 16 to 31 are consumed only up to 20.
            for (int index = 0; index < entries.length() && expected < stateSequence; index++) {
                JSONObject entry = entries.getJSONObject(index);
                JSONObject document = entry.getJSONObject("document");
                long accepted = GroupAuthority.integer(document.opt("issued_at"));
                long sequence = GroupAuthority.integer(document.opt("sequence"));
                expected++;
                if (sequence != expected || accepted > clock.now() + 120000L) throw bad();
                // Each entry is verified alone, at its own issued_at, so a state is judged by the
                // time it was issued rather than by the current time.
                verified = GroupAuthority.verifyChain(verified, new JSONArray().put(entry), anchor,
                        roster, accepted);
                active.check();
            }
            // Paging metadata is only checked when another page is still needed, since the last
            // page may run past the target.
            if (expected < stateSequence && (GroupAuthority.integer(body.opt("next_after")) != expected
                    || !Boolean.valueOf(expected < headSequence).equals(body.opt("has_more")))) throw bad();
        }
        active.check();
        // The replayed state must match the given one both in hash and in canonical form.
        if (verified == null || !state.getString("hash").equals(verified.getString("hash"))
                || !GroupAuthority.canonical(state).equals(GroupAuthority.canonical(verified))) throw bad();
        return copy(verified);
    }

    static JSONObject read(String realm, String groupId, JSONObject anchor, JSONObject current,
            String historicalHash, DeviceRosterClient.Request request,
            GroupAuthority.SignerRoster roster, DeviceRosterClient.Active active,
            DeviceRosterClient.Clock clock) throws Exception {
        active.check();
        anchor = copy(anchor);
        current = copy(current);
        long currentSequence = GroupAuthority.integer(current.opt("sequence"));
        if (!realm.equals(anchor.optString("realm")) || !groupId.equals(anchor.optString("group_id"))
                || !realm.equals(current.optString("realm")) || !groupId.equals(current.optString("group_id"))
                || !current.getString("hash").matches("[a-f0-9]{64}") || historicalHash == null
                || !historicalHash.matches("[a-f0-9]{64}") || !digest(GroupAuthority.canonical(current))
                .equals(current.getString("hash"))) throw bad();
        // The copied current state is aliased because current is reassigned above, and the lambda
        // can only capture an effectively final variable.
        JSONObject state = current;
        // Each time it runs, the guard checks active. It then fails if the clock is negative, the
        // current state has expired, or the state was issued more than 120000 ahead of now.
        DeviceRosterClient.Active guard = () -> {
            active.check();
            long time = clock.now();
            if (time < 0L || state.getLong("expires_at") <= time ||
                    state.getLong("issued_at") > time + 120000L) throw bad();
        };
        guard.check();
        if (historicalHash.equals(current.getString("hash"))) return current;
        // A full replay can only reach sequence 255 within 16 pages.
        if (currentSequence >= 256L) {
            throw new SecurityException("История группы требует подтверждённого checkpoint");
        }
        JSONObject match = null;
        int bytes = 0;
        long expected = -1L;
        int pages = 0;
        JSONObject verified = null;
        while (expected < currentSequence) {
            if (++pages > 16) throw bad();
            JSONObject body = request.get("/chat-groups/" + URLEncoder.encode(groupId, "UTF-8") +
                    "/authority?after=" + expected + "&limit=16&authority_version=2");
            guard.check();
            if (!realm.equals(body.optString("realm")) || !groupId.equals(body.optString("group_id"))) throw bad();
            JSONObject header = body.getJSONObject("head");
            JSONArray entries = body.getJSONArray("entries");
            // Every page must report the current state itself as its head.
            if (GroupAuthority.integer(header.opt("sequence")) != currentSequence
                    || !current.getString("hash").equals(header.optString("hash"))
                    || entries.length() < 1 || entries.length() > 16) throw bad();
            bytes += entries.toString().getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 4 * 1024 * 1024) throw new SecurityException("Слишком большая история группы");
            // Unlike checkpoint, each page is consumed whole; an entry past the current sequence
            // is rejected.
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = copy(entries.getJSONObject(index));
                JSONObject document = entry.getJSONObject("document");
                long accepted = GroupAuthority.integer(document.opt("issued_at"));
                long sequence = GroupAuthority.integer(document.opt("sequence"));
                expected++;
                if (sequence != expected || document.getLong("sequence") > currentSequence ||
                        accepted > clock.now() + 120000L) throw bad();
                verified = GroupAuthority.verifyChain(verified, new JSONArray().put(entry),
                        anchor, roster, accepted);
                guard.check();
                // A copy is kept when the hash matches; if it matches more than once, the latest
                // one wins.
                if (historicalHash.equals(verified.getString("hash"))) match = copy(verified);
            }
            if (GroupAuthority.integer(body.opt("next_after")) != expected ||
                    !Boolean.valueOf(expected < currentSequence).equals(body.opt("has_more"))) throw bad();
        }
        guard.check();
        // The replay must both find the historical hash and end exactly at the current state.
        if (match == null || verified == null || !current.getString("hash").equals(verified.getString("hash"))
                || !GroupAuthority.canonical(current).equals(GroupAuthority.canonical(verified))) throw bad();
        return match;
    }

    private GroupAuthorityHistory() {
    }
}
