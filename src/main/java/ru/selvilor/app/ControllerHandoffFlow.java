/*
 * Drives the two-device handoff of the roster's controller role and its cancellation. Progress is
 * kept as an intent stored next to the roster record, so each step can be repeated after an
 * interruption. The current controller calls begin to save a signed proposal, and the chosen
 * device calls approve to save its signed reply. The source then calls finish to publish the
 * handoff, or cancel to publish an unchanged next roster, and the target calls apply with
 * whichever result was published. Every store access goes through check, saved revalidates the
 * stored intent before any step uses it, and each completion clears the intent to an empty object.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControllerHandoffFlow {
    /**
     * Persistent holder of the handoff intent and the roster record; the replace methods receive
     * the value read earlier as expected, and every write made here is followed by a re-read that
     * must match.
     */
    interface Store {
        JSONObject intent() throws Exception;
        JSONObject record() throws Exception;
        void replaceIntent(JSONObject expected, JSONObject replacement) throws Exception;
        void replaceRecord(JSONObject expected, JSONObject replacement) throws Exception;
    }

    /**
     * Sends a roster operation; this flow passes either the operation returned by verifyReply or
     * an object carrying only a kind of resume or renew.
     */
    interface Publish {
        JSONObject run(JSONObject operation) throws Exception;
    }

    private final String user;
    private final String server;
    /**
     * Local device description, copied at construction so later changes by the caller cannot alter
     * what saved compares against.
     */
    private final JSONObject local;
    private final Store store;
    private final ControllerHandoff.Sign sign;
    private final Publish publish;
    private final DeviceRosterClient.Active active;
    private final DeviceRosterClient.Clock clock;

    ControllerHandoffFlow(String user, String server, JSONObject local, Store store,
            ControllerHandoff.Sign sign, Publish publish, DeviceRosterClient.Active active,
            DeviceRosterClient.Clock clock) throws Exception {
        this.user = user;
        this.server = server;
        this.local = copy(local);
        this.store = store;
        this.sign = sign;
        this.publish = publish;
        this.active = active;
        this.clock = clock;
    }

    /**
     * Deep copy through text, with null read as an empty object, which is also how an absent
     * intent looks to status, begin and approve.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    private static SecurityException invalid(String message) {
        return new SecurityException(message);
    }

    /**
     * Compares serialized text; used to confirm that a store write or a re-read returned exactly
     * what was expected.
     */
    private static boolean equal(JSONObject left, JSONObject right) {
        return left.toString().equals(right.toString());
    }

    /**
     * Builds a comparison key from the state's canonical form with version, previous and signer
     * forced to fixed values, so those keys never influence the match, followed by the stored
     * hash.
     */
    private static String stateKey(JSONObject state) throws Exception {
        return DeviceRoster.canonical(copy(state).put("version", 1).put("previous", "")
                .put("signer_device_id", state.getString("controller_device_id")))
                + "\n" + state.getString("hash");
    }

    /**
     * False when either side is null, so a record without a state never matches.
     */
    private static boolean sameState(JSONObject left, JSONObject right) throws Exception {
        return left != null && right != null && stateKey(left).equals(stateKey(right));
    }

    /**
     * Runs before each read and after each write: the activity check first, then the server
     * binding must be 1 to 2048 characters with no control characters.
     */
    private void check() throws Exception {
        active.check();
        if (server == null || server.isEmpty() || server.length() > 2048
                || server.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
            throw invalid("Нет привязки передачи к серверу");
        }
    }

    private JSONObject intent() throws Exception {
        check();
        return copy(store.intent());
    }

    private JSONObject record() throws Exception {
        check();
        return copy(store.record());
    }

    /**
     * Passes copies so the store never holds this flow's objects, then re-reads, so a store that
     * kept some other value fails here rather than at a later step.
     */
    private void saveIntent(JSONObject expected, JSONObject replacement) throws Exception {
        check();
        store.replaceIntent(copy(expected), copy(replacement));
        check();
        if (!equal(intent(), replacement)) {
            throw invalid("Передача не сохранена в защищённом профиле");
        }
    }

    /**
     * Derives the roster state a published document should produce, with the hash taken over the
     * whole canonical document; finish compares the record against it.
     */
    private static JSONObject documentState(JSONObject document) throws Exception {
        return new JSONObject()
                .put("user_id", document.getString("user_id"))
                .put("sequence", document.getLong("sequence"))
                .put("controller_device_id", document.getString("controller_device_id"))
                .put("issued_at", document.getLong("issued_at"))
                .put("expires_at", document.getLong("expires_at"))
                .put("hash", ControllerHandoff.digest(DeviceRoster.canonical(document)))
                .put("devices", new JSONArray(document.getJSONArray("devices").toString()))
                .put("revoked", new JSONArray(document.getJSONArray("revoked").toString()));
    }

    /**
     * With no intent the record is returned without validation; otherwise the role must be known
     * and saved re-verifies everything.
     */
    JSONObject status() throws Exception {
        JSONObject intent = intent();
        if (intent.length() == 0) return new JSONObject().put("intent", intent).put("record", record());
        String role = intent.optString("role");
        if (!role.equals("source") && !role.equals("target")) {
            throw invalid("Неверная роль сохранённой передачи");
        }
        Saved saved = saved(role);
        return new JSONObject().put("intent", copy(saved.intent)).put("record", copy(saved.record));
    }

    /**
     * Clock fixed at the document's issued_at, so a stored proposal or reply is re-verified as of
     * its issue time and does not fail later for age alone.
     */
    private static DeviceRosterClient.Clock issuedClock(JSONObject document) throws Exception {
        long issuedAt = document.getLong("issued_at");
        return () -> issuedAt;
    }

    /**
     * The version must be numeric 1 (1.0 also passes), user, server and local device must match
     * this flow, both anchors must equal the record's anchor, and the phase must be proposal,
     * accepted or canceling for the source but only accepted for the target.
     */
    private Saved saved(String role) throws Exception {
        JSONObject intent = intent();
        JSONObject record = record();
        JSONObject base = intent.optJSONObject("base");
        JSONObject proposal = intent.optJSONObject("proposal");
        JSONObject state = record.optJSONObject("state");
        String phase = intent.optString("phase");
        if (!(intent.opt("version") instanceof Number)
                || ((Number) intent.opt("version")).doubleValue() != 1
                || !role.equals(intent.optString("role"))
                || !user.equals(intent.optString("user"))
                || !server.equals(intent.optString("server"))
                || !ControllerHandoff.sameDevice(intent.optJSONObject("local"), local)
                || base == null || proposal == null
                || !ControllerHandoff.sameAnchor(base.optJSONObject("anchor"), record.optJSONObject("anchor"))
                || !ControllerHandoff.sameAnchor(proposal.optJSONObject("anchor"), record.optJSONObject("anchor"))
                || state == null || !user.equals(state.optString("user_id")) || (role.equals("source")
                        ? !phase.equals("proposal") && !phase.equals("accepted") && !phase.equals("canceling")
                        : !phase.equals("accepted"))) {
            throw invalid("Сохранённая передача другого профиля или корня");
        }
        DeviceRosterClient.Clock proposalClock = issuedClock(proposal.getJSONObject("document"));
        JSONObject parsedProposal = ControllerHandoff.inspect(user, server, local, base, proposal,
                active, proposalClock);
        check();
        JSONObject chosen = parsedProposal.getJSONObject("document");
        // The source must be the proposal's signer and the target its named new controller.
        String deviceId = chosen.getString(role.equals("source") ? "signer_device_id" : "controller_device_id");
        if (!local.getString("device_id").equals(deviceId)) {
            throw invalid("Передача другого устройства");
        }
        // A stored reply is re-verified at the proposal's issue time; the target always needs one,
        // and so does the source once in phase accepted.
        JSONObject reply = intent.has("reply") ? ControllerHandoff.verifyReply(user, server, local, base,
                proposal, intent.getJSONObject("reply"), active, proposalClock) : null;
        if ((role.equals("target") || phase.equals("accepted")) && reply == null) {
            throw invalid("Нет сохранённого согласия нового устройства");
        }
        return new Saved(intent, record, parsedProposal, reply);
    }

    /**
     * True while the record still has the anchor and state captured in the intent's base when the
     * handoff started.
     */
    private static boolean atBase(JSONObject record, JSONObject intent) throws Exception {
        JSONObject base = intent.getJSONObject("base");
        return ControllerHandoff.sameAnchor(record.optJSONObject("anchor"), base.optJSONObject("anchor"))
                && sameState(record.optJSONObject("state"), base.optJSONObject("state"));
    }

    // A cancellation is the next document signed by the base controller that keeps its device lists unchanged.
    private static boolean cancellationDocument(JSONObject document, JSONObject record)
            throws Exception {
        // Example: a base at sequence 7 with hash H accepts only sequence 8 with previous H,
        // signed by and naming the base controller, expiring exactly 21600000 ms after issue.
        // Callers pass the intent's base here, which carries the state.
        JSONObject base = record.getJSONObject("state");
        if (document == null || document.getLong("sequence") != base.getLong("sequence") + 1
                || !base.getString("hash").equals(document.optString("previous"))
                || !base.getString("user_id").equals(document.optString("user_id"))
                || !base.getString("controller_device_id").equals(document.optString("signer_device_id"))
                || !base.getString("controller_device_id").equals(document.optString("controller_device_id"))
                || document.getLong("expires_at") != document.getLong("issued_at")
                        + 21600000L) return false;
        // Devices and revoked are compared by putting the base lists into a copy and requiring the
        // canonical forms to match.
        return DeviceRoster.canonical(document).equals(DeviceRoster.canonical(copy(document)
                .put("devices", base.getJSONArray("devices"))
                .put("revoked", base.getJSONArray("revoked"))));
    }

    /**
     * Rebuilds the document a state would have come from by restoring version, previous and signer
     * from the base, then requires both the cancellation shape and a hash matching that rebuilt
     * document.
     */
    private static boolean cancellationState(JSONObject state, JSONObject record) throws Exception {
        if (state == null) return false;
        JSONObject document = copy(state).put("version", 1)
                .put("previous", record.getJSONObject("state").getString("hash"))
                .put("signer_device_id", record.getJSONObject("state").getString("controller_device_id"));
        return cancellationDocument(document, record) && state.getString("hash")
                .equals(ControllerHandoff.digest(DeviceRoster.canonical(document)));
    }

    JSONObject begin(String targetDeviceId, String rawNames) throws Exception {
        JSONObject intent = intent();
        JSONObject record = record();
        // An existing intent is resumed only for the same target; a different target must wait
        // until the earlier handoff is finished or canceled.
        if (intent.length() > 0) {
            Saved saved = saved("source");
            if (!targetDeviceId.equals(saved.proposal.getJSONObject("document")
                    .getString("controller_device_id"))) {
                throw invalid("Сначала завершите или отмените прежнюю передачу");
            }
            // A proposal not yet accepted is re-inspected with the current clock against the
            // stored record, so a stale proposal throws instead of being handed out again.
            if (saved.intent.getString("phase").equals("proposal")) {
                ControllerHandoff.inspect(user, server, local, saved.record, saved.proposal, active, clock);
            }
            return new JSONObject().put("proposal", copy(saved.proposal))
                    .put("phase", saved.intent.getString("phase"));
        }
        JSONObject proposal = ControllerHandoff.propose(user, server, local, record,
                targetDeviceId, rawNames, sign, active, clock);
        check();
        // The record must be unchanged after signing, otherwise the proposal would rest on an
        // outdated base.
        if (!equal(record(), record)) throw invalid("Состав изменился при подготовке передачи");
        // The base snapshot saved here is what atBase and the cancellation checks later measure
        // against.
        saveIntent(intent, new JSONObject()
                .put("version", 1).put("user", user).put("server", server).put("local", copy(local))
                .put("role", "source").put("phase", "proposal")
                .put("base", new JSONObject()
                        .put("anchor", copy(record.getJSONObject("anchor")))
                        .put("state", copy(record.getJSONObject("state"))))
                .put("proposal", proposal));
        return new JSONObject().put("proposal", copy(proposal)).put("phase", "proposal");
    }

    JSONObject approve(JSONObject proposal) throws Exception {
        JSONObject intent = intent();
        JSONObject record = record();
        // A repeated approval re-inspects the incoming proposal at the stored issue time and, when
        // it equals the saved one, returns the saved reply without signing again.
        if (intent.length() > 0) {
            Saved saved = saved("target");
            JSONObject inspected = ControllerHandoff.inspect(user, server, local,
                    saved.intent.getJSONObject("base"), proposal, active,
                    issuedClock(saved.proposal.getJSONObject("document")));
            if (!equal(inspected, saved.proposal)) throw invalid("Сначала завершите прежнюю передачу");
            return new JSONObject().put("reply", copy(saved.approved.getJSONObject("reply")))
                    .put("duplicate", true);
        }
        // A fresh approval inspects and signs with the current clock, then requires the record not
        // to have moved before saving the target intent in phase accepted.
        JSONObject inspected = ControllerHandoff.inspect(user, server, local, record, proposal, active, clock);
        JSONObject reply = ControllerHandoff.accept(user, server, local, record, inspected,
                sign, active, clock);
        check();
        if (!equal(record(), record)) throw invalid("Состав изменился при подтверждении передачи");
        saveIntent(intent, new JSONObject()
                .put("version", 1).put("user", user).put("server", server).put("local", copy(local))
                .put("role", "target").put("phase", "accepted")
                .put("base", new JSONObject()
                        .put("anchor", copy(record.getJSONObject("anchor")))
                        .put("state", copy(record.getJSONObject("state"))))
                .put("proposal", inspected).put("reply", reply));
        return new JSONObject().put("reply", copy(reply)).put("duplicate", false);
    }

    JSONObject finish(JSONObject reply) throws Exception {
        Saved saved = saved("source");
        JSONObject intent = saved.intent;
        JSONObject proposal = saved.proposal;
        // Once cancellation has started, only cancel can complete the intent.
        if (intent.getString("phase").equals("canceling")) {
            throw invalid("Завершите сохранённую отмену передачи");
        }
        if (reply != null) {
            // A reply sent after one was already stored is checked at the proposal's issue time
            // and must equal the stored reply; a first reply is checked now and moves the phase to
            // accepted.
            JSONObject verified = ControllerHandoff.verifyReply(user, server, local,
                    intent.getJSONObject("base"), proposal, reply, active,
                    intent.has("reply") ? issuedClock(intent.getJSONObject("proposal").getJSONObject("document")) : clock);
            check();
            if (intent.has("reply") && !equal(verified.getJSONObject("reply"), intent.getJSONObject("reply"))) {
                throw invalid("Сохранённое согласие изменилось");
            }
            if (intent.getString("phase").equals("proposal")) {
                saveIntent(intent, copy(intent).put("phase", "accepted")
                        .put("reply", verified.getJSONObject("reply")));
            }
        }
        Saved current = saved("source");
        intent = current.intent;
        JSONObject accepted = current.approved;
        if (accepted == null) throw invalid("Нужно согласие выбранного нового устройства");
        // Expected roster state once the handoff is published.
        JSONObject state = documentState(proposal.getJSONObject("document"));
        check();
        // If the record is not there yet, it must still sit at the base. A pending change is
        // resumed only when it is this same handoff with the stored acceptance; otherwise the
        // reply is verified again with the current clock and its operation published.
        if (!sameState(current.record.optJSONObject("state"), state)) {
            if (!atBase(current.record, intent)) throw invalid("Состав изменился во время передачи");
            if (current.record.has("pending")) {
                JSONObject pending = current.record.getJSONObject("pending");
                if (!pending.getJSONObject("operation").optString("kind").equals("handoff")
                        || !DeviceRoster.canonical(pending.getJSONObject("document"))
                                .equals(DeviceRoster.canonical(proposal.getJSONObject("document")))
                        || pending.optJSONObject("proof") == null
                        || !pending.getJSONObject("proof").optString("acceptance")
                                .equals(intent.getJSONObject("reply").getString("acceptance"))) {
                    throw invalid("Сначала завершите другое подписанное изменение");
                }
                publish.run(new JSONObject().put("kind", "resume"));
            } else {
                JSONObject verified = ControllerHandoff.verifyReply(user, server, local,
                        intent.getJSONObject("base"), proposal, intent.getJSONObject("reply"), active, clock);
                check();
                publish.run(verified.getJSONObject("operation"));
            }
            check();
            // Reloads after publishing so the final check sees what the store now holds.
            current = saved("source");
            intent = current.intent;
        }
        if (current.record.has("pending") || !sameState(current.record.optJSONObject("state"), state)) {
            throw invalid("Результат передачи не сохранён локально");
        }
        // The intent is cleared only after the record holds the new state, so a finish that failed
        // earlier can be called again.
        saveIntent(intent, new JSONObject());
        // needs_renewal is set when the new state has already expired by the current clock.
        return new JSONObject().put("state", copy(state))
                .put("needs_renewal", state.getLong("expires_at") <= clock.now());
    }

    /**
     * If the record already holds the cancellation state, only the intent is cleared. Otherwise
     * the record must still be at base, and any pending change must be a renew of a cancellation
     * document, so a pending handoff cannot be canceled.
     */
    JSONObject cancel() throws Exception {
        Saved saved = saved("source");
        JSONObject intent = saved.intent;
        JSONObject record = saved.record;
        JSONObject published = record.optJSONObject("state");
        if (!cancellationState(published, intent.getJSONObject("base"))) {
            if (!atBase(record, intent)) {
                throw invalid("Состав уже изменился; отмена передачи невозможна");
            }
            if (record.has("pending")) {
                JSONObject pending = record.getJSONObject("pending");
                if (!cancellationDocument(pending.getJSONObject("document"), intent.getJSONObject("base"))
                        || !pending.getJSONObject("operation").optString("kind").equals("renew")) {
                    throw invalid("Подписанную передачу нельзя отменить; завершите её повтором");
                }
            }
            // Phase canceling is saved before publishing so that finish refuses this intent from
            // then on, even if publishing fails.
            if (!intent.getString("phase").equals("canceling")) {
                saveIntent(intent, copy(intent).put("phase", "canceling"));
            }
            // A pending cancellation is resumed; with nothing pending, a renew is requested.
            publish.run(new JSONObject().put("kind", record.has("pending") ? "resume" : "renew"));
            check();
            saved = saved("source");
            intent = saved.intent;
            record = saved.record;
        }
        // Completion requires no pending change and a record state recognized as the cancellation
        // of the base.
        if (record.has("pending") || !cancellationState(record.optJSONObject("state"), intent.getJSONObject("base"))) {
            throw invalid("Отмена ещё не сохранена");
        }
        saveIntent(intent, new JSONObject());
        return new JSONObject().put("canceled", true).put("state", copy(record.getJSONObject("state")))
                .put("needs_renewal", record.getJSONObject("state").getLong("expires_at") <= clock.now());
    }

    /**
     * Target-side completion with whatever the source published, either the handoff itself or its
     * cancellation.
     */
    JSONObject apply(JSONObject result) throws Exception {
        Saved saved = saved("target");
        JSONObject intent = saved.intent;
        JSONObject record = saved.record;
        JSONObject proposal = saved.proposal;
        result = copy(result);
        JSONObject document = result.getJSONObject("document");
        long now = clock.now();
        // now must lie between 0 and 9007199254740991 (2^53 - 1), and the result may be issued at
        // most 120000 ms after now.
        if (now < 0 || now > 9007199254740991L
                || document.getLong("issued_at") > now + 120000L) {
            throw invalid("Неверное время результата передачи");
        }
        // A document canonically equal to the proposal counts as the handoff and must carry proof
        // whose acceptance equals the stored reply's; anything else must be a cancellation
        // document of the base. The ternary takes the whole || chain as its true branch.
        boolean transferred = DeviceRoster.canonical(document).equals(DeviceRoster.canonical(
                proposal.getJSONObject("document")));
        if (transferred ? result.optJSONObject("proof") == null
                || !result.getJSONObject("proof").optString("acceptance")
                        .equals(intent.getJSONObject("reply").getString("acceptance"))
                : !cancellationDocument(document, intent.getJSONObject("base"))) {
            throw invalid("Получен другой результат передачи");
        }
        JSONObject base = intent.getJSONObject("base");
        // The new state is advanced from the base state and anchor, judged at the document's issue
        // time.
        JSONObject state = DeviceRoster.advance(base.getJSONObject("state"), document,
                result.get("proof"), base.getJSONObject("anchor"), document.getLong("issued_at"));
        check();
        // Reads as pending, or else neither at base nor already at the result, so a repeated apply
        // after the record was updated still passes.
        if (record.has("pending") || !atBase(record, intent)
                && !sameState(record.optJSONObject("state"), state)) {
            throw invalid("Локальный состав изменился до получения результата");
        }
        // The record is replaced only when not already at the result, and the write is confirmed
        // by re-reading it.
        if (!sameState(record.optJSONObject("state"), state)) {
            JSONObject replacement = copy(record).put("state", state);
            store.replaceRecord(copy(record), copy(replacement));
            check();
            if (!equal(record(), replacement)) {
                throw invalid("Результат передачи не сохранён в защищённом профиле");
            }
        }
        saveIntent(intent, new JSONObject());
        return new JSONObject().put("state", copy(state))
                .put("transferred", transferred).put("canceled", !transferred)
                .put("needs_renewal", state.getLong("expires_at") <= now);
    }

    /**
     * Validated snapshot built by saved: the intent and record as read, the inspected proposal,
     * and the verified reply, or null when none is stored.
     */
    private final class Saved {
        final JSONObject intent;
        final JSONObject record;
        final JSONObject proposal;
        final JSONObject approved;

        Saved(JSONObject intent, JSONObject record, JSONObject proposal, JSONObject approved) {
            this.intent = intent;
            this.record = record;
            this.proposal = proposal;
            this.approved = approved;
        }
    }
}
