/*
 * Turns a requested device-roster change into a signed next roster document, stores it as pending,
 * posts it to the server and then stores the accepted result. publish either builds a fresh
 * proposal or finishes a pending change that is already stored. A fresh proposal goes through
 * action, then proposal, a handoff acceptance check, signing, a DeviceRoster.advance, and a save
 * through Prepare. A stored pending change is instead re-derived from the current state and
 * checked against what was saved. Both paths then advance, post, check the server's sequence and
 * hash, and save through Commit. draftHandoff produces the unsigned document that a new controller
 * must accept before publish can hand control over, and the stored object's state, anchor and
 * pending entries carry data between calls.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceRosterPublisher {
    /**
     * Sends a JSON body to a server path and returns the parsed JSON reply; publish posts the
     * document and proof here only after the pending record has been saved.
     */
    interface Request {
        JSONObject post(String path, JSONObject body) throws Exception;
    }

    /**
     * Signs the canonical text of a roster document with the local controller's key and returns
     * the signature string that becomes the proof.
     */
    interface Sign {
        String sign(String canonicalDocument) throws Exception;
    }

    /**
     * Receives the pending record and a copy of the current state (null before the first roster)
     * before anything is posted, so the resume branch of publish has a record to finish from.
     */
    interface Prepare {
        void save(JSONObject pending, JSONObject state) throws Exception;
    }

    /**
     * Receives the accepted state, the pending record it came from and the previous state (null on
     * initialize), and is called only once the server has echoed the expected sequence and hash.
     */
    interface Commit {
        void save(JSONObject state, JSONObject pending, JSONObject previous) throws Exception;
    }

    /**
     * Deep copy by serializing and reparsing, so later put calls on the result never change the
     * caller's object; inputs and values handed to the callbacks go through it.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * Every rule failure in this class surfaces as a SecurityException carrying a user-facing
     * message.
     */
    private static SecurityException invalid(String message) {
        return new SecurityException(message);
    }

    /**
     * Rebuilds the request from a whitelist of fields for its kind, so stray keys in the body
     * never reach the signed document or the stored operation; initialize, renew and resume keep
     * only kind.
     */
    private static JSONObject action(JSONObject body) throws Exception {
        String kind = body.getString("kind");
        if (!kind.equals("initialize") && !kind.equals("renew") && !kind.equals("revoke")
                && !kind.equals("resume") && !kind.equals("add")
                && !kind.equals("handoff")) throw invalid("Неизвестное изменение состава");
        if (kind.equals("handoff")) {
            Object issuedAt = body.opt("issued_at");
            // device_id must be 1 to 128 letters, digits, dots, underscores, colons or hyphens.
            // issued_at must be a whole non-negative number no larger than 2^53 - 1, the largest
            // integer a double holds exactly, so 1.5 or -1 fail. acceptance must be an
            // 88-character padded base64 string.
            if (!(body.opt("device_id") instanceof String) || !body.getString("device_id")
                    .matches("[A-Za-z0-9._:-]{1,128}") || !(issuedAt instanceof Number)
                    || ((Number) issuedAt).doubleValue() != ((Number) issuedAt).longValue()
                    || ((Number) issuedAt).longValue() < 0 || ((Number) issuedAt).longValue() > 9_007_199_254_740_991L
                    || !(body.opt("acceptance") instanceof String) || !body.getString("acceptance")
                    .matches("[A-Za-z0-9+/]{86}==")) {
                throw invalid("Неверное подтверждение передачи управления");
            }
            return new JSONObject().put("kind", kind).put("device_id", body.getString("device_id"))
                    .put("issued_at", body.getLong("issued_at")).put("acceptance",
                    body.getString("acceptance"));
        }
        JSONObject out = new JSONObject().put("kind", kind);
        if (kind.equals("add")) {
            JSONObject device = body.getJSONObject("device");
            Object signal = device.opt("signal_device_id");
            // Same device_id rule; signal_device_id must be a whole number from 1 to 127 (2.0
            // passes, 2.5 and 128 fail) and identity_key a 44-character base64-style string
            // starting with B.
            if (!(device.opt("device_id") instanceof String) || !device.getString("device_id")
                    .matches("[A-Za-z0-9._:-]{1,128}") || !(signal instanceof Number)
                    || ((Number) signal).doubleValue() != ((Number) signal).intValue()
                    || ((Number) signal).intValue() < 1 || ((Number) signal).intValue() > 127
                    || !(device.opt("identity_key") instanceof String)
                    || !device.getString("identity_key").matches("B[Q-Za-f][A-Za-z0-9+/]{42}")) {
                throw invalid("Неверное проверенное устройство");
            }
            out.put("device", new JSONObject().put("device_id", device.getString("device_id"))
                    .put("signal_device_id", device.getInt("signal_device_id"))
                    .put("identity_key", device.getString("identity_key")));
        }
        // Only non-emptiness is checked here; proposal later rejects ids not in the roster and the
        // controller's own id.
        if (kind.equals("revoke")) {
            String device = body.getString("device_id");
            if (device.isEmpty()) throw invalid("Не указано отзываемое устройство");
            out.put("device_id", device);
        }
        return out;
    }

    /**
     * Compares two normalized actions on the fields action keeps; optString turns an absent
     * device_id into an empty string, so kinds without one compare equal on it.
     */
    private static boolean sameAction(JSONObject a, JSONObject b) throws Exception {
        if (!a.getString("kind").equals(b.getString("kind"))
                || !a.optString("device_id").equals(b.optString("device_id"))) return false;
        if (a.getString("kind").equals("handoff") && (a.getLong("issued_at") != b.getLong("issued_at")
                || !a.getString("acceptance").equals(b.getString("acceptance")))) return false;
        if (a.getString("kind").equals("add")) {
            for (String field : new String[]{"device_id", "signal_device_id", "identity_key"}) {
                // Both sides come from action, which stores signal_device_id via getInt, so equals
                // compares values of the same numeric type.
                if (!a.getJSONObject("device").get(field).equals(b.getJSONObject("device").get(field))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Two anchors match only when user, device id, signal id and identity key are all equal; get
     * throws if either lacks one of these fields.
     */
    private static boolean sameAnchor(JSONObject a, JSONObject b) throws Exception {
        for (String field : new String[]{"user_id", "device_id", "signal_device_id", "identity_key"}) {
            if (!a.get(field).equals(b.get(field))) return false;
        }
        return true;
    }

    /**
     * Derives the next roster from the current state (null means initialize) without signing it.
     * It checks that the local device is the controller, applies the change to copies of the
     * device and revoked lists, and links the result to the state's hash.
     */
    private static JSONObject proposal(String userId, JSONObject local, JSONObject state,
                                       JSONObject body, long issuedAt) throws Exception {
        String signer = local.getString("device_id");
        String kind = body.getString("kind");
        // Only the device named as controller in the current state can propose; for initialize
        // there is no state and the local device becomes the sole member.
        if (state != null && !state.getString("controller_device_id").equals(signer)) {
            throw invalid("Изменить состав может только основное устройство-контроллер");
        }
        // initialize is allowed exactly when no state exists, and every other kind needs one.
        if (state != null && kind.equals("initialize") || state == null && !kind.equals("initialize")) {
            throw invalid("Сначала синхронизируйте подтверждённый состав");
        }
        // Copies the lists by reparsing so the edits below leave the stored state untouched.
        JSONArray devices = state == null ? new JSONArray().put(copy(local))
                : new JSONArray(state.getJSONArray("devices").toString());
        JSONArray revoked = state == null ? new JSONArray() : new JSONArray(state.getJSONArray("revoked").toString());
        JSONObject current = null;
        for (int i = 0; i < devices.length(); i++) {
            if (signer.equals(devices.getJSONObject(i).getString("device_id"))) current = devices.getJSONObject(i);
        }
        // The signer's roster entry must carry the same identity key and signal id as the local
        // device, so a device reusing the controller's id with a different key is refused.
        if (current == null || !current.getString("identity_key").equals(local.getString("identity_key"))
                || !current.get("signal_device_id").equals(local.get("signal_device_id"))) {
            throw invalid("Локальный ключ не является контроллером этого состава");
        }
        if (kind.equals("revoke")) {
            String id = body.getString("device_id");
            // The controller cannot remove itself; control has to move by handoff first.
            if (id.equals(signer)) {
                throw invalid("Перед отзывом контроллера передайте управление другому устройству");
            }
            JSONArray next = new JSONArray(); boolean found = false;
            for (int i = 0; i < devices.length(); i++) {
                JSONObject item = devices.getJSONObject(i);
                if (id.equals(item.getString("device_id"))) found = true; else next.put(item);
            }
            if (!found) throw invalid("Устройство не входит в подтверждённый состав");
            // The removed id is appended to revoked, and the add branch checks that list, so a
            // revoked id cannot rejoin.
            revoked.put(id); devices = next;
        }
        if (kind.equals("add")) {
            JSONObject added = body.getJSONObject("device");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject item = devices.getJSONObject(i);
                if (item.getString("device_id").equals(added.getString("device_id"))) {
                    throw invalid("Устройство уже входит в подтверждённый состав");
                }
                // Both the id and the signal id must be unused by current members; adding signal
                // id 3 fails if any member has 3, even with a different device id. Revoked members
                // are no longer in devices, so their signal ids are not checked here.
                if (item.getInt("signal_device_id") == added.getInt("signal_device_id")) {
                    throw invalid("Signal ID занят другим устройством");
                }
            }
            for (int i = 0; i < revoked.length(); i++) {
                if (revoked.getString(i).equals(added.getString("device_id"))) {
                    throw invalid("Нельзя вернуть отозванное устройство");
                }
            }
            devices.put(copy(added));
        }
        // The target of a handoff must be a current member other than the signer.
        if (kind.equals("handoff")) {
            boolean exists = false;
            for (int i = 0; i < devices.length(); i++) {
                if (body.getString("device_id").equals(devices.getJSONObject(i).getString("device_id"))) {
                    exists = true;
                }
            }
            if (body.getString("device_id").equals(signer) || !exists) {
                throw invalid("Новый контроллер должен быть другим устройством подтверждённого состава");
            }
        }
        // sequence is 0 for the first roster and the state's plus one otherwise, previous is the
        // state's hash or empty, and expires_at is issued_at plus 21600000. For example, state
        // sequence 4 with issuedAt 1000 gives sequence 5 and expires_at 21601000, and only handoff
        // changes controller_device_id.
        return new JSONObject().put("version", 1).put("user_id", userId)
                .put("sequence", state == null ? 0L : state.getLong("sequence") + 1L)
                .put("previous", state == null ? "" : state.getString("hash")).put("issued_at", issuedAt)
                .put("expires_at", issuedAt + 21600000L).put("signer_device_id", signer)
                .put("controller_device_id", kind.equals("handoff") ? body.getString("device_id") : signer)
                .put("devices", devices).put("revoked", revoked);
    }

    /**
     * Builds the handoff document the new controller is asked to accept, through the same proposal
     * code publish runs, so publish can rebuild it from the same state, target and issued_at.
     */
    static JSONObject draftHandoff(String userId, JSONObject localDevice, JSONObject stored,
                                   String newControllerId, DeviceRosterClient.Clock clock) throws Exception {
        JSONObject local = copy(stored == null ? new JSONObject() : stored);
        JSONObject device = copy(localDevice);
        JSONObject state = local.optJSONObject("state");
        JSONObject anchor = local.optJSONObject("anchor");
        long now = clock.now();
        // A stored pending change blocks drafting, just as publish refuses a new action until that
        // change finishes.
        if (local.has("pending")) {
            throw invalid("Сначала завершите сохранённое изменение состава");
        }
        // The stored state must belong to this user, have an anchor, not yet be expired, and not
        // be issued more than 120000 ahead of the clock.
        if (state == null || !userId.equals(state.optString("user_id")) || anchor == null
                || !userId.equals(anchor.optString("user_id"))
                || state.getLong("expires_at") <= now
                || state.getLong("issued_at") > now + 120000L) {
            throw invalid("Сначала синхронизируйте свежий подтверждённый состав");
        }
        if (newControllerId == null || !newControllerId.matches("[A-Za-z0-9._:-]{1,128}")
                || now < 0 || now > 9_007_199_254_740_991L) {
            throw invalid("Неверное устройство или время передачи");
        }
        // With state issued_at 5000 and now 4900 the handoff is dated 5000. That also satisfies
        // publish's rule that a handoff may not predate the state.
        long handoffTime = Math.max(now, state.getLong("issued_at"));
        JSONObject document = proposal(userId, device, state,
                new JSONObject().put("kind", "handoff").put("device_id", newControllerId), handoffTime);
        // Its result is discarded; any exception from canonicalization surfaces here, before the
        // document is handed out.
        DeviceRoster.canonical(document);
        return document;
    }

    /**
     * Runs one roster change end to end and returns the accepted state, whether it is already
     * expired by the clock, and the server's duplicate flag. If a pending change is stored, the
     * body must be resume or the same action, and the stored change is finished instead of a new
     * one.
     */
    static JSONObject publish(String userId, JSONObject localDevice, JSONObject stored,
                              JSONObject body, Request request, Sign sign, Prepare prepare,
                              Commit commit, DeviceRosterClient.Active active,
                              DeviceRosterClient.Clock clock) throws Exception {
        // active.check() runs first and again after signing, advancing, saving and posting, so if
        // it throws no later step runs.
        active.check();
        JSONObject device = copy(localDevice);
        JSONObject local = stored == null ? new JSONObject() : copy(stored);
        JSONObject state = local.optJSONObject("state");
        JSONObject desired = action(body); JSONObject pending = local.optJSONObject("pending");
        if (state != null && !userId.equals(state.getString("user_id")))
            throw invalid("Состав другого аккаунта");
        // Once a state exists a stored anchor is required; only a first initialize may take the
        // local device itself as its anchor.
        if (state != null && local.optJSONObject("anchor") == null)
            throw invalid("Нет независимо подтверждённого корня");
        if (pending == null) {
            if (desired.getString("kind").equals("resume")) throw invalid("Нет незавершённого изменения состава");
            JSONObject anchor = local.optJSONObject("anchor");
            // Without a stored anchor, the local device plus user id serves as the anchor. Before
            // any state exists, a stored anchor must describe this very device, so initialize
            // cannot replace it.
            if (anchor == null) anchor = copy(device).put("user_id", userId);
            if (state == null && !sameAnchor(anchor, copy(device).put("user_id", userId)))
                throw invalid("Нельзя автоматически заменить подтверждённый корень");
            long now = clock.now();
            if (now < 0 || now > 9_007_199_254_740_991L) throw invalid("Неверное время публикации");
            boolean handoff = desired.getString("kind").equals("handoff");
            // The accepted handoff time must lie between 600000 before now and 120000 after it,
            // and not before the state's issued_at; with now at 1000000 that window is 400000 to
            // 1120000.
            if (handoff && (desired.getLong("issued_at") < now - 600000L
                    || desired.getLong("issued_at") > now + 120000L
                    || (state != null && desired.getLong("issued_at") < state.getLong("issued_at")))) {
                throw invalid("Подтверждение передачи устарело. Подготовьте новую передачу.");
            }
            // A handoff keeps the time the new controller accepted, because the acceptance covers
            // the document built with that time; other kinds use the clock but never go below the
            // state's issued_at.
            long issuedAt = handoff ? desired.getLong("issued_at")
                    : Math.max(now, state == null ? 0L : state.getLong("issued_at"));
            var document = proposal(userId, device, state, desired, issuedAt);
            var canonicalDocument = DeviceRoster.canonical(document);
            if (handoff) {
                JSONObject controller = null;
                for (var i = 0; i < document.getJSONArray("devices").length(); i++) {
                    if (desired.getString("device_id").equals(
                            document.getJSONArray("devices").getJSONObject(i).getString("device_id"))) {
                        controller = document.getJSONArray("devices").getJSONObject(i);
                    }
                }
                // The target's key is read from the derived document and must have signed the
                // fixed acceptance header line followed by the canonical document, so a handoff
                // publishes only a document the target accepted.
                if (controller == null || !DeviceRoster.verifySignature(
                        controller.getString("identity_key"),
                        "MAYAK-DEVICE-CONTROL-ACCEPT/1\n" + canonicalDocument, desired.getString("acceptance")))
                    throw invalid("Новый контроллер не подтвердил передачу");
                active.check();
            }
            String signature = sign.sign(canonicalDocument);
            // The proof is the bare signature string, or for a handoff an object holding both the
            // signature and the acceptance.
            Object proof = handoff ? new JSONObject().put("signature", signature)
                    .put("acceptance", desired.getString("acceptance")) : signature;
            active.check();
            // Its result is unused; an exception from this advance against the current clock stops
            // the publish before the pending record is saved.
            DeviceRoster.advance(state, document, proof, anchor, clock.now());
            active.check();
            pending = new JSONObject().put("operation", desired)
                    .put("base_hash", state == null ? "" : state.getString("hash"))
                    .put("anchor", copy(anchor)).put("document", document).put("proof", proof);
            // The pending record is persisted before anything is posted, and its base_hash ties it
            // to the state it was derived from so the resume branch can check it.
            prepare.save(copy(pending), state == null ? null : copy(state));
            active.check();
        } else {
            // Сохранённая операция должна совпадать с запрошенной и заново выводиться из текущего состава.
            JSONObject operation = action(pending.getJSONObject("operation"));
            // A resume body skips the match, so it finishes whatever operation is stored.
            if (!desired.getString("kind").equals("resume") && !sameAction(desired, operation))
                throw invalid("Сначала завершите сохранённое изменение состава");
            // If the stored state's hash differs from base_hash, the pending document would chain
            // from an older roster and is refused.
            if (!pending.getString("base_hash").equals(state == null ? "" : state.getString("hash")))
                throw invalid("Локальный состав изменился во время публикации");
            // Re-running proposal at the stored issued_at must reproduce the stored document's
            // canonical form, so a changed pending document, or one the current state no longer
            // yields, is refused.
            if (!DeviceRoster.canonical(proposal(userId, device, state, operation,
                    pending.getJSONObject("document").getLong("issued_at")))
                    .equals(DeviceRoster.canonical(pending.getJSONObject("document"))))
                throw invalid("Сохранённая операция не совпадает с подтверждённым действием");
            // For a handoff, the stored proof must still carry the operation's acceptance, dated
            // at the document's issued_at.
            if (operation.getString("kind").equals("handoff") && (operation.getLong("issued_at")
                    != pending.getJSONObject("document").getLong("issued_at") || pending.optJSONObject("proof") == null
                    || !operation.getString("acceptance").equals(
                    pending.getJSONObject("proof").optString("acceptance"))))
                throw invalid("Сохранённое подтверждение нового контроллера изменилось");
        }
        // Applies to both paths: the anchor saved with the pending record must still match the
        // stored one.
        if (local.optJSONObject("anchor") != null
                && !sameAnchor(local.getJSONObject("anchor"), pending.getJSONObject("anchor")))
            throw invalid("Корень изменился во время публикации");
        JSONObject document = pending.getJSONObject("document");
        Object proof = pending.get("proof");
        // Advancing at the document's own issued_at rather than the clock keeps the time input
        // identical for a fresh publish and a resume.
        JSONObject accepted = DeviceRoster.advance(state, document, proof,
                pending.getJSONObject("anchor"), document.getLong("issued_at"));
        active.check();
        JSONObject response = request.post("/e2ee/device-roster",
                new JSONObject().put("document", copy(document)).put("proof", proof));
        active.check();
        // The reply must say ok and echo the accepted sequence and hash; sequence is compared as a
        // double, so 5 and 5.0 both match.
        if (!Boolean.TRUE.equals(response.opt("ok"))
                || !(response.opt("sequence") instanceof Number)
                || response.getDouble("sequence") != accepted.getLong("sequence")
                || !accepted.getString("hash").equals(response.optString("hash"))) {
            throw invalid("Сервер не подтвердил подписанную версию состава");
        }
        // State is saved only after the server confirmed it; the pending record and the prior
        // state are passed along with it.
        commit.save(copy(accepted), copy(pending), state == null ? null : copy(state));
        active.check();
        // needs_renewal is true when the accepted roster's expires_at is not after the current
        // clock.
        return new JSONObject().put("state", copy(accepted))
                .put("needs_renewal", accepted.getLong("expires_at") <= clock.now())
                .put("duplicate", Boolean.TRUE.equals(response.opt("duplicate")));
    }
}
