/*
 * Verifies a group's signed authority state and each member's device roster before the app accepts
 * a group key, builds a recipient list, or opens an archived history message. Most entry points
 * read stored envelopes from E2eeStore under keys such as "group-authority:<id>" and
 * "device-roster:<user>". They also snapshot the profile realm, the session token and the
 * serialized envelopes they depend on. A guard lambda (DeviceRosterClient.Active) compares those
 * snapshots with the live store around each network step and throws SecurityException on any
 * drift. Authority updates go through store.atomic or a prepare/commit pair, so the local state
 * mirror changes only after its checks pass.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;

final class GroupTrust {
    /**
     * Verified snapshot of one archived message's history context: the authority history, the
     * author's roster at the message's roster hash, the current group, and the author descriptor.
     * Every accessor first calls require, which re-validates the snapshot against the live store.
     */
    static final class Archive {
        private final JSONObject group;
        private final JSONObject roster;
        private final JSONObject current;
        private final JSONObject author;
        /**
         * Maps a user id to the serialized "device-roster:" envelope seen during verification;
         * require fails if any stored envelope no longer matches its string exactly.
         */
        private final Map<String, String> watched;
        /**
         * Scoped rosters keyed by GroupScopedRoster.key, stored as one JSONObject so rosters() can
         * compare each entry against the history bucket.
         */
        private final JSONObject scoped;
        /**
         * The session token and realm are captured when the Archive is constructed. Here realm is
         * the bare ProfileScope.realm value, without the "/api/v1" suffix, and require compares
         * against the same form.
         */
        private final String token;
        private final String realm;
        private final E2eeStore store;

        private Archive(Context ctx, E2eeStore store, JSONObject group, JSONObject roster, JSONObject current,
                        JSONObject author, Map<String, String> watched,
                        Map<String, JSONObject> scoped) throws Exception {
            // Each input is deep-copied through a toString round trip, so later changes by the
            // caller to the passed JSON objects cannot alter the verified snapshot.
            this.group = new JSONObject(group.toString());
            this.roster = new JSONObject(roster.toString());
            this.current = new JSONObject(current.toString());
            this.author = new JSONObject(author.toString());
            this.watched = new HashMap<>(watched);
            JSONObject copy = new JSONObject();
            for (Map.Entry<String, JSONObject> item : scoped.entrySet()) {
                copy.put(item.getKey(), new JSONObject(item.getValue().toString()));
            }
            this.scoped = copy;
            this.token = Api.prefs(ctx).getString("token", "");
            this.realm = ProfileScope.realm(ctx);
            this.store = store;
        }

        /**
         * Returns a validated copy of the history bucket. Each scoped roster gathered during
         * verification must already appear, byte-for-byte in serialized form, in the bucket's
         * "rosters" map.
         */
        JSONObject rosters(Context ctx, E2eeStore store, JSONObject bucket) throws Exception {
            require(ctx, store);
            JSONObject copy = new JSONObject(bucket.toString());
            JSONObject rosters = copy.getJSONObject("rosters");
            Iterator<String> keys = scoped.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A missing bucket entry is compared against the empty string, which a serialized
                // JSONObject (at least "{}") never equals, so an absent roster throws just like a
                // changed one.
                if (!scoped.getJSONObject(key).toString().equals(rosters.optJSONObject(key) == null
                        ? "" : rosters.getJSONObject(key).toString())) {
                    throw new SecurityException("Сертификат истории изменился");
                }
            }
            // require runs again after validation, so a store, profile or roster change during
            // validation is caught before the copy is returned.
            GroupHistoryRecipient.validateBucket(store, copy);
            require(ctx, store);
            return copy;
        }

        /**
         * Throws unless four things still hold: the same store instance, the same token and realm,
         * a current group JSON equal to the stored authority "state", and unchanged watched roster
         * envelopes. It also re-runs GroupTrust.current for expiry, hash and membership.
         */
        void require(Context ctx, E2eeStore store) throws Exception {
            // The store is compared by reference, so an equal but different E2eeStore instance
            // still fails.
            if (this.store != store || !token.equals(Api.prefs(ctx).getString("token", ""))
                    || !realm.equals(ProfileScope.realm(ctx)) || !current.toString()
                        .equals(store.groupState("group-authority:" + current.getString("group_id"))
                            .getJSONObject("state").toString())) {
                throw new SecurityException("Профиль истории изменился");
            }
            GroupTrust.current(ctx, store, current);
            for (Map.Entry<String, String> item : watched.entrySet()) {
                if (!item.getValue().equals(store.groupState("device-roster:" + item.getKey()).toString())) {
                    throw new SecurityException("Сертификат истории изменился");
                }
            }
        }
        /**
         * group, roster and currentHash all call require before returning. group and roster hand
         * out fresh copies, so callers cannot mutate the Archive's fields.
         */
        JSONObject group(Context ctx, E2eeStore store) throws Exception {
            require(ctx, store);
            return new JSONObject(group.toString());
        }
        JSONObject roster(Context ctx, E2eeStore store) throws Exception {
            require(ctx, store);
            return new JSONObject(roster.toString());
        }
        String currentHash(Context ctx, E2eeStore store) throws Exception {
            require(ctx, store);
            return current.getString("hash");
        }
    }

    /**
     * Builds an Archive for an archived message. The steps are: check that the group is current,
     * match the message descriptor to this group and realm, and walk the signed authority history
     * back to the descriptor's authority_hash. Each signer is authorized against its roster at
     * that point in history, and the author's roster is resolved at the descriptor's roster_hash.
     * Any newly needed history rosters are then cached in one atomic store write.
     */
    static Archive archive(Context ctx, E2eeStore store, JSONObject group, JSONObject message) throws Exception {
        current(ctx, store, group);
        // Only "open" and "closed" groups may have archives read. A missing status gives "" from
        // optString and is rejected.
        if (!Arrays.asList("open", "closed").contains(group.optString("status"))) throw new SecurityException("Группа удалена");
        JSONObject descriptor = GroupMessageArchive.descriptor(message);
        String groupId = group.getString("group_id");
        String profile = ProfileScope.realm(ctx), tab = Api.prefs(ctx).getString("token", "");
        // The descriptor stores the API base, so for realm R the descriptor's realm must be
        // exactly "R/api/v1".
        if (!groupId.equals(descriptor.getString("group_id"))
                || !(profile + "/api/v1").equals(descriptor.getString("realm")))
            throw new SecurityException("Архив другого профиля или группы");
        // watched holds roster snapshots for the guard; historyRosters caches historical rosters
        // under "scopedKey|hash"; scopedRosters caches one scoped roster per scoped key; roots
        // maps user id to the signed root used to resolve that user's roster.
        Map<String, String> watched = new HashMap<>();
        Map<String, JSONObject> historyRosters = new HashMap<>();
        Map<String, JSONObject> scopedRosters = new HashMap<>();
        Map<String, JSONObject> roots = new HashMap<>();
        JSONObject authority = store.groupState("group-authority:" + groupId);
        JSONObject localAnchor = authority.getJSONObject("anchor");
        JSONArray members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            roots.put(member.getString("user_id"), member.getJSONObject("root"));
        }
        // The local anchor's owner entry is written last, so it overrides any root the current
        // member list gave the same user id.
        roots.put(localAnchor.getJSONObject("owner").getString("user_id"),
                localAnchor.getJSONObject("owner"));
        // Guard passed to every network-backed step: the realm and token must be unchanged, the
        // group must still pass current(), and every roster envelope recorded so far must be
        // untouched.
        DeviceRosterClient.Active active = () -> {
            if (!profile.equals(ProfileScope.realm(ctx))
                    || !tab.equals(Api.prefs(ctx).getString("token", "")))
                throw new SecurityException("Профиль истории изменился");
            current(ctx, store, group);
            for (Map.Entry<String, String> item : watched.entrySet()) {
                if (!item.getValue().equals(store.groupState("device-roster:"
                        + item.getKey()).toString()))
                    throw new SecurityException("Сертификат истории изменился");
            }
        };
        // Reads authority history from the local anchor back to the descriptor's authority_hash
        // using GET calls. The callback authorizes each historical bundle against its signer's
        // device roster.
        JSONObject authorityHistory = GroupAuthorityHistory.read(profile + "/api/v1", groupId,
                store.groupState("group-authority:" + groupId).getJSONObject("anchor"), group,
                descriptor.getString("authority_hash"), url -> Api.call(ctx, "GET", url, null),
                (authorAnchor, bundle, hash) -> {
                    // Roots from each historical bundle overwrite earlier entries, so a signer is
                    // resolved with the root that bundle itself lists.
                    JSONArray bundleMembers = bundle.getJSONArray("members");
                    for (int i = 0; i < bundleMembers.length(); i++) {
                        JSONObject member = bundleMembers.getJSONObject(i);
                        roots.put(member.getString("user_id"), member.getJSONObject("root"));
                    }
                    String user = authorAnchor.getString("user_id");
                    // When no previous hash record is given, previousHash is null and
                    // archiveRoster returns the signer's current scoped roster instead of a
                    // historical one.
                    String previousHash = hash == null ? null : hash.optString("signer_roster_hash", null);
                    return DeviceRosterHistory.authorize(archiveRoster(ctx, store, groupId, user,
                            roots.get(user), previousHash, watched, historyRosters, scopedRosters, active),
                            authorAnchor, bundle);
                }, active, System::currentTimeMillis);
        String authorId = descriptor.getJSONObject("author").getString("user_id");
        JSONArray authorMembers = authorityHistory.getJSONArray("members");
        JSONObject author = null;
        // If several members share the author's user id, the last one in the array wins.
        for (int i = 0; i < authorMembers.length(); i++) {
            if (authorId.equals(authorMembers.getJSONObject(i).getString("user_id")))
                author = authorMembers.getJSONObject(i);
        }
        if (author == null) throw new SecurityException("Автор отсутствует в историческом составе");
        // The author's roster is resolved at the descriptor's roster_hash, so the device that
        // wrote the message is checked against the roster as it stood then.
        JSONObject authorRoster = archiveRoster(ctx, store, groupId, authorId, author.getJSONObject("root"),
                descriptor.getString("roster_hash"), watched, historyRosters, scopedRosters, active);
        // A final guard check before the snapshot is frozen into an Archive.
        active.check();
        Archive result = new Archive(ctx, store, authorityHistory, authorRoster,
                group, descriptor.getJSONObject("author"), watched, scopedRosters);
        // The current bucket is validated through rosters(); only when the validated copy
        // serializes differently from the stored bucket is anything written.
        JSONObject bucket = GroupHistoryRecipient.bucket(store);
        JSONObject rosters = result.rosters(ctx, store, bucket);
        if (!bucket.toString().equals(rosters.toString())) {
            // The flag records whether cacheHistoryRosters returned inside the atomic block. If
            // the block still fails after that point, the store is invalidated rather than left
            // holding a half-accepted cache.
            boolean[] committed = {false};
            try {
                store.atomic(active, () -> {
                    store.cacheHistoryRosters(ctx, bucket, result);
                    committed[0] = true;
                    return null;
                });
            } catch (Throwable e) {
                if (committed[0]) E2eeStore.invalidate(store);
                // Exceptions and Errors are rethrown unchanged; any other Throwable becomes an
                // IllegalStateException.
                if (e instanceof Exception) throw (Exception) e;
                if (e instanceof Error) throw (Error) e;
                throw new IllegalStateException("Не удалось сохранить сертификаты истории");
            }
        }
        active.check();
        return result;
    }
    /**
     * Resolves the identity key for an archive author's sender grant. The message's sender and
     * grant-sender fields must both equal the Archive's author descriptor. That exact device must
     * still be found in the author's stored device roster, bound at the current time, before its
     * identity is adopted.
     */
    static IdentityKey archiveGrant(Context ctx, E2eeStore store, Archive archive, JSONObject message) throws Exception {
        archive.require(ctx, store);
        JSONObject author = archive.author;
        String userId = author.getString("user_id");
        // Eight comparisons tie the grant to the author: user id twice, device id twice, signal
        // device id twice, and identity key once. getInt throws when a signal id is absent, while
        // the optString fields just compare as "".
        if (!"sender".equals(message.optString("grant_kind"))
                || !userId.equals(message.optString("sender_user_id"))
                || !userId.equals(message.optString("grant_sender_user_id"))
                || !author.getString("device_id").equals(message.optString("sender_device_id"))
                || !author.getString("device_id").equals(message.optString("grant_sender_device_id"))
                || author.getInt("signal_device_id") != message.getInt("sender_signal_device_id")
                || author.getInt("signal_device_id") != message.getInt("grant_sender_signal_device_id")
                || !author.getString("identity_key").equals(message.optString("sender_identity_key")))
            throw new SecurityException("Ключ другого автора истории");
        JSONObject envelope = store.groupState("device-roster:" + userId);
        JSONArray devices = envelope.getJSONObject("state").getJSONArray("devices");
        // Binds the stored roster's devices at the current time before the search, so the lookup
        // runs on the bound device list.
        DeviceRoster.bindDevices(envelope.getJSONObject("state"), devices, System.currentTimeMillis());
        JSONObject target = null;
        // A match needs device id, signal device id and identity key all equal; if several entries
        // match, the last one wins.
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (author.getString("device_id").equals(d.optString("device_id"))
                    && author.getInt("signal_device_id") == d.getInt("signal_device_id")
                    && author.getString("identity_key").equals(d.optString("identity_key"))) target = d;
        }
        if (target == null) throw new SecurityException("Для старого устройства автора нужны подтверждённые ключи архива");
        store.checkRosterRoots(userId, envelope.getJSONObject("state"));
        store.adoptRosterIdentity(userId, target);
        // require is repeated after adoptRosterIdentity, so a concurrent change during adoption
        // still fails before the key is returned.
        archive.require(ctx, store);
        return new IdentityKey(Base64.getDecoder().decode(author.getString("identity_key")));
    }
    /**
     * Returns a copy of a user's device roster for a group: the current scoped roster when hash is
     * null, or the historical roster at hash. Results are cached in the passed maps, so each
     * scoped key is observed once and each "scopedKey|hash" is read once per archive() call.
     */
    private static JSONObject archiveRoster(Context ctx, E2eeStore store, String groupId, String user,
            JSONObject root, String hash, Map<String, String> watched,
            Map<String, JSONObject> histories,
            Map<String, JSONObject> scopedRosters,
            DeviceRosterClient.Active active) throws Exception {
        active.check();
        if (root == null) throw new SecurityException("Нет корня автора в подписанном составе группы");
        JSONObject envelope = store.groupState("device-roster:" + user);
        // The targets refresh runs only the first time a user is seen, and only when the stored
        // anchor is the same device as the signed root. The envelope is then re-read and its roots
        // checked.
        if (!watched.containsKey(user) && envelope.has("anchor")
                && GroupHistoryCodec.sameDevice(envelope.getJSONObject("anchor"), root)) {
            E2eeManager.targets(ctx, user); active.check();
            envelope = store.groupState("device-roster:" + user);
            store.checkRosterRoots(user, envelope.getJSONObject("state"));
        }
        // The snapshot is taken after any refresh, so the guard compares later reads against the
        // refreshed envelope.
        watched.put(user, envelope.toString());
        String scopedKey = GroupScopedRoster.key(groupId, user, root);
        if (!scopedRosters.containsKey(scopedKey))
            scopedRosters.put(scopedKey, GroupScopedRoster.observe(ctx, store, groupId, user, root, envelope,
                url -> Api.call(ctx, "GET", url, null), active, System::currentTimeMillis));
        active.check();
        JSONObject scoped = scopedRosters.get(scopedKey);
        if (hash == null) return new JSONObject(scoped.toString());
        // For example, scoped key K and hash h give the cache key "K|h", so the same user at two
        // different hashes gets two entries.
        String key = scopedKey + "|" + hash;
        if (!histories.containsKey(key))
            histories.put(key, DeviceRosterHistory.read(user, scoped.getJSONObject("anchor"),
                    scoped.getJSONObject("state"), hash,
                    url -> Api.call(ctx, "GET", url, null), active, System::currentTimeMillis));
        active.check();
        // Cached histories are returned as copies, so callers cannot alter what later lookups see.
        return new JSONObject(histories.get(key).toString());
    }

    /**
     * True only when the stored policy version is exactly 1; a missing policy yields 0 from optInt
     * and returns false.
     */
    static boolean required(E2eeStore store) {
        return store.groupState("device-roster-policy").optInt("version") == 1;
    }

    /**
     * Throws unless the member's signed root and the roster envelope's anchor have the same user
     * id, device id and identity key. The signal device id is compared after normalizing both
     * values through GroupAuthority.integer.
     */
    private static void root(JSONObject member, JSONObject envelope) throws Exception {
        JSONObject stored = member.getJSONObject("root");
        JSONObject anchor = envelope.getJSONObject("anchor");
        if (!member.getString("user_id").equals(anchor.optString("user_id")))
            throw new SecurityException("Корень другого участника группы");
        for (String field : new String[]{"device_id", "identity_key"}) {
            if (!stored.getString(field).equals(anchor.getString(field)))
                throw new SecurityException("Корень участника группы изменился. Требуется повторное подтверждение вступления");
        }
        if (GroupAuthority.integer(stored.opt("signal_device_id"))
                != GroupAuthority.integer(anchor.opt("signal_device_id")))
            throw new SecurityException("Signal ID корня участника изменился");
    }

    /**
     * Returns the verified current group state, or null when the device-roster policy is not
     * enabled. A pending authority operation is resumed first. The fetched state and any resolved
     * rosters are then committed atomically while the guard watches realm, token, the full
     * authority envelope and every contact roster read.
     */
    static JSONObject read(Context ctx, E2eeStore store, String groupId) throws Exception {
        if (!required(store)) return null;
        // A "pending" entry means an earlier publish prepared an operation without committing it;
        // publishing in "resume" mode finishes it before reading.
        if (store.groupState("group-authority:" + groupId).has("pending"))
            publish(ctx, store, groupId, "resume");
        String realm = ProfileScope.realm(ctx) + "/api/v1", token = Api.prefs(ctx).getString("token", "");
        String authorityKey = "group-authority:" + groupId;
        JSONObject localAuthority = store.groupState(authorityKey);
        JSONObject anchor = localAuthority.optJSONObject("anchor");
        if (anchor == null) throw new SecurityException("Сначала подтвердите защищённое приглашение и состав группы");
        Map<String, String> watched = new HashMap<>();
        // The authority envelope is held in a one-element array so the guard and the commit
        // callback share it and the commit can replace it.
        JSONObject[] current = {localAuthority};
        // The guard compares the whole authority envelope, not just its state, against the last
        // value this call committed or reloaded.
        DeviceRosterClient.Active active = () -> {
            if (!E2eeStore.current(ctx, store)
                    || !realm.equals(ProfileScope.realm(ctx) + "/api/v1")
                    || !token.equals(Api.prefs(ctx).getString("token", ""))
                    || !current[0].toString().equals(store.groupState(authorityKey).toString()))
                throw new SecurityException("Защищённая группа или профиль изменились");
            for (Map.Entry<String, String> item : watched.entrySet()) {
                if (!item.getValue().equals(store.groupState("device-roster:"
                        + item.getKey()).toString()))
                    throw new SecurityException("Подтверждённый состав устройств изменился");
            }
        };
        GroupRosterResolver[] holder = new GroupRosterResolver[1];
        holder[0] = new GroupRosterResolver(new GroupRosterResolver.Port() {
            @Override public void check() throws Exception { active.check(); }
            @Override public long now() { return System.currentTimeMillis(); }
            // The guard runs both before and after the network request, so a change made while the
            // response was in flight is still caught.
            @Override public JSONObject get(String url) throws Exception {
                active.check(); JSONObject response = Api.call(ctx, "GET", url, null);
                active.check(); return response;
            }
            // Returns the cached history roster for the given key from the recipient bucket, or
            // null when the bucket has none.
            @Override public JSONObject saved(String next) throws Exception {
                active.check();
                return GroupHistoryRecipient.bucket(store).getJSONObject("rosters").optJSONObject(next);
            }
            // Each contact roster read is recorded in watched, so later guard checks fail if that
            // envelope changes.
            @Override public JSONObject contact(String username) throws Exception {
                active.check();
                JSONObject item = store.groupState("device-roster:" + username);
                watched.put(username, item.toString());
                return item;
            }
            @Override public void retired(String username, JSONObject state, JSONObject oldAnchor)
                    throws Exception {
                active.check();
                store.checkRosterRoots(username, state, oldAnchor);
            }
            // Passes the port itself as both request source and clock, so scoped roster
            // observation goes through the guarded get and the same now().
            @Override public JSONObject certified(String groupId, String username, JSONObject root)
                    throws Exception {
                return GroupScopedRoster.observe(ctx, store, groupId, username, root,
                        contact(username), this, active, this);
            }
        }, groupId);
        JSONObject state = localAuthority.optJSONObject("state");
        DeviceRosterClient.Request request = url -> Api.call(ctx, "GET", url, null);
        return GroupAuthorityClient.read(realm, groupId, anchor, state, request, holder[0],
                (updated, accepted) -> {
                    active.check();
                    JSONObject merged = new JSONObject(current[0].toString()).put("state", updated);
                    Map<String, JSONObject> rosters = holder[0].records();
                    if (merged.toString().equals(current[0].toString()) && rosters.isEmpty()) return;
                    try {
                        store.atomic(active, () -> {
                            store.commitGroupAuthority(groupId, current[0], merged);
                            // current[0] moves to the merged envelope before the in-block check,
                            // so the guard expects the just-written value.
                            current[0] = merged; active.check();
                            GroupScopedRoster.unchanged(store, rosters); return null;
                        });
                    } catch (Throwable e) {
                        // On failure the holder is reloaded from the store, so later guard checks
                        // compare against what is actually stored.
                        current[0] = store.groupState(authorityKey);
                        if (e instanceof Exception) throw (Exception) e;
                        if (e instanceof Error) throw (Error) e;
                        throw new IllegalStateException("Не удалось сохранить сертификаты группы");
                    }
                    active.check();
                }, active, System::currentTimeMillis);
    }

    /**
     * Publishes a signed authority operation for the local owner in the given mode. The operation
     * is first stored as "pending" with its new anchor through prepareGroupAuthority. It is
     * committed only when the returned request matches that pending record exactly, and the commit
     * removes "pending".
     */
    static JSONObject publish(Context ctx, E2eeStore store, String groupId, String mode) throws Exception {
        if (!required(store)) throw new SecurityException("Сначала подтвердите подписанный состав устройств");
        // The owner's device targets are refreshed before the owner roster is read and its roots
        // checked.
        E2eeManager.targets(ctx, store.owner());
        String realm = ProfileScope.realm(ctx) + "/api/v1", token = Api.prefs(ctx).getString("token", "");
        JSONObject[] current = new JSONObject[1];
        String authorityKey = "group-authority:" + groupId;
        JSONObject roster = store.groupState("device-roster:" + store.owner());
        JSONObject creation = store.groupState("group-creation:" + groupId).optJSONObject("creation");
        store.checkRosterRoots(store.owner(), roster.getJSONObject("state"));
        current[0] = store.groupState(authorityKey);
        // The guard requires local sending authority, the same store profile, realm and token, and
        // an authority envelope equal to the one last prepared or committed here.
        DeviceRosterClient.Active active = () -> {
            store.requireLocalSendingAuthority();
            if (!E2eeStore.current(ctx, store)
                    || !realm.equals(ProfileScope.realm(ctx) + "/api/v1")
                    || !token.equals(Api.prefs(ctx).getString("token", ""))
                    || !current[0].toString().equals(store.groupState(authorityKey).toString()))
                throw new SecurityException("Группа или профиль изменились");
        };
        // Descriptor of this device, with its public identity key in Base64, passed to the
        // publisher as the signer.
        JSONObject self = Api.obj("device_id", store.deviceId(), "signal_device_id", store.signalDeviceId(),
                "identity_key", Base64.getEncoder().encodeToString(
                store.getIdentityKeyPair().getPublicKey().serialize()));
        return GroupAuthorityPublisher.publish(realm, store.owner(), groupId, self, roster, creation,
                current[0], mode, (url, body) -> Api.call(ctx, "POST", url, body),
                input -> Base64.getEncoder().encodeToString(store.getIdentityKeyPair().getPrivateKey()
                        .calculateSignature(input.getBytes(StandardCharsets.UTF_8))),
                (operation, request) -> { active.check();
                    JSONObject pending = new JSONObject(current[0].toString())
                            .put("anchor", operation.getJSONObject("anchor"))
                            .put("pending", operation); store.prepareGroupAuthority(groupId, current[0], pending);
                    current[0] = pending; active.check(); },
                (updated, request, anchor) -> { active.check();
                    if (!current[0].getJSONObject("pending").toString().equals(request.toString()))
                        throw new SecurityException("Подписанная операция изменилась");
                    JSONObject committed = new JSONObject(current[0].toString()).put("state", updated);
                    committed.remove("pending"); store.commitGroupAuthority(groupId, current[0], committed);
                    current[0] = committed; active.check(); },
                active, System::currentTimeMillis);
    }
    /**
     * Throws unless the store is current, the group's realm and authority hash match the stored
     * state, the group has not expired, the store holds local sending authority, and the owner is
     * still a member. A null group is accepted without any check.
     */
    static void current(Context ctx, E2eeStore store, JSONObject group) throws Exception {
        if (group == null) return;
        // Expiry is strict: an expires_at equal to the current millisecond already fails.
        if (!E2eeStore.current(ctx, store) || !group.getString("realm")
                .equals(ProfileScope.realm(ctx) + "/api/v1") || group.getLong("expires_at") <= System.currentTimeMillis()
                || !group.getString("hash").equals(store.groupState("group-authority:"
                + group.getString("group_id")).getJSONObject("state").getString("hash")))
            throw new SecurityException("Профиль или разрешение группы изменились");
        store.requireLocalSendingAuthority();
        JSONArray members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (store.owner().equals(members.getJSONObject(i).getString("user_id"))) return;
        }
        throw new SecurityException("Вы больше не участник подписанного состава группы");
    }

    /**
     * Verifies the live audience for a group send. For each member, in order, it reads and watches
     * the contact roster, observes the scoped roster under a guard, and checks roster roots. It
     * then passes the rosters keyed by user to GroupScopedAudience.verify together with this
     * device's descriptor.
     */
    static GroupScopedAudience.Result liveAudience(Context ctx, E2eeStore store, JSONObject group,
            JSONArray devices, DeviceRosterClient.Active active) throws Exception {
        current(ctx, store, group);
        String groupId = group.getString("group_id");
        String realm = ProfileScope.realm(ctx);
        String token = Api.prefs(ctx).getString("token", "");
        String authority = store.groupState("group-authority:" + groupId).getJSONObject("state").toString();
        // LinkedHashMap keeps insertion order, so the maps follow the group's member order.
        Map<String, String> watched = new LinkedHashMap<>();
        Map<String, JSONObject> exact = new LinkedHashMap<>();
        Map<String, JSONObject> scoped = new LinkedHashMap<>();
        // Wraps the caller's guard with checks on profile, token, the authority state string,
        // group currency and every watched roster.
        DeviceRosterClient.Active guarded = () -> {
            active.check();
            if (!E2eeStore.current(ctx, store) || !realm.equals(ProfileScope.realm(ctx))
                    || !token.equals(Api.prefs(ctx).getString("token", ""))
                    || !authority.equals(store.groupState("group-authority:"
                        + groupId).getJSONObject("state").toString()))
                throw new SecurityException("Состав группы изменился во время получения ключей");
            current(ctx, store, group);
            for (Map.Entry<String, String> item : watched.entrySet()) {
                if (!item.getValue().equals(store.groupState("device-roster:"
                        + item.getKey()).toString()))
                    throw new SecurityException("Личный сертификат изменился во время проверки");
            }
        };
        JSONArray members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            guarded.check();
            JSONObject member = members.getJSONObject(i);
            JSONObject root = member.getJSONObject("root");
            String username = member.getString("user_id");
            JSONObject contact = store.groupState("device-roster:" + username);
            watched.put(username, contact.toString());
            // Only the owner's own root is checked locally against the stored roster anchor before
            // observation.
            if (username.equals(store.owner())) root(member, contact);
            JSONObject certified = GroupScopedRoster.observe(ctx, store, groupId, username, root, contact,
                    url -> Api.call(ctx, "GET", url, null), guarded, System::currentTimeMillis);
            store.checkRosterRoots(username, certified.getJSONObject("state"), certified.getJSONObject("anchor"));
            scoped.put(GroupScopedRoster.key(groupId, username, root), new JSONObject(certified.toString()));
            exact.put(username, new JSONObject(certified.toString()));
        }
        guarded.check();
        // unchanged runs both before and after the audience verification, with guard checks around
        // it, so a roster change during verification is caught.
        GroupScopedRoster.unchanged(store, scoped);
        GroupScopedAudience.Result result = GroupScopedAudience.verify(group, devices, exact, Api.obj(
                "user_id", store.owner(), "device_id", store.deviceId(),
                "signal_device_id", store.signalDeviceId(),
                "identity_key", Base64.getEncoder().encodeToString(
                        store.getIdentityKeyPair().getPublicKey().serialize())),
                System.currentTimeMillis());
        guarded.check(); GroupScopedRoster.unchanged(store, scoped); return result;
    }

    /**
     * Refreshes a member's device targets, checks the stored roster's anchor against the member's
     * signed root and its roots, then binds the given devices to that roster at the current time.
     */
    private static void devices(Context ctx, E2eeStore store, JSONObject member, JSONArray devices) throws Exception {
        String username = member.getString("user_id");
        E2eeManager.targets(ctx, username);
        JSONObject log = store.groupState("device-roster:" + username);
        root(member, log);
        store.checkRosterRoots(username, log.getJSONObject("state"));
        DeviceRoster.bindDevices(log.getJSONObject("state"), devices, System.currentTimeMillis());
    }

    /**
     * Returns the verified group after binding each member's listed devices to that member's
     * roster, or null when the policy is off. GroupAuthorityClient.recipients runs both before and
     * after binding, so the device list is checked against the group twice.
     */
    static JSONObject recipients(Context ctx, E2eeStore store, String groupId,
            JSONArray devices) throws Exception {
        JSONObject group = read(ctx, store, groupId);
        if (group == null) return null;
        current(ctx, store, group);
        GroupAuthorityClient.recipients(group, devices, System.currentTimeMillis());
        JSONArray members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            JSONArray selected = new JSONArray();
            // Devices are grouped by user_id per member; a member with no listed devices is still
            // passed an empty array.
            for (int j = 0; j < devices.length(); j++) {
                JSONObject d = devices.getJSONObject(j);
                if (member.getString("user_id").equals(d.getString("user_id"))) selected.put(d);
            }
            devices(ctx, store, member, selected);
        }
        GroupAuthorityClient.recipients(group, devices, System.currentTimeMillis());
        return group;
    }

    /**
     * Returns the group when the local user may grant history to username. Both users must be
     * members, the local role must be owner or moderator, the group must be open, and the
     * recipient's devices must bind to the recipient's roster.
     */
    static JSONObject admission(Context ctx, E2eeStore store, String groupId, String username,
            JSONArray devices) throws Exception {
        JSONObject group = read(ctx, store, groupId);
        if (group == null) return null;
        JSONArray members = group.getJSONArray("members");
        JSONObject recipient = null, self = null;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (username.equals(member.getString("user_id"))) recipient = member;
            if (store.owner().equals(member.getString("user_id"))) self = member;
        }
        if (recipient == null || self == null || !Arrays.asList("owner", "moderator")
                .contains(self.getString("role")) || !"open".equals(group.getString("status")))
            throw new SecurityException("Нет подписанного разрешения выдать историю этому участнику");
        devices(ctx, store, recipient, devices);
        // Expiry is checked after device binding, so the time spent refreshing targets counts
        // against the group's validity.
        if (group.getLong("expires_at") <= System.currentTimeMillis())
            throw new SecurityException("Срок состава истёк");
        return group;
    }

    static JSONObject membership(Context ctx, E2eeStore store, String groupId) throws Exception {
        JSONObject group = read(ctx, store, groupId);
        if (group != null) current(ctx, store, group);
        return group;
    }

    /**
     * Resolves the identity key for a sender grant by checking the claimed device against the
     * sender's scoped roster in this group. The rules are an open group, kind "sender", a signal
     * device id from 1 to 127, and sender fields that match the grant-sender fields.
     */
    static IdentityKey scopedGrant(Context ctx, E2eeStore store, JSONObject group,
            JSONObject message, DeviceRosterClient.Active active) throws Exception {
        current(ctx, store, group);
        if (!"open".equals(group.optString("status")) || !"sender".equals(message.optString("grant_kind")))
            throw new SecurityException("Нет разрешения на групповой ключ");
        String user = message.getString("grant_sender_user_id");
        String device = message.getString("grant_sender_device_id");
        String identity = message.getString("sender_identity_key");
        String groupId = group.getString("group_id");
        // A missing grant signal id is passed through GroupAuthority.integer and must still land
        // in 1..127 to pass.
        long signal = GroupAuthority.integer(message.opt("grant_sender_signal_device_id"));
        if (signal < 1 || signal > 127 || !user.equals(message.optString("sender_user_id"))
                || !device.equals(message.optString("sender_device_id"))
                || signal != GroupAuthority.integer(message.opt("sender_signal_device_id")))
            throw new SecurityException("Не подтверждён автор ключа группы");
        JSONArray members = group.getJSONArray("members");
        JSONObject root = null;
        for (int i = 0; i < members.length(); i++) {
            JSONObject item = members.getJSONObject(i);
            if (user.equals(item.getString("user_id"))) root = item.getJSONObject("root");
        }
        if (root == null) throw new SecurityException("Автор больше не участник группы");
        // The root is copied, so the scoped observation and authorization work on a value the
        // group object cannot change.
        JSONObject copy = new JSONObject(root.toString()), target = Api.obj(
                "user_id", user, "device_id", device, "signal_device_id", signal,
                "identity_key", identity);
        String realm = ProfileScope.realm(ctx), token = Api.prefs(ctx).getString("token", "");
        String authority = store.groupState("group-authority:" + groupId).getJSONObject("state").toString();
        JSONObject roster = store.groupState("device-roster:" + user);
        String rosterJson = roster.toString();
        // Beyond the usual profile and authority checks, the guard also requires the sender's
        // roster envelope to stay exactly as it was first read.
        DeviceRosterClient.Active guarded = () -> { active.check();
            if (!E2eeStore.current(ctx, store) || !realm.equals(ProfileScope.realm(ctx))
                    || !token.equals(Api.prefs(ctx).getString("token", ""))
                    || !authority.equals(store.groupState("group-authority:" + groupId)
                        .getJSONObject("state").toString())
                    || !rosterJson.equals(store.groupState("device-roster:" + user).toString()))
                throw new SecurityException("Сертификат автора группы изменился");
            current(ctx, store, group); };
        guarded.check();
        JSONObject scoped = GroupScopedRoster.observe(ctx, store, groupId, user, copy, roster,
                url -> Api.call(ctx, "GET", url, null), guarded, System::currentTimeMillis);
        guarded.check();
        store.checkRosterRoots(user, scoped.getJSONObject("state"), scoped.getJSONObject("anchor"));
        // authorizeCurrent checks the target device against the scoped roster and root at the
        // current time before the key is returned.
        DeviceRosterHistory.authorizeCurrent(scoped, target, copy, System.currentTimeMillis());
        GroupScopedRoster.unchanged(store, Collections.singletonMap(GroupScopedRoster.key(
                groupId, user, copy), scoped)); guarded.check();
        // The returned key comes from the message's sender_identity_key, which authorizeCurrent
        // has just checked against the roster.
        return new IdentityKey(Base64.getDecoder().decode(identity));
    }

    /**
     * Resolves the identity key for a "sender" or "archive" grant from a member. Archive grants
     * also require the granting member to be an owner or moderator. The device is looked up in a
     * freshly refreshed target list and its identity is adopted into the store.
     */
    static IdentityKey grant(Context ctx, E2eeStore store, JSONObject group, JSONObject message) throws Exception {
        current(ctx, store, group);
        String user = message.getString("grant_sender_user_id"), kind = message.getString("grant_kind");
        JSONArray members = group.getJSONArray("members");
        JSONObject sender = null;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (user.equals(member.getString("user_id"))) sender = member;
        }
        // && binds tighter than ||, so the role test applies only when kind is "archive".
        if (sender == null || !"open".equals(group.getString("status")) || !Arrays.asList("sender", "archive")
                .contains(kind) || "archive".equals(kind)
                && !Arrays.asList("owner", "moderator").contains(sender.getString("role")))
            throw new SecurityException("Нет подписанного разрешения передать ключи этой группы");
        // For "sender" grants the grant sender must be the same user, device and signal id as the
        // message sender.
        if ("sender".equals(kind) && (!user.equals(message.getString("sender_user_id"))
                || !message.getString("grant_sender_device_id").equals(message.getString("sender_device_id"))
                || message.getInt("grant_sender_signal_device_id") != message.getInt("sender_signal_device_id")))
            throw new SecurityException("Ключ отправителя выдан другим участником");
        JSONArray devices = E2eeManager.targets(ctx, user);
        JSONObject roster = store.groupState("device-roster:" + user);
        root(sender, roster);
        JSONObject device = null;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (message.getString("grant_sender_device_id").equals(d.getString("device_id"))
                    && message.getInt("grant_sender_signal_device_id") == d.getInt("signal_device_id")) device = d;
        }
        // The identity key is compared with the message only for "sender" grants; for "archive"
        // the device found by id and signal id is used as is.
        if (device == null || "sender".equals(kind) && !device.getString("identity_key")
                .equals(message.getString("sender_identity_key")))
            throw new SecurityException("Устройство выдачи ключей не подтверждено");
        store.checkRosterRoots(user, roster.getJSONObject("state"));
        store.adoptRosterIdentity(user, device);
        current(ctx, store, group);
        // current is re-run after adopting the identity, and the key comes from the matched roster
        // device rather than from the message.
        return new IdentityKey(Base64.getDecoder().decode(device.getString("identity_key")));
    }

}
