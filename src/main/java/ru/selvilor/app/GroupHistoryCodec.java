/*
 * Validates and builds the signed records used to hand a group's message history to an invited
 * member: a history manifest tied to a verified invitation and consent, pages of message entries,
 * and per-page key bundles. Signing and verifying a manifest both run checkManifestContext. It
 * re-verifies the consent through GroupInvitation, compares every bound field with the Options,
 * and checks manager and recipient against their current device rosters, testing freshness before
 * and after. Pages are chained by index, previous hash and rising message ids, and the last page's
 * hash must equal the document's pages_hash. Key bundles carry a text prefix, are read back by a
 * bounded strict JSON parser, and each key is checked against its descriptor digest and the page
 * entry at the same position.
 */
package ru.selvilor.app;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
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
import org.json.JSONTokener;

/**
 * Static helpers only; the private constructor at the end blocks instances, and every check
 * signals failure through the SecurityException built by bad() or through org.json exceptions from
 * missing fields.
 */
final class GroupHistoryCodec {
    /**
     * Sixty-four '0' characters, the same length as a hex SHA-256 digest; page 0 must carry it as
     * its previous hash, and createDocument writes it as pages_hash.
     */
    static final String ZERO = String.join("", Collections.nCopies(64, "0"));

    /**
     * Groups every input that checkManifestContext compares a document against; one instance is
     * passed through the whole manifest, signing and document-creation path.
     */
    static final class Options {
        final JSONObject invitation;
        final JSONObject consent;
        final JSONObject previous;
        final JSONObject anchor;
        final JSONObject manager;
        final JSONObject target;
        final JSONObject currentManager;
        final JSONObject currentTarget;
        final String realm;
        /**
         * active.check() runs at the start of every freshness test, and clock.now() supplies the
         * time for that test and for the roster checks.
         */
        final DeviceRosterClient.Active active;
        final DeviceRosterClient.Clock clock;
        Options(JSONObject invitation, JSONObject consent, JSONObject previous, JSONObject anchor,
                JSONObject manager, JSONObject target, JSONObject currentManager,
                JSONObject currentTarget, String realm, DeviceRosterClient.Active active,
                DeviceRosterClient.Clock clock) throws Exception {
            // Each JSON input is deep-copied by a toString round trip, so later changes to the
            // caller's objects do not reach the checks; every JSON argument must be non-null
            // because copy calls toString on it.
            this.invitation = copy(invitation); this.consent = copy(consent); this.previous = copy(previous);
            this.anchor = copy(anchor); this.manager = copy(manager); this.target = copy(target);
            this.currentManager = copy(currentManager); this.currentTarget = copy(currentTarget);
            this.realm = realm; this.active = active; this.clock = clock;
        }
    }
    /**
     * Built fresh on each call so callers can write throw bad(); every rejection in this class
     * uses the same message, so a failure never shows which check failed.
     */
    static SecurityException bad() { return new SecurityException("Не подтверждён пакет истории группы"); }
    /**
     * The key count must equal the number of names and every key must be in the name set, so with
     * distinct names the object has exactly those keys and no others; a null object is rejected.
     */
    static void exact(JSONObject object, String... names) throws Exception {
        if (object == null || object.length() != names.length) throw bad();
        java.util.Set<String> allowed = new java.util.HashSet<>(Arrays.asList(names));
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw bad();
    }
    static JSONObject copy(JSONObject object) throws Exception { return new JSONObject(object.toString()); }
    /**
     * Rejects numbers, booleans, nested values and missing fields, because only a String instance
     * passes, and caps the length in chars before any pattern is run on it.
     */
    static String text(JSONObject object, String name, int max) throws Exception {
        Object raw = object.opt(name);
        if (!(raw instanceof String) || ((String) raw).length() > max) throw bad();
        return (String) raw;
    }
    /**
     * Lowercase hex of SHA-256, always 64 characters; the & 255 keeps a negative byte from
     * sign-extending, so byte -1 formats as "ff" rather than a long run of f's.
     */
    static String digest(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
            out.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return out.toString();
    }
    /**
     * Before decoding, the text length is capped at the padded Base64 size of max bytes, for
     * example (64+2)/3*4 = 88 chars for a 64-byte signature. After decoding, the byte count must
     * fall in [min, max], and re-encoding must reproduce the input exactly, so each byte string
     * has a single accepted text form. Invalid Base64 makes the JDK decoder throw
     * IllegalArgumentException.
     */
    static byte[] bytes(Object raw, int min, int max) throws Exception {
        if (!(raw instanceof String) || ((String) raw).length() > ((max + 2) / 3) * 4) throw bad();
        String value = (String) raw;
        byte[] out = Base64.getDecoder().decode(value);
        if (out.length < min || out.length > max || !Base64.getEncoder().encodeToString(out).equals(value)) throw bad();
        return out;
    }
    /**
     * Two device records match only when device_id, identity_key and the integer signal_device_id
     * all agree; a missing string field throws from getString rather than returning false.
     */
    static boolean sameDevice(JSONObject left, JSONObject right) throws Exception {
        return left.getString("device_id").equals(right.getString("device_id"))
                && left.getString("identity_key").equals(right.getString("identity_key"))
                && GroupAuthority.integer(left.opt("signal_device_id"))
                == GroupAuthority.integer(right.opt("signal_device_id"));
    }
    /**
     * Adds user_id to the device match, so the same device under another user does not count as
     * the same signer.
     */
    static boolean sameSigner(JSONObject left, JSONObject right) throws Exception {
        return left.getString("user_id").equals(right.getString("user_id")) && sameDevice(left, right);
    }
    /**
     * The activity check runs first, then the time window: issued_at may be at most 120000 ahead
     * of now, and expires_at must be strictly after now. With now = 1000000, issued_at 1120000
     * passes but 1120001 fails, and expires_at 1000000 fails.
     */
    static void fresh(JSONObject document, Options options) throws Exception {
        options.active.check();
        long now = options.clock.now();
        if (now < 0 || document.getLong("issued_at") > now + 120000L
                || document.getLong("expires_at") <= now) throw bad();
    }

    /**
     * Accepts only {document, signature}. The document is normalized by
     * GroupHistoryProof.document, the signature must decode to exactly 64 bytes, and the context
     * is checked before the signature is verified with the manager's identity key over the
     * canonical document. The result is rebuilt from the normalized document and the original
     * signature string, so extra input fields cannot reach the caller.
     */
    static JSONObject manifest(JSONObject value, Options options) throws Exception {
        exact(value, "document", "signature"); JSONObject document = GroupHistoryProof.document(value.getJSONObject("document"));
        bytes(value.opt("signature"), 64, 64);
        checkManifestContext(document, options);
        if (!DeviceRoster.verifySignature(document.getJSONObject("manager").getString("identity_key"), GroupHistoryProof.canonical(document), value.opt("signature"))) {
            throw bad();
        }
        fresh(document, options);
        return new JSONObject().put("document", document).put("signature", value.getString("signature"));
    }

    /**
     * The document is checked before signing, and the signed result then goes through manifest, so
     * the output has passed the same verification a receiver runs, including the signature check.
     */
    static JSONObject signManifest(JSONObject documentValue, Options options,
            GroupInvitation.Sign sign) throws Exception {
        JSONObject document = GroupHistoryProof.document(documentValue);
        checkManifestContext(document, options);
        String signature = sign.sign(GroupHistoryProof.canonical(document));
        fresh(document, options);
        return manifest(new JSONObject().put("document", document).put("signature", signature), options);
    }

    /**
     * Builds an unsigned history document from the verified invitation and consent. page_count is
     * messageCount divided by 8 rounded up, for example 17 messages give (17+7)/8 = 3 pages.
     * expires_at is copied from the invitation, which checkManifestContext requires to be equal.
     * The result goes through verifyDocument, so a document that would fail the context check is
     * never returned.
     */
    static JSONObject createDocument(Options options, String id, long revision, long messageCount,
            long issuedAt) throws Exception {
        JSONObject verifiedConsent = GroupInvitation.verifyConsent(options.invitation,
                options.consent,
                options.previous, options.anchor, options.manager, options.target,
                options.realm, options.active, options.clock);
        // The consent hash covers the invitation consent text plus the consent signature, behind a
        // fixed text prefix; it must match the computation in checkManifestContext character for
        // character, or a created document will not verify.
        String consentHash = GroupHistoryProof.digest("MAYAK-GROUP-HISTORY-CONSENT/1\n"
                + WireJson.encode(new JSONArray()
                        .put(GroupAuthority.invitationConsentText(
                                options.invitation.getJSONObject("document"),
                                options.invitation.getString("target_user_id"),
                                options.consent.getJSONObject("signer"),
                                options.consent.getString("roster_hash"),
                                options.invitation.getString("id"),
                                verifiedConsent.getString("invitation_hash")))
                        .put(options.consent.getString("signature"))));
        return verifyDocument(Api.obj("version", 1, "id", id, "realm", options.realm,
                "group_id", options.invitation.getString("group_id"),
                "invitation_id", options.invitation.getString("id"),
                "invitation_hash", verifiedConsent.getString("invitation_hash"),
                "base_hash", options.previous.getString("hash"),
                "candidate_hash", verifiedConsent.getJSONObject("candidate").getString("hash"),
                "manager", options.invitation.getJSONObject("document").getJSONObject("signer"),
                "manager_roster_hash", options.invitation.getJSONObject("manager")
                        .getString("signer_roster_hash"),
                "recipient", options.consent.getJSONObject("signer"),
                "recipient_roster_hash", options.consent.getString("roster_hash"),
                "consent_hash", consentHash, "history_revision", revision,
                "message_count", messageCount, "page_count", (messageCount + 7) / 8,
                "pages_hash", ZERO, "issued_at", issuedAt,
                "expires_at", options.invitation.getLong("expires_at")), options);
    }

    /**
     * Normalizes the document and runs the full context check, including the consent
     * re-verification and the roster checks, and returns the normalized copy, not the input.
     */
    static JSONObject verifyDocument(JSONObject value, Options options) throws Exception {
        JSONObject document = GroupHistoryProof.document(value);
        checkManifestContext(document, options);
        return document;
    }

    /**
     * Called by manifest, signManifest and verifyDocument. The consent is verified again here
     * rather than trusted from an earlier call, and the document's consent_hash is recomputed and
     * compared.
     */
    private static void checkManifestContext(JSONObject document, Options options) throws Exception {
        fresh(document, options);
        JSONObject verifiedConsent = GroupInvitation.verifyConsent(options.invitation,
                options.consent,
                options.previous, options.anchor, options.manager, options.target,
                options.realm, options.active, options.clock);
        String consentHash = GroupHistoryProof.digest("MAYAK-GROUP-HISTORY-CONSENT/1\n"
                + WireJson.encode(new JSONArray()
                        .put(GroupAuthority.invitationConsentText(
                                options.invitation.getJSONObject("document"),
                                options.invitation.getString("target_user_id"),
                                options.consent.getJSONObject("signer"),
                                options.consent.getString("roster_hash"),
                                options.invitation.getString("id"),
                                verifiedConsent.getString("invitation_hash")))
                        .put(options.consent.getString("signature"))));
        // Every binding field must equal its source. The document may not be issued before the
        // invitation, and its expiry must equal the invitation's exactly, so a history manifest
        // cannot outlive the invitation it serves.
        if (!document.getString("realm").equals(options.realm)
                || !document.getString("group_id").equals(options.invitation.getString("group_id"))
                || !document.getString("invitation_id").equals(options.invitation.getString("id"))
                || !document.getString("invitation_hash").equals(
                        verifiedConsent.getString("invitation_hash"))
                || !document.getString("base_hash").equals(options.previous.getString("hash"))
                || !document.getString("candidate_hash").equals(verifiedConsent
                        .getJSONObject("candidate").getString("hash"))
                || !sameSigner(document.getJSONObject("manager"),
                        options.invitation.getJSONObject("document").getJSONObject("signer"))
                || !document.getString("manager_roster_hash").equals(options.invitation.getJSONObject("manager")
                        .getString("signer_roster_hash"))
                || !sameSigner(document.getJSONObject("recipient"), options.consent
                        .getJSONObject("signer"))
                || !document.getString("recipient_roster_hash").equals(options.consent.getString("roster_hash"))
                || !document.getString("consent_hash").equals(consentHash)
                || document.getLong("issued_at") < options.invitation.getLong("issued_at")
                || document.getLong("expires_at") != options.invitation.getLong("expires_at")) {
            throw bad();
        }
        // The first pass checks the manager against options.manager and currentManager, and the
        // second checks the recipient against options.target and currentTarget.
        for (int index = 0; index < 2; index += 1) {
            JSONObject member = document.getJSONObject(index == 0 ? "manager" : "recipient");
            JSONObject candidate = index == 0 ? options.manager : options.target;
            JSONObject current = index == 0 ? options.currentManager : options.currentTarget;
            // The member's user must be the current anchor's user, and the candidate anchor must
            // name the same device as the current one, so a roster whose anchor device has changed
            // is rejected.
            if (!member.getString("user_id").equals(current.getJSONObject("anchor").getString("user_id"))
                    || !sameDevice(candidate.getJSONObject("anchor"), current.getJSONObject("anchor"))) {
                throw bad();
            }
            // Device bindings in the current roster state are checked against the clock's time,
            // and then the signer must be a member of that state; both calls read clock.now()
            // again instead of reusing an earlier value.
            DeviceRoster.bindDevices(current.getJSONObject("state"),
                    current.getJSONObject("state").getJSONArray("devices"), options.clock.now());
            DeviceRoster.requireMembers(current.getJSONObject("state"),
                    new JSONArray().put(member), options.clock.now());
        }
        // Re-check freshness after the roster checks.
        fresh(document, options);
    }

    /**
     * Normalizes one page entry to exactly five fields. message_id is at most 256 chars from a
     * restricted set, key_id must be a lowercase version-4 UUID in 36 chars, and the three hashes
     * must be 64 lowercase hex digits.
     */
    static JSONObject entry(JSONObject value) throws Exception {
        exact(value, "message_id", "descriptor_hash", "envelope_hash", "key_id", "key_digest");
        String message = text(value, "message_id", 256);
        if (!message.matches("[a-zA-Z0-9._:-]+")
                || !text(value, "key_id", 36).matches(
                        "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
            throw bad();
        }
        String[] names = {"descriptor_hash", "envelope_hash", "key_digest"};
        // text caps each hash at 64 chars first, so the pattern only runs on short strings and an
        // uppercase digest is rejected.
        for (String name : names) if (!text(value, name, 64).matches("[a-f0-9]{64}")) throw bad();
        return new JSONObject().put("message_id", message)
                .put("descriptor_hash", value.getString("descriptor_hash"))
                .put("envelope_hash", value.getString("envelope_hash"))
                .put("key_id", value.getString("key_id"))
                .put("key_digest", value.getString("key_digest"));
    }

    /**
     * Derives the entry a page should list for one archived message, so a receiver can compare
     * page entries with the messages it holds. The descriptor is normalized by
     * GroupMessageArchive, and the archive signature must decode to 64 bytes. envelope_hash covers
     * the signature text of descriptor and both ciphertexts, a newline, and the archive signature
     * string.
     */
    static JSONObject historyEntry(JSONObject value) throws Exception {
        JSONObject descriptor = GroupMessageArchive.descriptor(value.getJSONObject("descriptor"));
        bytes(value.opt("archive_signature"), 64, 64);
        return new JSONObject().put("message_id", descriptor.getString("message_id"))
                .put("descriptor_hash", GroupHistoryProof.digest(GroupMessageArchive.canonical(descriptor)))
                .put("envelope_hash", GroupHistoryProof.digest(GroupMessageArchive.signatureText(descriptor,
                        value.getString("sender_ciphertext"), value.getString("archive_ciphertext"))
                        + "\n" + value.getString("archive_signature")))
                .put("key_id", descriptor.getString("key_id"))
                .put("key_digest", descriptor.getString("key_digest"));
    }

    /**
     * Structurally validates one page against its document. The entry count must match the page's
     * share of message_count: with 19 messages and 3 pages, pages 0 and 1 hold 8 entries and page
     * 2 holds min(8, 19-16) = 3. Only page 0 is tied to ZERO as its previous hash; the && clause
     * binds tighter than the surrounding ||.
     */
    static JSONObject page(JSONObject value, JSONObject documentValue) throws Exception {
        JSONObject document = GroupHistoryProof.document(documentValue);
        exact(value, "index", "previous", "entries", "ciphertext_type", "ciphertext");
        long index = GroupAuthority.integer(value.opt("index"));
        String previous = text(value, "previous", 64);
        String type = text(value, "ciphertext_type", 6);
        JSONArray entries = value.getJSONArray("entries");
        if (index >= document.getLong("page_count") || !previous.matches("[a-f0-9]{64}")
                || entries.length() != Math.min(8, document.getLong("message_count") - index * 8)
                || !Arrays.asList("prekey", "signal").contains(type)
                || index == 0 && !previous.equals(ZERO)) throw bad();
        // The ciphertext must decode to 1 to 65536 bytes; the decoded bytes are not kept, and the
        // stored form stays the original Base64 string.
        bytes(value.opt("ciphertext"), 1, 65536);
        JSONArray checked = new JSONArray(); String last = "";
        for (int position = 0; position < entries.length(); position++) {
            JSONObject item = entry(entries.getJSONObject(position));
            // Message ids must rise strictly within a page by String.compareTo, which rejects
            // duplicates; starting from "" accepts any first id because ids are non-empty.
            if (item.getString("message_id").compareTo(last) <= 0) throw bad();
            last = item.getString("message_id"); checked.put(item);
        }
        return new JSONObject().put("index", index).put("previous", previous)
                .put("entries", checked).put("ciphertext_type", type)
                .put("ciphertext", value.getString("ciphertext"));
    }

    /**
     * Revalidates the page, then hashes it under a fixed prefix. The hash input covers the
     * document context, index, previous hash, each entry as a five-element array in fixed field
     * order, ciphertext type, and the SHA-256 of the decoded ciphertext rather than its Base64
     * text.
     */
    static String pageHash(JSONObject pageValue, JSONObject document) throws Exception {
        JSONObject page = page(pageValue, document); JSONArray entries = new JSONArray();
        JSONArray old = page.getJSONArray("entries");
        for (int position = 0; position < old.length(); position++) {
            JSONObject item = old.getJSONObject(position);
            entries.put(new JSONArray().put(item.getString("message_id"))
                    .put(item.getString("descriptor_hash")).put(item.getString("envelope_hash"))
                    .put(item.getString("key_id")).put(item.getString("key_digest")));
        }
        byte[] body = bytes(page.opt("ciphertext"), 1, 65536);
        try {
            return GroupHistoryProof.digest("MAYAK-GROUP-HISTORY-PAGE/1\n" + WireJson.encode(new JSONArray()
                    .put(GroupHistoryProof.context(document)).put(page.getLong("index"))
                    .put(page.getString("previous")).put(entries)
                    .put(page.getString("ciphertext_type")).put(digest(body))));
        } finally {
            // The decoded ciphertext buffer is wiped even when hashing throws.
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * Checks one page in sequence. Its index and previous hash must be the expected ones, and its
     * first message id must be greater than previousMessage, which keeps ids rising across page
     * boundaries. Only the last page's hash is compared with the document's pages_hash. The hash
     * and last message id are returned so the next page can be checked against them.
     */
    static JSONObject verifyPage(JSONObject value, JSONObject document, long expectedIndex,
            String expectedPrevious, String previousMessage) throws Exception {
        JSONObject page = page(value, document);
        if (page.getLong("index") != expectedIndex || !page.getString("previous").equals(expectedPrevious)
                || page.getJSONArray("entries").getJSONObject(0).getString("message_id")
                        .compareTo(previousMessage) <= 0) {
            throw bad();
        }
        String hash = pageHash(page, document);
        if (expectedIndex == document.getLong("page_count") - 1
                && !hash.equals(document.getString("pages_hash"))) throw bad();
        return new JSONObject().put("page", page).put("hash", hash)
                .put("last_message_id", page.getJSONArray("entries")
                        .getJSONObject(page.getJSONArray("entries").length() - 1).getString("message_id"));
    }

    /**
     * Any failure inside, including a JSON or Base64 error, becomes the same SecurityException, so
     * callers handle one exception type.
     */
    static byte[] encodeKeys(JSONObject documentValue, int pageIndex, JSONArray keys) throws Exception {
        try {
            return encodeStrict(documentValue, pageIndex, keys);
        } catch (Exception e) {
            throw bad();
        }
    }

    /**
     * Builds the plaintext key bundle for one page. The key count follows the same per-page rule
     * as entries, and pageIndex * 8L is computed in long. Each key must be 32 bytes whose SHA-256
     * equals the descriptor's key_digest, every descriptor must belong to the document's realm and
     * group, and ids must rise strictly.
     */
    private static byte[] encodeStrict(JSONObject documentValue, int pageIndex, JSONArray keys) throws Exception {
        JSONObject document = GroupHistoryProof.document(documentValue);
        if (pageIndex < 0 || pageIndex >= document.getLong("page_count") || keys == null
                || keys.length() != Math.min(8, document.getLong("message_count") - pageIndex * 8L)) throw bad();
        JSONArray checked = new JSONArray(); String last = "";
        for (int position = 0; position < keys.length(); position++) {
            JSONObject item = keys.getJSONObject(position); exact(item, "descriptor", "key");
            JSONObject descriptor = GroupMessageArchive.descriptor(item.getJSONObject("descriptor"));
            String id = descriptor.getString("message_id"); byte[] key = bytes(item.opt("key"), 32, 32);
            try {
                if (!descriptor.getString("realm").equals(document.getString("realm"))
                        || !descriptor.getString("group_id").equals(document.getString("group_id"))
                        || !digest(key).equals(descriptor.getString("key_digest")) || id.compareTo(last) <= 0) {
                    throw bad();
                }
                // Only the Base64 key text is stored; the decoded key bytes are wiped in the
                // finally block whether or not the checks pass.
                checked.put(new JSONObject().put("descriptor", descriptor).put("key", item.getString("key")));
            } finally {
                Arrays.fill(key, (byte) 0);
            }
            last = id;
        }
        // The bundle is the prefix followed by a JSON array [1, context, pageIndex, keys];
        // decodeStrict expects exactly this layout, with version 1 at position 0.
        byte[] out = ("MAYAK-GROUP-HISTORY-KEYS/1\n" + new JSONArray().put(1)
                .put(GroupHistoryProof.context(document)).put(pageIndex).put(checked).toString())
                .getBytes(StandardCharsets.UTF_8);
        // Output over 32768 bytes is wiped before the rejection, since it contains key material;
        // decodeStrict enforces the same limit.
        if (out.length > 32768) { Arrays.fill(out, (byte) 0); throw bad(); }
        return out;
    }

    /**
     * Like encodeKeys, it maps every exception, including malformed UTF-8 and parser errors, to
     * the same SecurityException.
     */
    static JSONArray decodeKeys(byte[] value, JSONObject documentValue, JSONObject pageValue) throws Exception {
        try {
            return decodeStrict(value, documentValue, pageValue);
        } catch (Exception e) {
            throw bad();
        }
    }

    /**
     * Reverses encodeStrict for one page and binds each key to the page entry at the same
     * position. The size is checked before any decoding, and the page is revalidated against the
     * document first.
     */
    private static JSONArray decodeStrict(byte[] value, JSONObject documentValue, JSONObject pageValue) throws Exception {
        if (value.length > 32768) throw bad();
        JSONObject document = GroupHistoryProof.document(documentValue);
        JSONObject page = page(pageValue, document);
        // The decoder is set to REPORT, so malformed or unmappable UTF-8 throws instead of being
        // replaced silently.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value)).toString();
        if (!text.startsWith("MAYAK-GROUP-HISTORY-KEYS/1\n")) throw bad();
        // The prefix is 27 chars long, newline included, so the parser starts right after it; the
        // custom Parser rejects duplicate names and oversized or deeply nested input.
        Object parsed = new Parser(text.substring(27)).parse();
        // The payload must be a four-element array with version 1, a String context equal to the
        // document's, and the page's own index, so a bundle for another page or document is
        // rejected.
        if (!(parsed instanceof JSONArray) || ((JSONArray) parsed).length() != 4
                || GroupAuthority.integer(((JSONArray) parsed).opt(0)) != 1
                || !(((JSONArray) parsed).opt(1) instanceof String)
                || !((JSONArray) parsed).getString(1).equals(GroupHistoryProof.context(document))
                || GroupAuthority.integer(((JSONArray) parsed).opt(2)) != page.getLong("index")) throw bad();
        JSONArray keys = ((JSONArray) parsed).getJSONArray(3); JSONArray entries = page.getJSONArray("entries");
        JSONArray out = new JSONArray();
        // Keys pair with entries by position, so a bundle whose keys are in another order than the
        // page entries fails even if the same keys are present.
        if (keys.length() != entries.length()) throw bad();
        for (int position = 0; position < keys.length(); position++) {
            JSONObject item = keys.getJSONObject(position); exact(item, "descriptor", "key");
            JSONObject descriptor = GroupMessageArchive.descriptor(item.getJSONObject("descriptor"));
            JSONObject entry = entries.getJSONObject(position); byte[] key = bytes(item.opt("key"), 32, 32);
            try {
                // Each key must hash to its descriptor's key_digest, and the descriptor must match
                // the entry's message id, key id and key digest, and hash to the entry's
                // descriptor_hash.
                if (!descriptor.getString("realm").equals(document.getString("realm"))
                        || !descriptor.getString("group_id").equals(document.getString("group_id"))
                        || !digest(key).equals(descriptor.getString("key_digest"))
                        || !descriptor.getString("message_id").equals(entry.getString("message_id"))
                        || !descriptor.getString("key_id").equals(entry.getString("key_id"))
                        || !descriptor.getString("key_digest").equals(entry.getString("key_digest"))
                        || !GroupHistoryProof.digest(GroupMessageArchive.canonical(descriptor))
                                .equals(entry.getString("descriptor_hash")))
                    throw bad();
                out.put(new JSONObject().put("descriptor", descriptor).put("key", item.getString("key")));
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        }
        return out;
    }

    /**
     * A small strict JSON reader for key bundles: it allows at most 512 values, 64 containers and
     * nesting depth 6, rejects duplicate object names and trailing commas, and requires that the
     * whole input is consumed.
     */
    private static final class Parser {
        final String source;
        /**
         * pos is the shared read cursor; every method advances it and leaves it just past what it
         * read.
         */
        int pos;
        int containers;
        int nodes;
        Parser(String source) { this.source = source; }
        /**
         * Skips only the four JSON whitespace characters: space, tab, carriage return and newline.
         */
        void white() { while (pos < source.length() && " \t\r\n".indexOf(source.charAt(pos)) >= 0) pos += 1; }
        Object parse() throws Exception {
            Object value = value(0); white();
            // Anything other than whitespace after the top-level value is rejected.
            if (pos != source.length()) throw bad();
            return value;
        }
        String string() throws Exception {
            int start = pos; pos += 1;
            while (pos < source.length()) {
                char c = source.charAt(pos++);
                if (c == '"') return new JSONArray("[" + source.substring(start, pos) + "]").getString(0);
                if (c < 0x20) throw bad();
                if (c == '\\') {
                    if (pos >= source.length()) throw bad();
                    char escape = source.charAt(pos++);
                    if (escape == 'u') {
                        for (int i = 0; i < 4; i++) {
                            if (pos >= source.length() || "0123456789abcdefABCDEF".indexOf(source.charAt(pos++)) < 0) {
                                throw bad();
                            }
                        }
                    } else if ("\"\\/bfnrt".indexOf(escape) < 0) throw bad();
                }
            }
            // Reached when the input ends before a closing quote.
            throw bad();
        }
        Object value(int depth) throws Exception {
            // Depth counts from 0 at the top level, so values may sit at depths 0 to 6; nodes
            // counts every value read, including object values.
            white(); if (depth > 6 || ++nodes > 512 || pos >= source.length()) throw bad();
            char c = source.charAt(pos);
            if (c == '"') return string();
            if (c == '[' || c == '{') {
                if (++containers > 64) throw bad(); boolean object = c == '{'; pos += 1;
                JSONArray array = new JSONArray(); JSONObject map = new JSONObject();
                Set<String> names = new HashSet<>(); white();
                char close = object ? '}' : ']';
                // An empty container returns at once; a container that is not empty then needs a
                // comma between items and the matching close.
                if (pos < source.length() && source.charAt(pos) == close) {
                    pos += 1; return object ? map : array;
                }
                while (true) {
                    white(); String name = null;
                    if (object) {
                        if (pos >= source.length() || source.charAt(pos) != '"') throw bad();
                        // A repeated name in the same object is rejected rather than overwritten,
                        // which org.json's own parser would not do.
                        name = string(); if (!names.add(name)) throw bad();
                        white(); if (pos >= source.length() || source.charAt(pos++) != ':') throw bad();
                    }
                    // After a comma with nothing following, this call sees the closing bracket,
                    // reads an empty literal and rejects it, so trailing commas fail.
                    Object item = value(depth + 1);
                    if (object) map.put(name, item); else array.put(item);
                    white(); if (pos >= source.length()) throw bad(); c = source.charAt(pos++);
                    if (c == close) return object ? map : array;
                    if (c != ',') throw bad();
                }
            }
            // A bare literal runs until the next delimiter or whitespace and must be exactly true,
            // false, null or a number.
            int start = pos;
            while (pos < source.length() && ",]} \t\r\n".indexOf(source.charAt(pos)) < 0) pos += 1;
            String literal = source.substring(start, pos);
            if (literal.equals("true")) return true;
            if (literal.equals("false")) return false;
            if (literal.equals("null")) return JSONObject.NULL;
            // The number pattern follows strict JSON: no leading zeros, no plus sign, and digits
            // required after a decimal point. It is capped at 64 chars before JSONTokener converts
            // it.
            if (literal.length() <= 64 && literal.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
                Object number = new JSONTokener(literal).nextValue();
                // The result is discarded; the call is kept so any number that
                // GroupAuthority.integer refuses makes parsing fail here.
                GroupAuthority.integer(number);
                return number;
            }
            throw bad();
        }
    }
    private GroupHistoryCodec() { }
}
