/*
 * Confirms that a history admission prepared by a manager was committed by the group authority
 * and, if it was, returns the new authority state, its anchor, a completion record and a short
 * result. verify checks in stages. It first checks that the record, offer and signed document
 * agree. It then checks that the authority proof extends the exact previous state the offer's
 * intent was built on, and that the receipt reports the commit. Next it matches the local head and
 * the committed entry against the proof's entries, verifies the recipient's acknowledgement
 * signature, and confirms the manager is still in the roster. Every mismatch throws
 * GroupHistoryCodec.bad(), and active.check() runs at the start and between stages.
 */
package ru.selvilor.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks a committed history admission against authority evidence and builds the completion record. */
final class GroupManagerFinal {
    static JSONObject verify(JSONObject sourceRecord, JSONObject sourceOffer, JSONObject sourceReceipt,
                             GroupAuthorityClient.Evidence evidence, JSONObject sourceHead,
                             JSONObject sourceManager, String realm, DeviceRosterClient.Active active,
                             DeviceRosterClient.Clock clock) throws Exception {
        active.check();
        JSONObject record = GroupHistoryCodec.copy(sourceRecord);
        JSONObject offer = GroupHistoryCodec.copy(sourceOffer);
        JSONObject reply = GroupHistoryCodec.copy(sourceReceipt);
        JSONObject manager = GroupHistoryCodec.copy(sourceManager);
        JSONObject head = GroupHistoryCodec.copy(sourceHead);
        JSONObject manifest = record.getJSONObject("manifest");
        GroupHistoryCodec.exact(manifest, "document", "signature");
        JSONObject document = GroupHistoryProof.document(manifest.getJSONObject("document"));
        JSONObject invitation = offer.getJSONObject("invitation");
        JSONObject proof = evidence.value();
        JSONObject state = proof.getJSONObject("state");
        JSONObject previous = proof.getJSONObject("previous");
        long now = clock.now();
        long expectedRevision = GroupAuthority.integer(record.getJSONObject("snapshot").opt("membership_revision"));
        // The document remains acceptable for 604800000 ms (seven days) past its expires_at. For
        // example, expires_at 1000 accepts now up to 604800999. offer_hash ties the record to the
        // offer's exact string form.
        if (!Arrays.asList("uploaded", "committing", "committed").contains(record.optString("phase"))
            || !"consented".equals(offer.optString("phase")) || now < 0
            || now >= document.getLong("expires_at") + 604800000L
            || !record.getString("id").equals(document.getString("id"))
            || !record.getString("invitation_id").equals(invitation.getString("id"))
            || !document.getString("invitation_id").equals(invitation.getString("id"))
            || !realm.equals(document.getString("realm"))
            || !document.getString("group_id").equals(invitation.getString("group_id"))
            || !GroupHistoryCodec.sameSigner(document.getJSONObject("manager"), manager)
            || !GroupHistoryCodec.sameSigner(document.getJSONObject("recipient"),
                offer.getJSONObject("consent").getJSONObject("signer"))
            || !document.getJSONObject("recipient").getString("user_id").equals(invitation.getString("target_user_id"))
            || !record.getString("offer_hash").equals(GroupHistoryProof.digest(offer.toString()))
            || !GroupHistoryProof.canonical(record.getJSONObject("document")).equals(GroupHistoryProof.canonical(document))) {
            throw GroupHistoryCodec.bad();
        }
        JSONObject intentPrevious = offer.getJSONObject("intent").getJSONObject("previous");
        // The proof's previous state must be the base the document and the offer's intent both
        // name, with an identical anchor. The new state must be version 2, not yet expired, and
        // issued no more than 120000 ms ahead of the local clock.
        if (!previous.getString("hash").equals(document.getString("base_hash"))
            || !previous.getString("hash").equals(intentPrevious.getString("hash"))
            || !GroupAuthority.canonical(previous).equals(GroupAuthority.canonical(intentPrevious))
            || !proof.getJSONObject("anchor").toString().equals(offer.getJSONObject("intent")
                .getJSONObject("anchor").toString())
            || !realm.equals(state.getString("realm")) || !document.getString("group_id").equals(state.getString("group_id"))
            || state.getInt("version") != 2 || state.getLong("expires_at") <= now
            || state.getLong("issued_at") > now + 120000) {
            throw GroupHistoryCodec.bad();
        }
        // The receipt must report a membership revision exactly one above the snapshot's. A
        // snapshot at revision 7 requires 8 here, so a skipped or repeated revision fails.
        if (!Boolean.TRUE.equals(reply.opt("ok")) || !"committed".equals(reply.optString("state"))
            || !document.getString("id").equals(reply.optString("id"))
            || !document.getString("candidate_hash").equals(reply.optString("authority_hash"))
            || GroupAuthority.integer(reply.opt("membership_revision")) != expectedRevision + 1) throw GroupHistoryCodec.bad();
        // The local head must sit between the previous and new sequences. With previous 10 and
        // state 14, heads 10 through 14 pass. The head's stored hash must also equal the digest of
        // its canonical form.
        if (!realm.equals(head.getString("realm")) || !document.getString("group_id").equals(head.getString("group_id"))
            || head.getLong("sequence") < previous.getLong("sequence") || state.getLong("sequence") < head.getLong("sequence")
            || !GroupHistoryProof.digest(GroupAuthority.canonical(head)).equals(head.getString("hash"))) {
            throw GroupHistoryCodec.bad();
        }
        // When the head is at the previous sequence, previous serves as its authoritative copy.
        // Otherwise a proof entry with the head's sequence must supply it.
        JSONObject authoritative = head.getLong("sequence") == previous.getLong("sequence") ? previous : null;
        JSONObject committed = null;
        JSONArray entries = proof.getJSONArray("entries");
        // A later entry with a matching sequence overwrites an earlier one, so the last match wins
        // for both lookups.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject current = entry.getJSONObject("document");
            if (current.getLong("sequence") == head.getLong("sequence")) authoritative = current;
            if (current.getLong("sequence") == invitation.getJSONObject("document").getLong("sequence")) committed = entry;
        }
        if (authoritative == null || !GroupAuthority.canonical(authoritative).equals(GroupAuthority.canonical(head))
            || !GroupHistoryProof.digest(GroupAuthority.canonical(authoritative)).equals(head.getString("hash"))
            || committed == null) throw GroupHistoryCodec.bad();
        active.check();
        JSONObject committedDocument = committed.getJSONObject("document");
        // The committed entry carries admission certificates keyed by recipient user id. This one
        // must hold our manifest document and the same signature string.
        JSONObject committedCertificate = committed.getJSONObject("proof")
            .getJSONObject("history_admissions").getJSONObject(document.getJSONObject("recipient").getString("user_id"));
        JSONObject committedManifest = committedCertificate.getJSONObject("manifest");
        if (!GroupAuthority.canonical(committedDocument).equals(GroupAuthority.canonical(invitation.getJSONObject("document")))
            || !GroupHistoryProof.digest(GroupAuthority.canonical(committedDocument)).equals(document.getString("candidate_hash"))
            || !GroupHistoryProof.canonical(committedManifest.getJSONObject("document")).equals(GroupHistoryProof.canonical(document))
            || !committedManifest.getString("signature").equals(manifest.getString("signature"))
            || state.getLong("sequence") < committedDocument.getLong("sequence")) throw GroupHistoryCodec.bad();
        // The ack must decode to exactly 64 bytes before it is checked as the recipient's
        // signature over the manifest's ack text.
        GroupHistoryCodec.bytes(committedCertificate.opt("ack"), 64, 64);
        if (!DeviceRoster.verifySignature(document.getJSONObject("recipient").getString("identity_key"),
            GroupHistoryProof.ackText(manifest), committedCertificate.opt("ack"))) throw GroupHistoryCodec.bad();
        active.check();
        JSONArray members = state.getJSONArray("members");
        // The manager counts as present if any member entry has the same user_id. Duplicates do
        // not matter.
        boolean managerInRoster = false;
        for (int i = 0; i < members.length(); i++) if (manager.getString("user_id")
            .equals(members.getJSONObject(i).getString("user_id"))) managerInRoster = true;
        // This throws a SecurityException instead of bad() because every commit check has already
        // passed. Only the manager's current access or the group status fails here.
        if (!managerInRoster || !Arrays.asList("open", "closed").contains(state.getString("status"))) {
            throw new SecurityException("Операция выполнена, но текущий доступ менеджера отозван. Требуется "
                + "отдельная обработка истории.");
        }
        JSONObject result = Api.obj("id", document.getString("id"), "invitation_id", invitation.getString("id"),
            "group_id", document.getString("group_id"), "phase", "committed", "authority_hash", state.getString("hash"));
        // completed_at reuses the single clock reading taken earlier. manifest_hash digests the
        // same ack text whose signature was verified above.
        JSONObject completion = Api.obj("version", 1, "preparation_id", document.getString("id"),
            "invitation_id", invitation.getString("id"), "manifest_hash",
            GroupHistoryProof.digest(GroupHistoryProof.ackText(manifest)),
            "joined_hash", document.getString("candidate_hash"), "local", manager, "receipt", reply,
            "completed_at", now);
        // This is the last check before anything is handed back, so no result is returned after it
        // fails.
        active.check();
        return Api.obj("state", state, "anchor", proof.getJSONObject("anchor"),
            "completion", completion, "result", result);
    }

    /**
     * The class only holds the static verify method, so it has no instances.
     */
    private GroupManagerFinal() {
    }
}
