/*
 * Receives group message history offered through a signed group invitation and turns it into a
 * local group admission. The constructor checks the stored invitation and consent, and builds an
 * Active guard that fails whenever the realm, session token, invitation record, group authority or
 * any roster snapshot consulted so far changes. receive fetches manifest and pages, stage decrypts
 * each page through a Signal session with the manager and checks every message key against its
 * archived envelope, and acknowledge signs and posts the acknowledgement. Progress lives in one
 * record per invitation inside the SLOT bucket and moves through the phases accepted, receiving,
 * ready, ack-ready and acknowledged. finish and activate verify the final admission proof and swap
 * bucket and group authority together, with Checked and FinalChecked letting the store confirm it
 * writes exactly the verified strings.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

final class GroupHistoryRecipient {
	// Слот хранилища с записями принимаемой истории.
	static final String SLOT = "group-history-recipient-v1";

	private final Context context;
	private final E2eeStore store;
	private final Request request;
	private final DeviceRosterClient.Clock clock;
	private final DeviceRosterClient.Active active;
	/**
	 * True only for instances built by finish; it allows records that hold an ack a seven-day
	 * grace past invitation expiry and makes consent be checked at the manifest's issue time.
	 */
	private final boolean finalMode;
	private final String realm;
	private final String group;
	private final JSONObject local;
	/**
	 * Deep copies taken at construction; every persisted record must carry string-identical
	 * copies, which fresh enforces.
	 */
	private final JSONObject invitation, consent;
	private final GroupHistoryCodec.Options options;
	/**
	 * Whole stored invitation state as read at construction; active fails if the stored state
	 * later differs by even one character.
	 */
	private final JSONObject source;
	// Снимок group-authority, сверяемый при каждой проверке активности.
	private String groupSnapshot;
	/**
	 * Invitation id, also the key of this recipient's record under "records" in the bucket.
	 */
	private final String nonce;
	// Корни ростеров участников группы по user_id.
	private final Map<String, JSONObject> roots = new HashMap<>();
	/**
	 * User id to roster snapshot string; entries are added whenever a roster is consulted, and
	 * active fails if any stored roster differs from its entry.
	 */
	private final Map<String, String> watched = new HashMap<>();
	/**
	 * Starts at Long.MAX_VALUE so the time test in active cannot fail until activate narrows it to
	 * the proof's expiry.
	 */
	private long finalExpires = Long.MAX_VALUE;
	/**
	 * Cache of observed scoped rosters keyed by GroupScopedRoster.key, so each roster is observed
	 * at most once per instance.
	 */
	private final Map<String, JSONObject> certificates = new HashMap<>();
	/**
	 * Holds the same entries as certificates; these are copied into the bucket's "rosters" on
	 * every write.
	 */
	private final Map<String, JSONObject> scoped = new HashMap<>();
	/**
	 * Authority checkpoint fetched at construction; its hash must equal the previous state hash
	 * from options.
	 */
	private final JSONObject checkpoint;

	private static JSONObject copy(JSONObject value) throws Exception { return GroupHistoryCodec.copy(value); }

	private static SecurityException bad() { return GroupHistoryCodec.bad(); }

	/**
	 * Signs the UTF-8 bytes of text with this device's identity private key and returns the
	 * signature in Base64; used for the history acknowledgement.
	 */
	private static String sign(E2eeStore store, String text) throws Exception {
		return Base64.getEncoder().encodeToString(store.getIdentityKeyPair().getPrivateKey()
			.calculateSignature(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Every check here must pass before the instance exists, and the order matters: active is
	 * checked before network work, and roster snapshots are recorded in watched before they are
	 * used, so later changes trip the guard.
	 */
	private GroupHistoryRecipient(Context activity, E2eeStore storage, String invitationId,
			Request network, DeviceRosterClient.Clock time, DeviceRosterClient.Active guard,
			boolean done) throws Exception {
		context = activity;
		store = storage;
		nonce = invitationId;
		request = network;
		clock = time;
		finalMode = done;
		// The realm includes the API suffix, so the same string can be compared with the
		// invitation's realm and with the bucket's realm.
		realm = ProfileScope.realm(activity) + "/api/v1";
		// The id must be a lowercase version-4 UUID, since it is later used as a storage key and
		// in request paths.
		if (!invitationId.matches(
				"[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
				|| !GroupTrust.required(storage)) throw bad();
		source = storage.groupState("group-invitation:" + invitationId);
		if (!"signed".equals(source.optString("stage")))
			throw new SecurityException("Сначала подтвердите приглашение на этом устройстве");
		invitation = copy(source.getJSONObject("invitation"));
		consent = copy(source.getJSONObject("consent"));
		group = invitation.getString("group_id");
		// This device's identity descriptor; it must equal the consent signer here and the
		// manifest recipient in manifest.
		local = Api.obj("user_id", store.owner(), "device_id", store.deviceId(),
				"signal_device_id", store.signalDeviceId(), "identity_key",
				Base64.getEncoder().encodeToString(store.getIdentityKeyPair()
					.getPublicKey().serialize()));
		// Session token captured now; active fails once the stored token no longer matches.
		String session = Api.prefs(activity).getString("token", "");
		String signer = invitation.getJSONObject("document").getJSONObject("signer")
			.getString("user_id");
		// Only FinalChecked.rebind replaces this snapshot, after activation has written the new
		// authority.
		groupSnapshot = store.groupState("group-authority:" + group).toString();
		// Combines the caller's guard with local checks, and every mismatch throws the generic
		// security exception. Each step below calls it again after any work that could change the
		// store.
		active = () -> {
			guard.check();
			if (clock.now() >= finalExpires || !E2eeStore.current(context, store)
					|| !realm.equals(ProfileScope.realm(context) + "/api/v1")
					|| !session.equals(Api.prefs(context).getString("token", ""))
					|| !source.toString().equals(store.groupState("group-invitation:"
						+ invitationId).toString())
					|| !groupSnapshot.equals(store.groupState("group-authority:"
						+ group).toString())) throw bad();
			store.requireLocalSendingAuthority();
			for (Map.Entry<String, String> entry : watched.entrySet())
				if (!entry.getValue().equals(store.groupState(
						"device-roster:" + entry.getKey()).toString())) throw bad();
		};
		active.check();
		// The invitation must target this realm and user, consent must be signed by this device,
		// the document must be version 2, and the signer's roster must already be anchored
		// locally.
		if (!realm.equals(invitation.optString("realm"))
				|| !store.owner().equals(invitation.optString("target_user_id"))
				|| !GroupHistoryCodec.sameSigner(local, consent.getJSONObject("signer"))
				|| invitation.getJSONObject("document").getInt("version") != 2
				|| !store.groupState("device-roster:" + signer).has("anchor"))
			throw bad();
		// Run for the owner and the signer before their roster snapshots are read; active is
		// rechecked right after.
		E2eeManager.targets(activity, store.owner());
		E2eeManager.targets(activity, signer);
		active.check();
		JSONObject authorSnapshot = store.groupState("device-roster:" + store.owner());
		JSONObject signerSnapshot = store.groupState("device-roster:" + signer);
		// Recorded so that any later change to either roster makes active fail.
		watched.put(store.owner(), authorSnapshot.toString());
		watched.put(signer, signerSnapshot.toString());
		// Each certificate reads roster history up to the exact hash recorded in the invitation or
		// in the consent.
		JSONObject signerAuthor = certificate(signerSnapshot,
			invitation.getJSONObject("manager").getString("signer_roster_hash"));
		JSONObject currentAuthor = certificate(authorSnapshot,
			consent.getString("roster_hash"));
		String root = realm;
		options = new GroupHistoryCodec.Options(invitation, consent,
			invitation.getJSONObject("checkpoint"), invitation.getJSONObject("anchor"),
			signerAuthor, currentAuthor, signerSnapshot, authorSnapshot, root, active, clock);
		// In final mode, verifyConsent is given the manifest's issued_at as the current time
		// instead of the wall clock; a record without an ack is rejected first.
		DeviceRosterClient.Clock consentClock = clock;
		if (finalMode) {
			JSONObject ready = bucket(store).getJSONObject("records")
				.getJSONObject(invitationId);
			if (!ready.has("ack")) throw bad();
			long signed = ready.getJSONObject("manifest").getJSONObject("document")
				.getLong("issued_at");
			consentClock = () -> signed;
		}
		GroupInvitation.verifyConsent(invitation, consent, options.previous, options.anchor,
			signerAuthor, currentAuthor, root, active, consentClock);
		active.check();
		// If this device already holds an anchored authority for the group, it must be the
		// invitation's anchor at the same previous state hash.
		JSONObject opened = store.groupState("group-authority:" + group);
		if (opened.has("anchor") && (!opened.getJSONObject("anchor").toString()
				.equals(options.anchor.toString()) || !opened.getJSONObject("state")
				.getString("hash").equals(options.previous.getString("hash"))))
			throw bad();
		// Member roots are seeded from the previous state; the anchor owner is written last, so it
		// overrides a member entry with the same user id.
		JSONArray members = options.previous.getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			roots.put(members.getJSONObject(i).getString("user_id"),
				members.getJSONObject(i).getJSONObject("root"));
		roots.put(options.anchor.getJSONObject("owner").getString("user_id"),
			options.anchor.getJSONObject("owner"));
		// groupSigner resolves signer rosters for the checkpoint history, adding member roots as
		// later anchors are seen.
		checkpoint = GroupAuthorityHistory.checkpoint(root,
			group, options.anchor, options.previous, network, this::groupSigner,
			active, clock);
		active.check();
		if (!checkpoint.getString("hash").equals(options.previous.getString("hash")))
			throw bad();
	}

	/**
	 * Non-final instance used for status, receive, stage, announce and acknowledge.
	 */
	static GroupHistoryRecipient open(Context context, String invitationId,
			Request request, DeviceRosterClient.Clock clock,
			DeviceRosterClient.Active active) throws Exception {
		return new GroupHistoryRecipient(context, E2eeStore.open(context), invitationId,
			request, clock, active, false);
	}

	// Возвращает уже завершённый результат или активирует подтверждённую историю.
	static JSONObject finish(Context context, String invitation, Request network,
			DeviceRosterClient.Clock time, DeviceRosterClient.Active guard) throws Exception {
		// A stored completion is returned before any network call, so repeating finish after
		// success does not post the acknowledgement again.
		E2eeStore store = E2eeStore.open(context);
		guard.check();
		JSONObject finished = completed(store, invitation);
		if (finished != null) return finished;
		return new GroupHistoryRecipient(context, store, invitation, network, time,
			guard, true).activate();
	}

	/**
	 * Records a signed manifest announced by the manager. The signer's e2ee_device_id is matched
	 * against the manifest's manager device_id. After completion it only confirms that the stored
	 * admission binds this preparation id and acknowledgement digest.
	 */
	static JSONObject announce(Context context, JSONObject signed, JSONObject signer,
			Request request, DeviceRosterClient.Clock clock,
			DeviceRosterClient.Active active) throws Exception {
		active.check();
		JSONObject accepted = copy(signed);
		// The signed object must contain exactly the document and signature keys.
		GroupHistoryCodec.exact(accepted, "document", "signature");
		JSONObject document = GroupHistoryProof.document(accepted.getJSONObject("document"));
		if (!GroupHistoryCodec.sameSigner(document.getJSONObject("manager"),
				Api.obj("user_id", signer.getString("user_id"),
					"device_id", signer.getString("e2ee_device_id"),
					"signal_device_id", signer.getInt("signal_device_id"),
					"identity_key", signer.getString("identity_key"))))
			throw bad();
		String nonce = document.getString("invitation_id");
		E2eeStore local = E2eeStore.open(context);
		local.requireLocalSendingAuthority();
		JSONObject finished = completed(local, nonce);
		if (finished != null) {
			JSONObject bound = local.groupState("group-authority:"
				+ document.getString("group_id")).getJSONObject("admission");
			if (!document.getString("id").equals(bound.getString("preparation_id"))
					|| !GroupHistoryProof.digest(GroupHistoryProof.ackText(accepted))
						.equals(bound.getString("manifest_hash")))
				throw bad();
			active.check();
			return finished;
		}
		GroupHistoryRecipient transfer = new GroupHistoryRecipient(context, local, nonce,
			request, clock, active, false);
		JSONObject state = transfer.read();
		JSONObject manifest = transfer.manifest(state, accepted);
		// manifest has already proved any stored announcement equals this one, so a repeated
		// announcement returns without writing.
		if (state.has("announcement")) return transfer.summary(state);
		return transfer.transaction(() -> {
			JSONObject next = copy(state).put("announcement", manifest);
			transfer.put(state, next);
			return transfer.summary(next);
		});
	}

	/**
	 * Returns null when there is no invitation, no admission, an admission version other than 1,
	 * or an admission for another invitation. An admission recorded for a different device
	 * identity throws instead.
	 */
	static JSONObject completed(E2eeStore store, String invitation) throws Exception {
		JSONObject source = store.groupState("group-invitation:" + invitation)
			.optJSONObject("invitation");
		if (source == null) return null;
		JSONObject authority = store.groupState("group-authority:"
			+ source.getString("group_id"));
		JSONObject admission = authority.optJSONObject("admission");
		if (admission == null || admission.optInt("version") != 1
				|| !invitation.equals(admission.optString("invitation_id"))) return null;
		JSONObject local = admission.getJSONObject("local");
		if (!store.owner().equals(local.getString("user_id"))
				|| !store.deviceId().equals(local.getString("device_id"))
				|| store.signalDeviceId() != local.getInt("signal_device_id")
				|| !Base64.getEncoder().encodeToString(store.getIdentityKeyPair()
					.getPublicKey().serialize()).equals(local.getString("identity_key")))
			throw bad();
		return GroupAdmissionFinal.result(authority.getJSONObject("state"), invitation);
	}

	static GroupHistoryRecipient open(Context context, String invitation) throws Exception {
		// Default wiring: requests go through Api.call, time is the wall clock, and the extra
		// guard does nothing.
		return open(context, invitation, new Request() {
			@Override public JSONObject get(String path) throws Exception {
				return Api.call(context, "GET", path, null);
			}
			@Override public JSONObject post(String path, JSONObject value) throws Exception {
				return Api.call(context, "POST", path, value);
			}
		}, System::currentTimeMillis, () -> {});
	}

	/**
	 * Reads the roster history of the snapshot's anchored user up to the expected hash.
	 */
	private JSONObject certificate(JSONObject snapshot, String expected) throws Exception {
		return DeviceRosterHistory.read(snapshot.getJSONObject("anchor")
				.getString("user_id"), snapshot.getJSONObject("anchor"),
			snapshot.getJSONObject("state"), expected,
			request, active, clock);
	}

	/**
	 * The first lookup of a key snapshots the owner's roster into watched before observing it. A
	 * null expectedCertificate returns the observed record itself, not a certificate read from it.
	 */
	private JSONObject recordFor(String owner, JSONObject root, String expectedCertificate)
			throws Exception {
		active.check();
		if (root == null) throw bad();
		String key = GroupScopedRoster.key(group, owner, root);
		JSONObject value = certificates.get(key);
		if (value == null) {
			JSONObject snapshot = store.groupState("device-roster:" + owner);
			watched.put(owner, snapshot.toString());
			value = GroupScopedRoster.observe(context, store, group, owner, root,
				snapshot, request, active, clock);
			certificates.put(key, value);
			scoped.put(key, value);
		}
		active.check();
		return expectedCertificate == null ? value
			: certificate(value, expectedCertificate);
	}

	/**
	 * Each anchor passed in updates roots, so later anchors overwrite earlier roots for the same
	 * user before the reference is authorized.
	 */
	private JSONObject groupSigner(JSONObject reference, JSONObject anchor,
			JSONObject hashes) throws Exception {
		JSONArray members = anchor.getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			roots.put(members.getJSONObject(i).getString("user_id"),
				members.getJSONObject(i).getJSONObject("root"));
		return DeviceRosterHistory.authorize(recordFor(reference.getString("user_id"),
				roots.get(reference.getString("user_id")),
				hashes == null ? null : hashes.optString("signer_roster_hash", null)),
			reference, anchor);
	}

	/**
	 * Signer lookups for final evidence. The four-argument form uses the root it is given instead
	 * of the roots map, and current also has the store check the roster's state and anchor.
	 */
	private GroupAuthority.SignerRoster liveSigners() {
		return new GroupAuthority.SignerRoster() {
			@Override public JSONObject get(JSONObject reference, JSONObject anchor,
					JSONObject hashes) throws Exception {
				return groupSigner(reference, anchor, hashes);
			}
			@Override public JSONObject get(JSONObject reference, JSONObject anchor,
					JSONObject hashes, JSONObject root) throws Exception {
				return DeviceRosterHistory.authorize(recordFor(
						reference.getString("user_id"), root,
						hashes == null ? null : hashes.optString(
							"signer_roster_hash", null)), reference, anchor);
			}
			@Override public JSONObject current(JSONObject reference,
					JSONObject root) throws Exception {
				JSONObject value = recordFor(reference.getString("user_id"), root, null);
				store.checkRosterRoots(reference.getString("user_id"),
					value.getJSONObject("state"), value.getJSONObject("anchor"));
				return value;
			}
		};
	}

	/**
	 * Reads the group authority at the descriptor's authority_hash, starting from the checkpoint.
	 * If the author appears more than once the last entry wins, and an author who is not a member
	 * is rejected. Returns the group anchor and the author's roster certificate at roster_hash.
	 */
	private JSONObject evidence(JSONObject descriptor) throws Exception {
		JSONObject anchor = GroupAuthorityHistory.read(realm, group,
			options.anchor, checkpoint, descriptor.getString("authority_hash"),
			request, this::groupSigner, active, clock);
		JSONArray members = anchor.getJSONArray("members");
		String owner = descriptor.getJSONObject("author").getString("user_id");
		JSONObject root = null;
		for (int i = 0; i < members.length(); i++)
			if (owner.equals(members.getJSONObject(i).getString("user_id")))
				root = members.getJSONObject(i);
		if (root == null) throw bad();
		return Api.obj("group", anchor, "roster", recordFor(owner,
			root.getJSONObject("root"), descriptor.getString("roster_hash")));
	}

	/**
	 * An empty slot yields a new bucket bound to this device and realm; either way the result is
	 * validated, and nothing is written here.
	 */
	static JSONObject bucket(E2eeStore store) throws Exception {
		JSONObject value = store.groupState(SLOT);
		if (value.length() == 0) value = Api.obj("version", 1,
			"realm", store.profileRealm() + "/api/v1", "user", store.owner(),
			"device", store.deviceId(), "signal_device_id", store.signalDeviceId(),
			"identity_key", Base64.getEncoder().encodeToString(store.getIdentityKeyPair()
				.getPublicKey().serialize()), "records", new JSONObject(),
			"rosters", new JSONObject());
		validateBucket(store, value);
		return value;
	}

	// Проверяет привязку слота к устройству и его лимиты.
	static void validateBucket(E2eeStore store, JSONObject bucket) throws Exception {
		// The bucket must have exactly these keys, and its version and device binding must match
		// the open store.
		GroupHistoryCodec.exact(bucket, "version", "realm", "user", "device",
			"signal_device_id", "identity_key", "records", "rosters");
		if (GroupAuthority.integer(bucket.opt("version")) != 1
				|| !store.owner().equals(bucket.optString("user"))
				|| !store.deviceId().equals(bucket.optString("device"))
				|| store.signalDeviceId() != GroupAuthority.integer(bucket.opt("signal_device_id"))
				|| !Base64.getEncoder().encodeToString(store.getIdentityKeyPair()
					.getPublicKey().serialize()).equals(bucket.optString("identity_key"))
				|| !store.profileRealm().concat("/api/v1").equals(bucket.optString("realm"))
				|| bucket.getJSONObject("records").length() > 32
				|| bucket.getJSONObject("rosters").length() > 4096
				|| bucket.toString().getBytes(StandardCharsets.UTF_8).length > 33_554_432)
			throw bad();
	}

	private JSONObject read() throws Exception {
		active.check();
		// With no stored record, a new one starts in phase accepted with an empty cursor, pages
		// and secrets. A copy is returned, so callers can edit it without touching what fresh
		// checked.
		JSONObject value = bucket(store).getJSONObject("records").optJSONObject(nonce);
		if (value == null) value = Api.obj("version", 1, "phase", "accepted",
			"invitation", invitation, "consent", consent, "cursor", Api.obj("index", 0,
				"messages", 0, "hash", GroupHistoryCodec.ZERO, "last_message_id", ""),
			"pages", new JSONArray(), "secrets", new JSONObject());
		fresh(value);
		return copy(value);
	}

	// Проверяет версию, фазу, привязку к приглашению и срок действия записи.
	private void fresh(JSONObject value) throws Exception {
		active.check();
		if (value.optInt("version") != 1 || !java.util.Arrays.asList("accepted", "receiving",
				"ready", "ack-ready", "acknowledged").contains(value.optString("phase"))
				|| !value.getJSONObject("invitation").toString().equals(invitation.toString())
				|| !value.getJSONObject("consent").toString().equals(consent.toString())
				|| invitation.getLong("expires_at") + (finalMode && value.has("ack")
					? 604_800_000L : 0L) <= clock.now()
				|| invitation.getLong("issued_at") > clock.now()
					+ 120_000L) throw bad();
	}

	/**
	 * total stays null until a manifest is stored; preparation_id prefers the announcement over
	 * the manifest.
	 */
	private JSONObject summary(JSONObject value) throws Exception {
		return Api.obj("invitation_id", nonce, "phase", value.getString("phase"),
			"received", value.getJSONObject("cursor").getLong("messages"),
			"total", value.has("manifest") ? value.getJSONObject("manifest")
				.getJSONObject("document").getLong("message_count") : JSONObject.NULL,
			"next_page", value.getJSONObject("cursor").getLong("index"),
			"preparation_id", value.has("announcement")
				? value.getJSONObject("announcement").getJSONObject("document")
					.getString("id")
				: !value.has("manifest") ? JSONObject.NULL
				: value.getJSONObject("manifest").getJSONObject("document")
					.getString("id"));
	}

	synchronized JSONObject status() throws Exception {
		return summary(read());
	}

	/**
	 * Order: check completion, post the stored ack, fetch authority evidence, verify the final
	 * proof, then commit. fresh runs between network steps so an expired or replaced record stops
	 * the flow.
	 */
	synchronized JSONObject activate() throws Exception {
		JSONObject completed = completed(store, nonce);
		if (completed != null) return completed;
		JSONObject value = read();
		complete(value);
		if (!java.util.Arrays.asList("ack-ready", "acknowledged")
			.contains(value.optString("phase")) || !value.has("ack"))
			throw bad();
		JSONObject document = value.getJSONObject("manifest").getJSONObject("document");
		JSONObject acknowledgement = request.post("/chat-groups/" + group + "/history-ack",
			Api.obj("id", document.getString("id"), "device_id", store.deviceId(),
				"signature", value.getString("ack")));
		fresh(value);
		GroupAuthorityClient.Evidence evidence = GroupAuthorityClient.evidence(realm,
			group, options.anchor, checkpoint, request, liveSigners(), active, clock);
		fresh(value);
		JSONObject proof = GroupAdmissionFinal.verify(value, acknowledgement, evidence,
			local, realm, active, clock);
		// After this, active fails once the earlier of the proof's state expiry and invitation
		// expiry plus seven days has passed.
		finalExpires = Math.min(proof.getJSONObject("state").getLong("expires_at"),
			invitation.getLong("expires_at") + 604_800_000L);
		fresh(value);
		return transaction(() -> {
			// The bucket is read again inside the transaction, and the stored record must still
			// equal the one verified above.
			JSONObject before = bucket(store);
			JSONObject next = copy(before);
			if (!next.getJSONObject("records").getJSONObject(nonce).toString()
				.equals(value.toString())) throw bad();
			JSONObject olderAuthority = store.groupState("group-authority:" + group);
			// A pending authority change blocks activation.
			if (olderAuthority.has("pending")) throw bad();
			JSONObject nextAuthority = copy(olderAuthority).put("anchor", proof.getJSONObject("anchor"))
				.put("state", proof.getJSONObject("state"))
				.put("admission", proof.getJSONObject("admission"));
			// The finished record leaves the bucket while the scoped rosters it relied on are
			// kept.
			next.getJSONObject("records").remove(nonce);
			GroupScopedRoster.unchanged(store, scoped);
			for (Map.Entry<String, JSONObject> entry : scoped.entrySet())
				next.getJSONObject("rosters").put(entry.getKey(), entry.getValue());
			validateBucket(store, next);
			fresh(value);
			// Captures exact strings so the store can confirm it writes what was verified here.
			FinalChecked finalGuard = new FinalChecked(this, before, next,
				olderAuthority, nextAuthority, value.getJSONObject("secrets"));
			store.activateHistoryRecipient(group, before, next, olderAuthority,
				nextAuthority, value.getJSONObject("secrets"), finalGuard);
			return proof.getJSONObject("result");
		});
	}

	/**
	 * Compare-and-swap on this invitation's record: the stored record must equal before, or be
	 * absent only when before is in phase accepted, which is the first write.
	 */
	private void put(JSONObject before, JSONObject after) throws Exception {
		JSONObject current = bucket(store);
		JSONObject next = copy(current);
		JSONObject had = next.getJSONObject("records").optJSONObject(nonce);
		if (had == null) {
			if (!"accepted".equals(before.getString("phase"))) throw bad();
		} else if (!had.toString().equals(before.toString())) throw bad();
		next.getJSONObject("records").put(nonce, after);
		GroupScopedRoster.unchanged(store, scoped);
		for (Map.Entry<String, JSONObject> entry : scoped.entrySet())
			next.getJSONObject("rosters").put(entry.getKey(), entry.getValue());
		validateBucket(store, next);
		// Checked lets the store compare its current and next buckets with the ones built here.
		store.replaceHistoryRecipient(current, next, new Checked(this, current, next));
	}

	// Проверяет манифест и его совпадение с уже сохранённым.
	private JSONObject manifest(JSONObject value, JSONObject supplied) throws Exception {
		// Parsing and verification against options are left to GroupHistoryCodec. This method adds
		// that the recipient must be this device and that the result must equal any stored
		// manifest or announcement.
		JSONObject document = GroupHistoryCodec.manifest(supplied, options);
		fresh(value);
		if (!GroupHistoryCodec.sameSigner(local, document.getJSONObject("document")
					.getJSONObject("recipient"))
				|| value.has("manifest") && !value.getJSONObject("manifest").toString()
					.equals(document.toString()) || value.has("announcement")
				&& !value.getJSONObject("announcement").toString().equals(document.toString()))
			throw bad();
		return document;
	}

	/**
	 * A manifest with zero messages accepts no page and goes straight to ready. A page below the
	 * cursor is a replay: its hash must match the stored page hash and nothing is written.
	 */
	synchronized JSONObject stage(JSONObject value, JSONObject page) throws Exception {
		JSONObject before = read();
		JSONObject document = manifest(before, value);
		JSONObject descriptor = document.getJSONObject("document");
		if (descriptor.getLong("message_count") == 0) {
			if (page != null) throw bad();
			if (before.has("manifest")) return summary(before);
			return transaction(() -> {
				JSONObject after = copy(before).put("manifest", document)
					.put("phase", "ready");
				put(before, after);
				return summary(after);
			});
		}
		JSONObject parsed = GroupHistoryCodec.page(page, descriptor);
		JSONObject cursor = before.getJSONObject("cursor");
		String hash = GroupHistoryCodec.pageHash(parsed, descriptor);
		if (parsed.getLong("index") < cursor.getLong("index")) {
			if (!hash.equals(before.getJSONArray("pages").getString(parsed.getInt("index"))))
				throw bad();
			return summary(before);
		}
		if (!java.util.Arrays.asList("accepted", "receiving")
			.contains(before.getString("phase")))
			throw bad();
		// The page is chained to the cursor's index, hash and last message id.
		JSONObject verified = GroupHistoryCodec.verifyPage(parsed, descriptor,
			cursor.getLong("index"), cursor.getString("hash"),
			cursor.getString("last_message_id"));
		JSONArray refs = parsed.getJSONArray("entries");
		JSONArray envelopes = new JSONArray(), evidences = new JSONArray();
		// Envelopes and authority evidence are fetched before the transaction, and the record is
		// checked for freshness after each network call.
		for (int i = 0; i < refs.length(); i++) {
			JSONObject ref = refs.getJSONObject(i);
			JSONObject response = request.get(path("history-message", descriptor)
				+ "&message_id=" + URLEncoder.encode(
					ref.getString("message_id"), "UTF-8"));
			fresh(before);
			if (!descriptor.getString("id").equals(response.optString("id")))
				throw bad();
			JSONObject envelope = response.getJSONObject("envelope");
			if (!GroupHistoryCodec.historyEntry(envelope).toString()
				.equals(ref.toString()))
				throw bad();
			envelopes.put(envelope);
			evidences.put(evidence(envelope.getJSONObject("descriptor")));
			fresh(before);
		}
		// Decryption happens inside the transaction because SessionCipher.decrypt updates the
		// stored Signal session.
		return transaction(() -> {
			byte[] ciphertext = GroupHistoryCodec.bytes(parsed.opt("ciphertext"), 1, 65536);
			byte[] plaintext = null;
			try {
				JSONObject manager = descriptor.getJSONObject("manager");
				store.adoptRosterIdentity(manager.getString("user_id"), manager);
				SessionCipher cipher = new SessionCipher(store,
					new SignalProtocolAddress(manager.getString("user_id"),
						manager.getInt("signal_device_id")));
				// For a prekey message, the identity key it carries must equal the manager's
				// 33-byte identity key.
				if ("prekey".equals(parsed.getString("ciphertext_type"))) {
					PreKeySignalMessage pre = new PreKeySignalMessage(ciphertext);
					if (!new IdentityKey(GroupHistoryCodec.bytes(
							manager.opt("identity_key"), 33, 33)).equals(pre.getIdentityKey()))
						throw bad();
					plaintext = cipher.decrypt(pre);
				} else plaintext = cipher.decrypt(new SignalMessage(ciphertext));
				JSONArray keys = GroupHistoryCodec.decodeKeys(plaintext, descriptor, parsed);
				JSONObject after = copy(before).put("manifest", document);
				// Keys are paired with envelopes and evidence by position. A message id that
				// already has a secret is rejected, and each archive must open with its key before
				// the secret is kept.
				for (int i = 0; i < keys.length(); i++) {
					JSONObject key = keys.getJSONObject(i);
					String entry = key.getJSONObject("descriptor").getString("message_id");
					store.requireMessagePresent(entry);
					if (after.getJSONObject("secrets").has(entry)) throw bad();
					JSONObject rosters = evidences.getJSONObject(i);
					GroupMessageArchive.openArchive(envelopes.getJSONObject(i), key,
						rosters.getJSONObject("group"), rosters.getJSONObject("roster"));
					fresh(before);
					after.getJSONObject("secrets").put(entry, key);
				}
				after.getJSONArray("pages").put(hash);
				// Example: with page_count 3, staging page index 2 moves the cursor to 3 and the
				// phase to ready, so complete must pass before the write.
				after.put("cursor", Api.obj("index", parsed.getLong("index") + 1,
					"messages", cursor.getLong("messages") + keys.length(),
					"hash", hash, "last_message_id", verified.getString("last_message_id")))
					.put("phase", parsed.getLong("index") + 1 == descriptor.getLong("page_count")
						? "ready" : "receiving");
				if ("ready".equals(after.getString("phase"))) complete(after);
				put(before, after);
				return summary(after);
			} finally {
				// Ciphertext and plaintext buffers are zeroed whether decryption succeeds or
				// fails.
				Arrays.fill(ciphertext, (byte) 0);
				if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
			}
		});
	}

	// Атомарная запись; сбой после выполнения работы инвалидирует хранилище.
	private <T> T transaction(E2eeStore.LocalWork<T> work) throws Exception {
		// One-element array because the lambda cannot assign a local; it marks that work finished,
		// so a later failure means the commit itself failed.
		boolean[] visible = {false};
		try {
			return store.atomic(active, () -> {
				T out = work.run();
				visible[0] = true;
				return out;
			});
		} catch (Throwable error) {
			if (visible[0]) E2eeStore.invalidate(store);
			if (error instanceof Exception) throw (Exception)error;
			if (error instanceof Error) throw (Error)error;
			// A Throwable that is neither an Exception nor an Error is reported as a save failure.
			throw new IllegalStateException(
				"Не удалось сохранить подготовку истории");
		}
	}

	/**
	 * Cursor, page list and secrets must all match the manifest totals, and the last stored page
	 * hash must equal pages_hash. With no pages, the initial cursor hash itself must equal
	 * pages_hash.
	 */
	private static void complete(JSONObject value) throws Exception {
		JSONObject descriptor = value.getJSONObject("manifest").getJSONObject("document");
		JSONObject cursor = value.getJSONObject("cursor");
		if (cursor.getLong("index") != descriptor.getLong("page_count")
				|| cursor.getLong("messages") != descriptor.getLong("message_count")
				|| !cursor.getString("hash").equals(descriptor.getString("pages_hash"))
				|| value.getJSONObject("secrets").length() != descriptor.getLong("message_count")
				|| value.getJSONArray("pages").length() != descriptor.getLong("page_count")
				|| descriptor.getLong("page_count") > 0 && !value.getJSONArray("pages")
					.getString(value.getJSONArray("pages").length() - 1)
					.equals(descriptor.getString("pages_hash"))) throw bad();
	}

	/**
	 * In phase ready, signs the manifest's ack text and stores it as ack-ready before posting, so
	 * a failed post can be retried with the same signature. An acknowledged record returns without
	 * posting again.
	 */
	synchronized JSONObject acknowledge() throws Exception {
		JSONObject value = read();
		if (!java.util.Arrays.asList("ready", "ack-ready", "acknowledged")
			.contains(value.getString("phase"))) throw bad();
		manifest(value, value.getJSONObject("manifest"));
		complete(value);
		if ("ready".equals(value.getString("phase"))) {
			JSONObject ready = value;
			transaction(() -> {
				put(ready, copy(ready).put("phase", "ack-ready").put("ack",
					sign(store,
						GroupHistoryProof.ackText(ready.getJSONObject("manifest")))));
				return null;
			});
			// Read again so the value that is posted and compared is the stored record.
			value = read();
		}
		if ("acknowledged".equals(value.getString("phase")))
			return summary(value);
		JSONObject document = value.getJSONObject("manifest").getJSONObject("document");
		JSONObject response = request.post("/chat-groups/" + group + "/history-ack",
			Api.obj("id", document.getString("id"), "device_id", store.deviceId(),
				"signature", value.getString("ack")));
		fresh(value);
		// The server must report ok for the same id, with state acknowledged or committed.
		if (!response.optBoolean("ok") || !document.getString("id").equals(response.optString("id"))
				|| !java.util.Arrays.asList("acknowledged", "committed")
					.contains(response.optString("state"))) throw bad();
		JSONObject sent = value;
		return transaction(() -> {
			JSONObject done = copy(sent).put("phase", "acknowledged");
			put(sent, done);
			return summary(done);
		});
	}

	/**
	 * The device id is URL-encoded; the document id is appended as is.
	 */
	private String path(String method, JSONObject document) throws Exception {
		return "/chat-groups/" + group + "/" + method + "?id=" + document.getString("id")
			+ "&device_id=" + URLEncoder.encode(store.deviceId(), "UTF-8");
	}

	// Загружает не более maxPages (1..4) страниц за вызов.
	synchronized JSONObject receive(String id, int maxPages) throws Exception {
		// maxPages is limited to 1 through 4 per call.
		if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
				|| maxPages < 1 || maxPages > 4) throw bad();
		JSONObject fetched = request.get(path("history-prepare", Api.obj("id", id)));
		active.check();
		if (!id.equals(fetched.optString("id"))
				|| !invitation.toString().equals(fetched.getJSONObject("invitation").toString())
				|| !consent.toString().equals(fetched.getJSONObject("consent").toString()))
			throw bad();
		JSONObject document = fetched.getJSONObject("manifest");
		JSONObject descriptor = document.getJSONObject("document");
		JSONObject status = status();
		// Stage reports progress, so next_page from each summary gives the index of the page to
		// request next.
		if (descriptor.getLong("message_count") == 0) return stage(document, null);
		// Stops early once a stage leaves the accepted and receiving phases.
		for (int i = 0; i < maxPages && java.util.Arrays.asList("accepted", "receiving")
				.contains(status.getString("phase")); i++) {
			JSONObject response = request.get(path("history-page", descriptor)
				+ "&index=" + status.getLong("next_page"));
			active.check();
			if (!id.equals(response.optString("id"))) throw bad();
			status = stage(document, response.getJSONObject("page"));
		}
		return status;
	}

	// Удаляет просроченные записи и ростеры групп без записей и без живой authority.
	static JSONObject purge(E2eeStore store, JSONObject bucket, long now) throws Exception {
		if (now < 1) throw bad();
		validateBucket(store, bucket);
		JSONObject next = copy(bucket), records = next.getJSONObject("records");
		List<String> expired = new ArrayList<>();
		Set<String> groups = new HashSet<>();
		Iterator<String> keys = records.keys();
		while (keys.hasNext()) {
			String id = keys.next(); JSONObject value = records.getJSONObject(id);
			if (GroupAuthority.integer(value.getJSONObject("invitation").opt("expires_at"))
					+ (value.has("ack") ? 604_800_000L : 0L) <= now) expired.add(id);
			else groups.add(value.getJSONObject("invitation").getString("group_id"));
		}
		for (String id : expired) records.remove(id);
		JSONObject rosters = next.getJSONObject("rosters");
		expired.clear();
		Iterator<String> rosterKeys = rosters.keys();
		while (rosterKeys.hasNext()) {
			String id = rosterKeys.next(); JSONObject value = rosters.getJSONObject(id);
			String group = value.getString("group_id");
			JSONObject state = store.groupState("group-authority:" + group).optJSONObject("state");
			if (!groups.contains(group) && (state == null
					|| "deleted".equals(state.optString("status")))) expired.add(id);
		}
		for (String id : expired) rosters.remove(id);
		return next;
	}

	/**
	 * Adds POST to the roster client's request interface.
	 */
	interface Request extends DeviceRosterClient.Request {
		JSONObject post(String path, JSONObject value) throws Exception;
	}

	// Сверяют, что хранилище записывает именно проверенные снимки.
	static final class Checked {
		private final GroupHistoryRecipient owner;
		private final String before, after;
		private Checked(GroupHistoryRecipient owner, JSONObject before, JSONObject after) {
			this.owner = owner;
			this.before = before.toString();
			this.after = after.toString();
		}
		/**
		 * The store is compared by reference, and both buckets by exact string.
		 */
		void require(E2eeStore local, JSONObject before, JSONObject now) throws Exception {
			owner.active.check();
			if (owner.store != local || !this.before.equals(before.toString())
					|| !after.equals(now.toString())) throw bad();
		}
	}

	/**
	 * Lets the store confirm it writes exactly the verified bucket, authority and secrets during
	 * activation.
	 */
	static final class FinalChecked {
		private final GroupHistoryRecipient owner;
		private final String before, after, priorAuthority, nextAuthority, secrets;
		private FinalChecked(GroupHistoryRecipient owner, JSONObject before, JSONObject after,
				JSONObject priorAuthority, JSONObject nextAuthority, JSONObject secrets) {
			this.owner = owner; this.before = before.toString();
			this.after = after.toString(); this.priorAuthority = priorAuthority.toString();
			this.nextAuthority = nextAuthority.toString(); this.secrets = secrets.toString();
		}
		void require(E2eeStore local, JSONObject bucket, JSONObject now,
				JSONObject authority, JSONObject finalAuthority, JSONObject record)
				throws Exception {
			owner.active.check();
			if (local != owner.store || !before.equals(bucket.toString())
					|| !after.equals(now.toString())
					|| !priorAuthority.equals(authority.toString())
					|| !nextAuthority.equals(finalAuthority.toString())
					|| !secrets.equals(record.toString())) throw bad();
		}
		/**
		 * Called after the new authority is stored: the snapshot is replaced so active keeps
		 * passing against the new state, and active is then checked again.
		 */
		void rebind(E2eeStore local, JSONObject now) throws Exception {
			if (local != owner.store || !nextAuthority.equals(now.toString())) throw bad();
			owner.groupSnapshot = nextAuthority; owner.active.check();
		}
	}
}
