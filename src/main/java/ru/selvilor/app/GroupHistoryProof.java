/*
 * Checks the history proof that must come with each new member admitted to a group, and builds the
 * texts that are signed over it. document() validates a manifest object against an exact key set,
 * typed fields and numeric ranges, and returns a copy rebuilt from the validated values only.
 * context(), canonical() and ackText() wrap successive layers of that copy in prefixed WireJson
 * arrays. verify() ties each admission event in a patch to one entry in the base bundle's
 * history_admissions and cross-checks that entry against the candidate, the base and the event's
 * consent. It then authorizes both signers' devices and checks the manager's and the recipient's
 * signatures, raising the one SecurityException from bad() on any mismatch.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupHistoryProof {
    /**
     * Returns rather than throws so callers write throw bad(); every check shares this single
     * message.
     */
    private static SecurityException bad() {
        return new SecurityException("Нет подтверждённого получения истории для нового состава группы");
    }

    /**
     * Requires a non-null object whose key count equals names.length and whose every key is
     * listed, so an extra key fails. Example: names {a, b} with object {a, c} passes the count
     * check but fails on c.
     */
    private static void exact(JSONObject object, String... names) throws Exception {
        if (object == null || object.length() != names.length) throw bad();
        Set<String> allowed = new HashSet<>(Arrays.asList(names));
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw bad();
    }

    /**
     * A missing key, a null, a number or a string longer than limit characters all fail, because
     * only a String instance passes.
     */
    private static String text(JSONObject object, String key, int limit) throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).length() > limit) throw bad();
        return (String) value;
    }

    /**
     * matches() anchors the whole string, so the value is 1 to 128 characters from letters,
     * digits, '.', '_', ':' and '-'.
     */
    private static boolean id(String value) {
        return value.matches("[a-zA-Z0-9._:-]{1,128}");
    }

    /**
     * Lowercase version-4 UUID only: the third group starts with 4 and the fourth with 8, 9, a or
     * b.
     */
    private static boolean uuid(String value) {
        return value.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    }

    /**
     * Rebuilds the signer from its four checked fields in a fixed order. The signal device id must
     * be 1 to 127, and the identity key must be exactly 44 characters matching the pattern.
     */
    private static JSONObject signer(JSONObject value) throws Exception {
        exact(value, "user_id", "device_id", "signal_device_id", "identity_key");
        String user = text(value, "user_id", 128);
        String device = text(value, "device_id", 128);
        String key = text(value, "identity_key", 44);
        long signal = GroupAuthority.integer(value.opt("signal_device_id"));
        if (!id(user) || !id(device) || signal < 1 || signal > 127
                || !key.matches("B[Q-Za-f][A-Za-z0-9+/]{42}")) throw bad();
        return new JSONObject().put("user_id", user).put("device_id", device)
                .put("signal_device_id", signal).put("identity_key", key);
    }

    /**
     * Fixed-order array [user_id, device_id, signal_device_id, identity_key], used both for signer
     * comparison and inside the signed context.
     */
    private static JSONArray tuple(JSONObject signer) throws Exception {
        return new JSONArray().put(signer.getString("user_id"))
                .put(signer.getString("device_id")).put(signer.getLong("signal_device_id"))
                .put(signer.getString("identity_key"));
    }

    /**
     * Compares only the four tuple fields in encoded form, so extra keys or key order on either
     * object do not matter.
     */
    private static boolean same(JSONObject left, JSONObject right) throws Exception {
        return WireJson.encode(tuple(left)).equals(WireJson.encode(tuple(right)));
    }

    /**
     * Accepts 88-character padded Base64 that decodes to exactly 64 bytes. The re-encode
     * comparison rejects strings whose last character carries nonzero unused bits, so each
     * signature has one accepted spelling.
     */
    private static String signature(Object value) throws Exception {
        if (!(value instanceof String) || !((String) value).matches("[A-Za-z0-9+/]{86}==")) throw bad();
        byte[] raw = Base64.getDecoder().decode((String) value);
        if (raw.length != 64 || !Base64.getEncoder().encodeToString(raw).equals(value)) throw bad();
        return (String) value;
    }

    /**
     * SHA-256 of the UTF-8 bytes as 64 lowercase hex digits. The & 255 turns a signed byte such as
     * -1 into 255, giving "ff".
     */
    static String digest(String canonical) throws Exception {
        byte[] raw = MessageDigest.getInstance("SHA-256")
                .digest(canonical.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte octet : raw) out.append(String.format(Locale.ROOT, "%02x", octet & 255));
        return out.toString();
    }

    /**
     * Walks names in fixed order, so the returned object holds exactly these keys built from
     * validated values. Signers go through signer(), the six numeric fields through
     * GroupAuthority.integer, and the rest are strings capped at 512 characters for realm and 128
     * otherwise.
     */
    static JSONObject document(JSONObject input) throws Exception {
        String[] names = {"version", "id", "realm", "group_id", "invitation_id", "invitation_hash",
                "base_hash", "candidate_hash", "manager", "manager_roster_hash", "recipient",
                "recipient_roster_hash", "consent_hash", "history_revision", "message_count",
                "page_count", "pages_hash", "issued_at", "expires_at"};
        exact(input, names);
        JSONObject value = new JSONObject();
        for (String name : names) {
            Object item;
            if (name.equals("manager") || name.equals("recipient")) {
                item = signer(input.getJSONObject(name));
            } else if (Arrays.asList("version", "history_revision", "message_count", "page_count",
                    "issued_at", "expires_at").contains(name)) {
                item = GroupAuthority.integer(input.opt(name));
            } else item = text(input, name, name.equals("realm") ? 512 : 128);
            value.put(name, item);
        }
        GroupAuthority.realm(value.getString("realm"));
        // Example: 17 messages need (17 + 7) / 8 = 3 pages, 0 messages need 0, and the 65536
        // maximum gives 8192. 900000 ms is the 15-minute limit, and the manager and recipient must
        // be different users.
        long messages = value.getLong("message_count");
        long issued = value.getLong("issued_at"), expires = value.getLong("expires_at");
        // Pages hold eight messages each; the manifest may live at most 15 minutes.
        if (value.getLong("version") != 1 || !uuid(value.getString("id"))
                || !uuid(value.getString("invitation_id")) || !id(value.getString("group_id"))
                || messages > 65536L
                || value.getLong("page_count") != (messages + 7L) / 8L
                || issued < 1 || expires <= issued
                || expires - issued > 900000L
                || value.getJSONObject("manager").getString("user_id").equals(
                        value.getJSONObject("recipient").getString("user_id"))) throw bad();
        // Every hash field must have the digest() form of 64 lowercase hex digits.
        for (String field : new String[]{"invitation_hash", "base_hash", "candidate_hash",
                "manager_roster_hash", "recipient_roster_hash", "consent_hash", "pages_hash"}) {
            if (!value.getString(field).matches("[a-f0-9]{64}")) throw bad();
        }
        // With no messages, pages_hash must be 64 zero digits.
        if (messages == 0 && !value.getString("pages_hash")
                .equals(String.join("", Collections.nCopies(64, "0")))) throw bad();
        return value;
    }

    /**
     * Calls document() itself, so any input is revalidated. The array starts with a literal 1 and
     * carries every field except version and pages_hash, with signers as tuples.
     */
    static String context(JSONObject input) throws Exception {
        JSONObject value = document(input);
        return "MAYAK-GROUP-HISTORY-CONTEXT/1\n" + WireJson.encode(new JSONArray()
                .put(1).put(value.getString("id")).put(value.getString("realm"))
                .put(value.getString("group_id")).put(value.getString("invitation_id"))
                .put(value.getString("invitation_hash")).put(value.getString("base_hash"))
                .put(value.getString("candidate_hash")).put(tuple(value.getJSONObject("manager")))
                .put(value.getString("manager_roster_hash")).put(tuple(value.getJSONObject("recipient")))
                .put(value.getString("recipient_roster_hash")).put(value.getString("consent_hash"))
                .put(value.getLong("history_revision")).put(value.getLong("message_count"))
                .put(value.getLong("page_count")).put(value.getLong("issued_at"))
                .put(value.getLong("expires_at")));
    }

    /**
     * The manager signs this text (see verify): the context string paired with pages_hash. Passing
     * the rebuilt copy to context() validates it again.
     */
    static String canonical(JSONObject input) throws Exception {
        JSONObject value = document(input);
        return "MAYAK-GROUP-HISTORY-MANIFEST/1\n" + WireJson.encode(
                new JSONArray().put(context(value)).put(value.getString("pages_hash")));
    }

    /**
     * The recipient signs this text. It embeds the manager's validated signature, so the
     * acknowledgement covers both the manifest and the manager's signature over it.
     */
    static String ackText(JSONObject input) throws Exception {
        exact(input, "document", "signature");
        return "MAYAK-GROUP-HISTORY-ACK/1\n" + WireJson.encode(new JSONArray()
                .put(canonical(input.getJSONObject("document"))).put(signature(input.opt("signature"))));
    }

    static void verify(JSONObject base, JSONObject candidate, JSONObject baseBundle,
            JSONArray patch, JSONObject recipientRosters, JSONObject managerRosters) throws Exception {
        // A missing history_admissions counts as empty; any non-object value is rejected.
        Object raw = baseBundle.opt("history_admissions");
        JSONObject admissions = raw == null ? new JSONObject()
                : raw instanceof JSONObject ? (JSONObject) raw : null;
        if (admissions == null) throw bad();
        // Collects the user ids of admission events; a user admitted twice collapses to one entry.
        Set<String> added = new HashSet<>();
        for (int index = 0; index < patch.length(); index++) {
            if ("admission".equals(patch.getJSONObject(index).getString("kind"))) {
                added.add(patch.getJSONObject(index).getJSONObject("member").getString("user_id"));
            }
        }
        // Size match plus no unknown key makes the admission map's keys exactly the admitted
        // users. Example: admissions for u1 and u2 with map {u1, u3} fails on u3.
        if (admissions.length() != added.size()) throw bad();
        Iterator<String> unexpected = admissions.keys();
        while (unexpected.hasNext()) if (!added.contains(unexpected.next())) throw bad();
        // Computed once and compared with every manifest's candidate_hash.
        String candidateHash = digest(GroupAuthority.canonical(candidate));
        for (int index = 0; index < patch.length(); index++) {
            JSONObject event = patch.getJSONObject(index);
            if (!"admission".equals(event.getString("kind"))) continue;
            String user = event.getJSONObject("member").getString("user_id");
            Object rawConsent = event.opt("consent");
            // Any admission needs a base to bind base_hash to, and a version 2 consent object.
            if (base == null || !(rawConsent instanceof JSONObject)) throw bad();
            JSONObject consent = (JSONObject) rawConsent;
            if (GroupAuthority.integer(consent.opt("version")) != 2L) throw bad();
            // A missing entry gives null here, which exact() rejects.
            JSONObject proof = admissions.optJSONObject(user);
            exact(proof, "manifest", "ack");
            JSONObject manifest = proof.getJSONObject("manifest");
            exact(manifest, "document", "signature");
            JSONObject history = document(manifest.getJSONObject("document"));
            String managerSignature = signature(manifest.opt("signature"));
            // Binds the manifest to the candidate's realm, group, signer and hash, to the
            // consent's invitation, signer and roster, and to the base hash and roster. Its
            // issued_at may not precede the candidate's, its expiry must equal the candidate's and
            // not pass the base's.
            if (!history.getString("realm").equals(candidate.getString("realm"))
                    || !history.getString("group_id").equals(candidate.getString("group_id"))
                    || !history.getString("invitation_id").equals(consent.getString("invitation_id"))
                    || !history.getString("invitation_hash").equals(consent.getString("invitation_hash"))
                    || !history.getString("base_hash").equals(base.getString("hash"))
                    || !history.getString("candidate_hash").equals(candidateHash)
                    || !same(history.getJSONObject("manager"), candidate.getJSONObject("signer"))
                    || !history.getString("manager_roster_hash").equals(baseBundle.optString("signer_roster_hash"))
                    || !same(history.getJSONObject("recipient"), consent.getJSONObject("signer"))
                    || !history.getString("recipient_roster_hash").equals(consent.getString("roster_hash"))
                    || history.getLong("issued_at") < candidate.getLong("issued_at")
                    || history.getLong("expires_at") != candidate.getLong("expires_at")
                    || history.getLong("expires_at") > base.getLong("expires_at")) throw bad();
            // Both signers are authorized over the manifest's own issue and expiry window; the
            // recipient's rosters are looked up by user id.
            JSONObject effective = new JSONObject().put("issued_at", history.getLong("issued_at"))
                    .put("expires_at", history.getLong("expires_at"));
            DeviceRosterHistory.authorize(managerRosters, history.getJSONObject("manager"), effective);
            DeviceRosterHistory.authorize(recipientRosters == null ? null
                    : recipientRosters.optJSONObject(user), history.getJSONObject("recipient"), effective);
            // Recomputes the consent hash from the invitation consent text and the consent
            // signature; the manifest must carry exactly this value.
            String expectedConsent = digest("MAYAK-GROUP-HISTORY-CONSENT/1\n" + WireJson.encode(
                    new JSONArray().put(GroupAuthority.invitationConsentText(candidate, user, consent.getJSONObject("signer"),
                            consent.getString("roster_hash"), consent.getString("invitation_id"),
                            consent.getString("invitation_hash"))).put(consent.getString("signature"))));
            if (!history.getString("consent_hash").equals(expectedConsent)
                    || !DeviceRoster.verifySignature(history.getJSONObject("manager").getString("identity_key"),
                    canonical(history), managerSignature)
                    || !DeviceRoster.verifySignature(history.getJSONObject("recipient").getString("identity_key"),
                    ackText(manifest), signature(proof.opt("ack")))) throw bad();
        }
    }

    private GroupHistoryProof() {}
}
