package ru.selvilor.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks a committed history admission on the invitee's device and builds the admission record. */
final class GroupAdmissionFinal {
    /** The finished result of an activated admission, also rebuilt later from the stored state. */
    static JSONObject result(JSONObject state, String invitationId) throws Exception {
        return Api.obj("invitation_id", invitationId, "group_id", state.getString("group_id"),
            "phase", "activated", "authority_hash", state.getString("hash"));
    }

    static JSONObject verify(JSONObject sourceRecord, JSONObject sourceReceipt,
                             GroupAuthorityClient.Evidence evidence, JSONObject sourceLocal, String realm,
                             DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        // Repeated between stages and before returning; if any check throws, no result is built.
        active.check();
        JSONObject record = GroupHistoryCodec.copy(sourceRecord);
        JSONObject reply = GroupHistoryCodec.copy(sourceReceipt);
        JSONObject local = GroupHistoryCodec.copy(sourceLocal);
        JSONObject manifest = record.getJSONObject("manifest");
        GroupHistoryCodec.exact(manifest, "document", "signature");
        JSONObject document = GroupHistoryProof.document(manifest.getJSONObject("document"));
        JSONObject invitation = record.getJSONObject("invitation");
        JSONObject proof = evidence.value();
        JSONObject state = proof.getJSONObject("state");
        JSONObject previous = proof.getJSONObject("previous");
        long now = clock.now();
        // Accepts the admission up to 604800000 ms (7 days) after the document's expires_at. The
        // stored ack must be this device's signature over the manifest's ack text.
        if (!Arrays.asList("ack-ready", "acknowledged").contains(record.optString("phase")) || now < 0
            || now >= document.getLong("expires_at") + 604800000L
            || !document.getString("invitation_id").equals(invitation.getString("id"))
            || !realm.equals(document.getString("realm"))
            || !document.getString("group_id").equals(invitation.getString("group_id"))
            || !local.getString("user_id").equals(invitation.getString("target_user_id"))
            || !GroupHistoryCodec.sameSigner(document.getJSONObject("recipient"), local)
            || !GroupHistoryCodec.sameSigner(document.getJSONObject("recipient"),
                record.getJSONObject("consent").getJSONObject("signer"))
            || !GroupHistoryCodec.sameSigner(document.getJSONObject("manager"),
                invitation.getJSONObject("document").getJSONObject("signer"))
            || !DeviceRoster.verifySignature(local.getString("identity_key"),
                GroupHistoryProof.ackText(manifest), record.opt("ack"))) {
            throw GroupHistoryCodec.bad();
        }
        JSONObject checkpoint = invitation.getJSONObject("checkpoint");
        // The authority's previous entry must be the invitation's checkpoint and the document's
        // base, under the invitation's anchor. The state may be issued at most 120000 ms (2
        // minutes) ahead of the local clock and must not already be expired.
        if (!previous.getString("hash").equals(document.getString("base_hash"))
            || !previous.getString("hash").equals(checkpoint.getString("hash"))
            || !GroupAuthority.canonical(previous).equals(GroupAuthority.canonical(checkpoint))
            || !proof.getJSONObject("anchor").toString().equals(invitation.getJSONObject("anchor").toString())
            || !realm.equals(state.getString("realm")) || !document.getString("group_id").equals(state.getString("group_id"))
            || state.getInt("version") != 2 || state.getLong("expires_at") <= now
            || state.getLong("issued_at") > now + 120000) {
            throw GroupHistoryCodec.bad();
        }
        if (!Boolean.TRUE.equals(reply.opt("ok")) || !"committed".equals(reply.optString("state"))
            || !document.getString("id").equals(reply.optString("id"))
            || !document.getString("candidate_hash").equals(reply.optString("authority_hash"))) throw GroupHistoryCodec.bad();
        JSONObject committed = null;
        JSONArray entries = proof.getJSONArray("entries");
        // If two entries share a sequence, the later one wins.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.getJSONObject("document").getLong("sequence")
                == invitation.getJSONObject("document").getLong("sequence")) committed = entry;
        }
        if (committed == null) throw GroupHistoryCodec.bad();
        active.check();
        JSONObject committedDocument = committed.getJSONObject("document");
        JSONObject committedCertificate = committed.getJSONObject("proof")
            .getJSONObject("history_admissions").getJSONObject(local.getString("user_id"));
        JSONObject committedManifest = committedCertificate.getJSONObject("manifest");
        // The committed entry must be the invitation's document, hash to candidate_hash, and carry
        // this same manifest document and signature, acknowledged by this device's identity key.
        GroupHistoryCodec.bytes(committedCertificate.opt("ack"), 64, 64);
        if (!GroupAuthority.canonical(committedDocument).equals(GroupAuthority.canonical(invitation.getJSONObject("document")))
            || !GroupHistoryProof.digest(GroupAuthority.canonical(committedDocument)).equals(document.getString("candidate_hash"))
            || !GroupHistoryProof.canonical(committedManifest.getJSONObject("document")).equals(GroupHistoryProof.canonical(document))
            || !committedManifest.getString("signature").equals(manifest.getString("signature"))
            || state.getLong("sequence") < committedDocument.getLong("sequence")
            || !DeviceRoster.verifySignature(local.getString("identity_key"),
                GroupHistoryProof.ackText(manifest), committedCertificate.opt("ack"))) throw GroupHistoryCodec.bad();
        active.check();
        JSONArray members = state.getJSONArray("members");
        boolean member = false;
        for (int i = 0; i < members.length(); i++) if (local.getString("user_id")
            .equals(members.getJSONObject(i).getString("user_id"))) member = true;
        if (!member || !Arrays.asList("open", "closed").contains(state.getString("status"))) throw GroupHistoryCodec.bad();
        // manifest_hash digests the same ack text this device signed; announce compares it later.
        JSONObject admission = Api.obj("version", 1, "preparation_id", document.getString("id"),
            "invitation_id", invitation.getString("id"), "manifest_hash",
            GroupHistoryProof.digest(GroupHistoryProof.ackText(manifest)),
            "joined_hash", document.getString("candidate_hash"), "local", local, "receipt", reply,
            "activated_at", now);
        active.check();
        return Api.obj("state", state, "anchor", proof.getJSONObject("anchor"),
            "admission", admission, "result", result(state, invitation.getString("id")));
    }

    private GroupAdmissionFinal() {
    }
}
