/*
 * Validates, canonicalizes and hashes signed group rosters. Each roster names a realm, a group, a
 * sequence number linked to the previous roster's hash, a lease window, a status, a signer, and up
 * to 500 members with roles and root devices. A change comes in through advance or verifyChain and
 * first passes authorizeChange, which checks the roster against its predecessor, the role rules,
 * the signer's device and the signature over canonical. finishChange then checks member consents
 * and, optionally, a history proof, and stamps the SHA-256 hash of the canonical text. The
 * returned hashed roster is the predecessor for the next step. reviewAdmission and
 * reviewConsentedAdmission run the same checks in stages for one invited member, and bindMembers
 * matches a recipient list against a live roster.
 */
package ru.selvilor.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. Rejections are SecurityExceptions built by bad, and the Russian message
 * names the kind of rejection.
 */
final class GroupAuthority {
    /**
     * LEASE is 6 × 3,600,000 = 21,600,000 ms, six hours. normalized rejects any roster whose
     * expires_at is more than this after its issued_at.
     */
    static final long LEASE = 6L * 3_600_000; private static final String PREFIX = "MAYAK-GROUP-AUTHORITY/1\n";
    private static SecurityException bad(String m) { return new SecurityException(m); }
    /**
     * Deep copy by round-tripping through JSON text, so later put calls on the result never touch
     * the caller's object.
     */
    private static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }
    /**
     * Identifiers are 1 to 128 characters of letters, digits, dot, underscore, colon or hyphen;
     * non-strings fail.
     */
    private static boolean id(Object value) { return value instanceof String s && s.matches("[a-zA-Z0-9._:-]{1,128}"); }
    /**
     * Accepts only a Number holding a whole, finite, non-negative value no larger than
     * 9_007_199_254_740_991. So 3.0 returns 3, while 1.5, -1 and NaN throw.
     */
    static long integer(Object value) {
        if (!(value instanceof Number n)) throw bad("Неверное число группы");
        double d = n.doubleValue();
        if (!Double.isFinite(d) || d < 0 || d != Math.rint(d) || d > 9_007_199_254_740_991D) throw bad("Неверное число группы");
        return n.longValue();
    }
    /**
     * Accepts a realm only when it is already in one exact spelling, so string equality between
     * realms means the same server.
     */
    static String realm(Object value) throws Exception {
        if (!(value instanceof String s) || s.length() > 512) throw bad("Неверный сервер группы");
        URI u = new URI(s);
        if (!"https".equals(u.getScheme()) || u.getHost() == null || !u.getHost().equals(u.getHost().toLowerCase(Locale.ROOT))
                || u.getPort() == 443 || u.getPort() > 65535 || u.getRawUserInfo() != null
                || u.getRawQuery() != null || u.getRawFragment() != null
                || !u.getRawPath().matches("/(?:link/)?api/v1") || !u.normalize().toASCIIString().equals(s)) {
            throw bad("Неверный сервер группы");
        }
        return s;
    }
    /**
     * Validates a device triple: a valid device_id, a signal_device_id from 1 to 127, and an
     * identity_key matching a fixed pattern. It returns a fresh object with only these three
     * fields and drops any other field, such as user_id; callers that need user_id put it back
     * afterwards.
     */
    private static JSONObject device(JSONObject o) throws Exception {
        long signal = integer(o.opt("signal_device_id")); Object key = o.opt("identity_key");
        if (!id(o.opt("device_id")) || signal < 1 || signal > 127 || !(key instanceof String k) || !k.matches("B[Q-Za-f][A-Za-z0-9+/]{42}"))
                throw bad("Неверный корень участника");
        return new JSONObject().put("device_id", o.getString("device_id")).put("signal_device_id", signal).put("identity_key", key);
    }
    /**
     * Both sides pass through device first, so malformed input throws rather than returning false;
     * all three fields must match.
     */
    private static boolean sameDevice(JSONObject a, JSONObject b) throws Exception {
        return device(a).getString("device_id").equals(device(b).getString("device_id"))
                && a.getLong("signal_device_id") == b.getLong("signal_device_id")
                && a.getString("identity_key").equals(b.getString("identity_key"));
    }
    /**
     * Returns a fresh member with only user_id, a role of owner, moderator or member, and a
     * validated root device.
     */
    private static JSONObject member(JSONObject o) throws Exception {
        if (!id(o.opt("user_id")) || !java.util.Arrays.asList("owner", "moderator", "member").contains(o.opt("role")))
            throw bad("Неверные права участника");
        return new JSONObject().put("user_id", o.getString("user_id")).put("role", o.getString("role")).put("root", device(o.getJSONObject("root")));
    }
    /**
     * Builds the fixed field set of a roster and drops everything else, including any hash, so
     * hashes and signatures never cover extra fields.
     */
    private static JSONObject normalized(JSONObject raw) throws Exception {
        if (!java.util.Arrays.asList(1L, 2L).contains(integer(raw.opt("version"))) || !id(raw.opt("group_id")) || !(raw.opt("previous") instanceof String p)
                || !p.matches("(?:[a-f0-9]{64})?") || !java.util.Arrays.asList("open", "closed", "deleted").contains(raw.opt("status")))
                throw bad("Неверный состав группы");
        long sequence = integer(raw.opt("sequence")); long issuedAt = integer(raw.opt("issued_at")); long expiresAt = integer(raw.opt("expires_at"));
        // Example: issued_at 1,000 with expires_at 1,000 + 21,600,000 passes; one millisecond more
        // fails, and expires_at equal to issued_at also fails.
        if (expiresAt <= issuedAt || expiresAt - issuedAt > LEASE)
            throw bad("Неверный срок группы");
        JSONObject s = raw.getJSONObject("signer");
        if (!id(s.opt("user_id"))) throw bad("Неверный подписант группы");
        JSONArray source = raw.getJSONArray("members"); if (source.length() < 1 || source.length() > 500) throw bad("Неверный размер группы");
        // The TreeMap keys members by user_id, which both rejects duplicates and sorts them, so
        // the canonical text does not depend on input member order.
        TreeMap<String, JSONObject> members = new TreeMap<>(); int owners = 0;
        for (int i = 0; i < source.length(); i++) {
            JSONObject m = member(source.getJSONObject(i)); if (members.put(m.getString("user_id"), m) != null) throw bad("Повтор участника");
            if ("owner".equals(m.getString("role"))) owners++;
        }
        // Exactly one owner is allowed: zero owners and two owners both fail here.
        if (owners != 1) throw bad("Конфликт прав группы");
        JSONArray sortedMembers = new JSONArray(); for (JSONObject m : members.values()) sortedMembers.put(m);
        return new JSONObject().put("version", raw.getLong("version")).put("realm", realm(raw.opt("realm")))
                .put("group_id", raw.getString("group_id")).put("sequence", sequence)
                .put("previous", raw.getString("previous")).put("issued_at", issuedAt)
                .put("expires_at", expiresAt).put("status", raw.getString("status"))
                .put("signer", device(s).put("user_id", s.getString("user_id")))
                .put("members", sortedMembers);
    }
    /**
     * The stored hash is only checked for form (64 lowercase hex characters) and reattached; it is
     * not recomputed here.
     */
    static JSONObject publicSnapshot(JSONObject state) throws Exception {
        JSONObject document = normalized(state); String hash = state.getString("hash");
        if (!hash.matches("[a-f0-9]{64}")) throw bad("Неверный hash checkpoint");
        return document.put("hash", hash);
    }
    /**
     * Produces the text that is signed and hashed: a version-specific header line followed by the
     * WireJson encoding of a positional array. The signer and each member are flattened into inner
     * arrays, in the sorted member order from normalized.
     */
    static String canonical(JSONObject raw) throws Exception {
        JSONObject o = normalized(raw); JSONObject signer = o.getJSONObject("signer"); JSONArray members = o.getJSONArray("members"); JSONArray rows = new JSONArray();
        for (int i = 0; i < members.length(); i++) { JSONObject m = members.getJSONObject(i); JSONObject r = m.getJSONObject("root");
            rows.put(new JSONArray().put(m.getString("user_id")).put(m.getString("role")).put(r.getString("device_id")).put(r.getLong("signal_device_id")).put(r.getString("identity_key"))); }
        return "MAYAK-GROUP-AUTHORITY/" + o.getLong("version") + "\n" + WireJson.encode(new JSONArray()
                .put(o.getLong("version")).put(o.getString("realm")).put(o.getString("group_id"))
                .put(o.getLong("sequence")).put(o.getString("previous")).put(o.getLong("issued_at")).put(o.getLong("expires_at")).put(o.getString("status"))
                .put(new JSONArray().put(signer.getString("user_id")).put(signer.getString("device_id")).put(signer.getLong("signal_device_id")).put(signer.getString("identity_key")))
                .put(rows));
    }
    /**
     * Text a new member's root key signs to accept admission to this exact roster; verifyConsent
     * uses it for string proofs.
     */
    static String admissionText(JSONObject doc, String userId) throws Exception {
        return "MAYAK-GROUP-ADMISSION/1\n" + userId + "\n" + canonical(doc);
    }
    /**
     * Text the new owner's root key signs to accept ownership of this exact roster.
     */
    static String transferText(JSONObject doc) throws Exception {
        return "MAYAK-GROUP-OWNERSHIP-ACCEPT/1\n" + canonical(doc);
    }
    /**
     * Resolves which device signed a consent. A plain string proof is a signature by the member's
     * own root device. An object proof names its own signer device, whose user_id must be the
     * member's and whose roster_hash must be 64 hex characters. The result always carries the
     * member's user_id.
     */
    static JSONObject consentSigner(JSONObject proposed, Object proof) throws Exception {
        if (proof instanceof String) return device(proposed.getJSONObject("root")).put("user_id", proposed.getString("user_id"));
        if (!(proof instanceof JSONObject p)) throw bad("Неверное согласие устройства участника");
        JSONObject signer = p.getJSONObject("signer");
        if (!java.util.Arrays.asList(1L, 2L).contains(integer(p.opt("version")))
                || !proposed.getString("user_id").equals(signer.optString("user_id"))
                || !p.getString("roster_hash").matches("[a-f0-9]{64}"))
            throw bad("Неверное согласие устройства участника");
        return device(signer).put("user_id", proposed.getString("user_id"));
    }
    /**
     * Version 1 device consent text. It binds the kind, the member, the full canonical roster, the
     * signing device, and the hash of the device roster that vouches for that device, after
     * checking each argument.
     */
    static String consentText(JSONObject doc, String userId, String kind, JSONObject signer, String rosterHash) throws Exception {
        if (!java.util.Arrays.asList("admission", "ownership").contains(kind) || !id(userId) || !userId.equals(signer.optString("user_id")) || rosterHash == null || !rosterHash.matches("[a-f0-9]{64}")) throw bad("Неверный контекст согласия");
        JSONObject device = device(signer);
        return "MAYAK-GROUP-CONSENT/1\n" + WireJson.encode(new JSONArray().put(1).put(kind).put(userId)
                .put(canonical(doc)).put(new JSONArray().put(userId).put(device.getString("device_id")).put(device.getLong("signal_device_id")).put(device.getString("identity_key")))
                .put(rosterHash));
    }
    /**
     * Lists the consents a roster change needs: one admission per user_id that is new in next,
     * plus one ownership entry when the owner differs from previousValue. For a first roster
     * (previousValue null) nothing is needed, so admissions must then be empty.
     */
    static JSONArray consentRequests(JSONObject previousValue, JSONObject next, JSONObject proof) throws Exception {
        JSONObject document = normalized(next); JSONObject source = proof == null ? new JSONObject() : proof;
        Map<String, JSONObject> current = people(document.getJSONArray("members")), previous = previousValue == null ? new LinkedHashMap<>() : people(previousValue.getJSONArray("members"));
        // Example: previous {a, b} and next {a, b, c} give admitted {c}, so proof.admissions must
        // then have exactly the key c.
        Set<String> admitted = new LinkedHashSet<>(current.keySet()); admitted.removeAll(previous.keySet()); if (previousValue == null) admitted.clear();
        // A missing or JSON null admissions field counts as empty. Any other non-object value
        // becomes null and is rejected on the next line.
        Object sourceAdmissions = source.opt("admissions"); JSONObject admissions = sourceAdmissions == null || JSONObject.NULL.equals(sourceAdmissions) ? new JSONObject() : sourceAdmissions instanceof JSONObject o ? o : null;
        if (admissions == null || admissions.length() != admitted.size()) throw bad("Неверный набор согласий на вступление");
        var keys = admissions.keys(); while (keys.hasNext()) if (!admitted.contains(keys.next())) throw bad("Неверный набор согласий на вступление");
        JSONArray requested = new JSONArray(); for (String userId : admitted) requested.put(new JSONObject().put("member", current.get(userId)).put("kind", "admission").put("consent", admissions.get(userId)));
        // When the owner changes, proof.acceptance must be present, since get throws on a missing
        // key.
        if (previousValue != null) { JSONObject ownerCurrent = owner(current); if (!owner(previous).getString("user_id").equals(ownerCurrent.getString("user_id"))) requested.put(new JSONObject().put("member", ownerCurrent).put("kind", "ownership").put("consent", source.get("acceptance"))); }
        for (int i = 0; i < requested.length(); i++) {
            JSONObject request = requested.getJSONObject(i); Object proofValue = request.get("consent"); JSONObject signer = consentSigner(request.getJSONObject("member"), proofValue);
            // Each request gains the resolved signer and a proof summary: empty for a root string
            // signature, otherwise the roster hash the device consent named. verifyChain passes
            // both to SignerRoster.get.
            request.put("signer", signer).put("proof", proofValue instanceof String ? new JSONObject() : new JSONObject().put("signer_roster_hash", ((JSONObject) proofValue).getString("roster_hash")));
        }
        return requested;
    }
    /**
     * Version 2 admission consent text for invitations; it extends the version 1 layout with the
     * invitation id and hash.
     */
    static String invitationConsentText(JSONObject doc, String userId, JSONObject signer,
            String rosterHash, String invitationId, String invitationHash) throws Exception {
        // Called only to validate the kind, user, signer and roster hash with the same rules; its
        // text is discarded.
        consentText(doc, userId, "admission", signer, rosterHash);
        // The invitation id must be a lowercase UUID-shaped string with version digit 4 and
        // variant digit 8, 9, a or b. The invitation hash must be 64 lowercase hex characters.
        if (invitationId == null || !invitationId.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || invitationHash == null || !invitationHash.matches("[a-f0-9]{64}")) {
            throw bad("Не подтверждён контекст приглашения");
        }
        JSONObject device = device(signer);
        return "MAYAK-GROUP-CONSENT/2\n" + WireJson.encode(new JSONArray().put(2).put("admission").put(userId)
                .put(canonical(doc)).put(new JSONArray().put(userId).put(device.getString("device_id"))
                .put(device.getLong("signal_device_id")).put(device.getString("identity_key")))
                .put(rosterHash).put(invitationId).put(invitationHash));
    }
    /**
     * Checks one consent. A string proof is verified against the member's root key. An object
     * proof needs a device roster for this member whose anchor is the member's root and whose
     * state hash equals proof.roster_hash. DeviceRosterHistory.authorize must also accept the
     * signing device for the document.
     */
    private static void verifyConsent(JSONObject member, String kind, Object proof, JSONObject managerRoster, JSONObject document) throws Exception {
        JSONObject signer = consentSigner(member, proof); boolean rootProof = proof instanceof String;
        if (!rootProof && managerRoster == null) throw bad("Нет проверенного состава устройства, подтвердившего согласие");
        if (managerRoster != null) { JSONObject anchor = managerRoster.getJSONObject("anchor");
            if (!member.getString("user_id").equals(anchor.optString("user_id")) || !sameDevice(anchor, member.getJSONObject("root"))
                    || !rootProof && !managerRoster.getJSONObject("state").getString("hash").equals(((JSONObject) proof).getString("roster_hash")))
                throw bad("Согласие относится к другому корню или составу");
            DeviceRosterHistory.authorize(managerRoster, signer, document);
        }
        // Version 2 rosters accept only device consents backed by a roster; a root string
        // signature fails here even if it would verify.
        if (document.getLong("version") == 2 && (rootProof || managerRoster == null))
            throw bad("Новый протокол требует согласие действующего устройства с сертификатом");
        // An object proof with version 2 is an invitation consent and is valid only for admission.
        // Version 1 object proofs use consentText for either kind.
        boolean v2 = !rootProof && integer(((JSONObject) proof).opt("version")) == 2L;
        if (v2 && !"admission".equals(kind)) throw bad("Согласие приглашения не передаёт владение");
        String text = rootProof ? ("admission".equals(kind) ? admissionText(document, member.getString("user_id")) : transferText(document))
                : v2 ? invitationConsentText(document, member.getString("user_id"), signer,
                        ((JSONObject) proof).getString("roster_hash"),
                        ((JSONObject) proof).getString("invitation_id"),
                        ((JSONObject) proof).getString("invitation_hash"))
                : consentText(document, member.getString("user_id"), kind, signer, ((JSONObject) proof).getString("roster_hash"));
        // A root proof is the signature itself; a device proof carries the signature in its
        // signature field.
        Object signature = rootProof ? proof : ((JSONObject) proof).opt("signature");
        if (!DeviceRoster.verifySignature(signer.getString("identity_key"), text, signature))
            throw bad("Участник не подтвердил согласие на этот состав");
    }
    /**
     * Map keyed by user_id in array order; with rosters from normalized the keys are unique.
     */
    private static Map<String, JSONObject> people(JSONArray members) throws Exception { Map<String, JSONObject> out = new LinkedHashMap<>();
        for (int i = 0; i < members.length(); i++) { JSONObject m = members.getJSONObject(i); out.put(m.getString("user_id"), m); } return out; }
    /**
     * Returns the first owner found; normalized guarantees there is exactly one.
     */
    private static JSONObject owner(Map<String, JSONObject> members) throws Exception {
        for (JSONObject m : members.values()) if ("owner".equals(m.getString("role"))) return m; throw bad("Нет владельца");
    }
    /**
     * Proves that the document's signer speaks for member. Signing with the member's root device
     * needs nothing more. Any other device needs a device roster anchored at that root whose state
     * belongs to the member, was issued no later than the document, is still valid at effectiveAt,
     * outlasts the document, and lists the signing device.
     */
    private static void signerAuthority(JSONObject doc, JSONObject member, JSONObject managerRoster, long effectiveAt) throws Exception {
        JSONObject signer = doc.getJSONObject("signer"); String userId = member.getString("user_id");
        if (!userId.equals(signer.getString("user_id"))) throw bad("Подписант не имеет прав");
        if (!sameDevice(signer, member.getJSONObject("root"))) {
            if (managerRoster == null) throw bad("Устройство подписанта не подтверждено составом");
            JSONObject anchor = managerRoster.getJSONObject("anchor"); JSONObject state = managerRoster.getJSONObject("state");
            // Example: a roster state expiring at 5,000 cannot back a document expiring at 6,000,
            // and with effectiveAt 5,000 it already counts as expired, since the check is <=.
            if (!userId.equals(anchor.optString("user_id")) || !sameDevice(anchor, member.getJSONObject("root"))
                    || !userId.equals(state.optString("user_id"))
                    || integer(state.opt("issued_at")) > doc.getLong("issued_at")
                    || integer(state.opt("expires_at")) <= effectiveAt
                    || state.getLong("expires_at") < doc.getLong("expires_at"))
                throw bad("Устройство подписанта не подтверждено составом");
            // A device missing from the state's list is rejected as revoked, even if the roster is
            // otherwise current.
            JSONArray devices = state.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) if (sameDevice(devices.getJSONObject(i), signer)) return;
            throw bad("Устройство подписанта отозвано");
        }
    }
    /**
     * Passes null rosters, so verifyConsent rejects any object consent proof on this path.
     */
    static JSONObject advance(JSONObject previousValue, JSONObject next, JSONObject proof, JSONObject root, JSONObject managerRoster, long now) throws Exception {
        return advance(previousValue, next, proof, root, managerRoster, null, now);
    }
    /**
     * Live path: historical is false, so the roster must be unexpired at now and device roster
     * validity is measured at now.
     */
    static JSONObject advance(JSONObject previousValue, JSONObject next, JSONObject proof, JSONObject root, JSONObject managerRoster, JSONObject rosters, long now) throws Exception {
        return transition(previousValue, next, proof, root, managerRoster, rosters, now, false);
    }
    /**
     * Kept separate from authorizeChange and finishChange so reviewConsentedAdmission can reuse
     * both with different history handling.
     */
    private static JSONObject transition(JSONObject previousValue, JSONObject next, JSONObject proof, JSONObject root,
                                         JSONObject managerRoster, JSONObject rosters, long now, boolean historical) throws Exception {
        return finishChange(authorizeChange(previousValue, next, proof, root, managerRoster, now, historical), rosters);
    }
    /** A signed group change accepted before its consents and history are checked. */
    private static final class Change {
        /**
         * Normalized roster that was signed; finishChange adds the hash to this same object.
         */
        final JSONObject document;
        /**
         * Output of consentRequests: each entry has a member, kind, consent, signer and proof.
         */
        final JSONArray requests;
        /**
         * Copy of the predecessor, or null for a first roster.
         */
        final JSONObject previous;
        /**
         * Copy of the proof, or an empty object when none was given.
         */
        final JSONObject proof;
        /**
         * The signer's device roster, possibly null.
         */
        final JSONObject managerRoster;
        Change(JSONObject d, JSONArray r, JSONObject p, JSONObject pr, JSONObject m) {
            document = d; requests = r; previous = p; proof = pr; managerRoster = m;
        }
    }

    /** Supplies device rosters for group signers. */
    interface SignerRoster {
        /**
         * Returns the device roster for signer in the context of document and proof, or null;
         * verifyChain skips null consent rosters.
         */
        JSONObject get(JSONObject signer, JSONObject document, JSONObject proof) throws Exception;
        /** By default ignores the expected root and delegates to the three-argument lookup. */
        default JSONObject get(JSONObject signer, JSONObject document, JSONObject proof, JSONObject expectedRoot)
                throws Exception {
            return get(signer, document, proof);
        }
        /** Unsupported unless overridden. */
        default JSONObject current(JSONObject signer, JSONObject document) throws Exception {
            throw new SecurityException("Для новых операций нужен актуальный состав устройств подписанта");
        }
    }

    /**
     * Runs every check that does not depend on consent rosters and returns a Change. Inputs are
     * copied first, so the caller's next, root and proof objects are not modified.
     */
    private static Change authorizeChange(JSONObject previousValue, JSONObject next,
                                          JSONObject proof, JSONObject root, JSONObject managerRoster,
                                          long now, boolean historical) throws Exception {
        // Validates now with the same whole, non-negative rule used for roster numbers.
        integer(now);
        JSONObject doc = normalized(copy(next));
        JSONObject rootCopy = copy(root);
        JSONObject proofCopy = proof == null ? new JSONObject() : copy(proof);
        String realm = doc.getString("realm"), group = doc.getString("group_id"); JSONObject rootOwner = rootCopy.getJSONObject("owner");
        // The trusted root must name the same realm and group, and its owner must carry a valid
        // user id and device.
        if (!realm(rootCopy.opt("realm")).equals(realm) || !group.equals(rootCopy.optString("group_id"))
                || !id(rootOwner.opt("user_id"))) throw bad("Не подтверждён корень группы");
        device(rootOwner);
        // issued_at may be up to 2 × 60,000 ms, two minutes, ahead of now. Expiry is ignored for
        // historical chain entries; verifyChain checks expiry only at the end.
        if (doc.getLong("issued_at") > now + 2 * 60_000 || (!historical && doc.getLong("expires_at") <= now))
            throw bad("Срок состава группы истёк");
        JSONObject previous = previousValue;
        Map<String, JSONObject> members = people(doc.getJSONArray("members"));
        JSONObject signerMember = null; JSONArray consentRequests = null;
        // A first roster must be sequence 0 with an empty previous and open status. It must
        // contain only its owner, who must be the trusted root owner with the same device.
        if (previous == null) {
            signerMember = members.values().iterator().next();
            if (doc.getLong("sequence") != 0 || !doc.getString("previous").isEmpty()
                    || !"open".equals(doc.getString("status")) || members.size() != 1
                    || !"owner".equals(signerMember.getString("role"))
                    || !rootOwner.getString("user_id").equals(signerMember.getString("user_id"))
                    || !sameDevice(rootOwner, signerMember.getJSONObject("root")))
                throw bad("Подмена начала группы");
        } else {
            // Successor rules: same realm and group, sequence exactly one more, previous equal to
            // the predecessor's hash, no earlier issued_at, and no change after deletion.
            previous = copy(previous);
            if (!realm.equals(previous.getString("realm")) || !group.equals(previous.getString("group_id"))
                    || doc.getLong("sequence") != previous.getLong("sequence") + 1
                    || !doc.getString("previous").equals(previous.getString("hash"))
                    || doc.getLong("issued_at") < previous.getLong("issued_at")
                    || "deleted".equals(previous.getString("status")))
                throw bad("Откат или разветвление группы");
            Map<String, JSONObject> old = people(previous.getJSONArray("members"));
            signerMember = old.get(doc.getJSONObject("signer").getString("user_id"));
            if (signerMember == null) throw bad("Подписант уже не участник");
            // changed collects added users, users whose role differs, and removed users. Example:
            // old {a owner, b member} and new {a owner, b moderator, c member} give {b, c}.
            Set<String> changed = new java.util.HashSet<>();
            for (JSONObject member : members.values()) {
                JSONObject old_member = old.get(member.getString("user_id"));
                // A kept member's root device must stay the same.
                if (old_member != null && !sameDevice(old_member.getJSONObject("root"), member.getJSONObject("root")))
                    throw bad("Корень участника нельзя тихо заменить");
                if (old_member == null || !old_member.getString("role").equals(member.getString("role"))) changed.add(member.getString("user_id"));
            }
            for (String oldUser : old.keySet()) if (!members.containsKey(oldUser)) changed.add(oldUser);
            String role = signerMember.getString("role"), statusValue = doc.getString("status"); String oldStatus = previous.getString("status");
            String signerUser = signerMember.getString("user_id");
            // A closed group can only stay closed or become deleted, and no member may be added,
            // removed or re-roled in the same step.
            if ("closed".equals(oldStatus) && (!java.util.Arrays.asList("closed", "deleted").contains(statusValue) || !changed.isEmpty()))
                throw bad("Закрытая группа не может вновь открыться");
            if (!statusValue.equals(oldStatus) && !"owner".equals(role))
                throw bad("Только владелец закрывает или удаляет группу");
            // A plain member may only sign its own removal. For old {a owner, b member} and new {a
            // owner} signed by b, changed is {b} and the check passes.
            if ("member".equals(role) && (changed.size() != 1 || !changed.contains(signerUser) || members.containsKey(signerUser) || !statusValue.equals(oldStatus)))
                throw bad("Участник может только выйти из группы");
            // A moderator may only add, remove or keep members whose role is member both before
            // and after. The earlier example signed by a moderator therefore fails on b.
            if ("moderator".equals(role)) for (String changedUser : changed) {
                JSONObject before = old.get(changedUser), after = members.get(changedUser);
                if ((before != null && !"member".equals(before.getString("role"))) || (after != null && !"member".equals(after.getString("role")))) throw bad("Помощник не может менять привилегированных участников");
            }
            long nextVersion = doc.getLong("version"), oldVersion = integer(previous.opt("version"));
            // The version may stay the same or go from 1 to 2 only, in an owner-signed step with
            // no membership or status change.
            if (nextVersion < oldVersion || (nextVersion != oldVersion && (oldVersion != 1L || nextVersion != 2L
                    || !"owner".equals(role) || !changed.isEmpty() || !statusValue.equals(oldStatus))))
                throw bad("Нельзя понизить версию защиты или совместить её обновление с изменением состава");
            JSONObject currentOwner = owner(members);
            // A new owner must already be in the old roster, and the step must be signed by the
            // old owner. The new owner's acceptance is then required through consentRequests.
            if (!owner(old).getString("user_id").equals(currentOwner.getString("user_id"))
                    && (!"owner".equals(role) || !old.containsKey(currentOwner.getString("user_id"))))
                throw bad("Передача владения не подтверждена получателем");
            // Same admissions rule as consentRequests: missing or JSON null counts as empty, any
            // other non-object fails, and the keys must be exactly the newly added users.
            JSONObject admissions = proofCopy.optJSONObject("admissions");
            if (admissions == null) {
                if (!proofCopy.has("admissions") || JSONObject.NULL.equals(proofCopy.opt("admissions")))
                    admissions = new JSONObject();
                else throw bad("Неверный набор согласий");
            }
            Set<String> expectedNew = new java.util.HashSet<>(members.keySet());
            expectedNew.removeAll(old.keySet());
            if (admissions.length() != expectedNew.size()) throw bad("Неверный набор согласий");
            var keys = admissions.keys();
            while (keys.hasNext()) if (!expectedNew.contains(keys.next())) throw bad("Чужое согласие");
        }
        // For a first roster previous is null, so no consents are requested.
        consentRequests = consentRequests(previous, doc, proofCopy);
        // Version 2 requires the signer's device roster, named by proof.signer_roster_hash and
        // anchored at the signer member's root, plus approval by DeviceRosterHistory.
        if (doc.getLong("version") == 2) {
            if (managerRoster == null || !proofHash(proofCopy, managerRoster)
                    || !sameDevice(managerRoster.getJSONObject("anchor"), signerMember.getJSONObject("root")))
                throw bad("Нужен сертификат подписанта нового протокола");
            DeviceRosterHistory.authorize(managerRoster, doc.getJSONObject("signer"), doc);
        }
        // Historical entries measure device roster validity at the document's issued_at instead of
        // now.
        signerAuthority(doc, signerMember, managerRoster, historical ? doc.getLong("issued_at") : now);
        // The signature covers canonical(doc), so any field outside the normalized set is neither
        // protected nor kept.
        if (!DeviceRoster.verifySignature(doc.getJSONObject("signer").getString("identity_key"),
                canonical(doc), proofCopy.opt("signature")))
            throw bad("Подпись состава группы не подтверждена");
        return new Change(doc, consentRequests, previous, proofCopy, managerRoster);
    }

    /**
     * Binds the proof to the exact device roster state that was supplied.
     */
    private static boolean proofHash(JSONObject proof, JSONObject managerRoster) throws Exception {
        return managerRoster.getJSONObject("state").getString("hash").equals(proof.optString("signer_roster_hash"));
    }

    /**
     * Full check, including the version 2 history proof.
     */
    private static JSONObject finishChange(Change change, JSONObject rosters) throws Exception {
        return finishChange(change, rosters, false);
    }

    /**
     * Verifies every requested consent with the device roster stored under the member's user_id in
     * rosters. It then checks the history proof unless accountHistoryBound is set, and finally
     * stamps the hash.
     */
    private static JSONObject finishChange(Change change, JSONObject rosters, boolean accountHistoryBound) throws Exception {
        JSONObject doc = change.document; JSONArray consentRequests = change.requests;
        for (int i = 0; i < consentRequests.length(); i++) {
            JSONObject request = consentRequests.getJSONObject(i); JSONObject member = request.getJSONObject("member");
            verifyConsent(member, request.getString("kind"), request.get("consent"),
                    rosters == null ? null : rosters.optJSONObject(member.getString("user_id")), doc);
        }
        // Version 2 rosters must pass GroupHistoryProof; a version 1 proof carrying
        // history_admissions is refused rather than ignored.
        if (!accountHistoryBound) {
            if (doc.getLong("version") == 2) GroupHistoryProof.verify(change.previous, doc,
                    change.proof, consentRequests, rosters, change.managerRoster);
            else if (change.proof.has("history_admissions"))
                throw bad("Подтверждение истории требует нового подписанного протокола");
        }
        // The hash is the lowercase hex SHA-256 of the UTF-8 canonical text, 64 characters. It is
        // the value the next roster must name in previous.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(canonical(doc).getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(); for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return doc.put("hash", builder.toString());
    }

    /** Verifies a signed pending admission without granting the new device authority. */
    static JSONObject reviewAdmission(JSONObject previous, JSONObject proposed,
                                      JSONObject proof, JSONObject root,
                                      JSONObject managerRoster,
                                      long now) throws Exception {
        // Admission review needs a hashed predecessor that is open and not yet expired at now.
        if (previous == null || !"open".equals(previous.optString("status")) || previous.getLong("expires_at") <= now) throw bad("Нет текущего подтверждённого состава группы");
        Change change = authorizeChange(previous, proposed, proof, root, managerRoster, now, false);
        // The change must yield exactly one request, an admission of a plain member, so ownership
        // transfers and multiple joins are refused.
        if (change.requests.length() != 1 || !"admission".equals(change.requests.getJSONObject(0).getString("kind"))
                || !"member".equals(change.requests.getJSONObject(0).getJSONObject("member").getString("role")))
            throw bad("Приглашение должно добавлять ровно одного участника");
        JSONObject document = change.document, target = change.requests.getJSONObject(0).getJSONObject("member");
        // Rebuilds the roster as the predecessor's members plus the target and compares the
        // canonical texts. Since normalized sorts members, any other added, removed or re-roled
        // member makes the texts differ.
        JSONObject expected = copy(document); expected.put("members", new JSONArray(previous.getJSONArray("members").toString()).put(target));
        if (!canonical(expected).equals(canonical(document)))
            throw bad("Приглашение не может менять остальных участников");
        // The signer's device must be approved for this document. The returned document carries no
        // hash because finishChange is not run.
        DeviceRosterHistory.authorize(managerRoster, document.getJSONObject("signer"), document);
        return new JSONObject().put("version", 1).put("stage", "awaiting-consent")
                .put("document", copy(document)).put("target", copy(target));
    }

    /** Verifies every participant consent without checking the group history proof. */
    static JSONObject reviewConsentedAdmission(JSONObject previous, JSONObject proposed,
                                               JSONObject proof, JSONObject root,
                                               JSONObject managerRoster, JSONObject rosters,
                                               long now) throws Exception {
        // Repeats the admission checks only for their exceptions; the result is discarded.
        reviewAdmission(previous, proposed, proof, root, managerRoster, now);
        // accountHistoryBound is true, so consents are verified but GroupHistoryProof is skipped;
        // the candidate carries the computed hash.
        JSONObject candidate = finishChange(
                authorizeChange(previous, proposed, proof, root, managerRoster, now, false), rosters, true);
        return new JSONObject().put("stage", "consent-verified").put("candidate", candidate);
    }

    /** Verifies a continuous chain of one-step group changes. */
    static JSONObject verifyChain(JSONObject previous, JSONArray chain, JSONObject root,
                                  SignerRoster roster, long now) throws Exception {
        // At most 64 entries and 2 × 1024 × 1024 = 2,097,152 characters of JSON text.
        if (chain == null || chain.length() < 1 || chain.length() > 64 || chain.toString().length() > 2 * 1024 * 1024)
            throw bad("Неверная длина цепочки группы");
        // Reparsing detaches the chain from the caller's array.
        chain = new JSONArray(chain.toString());
        JSONObject current = previous == null ? null : copy(previous), trustedRoot = copy(root);
        for (int i = 0; i < chain.length(); i++) {
            JSONObject entry = chain.getJSONObject(i), next = entry.getJSONObject("document");
            // Each signer must be a member of the current roster or, for a chain that starts from
            // nothing, the trusted root owner.
            JSONObject signer = next.getJSONObject("signer"), member = current == null ? null
                    : people(current.getJSONArray("members")).get(signer.getString("user_id"));
            if ((current != null && member == null)
                    || (current == null && !trustedRoot.getJSONObject("owner").getString("user_id")
                    .equals(signer.getString("user_id")))) throw bad("Нет подтверждённого корня подписанта группы");
            // Expected root for the signer's device roster lookup: the root owner device for a
            // first roster, otherwise the signer's recorded root.
            JSONObject device = current == null ? trustedRoot.getJSONObject("owner") : member.getJSONObject("root");
            JSONObject managerRoster = roster.get(signer, next, entry.optJSONObject("proof"),
                    copy(device));
            JSONObject rosters = new JSONObject();
            // historical is true, so intermediate rosters may have expired; only the final one is
            // checked against now.
            Change change = authorizeChange(current, next, entry.optJSONObject("proof"), trustedRoot,
                    managerRoster, now, true);
            JSONArray consentRequests = change.requests;
            for (int j = 0; j < consentRequests.length(); j++) {
                JSONObject request = consentRequests.getJSONObject(j), consentMember = request.getJSONObject("member");
                // Looks up a device roster for each consent signer. A null result leaves that
                // member without a roster, so an object consent proof for it fails in
                // verifyConsent.
                JSONObject consentRoster = roster.get(request.getJSONObject("signer"), next,
                        request.getJSONObject("proof"), copy(consentMember.getJSONObject("root")));
                if (consentRoster != null) rosters.put(consentMember.getString("user_id"), consentRoster);
            }
            // The hashed result becomes current, and the next entry must name its hash as
            // previous.
            current = finishChange(change, rosters);
        }
        // current is non-null here because the chain has at least one entry.
        if (current.getLong("expires_at") <= now) throw bad("Срок конечного состава группы истёк");
        return current;
    }

    /**
     * Checks that a recipient list is exactly the member set of an open, unexpired roster, and
     * returns a copy of its members.
     */
    static JSONArray bindMembers(JSONObject document, JSONArray memberIds, long now) throws Exception {
        integer(now);
        if (document == null || integer(document.opt("expires_at")) <= now
                || !"open".equals(document.optString("status")) || memberIds == null
                || memberIds.length() != document.getJSONArray("members").length())
            throw bad("Получатели не совпадают с подписанным составом");
        Map<String, JSONObject> members = people(document.getJSONArray("members"));
        Set<String> ids = new java.util.HashSet<>();
        // Each id must be a string, unique, and a member. With the length equal to the member
        // count, this makes the list an exact permutation. Example: members {a, b} with ids ["a",
        // "a"] fail on the duplicate.
        for (int i = 0; i < memberIds.length(); i++) {
            Object value = memberIds.get(i); if (!(value instanceof String id)
                        || !ids.add(id) || !members.containsKey(id))
                throw bad("Получатели не совпадают с подписанным составом");
        }
        return new JSONArray(document.getJSONArray("members").toString());
    }
}
