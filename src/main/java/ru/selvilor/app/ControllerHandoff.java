/*
 * Builds, checks and answers a signed request that moves the controller role of a user's device
 * roster to another device. propose drafts the handoff document from the local synced roster and
 * signs a wire string built from it. accept runs inspect to re-derive and check that document
 * against its own roster, then signs an acceptance and a reply wire. verifyReply repeats inspect
 * and checks both reply signatures before emitting a handoff operation. Each entry point works on
 * copies of its JSON inputs and calls the guard between steps.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControllerHandoff {
    /**
     * Each wire string starts with one of these header lines, so the bytes signed for a proposal,
     * an acceptance and a reply always differ in their first line.
     */
    private static final String PROPOSE = "MAYAK-DEVICE-CONTROL-PROPOSE/1\n";
    private static final String ACCEPT = "MAYAK-DEVICE-CONTROL-ACCEPT/1\n";
    private static final String REPLY = "MAYAK-DEVICE-CONTROL-REPLY/1\n";

    private static SecurityException failed(String reason) { return new SecurityException(reason); }
    /**
     * Reparsing the serialized text gives an independent object, so later puts do not touch the
     * caller's JSON; null yields an empty object.
     */
    private static JSONObject copy(JSONObject value) throws org.json.JSONException { return value == null ? new JSONObject() : new JSONObject(value.toString()); }
    /**
     * Accepts only integral, non-negative values up to 2^53-1, the largest integer a double holds
     * exactly: 5 and 5.0 pass, while 5.5, -1 or a numeric string throw a SecurityException instead
     * of returning false.
     */
    private static long number(Object value) { if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue() || ((Number) value).longValue() < 0 || ((Number) value).longValue() > 9007199254740991L) throw failed("Неверное число передачи"); return ((Number) value).longValue(); }
    /**
     * Identifiers are 1 to 128 characters drawn from letters, digits, dot, underscore, colon and
     * hyphen.
     */
    private static boolean id(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}"); }
    /**
     * 88 characters of padded base64, the encoded length of a 64-byte value.
     */
    private static boolean signature(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9+/]{86}=="); }
    /**
     * Only 64 lowercase hex digits, the form digest produces.
     */
    private static boolean hash(Object value) { return value instanceof String && ((String) value).matches("[a-f0-9]{64}"); }
    /**
     * Any text of 1 to 2048 chars with no control character below 32 and no DEL.
     */
    private static boolean realm(Object value) { if (!(value instanceof String)) return false; String text = (String) value; if (text.isEmpty() || text.length() > 2048) return false; for (int index = 0; index < text.length(); index++) if (text.charAt(index) < 32 || text.charAt(index) == 127) return false; return true; }
    /**
     * A lowercase UUID in the version-4 layout, with variant digit 8, 9, a or b.
     */
    private static boolean nonce(Object value) { return value instanceof String && ((String) value).matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"); }

    /**
     * Compares device_id and identity_key by equality and signal_device_id numerically; a null
     * side returns false, but a missing or invalid signal_device_id throws instead.
     */
    static boolean sameDevice(JSONObject left, JSONObject right) throws Exception {
        return left != null && right != null
                && Objects.equals(left.opt("device_id"), right.opt("device_id"))
                && Objects.equals(left.opt("identity_key"), right.opt("identity_key"))
                && number(left.opt("signal_device_id")) == number(right.opt("signal_device_id"));
    }

    static boolean sameAnchor(JSONObject first, JSONObject second) throws Exception {
        return first != null && second != null
                && Objects.equals(first.opt("user_id"), second.opt("user_id"))
                && sameDevice(first, second);
    }

    /**
     * Linear search of the devices array by device_id; the first match wins, and null means
     * absent, which sameDevice then treats as a mismatch.
     */
    private static JSONObject find(JSONObject state, String device) throws org.json.JSONException {
        JSONArray devices = state.getJSONArray("devices");
        for (int index = 0; index < devices.length(); index++) {
            JSONObject candidate = devices.getJSONObject(index);
            if (device.equals(candidate.opt("device_id"))) return candidate;
        }
        return null;
    }

    /**
     * Hex-encodes the SHA-256 of the UTF-8 bytes; masking with 255 keeps negative bytes from
     * sign-extending, so each byte becomes exactly two lowercase digits.
     */
    static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    /**
     * Verification runs before guard.check and its failure is thrown after it, so whatever check
     * raises takes precedence over a bad signature; a malformed value fails without calling
     * verifySignature.
     */
    private static void checkedSignature(String identityKey, String wire, Object value, DeviceRosterClient.Active guard) throws Exception {
        boolean ok = signature(value) && DeviceRoster.verifySignature(identityKey, wire, value);
        guard.check();
        if (!ok) throw failed("Подпись передачи управления не подтверждена");
    }

    /**
     * Packs the anchor as user_id, device_id, signal id and identity_key after requiring valid
     * ids, a signal id of 1 to 127 and a 44-character key matching the pattern.
     */
    private static JSONArray anchorVector(JSONObject anchor) throws org.json.JSONException {
        long signal = number(anchor.opt("signal_device_id"));
        if (!id(anchor.opt("user_id")) || !id(anchor.opt("device_id")) || signal < 1 || signal > 127 || !(anchor.opt("identity_key") instanceof String) || !anchor.getString("identity_key").matches("B[Q-Za-f][A-Za-z0-9+/]{42}")) throw failed("Нет подтверждённого корня передачи");
        return new JSONArray().put(anchor.getString("user_id")).put(anchor.getString("device_id")).put(signal).put(anchor.getString("identity_key"));
    }

    /**
     * Builds the exact text the proposal signature covers; both signing and checking call it, so
     * both sides must derive identical text from the same JSON.
     */
    static String proposalWire(JSONObject proposal) throws Exception {
        JSONObject document = proposal.getJSONObject("document"); JSONObject anchor = proposal.getJSONObject("anchor");
        // expires_at must equal the document's issued_at plus 600000: with issued_at 1000000, only
        // 1600000 passes, so the outer field cannot widen the window.
        if (number(proposal.opt("version")) != 1L || !realm(proposal.opt("server")) || !nonce(proposal.opt("id")) || !anchor.getString("user_id").equals(document.getString("user_id")) || number(proposal.opt("expires_at")) != number(document.opt("issued_at")) + 600000L) throw failed("Неверный запрос передачи управления");
        // The document enters as DeviceRoster.canonical text rather than as received JSON.
        String wire = PROPOSE + WireJson.encode(new JSONArray().put(1).put(proposal.getString("server")).put(proposal.getString("id")).put(anchorVector(anchor)).put(proposal.getLong("expires_at")).put(DeviceRoster.canonical(document)));
        // The limit counts chars of the whole wire, header included.
        if (wire.length() > 2097152) throw failed("Слишком большой запрос передачи");
        return wire;
    }
    /**
     * The hash covers the wire and this particular signature, joined by a newline, so a reply
     * names one signed proposal rather than just its content.
     */
    private static String proposalHash(JSONObject proposal) throws Exception { if (!signature(proposal.opt("signature"))) throw failed("Нет подписи запроса передачи"); return digest(proposalWire(proposal) + "\n" + proposal.getString("signature")); }
    /**
     * The reply wire holds version, user, proposal id, proposal hash, expiry, new controller id
     * and acceptance. Reusing the proposal's expiry and controller binds the outer reply signature
     * to that request.
     */
    private static String replyWire(JSONObject request, JSONObject reply) throws Exception { if (number(reply.opt("version")) != 1L || !request.getString("id").equals(reply.opt("proposal_id")) || !hash(reply.opt("proposal_hash")) || !signature(reply.opt("acceptance"))) throw failed("Неверное согласие нового контроллера"); JSONObject document = request.getJSONObject("document"); return REPLY + WireJson.encode(new JSONArray().put(1).put(document.getString("user_id")).put(request.getString("id")).put(reply.getString("proposal_hash")).put(request.getLong("expires_at")).put(document.getString("controller_device_id")).put(reply.getString("acceptance"))); }
    /**
     * Requires a settled local roster: state and anchor present, no pending entry, both owned by
     * userId, a well-formed state hash and sequence, and the local device listed in state with the
     * same id, key and signal id. Returns the state for further checks.
     */
    private static JSONObject validateLocal(String userId, JSONObject device, JSONObject roster) throws Exception { JSONObject state = roster.optJSONObject("state"); JSONObject anchor = roster.optJSONObject("anchor"); if (state == null || roster.has("pending") || anchor == null || !userId.equals(anchor.opt("user_id")) || !userId.equals(state.opt("user_id")) || !hash(state.opt("hash"))) throw failed("Сначала синхронизируйте собственный подтверждённый состав"); number(state.opt("sequence")); if (!sameDevice(find(state, device.getString("device_id")), device)) throw failed("Сначала синхронизируйте собственный подтверждённый состав"); anchorVector(anchor); return state; }

    /**
     * Receives the wire text and returns its signature string, which callers then verify against
     * the device's identity key.
     */
    interface Sign { String run(String wire) throws Exception; }

    /**
     * nonce becomes the proposal id, so it must be a lowercase v4 UUID or proposalWire rejects it.
     */
    static JSONObject propose(String userId, String server, JSONObject originDescriptor, JSONObject context, String controllerId, String nonce, Sign signer, DeviceRosterClient.Active guard, DeviceRosterClient.Clock clock) throws Exception {
        guard.check(); JSONObject roster = copy(context); JSONObject device = copy(originDescriptor); validateLocal(userId, device, roster);
        // expires_at follows the same issued_at plus 600000 rule that proposalWire enforces; the
        // signer's output is verified against the local device's own key before the copy is
        // returned.
        JSONObject draft = DeviceRosterPublisher.draftHandoff(userId, device, roster, controllerId, clock); JSONObject out = new JSONObject().put("version", 1).put("server", server).put("id", nonce).put("anchor", copy(roster.getJSONObject("anchor"))).put("document", draft).put("expires_at", draft.getLong("issued_at") + 600000L); String wire = proposalWire(out); String proposalSig = signer.run(wire); guard.check(); out.put("signature", proposalSig); checkedSignature(device.getString("identity_key"), wire, proposalSig, guard); return copy(out);
    }

    /**
     * Checks a received proposal against the local roster and returns a rebuilt version of it;
     * accept and verifyReply both start here.
     */
    static JSONObject inspect(String userId, String server, JSONObject originDescriptor, JSONObject context, JSONObject input, DeviceRosterClient.Active guard, DeviceRosterClient.Clock clock) throws Exception {
        // The proposal wire is built first, so structurally bad requests fail before any roster
        // comparison.
        guard.check(); JSONObject device = copy(originDescriptor); JSONObject roster = copy(context); JSONObject request = copy(input); JSONObject state = validateLocal(userId, device, roster); long now = number(clock.now()); String wire = proposalWire(request); JSONObject document = request.getJSONObject("document");
        // With now at 1000000, the state and document issued_at may be up to 1120000, allowing
        // 120000 of skew, while the state's and the request's expires_at must both exceed 1000000.
        if (!realm(server) || !server.equals(request.opt("server")) || !userId.equals(document.opt("user_id")) || !sameAnchor(roster.getJSONObject("anchor"), request.getJSONObject("anchor")) || number(state.opt("issued_at")) > now + 120000 || number(state.opt("expires_at")) <= now || number(document.opt("issued_at")) > now + 120000 || request.getLong("expires_at") <= now) throw failed("Запрос передачи устарел или относится к другому корню");
        // The document must extend exactly this state: previous equals the state hash, sequence is
        // one higher, the signer is the current controller, and the local device is either that
        // signer or the proposed controller.
        if (!state.getString("hash").equals(document.opt("previous")) || state.getLong("sequence") + 1 != number(document.opt("sequence")) || !state.getString("controller_device_id").equals(document.opt("signer_device_id")) || (!device.getString("device_id").equals(document.opt("signer_device_id")) && !device.getString("device_id").equals(document.opt("controller_device_id")))) throw failed("Состав или участники передачи изменились");
        // Redrafts the handoff from the current controller's entry with a clock fixed to the
        // document's issued_at; any canonical difference means the document carries changes beyond
        // what draftHandoff produces.
        long expectedIssued = document.getLong("issued_at"); JSONObject currentController = find(state, state.getString("controller_device_id")); JSONObject recomputed = DeviceRosterPublisher.draftHandoff(userId, currentController, roster, document.getString("controller_device_id"), () -> expectedIssued); if (!DeviceRoster.canonical(recomputed).equals(DeviceRoster.canonical(document))) throw failed("Передача изменяет состав или права устройств");
        // The signature must come from the current controller's key. The returned anchor holds
        // only four identity fields taken from the local roster, and the document is the
        // recomputed one, so neither comes from the request.
        checkedSignature(currentController.getString("identity_key"), wire, request.opt("signature"), guard); JSONObject rootOut = new JSONObject().put("user_id", roster.getJSONObject("anchor").getString("user_id")).put("device_id", roster.getJSONObject("anchor").getString("device_id")).put("signal_device_id", roster.getJSONObject("anchor").getInt("signal_device_id")).put("identity_key", roster.getJSONObject("anchor").getString("identity_key")); return new JSONObject().put("version", 1).put("server", request.getString("server")).put("id", request.getString("id")).put("anchor", rootOut).put("document", recomputed).put("expires_at", request.getLong("expires_at")).put("signature", request.getString("signature"));
    }

    /**
     * For the proposed controller: after inspect, it signs ACCEPT plus the canonical document as
     * the acceptance, then signs the reply wire that embeds it, verifying each signature with its
     * own key before moving on.
     */
    static JSONObject accept(String userId, String server, JSONObject originDescriptor, JSONObject context, JSONObject input, Sign signer, DeviceRosterClient.Active guard, DeviceRosterClient.Clock clock) throws Exception {
        // proposalHash uses the inspected proposal, which carries the request's signature, so it
        // matches the hash verifyReply recomputes on the other side.
        JSONObject device = copy(originDescriptor); JSONObject proposal = inspect(userId, server, device, context, input, guard, clock); JSONObject document = proposal.getJSONObject("document"); guard.check(); if (!device.getString("device_id").equals(document.getString("controller_device_id"))) throw failed("Согласие должно подписать выбранное новое устройство"); JSONObject reply = new JSONObject().put("version", 1).put("proposal_id", proposal.getString("id")).put("proposal_hash", proposalHash(proposal)); guard.check(); String accept = signer.run(ACCEPT + DeviceRoster.canonical(document)); guard.check(); checkedSignature(device.getString("identity_key"), ACCEPT + DeviceRoster.canonical(document), accept, guard); reply.put("acceptance", accept); String wire = replyWire(proposal, reply); String outer = signer.run(wire); guard.check(); checkedSignature(device.getString("identity_key"), wire, outer, guard); return reply.put("signature", outer);
    }

    /**
     * Checks the new controller's reply and returns the proposal, a rebuilt reply and a handoff
     * operation.
     */
    static JSONObject verifyReply(String userId, String server, JSONObject originDescriptor, JSONObject context, JSONObject input, JSONObject replyInput, DeviceRosterClient.Active guard, DeviceRosterClient.Clock clock) throws Exception {
        // The hash is recomputed rather than taken from the reply. The new controller's key is
        // looked up in the handoff document's own device list, and both the acceptance and the
        // outer signature must verify under it.
        JSONObject reply = copy(replyInput); JSONObject proposal = inspect(userId, server, originDescriptor, context, input, guard, clock); guard.check(); String wire = replyWire(proposal, reply); String hash = proposalHash(proposal); guard.check(); if (!hash.equals(reply.getString("proposal_hash"))) throw failed("Согласие относится к другому запросу передачи"); JSONObject document = proposal.getJSONObject("document"); JSONObject controller = find(document, document.getString("controller_device_id")); checkedSignature(controller.getString("identity_key"), ACCEPT + DeviceRoster.canonical(document), reply.opt("acceptance"), guard); checkedSignature(controller.getString("identity_key"), wire, reply.opt("signature"), guard); JSONObject bareReply = new JSONObject().put("version", 1).put("proposal_id", proposal.getString("id")).put("proposal_hash", hash).put("acceptance", reply.getString("acceptance")).put("signature", reply.getString("signature")); return new JSONObject().put("proposal", proposal).put("reply", bareReply).put("operation", new JSONObject().put("kind", "handoff").put("device_id", document.getString("controller_device_id")).put("issued_at", document.getLong("issued_at")).put("acceptance", reply.getString("acceptance")));
    }
}
