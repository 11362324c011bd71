/*
 * Seals a group chat packet into an AES-GCM archive bound to a strictly checked descriptor, and
 * later verifies and opens such archives. prepare builds a Prepared, which adds the SHA-256 key
 * digest to the descriptor, encrypts the packet with the canonical descriptor text as associated
 * data, and keeps a live payload carrying the key and the packet; finish then signs the descriptor
 * and both ciphertext digests. On the receiving side, verify checks the envelope shape, the
 * authority and roster, and the signature; openLive and openArchive build on it to recover the
 * packet, either from a live payload or from a stored secret record. Rejections throw the single
 * SecurityException from bad(), and packet, openLive and openArchive turn any exception into that
 * one.
 */
package ru.selvilor.app;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupMessageArchive {
    /**
     * Text prefixes that tag each serialized form: PREFIX heads the canonical descriptor, SIGN
     * heads the text given to the signer and LIVE heads the live payload, so one form cannot be
     * read as another.
     */
    static final String PREFIX = "MAYAK-GROUP-MESSAGE-ARCHIVE/2\n";
    static final String SIGN = "MAYAK-GROUP-ARCHIVE-SIGNATURE/2\n";
    static final String LIVE = "MAYAK-GROUP-ARCHIVE-LIVE/2\n";
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Upper bound in UTF-8 bytes for a packet; an archive blob may be 28 bytes larger, for the
     * 12-byte nonce and the 16-byte GCM tag.
     */
    private static final int MAX = 1024 * 1024;
    /**
     * The exact set of top-level descriptor keys; exact() rejects a descriptor with any key
     * missing or any extra key.
     */
    private static final Set<String> FIELDS = new HashSet<String>(Arrays.asList(
            "version", "realm", "group_id", "message_id", "kind", "key_id", "distribution_id",
            "author", "authority_sequence", "authority_hash", "roster_hash", "issued_at", "key_digest"));

    /**
     * Produces a signature over the given text; finish checks the result against the author's
     * identity key before using it.
     */
    interface Signer { String sign(String text) throws Exception; }

    /**
     * Result of sealing one packet. close zeroes and drops key and live, after which liveBytes,
     * secretRecord and finish throw bad(), so it is meant to be used in try-with-resources.
     */
    static final class Prepared implements AutoCloseable {
        private final JSONObject descriptor;
        private byte[] key;
        private final String archive;
        private byte[] live;

        private Prepared(JSONObject docs, String packet, byte[] key, byte[] nonce) throws Exception {
            // AES-256 needs a 32-byte key and this GCM setup a 12-byte nonce; anything else is
            // rejected before any work is done.
            if (key.length != 32 || nonce.length != 12) throw bad();
            // Shallow copy of the caller's fields
            JSONObject fields = new JSONObject();
            Iterator<String> names = docs.keys();
            while (names.hasNext()) {
                String name = names.next();
                fields.put(name, docs.opt(name));
            }
            // key_digest is derived here from the key, so that the descriptor commits to the key;
            // a caller-supplied value is refused rather than overwritten.
            if (fields.has("key_digest")) throw bad();
            fields.put("key_digest", digest(key));
            descriptor = descriptor(fields);
            // The packet must match the descriptor's group, message, author and kind before
            // anything is encrypted.
            packet(descriptor, packet);
            // A clone is kept because prepare zeroes its own array in a finally block once this
            // constructor returns.
            this.key = key.clone();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.key, "AES"),
                    new GCMParameterSpec(128, nonce));
            // The canonical descriptor is the associated data, so a change to any descriptor field
            // makes GCM decryption fail in decrypt.
            cipher.updateAAD(utf8(canonical(descriptor)));
            byte[] sealed = cipher.doFinal(utf8(packet));
            // Layout: 12-byte nonce followed by ciphertext and tag
            byte[] blob = new byte[sealed.length + 12];
            System.arraycopy(nonce, 0, blob, 0, 12);
            System.arraycopy(sealed, 0, blob, 12, sealed.length);
            archive = encodeBase64(blob);
            // Four-element array of version 2, canonical descriptor, base64 key and plaintext
            // packet; openLive accepts exactly this shape.
            live = utf8(LIVE + WireJson.encode(new JSONArray()
                    .put(2).put(canonical(descriptor)).put(encodeBase64(this.key)).put(packet)));
        }
        /**
         * Hands out a copy, so the internal array that close zeroes is never shared.
         */
        byte[] liveBytes() { if (live == null) throw bad(); return live.clone(); }
        /**
         * Produces the descriptor and key pair that secret() accepts and openArchive uses; the
         * base64 of a 32-byte key is the 44 characters that secret() requires.
         */
        JSONObject secretRecord() throws Exception {
            if (key == null) throw bad();
            return new JSONObject().put("descriptor", copy(descriptor)).put("key", encodeBase64(key));
        }
        /**
         * sender is a base64 ciphertext whose size signatureText checks. The signature is verified
         * against the descriptor's author key before the envelope is built, so a signer holding a
         * different key makes this throw.
         */
        JSONObject finish(String sender, Signer signer) throws Exception {
            if (key == null) throw bad();
            String text = signatureText(descriptor, sender, archive);
            String signature = signer.sign(text);
            if (!DeviceRoster.verifySignature(descriptor.getJSONObject("author")
                    .getString("identity_key"), text, signature)) throw bad();
            return new JSONObject().put("descriptor", copy(descriptor)).put("sender_ciphertext", sender)
                    .put("archive_ciphertext", archive).put("archive_signature", signature);
        }
        @Override
        public void close() {
            // Arrays are zeroed before the references are dropped, so the key bytes do not linger
            // in memory until garbage collection.
            if (key != null) Arrays.fill(key, (byte) 0); if (live != null) Arrays.fill(live, (byte) 0);
            key = null; live = null;
        }
    }

    /**
     * One message for every rejection, so callers cannot tell which check failed.
     */
    private static SecurityException bad() {
        return new SecurityException("Не подтверждены ключ, автор или контекст истории группы");
    }
    /**
     * Deep copy by reserializing, so later changes to the source object do not reach the copy.
     */
    private static JSONObject copy(JSONObject v) throws Exception { return new JSONObject(v.toString()); }
    /**
     * Size equality plus every key being in the allowed set means the key sets are equal; one
     * extra key together with one missing key passes the size test but fails the contains test.
     */
    private static void exact(JSONObject v, Set<String> a) {
        if (v.length() != a.size()) throw bad();
        Iterator<String> keys = v.keys();
        while (keys.hasNext()) if (!a.contains(keys.next())) throw bad();
    }
    /**
     * 1 to 128 characters from letters, digits and the dot, underscore, colon and hyphen.
     */
    private static boolean id(Object v) {
        return v instanceof String && ((String) v).matches("[a-zA-Z0-9._:-]{1,128}");
    }
    /**
     * Exactly the form digest() produces: 64 lowercase hex characters.
     */
    private static boolean hash(Object v) {
        return v instanceof String && ((String) v).matches("[a-f0-9]{64}");
    }
    /**
     * Lowercase version-4 UUID text whose variant character is 8, 9, a or b.
     */
    private static boolean uuid(Object v) {
        return v instanceof String && ((String) v).matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    }
    private static byte[] utf8(String v) { return v.getBytes(StandardCharsets.UTF_8); }
    /**
     * Strict decoding: malformed UTF-8 throws instead of being replaced with substitute
     * characters.
     */
    private static String text(byte[] v) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(v)).toString();
    }
    /**
     * Lowercase hex of SHA-256 with Locale.ROOT, always 64 characters.
     */
    private static String digest(byte[] v) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(v);
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
    private static String encodeBase64(byte[] v) { return Base64.getEncoder().encodeToString(v); }
    /**
     * Decodes only canonical padded base64 whose decoded length is within min and max bytes.
     */
    private static byte[] bytes(String v, int min, int max) {
        // Longest encoding of max bytes; for max 32 this is (34 / 3) * 4 = 44 characters, which is
        // checked before decoding.
        if (v == null || v.length() > ((max + 2) / 3) * 4 || v.length() % 4 != 0) throw bad();
        int pad = 0;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Padding may appear only in the last two positions, and no data character may follow
            // it.
            if (c == '=') {
                pad++;
                if (i < v.length() - 2 || pad > 2) throw bad();
            } else if (pad > 0 || ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')
                    && (c < '0' || c > '9') && c != '+' && c != '/')) throw bad();
        }
        byte[] value = Base64.getDecoder().decode(v);
        // Re-encoding must give back the input, so each byte array has a single accepted text; for
        // example "AAB=" decodes to two zero bytes that re-encode as "AAA=", so it is rejected.
        if (value.length < min || value.length > max || !encodeBase64(value).equals(v)) throw bad();
        return value;
    }
    // Strictly checks that the text is a single flat JSON array of scalar values
    private static JSONArray flat(String s) throws Exception {
        int i = 0, n = s.length();
        while (i < n && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        if (i >= n || s.charAt(i++) != '[') throw bad();
        boolean first = true;
        while (true) {
            while (i < n && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            if (i >= n) throw bad();
            // A closing bracket directly after the opening one is the empty array; after a comma
            // it is rejected, so trailing commas fail.
            if (first && s.charAt(i) == ']') { i++; break; }
            if (s.charAt(i) == '"') {
                i++;
                boolean closed = false;
                while (i < n) {
                    char c = s.charAt(i++);
                    if (c == '"') { closed = true; break; }
                    // Raw control characters are not allowed inside JSON strings.
                    if (c < 0x20) throw bad();
                    if (c == '\\') {
                        if (i >= n) throw bad();
                        char e = s.charAt(i++);
                        if (e == 'u') {
                            for (int j = 0; j < 4; j++) {
                                if (i >= n || "0123456789abcdefABCDEF".indexOf(s.charAt(i++)) < 0) {
                                    throw bad();
                                }
                            }
                        } else if ("\"\\/bfnrt".indexOf(e) < 0) throw bad();
                    }
                }
                if (!closed) throw bad();
            } else {
                int j = i;
                while (j < n && ",] \t\r\n".indexOf(s.charAt(j)) < 0) j++;
                String token = s.substring(i, j);
                if (token.length() > 64 || (!Arrays.asList("true", "false", "null").contains(token)
                        && !token.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?"))) {
                    throw bad();
                }
                i = j;
            }
            while (i < n && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            if (i >= n) throw bad();
            char c = s.charAt(i++);
            if (c == ']') break;
            if (c != ',') throw bad();
            first = false;
        }
        while (i < n && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        // Anything after the closing bracket other than whitespace is rejected.
        if (i != n) throw bad();
        return new JSONArray(s);
    }

    /**
     * Validates every descriptor field and returns a deep copy, so callers work on a checked
     * snapshot that the input cannot change.
     */
    static JSONObject descriptor(JSONObject raw) throws Exception {
        exact(raw, FIELDS);
        JSONObject author = raw.optJSONObject("author");
        if (author == null) throw bad();
        exact(author, new HashSet<String>(Arrays.asList(
                "user_id", "device_id", "signal_device_id", "identity_key")));
        // Type checks come first so that the getString calls below cannot fail on values of other
        // types.
        for (String field : new String[] {"realm", "group_id", "message_id", "kind", "key_id",
                "distribution_id", "authority_hash", "roster_hash", "key_digest"}) {
            if (!(raw.opt(field) instanceof String)) throw bad();
        }
        for (String field : new String[] {"user_id", "device_id", "identity_key"}) {
            if (!(author.opt(field) instanceof String)) throw bad();
        }
        long signalDevice = GroupAuthority.integer(author.opt("signal_device_id"));
        String realm = raw.getString("realm");
        URI uri = new URI(realm);
        // message_id must be user_id, a hyphen, then 16 to 100 letters, digits or hyphens; for
        // user "u1" that is "u1-" followed by at least 16 such characters, at most 256 characters
        // in all.
        if (realm.length() > 512 || !"https".equals(uri.getScheme()) || uri.getHost() == null
                || !uri.getHost().equals(uri.getHost().toLowerCase(Locale.ROOT))
                || uri.getPort() == 443 || uri.getPort() > 65535
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !uri.getRawPath().matches("/(?:link/)?api/v1")
                || !uri.normalize().toASCIIString().equals(realm)
                || GroupAuthority.integer(raw.opt("version")) != 2
                || !id(raw.opt("group_id")) || !id(author.opt("user_id"))
                || !id(author.opt("device_id")) || signalDevice < 1 || signalDevice > 127
                || !author.getString("identity_key")
                        .matches("B[Q-Za-f][A-Za-z0-9+/]{42}")
                || !raw.getString("message_id").startsWith(author.getString("user_id") + "-")
                || raw.getString("message_id").length() > 256
                || !raw.getString("message_id").substring(author.getString("user_id").length() + 1)
                        .matches("[a-zA-Z0-9-]{16,100}")
                || !Arrays.asList("text", "voice", "image", "video", "file", "round_video")
                        .contains(raw.opt("kind")) || !uuid(raw.opt("key_id"))
                || !uuid(raw.opt("distribution_id"))
                || !hash(raw.opt("authority_hash")) || !hash(raw.opt("roster_hash"))
                || !hash(raw.opt("key_digest"))
                || GroupAuthority.integer(raw.opt("issued_at")) < 1) throw bad();
        GroupAuthority.integer(raw.opt("authority_sequence"));
        return copy(raw);
    }
    /**
     * The fixed field order defines the bytes used as associated data and as signed text; changing
     * it changes every output, and archives sealed before the change would then fail to open.
     */
    static String canonical(JSONObject raw) throws Exception {
        raw = descriptor(raw); JSONObject a = raw.getJSONObject("author");
        return PREFIX + WireJson.encode(new JSONArray().put(2)
                .put(raw.getString("realm")).put(raw.getString("group_id"))
                .put(raw.getString("message_id")).put(raw.getString("kind"))
                .put(raw.getString("key_id")).put(raw.getString("distribution_id"))
                .put(new JSONArray().put(a.getString("user_id")).put(a.getString("device_id"))
                        .put(a.getLong("signal_device_id")).put(a.getString("identity_key")))
                .put(raw.getLong("authority_sequence")).put(raw.getString("authority_hash"))
                .put(raw.getString("roster_hash")).put(raw.getLong("issued_at"))
                .put(raw.getString("key_digest")));
    }
    /**
     * Compares digests with MessageDigest.isEqual, which runs in time independent of where they
     * differ.
     */
    private static void key(JSONObject raw, byte[] key) throws Exception {
        if (key.length != 32 || !MessageDigest.isEqual(
                utf8(raw.getString("key_digest")), utf8(digest(key)))) throw bad();
    }
    /**
     * Builds the expectations that ChatPacket.open checks the packet against, taken from the
     * descriptor's group, message, author and kind.
     */
    private static JSONObject expected(JSONObject raw) throws Exception {
        JSONObject a = raw.getJSONObject("author");
        return ChatPacket.expected(raw.getString("group_id"), raw.getString("message_id"),
                a.getString("user_id"), a.getString("device_id"),
                a.getInt("signal_device_id"), raw.getString("kind"));
    }
    /**
     * Checks that the packet is at most MAX UTF-8 bytes and survives a strict decode round trip,
     * which rejects unpaired surrogates. It also checks that the packet carries the 21-character
     * context header followed by a flat JSON array, opens as expected, and has a sent time equal
     * to issued_at.
     */
    private static void packet(JSONObject raw, String value) throws Exception {
        try {
            if (utf8(value).length > MAX || !text(utf8(value)).equals(value)
                    || !value.startsWith("MAYAK-CHAT-CONTEXT/2\n")) throw bad();
            flat(value.substring(21));
            JSONObject expected = expected(raw);
            ChatPacket.open(value, expected);
            // _sent_at is read from the expected object after ChatPacket.open and must equal
            // issued_at.
            if (expected.getLong("_sent_at") != raw.getLong("issued_at")) throw bad();
        } catch (Exception ignored) { throw bad(); }
    }

    /**
     * Accepts the descriptor only under an authority snapshot and a roster that match it, and
     * returns the validated copy.
     */
    static JSONObject authorize(JSONObject raw, JSONObject authority, JSONObject roster) throws Exception {
        raw = descriptor(raw); authority = GroupAuthority.publicSnapshot(authority);
        JSONObject a = raw.getJSONObject("author"), state = roster.getJSONObject("state"),
                anchor = roster.getJSONObject("anchor");
        long now = raw.getLong("issued_at");
        // The authority must hash to its own hash field, be open, and match the realm, group,
        // sequence and hash. issued_at must lie in [authority issued_at, expires_at) and not
        // precede the roster state; with issued 100 and expires 200, 150 passes and 200 fails.
        if (!digest(utf8(GroupAuthority.canonical(authority))).equals(authority.getString("hash"))
                || !"open".equals(authority.getString("status"))
                || !raw.getString("realm").equals(authority.getString("realm"))
                || !raw.getString("group_id").equals(authority.getString("group_id"))
                || raw.getLong("authority_sequence") != authority.getLong("sequence")
                || !raw.getString("authority_hash").equals(authority.getString("hash"))
                || !raw.getString("roster_hash").equals(state.getString("hash"))
                || !a.getString("user_id").equals(anchor.getString("user_id"))
                || !a.getString("user_id").equals(state.getString("user_id"))
                || now < state.getLong("issued_at") || now < authority.getLong("issued_at")
                || now >= authority.getLong("expires_at")) throw bad();
        JSONArray members = authority.getJSONArray("members"); JSONObject member = null;
        // When several members share the user_id, the last match is the one used.
        for (int i = 0; i < members.length(); i++) if (a.getString("user_id")
                .equals(members.getJSONObject(i).getString("user_id"))) member = members.getJSONObject(i);
        if (member == null) throw bad();
        // The member's root device must be the roster anchor's device, identity key and signal
        // device id.
        for (String key : new String[] {"device_id", "identity_key"}) {
            if (!member.getJSONObject("root").getString(key).equals(anchor.getString(key))) throw bad();
        }
        if (member.getJSONObject("root").getLong("signal_device_id")
                != anchor.getLong("signal_device_id")) throw bad();
        DeviceRoster.requireMembers(state, new JSONArray().put(a), now);
        return raw;
    }
    /**
     * The signature covers the canonical descriptor and the SHA-256 of both decoded ciphertexts.
     * An archive of 28 bytes is the blob of an empty packet: 12 nonce bytes and a 16-byte tag.
     */
    static String signatureText(JSONObject raw, String sender, String archive) throws Exception {
        bytes(sender, 1, 2162688);
        byte[] archiveBytes = bytes(archive, 28, MAX + 28);
        return SIGN + WireJson.encode(new JSONArray().put(canonical(raw))
                .put(digest(bytes(sender, 1, 2162688))).put(digest(archiveBytes)));
    }
    /**
     * Order matters: the shape is checked first, then the descriptor is authorized, then the
     * signature is checked against the authorized author's key.
     */
    static JSONObject verify(JSONObject raw, JSONObject authority, JSONObject roster) throws Exception {
        raw = envelope(raw); JSONObject document = authorize(raw.getJSONObject("descriptor"), authority, roster);
        String text = signatureText(document, raw.getString("sender_ciphertext"),
                raw.getString("archive_ciphertext"));
        if (!DeviceRoster.verifySignature(document.getJSONObject("author").getString("identity_key"),
                text, raw.get("archive_signature"))) throw bad();
        return document;
    }
    /**
     * String length caps apply before any base64 decoding. 2883584 is the base64 length of 2162688
     * bytes, the archive cap is the encoded length of MAX + 28, and 88 is the base64 length of 64
     * bytes.
     */
    private static JSONObject envelope(JSONObject raw) throws Exception {
        exact(raw, new HashSet<String>(Arrays.asList("descriptor", "sender_ciphertext",
                "archive_ciphertext", "archive_signature")));
        JSONObject descriptor = raw.optJSONObject("descriptor");
        if (descriptor == null) throw bad();
        JSONObject value = new JSONObject().put("descriptor", descriptor(descriptor));
        for (String field : new String[] {"sender_ciphertext", "archive_ciphertext", "archive_signature"}) {
            if (!(raw.opt(field) instanceof String)) throw bad();
            String s = raw.getString(field);
            int max = field.equals("sender_ciphertext") ? 2883584
                    : field.equals("archive_ciphertext") ? 4 * ((MAX + 28 + 2) / 3) : 88;
            if (s.length() > max) throw bad(); value.put(field, s);
        }
        return value;
    }

    /**
     * Checks a stored record of the shape secretRecord produces; 44 characters is the base64
     * length of a 32-byte key.
     */
    private static JSONObject secret(JSONObject raw) throws Exception {
        exact(raw, new HashSet<String>(Arrays.asList("descriptor", "key")));
        if (!(raw.opt("key") instanceof String) || raw.getString("key").length() != 44
                || raw.optJSONObject("descriptor") == null) throw bad();
        return new JSONObject().put("descriptor", descriptor(raw.getJSONObject("descriptor")))
                .put("key", raw.getString("key"));
    }
    /**
     * Fresh random key and nonce for every call; both local arrays are zeroed even if sealing
     * throws, since Prepared keeps its own clone of the key.
     */
    static Prepared prepare(JSONObject descriptor, String packet) throws Exception {
        byte[] key = new byte[32], nonce = new byte[12]; RNG.nextBytes(key); RNG.nextBytes(nonce);
        try { return new Prepared(descriptor, packet, key, nonce); }
        finally { Arrays.fill(key, (byte) 0); Arrays.fill(nonce, (byte) 0); }
    }
    /**
     * With a caller-chosen key and nonce the output is deterministic; unlike prepare, this leaves
     * the caller's arrays as they are.
     */
    static Prepared vector(JSONObject descriptor, String packet, byte[] key, byte[] nonce) throws Exception {
        return new Prepared(descriptor, packet, key, nonce);
    }
    /**
     * Besides the envelope checks, the live payload must name the same canonical descriptor and
     * carry a key matching key_digest. Decrypting the archive with that key must give the packet
     * in the payload. The returned secret has the shape openArchive accepts.
     */
    static JSONObject openLive(JSONObject doc, byte[] plaintext,
            JSONObject authority, JSONObject roster) throws Exception {
        try {
            doc = envelope(doc); JSONObject descriptor = verify(doc, authority, roster);
            if (plaintext.length > 2113536) throw bad();
            String text = text(plaintext);
            if (!text.startsWith(LIVE)) throw bad(); JSONArray items = flat(text.substring(LIVE.length()));
            if (items.length() != 4 || GroupAuthority.integer(items.opt(0)) != 2
                    || !(items.opt(1) instanceof String) || !(items.opt(2) instanceof String)
                    || !(items.opt(3) instanceof String)
                    || !canonical(descriptor).equals(items.getString(1))) throw bad();
            // Exactly 32 bytes, in canonical base64 only; the copy is zeroed in the finally block
            // below.
            byte[] key = bytes(items.getString(2), 32, 32);
            try {
                key(descriptor, key); packet(descriptor, items.getString(3));
                if (!items.getString(3).equals(decrypt(descriptor, doc.getString("archive_ciphertext"), key))) {
                    throw bad();
                }
                return new JSONObject().put("packet", items.getString(3))
                    .put("secret", new JSONObject().put("descriptor", descriptor)
                        .put("key", encodeBase64(key)));
            } finally { Arrays.fill(key, (byte) 0); }
        } catch (Exception ignored) { throw bad(); }
    }

    /**
     * Opens a verified archive with a stored secret whose descriptor must match the envelope's
     * descriptor in canonical form.
     */
    static String openArchive(JSONObject doc, JSONObject secretDoc,
            JSONObject authority, JSONObject roster) throws Exception {
        try {
            doc = envelope(doc); secretDoc = secret(secretDoc);
            JSONObject descriptor = verify(doc, authority, roster);
            if (!canonical(descriptor).equals(canonical(secretDoc.getJSONObject("descriptor")))) {
                throw bad();
            }
            byte[] key = bytes(secretDoc.getString("key"), 32, 32);
            try { return decrypt(descriptor, doc.getString("archive_ciphertext"), key); }
            finally { Arrays.fill(key, (byte) 0); }
        } catch (Exception ignored) { throw bad(); }
    }

    /**
     * The blob is split into the 12-byte nonce and the ciphertext with its tag. A wrong key, a
     * wrong descriptor or altered bytes make doFinal throw, and the decrypted bytes are zeroed
     * after they are turned into text.
     */
    private static String decrypt(JSONObject descriptor, String ciphertext, byte[] key) throws Exception {
        byte[] blob = bytes(ciphertext, 28, MAX + 28), clear = null; String plain;
        try {
            key(descriptor, key);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(blob, 0, 12)));
            cipher.updateAAD(utf8(canonical(descriptor)));
            clear = cipher.doFinal(Arrays.copyOfRange(blob, 12, blob.length));
            plain = text(clear); packet(descriptor, plain);
        } finally { if (clear != null) Arrays.fill(clear, (byte) 0); }
        return plain;
    }
    /**
     * Static helpers only; no instances.
     */
    private GroupMessageArchive() {}
}
