/*
 * Builds, stores and confirms this device's Sender Key distribution for a group. prepare and
 * prepareScoped resolve an Audience, which holds the recipient devices, an audience hash and a
 * storage slot. They create a new sender key, encrypt the key package to every recipient device
 * over pairwise Signal sessions, sign the resulting request with the local identity key and save
 * it in phase "ready"; if the slot already holds a record, they validate it and return it instead.
 * acknowledge and acknowledgeScoped later match the server's response against that record and
 * rewrite it as "published" without the request. validate is the shared integrity check, the
 * Audience's active check is re-run between steps, and every entry point holds E2eeManager.LOCK.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;

final class GroupDistributionVault {
    /**
     * Returns the ready or previously saved distribution record for the audience derived from the
     * arguments. The order of steps is fixed. The slot lookup comes first, so a retry reuses the
     * stored key instead of creating another. sessions.prepare must run before the atomic block,
     * because inside it a recipient without an existing session aborts the whole distribution.
     */
    static JSONObject prepare(Context context, E2eeStore store, JSONObject authority, long revision,
                              JSONArray devices, DeviceRosterClient.Active active, Sessions sessions)
            throws Exception {
        // The whole lookup-then-create sequence holds E2eeManager.LOCK, so two threads of this
        // process that take the same lock cannot both find the slot empty and each create a key
        // for it.
        synchronized (E2eeManager.LOCK) {
            // The device list is copied, so Audience works on its own JSON tree rather than on the
            // caller's array.
            Audience audience = new Audience(context, store, authority, revision, copy(devices), active);
            // The slot string joins group, revision, local device id, authority hash and audience
            // hash, so a call with the same inputs looks up the same record; an empty object means
            // nothing was prepared for it.
            JSONObject existing = store.groupState(audience.slot);
            if (existing.length() > 0) {
                // A stored record is revalidated against the freshly computed audience before
                // reuse. A record whose fields, signature or grant list no longer match is
                // rejected with SecurityException rather than returned.
                validate(existing, audience);
                audience.active.check();
                // Returned as a new object parsed from text, so edits by the caller do not reach
                // the object that came from the store.
                return new JSONObject(existing.toString());
            }
            // The callback receives a copy of the recipient list, so it cannot change
            // audience.recipients, which later fixes the order of grants. The active check
            // afterwards catches a profile, token or roster change that happened while the
            // callback ran.
            sessions.prepare(new JSONArray(audience.recipients.toString()));
            audience.active.check();
            return store.atomic(audience.active, () -> {
                // A new random UUID serves as the sender key's distribution id; validate later
                // requires key_id to equal the id decoded from the distribution message.
                UUID key = UUID.randomUUID();
                SenderKeyDistributionMessage message = new GroupSessionBuilder(store)
                        .create(new SignalProtocolAddress(store.owner(), store.signalDeviceId()), key);
                // pkg is the plaintext that every recipient device gets. Its author fields are
                // read from the store and carry the same four values as audience.sender, which
                // validate compares through tuple.
                JSONObject pkg = Api.obj("v", 2, "scope", "sender", "realm", audience.realm + "/api/v1",
                        "thread_id", audience.group, "key_id", key.toString(), "authority_hash", audience.groupHash,
                        "author", Api.obj("user_id", store.owner(), "device_id", store.deviceId(), "signal_device_id",
                                store.signalDeviceId(), "identity_key", Base64.getEncoder().encodeToString(
                                        store.getIdentityKeyPair().getPublicKey().serialize())),
                        "distribution", Base64.getEncoder().encodeToString(message.serialize()));
                // The serialized package is encrypted once per device from this one buffer; the
                // finally block zeroes it even when an encryption or JSON step throws.
                byte[] delivery = pkg.toString().getBytes(StandardCharsets.UTF_8);
                JSONArray grants = new JSONArray();
                try {
                    for (int index = 0; index < audience.recipients.length(); index++) {
                        JSONObject recipient = audience.recipients.getJSONObject(index);
                        String user = recipient.getString("user_id");
                        store.adoptRosterIdentity(user, recipient);
                        SignalProtocolAddress address = new SignalProtocolAddress(user, recipient.getInt("signal_device_id"));
                        // A missing session is not created here, because the sessions callback was
                        // expected to leave one; throwing ends the loop before the request is
                        // built.
                        if (!store.containsSession(address)) {
                            throw new SecurityException("Нет подготовленного Signal-сеанса");
                        }
                        SessionCipher cipher = new SessionCipher(store, address);
                        // Signal yields a prekey-type message while the session still carries its
                        // setup data, and a normal message otherwise; validate accepts only the
                        // two labels "prekey" and "signal".
                        CiphertextMessage encrypted = cipher.encrypt(delivery);
                        // Grants are appended in audience.recipients order, and validate compares
                        // them index by index against that same list, so a different order here
                        // would make the stored record fail.
                        grants.put(Api.obj("key_id", key.toString(), "user_id", user,
                                "device_id", recipient.getString("device_id"),
                                "recipient_signal_device_id", recipient.getInt("signal_device_id"),
                                "recipient_identity_key", recipient.getString("identity_key"),
                                "ciphertext_type", encrypted.getType() == CiphertextMessage.PREKEY_TYPE
                                        ? "prekey" : "signal",
                                "ciphertext", Base64.getEncoder().encodeToString(encrypted.serialize())));
                    }
                } finally {
                    Arrays.fill(delivery, (byte) 0);
                }
                // The request repeats the membership revision, the authority sequence and hash,
                // and the audience hash; validate checks each of them against the audience when
                // the record is reloaded.
                JSONObject request = Api.obj("key_id", key.toString(), "archive_version", 2, "membership_revision", revision,
                        "sender_device_id", store.deviceId(), "author", new JSONObject(audience.sender.toString()),
                        "group_authority", Api.obj("sequence", audience.authority.getLong("sequence"),
                                "hash", audience.groupHash), "audience_hash", audience.hash, "grants", grants);
                // request_hash and distribution_signature both come from this one signing text.
                // They are added after it is built and signingText reads neither field, so adding
                // them does not change what was hashed or signed.
                String signingText = signingText(audience.realm, audience.group, request);
                request.put("request_hash", digest(signingText)).put("distribution_signature", Base64.getEncoder()
                        .encodeToString(store.getIdentityKeyPair().getPrivateKey().calculateSignature(
                                signingText.getBytes(StandardCharsets.UTF_8))));
                // The record starts in phase "ready" and keeps the full request, which
                // acknowledgement later drops when it marks the record published.
                JSONObject encoded = Api.obj("version", 2, "phase", "ready", "audience_hash", audience.hash,
                        "package", pkg, "request_hash", request.getString("request_hash"), "request", request);
                // The new record goes through the same validate that guards reuse, so a record
                // that a retry would reject is never saved.
                validate(encoded, audience);
                // Prepared pairs the slot with the state seen before creation, which is the empty
                // object here, and with the new record.
                store.saveGroupDistribution(new Prepared(audience.slot, existing, encoded));
                // The package is also kept under "key:" plus the key id, separate from the
                // per-audience slot.
                store.saveGroupState("key:" + key, pkg);
                // A last active check runs after the saves and before the record is handed back to
                // the caller.
                audience.active.check();
                return new JSONObject(encoded.toString());
            });
        }
    }

    /**
     * Gives the same result as prepare, but the audience comes from a certified scoped result and
     * sessions live in per-group GroupSignalSession stores. Fresh signed PQXDH bundles are fetched
     * and verified before the atomic block. Inside the block, sessions are built only for devices
     * that still lack a usable one, and only from those verified bundles.
     */
    static JSONObject prepareScoped(Context context, E2eeStore store, JSONObject authority, long revision,
                                    JSONArray devices, GroupScopedAudience.Result certified,
                                    DeviceRosterClient.Active active, ScopedBundles bundles) throws Exception {
        synchronized (E2eeManager.LOCK) {
            // The seven-argument constructor marks the audience as scoped, which changes the slot
            // prefix and makes validate require pairwise_scope 1.
            Audience audience = new Audience(context, store, authority, revision, copy(devices), active, certified);
            JSONObject existing = store.groupState(audience.slot);
            if (existing.length() > 0) {
                validate(existing, audience);
                audience.active.check();
                return new JSONObject(existing.toString());
            }
            // missingByUser is sorted by user id, so bundle requests run in a stable order.
            // freshByAddress is keyed by addressSlot, which encodes the user and device pair as a
            // JSON array instead of joining the strings.
            Map<String, JSONArray> missingByUser = new TreeMap<>();
            Map<String, PreKeyBundle> freshByAddress = new HashMap<>();
            for (int index = 0; index < audience.recipients.length(); index++) {
                JSONObject entry = audience.recipients.getJSONObject(index);
                String user = entry.getString("user_id");
                // The value is discarded; the call only makes an entry without device_id fail
                // here, before any bundle is requested.
                entry.getString("device_id");
                // This first pass only inspects session state; nothing is written until the atomic
                // block.
                GroupSignalSession session = GroupSignalSession.open(context, store, audience.group, entry, audience.active);
                SignalProtocolAddress address = new SignalProtocolAddress(user, entry.getInt("signal_device_id"));
                // Устройства без пригодного сеанса получат свежий подписанный PQXDH-набор.
                if (!session.containsSession(address) || !SignalSessionReadiness.usable(session.loadSession(address))) {
                    missingByUser.computeIfAbsent(user, ignored -> new JSONArray()).put(entry);
                }
            }
            // All of one user's missing devices are requested in a single call, bound to the
            // roster hash from that user's certificate. The response must pass
            // GroupScopedBundles.verify at the current time before its bundles are kept.
            for (Map.Entry<String, JSONArray> group : missingByUser.entrySet()) {
                audience.active.check();
                String user = group.getKey();
                JSONArray members = group.getValue();
                JSONArray requested = new JSONArray();
                for (int index = 0; index < members.length(); index++) {
                    requested.put(members.getJSONObject(index).getString("device_id"));
                }
                JSONObject certificate = certified.certificate(user);
                JSONObject response = bundles.fetch(user, requested, certificate.getJSONObject("state").getString("hash"));
                audience.active.check();
                Map<String, PreKeyBundle> pending = GroupScopedBundles.verify(audience.authority, user, certificate,
                        members, response, System.currentTimeMillis());
                for (Map.Entry<String, PreKeyBundle> item : pending.entrySet()) {
                    // putIfAbsent returns the earlier bundle if this address already has one. Any
                    // such repeat rejects the whole preparation instead of letting a second bundle
                    // replace the first.
                    if (freshByAddress.putIfAbsent(addressSlot(user, item.getKey()), item.getValue()) != null) {
                        throw new SecurityException("Дублирование PQXDH-набора");
                    }
                }
                audience.active.check();
            }
            // From here the steps match prepare: key creation, grants, request, signature,
            // validation and saves. The difference is that each device's session is checked again
            // and built where needed.
            return store.atomic(audience.active, () -> {
                UUID key = UUID.randomUUID();
                SenderKeyDistributionMessage message = new GroupSessionBuilder(store)
                        .create(new SignalProtocolAddress(store.owner(), store.signalDeviceId()), key);
                JSONObject pkg = Api.obj("v", 2, "scope", "sender", "realm", audience.realm + "/api/v1",
                        "thread_id", audience.group, "key_id", key.toString(), "authority_hash", audience.groupHash,
                        "author", new JSONObject(audience.sender.toString()),
                        "distribution", Base64.getEncoder().encodeToString(message.serialize()));
                byte[] delivery = pkg.toString().getBytes(StandardCharsets.UTF_8);
                JSONArray grants = new JSONArray();
                try {
                    for (int index = 0; index < audience.recipients.length(); index++) {
                        // The active check runs before every recipient, so a change in profile,
                        // token, trust or roster stops the loop before the next session is built
                        // or used.
                        audience.active.check();
                        JSONObject recipient = audience.recipients.getJSONObject(index);
                        String user = recipient.getString("user_id");
                        SignalProtocolAddress recipientAddress = new SignalProtocolAddress(user,
                                recipient.getInt("signal_device_id"));
                        SignalProtocolAddress localAddress = new SignalProtocolAddress(store.owner(),
                                store.signalDeviceId());
                        GroupSignalSession session = GroupSignalSession.open(context, store, audience.group, recipient,
                                audience.active);
                        // A device that had a usable session in the first pass but has none now
                        // has no fetched bundle, so it reaches the SecurityException below rather
                        // than being skipped.
                        if (!session.containsSession(recipientAddress)
                                || !SignalSessionReadiness.usable(session.loadSession(recipientAddress))) {
                            PreKeyBundle bundle = freshByAddress.get(addressSlot(user, recipient.getString("device_id")));
                            if (bundle == null) {
                                throw new SecurityException("Нет подписанного PQXDH-набора для группового устройства");
                            }
                            // Processing the verified bundle stores a new session for the address,
                            // so the following encrypt produces a prekey-type message for that
                            // device.
                            new SessionBuilder(session, store, store, session, recipientAddress)
                                    .process(bundle);
                        }
                        SessionCipher cipher = new SessionCipher(session, store, store, store, session,
                                recipientAddress);
                        CiphertextMessage encrypted = cipher.encrypt(delivery);
                        grants.put(Api.obj("key_id", key.toString(), "user_id", user,
                                "device_id", recipient.getString("device_id"),
                                "recipient_signal_device_id", recipient.getInt("signal_device_id"),
                                "recipient_identity_key", recipient.getString("identity_key"),
                                "ciphertext_type", encrypted.getType() == CiphertextMessage.PREKEY_TYPE
                                        ? "prekey" : "signal",
                                "ciphertext", Base64.getEncoder().encodeToString(encrypted.serialize())));
                    }
                } finally {
                    Arrays.fill(delivery, (byte) 0);
                }
                JSONObject request = Api.obj("key_id", key.toString(), "archive_version", 2,
                        "membership_revision", revision, "sender_device_id", store.deviceId(),
                        "author", new JSONObject(audience.sender.toString()),
                        "group_authority", Api.obj("sequence", audience.authority.getLong("sequence"),
                                "hash", audience.groupHash), "audience_hash", audience.hash, "grants", grants);
                String signingText = signingText(audience.realm, audience.group, request);
                request.put("request_hash", digest(signingText)).put("distribution_signature", Base64.getEncoder()
                        .encodeToString(store.getIdentityKeyPair().getPrivateKey().calculateSignature(
                                signingText.getBytes(StandardCharsets.UTF_8))));
                // pairwise_scope 1 is what separates a scoped record from one made by prepare;
                // validate requires it for a scoped audience and rejects its presence otherwise.
                JSONObject encoded = Api.obj("version", 2, "pairwise_scope", 1, "phase", "ready",
                        "audience_hash", audience.hash, "package", pkg,
                        "request_hash", request.getString("request_hash"), "request", request);
                validate(encoded, audience);
                store.saveGroupDistribution(new Prepared(audience.slot, existing, encoded));
                store.saveGroupState("key:" + key, pkg);
                audience.active.check();
                return new JSONObject(encoded.toString());
            });
        }
    }

    /**
     * Rebuilds the audience from the inputs given to prepare so that it resolves to the same slot.
     * Inputs that resolve to another slot find no record, and validate then throws.
     */
    static void acknowledge(Context context, E2eeStore store, JSONObject authority, long revision,
                            JSONArray devices, JSONObject envelope, JSONObject response,
                            DeviceRosterClient.Active active) throws Exception {
        synchronized (E2eeManager.LOCK) {
            acknowledgeChecked(store, new Audience(context, store, authority, revision, copy(devices), active),
                    envelope, response);
        }
    }

    /**
     * Scoped counterpart of acknowledge. It must receive the same certified result that
     * prepareScoped used, otherwise the audience hash and slot differ.
     */
    static void acknowledgeScoped(Context context, E2eeStore store, JSONObject authority, long revision,
                                  JSONArray devices, GroupScopedAudience.Result certified,
                                  JSONObject envelope, JSONObject response, DeviceRosterClient.Active active)
            throws Exception {
        synchronized (E2eeManager.LOCK) {
            acknowledgeChecked(store, new Audience(context, store, authority, revision, copy(devices),
                    active, certified), envelope, response);
        }
    }

    /**
     * Loads and validates the stored record, then requires the envelope and the server response to
     * name its request hash and key id. The response must also have ok exactly true, archive
     * version 2, and the audience's membership revision and authority hash. A missing ok gives
     * null, which Boolean.TRUE.equals treats as false, so the check fails.
     */
    private static void acknowledgeChecked(E2eeStore store, Audience audience, JSONObject envelope, JSONObject response)
            throws Exception {
        JSONObject stored = store.groupState(audience.slot);
        validate(stored, audience);
        if (!stored.getString("request_hash").equals(envelope.getString("request_hash"))
                || !stored.getJSONObject("package").getString("key_id").equals(envelope.getString("key_id"))
                || !Boolean.TRUE.equals(response.opt("ok"))
                || GroupAuthority.integer(response.opt("archive_version")) != 2
                || GroupAuthority.integer(response.opt("membership_revision")) != audience.revision
                || !audience.groupHash.equals(response.optString("authority_hash"))
                || !envelope.getString("key_id").equals(response.optString("key_id"))
                || !envelope.getString("request_hash").equals(response.optString("request_hash"))) {
            throw new SecurityException("Сервер не подтвердил эту рассылку ключа");
        }
        // Acknowledging a record that is already published writes nothing; only the active check
        // runs, so a repeated acknowledgement succeeds without changes.
        if (stored.getString("phase").equals("published")) {
            audience.active.check();
            return;
        }
        // The published version is a copy with the phase switched and the request removed;
        // validate rejects a published record that still has a request.
        JSONObject published = new JSONObject(stored.toString());
        published.put("phase", "published").remove("request");
        // The write goes through store.atomic, with the validated stored record as the before
        // value.
        store.atomic(audience.active, () -> {
            store.saveGroupDistribution(new Prepared(audience.slot, stored, published));
            return null;
        });
    }

    /**
     * Throws SecurityException unless the record matches the audience. It first checks versions,
     * the scope flag, realm, author tuple, hashes, group id, request-hash format and phase. Next
     * it checks the distribution size and that key_id equals the message's distribution id. For
     * phase ready it also checks the request fields, the request hash and signature, and every
     * grant against the recipients.
     */
    private static void validate(JSONObject stored, Audience audience) throws Exception {
        JSONObject pkg = stored.getJSONObject("package");
        // The scope test works both ways: a scoped audience needs pairwise_scope equal to 1, while
        // an unscoped one must lack the key entirely. request_hash must be exactly 64 lowercase
        // hex characters, the shape that digest produces.
        if (stored.getInt("version") != 2
                || (audience.scoped ? stored.optInt("pairwise_scope") != 1 : stored.has("pairwise_scope"))
                || pkg.getInt("v") != 2 || !"sender".equals(pkg.getString("scope"))
                || !(audience.realm + "/api/v1").equals(pkg.getString("realm"))
                || !tuple(audience.sender).toString().equals(tuple(pkg.getJSONObject("author")).toString())
                || !audience.hash.equals(stored.getString("audience_hash"))
                || !audience.groupHash.equals(pkg.getString("authority_hash"))
                || !audience.group.equals(pkg.getString("thread_id"))
                || !stored.getString("request_hash").matches("[a-f0-9]{64}")
                || !Arrays.asList("ready", "published").contains(stored.getString("phase"))) {
            throw new SecurityException("Повреждена ожидающая рассылка ключа");
        }
        // Размер проверяется до разбора сообщения.
        if (pkg.getString("distribution").length() > 8192
                || !pkg.getString("key_id").equals(new SenderKeyDistributionMessage(
                Base64.getDecoder().decode(pkg.getString("distribution"))).getDistributionId().toString())) {
            throw new SecurityException("Повреждён Sender Keys distribution");
        }
        // For a ready record the signing text is rebuilt from the stored request, and both the
        // SHA-256 request hash and the signature must match it. The key used is the identity key
        // in the package author, which the first check already tied to the local sender. Editing
        // any signed field, including a grant's ciphertext, therefore fails here.
        if (stored.getString("phase").equals("ready")) {
            JSONObject request = stored.getJSONObject("request");
            String signingText = signingText(audience.realm, audience.group, request);
            JSONObject author = pkg.getJSONObject("author");
            if (GroupAuthority.integer(request.opt("archive_version")) != 2
                    || GroupAuthority.integer(request.opt("membership_revision")) != audience.revision
                    || !audience.sender.getString("device_id").equals(request.getString("sender_device_id"))
                    || !tuple(author).toString().equals(tuple(request.getJSONObject("author")).toString())
                    || GroupAuthority.integer(request.getJSONObject("group_authority").opt("sequence"))
                    != audience.authority.getLong("sequence")
                    || !audience.groupHash.equals(request.getJSONObject("group_authority").getString("hash"))
                    || !pkg.getString("key_id").equals(request.getString("key_id"))
                    || !audience.hash.equals(request.getString("audience_hash"))
                    || !stored.getString("request_hash").equals(digest(signingText))
                    || !new IdentityKey(Base64.getDecoder().decode(author.getString("identity_key")))
                    .getPublicKey().verifySignature(signingText.getBytes(StandardCharsets.UTF_8),
                            Base64.getDecoder().decode(request.getString("distribution_signature")))) {
                throw new SecurityException("Сохранённая рассылка изменена");
            }
            JSONArray grants = request.getJSONArray("grants");
            // Grant i must describe recipient i. The counts must match, and each grant's user,
            // device, signal device id and identity key are compared at the same index, so a
            // reordered or shortened list is rejected.
            if (grants.length() != audience.recipients.length()) {
                throw new SecurityException("Неполная сохранённая рассылка");
            }
            for (int index = 0; index < grants.length(); index++) {
                JSONObject grant = grants.getJSONObject(index);
                JSONObject expected = audience.recipients.getJSONObject(index);
                if (!pkg.getString("key_id").equals(grant.getString("key_id"))
                        || !expected.getString("user_id").equals(grant.getString("user_id"))
                        || !expected.getString("device_id").equals(grant.getString("device_id"))
                        || expected.getInt("signal_device_id") != grant.getInt("recipient_signal_device_id")
                        || !expected.getString("identity_key").equals(grant.getString("recipient_identity_key"))
                        || !Arrays.asList("prekey", "signal")
                        .contains(grant.getString("ciphertext_type"))) {
                    throw new SecurityException("Изменён получатель сохранённой рассылки");
                }
            }
        } else if (stored.has("request")) {
            throw new SecurityException("Подтверждённая рассылка содержит лишнюю очередь");
        }
    }

    /**
     * Deep copy through a text round trip, giving an object independent of the argument.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    private static JSONArray copy(JSONArray value) throws Exception {
        return new JSONArray(value.toString());
    }

    /**
     * Keeps only the four identity fields and drops anything else in the entry; a missing field
     * throws.
     */
    private static JSONObject device(JSONObject device) throws Exception {
        return Api.obj(
                "user_id", device.getString("user_id"),
                "device_id", device.getString("device_id"),
                "signal_device_id", device.getInt("signal_device_id"),
                "identity_key", device.getString("identity_key"));
    }

    /**
     * Builds the fixed-order array of user_id, device_id, signal_device_id and identity_key.
     * Comparing the string forms of two tuples compares exactly these four values, ignoring other
     * keys and key order.
     */
    private static JSONArray tuple(JSONObject value) throws Exception {
        return new JSONArray().put(value.getString("user_id")).put(value.getString("device_id"))
                .put(value.getInt("signal_device_id")).put(value.getString("identity_key"));
    }

    /**
     * One tuple per device in input order, so the result depends on that order.
     */
    private static JSONArray membersTuple(JSONArray devices) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < devices.length(); index++) {
            result.put(tuple(devices.getJSONObject(index)));
        }
        return result;
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 text, which is always 64 characters. Masking
     * with 0xff turns a byte such as -1 into 255, printed as "ff".
     */
    private static String digest(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Map key for a recipient device, the JSON-encoded user and device pair; it is used both when
     * storing fetched bundles and when looking them up.
     */
    private static String addressSlot(String user, String device) throws Exception {
        return WireJson.encode(new JSONArray().put(user).put(device));
    }

    /**
     * Builds the exact text that is hashed and signed. It is a prefix line followed by one encoded
     * array of version 2, the API realm, group, key id, revision, sender device, author tuple,
     * authority sequence and hash, audience hash, and one entry per grant including its
     * ciphertext. Grants keep request order, so reordering them changes the text.
     */
    static String signingText(String realm, String group, JSONObject request) throws Exception {
        JSONArray grants = new JSONArray();
        JSONArray values = request.getJSONArray("grants");
        for (int index = 0; index < values.length(); index++) {
            JSONObject grant = values.getJSONObject(index);
            grants.put(new JSONArray()
                    .put(grant.getString("user_id")).put(grant.getString("device_id"))
                    .put(grant.getInt("recipient_signal_device_id"))
                    .put(grant.getString("recipient_identity_key"))
                    .put(grant.getString("ciphertext_type")).put(grant.getString("ciphertext")));
        }
        String payload = WireJson.encode(new JSONArray()
                .put(2).put(realm + "/api/v1").put(group).put(request.getString("key_id"))
                .put(request.getLong("membership_revision")).put(request.getString("sender_device_id"))
                .put(tuple(request.getJSONObject("author")))
                .put(request.getJSONObject("group_authority").getLong("sequence"))
                .put(request.getJSONObject("group_authority").getString("hash"))
                .put(request.getString("audience_hash")).put(grants));
        return "MAYAK-GROUP-DISTRIBUTION/2\n" + payload;
    }

    private GroupDistributionVault() {}
    /**
     * Snapshot handed to the store, holding the slot, the text of the state before the change and
     * the text of the new state. value parses a new object on each call, so callers cannot alter
     * the saved text.
     */
    static final class Prepared {
        private final String slot;
        private final String before;
        private final String after;

        private Prepared(String slot, JSONObject before, JSONObject after) {
            this.slot = slot;
            this.before = before.toString();
            this.after = after.toString();
        }

        String slot() { return slot; }
        String before() { return before; }
        JSONObject value() throws Exception { return new JSONObject(after); }
    }

    /**
     * Supplies the prekey bundle response for a user's requested device ids, bound to a roster
     * hash; GroupScopedBundles.verify checks the result before use.
     */
    interface ScopedBundles {
        JSONObject fetch(String user, JSONArray devices, String rosterHash) throws Exception;
    }

    /**
     * Called by prepare with a copy of the recipients; it must leave a session in the store for
     * every recipient address, or prepare fails.
     */
    interface Sessions {
        void prepare(JSONArray recipients) throws Exception;
    }

    /**
     * Resolved view of one distribution: who receives it, the hash over that audience, the storage
     * slot, and an active check. Each constructor runs that check once at the end, and the class's
     * operations run it again between steps.
     */
    private static final class Audience {
        final String realm;
        final String token;
        final JSONObject authority;
        final long revision;
        final JSONObject sender;
        final String group;
        final String groupHash;
        final JSONArray recipients = new JSONArray();
        final String hash;
        final String slot;
        /**
         * Text snapshot of each owner's device-roster bucket, taken at construction; the active
         * check requires the stored bucket to still match it character for character.
         */
        final Map<String, String> rosters = new TreeMap<>();
        /**
         * For the scoped audience, holds the certificate text per scoped roster key, which the
         * active check compares in the same way against the history-recipient roster bucket.
         */
        final Map<String, String> scopedRecords = new TreeMap<>();
        final boolean scoped;
        final DeviceRosterClient.Active active;

        /**
         * Unscoped audience. It takes recipients from the group authority and the selected
         * devices, groups them by user and device id, and checks each user's stored roster and
         * binds the devices to it. It then separates the local device from the recipients.
         */
        Audience(Context context, E2eeStore store, JSONObject suppliedAuthority, long suppliedRevision,
                 JSONArray suppliedSelectedDevices, DeviceRosterClient.Active externalActive) throws Exception {
            scoped = false;
            token = Api.prefs(context).getString("token", "");
            // An empty stored token means there is no session; the active check later also
            // requires the token to be unchanged.
            if (token.isEmpty()) throw new SecurityException("Сеанс завершён");
            realm = ProfileScope.realm(context);
            authority = copy(suppliedAuthority);
            revision = GroupAuthority.integer(suppliedRevision);
            sender = Api.obj("user_id", store.owner(), "device_id", store.deviceId(),
                    "signal_device_id", store.signalDeviceId(), "identity_key", Base64.getEncoder().encodeToString(
                            store.getIdentityKeyPair().getPublicKey().serialize()));
            group = authority.getString("group_id");
            groupHash = authority.getString("hash");
            JSONArray authorityRecipients = GroupAuthorityClient.recipients(authority,
                    suppliedSelectedDevices, System.currentTimeMillis());
            // Nested TreeMaps sort users and their devices, so the recipient order and the
            // audience hash do not depend on input order; a repeated user and device id pair keeps
            // the last entry.
            Map<String, TreeMap<String, JSONObject>> grouped = new TreeMap<>();
            for (int index = 0; index < authorityRecipients.length(); index++) {
                JSONObject item = device(authorityRecipients.getJSONObject(index));
                grouped.computeIfAbsent(item.getString("user_id"), ignored -> new TreeMap<>())
                        .put(item.getString("device_id"), item);
            }
            JSONArray tuples = new JSONArray();
            boolean local = false;
            for (Map.Entry<String, TreeMap<String, JSONObject>> entry : grouped.entrySet()) {
                String owner = entry.getKey();
                // The user's roster bucket must pass checkRosterRoots, and bindDevices checks the
                // chosen devices against its state at the current time; the bucket text is kept
                // for the active check.
                JSONObject rosterBucket = store.groupState("device-roster:" + owner);
                store.checkRosterRoots(owner, rosterBucket.getJSONObject("state"));
                JSONArray roster = new JSONArray();
                for (JSONObject value : entry.getValue().values()) roster.put(value);
                DeviceRoster.bindDevices(rosterBucket.getJSONObject("state"), roster, System.currentTimeMillis());
                rosters.put(owner, rosterBucket.toString());
                // Each user adds an entry of owner, roster hash and device tuples to the material
                // that the audience hash covers.
                tuples.put(new JSONArray().put(owner).put(rosterBucket.getJSONObject("state")
                        .getString("hash")).put(membersTuple(roster)));
                for (int index = 0; index < roster.length(); index++) {
                    JSONObject item = roster.getJSONObject(index);
                    // The local device is never a recipient, but it must carry this store's signal
                    // device id and identity key; the user's other devices remain recipients.
                    if (owner.equals(store.owner()) && item.getString("device_id").equals(store.deviceId())) {
                        if (item.getInt("signal_device_id") != store.signalDeviceId()
                                || !item.getString("identity_key").equals(Base64.getEncoder().encodeToString(
                                store.getIdentityKeyPair().getPublicKey().serialize()))) {
                            throw new SecurityException("Подмена собственного устройства");
                        }
                        local = true;
                    } else {
                        recipients.put(item);
                    }
                }
            }
            // The local device must be in the resolved set; without it the audience is rejected.
            if (!local) throw new SecurityException("В каталоге нет вашего подтверждённого устройства");
            // hash covers every user's roster hash and device tuples, the local device's included.
            // slot combines it with the group, the supplied revision, the local device id and the
            // authority hash.
            hash = digest(WireJson.encode(tuples));
            slot = "sender-v2:" + group + ":" + suppliedRevision + ":" + store.deviceId()
                    + ":" + groupHash + ":" + hash;
            // The active check repeats the external check. It then requires the same profile, a
            // current store, an unchanged token and stored authority hash, local sending
            // authority, still-valid recipients, and roster buckets identical to the snapshots.
            active = () -> {
                externalActive.check();
                ProfileScope.require(context, store.owner(), realm);
                if (!E2eeStore.current(context, store) || !token.equals(Api.prefs(context).getString("token", ""))
                        || !groupHash.equals(store.groupState("group-authority:" + group)
                        .getJSONObject("state").getString("hash"))) {
                    throw new SecurityException("Профиль или состав группы изменился");
                }
                store.requireLocalSendingAuthority();
                GroupAuthorityClient.recipients(authority, authorityRecipients, System.currentTimeMillis());
                for (Map.Entry<String, String> rosterEntry : rosters.entrySet()) {
                    JSONObject current = store.groupState("device-roster:" + rosterEntry.getKey());
                    if (!rosterEntry.getValue().equals(current.toString())) {
                        throw new SecurityException("Подтверждённый состав устройств изменился");
                    }
                    store.checkRosterRoots(rosterEntry.getKey(), current.getJSONObject("state"));
                    DeviceRoster.requireMembers(current.getJSONObject("state"),
                            current.getJSONObject("state").getJSONArray("devices"), System.currentTimeMillis());
                }
            };
            // Running the check once at construction rejects an audience built from state that is
            // already stale.
            active.check();
        }

        /**
         * Scoped audience. It recomputes the audience from the authority's members, their
         * certificates and the selected devices, and accepts it only if the hash, devices and
         * recipients equal the supplied certified result.
         */
        Audience(Context context, E2eeStore store, JSONObject suppliedAuthority, long suppliedRevision,
                 JSONArray suppliedSelectedDevices, DeviceRosterClient.Active externalActive,
                 GroupScopedAudience.Result certified) throws Exception {
            scoped = true;
            token = Api.prefs(context).getString("token", "");
            if (token.isEmpty()) throw new SecurityException("Сеанс завершён");
            realm = ProfileScope.realm(context);
            authority = copy(suppliedAuthority);
            revision = GroupAuthority.integer(suppliedRevision);
            sender = Api.obj("user_id", store.owner(), "device_id", store.deviceId(),
                    "signal_device_id", store.signalDeviceId(), "identity_key", Base64.getEncoder().encodeToString(
                            store.getIdentityKeyPair().getPublicKey().serialize()));
            group = authority.getString("group_id");
            groupHash = authority.getString("hash");
            Map<String, JSONObject> records = new TreeMap<>();
            JSONArray members = authority.getJSONArray("members");
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                JSONObject root = member.getJSONObject("root");
                JSONObject certificate = certified.certificate(member.getString("user_id"));
                String user = member.getString("user_id");
                records.put(user, certificate);
                // scopedRecords keeps each certificate's text under its scoped roster key for the
                // active check.
                scopedRecords.put(GroupScopedRoster.key(group, user, root), certificate.toString());
            }
            GroupScopedAudience.Result fresh = GroupScopedAudience.verify(authority, suppliedSelectedDevices,
                    records, sender, System.currentTimeMillis());
            // Comparing string forms requires identical content and order, so a certified result
            // produced for other devices or another authority state is rejected.
            if (!fresh.hash.equals(certified.hash) || !fresh.devices.toString().equals(certified.devices.toString())
                    || !fresh.recipients.toString().equals(certified.recipients.toString())) {
                throw new SecurityException("Подмена подписанного состава устройств группы");
            }
            hash = fresh.hash;
            // Recipients are copied from the verified result exactly as it lists them.
            for (int index = 0; index < fresh.recipients.length(); index++) {
                recipients.put(fresh.recipients.getJSONObject(index));
            }
            slot = "sender-v2:scoped:" + group + ":" + suppliedRevision + ":" + store.deviceId()
                    + ":" + groupHash + ":" + hash;
            // Besides the profile, token and authority checks, the scoped check requires the group
            // trust state to be current and every certificate in the history-recipient roster
            // bucket to be unchanged; a missing entry counts as a change.
            active = () -> {
                externalActive.check();
                ProfileScope.require(context, store.owner(), realm);
                if (!E2eeStore.current(context, store) || !token.equals(Api.prefs(context).getString("token", ""))
                        || !groupHash.equals(store.groupState("group-authority:" + group)
                        .getJSONObject("state").getString("hash"))) {
                    throw new SecurityException("Профиль или состав группы изменился");
                }
                GroupTrust.current(context, store, authority);
                GroupAuthorityClient.recipients(authority, fresh.devices, System.currentTimeMillis());
                JSONObject rosterBucket = GroupHistoryRecipient.bucket(store).getJSONObject("rosters");
                for (Map.Entry<String, String> item : scopedRecords.entrySet()) {
                    JSONObject current = rosterBucket.optJSONObject(item.getKey());
                    if (current == null || !item.getValue().equals(current.toString())) {
                        throw new SecurityException("Сертификат группового устройства изменился");
                    }
                    store.checkRosterRoots(current.getJSONObject("anchor").getString("user_id"),
                            current.getJSONObject("state"), current.getJSONObject("anchor"));
                    DeviceRoster.requireMembers(current.getJSONObject("state"),
                            current.getJSONObject("state").getJSONArray("devices"), System.currentTimeMillis());
                }
            };
            active.check();
        }
    }
}
