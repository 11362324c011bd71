/*
 * Builds and publishes a group's message history for a consented partner, in three resumable
 * stages keyed by the group id. collect pulls one page of history from the server at a time,
 * checks each message against local archive keys, and appends it to a progress record stored under
 * PREFIX plus the group id. prepare then encrypts the archive keys for the recipient, one
 * eight-message page per call, and signs a manifest once every page exists. upload sends the
 * manifest and then one page per call. Every step runs through an Active check that fails once the
 * profile, token, offer, trust or rosters change.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.CiphertextMessage;

final class GroupHistorySource {
    /**
     * Prefix of the store slot that holds one group's publication progress record; Checked builds
     * its slot name from it.
     */
    static final String PREFIX = "history-publish:";

    /**
     * First entry point: with no saved record, the cursor defaults to the empty string and the
     * snapshot to null, so the first page is read from the start; later calls resume from the
     * saved cursor and must match the saved snapshot.
     */
    static JSONObject collect(Context context, String groupId, DeviceRosterClient.Request request,
                              DeviceRosterClient.Active active) throws Exception {
        E2eeStore store = E2eeStore.open(context);
        JSONObject state = store.groupState(PREFIX + groupId);
        return read(context, groupId, state.optString("cursor", ""), state.optJSONObject("snapshot"), request, active).persist();
    }

    /**
     * Unlike collect, this needs a saved cursor and snapshot (getString and getJSONObject throw
     * when they are absent), so it only works after collect has stored progress.
     */
    static JSONObject prepare(Context context, String groupId, DeviceRosterClient.Request request,
                              GroupDistributionVault.Sessions sessions,
                              DeviceRosterClient.Active active) throws Exception {
        E2eeStore store = E2eeStore.open(context);
        JSONObject state = store.groupState(PREFIX + groupId);
        return read(context, groupId, state.getString("cursor"), state.getJSONObject("snapshot"), request, active)
                .preparePage(sessions);
    }

    /**
     * Also reads from the saved cursor, so the fetched batch has to line up with the stored
     * progress before any upload starts.
     */
    static JSONObject upload(Context context, String groupId, GroupHistoryRecipient.Request request,
                             DeviceRosterClient.Active active) throws Exception {
        E2eeStore store = E2eeStore.open(context);
        JSONObject state = store.groupState(PREFIX + groupId);
        return read(context, groupId, state.getString("cursor"), state.getJSONObject("snapshot"), request, active)
                .upload(request);
    }

    /**
     * Fetches and checks one history page after afterId, then wraps it in a Batch bound to a check
     * closure that re-verifies every input this page relied on.
     */
    static Batch read(Context context, String groupId, String afterId, JSONObject snapshot,
                      DeviceRosterClient.Request request, DeviceRosterClient.Active active) throws Exception {
        E2eeStore pin = E2eeStore.open(context);
        // The group id must be a lowercase version-4 UUID; afterId may be empty, meaning start
        // from the beginning, or up to 256 characters from a restricted set, because it is
        // URL-encoded into the request.
        if (!GroupTrust.required(pin) || groupId == null
                || !groupId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || afterId == null || afterId.length() > 256
                || (!afterId.isEmpty() && !afterId.matches("[a-zA-Z0-9._:-]+"))) {
            throw GroupHistoryCodec.bad();
        }
        // History can only be published for an offer whose stored phase is consented; the intent,
        // invitation and consent read below all come from that record.
        JSONObject sourceState = pin.groupState("group-offer:" + groupId);
        if (!"consented".equals(sourceState.optString("phase"))) {
            throw new SecurityException("Сначала получите подтверждённое согласие участника");
        }
        JSONObject partnerIntent = sourceState.getJSONObject("intent");
        JSONObject invitation = sourceState.getJSONObject("invitation");
        JSONObject consent = sourceState.getJSONObject("consent");
        String invitationId = invitation.getString("group_id");
        String peerUser = consent.getJSONObject("signer").getString("user_id");
        String realm = ProfileScope.realm(context);
        // Realm and token are captured once so the closure can detect a profile or session switch
        // during the batch.
        String token = Api.prefs(context).getString("token", "");
        JSONObject ownMember = Api.obj("device_id", pin.deviceId(), "signal_device_id", pin.signalDeviceId(),
                "identity_key", Base64.getEncoder().encodeToString(pin.getIdentityKeyPair().getPublicKey().serialize()));
        // Fails once the profile, session token or consented offer changes under this batch.
        DeviceRosterClient.Active sourceActive = () -> {
            active.check();
            // The offer record is compared as serialized JSON, so any field change, even one
            // unrelated to history, invalidates the batch.
            if (!E2eeStore.current(context, pin) || !realm.equals(ProfileScope.realm(context))
                    || !token.equals(Api.prefs(context).getString("token", ""))
                    || !sourceState.toString().equals(pin.groupState("group-offer:" + groupId).toString())) {
                throw GroupHistoryCodec.bad();
            }
            pin.requireLocalSendingAuthority();
            GroupOffer.active(sourceState, pin.owner(), realm + "/api/v1", ownMember, active, System::currentTimeMillis);
        };
        // Checked once before the roster target calls and the trust read, and again after them, so
        // a change that happens while they run is caught.
        sourceActive.check();
        E2eeManager.targets(context, pin.owner());
        E2eeManager.targets(context, peerUser);
        JSONObject trust = GroupTrust.read(context, pin, invitationId);
        sourceActive.check();
        // The stored trust must be version 2 and carry the same hash as the one the consent's
        // intent was built on; anything else means membership moved on.
        if (trust.getInt("version") != 2 || !trust.getString("hash").equals(
                partnerIntent.getJSONObject("previous").getString("hash"))) {
            throw new SecurityException("Состав группы изменился. Подготовьте новое приглашение.");
        }
        // Both rosters and the authority record are captured now and compared textually inside
        // authorityActive, as the offer is above.
        JSONObject ownRoster = pin.groupState("device-roster:" + pin.owner());
        JSONObject peerRoster = pin.groupState("device-roster:" + peerUser);
        JSONObject authority = pin.groupState("group-authority:" + invitationId);
        // Additionally pins the group trust state, both device rosters and the group authority.
        DeviceRosterClient.Active authorityActive = () -> {
            sourceActive.check();
            // authorityActive runs every sourceActive check first, so later steps need only call
            // this one.
            GroupTrust.current(context, pin, trust);
            if (!ownRoster.toString().equals(pin.groupState("device-roster:" + pin.owner()).toString())
                    || !peerRoster.toString().equals(pin.groupState("device-roster:" + peerUser).toString())
                    || !authority.toString().equals(pin.groupState("group-authority:" + invitationId).toString())) {
                throw GroupHistoryCodec.bad();
            }
            GroupOfferSender.requireCurrentConsent(consent, peerRoster, System.currentTimeMillis());
        };
        authorityActive.check();
        // Own history is checked against the signer roster hash in the invitation; the peer's
        // history is checked against the roster hash in the consent.
        JSONObject ownHistory = DeviceRosterHistory.read(
                pin.owner(), ownRoster.getJSONObject("anchor"), ownRoster.getJSONObject("state"),
                invitation.getJSONObject("manager").getString("signer_roster_hash"),
                request, authorityActive, System::currentTimeMillis);
        JSONObject peerHistory = DeviceRosterHistory.read(
                peerUser, peerRoster.getJSONObject("anchor"), peerRoster.getJSONObject("state"),
                consent.getString("roster_hash"), request, authorityActive, System::currentTimeMillis);
        // Consent is verified against both verified roster histories before any history data is
        // requested.
        GroupInvitation.verifyConsent(invitation, consent, partnerIntent.getJSONObject("previous"),
                partnerIntent.getJSONObject("anchor"), ownHistory, peerHistory, realm + "/api/v1",
                authorityActive, System::currentTimeMillis);
        authorityActive.check();
        // after_id is URL-encoded; base_hash is appended as stored in trust.
        String path = "/chat-groups/" + invitationId + "/history-source?device_id="
                + URLEncoder.encode(pin.deviceId(), "UTF-8") + "&base_hash="
                + trust.getString("hash") + "&after_id=" + URLEncoder.encode(afterId, "UTF-8");
        // A resumed read sends the revisions from the first page's snapshot; without a snapshot,
        // only a start from an empty cursor is allowed.
        if (snapshot != null) {
            path += "&history_revision=" + GroupAuthority.integer(snapshot.opt("history_revision"))
                    + "&membership_revision=" + GroupAuthority.integer(snapshot.opt("membership_revision"));
        } else if (!afterId.isEmpty()) throw GroupHistoryCodec.bad();
        // The response is copied before validation, so later changes to it don't touch the object
        // the request returned.
        JSONObject response = GroupHistoryCodec.copy(request.get(path));
        authorityActive.check();
        validate(response, invitationId, trust.getString("hash"), afterId, snapshot);
        JSONArray source = response.getJSONArray("messages");
        JSONArray entries = new JSONArray();
        // Each message must exist locally and have an archive-key record; otherwise the read stops
        // and waits for verified keys instead of skipping the message.
        for (int i = 0; i < source.length(); i++) {
            JSONObject stored = source.getJSONObject(i);
            JSONObject descriptor = GroupMessageArchive.descriptor(stored.getJSONObject("descriptor"));
            String messageId = descriptor.getString("message_id");
            pin.requireMessagePresent(messageId);
            JSONObject archive = pin.groupState("archive-message:" + messageId);
            if (archive.length() == 0) {
                throw new SecurityException("Ожидание проверенных ключей истории на этом устройстве");
            }
            // Archive keys are resolved against the pinned trust state; the check that follows
            // catches a change made while they were resolved.
            GroupTrust.Archive keys = GroupTrust.archive(context, pin, trust, descriptor);
            authorityActive.check();
            String plaintext = GroupMessageArchive.openArchive(stored, archive,
                    keys.group(context, pin), keys.roster(context, pin));
            JSONObject author = descriptor.getJSONObject("author");
            // The decrypted packet must match the descriptor's group, message id, author user,
            // device, Signal device and kind, so a server can't swap ciphertext between messages.
            ChatPacket.open(plaintext, ChatPacket.expected(invitationId, messageId,
                    author.getString("user_id"), author.getString("device_id"),
                    author.getInt("signal_device_id"), descriptor.getString("kind")));
            entries.put(GroupHistoryCodec.historyEntry(stored));
            authorityActive.check();
        }
        // These options carry the same verified invitation, consent, histories and rosters into
        // the document and manifest steps of the Batch.
        GroupHistoryCodec.Options options = new GroupHistoryCodec.Options(invitation, consent,
                partnerIntent.getJSONObject("previous"), partnerIntent.getJSONObject("anchor"),
                ownHistory, peerHistory, ownRoster, peerRoster, realm + "/api/v1",
                authorityActive, System::currentTimeMillis);
        response.put("entries", entries);
        // The Batch keeps groupId as its nonce, which names the progress slot.
        return new Batch(response, sourceState, groupId, pin, authorityActive, options);
    }

    /**
     * Checks the raw server page against the request. expected is the saved snapshot, or null on
     * the first page.
     */
    private static void validate(JSONObject snapshot, String groupId, String baseHash, String afterId,
                                 JSONObject expected) throws Exception {
        // The response must have exactly these keys; it must echo the requested group, base hash
        // and cursor, and its serialized size is capped at 8,454,144 UTF-8 bytes.
        GroupHistoryCodec.exact(snapshot, "group_id", "base_hash", "history_revision", "membership_revision",
                "message_count", "after_id", "next_after", "has_more", "messages");
        String next = afterId;
        if (!groupId.equals(snapshot.optString("group_id")) || !baseHash.equals(snapshot.optString("base_hash"))
                || !afterId.equals(snapshot.optString("after_id"))
                || !(snapshot.opt("has_more") instanceof Boolean)
                || snapshot.toString().getBytes(StandardCharsets.UTF_8).length > 8_454_144) {
            throw GroupHistoryCodec.bad();
        }
        // message_count may be at most 65,536. When a snapshot is given, all three counters must
        // equal it, so the server can't change revisions or the total between pages.
        for (String name : new String[]{"history_revision", "membership_revision", "message_count"}) {
            long value = GroupAuthority.integer(snapshot.opt(name));
            if ((name.equals("message_count") && value > 65_536L)
                    || (expected != null && value != GroupAuthority.integer(expected.opt(name)))) {
                throw GroupHistoryCodec.bad();
            }
        }
        // A page holds at most eight messages, the same size as one encrypted key page.
        JSONArray messages = snapshot.getJSONArray("messages");
        if (messages.length() > 8) {
            throw GroupHistoryCodec.bad();
        }
        // Message ids must strictly increase after the cursor.
        for (int i = 0; i < messages.length(); i++) {
            // Comparison uses String.compareTo. For example, with afterId "" and ids "m1","m2",
            // next ends as "m2".
            JSONObject descriptor = GroupMessageArchive.descriptor(messages.getJSONObject(i).getJSONObject("descriptor"));
            if (!groupId.equals(descriptor.getString("group_id"))
                    || descriptor.getString("message_id").compareTo(next) <= 0) {
                throw GroupHistoryCodec.bad();
            }
            next = descriptor.getString("message_id");
        }
        // next_after must equal the last id, or afterId on an empty page. An empty page can't
        // claim more to come, and a zero total can't claim more.
        if (!next.equals(snapshot.optString("next_after"))
                || (snapshot.getBoolean("has_more") && messages.length() == 0)
                || messages.length() > snapshot.getLong("message_count")
                || (snapshot.getLong("message_count") == 0L && snapshot.getBoolean("has_more"))) {
            throw GroupHistoryCodec.bad();
        }
    }

    private GroupHistorySource() {}

    /**
     * One validated history page plus the check closure and verified options used to persist,
     * encrypt and upload it; instances come only from read.
     */
    static final class Batch {
        /**
         * The validated server page with its decrypted-and-checked entries added; only copies
         * leave the Batch.
         */
        private final JSONObject value;
        /**
         * Copy of the consented group-offer record; its digest binds every progress record to this
         * exact offer.
         */
        private final JSONObject offer;
        /**
         * The group id passed from read; it selects the progress slot PREFIX plus nonce and is
         * stored as invitation_id.
         */
        private final String nonce;
        private final E2eeStore store;
        /**
         * The authorityActive closure from read; it throws once any pinned state has changed.
         */
        private final DeviceRosterClient.Active active;
        private final GroupHistoryCodec.Options options;

        private Batch(JSONObject value, JSONObject offer, String nonce, E2eeStore store,
                      DeviceRosterClient.Active active, GroupHistoryCodec.Options options)
                throws Exception {
            this.value = GroupHistoryCodec.copy(value);
            this.offer = GroupHistoryCodec.copy(offer);
            this.nonce = nonce;
            this.store = store;
            this.active = active;
            this.options = options;
        }

        /**
         * Checks that the batch is still current, then returns a copy so callers can't modify the
         * stored page.
         */
        JSONObject value() throws Exception {
            active.check();
            return GroupHistoryCodec.copy(value);
        }

        /**
         * Exposes the check for Checked, which calls it before accepting a replacement.
         */
        void require() throws Exception {
            active.check();
        }

        /**
         * Appends this page's entries to the stored progress, or starts a new record. This runs
         * inside store.atomic under the active check, so the read, compare and replace happen
         * together.
         */
        JSONObject persist() throws Exception {
            return store.atomic(active, () -> {
                JSONObject previous = store.groupState(PREFIX + nonce);
                JSONObject snapshot = Api.obj("group_id", value.getString("group_id"),
                        "base_hash", value.getString("base_hash"), "history_revision",
                        value.getLong("history_revision"), "membership_revision", value.getLong("membership_revision"),
                        "message_count", value.getLong("message_count"));
                JSONArray entries = new JSONArray();
                String offerHash = GroupHistoryProof.digest(offer.toString());
                // Once encryption or upload has begun, collect refuses to run, so collected
                // entries can't change under pages already built.
                if (previous.length() > 0 && !java.util.Arrays.asList("collecting", "collected")
                        .contains(previous.optString("phase"))) {
                    throw new SecurityException("Сбор уже завершён. Продолжите сохранённую подготовку пакетов.");
                }
                // A resumed record must match this batch on offer hash, snapshot, user, device and
                // realm, and its saved cursor must be the cursor this page was fetched from, so
                // pages can't be skipped or applied twice.
                if (previous.length() > 0) {
                    if (previous.optInt("version") != 1 || !nonce.equals(previous.optString("invitation_id"))
                            || !offerHash.equals(previous.optString("offer_hash"))
                            || !previous.getJSONObject("snapshot").toString().equals(snapshot.toString())
                            || !previous.getString("cursor").equals(value.getString("after_id"))
                            || !store.owner().equals(previous.optString("user"))
                            || !store.deviceId().equals(previous.optString("device"))
                            || !store.profileRealm().equals(previous.optString("realm"))) {
                        throw GroupHistoryCodec.bad();
                    }
                    entries = new JSONArray(previous.getJSONArray("entries").toString());
                } else if (!value.getString("after_id").isEmpty()) {
                    throw GroupHistoryCodec.bad();
                }
                // Each new entry must still have its message and archive key present at the moment
                // it is saved.
                JSONArray page = value.getJSONArray("entries");
                for (int i = 0; i < page.length(); i++) {
                    JSONObject entry = page.getJSONObject(i);
                    store.requireMessagePresent(entry.getString("message_id"));
                    if (store.groupState("archive-message:" + entry.getString("message_id")).length() == 0) {
                        throw new SecurityException("Ключ истории недоступен");
                    }
                    entries.put(entry);
                }
                // Entries may never exceed the total. For example, with a total of 10, a first
                // page of 8 with has_more gives 8 < 10 and is accepted; a second page of 2 without
                // has_more gives 10 == 10 and is accepted.
                long total = snapshot.getLong("message_count");
                if (entries.length() > total || (!value.getBoolean("has_more") && entries.length() != total)
                        || (value.getBoolean("has_more") && entries.length() == total)) {
                    throw GroupHistoryCodec.bad();
                }
                // The record id is created once with a random UUID and then kept; expiry comes
                // from the offer's invitation.
                JSONObject progress = Api.obj("version", 1,
                        "id", previous.length() > 0 ? previous.getString("id") : UUID.randomUUID().toString(),
                        "invitation_id", nonce,
                        "offer_hash", offerHash,
                        "realm", store.profileRealm(),
                        "user", store.owner(), "device", store.deviceId(), "snapshot", snapshot,
                        "cursor", value.getString("next_after"), "entries", entries,
                        "phase", value.getBoolean("has_more") ? "collecting" : "collected",
                        "expires_at", offer.getJSONObject("invitation").getLong("expires_at"));
                active.check();
                // When the rebuilt record equals the stored one, as on a repeated final read that
                // adds nothing, nothing is written.
                if (!previous.toString().equals(progress.toString())) {
                    store.replaceHistoryPublication(previous, progress, new Checked(this, previous, progress));
                }
                return GroupHistoryCodec.copy(progress);
            });
        }

        /**
         * Encrypts at most one key page per call and moves the phase from collected through
         * encrypting to ready. The caller repeats the call until the phase is ready.
         */
        JSONObject preparePage(GroupDistributionVault.Sessions sessions) throws Exception {
            active.check();
            JSONObject progress = store.groupState(PREFIX + nonce);
            // The record must be fully collected, tied to this offer, and read at its final
            // cursor, so this batch's snapshot reflects the server state at the end of collection.
            if (!java.util.Arrays.asList("collected", "encrypting", "ready").contains(progress.optString("phase"))
                    || !GroupHistoryProof.digest(offer.toString()).equals(progress.optString("offer_hash"))
                    || !progress.getString("cursor").equals(value.getString("after_id"))) {
                throw GroupHistoryCodec.bad();
            }
            // If the server's counters or base hash changed since collection, the stored entries
            // are stale and preparation stops.
            JSONObject snapshot = progress.getJSONObject("snapshot");
            for (String name : new String[]{"group_id", "base_hash", "history_revision",
                    "membership_revision", "message_count"}) {
                if (!snapshot.get(name).equals(value.get(name))) {
                    throw GroupHistoryCodec.bad();
                }
            }
            // The document is created on the first call and verified against the options on later
            // calls, so its id, revision and count stay fixed across pages.
            JSONObject document = progress.has("document")
                    ? GroupHistoryCodec.verifyDocument(progress.getJSONObject("document"), options)
                    : GroupHistoryCodec.createDocument(options, progress.getString("id"),
                    snapshot.getLong("history_revision"), snapshot.getLong("message_count"),
                    System.currentTimeMillis());
            JSONArray entries = progress.getJSONArray("entries");
            JSONArray existingPages = progress.optJSONArray("pages");
            // The number of pages already built is the index of the page to build next.
            int currentPage = existingPages == null ? 0 : existingPages.length();
            if (entries.length() != document.getLong("message_count")
                    || currentPage > document.getLong("page_count")) {
                throw GroupHistoryCodec.bad();
            }
            for (int i = 0; i < entries.length(); i++) {
                store.requireMessagePresent(entries.getJSONObject(i).getString("message_id"));
            }
            // A ready record only has its manifest re-verified and is returned unchanged.
            if ("ready".equals(progress.getString("phase"))) {
                GroupHistoryCodec.manifest(progress.getJSONObject("manifest"), options);
                return GroupHistoryCodec.copy(progress);
            }
            // The recipient's Signal session is prepared outside the atomic block; a document with
            // zero pages needs no session.
            if (document.getLong("page_count") > 0L) {
                sessions.prepare(new JSONArray().put(document.getJSONObject("recipient")));
            }
            active.check();
            JSONObject updated = store.atomic(active, () -> {
                // Compare-and-swap: if another call changed the record since it was read above,
                // this call fails instead of building the same page twice.
                if (!progress.toString().equals(store.groupState(PREFIX + nonce).toString())) {
                    throw GroupHistoryCodec.bad();
                }
                JSONObject copy = GroupHistoryCodec.copy(progress);
                JSONArray pages = copy.optJSONArray("pages");
                if (pages == null) {
                    pages = new JSONArray();
                    copy.put("pages", pages);
                }
                // Pages form a hash chain that starts at GroupHistoryCodec.ZERO; each page records
                // the previous hash.
                String hash = progress.optString("last_hash", GroupHistoryCodec.ZERO);
                if (document.getLong("page_count") > 0L) {
                    JSONArray archives = new JSONArray();
                    JSONArray pageEntries = new JSONArray();
                    // Each page carries the keys of up to eight messages.
                    int start = currentPage * 8;
                    // Page p covers entries 8p up to 8p+7, cut short at the end. For example, page
                    // 1 of 11 entries covers indices 8, 9 and 10.
                    for (int i = start; i < Math.min(entries.length(),
                            start + 8); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        String messageId = entry.getString("message_id");
                        store.requireMessagePresent(messageId);
                        JSONObject archive = store.groupState("archive-message:" + messageId);
                        // The archive's descriptor digest, key id and key digest must match those
                        // recorded at collection, so a key replaced since then is not sent.
                        if (archive.length() == 0
                                || !GroupHistoryProof.digest(GroupMessageArchive.canonical(
                                archive.getJSONObject("descriptor"))).equals(entry.getString("descriptor_hash"))
                                || !archive.getJSONObject("descriptor").getString("key_id")
                                .equals(entry.getString("key_id"))
                                || !archive.getJSONObject("descriptor").getString("key_digest")
                                .equals(entry.getString("key_digest"))) {
                            throw GroupHistoryCodec.bad();
                        }
                        archives.put(archive);
                        pageEntries.put(entry);
                    }
                    // The plaintext key page is zeroed in the finally block whether encryption
                    // succeeds or throws.
                    byte[] keyPage = GroupHistoryCodec.encodeKeys(document, currentPage, archives);
                    try {
                        JSONObject recipient = document.getJSONObject("recipient");
                        // The recipient identity from the document is adopted first, and an
                        // existing session is required, so encryption goes only to that roster
                        // identity.
                        store.adoptRosterIdentity(recipient.getString("user_id"), recipient);
                        SignalProtocolAddress own = new SignalProtocolAddress(store.owner(), store.signalDeviceId());
                        SignalProtocolAddress peer = new SignalProtocolAddress(recipient.getString("user_id"),
                                recipient.getInt("signal_device_id"));
                        if (!store.containsSession(peer)) {
                            throw new SecurityException("Нет подготовленного Signal-сеанса получателя");
                        }
                        // The ciphertext type is recorded as prekey or signal because the receiver
                        // needs it to pick the matching message parser.
                        CiphertextMessage message = new SessionCipher(store, peer).encrypt(keyPage);
                        JSONObject page = Api.obj("index", currentPage, "previous", hash,
                                "entries", pageEntries,
                                "ciphertext_type", message.getType() == CiphertextMessage.PREKEY_TYPE
                                        ? "prekey" : "signal",
                                "ciphertext", Base64.getEncoder().encodeToString(message.serialize()));
                        // The page hash covers the finished page and the document and becomes the
                        // previous hash of the next page.
                        hash = GroupHistoryCodec.pageHash(page, document);
                        pages.put(page);
                    } finally {
                        Arrays.fill(keyPage, (byte) 0);
                    }
                }
                // pages_hash holds the latest chain head; once every page exists, it is the value
                // the signed manifest commits to.
                JSONObject withPagesHash = GroupHistoryCodec.copy(document).put("pages_hash", hash);
                copy.put("document", withPagesHash).put("last_hash", hash)
                        .put("phase", pages.length() == withPagesHash.getLong("page_count")
                                ? "ready" : "encrypting");
                // The manifest is signed only when the page count is reached, using the identity
                // private key over the UTF-8 bytes of the unsigned text.
                if ("ready".equals(copy.getString("phase"))) {
                    copy.put("manifest", GroupHistoryCodec.signManifest(withPagesHash, options,
                            unsigned -> Base64.getEncoder().encodeToString(store.getIdentityKeyPair()
                                    .getPrivateKey().calculateSignature(unsigned.getBytes(StandardCharsets.UTF_8)))));
                }
                active.check();
                // Checked captures the exact before and after records, so the store can confirm
                // the replacement belongs to this batch.
                store.replaceHistoryPublication(progress, copy, new Checked(this, progress, copy));
                return GroupHistoryCodec.copy(copy);
            });
            return updated;
        }

        /**
         * Throws unless the record belongs to this offer, group, user, device and realm, matches
         * the batch's snapshot, and every listed message still has its archive key.
         */
        private void available(JSONObject expected) throws Exception {
            active.check();
            if (!GroupHistoryProof.digest(offer.toString()).equals(expected.optString("offer_hash"))
                    || !nonce.equals(expected.optString("invitation_id"))
                    || !store.owner().equals(expected.optString("user"))
                    || !store.deviceId().equals(expected.optString("device"))
                    || !store.profileRealm().equals(expected.optString("realm"))) {
                throw GroupHistoryCodec.bad();
            }
            JSONObject snapshot = expected.getJSONObject("snapshot");
            for (String name : new String[]{"group_id", "base_hash", "history_revision",
                    "membership_revision", "message_count"}) {
                if (!snapshot.get(name).equals(value.get(name))) {
                    throw GroupHistoryCodec.bad();
                }
            }
            JSONArray entries = expected.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                String messageId = entries.getJSONObject(i).getString("message_id");
                store.requireMessagePresent(messageId);
                if (store.groupState("archive-message:" + messageId).length() == 0) {
                    throw new SecurityException("Ключ истории удалён");
                }
            }
        }

        /**
         * Re-checks availability inside the atomic block, so a key deleted between the network
         * call and the write still blocks the update.
         */
        private JSONObject replace(JSONObject expected, JSONObject next) throws Exception {
            return store.atomic(active, () -> {
                available(expected);
                store.replaceHistoryPublication(expected, next, new Checked(this, expected, next));
                return GroupHistoryCodec.copy(next);
            });
        }

        /**
         * Sends the history-prepare request once, then one page per call, recording progress after
         * each, so an interrupted upload resumes at the first page not yet confirmed.
         */
        JSONObject upload(GroupHistoryRecipient.Request request) throws Exception {
            JSONObject progress = store.groupState(PREFIX + nonce);
            available(progress);
            // Only fully encrypted records with a signed manifest may be uploaded.
            if (!java.util.Arrays.asList("ready", "uploading", "uploaded").contains(progress.optString("phase"))) {
                throw new SecurityException("Сначала зашифруйте историю полностью");
            }
            JSONObject manifest = GroupHistoryCodec.manifest(progress.getJSONObject("manifest"), options);
            JSONObject document = manifest.getJSONObject("document");
            // Before anything is sent, the stored pages are re-verified as a chain: each page must
            // follow the previous hash and the last message id of the page before it.
            JSONArray pages = progress.getJSONArray("pages");
            JSONArray entries = new JSONArray();
            if (pages.length() != document.getLong("page_count")) {
                throw GroupHistoryCodec.bad();
            }
            String previous = GroupHistoryCodec.ZERO;
            String after = "";
            for (int i = 0; i < pages.length(); i++) {
                JSONObject verified = GroupHistoryCodec.verifyPage(pages.getJSONObject(i), document,
                        i, previous, after);
                previous = verified.getString("hash");
                after = verified.getString("last_message_id");
                JSONArray pageEntries = pages.getJSONObject(i).getJSONArray("entries");
                for (int j = 0; j < pageEntries.length(); j++) {
                    entries.put(pageEntries.getJSONObject(j));
                }
            }
            // The chain must end at the signed pages_hash, and the entries from all pages, joined
            // in order, must equal the collected entries exactly.
            if (!previous.equals(document.getString("pages_hash"))
                    || !entries.toString().equals(progress.getJSONArray("entries").toString())) {
                throw GroupHistoryCodec.bad();
            }
            // A finished upload returns without any network call.
            if ("uploaded".equals(progress.getString("phase"))) {
                return GroupHistoryCodec.copy(progress);
            }
            String basePath = "/chat-groups/" + document.getString("group_id") + "/";
            // The published flag is saved only after the server accepts history-prepare, so a
            // failed or interrupted prepare is retried on the next call.
            if (!progress.optBoolean("published")) {
                available(progress);
                JSONObject prepared = request.post(basePath + "history-prepare", Api.obj(
                        "id", progress.getString("id"), "device_id", store.deviceId(),
                        "manifest", manifest, "invitation", offer.getJSONObject("invitation"),
                        "consent", offer.getJSONObject("consent")));
                available(progress);
                // The server must answer ok for this same id, in one of the three listed states.
                if (!Boolean.TRUE.equals(prepared.opt("ok"))
                        || !progress.getString("id").equals(prepared.optString("id"))
                        || !java.util.Arrays.asList("preparing", "ready", "acknowledged")
                        .contains(prepared.optString("state"))) {
                    throw GroupHistoryCodec.bad();
                }
                // With zero pages the upload is complete as soon as the prepare step succeeds.
                progress = replace(progress, GroupHistoryCodec.copy(progress)
                        .put("published", true).put("uploaded", 0)
                        .put("phase", pages.length() == 0 ? "uploaded" : "uploading"));
            }
            // uploaded counts confirmed pages and is also the index of the next page to send.
            long uploaded = GroupAuthority.integer(progress.opt("uploaded"));
            if (uploaded > pages.length()) {
                throw GroupHistoryCodec.bad();
            }
            // Availability is checked before and after the post, because the network call can take
            // long enough for keys or the offer to change.
            if (uploaded < pages.length()) {
                JSONObject page = pages.getJSONObject((int) uploaded);
                String pageHash = GroupHistoryCodec.pageHash(page, document);
                available(progress);
                JSONObject result = request.post(basePath + "history-page", Api.obj(
                        "id", progress.getString("id"), "device_id", store.deviceId(), "page", page));
                available(progress);
                // The server must confirm this id, this index and a page hash equal to the one
                // computed locally, or the counter does not advance.
                if (!Boolean.TRUE.equals(result.opt("ok")) || !progress.getString("id").equals(result.optString("id"))
                        || GroupAuthority.integer(result.opt("index")) != uploaded
                        || !pageHash.equals(result.optString("page_hash"))) {
                    throw GroupHistoryCodec.bad();
                }
                JSONObject next = GroupHistoryCodec.copy(progress);
                long done = uploaded + 1L;
                // For example, with 3 pages and uploaded 2, done becomes 3 and the phase becomes
                // uploaded.
                return replace(progress, next.put("uploaded", done)
                        .put("phase", done == pages.length() ? "uploaded" : "uploading"));
            }
            // Reached after prepare when there are no pages, or when all pages were already
            // confirmed.
            return progress;
        }
    }

    /**
     * Token passed to replaceHistoryPublication that ties a replacement to one batch and to exact
     * before and after records.
     */
    static final class Checked {
        private final Batch batch;
        private final String before;
        private final String next;
        private final String slot;

        /**
         * Both records are stored as serialized strings, so later changes to the JSON objects
         * don't change what require compares.
         */
        private Checked(Batch batch, JSONObject before, JSONObject next) {
            this.batch = batch;
            this.before = before.toString();
            this.next = next.toString();
            slot = PREFIX + batch.nonce;
        }

        String slot() {
            return slot;
        }

        /**
         * Passes only while the batch is still current, the same store instance is used, and both
         * records serialize exactly as captured.
         */
        void require(E2eeStore store, JSONObject before, JSONObject next) throws Exception {
            batch.require();
            if (batch.store != store || !this.before.equals(before.toString())
                    || !this.next.equals(next.toString())) {
                throw GroupHistoryCodec.bad();
            }
        }
    }
}
