/*
 * Encrypts and decrypts short-lived service packets over Signal sessions between the local device
 * and one peer device, keeping replay protection in a single persisted group-state record. Sending
 * raises a stored sequence counter, seals metadata that binds both endpoints and an expiry, and
 * encrypts with a SessionCipher. Receiving verifies the envelope and the peer binding, decrypts
 * each new ciphertext once, stores the decoded packet, then folds it into a per-binding ledger and
 * marks its digest as handled. Every state-changing path holds E2eeManager.LOCK and commits the
 * whole record; a failure while the cipher is in use invalidates the loaded store.
 */
package ru.selvilor.app;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

/** Service-message Signal stream with durable replay protection and redelivery support. */
final class SignalTransient {
    /**
     * Group-state key under which the sequence counter, the "packets" map and the "ledgers" map
     * are stored together.
     */
    private static final String RECORD = "transient-v2";
    /**
     * Ceiling on the summed length, in characters, of every ledger's current_packet string:
     * 2,097,152 = 2 × 1024 × 1024.
     */
    private static final long CACHE_LIMIT = 2_097_152L;
    /**
     * Called by the receiver path before the packet is marked handled, so an exception from
     * persist leaves the packet unconsumed.
     */
    interface Receiver { void persist(byte[] message, JSONObject metadata) throws Exception; }

    private static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    private static byte[] raw(String value) { return Base64.decode(value, Base64.NO_WRAP); }
    /**
     * Loads the record and runs it through TransientCache.clean for the given time; the callers
     * then read "seq", "packets" and "ledgers" from the result.
     */
    private static JSONObject state(E2eeStore s, long now) throws Exception {
        return TransientCache.clean(s.groupState(RECORD), now);
    }

    /**
     * Writes back only when cleaning changed the record, comparing serialized JSON text; returns
     * without writing when no store is loaded or the record is empty.
     */
    static void sweep(Context c) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeStore s = E2eeStore.loaded(c);
            if (s == null) return;
            JSONObject current = s.groupState(RECORD);
            if (current.length() == 0) return;
            JSONObject expected = TransientCache.clean(current, System.currentTimeMillis());
            if (!current.toString().equals(expected.toString())) commit(c, s, expected);
        }
    }

    /**
     * True only for a finite, whole, non-negative number no larger than 2^53−1, the largest
     * integer a double holds exactly; for example 3.0 passes, while 3.5 and -1 fail.
     */
    private static boolean count(Object value) {
        if (!(value instanceof Number number)) return false;
        double v = number.doubleValue();
        return Double.isFinite(v) && v == Math.rint(v)
                && v >= 0 && v <= 9_007_199_254_740_991d;
    }

    /**
     * Copies the key names so the loops below can put entries back without iterating the live key
     * set.
     */
    private static List<String> keys(JSONObject value) {
        ArrayList<String> out = new ArrayList<>();
        Iterator<String> it = value.keys();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    /**
     * If saving throws, the loaded store instance is invalidated before the exception is rethrown,
     * so later calls do not keep using it.
     */
    private static void commit(Context c, E2eeStore s, JSONObject next) {
        try {
            s.saveGroupState(RECORD, next);
        } catch (RuntimeException e) {
            E2eeStore.invalidate(s);
            throw e;
        }
    }

    /**
     * Builds the metadata a packet must carry: "context" plus sender_ and recipient_ copies of
     * user_id, device_id, e2ee_device_id and signal_device_id. The local side comes from the store
     * and mine's device_id; incoming swaps the roles, so for a received packet the peer is the
     * sender.
     */
    private static JSONObject expected(E2eeStore s, JSONObject mine, JSONObject peer,
            String type, boolean incoming) throws Exception {
        JSONObject local = new JSONObject().put("user_id", s.owner())
                .put("device_id", mine.getString("device_id"))
                .put("e2ee_device_id", s.deviceId())
                .put("signal_device_id", s.signalDeviceId());
        JSONObject sender = incoming ? peer : local;
        JSONObject recipient = incoming ? local : peer;
        JSONObject out = new JSONObject().put("context", type);
        for (String key : new String[]{
                "user_id", "device_id", "e2ee_device_id", "signal_device_id"}) {
            out.put("sender_" + key, sender.get(key)).put("recipient_" + key, recipient.get(key));
        }
        return out;
    }

    /**
     * Relative lifetime with no absolute deadline; 0L means none in encryptBounded.
     */
    static JSONObject encrypt(Context c, JSONObject mine, JSONObject recipient, byte[] body,
            String type, long ttl) throws Exception {
        return encryptBounded(c, mine, recipient, body, type, ttl, 0L);
    }

    /**
     * Uses the maximum age for the type as ttl, capped by the caller's absolute expiresAt.
     */
    static JSONObject encryptUntil(Context c, JSONObject mine, JSONObject recipient, byte[] body,
            String type, long expiresAt) throws Exception {
        return encryptBounded(c, mine, recipient, body, type,
                TransientPacket.maxAge(type), expiresAt);
    }

    private static JSONObject encryptBounded(Context c, JSONObject mine, JSONObject recipient,
            byte[] body, String type, long ttl, long deadline) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeManager.verifySecureBinding(c, recipient);
            E2eeStore s = E2eeStore.open(c);
            s.requireLocalSendingAuthority();
            if (recipient.optInt("secure_protocol_version") < 2)
                throw new SecurityException("Обновите устройство получателя для защищённого служебного канала");
            if (recipient.getString("user_id").equals(s.owner())
                    && recipient.getString("e2ee_device_id").equals(s.deviceId()))
                throw new SecurityException("Локальному устройству не нужен сетевой Signal-пакет");
            // ttl must lie in 1..maxAge(type), so a caller cannot extend a packet past the type's
            // limit.
            if (ttl < 1 || ttl > TransientPacket.maxAge(type))
                throw new SecurityException("Неверный срок служебного пакета");
            long now = System.currentTimeMillis();
            // Example: now = 1000, ttl = 500. A deadline of 1200 gives expires 1200, and a
            // deadline of 0 gives 1500. A deadline of 900 gives 900, which the next check rejects.
            long expires = deadline == 0L ? now + ttl : Math.min(now + ttl, deadline);
            if (expires <= now) throw new SecurityException("Разрешение служебной передачи истекло");
            JSONObject cache = state(s, now);
            long seq = cache.getLong("seq");
            // The counter stops at 2^53−1, so the value written back stays an exactly
            // representable number.
            if (seq >= 9_007_199_254_740_991L)
                throw new SecurityException("Счётчик служебных пакетов исчерпан");
            cache.put("seq", seq + 1);
            // The counter is committed before sealing, so a number is not reused even if
            // encryption fails afterwards.
            commit(c, s, cache);
            // The sealed frame carries the outgoing metadata plus a random id, the new sequence
            // number, issued_at and expires_at.
            byte[] plain = TransientPacket.seal(expected(s, mine, recipient, type, false)
                    .put("id", UUID.randomUUID().toString()).put("seq", seq + 1)
                    .put("issued_at", now).put("expires_at", expires), body)
                    .getBytes(StandardCharsets.UTF_8);
            try {
                // Copy of the recipient whose device_id is replaced by its e2ee_device_id for
                // session setup.
                JSONObject peer = new JSONObject(recipient.toString())
                        .put("device_id", recipient.getString("e2ee_device_id"));
                String peerUserId = recipient.getString("user_id");
                E2eeManager.ensureSessions(c, s, peerUserId, new JSONArray().put(peer));
                // Sending authority is checked again after session setup and immediately before
                // encrypting.
                s.requireLocalSendingAuthority();
                SessionCipher cipher = new SessionCipher(s,
                        new SignalProtocolAddress(peerUserId, recipient.getInt("signal_device_id")));
                CiphertextMessage msg = cipher.encrypt(plain);
                // ciphertext_type tells the receiver whether to parse ct as a PreKeySignalMessage
                // or a SignalMessage.
                return new JSONObject().put("v", 2)
                        .put("secure_protocol_version", 2)
                        .put("ciphertext_type", msg.getType() == CiphertextMessage.PREKEY_TYPE
                                ? "prekey" : "signal")
                        .put("ct", b64(msg.serialize()))
                        .put("e2ee_device_id", s.deviceId())
                        .put("signal_device_id", s.signalDeviceId())
                        .put("identity_key", b64(s.getIdentityKeyPair().getPublicKey().serialize()))
                        .put("enc_public_key", mine.getString("enc_public"))
                        .put("sender_sign_key", mine.getString("sign_public"))
                        .put("e2ee_proof", E2eeManager.signSecureDeviceRegistration(c,
                                mine.getString("device_id"), mine.getString("enc_public"),
                                mine.getString("sign_public"),
                                2));
            } catch (Exception e) {
                E2eeStore.invalidate(s);
                throw e;
            } finally {
                // The plaintext is wiped on success and on failure.
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /**
     * Packet id: SHA-256 over one type byte (1 for prekey, 2 otherwise) followed by the decoded ct
     * bytes, returned as 64 lowercase hex characters. The same bytes labelled with the other type
     * therefore get a different id.
     */
    private static String digest(JSONObject envelope) throws Exception {
        byte[] record = raw(envelope.getString("ct"));
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        d.update((byte) ("prekey".equals(envelope.getString("ciphertext_type")) ? 1 : 2));
        StringBuilder out = new StringBuilder();
        for (byte b : d.digest(record)) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    /**
     * Plain decryption; with no receiver, a packet that has already been consumed is always
     * rejected.
     */
    static Opened decrypt(Context c, JSONObject mine, JSONObject envelope,
            String peerUserId, String peerE2eeDeviceId, String type) throws Exception {
        return decrypt(c, mine, envelope, peerUserId, peerE2eeDeviceId, type, null);
    }

    /**
     * The receiver has already been given the body, so the returned copy is wiped and replaced
     * with an empty array; the duplicate flag and metadata are kept.
     */
    static Opened deliver(Context c, JSONObject mine, JSONObject envelope, String peerUserId,
            String peerE2eeDeviceId, String type, Receiver receiver) throws Exception {
        if (receiver == null) throw new IllegalArgumentException("Нужен обработчик события");
        Opened result = decrypt(c, mine, envelope, peerUserId, peerE2eeDeviceId, type, receiver);
        Arrays.fill(result.body, (byte) 0);
        return new Opened(new byte[0], result.duplicate, result.metadata);
    }

    private static Opened decrypt(Context c, JSONObject mine, JSONObject envelope,
            String peerUserId, String peerE2eeDeviceId, String type, Receiver receiver) throws Exception {
        synchronized (E2eeManager.LOCK) {
            // State-mode types cannot go through the receiver path.
            if (receiver != null && TransientPacket.stateMode(type))
                throw new SecurityException("Нужен контекст служебного события");
            // Snapshots of owner, profile and token. The check below throws if any of them changes
            // or the store is no longer current, and it runs again around each commit and around
            // the receiver call.
            String ownerSnapshot = Api.prefs(c).getString("user_id", "");
            String profileSnapshot = ProfileScope.realm(c);
            String tokenSnapshot = Api.prefs(c).getString("token", "");
            String kind = envelope.optString("ciphertext_type");
            // Rejects envelopes that are not version 2, have an unknown ciphertext type, or have
            // base64 ct longer than 131,072 characters.
            if (envelope.optInt("v") != 2
                    || envelope.optInt("secure_protocol_version") != 2
                    || !Arrays.asList("prekey", "signal").contains(kind)
                    || envelope.getString("ct").length() > 128 * 1024)
                throw new SecurityException("Нужен служебный Signal-пакет версии 2");
            // The peer identity comes from the caller's arguments, not the envelope, and it is
            // bound to the envelope's keys before the store is opened.
            JSONObject verified = new JSONObject(envelope.toString())
                    .put("user_id", peerUserId).put("device_id", peerE2eeDeviceId)
                    .put("sign_public_key", envelope.getString("sender_sign_key"));
            E2eeManager.verifySecureBinding(c, verified);
            E2eeStore s = E2eeStore.open(c);
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(c, s) || !ownerSnapshot.equals(s.owner())
                        || !profileSnapshot.equals(ProfileScope.realm(c))
                        || !tokenSnapshot.equals(Api.prefs(c).getString("token", "")))
                    throw new SecurityException("Защищённый профиль закрыт");
            };
            active.check();
            JSONObject expectedMetadata = expected(s, mine, verified, type, true);
            long now = System.currentTimeMillis();
            String packetId = digest(envelope);
            JSONObject cache = state(s, now);
            JSONObject packets = cache.getJSONObject("packets");
            JSONObject ledgers = cache.getJSONObject("ledgers");
            // Persists whatever cleaning removed before any later step can throw.
            commit(c, s, cache);
            String recoveredPacket;
            JSONObject packetRecord = packets.optJSONObject(packetId);
            String exactPacket = packetRecord == null ? null
                    : packetRecord.optString("wire", null);
            // There are three cases for a known digest. A consumed packet is answered only for a
            // receiver redelivery with the same binding and unexpired stored metadata. A
            // ledger-tagged packet replays the ledger's current packet only while that packet is
            // still the ledger's current digest. Otherwise any stored decoded wire is reused.
            if (packetRecord != null && packetRecord.optBoolean("consumed")) {
                String binding = TransientPacket.binding(expectedMetadata);
                if (receiver == null || !binding.equals(packetRecord.optString("binding"))
                        || !packetRecord.has("metadata")
                        || packetRecord.getJSONObject("metadata").getLong("expires_at") <= now)
                    throw new SecurityException("Служебное событие уже обработано");
                active.check();
                s.requireLocalSendingAuthority();
                return new Opened(new byte[0], true,
                        new JSONObject(packetRecord.getJSONObject("metadata").toString()));
            } else if (packetRecord != null && packetRecord.has("ledger")) {
                JSONObject ledger = ledgers.optJSONObject(packetRecord.getString("ledger"));
                if (ledger == null || !packetId.equals(ledger.optString("current_digest"))
                        || !ledger.has("current_packet"))
                    throw new SecurityException("Повтор или откат служебного состояния");
                recoveredPacket = ledger.getString("current_packet");
            } else {
                recoveredPacket = exactPacket;
            }
            // First sight of this ciphertext: decrypt it through the Signal session.
            if (recoveredPacket == null) {
                byte[] record = raw(envelope.getString("ct"));
                SessionCipher cipher = new SessionCipher(s,
                        new SignalProtocolAddress(peerUserId, verified.getInt("signal_device_id")));
                byte[] plain = null;
                try {
                    if ("prekey".equals(kind)) {
                        // The sender identity must match the verified binding before the session is touched.
                        PreKeySignalMessage message = new PreKeySignalMessage(record);
                        if (!b64(message.getIdentityKey().serialize())
                                .equals(verified.getString("identity_key")))
                            throw new SecurityException("Signal prekey содержит непроверенный ключ отправителя");
                        plain = cipher.decrypt(message);
                    } else {
                        plain = cipher.decrypt(new SignalMessage(record));
                    }
                    String packet = new String(plain, StandardCharsets.UTF_8);
                    TransientPacket.Frame received = TransientPacket.decode(packet);
                    // The context is taken from the frame itself, so this check covers everything
                    // except the context; the exact type is enforced by the later open with the
                    // full expected metadata.
                    TransientPacket.open(packet, new JSONObject(expectedMetadata.toString())
                            .put("context", received.metadata.getString("context")), now);
                    int queuedPackets = 0;
                    for (String key : keys(packets))
                        if (packets.getJSONObject(key).has("wire")) queuedPackets++;
                    // At most 512 packet entries in total, and at most 32 that still hold an
                    // undelivered wire copy.
                    if (packets.length() >= 512
                            || queuedPackets >= 32)
                        throw new SecurityException("Лимит временных служебных пакетов");
                    // The decoded packet is saved before acceptance, because the Signal session
                    // has already advanced past this message. A later failure can then be retried
                    // from the cache without decrypting again.
                    packets.put(packetId, new JSONObject().put("wire", packet)
                            .put("expires", received.metadata.getLong("expires_at")));
                    Arrays.fill(received.body, (byte) 0);
                    active.check();
                    commit(c, s, cache);
                    recoveredPacket = packet;
                } catch (Exception e) {
                    E2eeStore.invalidate(s);
                    throw e;
                } finally {
                    if (plain != null) Arrays.fill(plain, (byte) 0);
                }
            }
            String binding = TransientPacket.binding(expectedMetadata);
            // A new binding is refused once 512 ledgers exist; existing bindings may still be
            // updated.
            if (!ledgers.has(binding) && ledgers.length() >= 512)
                throw new SecurityException("Лимит служебных контекстов");
            TransientPacket.Accepted accepted = TransientPacket.accept(
                    ledgers.optJSONObject(binding), recoveredPacket, expectedMetadata,
                    packetId, now);
            // Counts the new state for this binding plus every other ledger's current_packet. For
            // example, 1,500,000 + 700,000 = 2,200,000 exceeds 2,097,152 and is refused.
            long retained = accepted.state.optString("current_packet", "").length();
            for (String key : keys(ledgers)) if (!key.equals(binding))
                retained += ledgers.getJSONObject(key).optString("current_packet", "").length();
            if (retained > CACHE_LIMIT)
                throw new SecurityException("Лимит временного кэша состояния");
            // The second open uses the full expected metadata, including the caller's type as the
            // context.
            TransientPacket.Frame opened = TransientPacket.open(recoveredPacket,
                    expectedMetadata, System.currentTimeMillis());
            JSONObject metadata = new JSONObject(opened.metadata.toString());
            Arrays.fill(opened.body, (byte) 0);
            try {
                if (receiver != null) {
                    active.check();
                    // The record text must be unchanged after persist; any store write made during
                    // the callback aborts delivery.
                    String beforeCommit = s.groupState(RECORD).toString();
                    s.requireLocalSendingAuthority();
                    byte[] deliveryCopy = accepted.body.clone();
                    try {
                        receiver.persist(deliveryCopy, new JSONObject(metadata.toString()));
                    } finally {
                        Arrays.fill(deliveryCopy, (byte) 0);
                    }
                    active.check();
                    if (!beforeCommit.equals(s.groupState(RECORD).toString()))
                        throw new SecurityException("Служебный канал изменился во время сохранения");
                    s.requireLocalSendingAuthority();
                    // The packet is reopened at the current time after persist, so one that
                    // expired during the callback throws before being marked handled.
                    byte[] reopened = TransientPacket.open(recoveredPacket, expectedMetadata,
                            System.currentTimeMillis()).body;
                    Arrays.fill(reopened, (byte) 0);
                }
                // The ledger update and the packet's consumed marker go into the same commit.
                ledgers.put(binding, accepted.state);
                JSONObject consumed = new JSONObject()
                        .put("expires", accepted.state.getLong("until"));
                // State-mode packets point at their ledger so that a repeat is checked against the
                // ledger's current digest; other packets are simply consumed.
                if (TransientPacket.stateMode(type)) consumed.put("ledger", binding);
                else consumed.put("consumed", true);
                // The binding and metadata are kept so that a later redelivery of the same
                // envelope can be answered as a duplicate.
                if (receiver != null) consumed.put("binding", binding)
                        .put("metadata", metadata);
                packets.put(packetId, consumed);
                active.check();
                commit(c, s, cache);
                active.check();
                return new Opened(accepted.body, accepted.duplicate, metadata);
            } catch (Exception e) {
                // Wipes the accepted body on failure before rethrowing.
                Arrays.fill(accepted.body, (byte) 0);
                throw e;
            }
        }
    }

    private static boolean matches(String value, String expected, boolean prefix) {
        return prefix ? value.startsWith(expected) : value.equals(expected);
    }

    /**
     * Exact-type purge on the currently opened store.
     */
    static void purge(Context c, String type) throws Exception {
        purge(c, E2eeStore.open(c), type, false);
    }

    static void purgePrefix(Context c, E2eeStore s, String prefix) throws Exception {
        purge(c, s, prefix, true);
    }

    /**
     * Ledgers whose third newline-separated key field matches the selector are retired. Queued
     * packets whose context matches lose their wire copy and become consumed. A null selector only
     * cleans and commits.
     */
    private static void purge(Context c, E2eeStore s, String selector,
            boolean prefix) throws Exception {
        synchronized (E2eeManager.LOCK) {
            JSONObject cache = state(s, System.currentTimeMillis());
            JSONObject ledgers = cache.getJSONObject("ledgers");
            JSONObject packets = cache.getJSONObject("packets");
            if (selector != null) {
                for (String key : keys(ledgers)) {
                    String[] parts = key.split("\n", -1);
                    if (matches(parts[2], selector, prefix))
                        ledgers.put(key, TransientPacket.retire(ledgers.getJSONObject(key)));
                }
                for (String key : keys(packets)) {
                    JSONObject item = packets.getJSONObject(key);
                    if (item.has("wire") && matches(TransientPacket.decode(item.getString("wire"))
                            .metadata.getString("context"), selector, prefix)) {
                        item.remove("wire");
                        item.put("consumed", true);
                    }
                }
            }
            commit(c, s, cache);
        }
    }

    /**
     * Result of a decrypt: body bytes, a duplicate flag and the packet metadata.
     */
    static final class Opened {
        final byte[] body; final boolean duplicate; final JSONObject metadata;
        Opened(byte[] b, boolean d, JSONObject m) {
            body = b; duplicate = d; metadata = m;
        }
    }
}
