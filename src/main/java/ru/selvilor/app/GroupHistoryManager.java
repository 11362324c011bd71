/*
 * Finishes a group history publication after upload. It re-validates the stored "history-publish:"
 * record, stores a "committing" copy that carries the recovery offer, posts the commit, gathers
 * signer evidence and verifies the server's answer. It then atomically writes the "committed"
 * record together with the new group authority and scoped rosters. A single Active guard built in
 * the constructor is checked around network and store steps. That guard watches the token, realm,
 * group authority record, saved offer and every device roster read during the run, so a change in
 * any of them aborts. Checked lets the store confirm, inside its atomic write, that it is
 * persisting exactly the snapshots computed here.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupHistoryManager {
    /**
     * String snapshot of one planned write. It is compared by serialization because the JSON
     * objects themselves are mutable.
     */
    static final class Checked {
        private final GroupHistoryManager owner;
        private final String before;
        private final String next;
        private final String prior;
        private final String authority;
        private final String oldRosters;
        private final String newRosters;

        private Checked(GroupHistoryManager owner, JSONObject state, JSONObject next,
                JSONObject prior, JSONObject authority, JSONObject oldRosters,
                JSONObject newRosters) {
            this.owner = owner;
            this.before = state.toString();
            this.next = next.toString();
            this.prior = prior.toString();
            this.authority = authority.toString();
            this.oldRosters = oldRosters.toString();
            this.newRosters = newRosters.toString();
        }

        String group() {
            return this.owner.group;
        }

        String nonce() {
            return this.owner.nonce;
        }

        /**
         * Fails unless the same store instance and identically serializing state, next,
         * prior-authority, next-authority and roster objects are presented. The guard runs first.
         */
        void require(E2eeStore candidate, JSONObject state, JSONObject next,
                JSONObject prior, JSONObject authority, JSONObject oldRosters,
                JSONObject newRosters) throws Exception {
            this.owner.active.check();
            if (candidate != this.owner.store
                    || !this.before.equals(state.toString())
                    || !this.next.equals(next.toString())
                    || !this.prior.equals(prior.toString())
                    || !this.authority.equals(authority.toString())
                    || !this.oldRosters.equals(oldRosters.toString())
                    || !this.newRosters.equals(newRosters.toString())) {
                throw GroupHistoryManager.bad();
            }
        }

        /**
         * Re-reads the group authority record and saved offer into the watched snapshots. Without
         * this, the guard would fail on the next check because the write itself changed both.
         */
        void rebind(E2eeStore candidate) throws Exception {
            if (candidate != this.owner.store) {
                throw GroupHistoryManager.bad();
            }
            this.owner.groupWatch = candidate
                    .groupState("group-authority:" + this.owner.group).toString();
            this.owner.offerWatch = this.owner.savedOffer().toString();
            this.owner.active.check();
        }
    }

    private final Context context;
    private final String nonce;
    private final GroupHistoryRecipient.Request request;
    private final DeviceRosterClient.Clock clock;
    private final E2eeStore store;
    private final String realm;
    private final String group;
    private final JSONObject local;
    private final JSONObject offer;
    private final DeviceRosterClient.Active active;
    /**
     * User id to serialized device roster, covering every user read so far. The guard fails if any
     * of these entries changes.
     */
    private final Map<String, String> watched = new HashMap<>();
    private final Map<String, JSONObject> roots = new HashMap<>();
    /**
     * Cache of observed scoped rosters by GroupScopedRoster key. scoped holds the same entries and
     * is merged into the roster bucket on the final write.
     */
    private final Map<String, JSONObject> certificates = new HashMap<>();
    private final Map<String, JSONObject> scoped = new HashMap<>();
    private String offerWatch;
    private String groupWatch;
    /**
     * Until finish computes it, the guard's expiry test can never trip, because no clock value
     * reaches Long.MAX_VALUE.
     */
    private long finalExpires = Long.MAX_VALUE;

    private GroupHistoryManager(Context context, String nonce, GroupHistoryRecipient.Request request,
            DeviceRosterClient.Clock clock, DeviceRosterClient.Active active) throws Exception {
        this.context = context;
        this.nonce = nonce;
        this.request = request;
        this.clock = clock;
        this.store = E2eeStore.open(context);
        this.realm = ProfileScope.realm(context) + "/api/v1";
        // The nonce must be a lowercase version-4 UUID string. Null or any other form is rejected
        // before it is used in store keys.
        if (!GroupTrust.required(this.store) || nonce == null || !nonce.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
            throw bad();
        }
        JSONObject state = this.store.groupState("history-publish:" + nonce);
        this.group = state.getJSONObject("manifest").getJSONObject("document").getString("group_id");
        // This device's signer identity, compared in valid with the manager recorded in the
        // manifest.
        this.local = Api.obj("user_id", this.store.owner(), "device_id", this.store.deviceId(),
                "signal_device_id", this.store.signalDeviceId(), "identity_key",
                Base64.getEncoder().encodeToString(
                        this.store.getIdentityKeyPair().getPublicKey().serialize()));
        // A private copy, so later reads cannot mutate it. Its serialization becomes the offer
        // baseline for the guard.
        this.offer = copy(savedOffer());
        this.offerWatch = this.offer.toString();
        this.groupWatch = this.store.groupState("group-authority:" + this.group).toString();
        String token = Api.prefs(context).getString("token", "");
        this.active = () -> {
            active.check();
            if (this.clock.now() >= this.finalExpires
                    || !E2eeStore.current(context, this.store)
                    || !this.realm.equals(ProfileScope.realm(context) + "/api/v1")
                    || !token.equals(Api.prefs(context).getString("token", ""))
                    || !this.groupWatch.equals(this.store.groupState("group-authority:" + this.group).toString())
                    || !this.offerWatch.equals(this.savedOffer().toString())) {
                throw bad();
            }
            this.store.requireLocalSendingAuthority();
            for (Map.Entry<String, String> entry : this.watched.entrySet()) {
                if (!entry.getValue().equals(this.store.groupState("device-roster:" + entry.getKey()).toString())) {
                    throw bad();
                }
            }
        };
        this.active.check();
        // The owner's roster is snapshotted only after targets returns, so anything that call
        // stores is part of the baseline instead of tripping the guard.
        E2eeManager.targets(context, this.store.owner());
        this.active.check();
        this.watched.put(this.store.owner(), this.store.groupState("device-roster:" + this.store.owner()).toString());
        valid(state);
    }

    static JSONObject complete(Context context, String nonce,
            GroupHistoryRecipient.Request request, DeviceRosterClient.Clock clock,
            DeviceRosterClient.Active active) throws Exception {
        return new GroupHistoryManager(context, nonce, request, clock, active).finish();
    }

    private static JSONObject copy(JSONObject value) throws Exception {
        return GroupHistoryCodec.copy(value);
    }

    private static SecurityException bad() {
        return GroupHistoryCodec.bad();
    }

    /**
     * A record already in "committing" carries recovery_offer. For that record the offer comes
     * from the publish state, and otherwise from the separate "group-offer:" entry.
     */
    private JSONObject savedOffer() throws Exception {
        JSONObject state = this.store.groupState("history-publish:" + this.nonce);
        return state.has("recovery_offer")
                ? state.getJSONObject("recovery_offer")
                : this.store.groupState("group-offer:" + this.nonce);
    }

    /**
     * Rejects a record whose phase is not one of "uploaded", "committing" or "committed", whose
     * ids, owner, device or realm differ from this device, or whose manifest manager is another
     * signer. It allows a grace of 604800000 ms (7 days) past expires_at. For example, expires_at
     * 1000 is rejected from now = 604801000 onward.
     */
    private void valid(JSONObject state) throws Exception {
        this.active.check();
        long now = this.clock.now();
        long expires = GroupAuthority.integer(state.opt("expires_at"));
        if (now < 0L || expires < 1L || expires + 604800000L <= now
                || !Arrays.asList("uploaded", "committing", "committed")
                        .contains(state.optString("phase"))
                || !this.nonce.equals(state.optString("invitation_id"))
                || !this.store.owner().equals(state.optString("user"))
                || !this.store.deviceId().equals(state.optString("device"))
                || !this.store.profileRealm().equals(state.optString("realm"))
                || !GroupHistoryCodec.sameSigner(
                        state.getJSONObject("manifest").getJSONObject("document")
                                .getJSONObject("manager"), this.local)) {
            throw bad();
        }
    }

    /**
     * Reads the anchored user's roster history up to the roster with the expected hash, reusing
     * the shared request, guard and clock.
     */
    private JSONObject certificate(JSONObject anchor, String expected) throws Exception {
        return DeviceRosterHistory.read(anchor.getJSONObject("anchor").getString("user_id"),
                anchor.getJSONObject("anchor"), anchor.getJSONObject("state"),
                expected, this.request, this.active, this.clock);
    }

    /**
     * A missing trusted anchor is rejected. On the first lookup per key, the user's current roster
     * is recorded in watched, and a later change to it fails the guard.
     */
    private JSONObject recordFor(String user, JSONObject trusted) throws Exception {
        this.active.check();
        if (trusted == null) {
            throw bad();
        }
        String key = GroupScopedRoster.key(this.group, user, trusted);
        JSONObject value = this.certificates.get(key);
        if (value == null) {
            JSONObject current = this.store.groupState("device-roster:" + user);
            this.watched.put(user, current.toString());
            value = GroupScopedRoster.observe(this.context, this.store, this.group, user,
                    trusted, current, this.request, this.active, this.clock);
            this.certificates.put(key, value);
            this.scoped.put(key, value);
        }
        this.active.check();
        return value;
    }

    /**
     * Signer lookups for GroupAuthorityClient. Each one goes through recordFor, so every roster
     * consulted is watched and included in the final write.
     */
    private GroupAuthority.SignerRoster liveSigners() {
        return new GroupAuthority.SignerRoster() {
            @Override
            public JSONObject get(JSONObject signer, JSONObject author,
                    JSONObject header) throws Exception {
                // Lookups without a trusted anchor are always refused.
                throw bad();
            }

            @Override
            public JSONObject get(JSONObject signer, JSONObject author,
                    JSONObject header, JSONObject trusted) throws Exception {
                JSONObject value = recordFor(signer.getString("user_id"), trusted);
                // A header that names a signer_roster_hash is checked against that historical
                // roster instead of the current one.
                if (header != null && header.has("signer_roster_hash")) {
                    value = certificate(value, header.getString("signer_roster_hash"));
                }
                active.check();
                return DeviceRosterHistory.authorize(value, signer, author);
            }

            @Override
            public JSONObject current(JSONObject signer, JSONObject trusted) throws Exception {
                JSONObject value = recordFor(signer.getString("user_id"), trusted);
                store.checkRosterRoots(signer.getString("user_id"),
                        value.getJSONObject("state"), value.getJSONObject("anchor"));
                return GroupHistoryManager.copy(value);
            }
        };
    }

    /**
     * Stores value in place of expected inside one store transaction. When authorityFacts is
     * given, the same transaction replaces the group authority's anchor, state and
     * history_publication and merges the scoped rosters into the roster bucket.
     */
    private JSONObject write(JSONObject expected, JSONObject value,
            JSONObject authorityFacts) throws Exception {
        // The flag is set only after finishHistoryPublication returns. A failure after that point
        // invalidates the cached store, because its contents may no longer match the caller's
        // view.
        boolean[] changed = {false};
        try {
            return this.store.atomic(this.active, () -> {
                // The record is re-validated inside the transaction, so a phase or profile change
                // since the last check is caught before the write.
                valid(expected);
                JSONObject currentAuthority = this.store.groupState("group-authority:" + this.group);
                JSONObject nextAuthority = copy(currentAuthority);
                JSONObject currentRosters = GroupHistoryRecipient.bucket(this.store);
                JSONObject nextRosters = copy(currentRosters);
                if (authorityFacts != null) {
                    // Authority facts are not applied over an authority record that is still
                    // pending.
                    if (currentAuthority.has("pending")) {
                        throw bad();
                    }
                    nextAuthority.put("anchor", authorityFacts.getJSONObject("anchor"))
                            .put("state", authorityFacts.getJSONObject("state"))
                            .put("history_publication", authorityFacts.getJSONObject("completion"));
                    GroupScopedRoster.unchanged(this.store, this.scoped);
                    for (Map.Entry<String, JSONObject> entry : this.scoped.entrySet()) {
                        nextRosters.getJSONObject("rosters").put(entry.getKey(), entry.getValue());
                    }
                }
                this.store.finishHistoryPublication(expected, value,
                        currentAuthority, nextAuthority, currentRosters, nextRosters,
                        new Checked(this, expected, value, currentAuthority,
                                nextAuthority, currentRosters, nextRosters));
                changed[0] = true;
                return copy(value);
            });
        } catch (Throwable error) {
            if (changed[0]) {
                E2eeStore.invalidate(this.store);
            }
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            if (error instanceof Error) {
                throw (Error) error;
            }
            // Reached only for a Throwable that is neither an Exception nor an Error.
            throw new IllegalStateException("Не удалось сохранить завершение истории");
        }
    }

    /**
     * Replays cleanly. A "committed" record returns its stored result. An "uploaded" record is
     * first moved to "committing", and a "committing" record resumes at the commit POST.
     */
    private JSONObject finish() throws Exception {
        JSONObject expected = this.store.groupState("history-publish:" + this.nonce);
        valid(expected);
        if ("committed".equals(expected.getString("phase"))) {
            return copy(expected.getJSONObject("result"));
        }
        // The offer in use must be present and must hash to the offer_hash bound into the publish
        // record.
        if (this.offer.length() == 0 || !GroupHistoryProof.digest(this.offer.toString())
                .equals(expected.getString("offer_hash"))) {
            throw bad();
        }
        JSONObject value = expected;
        if ("uploaded".equals(value.getString("phase"))) {
            if (value.getLong("expires_at") <= this.clock.now()) {
                throw bad();
            }
            // The "committing" record stores the offer itself, so savedOffer keeps returning the
            // same offer and the guard's baseline stays valid on resume.
            value = write(value, copy(value).put("phase", "committing")
                    .put("recovery_offer", this.offer), null);
        }
        JSONObject commit = this.request.post("/chat-groups/" + URLEncoder.encode(this.group, "UTF-8")
                + "/history-commit", Api.obj("id", value.getString("id"),
                "device_id", this.store.deviceId()));
        // Re-validation after each network or evidence step rejects a record that was changed
        // while the call was in flight.
        valid(value);
        JSONObject previous = this.offer.getJSONObject("intent").getJSONObject("previous");
        JSONObject anchor = this.offer.getJSONObject("intent").getJSONObject("anchor");
        JSONArray members = previous.getJSONArray("members");
        // Membership roots come from the previous authority's members. The anchor owner's entry is
        // added last and overrides any member entry for the same user.
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            this.roots.put(member.getString("user_id"), member.getJSONObject("root"));
        }
        this.roots.put(anchor.getJSONObject("owner").getString("user_id"), anchor.getJSONObject("owner"));
        GroupAuthorityClient.Evidence evidence = GroupAuthorityClient.evidence(
                this.realm, this.group, anchor, previous, this.request,
                liveSigners(), this.active, this.clock);
        valid(value);
        JSONObject expectedAuthority = this.store.groupState("group-authority:" + this.group)
                .getJSONObject("state");
        JSONObject result = GroupManagerFinal.verify(value, this.offer, commit, evidence,
                expectedAuthority, this.local, this.realm, this.active, this.clock);
        // The guard stops accepting work at the earlier of the new authority state's expiry and
        // the 7-day grace end. For example, state expiry 5000 with record expires_at 1000 gives
        // min(5000, 604801000) = 5000.
        this.finalExpires = Math.min(
                result.getJSONObject("state").getLong("expires_at"),
                value.getLong("expires_at") + 604800000L);
        valid(value);
        // Entries and pages are emptied and recovery_offer is dropped, so the committed record
        // keeps only the completion and the result.
        JSONObject committed = copy(value).put("phase", "committed")
                .put("completion", result.getJSONObject("completion"))
                .put("result", result.getJSONObject("result"))
                .put("entries", new JSONArray())
                .put("pages", new JSONArray());
        committed.remove("recovery_offer");
        write(value, committed, result);
        return copy(result.getJSONObject("result"));
    }
}
