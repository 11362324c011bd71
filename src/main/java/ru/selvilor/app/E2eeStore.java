/*
 * Keeps one account's end-to-end encryption state (Signal identity, prekeys, sessions, sender
 * keys, peer identities, message caches, the outbox and a large map of group and roster records)
 * in a single JSON tree that is sealed and written to one file per user. A static map holds at
 * most one open store per profile cache key; open creates and loads it, while invalidate and
 * lockProfiles drop it so that later current checks fail. Mutators edit the in-memory tree and
 * then call save, which re-checks the profile scope, seals the tree and replaces the file through
 * a temporary file. Inside atomic, save only marks the tree dirty, one write happens at the end,
 * and the tree is restored from a copy if the work fails. Most replace methods take the value the
 * caller last read, compare its serialized form with what is stored, and put the prior value back
 * when saving fails.
 */
package ru.selvilor.app;

import android.content.Context;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

final class E2eeStore implements SignalProtocolStore {
    private static final String KEY_ALIAS_V1 = "mayak.e2ee.wrap.v1";
    private static final String KEY_ALIAS_V2 = "mayak.e2ee.wrap.v2";
    /**
     * One shared generator supplies the random Signal device id, registration id and prekey ids.
     */
    private static final SecureRandom RNG = new SecureRandom();
    // Open stores, keyed by the profile cache key of their owner.
    private static final Map<String, E2eeStore> STORES = new HashMap<>();

    /**
     * Application context, so the store does not pin the Activity or Service that opened it.
     */
    private final Context app;
    /**
     * Path built from the sanitized user id; prepareReplacement rebuilds the same name
     * independently, so both must keep the same naming rule.
     */
    private final File file;
    private final String owner;
    /**
     * Profile realm captured at construction; save refuses to write unless the tree's
     * profile_realm still equals it.
     */
    private final String realm;
    /**
     * Key under which this instance is registered in STORES, fixed for the instance's lifetime.
     */
    private final String cacheKey;
    /**
     * Whole decrypted state. Rollbacks replace this reference or whole buckets, so a bucket object
     * fetched before a rollback points into the discarded tree and must be fetched again with
     * bucket.
     */
    private JSONObject root;
    /**
     * True only while atomic is running caller work; save then records atomicDirty instead of
     * writing to disk.
     */
    private boolean atomicWriting;
    /**
     * Set by save during atomic work; atomic writes once at the end only when this is true.
     */
    private boolean atomicDirty;
    /**
     * Liveness check given to atomic. It stays set through the final save, where save runs it once
     * more just before touching the file.
     */
    private DeviceRosterClient.Active atomicGuard;
    /**
     * Hash set of retired message ids parsed from retiredSource; rebuilt lazily by messageRetired.
     */
    private Set<String> retiredIndex;
    /**
     * Exact stored string that retiredIndex was built from; starts null, so the first
     * messageRetired call always parses.
     */
    private String retiredSource;

    /**
     * Body run by atomic. Any exception it throws rolls the whole tree back to the copy taken
     * before it started.
     */
    interface LocalWork<T> { T run() throws Exception; }

    /**
     * Runs work as one transaction on the tree: all saves made inside it are deferred, and a
     * single write happens after the work returns and every liveness check passes again. The lock
     * is held throughout, so no other synchronized method can interleave with the work.
     */
    synchronized <T> T atomic(DeviceRosterClient.Active active, LocalWork<T> work) throws Exception {
        // Both flags are tested because atomicWriting is cleared before the final save while
        // atomicGuard stays set until the finally block; a call arriving in that window is still
        // treated as nested and refused.
        if (atomicWriting || atomicGuard != null)
            throw new IllegalStateException("Вложенная запись криптографического состояния запрещена");
        ProfileScope.require(app, owner, realm);
        if (!current(app, this))
            throw new SecurityException("Защищённый профиль закрыт");
        active.check();
        // Deep copy through the JSON text, because the work mutates nested bucket objects in place
        // and a shallow copy would share them with the live tree.
        JSONObject copy = new JSONObject(root.toString());
        atomicWriting = true;
        atomicDirty = false;
        atomicGuard = active;
        T result;
        try {
            result = work.run();
            active.check();
            ProfileScope.require(app, owner, realm);
            if (!current(app, this))
                throw new SecurityException("Защищённый профиль закрыт");
            // atomicWriting must be false before save is called, otherwise save would just set the
            // dirty flag again and nothing would reach disk. Work that changed nothing causes no
            // write.
            boolean changed = atomicDirty;
            atomicWriting = false;
            if (changed) save();
        } catch (Throwable failure) {
            // Restores the pre-work tree on any failure, including a failed final save or a
            // liveness check that failed after the work returned.
            root = copy;
            // Rethrows checked exceptions and errors unchanged; the last line only covers a
            // Throwable that is neither, which cannot be thrown as is from a method declaring
            // Exception.
            if (failure instanceof Exception) throw (Exception) failure;
            if (failure instanceof Error) throw (Error) failure;
            throw new IllegalStateException("Не удалось сохранить криптографическое состояние");
        } finally {
            atomicWriting = false;
            atomicDirty = false;
            atomicGuard = null;
        }
        // The file is already written at this point, so a failed check no longer rolls back.
        // Instead the instance is dropped from STORES, current then reports it stale, and the next
        // open reloads from disk.
        try {
            active.check();
        } catch (Throwable endFailure) {
            invalidate(this);
            if (endFailure instanceof Exception) throw (Exception) endFailure;
            if (endFailure instanceof Error) throw (Error) endFailure;
            throw new IllegalStateException("Запись завершена, но профиль закрыт");
        }
        return result;
    }

    /**
     * One-way switch to protection epoch 2. Once the stored epoch reaches the requested value the
     * call returns without change, so repeating it is harmless. The switch empties the session,
     * sender-key, message-cache and outbox buckets and deletes group records whose keys match the
     * listed names or prefixes.
     */
    synchronized void activateVerifiedChatEpoch(int epoch) throws Exception {
        // Only epoch 2 is accepted; any other value, lower or higher, is refused before anything
        // is read.
        if (epoch != 2)
            throw new SecurityException("Неподтверждённая версия защиты");
        if (root.optInt("verified_chat_epoch", 0) >= epoch)
            return;
        // Refused inside atomic because the save below would only mark the tree dirty, so the wipe
        // would be committed or rolled back together with unrelated caller work.
        if (atomicWriting)
            throw new SecurityException("Нельзя очищать состояние во время шифрования");
        JSONObject backup = new JSONObject(root.toString());
        try {
            // Replacing each bucket with a fresh empty object drops every entry at once. Group
            // keys not in the list below, such as rosters and group authorities, survive.
            for (String key : new String[]{"sessions", "sender_keys", "local_messages",
                    "search_messages", "e2ee_outbox", "e2ee_outbox_threads"})
                root.put(key, new JSONObject());
            JSONObject groups = bucket("group_state");
            List<String> removable = new ArrayList<>();
            // Matching keys are collected first and removed afterwards, so the key iterator is
            // never used while the bucket is being changed.
            for (Iterator<String> keys = groups.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("retired-messages-v1")
                        || key.equals("group-signal-sessions-v1")
                        || key.equals("group-history-recipient-v1")
                        || key.startsWith("archive-message:")
                        || key.startsWith("group-archive-send:")
                        || key.startsWith("sender-v2:")
                        || key.startsWith("group-history:")
                        || key.startsWith("group-history-source:"))
                    removable.add(key);
            }
            for (String key : removable)
                groups.remove(key);
            // The epoch is written last in the same tree, so the wipe and the new epoch reach disk
            // in one save.
            root.put("verified_chat_epoch", epoch);
            save();
        } catch (Exception failure) {
            // On failure the tree is restored and the instance dropped from STORES, so the next
            // open reloads whatever the file actually holds.
            root = backup;
            invalidate(this);
            throw failure;
        }
    }

    /**
     * Drops every open store. Instances already handed out fail current afterwards because the map
     * no longer holds them.
     */
    static synchronized void lockProfiles() {
        STORES.clear();
    }

    /**
     * Lookup only: returns the open store for the signed-in user id from preferences, or null;
     * never loads or creates one. With no signed-in user it looks up the cache key of the empty
     * id.
     */
    static synchronized E2eeStore loaded(Context context) {
        return STORES.get(ProfileScope.cacheKey(context, Api.prefs(context).getString("user_id", "")));
    }

    /**
     * True only when this exact instance is still registered under its own key and that key is the
     * signed-in user's key. A store kept from a previous account, or one replaced by a newer open,
     * fails.
     */
    static synchronized boolean current(Context context, E2eeStore store) {
        return store != null && STORES.get(store.cacheKey) == store
                && store.cacheKey.equals(ProfileScope.cacheKey(
                context, Api.prefs(context).getString("user_id", "")));
    }

    /**
     * Walks the cause chain looking for AEADBadTagException, which GCM raises when the key is
     * wrong or the sealed bytes were altered.
     */
    private static boolean hasTagFailure(Throwable failure) {
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof AEADBadTagException) return true;
        }
        return false;
    }

    /**
     * Classifies a failure as a local key problem when the cause chain holds
     * LocalIdentityUnavailable, a GCM tag failure, or a message starting with one of two fixed
     * prefixes. The first prefix is also the start of LOCAL_IDENTITY_MESSAGE, so an exception that
     * copied that message but lost its type still matches.
     */
    static boolean localKeyFailure(Throwable failure) {
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof LocalIdentityUnavailable) return true;
        }
        if (hasTagFailure(failure)) return true;
        // Only messages are tested here; an owner mismatch from validateLoadedIdentity is a plain
        // SecurityException with another message, so it is not classed as a key failure.
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            String message = cursor.getMessage();
            if (message != null && (message.startsWith("Не удалось открыть локальные ключи")
                    || message.startsWith("Ключ локального хранилища"))) return true;
        }
        return false;
    }

    /**
     * Moves the user's state file and any leftover temporary file aside under one random
     * .unreadable-UUID suffix so a fresh profile can be created, then forgets the open store. The
     * moved files are kept, not deleted.
     */
    static synchronized void prepareReplacement(Context context) throws Exception {
        String id = Api.prefs(context).getString("user_id", "");
        if (id.isEmpty()) throw new IOException("Сначала войдите в аккаунт");
        // Must match the constructor's naming: every character outside A-Z, a-z, 0-9, underscore
        // and hyphen becomes an underscore, so user id a.b@c maps to e2ee-state-a_b_c.bin.
        File current = new File(context.getFilesDir(), "e2ee-state-" + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".bin");
        File temporary = new File(current.getParentFile(), current.getName() + ".tmp");
        String suffix = ".unreadable-" + UUID.randomUUID();
        File currentBackup = new File(current.getParentFile(), current.getName() + suffix);
        boolean movedCurrent = false;
        // A missing state file is fine; only an existing one has to be moved, and a failed rename
        // stops before anything else changes.
        if (current.exists()) {
            if (!current.renameTo(currentBackup))
                throw new IOException("Не удалось сохранить прежний профиль");
            movedCurrent = true;
        }
        // The temporary file must go too, because the constructor refuses to create a new identity
        // while a .tmp exists without a main file.
        if (temporary.exists() && !temporary.renameTo(new File(
                temporary.getParentFile(), temporary.getName() + suffix))) {
            // If the temporary file cannot be moved, the main file is renamed back so the profile
            // stays as it was; a failed restore gets its own message.
            if (movedCurrent && !currentBackup.renameTo(current))
                throw new IOException("Не удалось восстановить путь прежнего профиля после ошибки резервного копирования");
            throw new IOException("Не удалось сохранить незавершённый профиль");
        }
        // Removal happens only after both renames succeed, so a failed preparation leaves the open
        // store usable.
        STORES.remove(ProfileScope.cacheKey(context, id));
    }

    /**
     * Looser than current: it only checks that the store registered for the signed-in user is this
     * instance and does not compare the instance's own cache key.
     */
    static synchronized boolean avatarCurrent(Context context, E2eeStore store) {
        return store != null && STORES.get(ProfileScope.cacheKey(
                context, Api.prefs(context).getString("user_id", ""))) == store;
    }

    /**
     * Returns the registered store for the signed-in user or constructs and registers one. A
     * constructor exception propagates and nothing is registered, so the next call tries again.
     */
    static synchronized E2eeStore open(Context context) throws Exception {
        String id = Api.prefs(context).getString("user_id", "");
        if (id.isEmpty()) throw new IllegalStateException("Нет пользователя для E2EE");
        String cacheKey = ProfileScope.cacheKey(context, id);
        E2eeStore store = STORES.get(cacheKey);
        // Creation happens under the class lock, so two threads opening the same profile get the
        // same instance.
        if (store == null) {
            store = new E2eeStore(context, id);
            STORES.put(cacheKey, store);
        }
        return store;
    }

    /**
     * Drops whichever store is registered for the signed-in user, even if the caller holds a
     * different instance.
     */
    static synchronized void invalidate(Context context) {
        STORES.remove(ProfileScope.cacheKey(context, Api.prefs(context).getString("user_id", "")));
    }

    /**
     * Removes the entry only when it still holds this exact instance, so a stale store cannot
     * evict a newer one registered under the same key.
     */
    static synchronized void invalidate(E2eeStore store) {
        if (STORES.get(store.cacheKey) == store) STORES.remove(store.cacheKey);
    }

    /**
     * Loads or creates the state file, then runs the expiry sweeps. Any exception leaves the
     * half-built instance unregistered because open registers only after construction returns.
     */
    private E2eeStore(Context context, String userId) throws Exception {
        app = context.getApplicationContext();
        owner = userId;
        realm = ProfileScope.realm(context);
        cacheKey = ProfileScope.cacheKey(context, userId);
        String safeId = userId.replaceAll("[^A-Za-z0-9_-]", "_");
        file = new File(app.getFilesDir(), "e2ee-state-" + safeId + ".bin");
        // An existing file is always loaded; a new identity is created only when neither the file
        // nor a temporary copy exists.
        if (file.exists()) {
            load();
        } else {
            File replacement = new File(file.getParentFile(), file.getName() + ".tmp");
            // A leftover .tmp with no main file may be the only copy of an interrupted save;
            // creating a new identity here would abandon it, so loading fails as a local key
            // problem instead.
            if (replacement.exists()) {
                throw new LocalIdentityUnavailable(new IOException(
                        "Найдено незавершённое сохранение"));
            }
            // The fresh file is read back through load, so a new profile goes through the same
            // decryption and validation as an existing one.
            init();
            load();
        }
        // Cleans the transient cache at load time and writes only when the cleaned form differs as
        // text, so an unchanged cache causes no disk write.
        JSONObject transient2 = groupState("transient-v2");
        if (transient2.length() > 0) {
            long now0 = System.currentTimeMillis();
            JSONObject cleaned = TransientCache.clean(transient2, now0);
            if (!transient2.toString().equals(cleaned.toString()))
                saveGroupState("transient-v2", cleaned);
        }
        // Same pattern for control delivery records: purge by current time, write only if
        // something was dropped.
        JSONObject controlDelivery = groupState("control-delivery-v1");
        if (controlDelivery.length() > 0) {
            long now = System.currentTimeMillis();
            JSONObject cleaned = SignalControlDelivery.purge(controlDelivery, now);
            if (!controlDelivery.toString().equals(cleaned.toString()))
                saveGroupState("control-delivery-v1", cleaned);
        }
        // The three sweeps may throw, in which case open fails and no store is registered.
        sweepGroupOffers(System.currentTimeMillis());
        sweepHistoryRecipients(System.currentTimeMillis());
        sweepHistoryPublications(System.currentTimeMillis());
    }

    /**
     * Builds and writes a brand-new profile. Ids and the identity key are random, all key and
     * session buckets start empty, and -1 with time 0 mark that no current signed or last-resort
     * prekey exists yet.
     */
    private void init() throws Exception {
        root = new JSONObject();
        root.put("v", 1);
        root.put("owner", owner);
        root.put("profile_realm", realm);
        root.put("device_id", UUID.randomUUID().toString());
        // nextInt(127) yields 0 to 126, so the Signal device id falls in 1 to 127, the range
        // validateLoadedIdentity and setSignalDeviceId accept.
        root.put("signal_device_id", 1 + RNG.nextInt(127));
        // Likewise 1 to 16380, matching MAX_REGISTRATION_ID.
        root.put("registration_id", 1 + RNG.nextInt(16380));
        root.put("identity", b64(IdentityKeyPair.generate().serialize()));
        for (String key : new String[]{"prekeys", "signed", "kyber", "sessions", "identities", "sender_keys", "last_resort", "last_resort_uses"})
            root.put(key, new JSONObject());
        // -1 is the same default currentSignedId and currentLastResortId return when the field is
        // missing.
        root.put("current_signed", -1);
        root.put("current_signed_at", 0L);
        root.put("current_last_resort", -1);
        root.put("current_last_resort_at", 0L);
        save();
    }

    /**
     * Reads a secret key from the Android Keystore under the given alias. Returns null when the
     * alias is absent or holds a non-secret entry; it never creates a key.
     */
    private SecretKey existingKey(String keyAlias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(keyAlias, null);
        return entry instanceof KeyStore.SecretKeyEntry
                ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
    }

    // Blob layout: one byte IV length, the IV, then the AES-GCM ciphertext.
    private JSONObject decryptState(byte[] blob, SecretKey key) throws Exception {
        // The length byte is read unsigned. For example a first byte of 12 means bytes 1 to 12 are
        // the IV and the ciphertext starts at byte 13.
        int ivLen = blob[0] & 0xff;
        // IV lengths outside 12 to 16 are rejected, and at least one byte must follow the IV,
        // before any key is used.
        if (ivLen < 12 || ivLen > 16 || blob.length <= ivLen + 1)
            throw new IOException("Повреждено локальное E2EE-хранилище");
        byte[] iv = Arrays.copyOfRange(blob, 1, 1 + ivLen);
        byte[] encrypted = Arrays.copyOfRange(blob, 1 + ivLen, blob.length);
        // 128-bit GCM tag; a wrong key or altered bytes make doFinal throw AEADBadTagException,
        // which hasTagFailure recognizes.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] raw = cipher.doFinal(encrypted);
        try {
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException failure) {
            throw new IOException("Некорректный формат локального профиля");
        } finally {
            // The decrypted JSON bytes are zeroed whether parsing succeeds or fails.
            Arrays.fill(raw, (byte) 0);
        }
    }

    /**
     * Only format 1 is accepted; init writes this value as v.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Files shorter than this are rejected before any decryption is attempted.
     */
    private static final int MIN_FILE_BYTES = 16;
    /**
     * Upper bounds shared by init, validateLoadedIdentity and setSignalDeviceId.
     */
    private static final int MAX_SIGNAL_DEVICE_ID = 127;
    private static final int MAX_REGISTRATION_ID = 16380;
    private static final String NEW_WRAP_KEY = "mayak.e2ee.wrap.v2";
    private static final String OLD_WRAP_KEY = "mayak.e2ee.wrap.v1";

    /**
     * Rejects a decrypted tree that is not a usable profile for this user. The owner check runs
     * outside the try block and throws a plain SecurityException; every later failure is wrapped
     * in LocalIdentityUnavailable so localKeyFailure reports it as a local key problem.
     */
    private void validateLoadedIdentity() throws Exception {
        if (!owner.equals(root.opt("owner")))
            throw new SecurityException("E2EE identity принадлежит другому пользователю");
        byte[] rawIdentity = null;
        try {
            // Each field must be a JSON number that is finite and whole: 3 and 3.0 pass, 3.5
            // fails, and the string "3" fails because it is not a Number.
            for (String n : new String[]{"v", "signal_device_id", "registration_id"}) {
                Object raw = root.opt(n);
                if (!(raw instanceof Number) || !Double.isFinite(((Number) raw).doubleValue())
                        || ((Number) raw).doubleValue() != Math.rint(((Number) raw).doubleValue()))
                    throw new SecurityException("Неверные параметры локального профиля");
            }
            // The ranges match init: Signal device id 1 to 127, registration id 1 to 16380,
            // version exactly 1; device_id must be 1 to 128 characters from letters, digits and .
            // _ : -.
            double signalId = ((Number) root.get("signal_device_id")).doubleValue();
            double registrationId = ((Number) root.get("registration_id")).doubleValue();
            if (((Number) root.get("v")).doubleValue() != FORMAT_VERSION
                    || signalId < 1 || signalId > MAX_SIGNAL_DEVICE_ID
                    || registrationId < 1 || registrationId > MAX_REGISTRATION_ID
                    || !(root.opt("device_id") instanceof String)
                    || !root.getString("device_id").matches("[A-Za-z0-9._:-]{1,128}")
                    || !(root.opt("identity") instanceof String)
                    || root.getString("identity").length() > 1024)
                throw new SecurityException("Неверные параметры локального профиля");
            // The identity string is capped at 1024 characters before decoding, and the decoded
            // key bytes are zeroed in the finally block.
            rawIdentity = un64(root.getString("identity"));
            final IdentityKeyPair identity = new IdentityKeyPair(rawIdentity);
            // The stored public key must be the one derived from the stored private key; a pair
            // that does not match is refused.
            if (!Arrays.equals(identity.getPrivateKey().publicKey().serialize(),
                    identity.getPublicKey().serialize()))
                throw new SecurityException("Публичный и приватный ключи профиля не совпадают");
            // Known buckets may be absent, since bucket creates them on demand, but when present
            // each must be a JSON object.
            for (String name : new String[]{"prekeys", "signed", "kyber", "sessions",
                    "identities", "sender_keys", "last_resort", "last_resort_uses",
                    "group_state"})
                if (root.has(name) && !(root.opt(name) instanceof JSONObject))
                    throw new SecurityException("Неверное состояние локального профиля");
        } catch (Exception cause) {
            throw new LocalIdentityUnavailable(cause);
        } finally {
            if (rawIdentity != null) Arrays.fill(rawIdentity, (byte) 0);
        }
    }

    /**
     * Reads the whole file and decrypts it either in the current format or with one of the two
     * legacy Keystore keys. A legacy file is validated and then always saved, which rewrites it in
     * the current format.
     */
    private void load() throws Exception {
        byte[] disk = readAll(file);
        // Too short to hold the sealed data, so it is reported as a local key problem without
        // trying to decrypt.
        if (disk.length < MIN_FILE_BYTES)
            throw new LocalIdentityUnavailable(new IOException("Повреждено локальное E2EE-хранилище"));
        // The current format is opened by E2eeLocalCipher; its I/O and crypto failures and a JSON
        // parse failure all become LocalIdentityUnavailable.
        if (E2eeLocalCipher.isCurrent(disk)) {
            byte[] encoded;
            try {
                encoded = E2eeLocalCipher.open(disk);
            } catch (IOException | GeneralSecurityException cause) {
                throw new LocalIdentityUnavailable(cause);
            }
            try {
                root = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
            } catch (JSONException cause) {
                throw new LocalIdentityUnavailable(new IOException("Некорректный формат локального профиля"));
            } finally { Arrays.fill(encoded, (byte) 0); }
            // Validation runs before ProfileScope.bind, so nothing is bound or written for a tree
            // that belongs to another owner or is malformed.
            validateLoadedIdentity();
            // Written back only when bind reports a change; otherwise loading a current-format
            // file writes nothing.
            if (ProfileScope.bind(app, root, realm))
                save();
            return;
        }
        // Legacy path: the newer alias is tried first, then the older one. A missing alias is
        // simply skipped.
        final SecretKey newKey = existingKey(NEW_WRAP_KEY);
        final SecretKey oldKey = existingKey(OLD_WRAP_KEY);
        // The failure kept as the cause is the first one seen, so a failure with the newer key is
        // reported even when the older key fails too. If neither alias exists the cause is null.
        Exception firstFailure = null;
        JSONObject loaded = null;
        if (newKey != null) {
            try {
                loaded = decryptState(disk, newKey);
            } catch (Exception cause) {
                firstFailure = cause;
            }
        }
        if (loaded == null && oldKey != null) {
            try {
                loaded = decryptState(disk, oldKey);
            } catch (Exception cause) {
                if (firstFailure == null) firstFailure = cause;
            }
        }
        // The legacy path fails as a local key problem only after both keys have been tried.
        if (loaded == null) throw new LocalIdentityUnavailable(firstFailure);
        root = loaded;
        validateLoadedIdentity();
        // bind's result is ignored here because the save below runs regardless.
        ProfileScope.bind(app, root, realm);
        /* Re-seal the legacy state in the current format. */
        save();
    }

    /**
     * Writes the current tree to disk or, inside atomic work, just marks it dirty. Every failure
     * except an Error is rethrown as IllegalStateException, so callers with a rollback see it and
     * restore their previous values.
     */
    private synchronized void save() {
        boolean failed = false;
        try {
            // The scope and the tree's realm are checked even during atomic work, so a deferred
            // save still fails at once when the profile no longer matches.
            ProfileScope.require(app, owner, realm);
            if (!realm.equals(root.opt("profile_realm")))
                throw new SecurityException("Неверная область локальных ключей");
            // While an atomic write is in progress, only mark the state dirty.
            if (atomicWriting) {
                atomicDirty = true;
                return;
            }
            // The plaintext JSON bytes are zeroed right after sealing, whether sealing succeeds or
            // throws.
            byte[] jsonData = root.toString().getBytes(StandardCharsets.UTF_8);
            byte[] toWrite;
            try {
                toWrite = E2eeLocalCipher.seal(jsonData);
            } finally {
                Arrays.fill(jsonData, (byte) 0);
            }
            /* Re-check the profile scope right before writing to disk. */
            ProfileScope.require(app, owner, realm);
            // During the final save of atomic this re-runs the caller's liveness check immediately
            // before the file is touched; outside atomic the guard is null and nothing runs.
            final DeviceRosterClient.Active g = atomicGuard; if (g != null) g.check();
            // From here on the file may be partly written, so a failure also unregisters the
            // store; earlier failures leave it registered because disk was not touched.
            failed = true;
            // Write the temporary file and sync it to the device first, so the rename below only
            // ever replaces the state with complete bytes.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                output.write(toWrite); output.getFD().sync();
            }
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Fallback when the file system cannot rename atomically; the file is still
                // replaced, just not as one atomic step.
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            failed = false;
        } catch (Throwable failure) {
            // After a failed write the disk content is uncertain, so the store is dropped and the
            // next open reloads from the file.
            if (failed) invalidate(this);
            if (failure instanceof Error) throw (Error) failure;
            throw new IllegalStateException("Не удалось сохранить E2EE state", failure);
        }
    }

    /**
     * Reads until read returns zero or less, in 8 KiB chunks, and returns the bytes collected.
     */
    private static byte[] readAll(File source) throws IOException {
        try (FileInputStream in = new FileInputStream(source);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /**
     * NO_WRAP keeps every stored value on one line with no inserted line breaks; un64 decodes with
     * the same flag.
     */
    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] un64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    /**
     * Returns the live nested object, so changes to it change the tree directly. A missing bucket
     * is created empty and attached but not saved; it reaches disk with the next save. The scope
     * check runs on every access.
     */
    private synchronized JSONObject bucket(String name) {
        ProfileScope.require(app, owner, realm);
        JSONObject value = root.optJSONObject(name);
        if (value == null) {
            value = new JSONObject();
            try {
                root.put(name, value);
            } catch (Exception cause) {
                throw new IllegalStateException(cause);
            }
        }
        return value;
    }

    /**
     * Address key name|deviceId, for example user u1 device 3 gives u1|3. Prefix scans such as
     * hasPeerIdentity, getSubDeviceSessions and deleteAllSessions rely on the trailing bar, so u1|
     * does not match u10|3.
     */
    private static String akey(SignalProtocolAddress address) {
        return address.getName() + '|' + address.getDeviceId();
    }

    /**
     * Returns null when the id is absent; otherwise the Base64-decoded bytes.
     */
    private synchronized byte[] get(String name, String id) {
        String data = bucket(name).optString(id, null);
        return data == null ? null : un64(data);
    }

    /**
     * Stores the bytes as Base64 and saves at once, or marks the tree dirty inside atomic.
     */
    private synchronized void put(String name, String id, byte[] data) {
        try {
            bucket(name).put(id, b64(data));
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Removing a missing id still saves.
     */
    private synchronized void remove(String name, String id) {
        bucket(name).remove(id);
        save();
    }

    /**
     * Identity accessors run the scope check first, so a store for a profile that is no longer
     * active fails instead of returning values.
     */
    String owner() {
        ProfileScope.require(app, owner, realm);
        return owner;
    }

    String profileRealm() {
        ProfileScope.require(app, owner, realm);
        return realm;
    }

    /**
     * Stored order is kept and empty or repeated ids are dropped; a missing array yields an empty
     * set.
     */
    synchronized Set<String> pinnedChatIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        JSONArray raw = root.optJSONArray("link_pinned_threads");
        for (int index = 0; raw != null && index < raw.length(); index++) {
            String threadId = raw.optString(index, "");
            if (!threadId.isEmpty()) ids.add(threadId);
        }
        return ids;
    }

    /**
     * Writes the ids as a JSON array in the set's iteration order, replacing the previous list.
     */
    synchronized void savePinnedChatIds(Set<String> ids) {
        try {
            root.put("link_pinned_threads", new JSONArray(ids));
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException("Не удалось сохранить закреплённые диалоги", cause);
        }
    }
    String deviceId() {
        ProfileScope.require(app, owner, realm);
        return root.optString("device_id");
    }

    /**
     * Falls back to 0 if the field is missing, but validation on load requires it to be present
     * and in 1 to 127.
     */
    int signalDeviceId() {
        ProfileScope.require(app, owner, realm);
        return root.optInt("signal_device_id");
    }

    int registrationId() {
        ProfileScope.require(app, owner, realm);
        return root.optInt("registration_id");
    }

    /**
     * Same 1 to 127 range as load validation, so a value set here survives the next load.
     */
    synchronized void setSignalDeviceId(int deviceId) {
        if (deviceId < 1 || deviceId > MAX_SIGNAL_DEVICE_ID)
            throw new IllegalArgumentException("Signal device ID 1..127");
        try {
            root.put("signal_device_id", deviceId);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Draws random ids in 0 to 16,777,215 (24 bits) until one is absent from every named bucket,
     * giving up after 1000 draws. Id 0 can be returned. Not synchronized itself, but each bucket
     * call takes the store lock.
     */
    int newKeyId(String... collections) {
        for (int attempt = 0; attempt < 1000; attempt++) {
            int id = RNG.nextInt(1 << 24);
            boolean used = false;
            for (String collection : collections)
                used |= bucket(collection).has(String.valueOf(id));
            if (!used) return id;
        }
        throw new IllegalStateException("Не удалось подобрать key id");
    }

    /**
     * The defaults -1 and 0 mean no current signed prekey has been recorded.
     */
    int currentSignedId() { return root.optInt("current_signed", -1); }
    long currentSignedAt() { return root.optLong("current_signed_at", 0); }
    /**
     * Id and time are written together and saved in one write.
     */
    synchronized void setCurrentSigned(int id, long createdAt) {
        try {
            root.put("current_signed", id);
            root.put("current_signed_at", createdAt);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    int currentLastResortId() { return root.optInt("current_last_resort", -1); }
    long currentLastResortAt() {
        return root.optLong("current_last_resort_at", 0);
    }
    /**
     * Records the current last-resort Kyber key and also marks its id in last_resort, which
     * switches markKyberPreKeyUsed to use tracking instead of deletion. Earlier marks are not
     * cleared here.
     */
    synchronized void setCurrentLastResort(int id, long createdAt) {
        try {
            root.put("current_last_resort", id);
            root.put("current_last_resort_at", createdAt);
            bucket("last_resort").put(String.valueOf(id), true);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }
    /**
     * Ids never marked, including ones absent from the bucket, count as one-time keys.
     */
    boolean isLastResort(int id) {
        return bucket("last_resort").optBoolean(String.valueOf(id), false);
    }

    /**
     * Parses the stored pair on every call; a decode or parse failure becomes
     * IllegalStateException.
     */
    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        ProfileScope.require(app, owner, realm);
        try {
            return new IdentityKeyPair(un64(root.optString("identity")));
        } catch (Exception cause) {
            throw new IllegalStateException(cause);
        }
    }

    @Override
    public int getLocalRegistrationId() {
        return registrationId();
    }

    /**
     * Stores the peer's key for this exact address. An unchanged key returns NEW_OR_UNCHANGED
     * without a write, a first key is stored and also returns NEW_OR_UNCHANGED, and a different
     * key overwrites the old one and returns REPLACED_EXISTING. Sessions and verification records
     * are left alone.
     */
    @Override
    public synchronized IdentityChange saveIdentity(SignalProtocolAddress address,
                                                    IdentityKey identityKey)
    {
        String id = akey(address);
        String encoded = b64(identityKey.serialize());
        String old = bucket("identities").optString(id, null);
        if (encoded.equals(old))
            return IdentityChange.NEW_OR_UNCHANGED;
        try {
            bucket("identities").put(id, encoded);
            save();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
        return old == null ? IdentityChange.NEW_OR_UNCHANGED : IdentityChange.REPLACED_EXISTING;
    }

    /*
     * An identity is trusted only after the peer passes explicit verification;
     * with a signed roster policy it must also match the bound roster entry.
     */
    @Override
    public synchronized boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey,
                                                  Direction direction)
    {
        // isVerifiedPeer must pass first, so the checks below only narrow it further. The
        // direction argument is not used.
        if (!isVerifiedPeer(address.getName(), address.getDeviceId(), identityKey)) return false;
        String id = akey(address);
        String encoded = b64(identityKey.serialize());
        String stored = bucket("identities").optString(id, null);
        // With the signed roster policy, the stored key must equal the offered one and the
        // roster-peer binding must match the roster's entry for that device; any exception along
        // the way counts as not accepted.
        if (signedRosterPolicy()) {
            try {
                JSONObject signedDevice = rosterIdentity(
                        address.getName(), address.getDeviceId(), identityKey);
                JSONObject bound = groupState("roster-peer:" + address.getName()
                        + ':' + address.getDeviceId());
                return encoded.equals(stored) && sameRosterBinding(bound, signedDevice);
            } catch (Exception ignored) {
                return false;
            }
        }
        // Without the policy, an address with no stored key is accepted only when the contact has
        // no stored keys at all. For example, with u1|1 stored, a first key for u1|2 returns
        // false.
        return stored == null
                ? !hasPeerIdentity(address.getName())
                : stored.equals(encoded);
    }

    /**
     * Only a stored device-roster-policy with version exactly 1 turns the policy on; a missing
     * record gives version 0.
     */
    private boolean signedRosterPolicy() {
        return groupState("device-roster-policy").optInt("version") == 1;
    }

    /**
     * Returns the roster entry for one device and key, after requiring a stored anchor for the
     * same user and checking the stored roster state against retired roots. The local name root
     * here is the anchor object, not the store's tree.
     */
    private JSONObject rosterIdentity(String userId, int deviceId,
            IdentityKey identityKey) throws Exception {
        JSONObject record = groupState("device-roster:" + userId);
        JSONObject root = record.optJSONObject("anchor");
        if (root == null || !userId.equals(root.optString("user_id"))) {
            throw new SecurityException("Нет независимо подтверждённого корня");
        }
        // getJSONObject throws when the roster record has no state, so such a roster never yields
        // a member.
        checkRosterRoots(userId, record.getJSONObject("state"));
        return DeviceRoster.identityMember(record.optJSONObject("state"), userId,
                deviceId, b64(identityKey.serialize()), System.currentTimeMillis());
    }

    /**
     * A binding matches only when it has version 1 and the same Signal device id, device id and
     * identity key as the roster entry; an empty binding fails on the version.
     */
    private static boolean sameRosterBinding(JSONObject bound, JSONObject device)
            throws Exception {
        return bound.optInt("version") == 1
                && bound.optInt("signal_device_id") == device.getInt("signal_device_id")
                && device.getString("device_id").equals(bound.optString("device_id"))
                && device.getString("identity_key").equals(bound.optString("identity_key"));
    }

    private static final String RETIRED_GROUP_STATE = "retired-messages-v1";

    /** Переносит подписанный корень устройства в локальное доверенное состояние. */
    synchronized void adoptRosterIdentity(String contact, JSONObject roster) throws Exception {
        if (!signedRosterPolicy()) throw new SecurityException("Подписанный состав ещё не включён");
        // getInt truncates, so the raw value is compared as well: 2.5 gives 2 from getInt, 2.5 !=
        // 2.0, and the device is refused.
        int deviceId = roster.getInt("signal_device_id");
        Object raw = roster.opt("signal_device_id");
        if (!(raw instanceof Number) || ((Number) raw).doubleValue() != deviceId || deviceId < 1 || deviceId > 127) {
            throw new SecurityException("Неверный Signal device ID");
        }
        IdentityKey identity = new IdentityKey(un64(roster.getString("identity_key")));
        // rosterIdentity throws unless the key is a member of the confirmed roster for this
        // contact and device.
        JSONObject canonical = rosterIdentity(contact, deviceId, identity);
        String e2eeDevice = roster.optString("e2ee_device_id", "");
        // e2ee_device_id, when present and non-empty, takes precedence over device_id as the
        // device the roster entry must name.
        String expectedDevice = e2eeDevice.isEmpty() ? roster.getString("device_id") : e2eeDevice;
        if (!canonical.getString("device_id").equals(expectedDevice)
                || roster.has("user_id") && !contact.equals(roster.getString("user_id"))) {
            throw new SecurityException("Устройство не входит в подтверждённый состав");
        }
        String key = contact + "|" + deviceId;
        String stateKey = "roster-peer:" + contact + ":" + deviceId;
        String encoded = b64(identity.serialize());
        JSONObject existing = groupState(stateKey);
        // Same key and same binding: nothing to write.
        if (encoded.equals(bucket("identities").optString(key)) && sameRosterBinding(existing, canonical)) return;
        // При смене ключа или привязки прежние сессии с устройством сбрасываются.
        boolean sameIdentity = encoded.equals(bucket("identities").optString(key))
                && (existing.length() <= 0 || sameRosterBinding(existing, canonical));
        // A key already stored but not yet bound counts as the same identity, so binding a known
        // key for the first time keeps its session.
        boolean replaceIdentity = !sameIdentity;
        // Copies taken before any change; the restore puts back whole buckets and the single group
        // record.
        JSONObject oldIdentities = new JSONObject(bucket("identities").toString());
        JSONObject oldSessions = new JSONObject(bucket("sessions").toString());
        String oldState = bucket("group_state").optString(stateKey, null);
        try {
            bucket("identities").put(key, encoded);
            // Dropping the session forces a new one against the newly accepted key.
            if (replaceIdentity) bucket("sessions").remove(key);
            bucket("group_state").put(stateKey, new JSONObject(canonical.toString()).put("version", 1).toString());
            save();
        } catch (Exception e) {
            root.put("identities", oldIdentities);
            root.put("sessions", oldSessions);
            if (oldState == null) bucket("group_state").remove(stateKey); else bucket("group_state").put(stateKey, oldState);
            throw e;
        }
    }

    /** Проверяет конкретный device ID и Signal-ключ, а не список устройств собеседника. */
    synchronized boolean isVerifiedPeer(String contact, int deviceId, IdentityKey remoteIdentity) {
        if (remoteIdentity == null) return false;
        String remoteKey = b64(remoteIdentity.serialize());
        if (contact.equals(owner()) && deviceId == signalDeviceId()) {
            return remoteKey.equals(b64(getIdentityKeyPair().getPublicKey().serialize()));
        }
        if (signedRosterPolicy()) {
            try { rosterIdentity(contact, deviceId, remoteIdentity); return true; }
            catch (Exception error) { return false; }
        }
        // In the last case any key saved for the address, for example by trustInitialPeerSet or
        // saveIdentity, counts as verified.
        return remoteKey.equals(groupState("verified-peer:" + contact + ":" + deviceId).optString("identity_key"))
                || remoteKey.equals(bucket("identities").optString(contact + "|" + deviceId));
    }

    /** Истинно только для ключа, вручную подтверждённого для этого устройства. */
    synchronized boolean isManuallyVerifiedPeer(String contact, int deviceId, IdentityKey remoteIdentity) {
        return remoteIdentity != null && b64(remoteIdentity.serialize())
                .equals(groupState("verified-peer:" + contact + ":" + deviceId).optString("identity_key"));
    }

    /**
     * True when any identity is stored under contact|, for any device.
     */
    synchronized boolean hasPeerIdentity(String contact) {
        String prefix = contact + "|";
        Iterator<String> keys = bucket("identities").keys();
        while (keys.hasNext()) {
            if (keys.next().startsWith(prefix)) return true;
        }
        return false;
    }

    /** Принимает первый набор ключей собеседника, если ни одного ещё не сохранено. */
    synchronized void trustInitialPeerSet(String contact, JSONArray bundles) throws Exception {
        if (hasPeerIdentity(contact)) return;
        JSONObject staged = new JSONObject();
        // An empty array passes and still saves, changing nothing.
        for (int index = 0; index < bundles.length(); index++) {
            JSONObject bundle = bundles.getJSONObject(index);
            int deviceId = bundle.getInt("signal_device_id");
            if (deviceId < 1 || deviceId > 127) throw new SecurityException("Неверный Signal device ID");
            IdentityKey identity = new IdentityKey(un64(bundle.getString("identity_key")));
            staged.put(contact + "|" + deviceId, b64(identity.serialize()));
        }
        // Keys are stored as re-serialized by IdentityKey after parsing, not as the raw bundle
        // text.
        Iterator<String> keys = staged.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bucket("identities").put(key, staged.getString(key));
        }
        save();
    }

    /**
     * Returns null when no key is stored for the address; a stored value that fails to parse
     * becomes IllegalStateException.
     */
    @Override public IdentityKey getIdentity(SignalProtocolAddress address) {
        String encoded = bucket("identities").optString(akey(address), null);
        try { return encoded == null ? null : new IdentityKey(un64(encoded)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * A missing id and an unparsable record both surface as InvalidKeyIdException.
     */
    @Override public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = get("prekeys", String.valueOf(id));
        if (bytes == null) throw new InvalidKeyIdException("PreKey " + id + " отсутствует");
        try { return new PreKeyRecord(bytes); } catch (Exception e) { throw new InvalidKeyIdException(e); }
    }
    /**
     * Prekeys are stored by their decimal id; store and remove each save at once.
     */
    @Override public void storePreKey(int id, PreKeyRecord record) { put("prekeys", String.valueOf(id), record.serialize()); }
    @Override public boolean containsPreKey(int id) { return bucket("prekeys").has(String.valueOf(id)); }
    @Override public void removePreKey(int id) { remove("prekeys", String.valueOf(id)); }

    @Override public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = get("signed", String.valueOf(id));
        if (bytes == null) throw new InvalidKeyIdException("SignedPreKey " + id + " отсутствует");
        try { return new SignedPreKeyRecord(bytes); } catch (Exception e) { throw new InvalidKeyIdException(e); }
    }
    /**
     * Order follows the bucket's key order; one corrupt record aborts the whole list.
     */
    @Override public synchronized List<SignedPreKeyRecord> loadSignedPreKeys() {
        ArrayList<SignedPreKeyRecord> records = new ArrayList<>();
        JSONObject bucket = bucket("signed");
        Iterator<String> keys = bucket.keys();
        while (keys.hasNext()) {
            try { records.add(new SignedPreKeyRecord(un64(bucket.getString(keys.next())))); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        return records;
    }
    @Override public void storeSignedPreKey(int id, SignedPreKeyRecord record) { put("signed", String.valueOf(id), record.serialize()); }
    @Override public synchronized boolean containsSignedPreKey(int id) { return bucket("signed").has(String.valueOf(id)); }
    @Override public void removeSignedPreKey(int id) { remove("signed", String.valueOf(id)); }

    /**
     * A missing session yields a fresh empty SessionRecord rather than null.
     */
    @Override public synchronized SessionRecord loadSession(SignalProtocolAddress address) {
        byte[] bytes = get("sessions", akey(address));
        try { return bytes == null ? new SessionRecord() : new SessionRecord(bytes); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Fails on the first address without a session; no partial list is returned.
     */
    @Override public synchronized List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        ArrayList<SessionRecord> sessions = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            if (!containsSession(address)) throw new NoSessionException(address, "Сессия отсутствует");
            sessions.add(loadSession(address));
        }
        return sessions;
    }
    /**
     * Collects the device ids of stored sessions for the contact; a suffix that does not parse as
     * an integer is skipped.
     */
    @Override public synchronized List<Integer> getSubDeviceSessions(String contact) {
        ArrayList<Integer> result = new ArrayList<>();
        String prefix = contact + "|";
        Iterator<String> keys = bucket("sessions").keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith(prefix)) {
                try { result.add(Integer.parseInt(key.substring(prefix.length()))); } catch (Exception ignored) {}
            }
        }
        return result;
    }
    /**
     * Session records are stored by address key; each change saves at once.
     */
    @Override public void storeSession(SignalProtocolAddress address, SessionRecord record) { put("sessions", akey(address), record.serialize()); }
    @Override public synchronized boolean containsSession(SignalProtocolAddress address) { return bucket("sessions").has(akey(address)); }
    @Override public void deleteSession(SignalProtocolAddress address) { remove("sessions", akey(address)); }
    /**
     * Deletes every session whose key starts with contact|, and saves even when none matched.
     */
    @Override public synchronized void deleteAllSessions(String contact) {
        String prefix = contact + "|";
        JSONObject sessions = bucket("sessions");
        ArrayList<String> doomed = new ArrayList<>();
        Iterator<String> keys = sessions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith(prefix)) doomed.add(key);
        }
        // Removal happens after the scan so the key iterator is not used while the bucket changes.
        for (String key : doomed) sessions.remove(key);
        save();
    }

    /**
     * Same pattern as loadPreKey for Kyber prekeys.
     */
    @Override public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = get("kyber", String.valueOf(id));
        if (bytes == null) throw new InvalidKeyIdException("KyberPreKey " + id + " отсутствует");
        try { return new KyberPreKeyRecord(bytes); } catch (Exception e) { throw new InvalidKeyIdException(e); }
    }
    @Override public synchronized List<KyberPreKeyRecord> loadKyberPreKeys() {
        ArrayList<KyberPreKeyRecord> records = new ArrayList<>();
        JSONObject bucket = bucket("kyber");
        Iterator<String> keys = bucket.keys();
        while (keys.hasNext()) {
            try { records.add(new KyberPreKeyRecord(un64(bucket.getString(keys.next())))); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        return records;
    }
    @Override public void storeKyberPreKey(int id, KyberPreKeyRecord record) { put("kyber", String.valueOf(id), record.serialize()); }
    @Override public boolean containsKyberPreKey(int id) { return bucket("kyber").has(String.valueOf(id)); }
    /**
     * markKyberPreKeyUsed: one-time keys are deleted and saved even if absent; last-resort keys
     * are never deleted here.
     */
    @Override public synchronized void markKyberPreKeyUsed(int preKeyId, int signedPreKeyId, ECPublicKey baseKey) throws ReusedBaseKeyException {
        // Одноразовый Kyber удаляется сразу. Для резервного запоминаются IDs + base key,
        // и повторное использование той же комбинации отклоняется.
        if (!isLastResort(preKeyId)) {
            bucket("kyber").remove(String.valueOf(preKeyId));
            save();
            return;
        }
        // For last-resort key 7 with signed key 3, the use key is 7:3 followed by the Base64 base
        // key; a second call with the same triple throws.
        String use = preKeyId + ":" + signedPreKeyId + ":" + b64(baseKey.serialize());
        JSONObject used = bucket("last_resort_uses");
        if (used.optBoolean(use, false)) throw new ReusedBaseKeyException("Повторное использование last-resort Kyber base key");
        try { used.put(use, true); save(); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Sender keys are stored under name|device#distributionId.
     */
    @Override public synchronized void storeSenderKey(SignalProtocolAddress address, UUID distributionId, SenderKeyRecord record) {
        put("sender_keys", akey(address) + "#" + distributionId, record.serialize());
    }
    /**
     * Returns null when no sender key is stored for that address and distribution.
     */
    @Override public SenderKeyRecord loadSenderKey(SignalProtocolAddress address, UUID distributionId) {
        byte[] bytes = get("sender_keys", akey(address) + "#" + distributionId);
        try { return bytes == null ? null : new SenderKeyRecord(bytes); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Removes both the stored key and the manual verification for the address in one save;
     * sessions and any roster-peer binding stay.
     */
    synchronized void clearTrustedIdentity(SignalProtocolAddress address) {
        bucket("identities").remove(akey(address));
        // The verified-peer key uses colons where the identity key uses a bar.
        bucket("group_state").remove("verified-peer:" + address.getName() + ":" + address.getDeviceId());
        save();
    }

    /**
     * Keeps only signed prekeys whose ids are in keepIds; keys that do not parse as integers are
     * kept because the exception skips them. Always saves.
     */
    synchronized void pruneOldSignedExcept(Set<Integer> keepIds) {
        JSONObject signed = bucket("signed");
        ArrayList<String> doomed = new ArrayList<>();
        Iterator<String> keys = signed.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (!keepIds.contains(Integer.parseInt(key))) doomed.add(key);
            } catch (Exception ignored) {}
        }
        for (String key : doomed) signed.remove(key);
        save();
    }

    /** Стирает сессию и доверенный ключ одного устройства. */
    synchronized void forgetDeviceState(String contact, int deviceId) {
        try {
            SignalProtocolAddress address = new SignalProtocolAddress(contact, deviceId);
            deleteSession(address);
            clearTrustedIdentity(address);
        } catch (Exception ignored) {}
    }

    /** Кэширует расшифрованный текст, если сообщение не удалено локально. */
    synchronized void cacheMessage(String messageId, String body) {
        requireMessagePresent(messageId);
        put("local_messages", messageId, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Проверяет, удалено ли сообщение локально; индекс перечитывается,
     * только когда изменилось сохранённое состояние.
     */
    synchronized boolean messageRetired(String messageId) {
        try {
            String value = bucket("group_state").optString(RETIRED_GROUP_STATE, "{}");
            if (!value.equals(retiredSource)) {
                retiredIndex = MessageRetirement.read(new JSONObject(value));
                retiredSource = value;
            }
            // Lookups use MessageRetirement.hash of the id, not the id itself.
            return retiredIndex.contains(MessageRetirement.hash(messageId));
        } catch (Exception e) {
            throw new SecurityException("Не удалось проверить локальное удаление сообщения");
        }
    }

    /**
     * Gate used before a message is cached, stored or read back.
     */
    synchronized void requireMessagePresent(String messageId) {
        if (messageRetired(messageId)) {
            throw new SecurityException("Сообщение удалено. Повторное получение заблокировано");
        }
    }

    /**
     * Group records are stored as JSON strings, so each call returns a new parsed copy; editing it
     * changes nothing until it is written back. A missing key yields an empty object.
     */
    synchronized JSONObject groupState(String key) {
        try { return new JSONObject(bucket("group_state").optString(key, "{}")); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * An absent record means no retired roots. A present one must carry version 1 as a number and
     * a keys array that PeerRootReset accepts.
     */
    synchronized JSONArray retiredRoots(String userId) throws Exception {
        JSONObject wrapper = groupState("device-roster-retired:" + userId);
        if (wrapper.length() == 0) return new JSONArray();
        Object version = wrapper.opt("version");
        // Compared as a double, so 1 and 1.0 both pass and the string "1" does not.
        if (!(version instanceof Number) || ((Number) version).doubleValue() != 1.0) {
            throw new SecurityException("Повреждён список прежних корней");
        }
        return PeerRootReset.validateRetired(wrapper.getJSONArray("keys"));
    }

    /**
     * Checks a roster state against this user's retired roots and the stored anchor. A mismatched
     * user_id is refused before either is read.
     */
    synchronized void checkRosterRoots(String userId, JSONObject bundle) throws Exception {
        if (!userId.equals(bundle.optString("user_id"))) throw new SecurityException("Состав другого аккаунта");
        PeerRootReset.rejectRetired(bundle, retiredRoots(userId), groupState("device-roster:" + userId).optJSONObject("anchor"));
    }

    /**
     * Проверка против переданного текущего якоря; состояние не сохраняется.
     */
    synchronized void checkRosterRoots(String userId, JSONObject bundle, JSONObject trustedCurrentAnchor) throws Exception {
        if (!userId.equals(bundle.optString("user_id")) || trustedCurrentAnchor == null
                || !userId.equals(trustedCurrentAnchor.optString("user_id"))) {
            throw new SecurityException("Состав другого аккаунта");
        }
        PeerRootReset.rejectRetired(bundle, retiredRoots(userId), trustedCurrentAnchor);
    }

    /**
     * Replaces a contact's root with a new anchor and state. The stored roster and retired list
     * must still equal the caller's copies, the user may not be this profile's owner, and the new
     * anchor and state must name that user.
     */
    synchronized void replacePeerRoot(String user, JSONObject oldRoster, JSONArray oldRetired,
            JSONObject newAnchor, JSONObject newState, long now) throws Exception {
        if (user.equals(owner()) || !user.equals(newAnchor.optString("user_id"))
                || !user.equals(newState.optString("user_id"))
                || !groupState("device-roster:" + user).toString().equals(oldRoster.toString())
                || !retiredRoots(user).toString().equals(oldRetired.toString())) {
            throw new SecurityException("Корень или аккаунт изменились");
        }
        JSONObject oldAnchor = oldRoster.getJSONObject("anchor");
        // A pending roster operation, or a new anchor with the same identity key, is refused; this
        // path is only for a root with a changed key.
        if (oldRoster.has("pending") ||
                oldAnchor.getString("identity_key").equals(newAnchor.getString("identity_key"))) {
            throw new SecurityException("Нужна отдельная сверка нового корня");
        }
        JSONArray retired = PeerRootReset.validateRetired(oldRetired);
        // With 127 retired keys the append still passes and gives 128; with 128 already stored the
        // reset is refused.
        if (retired.length() >= 128) {
            throw new SecurityException("Прежние корни требуют отдельного восстановления");
        }
        // The old anchor's key joins the retired list, and the list is validated again after the
        // append.
        retired.put(oldAnchor.getString("identity_key"));
        PeerRootReset.validateRetired(retired);
        PeerRootReset.rejectRetired(newState, retired, newAnchor);
        DeviceRoster.bindDevices(newState, newState.getJSONArray("devices"), now);
        // Three buckets are copied so the catch block can restore them as a unit.
        JSONObject originalIdentities = new JSONObject(bucket("identities").toString());
        JSONObject originalSessions = new JSONObject(bucket("sessions").toString());
        JSONObject originalGroup = new JSONObject(bucket("group_state").toString());
        try {
            // Every identity and session of the contact is dropped, so all devices must be
            // accepted again under the new root.
            for (String name : new String[]{"identities","sessions"}) {
                JSONObject store = bucket(name); ArrayList<String> remove = new ArrayList<>();
                Iterator<String> keys = store.keys();
                while (keys.hasNext()) { String k = keys.next(); if (k.startsWith(user + "|")) remove.add(k); }
                for (String k : remove) store.remove(k);
            }
            // Roster-peer bindings and manual verifications for the contact are also dropped.
            JSONObject store = bucket("group_state"); ArrayList<String> remove = new ArrayList<>();
            Iterator<String> keys = store.keys();
            while (keys.hasNext()) { String k = keys.next(); if (k.startsWith("roster-peer:" + user + ":") ||
                k.startsWith("verified-peer:" + user + ":")) remove.add(k); }
            for (String k : remove) store.remove(k);
            // The new roster and the grown retired list are written in the same save as the
            // removals.
            store.put("device-roster:" + user, new JSONObject().put("anchor", newAnchor).put("state", newState).toString());
            store.put("device-roster-retired:" + user, new JSONObject().put("version", 1).put("keys", retired).toString());
            save();
        } catch (Exception e) { root.put("identities", originalIdentities); root.put("sessions", originalSessions); root.put("group_state", originalGroup); throw e; }
    }

    /**
     * Replaces the device-setup record only if it and this profile's own roster still equal the
     * caller's copies. A failed save restores the previous string or removes the key if there was
     * none.
     */
    synchronized void replaceDeviceSetup(JSONObject oldSetup, JSONObject oldRoster,
            JSONObject next) throws Exception {
        if (!groupState("device-setup").toString().equals(oldSetup.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString())) {
            throw new SecurityException("Настройка защиты изменилась");
        }
        JSONObject group = bucket("group_state");
        String oldValue = group.optString("device-setup", null);
        try {
            group.put("device-setup", new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (oldValue == null) group.remove("device-setup");
            else group.put("device-setup", oldValue);
            throw error;
        }
    }

    /**
     * Stores a new root recovery intent only while the profile has no roster of its own and the
     * stored intent still equals oldIntent. The whole group bucket is restored on failure.
     */
    synchronized void replaceRootRecoveryIntent(JSONObject oldIntent, JSONObject oldRoster,
            JSONObject next) throws Exception {
        if (!groupState("root-recovery-intent").toString().equals(oldIntent.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString()) ||
                oldRoster.length() != 0) {
            throw new SecurityException("Собственное восстановление изменилось");
        }
        JSONObject previous = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject group = bucket("group_state");
            // Replacing an existing intent: if the next intent equals the saved previous one, the
            // saved copy is dropped; otherwise the current intent must be signed and expired
            // before it is saved as the previous intent.
            if (oldIntent.length() > 0) {
                JSONObject replaced = groupState("root-recovery-previous-intent");
                // For example, an intent with expires_at 1000 may be replaced at time 2000, but
                // not at time 500.
                if (replaced.length() > 0 && replaced.toString().equals(next.toString())) group.remove("root-recovery-previous-intent");
                else if (!"signed".equals(oldIntent.optString("phase")) ||
                        oldIntent.getJSONObject("context").getLong("expires_at") > System.currentTimeMillis())
                    throw new SecurityException("Прежнее подтверждение ещё действует");
                else group.put("root-recovery-previous-intent", oldIntent.toString());
            }
            group.put("root-recovery-intent", next.toString());
            save();
        } catch (Exception error) {
            root.put("group_state", previous);
            throw error;
        }
    }

    /**
     * Confirms a signed recovery intent and installs the recovered roster. Preconditions: the
     * intent and own roster are unchanged, no roster is stored yet, and the intent phase is
     * signed.
     */
    synchronized void acknowledgeRootRecovery(String server, JSONObject oldIntent,
            JSONObject oldRoster) throws Exception {
        if (!groupState("root-recovery-intent").toString().equals(oldIntent.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString()) ||
                oldRoster.length() != 0 || !"signed".equals(oldIntent.optString("phase"))) {
            throw new SecurityException("Собственное восстановление изменилось");
        }
        JSONObject context = oldIntent.getJSONObject("context");
        // Descriptor of this device, compared below with the device named in the intent.
        JSONObject local = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        JSONObject setup = groupState("device-setup");
        // DeviceSetup.review is called before the phase test; the setup phase must be recovery and
        // the context must name the same server and user.
        DeviceSetup.review(server, owner(), local, oldRoster,
                setup, context.getLong("issued_at"));
        if (!"recovery".equals(setup.optString("phase")) ||
                !server.equals(context.getString("server")) ||
                !owner().equals(context.getString("user_id"))) {
            throw new SecurityException("Восстановление другого профиля");
        }
        // Device id and identity key must equal the intent's device; the Signal device id is
        // compared separately as an integer.
        for (String name : new String[]{"device_id", "identity_key"}) {
            if (!local.get(name).equals(context.getJSONObject("device").get(name))) {
                throw new SecurityException("Ключ восстановления изменился");
            }
        }
        if (signalDeviceId() != context.getJSONObject("device").getInt("signal_device_id")) {
            throw new SecurityException("Signal ID восстановления изменился");
        }
        // The roster comes from OwnRootRecovery.verify over the intent's proof and signature, not
        // from the intent text directly.
        JSONObject roster = OwnRootRecovery.verify(context, oldIntent.getString("proof"),
                oldIntent.getString("signature"), context.getLong("issued_at"));
        JSONArray retired = PeerRootReset.validateRetired(oldIntent.getJSONArray("retired"));
        JSONArray previous = retiredRoots(owner());
        // The intent's retired list must include every root already retired; for example, with
        // stored [k1] an intent listing only [k2] is refused.
        Set<String> values = new HashSet<>();
        for (int i = 0; i < retired.length(); i++) values.add(retired.getString(i));
        for (int i = 0; i < previous.length(); i++)
            if (!values.contains(previous.getString(i)))
                throw new SecurityException("Нельзя отменить прежний отзыв ключа");
        // The recovered roster is checked against the new retired list before anything is written.
        PeerRootReset.rejectRetired(roster.getJSONObject("state"), retired, roster.getJSONObject("anchor"));
        // Roster, retired list and the intent's move to acknowledged are written together or not
        // at all.
        JSONObject savedGroup = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject group = bucket("group_state");
            group.put("device-roster:" + owner(), roster.toString());
            group.put("device-roster-retired:" + owner(),
                    new JSONObject().put("version", 1).put("keys", retired).toString());
            group.put("root-recovery-intent", new JSONObject(oldIntent.toString())
                    .put("phase", "acknowledged").toString());
            save();
        } catch (Exception error) {
            root.put("group_state", savedGroup);
            throw error;
        }
    }

    /**
     * Completes recovery: the acknowledged intent, the setup in recovery phase and the roster must
     * all be unchanged.
     */
    synchronized void finishRootRecovery(String server, JSONObject oldIntent, JSONObject oldSetup,
            JSONObject oldRoster, long now) throws Exception {
        if (!groupState("root-recovery-intent").toString().equals(oldIntent.toString()) ||
                !groupState("device-setup").toString().equals(oldSetup.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString()) ||
                !"acknowledged".equals(oldIntent.optString("phase")) ||
                !"recovery".equals(oldSetup.optString("phase"))) {
            throw new SecurityException("Собственное восстановление изменилось");
        }
        // This device must equal both the device named in the intent and the roster anchor on
        // device id, identity key and Signal device id.
        JSONObject local = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        JSONObject target = oldIntent.getJSONObject("context").getJSONObject("device");
        JSONObject anchor = oldRoster.getJSONObject("anchor");
        for (String name : new String[]{"device_id", "identity_key"}) {
            if (!local.get(name).equals(target.get(name)) || !local.get(name).equals(anchor.get(name))) {
                throw new SecurityException("Корень восстановления изменился");
            }
        }
        if (local.getInt("signal_device_id") != target.getInt("signal_device_id") ||
                local.getInt("signal_device_id") != anchor.getInt("signal_device_id")) {
            throw new SecurityException("Signal ID восстановления изменился");
        }
        // DeviceSetup.activate must produce the active-primary phase; other phases stop here.
        JSONObject active = DeviceSetup.activate(server, owner(), local, oldRoster, oldSetup, now);
        if (!"active-primary".equals(active.getString("phase"))) {
            throw new SecurityException("Сначала восстановите основное устройство");
        }
        checkRosterRoots(owner(), oldRoster.getJSONObject("state"));
        JSONObject savedGroup = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject group = bucket("group_state");
            group.put("device-setup", active.toString());
            // Turning the signed roster policy on switches isTrustedIdentity, isVerifiedPeer and
            // requireLocalSendingAuthority to their roster checks; both recovery intents are
            // removed in the same save.
            group.put("device-roster-policy", new JSONObject().put("version", 1).toString());
            group.remove("root-recovery-intent");
            group.remove("root-recovery-previous-intent");
            save();
        } catch (Exception error) {
            root.put("group_state", savedGroup); throw error;
        }
    }

    /**
     * Activates the device setup against the stored own roster and turns on the signed roster
     * policy in one save, returning the new setup record. Both keys are restored on failure.
     */
    synchronized JSONObject activateDeviceSetup(String server, JSONObject oldSetup,
            JSONObject roster, long now) throws Exception {
        if (!groupState("device-setup").toString().equals(oldSetup.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(roster.toString())) {
            throw new SecurityException("Настройка защиты изменилась");
        }
        JSONObject local = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        JSONObject next = DeviceSetup.activate(server, owner(), local, roster, oldSetup, now);
        JSONObject group = bucket("group_state");
        String oldSetupValue = group.optString("device-setup", null);
        // Old values are kept as strings so the catch block can restore each key, or remove it if
        // it was absent.
        String oldPolicyValue = group.optString("device-roster-policy", null);
        try {
            group.put("device-setup", next.toString());
            group.put("device-roster-policy",
                    new JSONObject().put("version", 1).toString());
            save();
            return next;
        } catch (Exception error) {
            if (oldSetupValue == null) group.remove("device-setup");
            else group.put("device-setup", oldSetupValue);
            if (oldPolicyValue == null) group.remove("device-roster-policy");
            else group.put("device-roster-policy", oldPolicyValue);
            throw error;
        }
    }

    /**
     * Only the contact-preferences key may be written here, and only when its stored value still
     * equals oldValue.
     */
    synchronized void savePrivateContactNames(String preferenceKey, JSONObject oldValue,
            JSONObject newValue) throws Exception {
        if (!preferenceKey.equals("contact-preferences") ||
                !groupState(preferenceKey).toString().equals(oldValue.toString())) {
            throw new SecurityException("Локальные имена изменились");
        }
        JSONObject group = bucket("group_state");
        String oldString = group.optString(preferenceKey, null);
        try {
            group.put(preferenceKey, new JSONObject(newValue.toString()).toString());
            save();
        } catch (Exception error) {
            if (oldString == null) group.remove(preferenceKey);
            else group.put(preferenceKey, oldString);
            throw error;
        }
    }

    /**
     * Only keys starting with battery-notice-v3: are accepted, again compare-and-swap on the
     * stored value.
     */
    synchronized void saveBatteryNoticeState(String noticeKey, JSONObject oldValue,
            JSONObject newValue) throws Exception {
        if (!noticeKey.startsWith("battery-notice-v3:") ||
                !groupState(noticeKey).toString().equals(oldValue.toString())) {
            throw new SecurityException("Предупреждение изменилось");
        }
        JSONObject group = bucket("group_state");
        String previous = group.optString(noticeKey, null);
        try {
            group.put(noticeKey, new JSONObject(newValue.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) group.remove(noticeKey);
            else group.put(noticeKey, previous);
            throw error;
        }
    }

    /**
     * General writer for group records. Keys that hold history, archive, retirement, group session
     * or sender distribution data are refused and must go through their checked writers; any other
     * key is stored as its JSON text.
     */
    synchronized void saveGroupState(String key, JSONObject value) {
        if (key.startsWith("history-publish:") || key.equals("group-signal-sessions-v1") ||
                key.equals("group-history-recipient-v1") ||
                key.equals("retired-messages-v1") ||
                key.startsWith("archive-message:") ||
                key.startsWith("group-archive-send:") ||
                key.startsWith("sender-v2:")) {
            throw new SecurityException("Для записи ключа истории нужен проверенный пакет");
        }
        // Failures, including a failed save, become IllegalStateException; nothing is restored
        // here.
        try {
            bucket("group_state").put(key, value.toString());
            save();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes one group session inside atomic only. The owner parameter here is the
     * GroupSignalSession, not the field; its require check runs before the change and again after
     * the save.
     */
    synchronized void writeGroupSignalSession(GroupSignalSession owner, String key, byte[] value) {
        if (!atomicWriting || owner == null) {
            throw new SecurityException("Сеанс группы требует атомарной защищённой записи");
        }
        owner.require(this, key);
        // A null value deletes the session; otherwise 1 to 786,432 bytes (768 KiB) are allowed.
        if (value != null && (value.length == 0 || value.length > 768 * 1024)) {
            throw new SecurityException("Неверный размер сеанса группы");
        }
        try {
            // Caps: 4096 sessions and a serialized bucket of at most 33,554,432 characters.
            JSONObject global = GroupSignalSession.bucket(this);
            JSONObject sessions = global.getJSONObject("sessions");
            if (value == null) sessions.remove(key);
            else sessions.put(key, b64(value));
            if (sessions.length() > 4_096 || global.toString().length() > 32 * 1024 * 1024) {
                throw new SecurityException("Хранилище сеансов группы заполнено");
            }
            // Inside atomic this save only marks the tree dirty; atomic rolls back the bucket
            // string if a later step fails.
            bucket("group_state").put("group-signal-sessions-v1", global.toString());
            save();
            // SecurityException passes through unwrapped; any other failure becomes
            // IllegalStateException.
            owner.require(this, key);
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось сохранить сеанс группы", error);
        }
    }

    /**
     * Stores a prepared sender distribution inside atomic only, into a sender-v2: slot whose
     * stored value still equals prepared.before().
     */
    synchronized void saveGroupDistribution(GroupDistributionVault.Prepared prepared) throws Exception {
        if (!atomicWriting || prepared == null) throw new SecurityException("Рассылку ключа нужно сохранить вместе с Signal-сеансами");
        String slot = prepared.slot();
        if (!slot.startsWith("sender-v2:")
                || !groupState(slot).toString().equals(prepared.before())) throw new SecurityException("Рассылка ключа изменилась");
        JSONObject state = bucket("group_state");
        JSONObject value = prepared.value();
        // Totals are UTF-8 bytes of the new value plus every other sender-v2 slot; the replaced
        // slot is not counted. With 127 other slots the write passes, with 128 it is refused.
        long total = value.toString().getBytes(StandardCharsets.UTF_8).length;
        int count = 0;
        Iterator<String> old = state.keys();
        while (old.hasNext()) {
            String key = old.next();
            if (!key.startsWith("sender-v2:") || key.equals(slot)) continue;
            count++;
            total += state.getString(key).getBytes(StandardCharsets.UTF_8).length;
        }
        // At most 128 other sender keys and 32 MiB of stored distributions.
        if (count >= 128
                || total > 33554432L) {
            throw new SecurityException("Защищённое хранилище групп заполнено. Новые ключи не отправлены; обратитесь в поддержку");
        }
        state.put(slot, value.toString());
        save();
    }

    /** Checks the sender's roster and stores the archived message against the stored group authority. */
    synchronized void saveArchiveMessage(JSONObject body, JSONObject entry, String key) throws Exception {
        JSONObject descriptor = GroupMessageArchive.descriptor(body.getJSONObject("descriptor"));
        String groupId = descriptor.getString("group_id");
        String sender = descriptor.getJSONObject("author").getString("user_id");
        JSONObject group = groupState("group-authority:" + groupId).getJSONObject("state");
        JSONObject roster = groupState("device-roster:" + sender);
        checkRosterRoots(sender, roster.getJSONObject("state"));
        saveArchiveVerified(body, entry, key, group, roster);
    }

    /**
     * proof.require runs before and after the write, so the proof must hold for the whole
     * operation.
     */
    synchronized void saveArchiveMessage(Context context, JSONObject body, JSONObject entry,
            String key, GroupTrust.Archive proof) throws Exception {
        if (proof == null) throw new SecurityException("Нет подтверждения истории");
        proof.require(context, this);
        saveArchiveVerified(body, entry, key,
                proof.group(context, this), proof.roster(context, this));
        proof.require(context, this);
    }

    /**
     * Stores the archived key entry and caches the key as the message's local body. Inside atomic
     * only, because both writes must land together.
     */
    private void saveArchiveVerified(JSONObject body, JSONObject entry, String key,
            JSONObject group, JSONObject roster) throws Exception {
        if (!atomicWriting) throw new SecurityException("Ключ и сообщение нужно сохранить вместе");
        String messageId = GroupMessageArchive.descriptor(
                body.getJSONObject("descriptor")).getString("message_id");
        // A retired message cannot be stored again.
        requireMessagePresent(messageId);
        // openArchive must yield exactly the key supplied by the caller.
        if (!key.equals(GroupMessageArchive.openArchive(body, entry, group, roster))) {
            throw new SecurityException("Ключ истории относится к другому сообщению");
        }
        String slot = "archive-message:" + messageId;
        JSONObject existing = groupState(slot);
        // An existing slot is never replaced with a different descriptor or key; if it matches and
        // the cache already holds this key, nothing is written.
        if (existing.length() > 0) {
            if (!GroupMessageArchive.canonical(existing.getJSONObject("descriptor"))
                    .equals(GroupMessageArchive.canonical(entry.getJSONObject("descriptor")))
                    || !existing.getString("key").equals(entry.getString("key"))) {
                throw new SecurityException("Нельзя заменить сохранённый ключ сообщения");
            }
            if (key.equals(cachedMessage(messageId))) return;
        }
        // Entry and cache are written in the same atomic transaction; both saves only mark the
        // tree dirty.
        bucket("group_state").put(slot, new JSONObject(entry.toString()).toString());
        cacheMessage(messageId, key); save();
    }

    /** Persist one complete outbound protocol-v2 row. */
    synchronized void saveArchiveOutgoing(String messageId, JSONObject body) throws Exception {
        if (!atomicWriting) throw new SecurityException("Отправку нужно сохранить вместе с ключом");
        requireMessagePresent(messageId);
        JSONObject request = body.getJSONObject("request");
        JSONObject descriptor = request.getJSONObject("archive_descriptor");
        JSONObject existing = groupState("archive-message:" + messageId);
        Set<String> allowed = new HashSet<>(Arrays.asList("id",
                "content_format", "kind", "membership_revision", "sender_device_id", "key_id",
                "archive_version", "archive_descriptor", "sender_ciphertext", "archive_ciphertext",
                "archive_signature", "group_authority"));
        if (body.length() != 3 || GroupAuthority.integer(body.opt("version")) != 2L
                || request.length() != allowed.size()) throw new SecurityException("Неверная ожидающая отправка");
        Iterator<String> fields = request.keys();
        while (fields.hasNext()) {
            if (!allowed.contains(fields.next())) throw new SecurityException("Неверное поле ожидающей отправки");
        }
        JSONObject author = descriptor.getJSONObject("author");
        JSONObject boundary = request.getJSONObject("group_authority");
        // Author and sender must be this device; the message id must be owner plus a hyphen plus
        // the request id, so owner u1 and request id 42 give u1-42.
        if (!messageId.equals(descriptor.getString("message_id"))
                || !messageId.equals(owner() + "-" + request.getString("id"))
                || !owner().equals(author.getString("user_id"))
                || !deviceId().equals(author.getString("device_id"))
                || signalDeviceId() != author.getInt("signal_device_id")
                || !b64(getIdentityKeyPair().getPublicKey().serialize())
                    .equals(author.getString("identity_key"))
                || !deviceId().equals(request.getString("sender_device_id"))
                || GroupAuthority.integer(request.opt("content_format")) != 2L
                || GroupAuthority.integer(request.opt("archive_version")) != 2L
                || !descriptor.getString("kind").equals(request.getString("kind"))
                || !descriptor.getString("distribution_id").equals(request.getString("key_id"))
                || boundary.length() != 2
                || boundary.getLong("sequence") != descriptor.getLong("authority_sequence")
                || !boundary.getString("hash").equals(descriptor.getString("authority_hash"))
                || existing.length() == 0
                || !GroupMessageArchive.canonical(descriptor).equals(
                        GroupMessageArchive.canonical(existing.getJSONObject("descriptor")))) {
            throw new SecurityException("Не подтверждён ключ ожидающей отправки");
        }
        // The result is unused; only an exception from it affects the flow.
        GroupAuthority.integer(request.opt("membership_revision"));
        // The entry is rebuilt from the request and opened with the stored archive key, the stored
        // group authority and this profile's roster.
        JSONObject entry = new JSONObject()
                .put("descriptor", descriptor)
                .put("sender_ciphertext", request.getString("sender_ciphertext"))
                .put("archive_ciphertext", request.getString("archive_ciphertext"))
                .put("archive_signature", request.getString("archive_signature"));
        String plain = ChatPacket.open(GroupMessageArchive.openArchive(entry, existing,
                groupState("group-authority:" + descriptor.getString("group_id"))
                    .getJSONObject("state"), groupState("device-roster:" + owner())),
                ChatPacket.expected(descriptor.getString("group_id"), messageId, owner(),
                        deviceId(), signalDeviceId(), descriptor.getString("kind")));
        // body_hash must be the lowercase hex SHA-256 of the opened plaintext in UTF-8.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder bodyHash = new StringBuilder();
        for (byte value : digest.digest(plain.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 255 makes a negative byte print as two hex digits, for example -1
            // becomes ff.
            bodyHash.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        if (!bodyHash.toString().equals(body.optString("body_hash"))) {
            throw new SecurityException("Содержимое ожидающей отправки изменилось");
        }
        String slot = "group-archive-send:" + messageId;
        JSONObject old = groupState(slot);
        // Write-once slot: an identical body may be stored again, a different one is refused.
        if (old.length() > 0 && !old.toString().equals(body.toString())) {
            throw new SecurityException("Нельзя заменить сохранённую отправку");
        }
        bucket("group_state").put(slot, new JSONObject(body.toString()).toString());
        save();
    }

    /**
     * Replaces only the state part of a stored roster record; the anchor is kept.
     */
    synchronized void commitRoster(String userId, String oldHash, JSONObject anchor,
            JSONObject next) throws Exception {
        checkRosterRoots(userId, next);
        String slot = "device-roster:" + userId;
        JSONObject current = groupState(slot);
        JSONObject old = current.optJSONObject("state");
        // oldHash must equal the stored state's hash, or the empty string when no state is stored
        // yet.
        String actual = old == null ? "" : old.getString("hash");
        if (!actual.equals(oldHash) || !userId.equals(next.getString("user_id"))
                || current.optJSONObject("anchor") == null) {
            throw new SecurityException("Локальный реестр изменился. Повторите отправку.");
        }
        // The caller's anchor must match the stored anchor on these four fields.
        for (String field : new String[] {
            "user_id", "device_id", "signal_device_id", "identity_key"}) {
            if (!current.getJSONObject("anchor").get(field).equals(anchor.get(field))) {
                throw new SecurityException("Подтверждённый корень изменился. Повторите проверку.");
            }
        }
        // Built from a copy of the stored record, so the stored anchor and any other fields carry
        // over.
        JSONObject updated = new JSONObject(current.toString())
                .put("state", new JSONObject(next.toString()));
        String previous = bucket("group_state").optString(slot, null);
        try {
            bucket("group_state").put(slot, updated.toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(slot);
            else bucket("group_state").put(slot, previous);
            throw error;
        }
    }

    /**
     * Compare-and-swap on location-consent: written only if the stored value still equals
     * expected, restored if saving fails.
     */
    synchronized void replaceLocationConsent(JSONObject expected, JSONObject next) throws Exception {
        if (!groupState("location-consent").toString().equals(expected.toString())) {
            throw new SecurityException("Локальные доступы изменились");
        }
        String previous = bucket("group_state").optString(
                "location-consent", null);
        try {
            bucket("group_state").put("location-consent",
                    new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) {
                bucket("group_state").remove("location-consent");
            } else {
                bucket("group_state").put("location-consent", previous);
            }
            throw error;
        }
    }

    /**
     * Same compare-and-swap for pairing-approval, except that an empty next removes the key.
     */
    synchronized void replacePairingIntent(JSONObject expected, JSONObject next) throws Exception {
        if (!groupState("pairing-approval").toString().equals(expected.toString())) {
            throw new SecurityException("Сохранённая привязка изменилась");
        }
        String previous = bucket("group_state").optString(
                "pairing-approval", null);
        try {
            // Removal leaves no record, so a later groupState call returns an empty object.
            if (next.length() == 0) {
                bucket("group_state").remove("pairing-approval");
            } else {
                bucket("group_state").put("pairing-approval",
                        new JSONObject(next.toString()).toString());
            }
            save();
        } catch (Exception error) {
            if (previous == null) {
                bucket("group_state").remove("pairing-approval");
            } else {
                bucket("group_state").put("pairing-approval", previous);
            }
            throw error;
        }
    }

    /**
     * Compare-and-swap for controller-handoff; an empty next is stored as an empty object, not
     * removed.
     */
    synchronized void replaceControllerIntent(JSONObject expected, JSONObject next) throws Exception {
        if (!groupState("controller-handoff").toString().equals(expected.toString())) {
            throw new SecurityException("Сохранённая передача управления изменилась");
        }
        String previous = bucket("group_state").optString(
                "controller-handoff", null);
        try {
            bucket("group_state").put("controller-handoff",
                    new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) {
                bucket("group_state").remove("controller-handoff");
            } else {
                bucket("group_state").put("controller-handoff", previous);
            }
            throw error;
        }
    }

    /**
     * Replaces a whole roster record by compare-and-swap on its stored value.
     */
    synchronized void replaceRosterRecord(String userId, JSONObject expected,
            JSONObject next) throws Exception {
        // With a state, the roots are checked twice: against the stored anchor and against the new
        // record's anchor. A record without state skips both checks.
        if (next.optJSONObject("state") != null) {
            checkRosterRoots(userId, next.getJSONObject("state"));
            PeerRootReset.rejectRetired(next.getJSONObject("state"),
                    retiredRoots(userId), next.optJSONObject("anchor"));
        }
        String slot = "device-roster:" + userId;
        if (!groupState(slot).toString().equals(expected.toString())) {
            throw new SecurityException("Локальный корень или операция изменились");
        }
        String previous = bucket("group_state").optString(slot, null);
        try {
            bucket("group_state").put(slot, new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(slot);
            else bucket("group_state").put(slot, previous);
            throw error;
        }
    }

    /**
     * Without the signed roster policy there is nothing to check. With it, this device's id,
     * Signal id and key must be current members of the profile's own stored roster.
     */
    synchronized void requireLocalSendingAuthority() throws Exception {
        ProfileScope.require(app, owner(), realm);
        if (!signedRosterPolicy()) return;
        // getJSONObject throws when the own roster has no state, so sending is refused in that
        // case.
        JSONObject local = groupState("device-roster:" + owner()).getJSONObject("state");
        checkRosterRoots(owner(), local);
        DeviceRoster.requireMembers(local, new JSONArray().put(new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()))),
                System.currentTimeMillis());
    }

    /**
     * Lists stored group invitations that are not declined and not yet expired, newest expiry
     * first.
     */
    synchronized JSONArray groupInvitations(long now) throws Exception {
        ProfileScope.require(app, owner(), realm);
        if (now < 0L) throw new IllegalArgumentException("Неверное время");
        List<JSONObject> values = new ArrayList<>();
        JSONObject bucket = bucket("group_state");
        for (Iterator<String> iterator = bucket.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (!key.startsWith("group-invitation:")) continue;
            JSONObject value = new JSONObject(bucket.getString(key));
            JSONObject review = value.getJSONObject("review");
            // An invitation for another user or realm makes the whole listing fail instead of
            // being skipped.
            if (!owner().equals(review.getString("user")) || !(realm + "/api/v1").equals(review.getString("realm")))
                throw new SecurityException("Приглашение другого профиля");
            // Expired means expires_at is at or before now.
            if (!"declined".equals(value.getString("stage")) && review.getLong("expires_at") > now) values.add(value);
        }
        // Descending by expires_at; for example 300, 100 and 200 are returned as 300, 200, 100.
        Collections.sort(values, (a, b) -> Long.compare(b.optJSONObject("review").optLong("expires_at"), a.optJSONObject("review").optLong("expires_at")));
        JSONArray out = new JSONArray();
        for (JSONObject value : values) out.put(value);
        return out;
    }

    /**
     * Lists pending history work as publisher and recipient items with their deadlines. Returns an
     * empty list when GroupTrust.required is false.
     */
    synchronized JSONArray historyWorkItems(long now) throws Exception {
        ProfileScope.require(app, owner(), realm);
        if (now < 1L) throw GroupHistoryCodec.bad();
        JSONArray out = new JSONArray();
        if (!GroupTrust.required(this)) return out;
        JSONObject bucket = bucket("group_state");
        // Insertion-ordered by invitation id; a committing publication with a recovery offer
        // replaces the consented offer under the same id.
        LinkedHashMap<String, JSONObject> offers = new LinkedHashMap<>();
        for (Iterator<String> keys = bucket.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("group-offer:")) continue;
            JSONObject value = new JSONObject(bucket.getString(key));
            if ("consented".equals(value.optString("phase")) && value.getJSONObject("invitation").getJSONObject("document").optInt("version") == 2)
                offers.put(value.getJSONObject("invitation").getString("id"), value);
        }
        for (Iterator<String> keys = bucket.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("history-publish:")) continue;
            JSONObject value = new JSONObject(bucket.getString(key));
            if ("committing".equals(value.optString("phase")) && value.has("recovery_offer"))
                offers.put(value.getString("invitation_id"), value.getJSONObject("recovery_offer"));
        }
        for (Map.Entry<String, JSONObject> entry : offers.entrySet()) {
            String invitationId = entry.getKey();
            JSONObject offer = entry.getValue();
            JSONObject intent = offer.getJSONObject("intent");
            JSONObject publish = groupState("history-publish:" + invitationId);
            // Every offer must belong to this user, realm and device; otherwise the whole call
            // fails.
            if (!owner().equals(intent.getString("user")) || !(realm + "/api/v1").equals(intent.getString("realm"))
                    || !deviceId().equals(intent.getJSONObject("device").getString("device_id"))) throw GroupHistoryCodec.bad();
            // Committed publications need no more work.
            if ("committed".equals(publish.optString("phase"))) continue;
            // A committing publication gets 604,800,000 ms (7 days) of grace: expires_at 1,000,000
            // becomes 605,800,000.
            long deadline = offer.getJSONObject("invitation").getLong("expires_at");
            // A publish already in progress gets a week of grace past the invitation's expiry.
            deadline += "committing".equals(publish.optString("phase")) ? 7L * 24 * 3_600_000L : 0L;
            if (deadline > now) out.put(new JSONObject().put("direction", "publisher").put("invitation_id", invitationId).put("expires_at", deadline));
        }
        // Recipient records count only once they hold an announcement or a manifest; an
        // acknowledged record gets the same 7-day grace.
        JSONObject records = GroupHistoryRecipient.bucket(this).getJSONObject("records");
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            String invitationId = keys.next();
            JSONObject record = records.getJSONObject(invitationId);
            if (!record.has("announcement") && !record.has("manifest")) continue;
            JSONObject invitation = groupState("group-invitation:" + invitationId);
            // The stored invitation must be signed and match the record's invitation and consent
            // exactly.
            if (!"signed".equals(invitation.optString("stage")) || !invitation.getJSONObject("invitation").toString().equals(record.getJSONObject("invitation").toString())
                    || !invitation.getJSONObject("consent").toString().equals(record.getJSONObject("consent").toString()))
                throw GroupHistoryCodec.bad();
            long deadline = record.getJSONObject("invitation").getLong("expires_at") + (record.has("ack") ? 7L * 24 * 3_600_000L : 0L);
            if (deadline > now) out.put(new JSONObject().put("direction", "recipient").put("invitation_id", invitationId).put("expires_at", deadline));
        }
        // More than 128 items makes the call fail rather than return a partial list.
        if (out.length() > 128) throw new SecurityException("Слишком много подготовок истории");
        return out;
    }

    /**
     * Advances one stored group invitation through its stages: nothing to reviewed, reviewed to
     * accepted or declined, accepted to signed. Other transitions are refused. The stored value
     * must equal current, and an identical value returns early.
     */
    synchronized void replaceGroupInvitation(
            String id,
            JSONObject current,
            JSONObject value
    ) throws Exception {
        ProfileScope.require(app, owner(), realm);
        if (!signedRosterPolicy()) throw new SecurityException("Сначала подтвердите подписанный состав устройств");
        String key = "group-invitation:" + id;
        // The id must be a lowercase version 4 UUID.
        if (!id.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"
        ) || !groupState(key).toString().equals(current.toString()))
            throw new SecurityException("Рассмотрение приглашения изменилось");
        if (current.toString().equals(value.toString())) return;
        JSONObject invitation = value.getJSONObject("invitation");
        JSONObject review = value.getJSONObject("review");
        String stage = value.getString("stage");
        String currentStage = current.optString("stage");
        // The login token is captured now; the guard below fails if it changes before the write.
        String token = Api.prefs(app).getString("token", "");
        // Declining needs no sending authority; every other stage does.
        if (!stage.equals("declined")) requireLocalSendingAuthority();
        if (!id.equals(invitation.optString("id")) || !owner().equals(invitation.optString("target_user_id"))
                || !(realm + "/api/v1").equals(invitation.optString("realm")))
            throw new SecurityException("Приглашение относится к другому профилю");
        if (!(current.length() == 0 && stage.equals("reviewed")) && !(current.length() > 0 && (
                (currentStage.equals("reviewed") && (stage.equals("accepted") || stage.equals("declined")))
                        || (currentStage.equals("accepted") && stage.equals("signed"))
        ))) throw new SecurityException("Сначала покажите приглашение и сохраните решение пользователя");
        // Once stored, the invitation text, its signature and the review record are fixed for
        // later stages.
        if (current.length() > 0 && (
                !GroupInvitation.canonical(current.getJSONObject("invitation")).equals(GroupInvitation.canonical(invitation))
                        || !current.getJSONObject("invitation").getString("signature").equals(invitation.getString("signature"))
                        || !current.getJSONObject("review").toString().equals(review.toString())
        )) throw new SecurityException("Нельзя заменить уже показанное приглашение");

        JSONObject authority = groupState("group-authority:" + invitation.getString("group_id"));
        JSONObject own = groupState("device-roster:" + owner());
        JSONObject signer = groupState("device-roster:" + invitation.getJSONObject("document").getJSONObject("signer").getString("user_id"));
        // This device's descriptor, passed to the invitation checks and compared with the consent
        // below.
        JSONObject currentDevice = new JSONObject().put("device_id", deviceId()).put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        // Fails once the profile or the session token changes while the invitation is handled.
        DeviceRosterClient.Active active = () -> {
            ProfileScope.require(app, owner(), realm);
            if (!token.equals(Api.prefs(app).getString("token", "")))
                throw new SecurityException("Сессия приглашения изменилась");
        };
        // For any stage except declined, both rosters pass the retired-root check and the review
        // is rebuilt, via introduction when no group authority is stored and via review otherwise;
        // the rebuilt object must equal the supplied one.
        if (!stage.equals("declined")) {
            checkRosterRoots(owner(), own.getJSONObject("state"));
            checkRosterRoots(signer.getJSONObject("anchor").getString("user_id"), signer.getJSONObject("state"));
            JSONObject rebuilt = authority.length() == 0
                    ? GroupInvitation.introduction(invitation, signer, own, currentDevice, owner(), realm + "/api/v1", active, System::currentTimeMillis)
                    : GroupInvitation.review(
                            invitation,
                            authority.getJSONObject("state"),
                            authority.getJSONObject("anchor"),
                            signer,
                            own,
                            currentDevice,
                            owner(),
                            realm + "/api/v1",
                            active,
                            System::currentTimeMillis
                    );
            if (!rebuilt.toString().equals(review.toString()))
                throw new SecurityException("Приглашение или устройство изменилось. Покажите его заново.");
            review = rebuilt;
        }
        // A reviewed value must carry neither decision nor consent.
        if (stage.equals("reviewed")) {
            if (value.has("decision") || value.has("consent"))
                throw new SecurityException("Просмотр приглашения не означает согласие");
        } else {
            JSONObject decision = value.getJSONObject("decision");
            // Decision time limits, with now = 1,000,000: never after 1,120,000; a decline not
            // before 880,000; an accept not before issued_at minus 120,000 and strictly before
            // expires_at.
            long deviceTime = GroupAuthority.integer(decision.opt("at"));
            long now = System.currentTimeMillis();
            if (!review.getString("review_id").equals(decision.optString("review_id"))
                    || !owner().equals(decision.optString("user_id"))
                    || !(stage.equals("declined") ? "decline" : "accept").equals(decision.optString("action"))
                    || deviceTime > now + 120_000L
                    || (stage.equals("declined")
                    ? deviceTime < now - 120_000L
                    : deviceTime < invitation.getLong("issued_at") - 120_000L || deviceTime >= invitation.getLong("expires_at")))
                throw new SecurityException("Нет сохранённого решения по этому приглашению");
            // Signing keeps the stored decision unchanged and requires a version 2 consent bound
            // to this device, the same review and the same roster hash, whose signature verifies
            // over the consent text.
            if (stage.equals("signed")) {
                if (!current.getJSONObject("decision").toString().equals(decision.toString()))
                    throw new SecurityException("Решение пользователя изменилось");
                JSONObject consent = value.getJSONObject("consent");
                JSONObject devicePart = consent.getJSONObject("signer");
                String text = GroupAuthority.invitationConsentText(
                        review.getJSONObject("document"),
                        owner(),
                        devicePart,
                        review.getString("own_roster_hash"),
                        review.getString("invitation_id"),
                        review.getString("invitation_hash")
                );
                if (GroupAuthority.integer(consent.opt("version")) != 2 ||
                        !review.getString("invitation_id").equals(consent.optString("invitation_id")) ||
                        !review.getString("invitation_hash").equals(consent.optString("invitation_hash")) ||
                        !owner().equals(devicePart.optString("user_id")) ||
                        !deviceId().equals(devicePart.optString("device_id")) ||
                        signalDeviceId() != GroupAuthority.integer(devicePart.opt("signal_device_id")) ||
                        !b64(getIdentityKeyPair().getPublicKey().serialize()).equals(devicePart.optString("identity_key")) ||
                        !review.getString("own_roster_hash").equals(consent.optString("roster_hash")) ||
                        !DeviceRoster.verifySignature(devicePart.getString("identity_key"), text, consent.opt("signature")))
                    throw new SecurityException("Подпись не соответствует показанному приглашению");
            } else if (value.has("consent")) throw new SecurityException("Подпись нельзя сохранить до решения пользователя");
        }
        // The guard runs once before the write and once more right before save.
        active.check();
        JSONObject snapshot = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject bucket = bucket("group_state");
            long now = System.currentTimeMillis();
            // Other invitations that were reviewed or declined and expired at least two minutes
            // ago are pruned in the same write.
            List<String> stale = new ArrayList<>();
            for (Iterator<String> iterator = bucket.keys(); iterator.hasNext(); ) {
                String other = iterator.next();
                if (other.startsWith("group-invitation:") && !other.equals(key)) {
                    JSONObject old = new JSONObject(bucket.getString(other));
                    if (Arrays.asList("reviewed", "declined").contains(old.optString("stage"))
                            && old.getJSONObject("review").getLong("expires_at") <= now - 120_000L)
                        stale.add(other);
                }
            }
            for (String other : stale) bucket.remove(other);
            bucket.put(key, new JSONObject(value.toString()).toString());
            int count = 0;
            long bytes = 0;
            for (Iterator<String> iterator = bucket.keys(); iterator.hasNext(); ) {
                String other = iterator.next();
                if (other.startsWith("group-invitation:")) {
                    count++;
                    bytes += bucket.getString(other).getBytes(StandardCharsets.UTF_8).length;
                }
            }
            // After storing, at most 50 invitations and 4 MiB of UTF-8 may remain; otherwise the
            // whole bucket is rolled back.
            if (count > 50 || bytes > 4L * 1024L * 1024L)
                throw new SecurityException("Слишком много незавершённых приглашений. Дождитесь завершения прежних");
            active.check();
            save();
        } catch (Exception exception) {
            // Roll the bucket back to its state before the change.
            root.put("group_state", snapshot);
            throw exception;
        }
    }

    /**
     * Replaces the recipient bucket after checked.require accepts the pair and the stored bucket
     * still equals current; validateBucket runs on the new value first.
     */
    synchronized void replaceHistoryRecipient(
            JSONObject current,
            JSONObject value,
            GroupHistoryRecipient.Checked checked
    ) throws Exception {
        checked.require(this, current, value);
        if (!GroupHistoryRecipient.bucket(this).toString().equals(current.toString()))
            throw new SecurityException("Подготовка истории изменилась");
        GroupHistoryRecipient.validateBucket(this, value);
        String old = bucket("group_state").optString("group-history-recipient-v1", null);
        try {
            bucket("group_state").put("group-history-recipient-v1", value.toString());
            save();
        } catch (Exception exception) {
            if (old == null) bucket("group_state").remove("group-history-recipient-v1");
            else bucket("group_state").put("group-history-recipient-v1", old);
            throw exception;
        }
    }

    /**
     * Installs a signed group authority, the next recipient state and the archived message keys in
     * one atomic write; checked.require runs before and after the limit checks.
     */
    synchronized void activateHistoryRecipient(String groupId, JSONObject expectedRecipient, JSONObject nextRecipient, JSONObject expectedAuthority, JSONObject signedAuthority, JSONObject messages, GroupHistoryRecipient.FinalChecked checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Историю нужно активировать одной проверенной записью");
        checked.require(this, expectedRecipient, nextRecipient, expectedAuthority, signedAuthority, messages);
        String slot = "group-authority:" + groupId;
        if (!GroupHistoryRecipient.bucket(this).toString().equals(expectedRecipient.toString()) || !groupState(slot).toString().equals(expectedAuthority.toString()) || !groupId.equals(signedAuthority.getJSONObject("state").getString("group_id"))) throw new SecurityException("Состав или подготовка истории изменились");
        GroupHistoryRecipient.validateBucket(this, nextRecipient);
        JSONObject added = new JSONObject(); Iterator<String> iterator = messages.keys();
        while (iterator.hasNext()) {
            String messageId = iterator.next(); JSONObject item = messages.getJSONObject(messageId);
            // Each item must hold exactly a descriptor and a 32-byte key whose digest, message id,
            // group and realm match the descriptor; the decoded key bytes are zeroed afterwards.
            GroupHistoryCodec.exact(item, "descriptor", "key"); JSONObject descriptor = GroupMessageArchive.descriptor(item.getJSONObject("descriptor"));
            byte[] key = GroupHistoryCodec.bytes(item.opt("key"), 32, 32);
            try { if (!messageId.equals(descriptor.getString("message_id")) || !groupId.equals(descriptor.getString("group_id")) || !realm.concat("/api/v1").equals(descriptor.getString("realm")) || !GroupHistoryCodec.digest(key).equals(descriptor.getString("key_digest"))) throw GroupHistoryCodec.bad(); } finally { Arrays.fill(key, (byte) 0); }
            // Retired messages are skipped without error; existing entries must match exactly.
            if (messageRetired(messageId)) continue; JSONObject current = groupState("archive-message:" + messageId);
            if (current.length() > 0 && (!GroupMessageArchive.canonical(current.getJSONObject("descriptor")).equals(GroupMessageArchive.canonical(descriptor)) || !current.getString("key").equals(item.getString("key")))) throw new SecurityException("Нельзя заменить ключ сообщения");
            added.put("archive-message:" + messageId, item.toString());
        }
        JSONObject group = bucket("group_state"); int count = 0; long total = 0;
        // Limits count existing archive entries not being replaced plus the new ones: at most
        // 65,536 entries and 32 MiB.
        for (Iterator<String> keys = group.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("archive-message:") && !added.has(key)) { count++; total += group.getString(key).getBytes(StandardCharsets.UTF_8).length; } }
        for (Iterator<String> keys = added.keys(); keys.hasNext();) { String key = keys.next(); count++; total += added.getString(key).getBytes(StandardCharsets.UTF_8).length; }
        if (count > 65536 || total > 32L * 1024 * 1024) throw new SecurityException("Защищённое хранилище истории заполнено");
        checked.require(this, expectedRecipient, nextRecipient, expectedAuthority, signedAuthority, messages);
        for (Iterator<String> keys = added.keys(); keys.hasNext();) { String key = keys.next(); group.put(key, added.getString(key)); }
        group.put(slot, signedAuthority.toString()); group.put("group-history-recipient-v1", nextRecipient.toString());
        // Inside atomic this save only marks the tree dirty; the write happens when atomic
        // commits.
        checked.rebind(this, signedAuthority); save();
    }

    /**
     * Stores roster certificates fetched for history inside atomic only, and only while the
     * recipient bucket still equals expectedRecipient.
     */
    synchronized void cacheHistoryRosters(Context context, JSONObject expectedRecipient, GroupTrust.Archive archive) throws Exception {
        if (!atomicWriting || archive == null || !GroupHistoryRecipient.bucket(this).toString().equals(expectedRecipient.toString())) throw new SecurityException("Сертификаты истории изменились");
        archive.require(context, this); JSONObject next = archive.rosters(context, this, expectedRecipient);
        // When nothing changed, the method returns before saving and before the second archive
        // check.
        if (next.toString().equals(expectedRecipient.toString())) return; bucket("group_state").put("group-history-recipient-v1", next.toString()); save();
        // Архив проверяется повторно уже после сохранения.
        archive.require(context, this);
    }

    /**
     * Stores one observed group roster inside atomic only. The current entry, or null when absent,
     * must equal expected, which may itself be null.
     */
    synchronized void observeGroupRoster(String group, JSONObject expected, JSONObject observed, GroupScopedRoster.Observation checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Нужна защищённая запись сертификата");
        checked.require(this, group, expected, observed); JSONObject live = GroupHistoryRecipient.bucket(this);
        JSONObject current = live.getJSONObject("rosters").optJSONObject(group); if (!Objects.equals(current == null ? null : current.toString(), expected == null ? null : expected.toString())) throw new SecurityException("Сертификат группы изменился во время загрузки");
        // The next bucket is a copy with only this group's roster replaced, validated before being
        // written.
        JSONObject next = new JSONObject(live.toString()); next.getJSONObject("rosters").put(group, new JSONObject(observed.toString())); GroupHistoryRecipient.validateBucket(this, next);
        bucket("group_state").put("group-history-recipient-v1", next.toString()); save();
        // Повторная проверка уже после сохранения.
        checked.require(this, group, expected, observed);
    }

    /**
     * Drops expired recipient data through GroupHistoryRecipient.purge, writes only if the result
     * differs, and restores the previous string if saving fails. Runs at load time.
     */
    synchronized void sweepHistoryRecipients(long now) throws Exception {
        JSONObject bucket = groupState("group-history-recipient-v1"); if (bucket.length() == 0) return;
        JSONObject next = GroupHistoryRecipient.purge(this, bucket, now);
        if (next.toString().equals(bucket.toString())) return; String previous = bucket("group_state").getString("group-history-recipient-v1");
        try { bucket("group_state").put("group-history-recipient-v1", next.toString()); save(); }
        catch (Exception caught) { bucket("group_state").put("group-history-recipient-v1", previous); throw caught; }
    }

    /**
     * Replaces one history publication inside atomic only, with compare-and-swap on the slot that
     * checked names.
     */
    synchronized void replaceHistoryPublication(JSONObject expected, JSONObject nextPublication, GroupHistorySource.Checked checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Нужна проверенная транзакция подготовки истории");
        checked.require(this, expected, nextPublication); String slot = checked.slot();
        JSONObject current = groupState(slot);
        if (!current.toString().equals(expected.toString())) throw new SecurityException("Подготовка истории изменилась");
        // The count starts at 1 for the new value: 31 other publications plus this one pass, 32
        // others are refused, with 32 MiB as the byte limit.
        JSONObject group = bucket("group_state"); int existing = 1; long existingBytes = nextPublication.toString().getBytes(StandardCharsets.UTF_8).length;
        // Заменяемый слот не учитывается в лимите, новая запись уже посчитана.
        for (Iterator<String> keys = group.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("history-publish:") && !key.equals(slot)) { existing++; existingBytes += group.getString(key).getBytes(StandardCharsets.UTF_8).length; } }
        if (existing > 32 || existingBytes > 32L * 1024 * 1024) throw new SecurityException("Защищённая подготовка истории заполнена");
        group.put(slot, nextPublication.toString()); save(); checked.require(this, expected, nextPublication);
    }

    /**
     * Removes expired publications; those committing or committed are kept 604,800,000 ms (7 days)
     * past expires_at. A time below 1 is refused.
     */
    synchronized void sweepHistoryPublications(long now) throws Exception {
        // Фиксируемые и зафиксированные публикации хранятся ещё неделю после истечения.
        if (now < 1) throw new SecurityException("Неверное время очистки"); JSONObject bucket = bucket("group_state");
        ArrayList<String> expired = new ArrayList<>(); for (Iterator<String> keys = bucket.keys(); keys.hasNext();) { String key = keys.next(); if (!key.startsWith("history-publish:")) continue; JSONObject item = new JSONObject(bucket.getString(key)); long grace = Arrays.asList("committing", "committed").contains(item.optString("phase")) ? 7L * 24 * 60 * 60 * 1000 : 0; if (item.getLong("expires_at") + grace <= now) expired.add(key); }
        // Nothing is written when no publication expired; otherwise the whole bucket is restored
        // if saving fails.
        if (expired.isEmpty()) return; JSONObject previous = new JSONObject(bucket.toString());
        try { for (String key : expired) bucket.remove(key); save(); }
        catch (Exception caught) { root.put("group_state", previous); throw caught; }
    }

    /**
     * Inside atomic only: writes removedPublication into the publication slot together with the
     * next authority and the next recipient bucket, after compare-and-swap on all three stored
     * values.
     */
    synchronized void finishHistoryPublication(JSONObject expected, JSONObject removedPublication, JSONObject expectedAuthority, JSONObject nextAuthority, JSONObject expectedRecipient, JSONObject nextRecipient, GroupHistoryManager.Checked checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Завершение требует проверенной атомарной записи");
        checked.require(this, expected, removedPublication, expectedAuthority, nextAuthority, expectedRecipient, nextRecipient);
        String slot = "history-publish:" + checked.nonce(); String authorityKey = "group-authority:" + checked.group();
        if (!groupState(slot).toString().equals(expected.toString()) || !groupState(authorityKey).toString().equals(expectedAuthority.toString()) || !GroupHistoryRecipient.bucket(this).toString().equals(expectedRecipient.toString()) || !checked.group().equals(nextAuthority.getJSONObject("state").getString("group_id"))) throw GroupHistoryCodec.bad(); GroupHistoryRecipient.validateBucket(this, nextRecipient);
        // Same 32-entry and 32 MiB publication limits as replaceHistoryPublication.
        JSONObject group = bucket("group_state"); int existing = 1; long existingBytes = removedPublication.toString().getBytes(StandardCharsets.UTF_8).length;
        for (Iterator<String> keys = group.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("history-publish:") && !key.equals(slot)) { existing++; existingBytes += group.getString(key).getBytes(StandardCharsets.UTF_8).length; } }
        if (existing > 32 || existingBytes > 32L * 1024 * 1024) throw new SecurityException("Защищённая подготовка истории заполнена");
        // Публикация, authority и состав получателей пишутся одной записью.
        group.put(slot, removedPublication.toString()); group.put(authorityKey, nextAuthority.toString());
        group.put("group-history-recipient-v1", nextRecipient.toString()); checked.rebind(this); save();
    }

    /**
     * Drops offers whose intent expired at least two minutes ago; for example expires_at 10,000 is
     * removed once now reaches 130,000. Runs at load time.
     */
    synchronized void sweepGroupOffers(long now) throws Exception {
        ProfileScope.require(app, owner(), realm); JSONObject previous = new JSONObject(bucket("group_state").toString());
        JSONObject bucket = bucket("group_state"); ArrayList<String> expired = new ArrayList<>();
        for (Iterator<String> keys = bucket.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("group-offer:") && new JSONObject(bucket.getString(key)).getJSONObject("intent").getLong("expires_at") <= now - 120000L) expired.add(key); }
        // Returns without writing when nothing expired; otherwise restores the bucket if saving
        // fails.
        if (expired.isEmpty()) return; try { for (String key : expired) bucket.remove(key); save(); } catch (Exception failure) { root.put("group_state", previous); throw failure; }
    }

    /**
     * Advances one stored group offer: nothing to intent, intent to offered, offered to consented.
     * The stored value must equal storedOffer, an identical offer returns early, and the stored
     * intent can never be changed.
     */
    synchronized void replaceGroupOffer(String groupId, JSONObject storedOffer, JSONObject offer,
                                        DeviceRosterHistory.Verified managerHistory,
                                        DeviceRosterHistory.Verified targetHistory) throws Exception {
        requireLocalSendingAuthority();
        String key = "group-offer:" + groupId;
        // The login token is captured for the guard defined below.
        String token = Api.prefs(app).getString("token", "");
        if (!groupId.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || !groupState(key).toString().equals(storedOffer.toString())) {
            throw new SecurityException("Сохранённое приглашение изменилось");
        }
        if (storedOffer.toString().equals(offer.toString())) return;
        JSONObject intent = offer.getJSONObject("intent");
        JSONObject signer = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        String target = intent.getJSONObject("target_roster").getJSONObject("anchor").getString("user_id");
        String previousId = intent.getJSONObject("previous").getString("group_id");
        String phase = offer.getString("phase");
        // Fails once the profile, sending authority or login session changed since the call began.
        DeviceRosterClient.Active active = () -> {
            ProfileScope.require(app, owner(), realm);
            requireLocalSendingAuthority();
            if (!token.equals(Api.prefs(app).getString("token", "")))
                throw new SecurityException("Сессия приглашения закрыта");
        };
        // GroupOffer.active is given this device's descriptor, the liveness guard and a clock.
        GroupOffer.active(offer, owner(), realm + "/api/v1", signer, active, System::currentTimeMillis);
        if (!groupId.equals(intent.optString("id"))
                || storedOffer.length() > 0
                && !storedOffer.getJSONObject("intent").toString().equals(intent.toString()))
            throw new SecurityException("Нельзя заменить локальное намерение пригласить");
        // Both rosters pass the retired-root check, and their stored anchors must equal those the
        // intent names.
        JSONObject stored = groupState("device-roster:" + owner());
        JSONObject targetStored = groupState("device-roster:" + target);
        checkRosterRoots(owner(), stored.getJSONObject("state"));
        checkRosterRoots(target, targetStored.getJSONObject("state"));
        if (!stored.getJSONObject("anchor").toString().equals(
                intent.getJSONObject("manager_roster").getJSONObject("anchor").toString())
                || !targetStored.getJSONObject("anchor").toString().equals(
                intent.getJSONObject("target_roster").getJSONObject("anchor").toString()))
            throw new SecurityException("Изменился независимо подтверждённый корень подписанта");

        JSONObject next;
        // A new offer must be in the intent phase with created_at no more than 120,000 ms in the
        // past; it is rebuilt from the previous group's stored authority.
        if (storedOffer.length() == 0) {
            // A new offer must start in the intent phase and be created within the last two minutes.
            if (!phase.equals("intent")
                    || intent.getLong("created_at")
                    < System.currentTimeMillis() - 120000L)
                throw new SecurityException("Сначала сохраните локальное действие приглашения");
            JSONObject state = groupState("group-authority:" + previousId);
            next = GroupOffer.intent(groupId, realm + "/api/v1", owner(), signer,
                    state.getJSONObject("state"), state.getJSONObject("anchor"), stored, targetStored,
                    intent.getString("name"), intent.getString("description"),
                    intent.getLong("created_at"));
        } else if (storedOffer.getString("phase").equals("intent")
                && phase.equals("offered")) {
            // Moving to offered needs the previous group's anchor and state hash to be unchanged
            // since the intent.
            JSONObject state = groupState("group-authority:" + previousId);
            if (!state.getJSONObject("anchor").toString()
                    .equals(intent.getJSONObject("anchor").toString())
                    || !state.getJSONObject("state").getString("hash").equals(
                    intent.getJSONObject("previous").getString("hash")))
                throw new SecurityException("Состав группы изменился. Создайте новое приглашение");
            next = GroupOffer.offered(storedOffer, offer.getJSONObject("invitation"),
                    active, System::currentTimeMillis);
        } else if (storedOffer.getString("phase").equals("offered")
                && phase.equals("consented")) {
            // Consent needs both verified roster histories, current consent from the target, and
            // current devices on both sides.
            if (managerHistory == null || targetHistory == null)
                throw new SecurityException("Нет проверенных исторических сертификатов");
            GroupOfferSender.requireCurrentConsent(offer.getJSONObject("consent"), targetStored,
                    System.currentTimeMillis());
            JSONObject managerDevice = managerHistory.requireCurrent(
                    owner(), stored, System.currentTimeMillis());
            JSONObject targetDevice = targetHistory.requireCurrent(
                    target, targetStored, System.currentTimeMillis());
            next = GroupOffer.consented(storedOffer, offer.getJSONObject("consent"),
                    managerDevice, targetDevice, active, System::currentTimeMillis);
        } else throw new SecurityException("Неверный переход состояния приглашения");
        // The rebuilt offer must equal the supplied one exactly before anything is written.
        if (!next.toString().equals(offer.toString()))
            throw new SecurityException("Ответ не соответствует сохранённому приглашению");
        JSONObject groups = bucket("group_state");
        JSONObject previousGroups = new JSONObject(groups.toString());
        try {
            // Other offers expired at least two minutes ago are pruned, then at most 50 offers and
            // 4,194,304 bytes may remain, or the bucket is rolled back.
            JSONObject targetGroups = bucket("group_state");
            // Drop other offers that expired more than two minutes ago.
            List<String> expired = new ArrayList<>();
            long now = System.currentTimeMillis();
            Iterator<String> storedKeys = targetGroups.keys();
            while (storedKeys.hasNext()) {
                String name = storedKeys.next();
                if (name.startsWith("group-offer:") && !name.equals(key)) {
                    JSONObject oldIntent = new JSONObject(targetGroups.getString(name)).getJSONObject("intent");
                    if (oldIntent.getLong("expires_at") <= now - 120000L)
                        expired.add(name);
                }
            }
            for (String name : expired) targetGroups.remove(name);
            targetGroups.put(key, new JSONObject(offer.toString()).toString());
            int offers = 0;
            long bytes = 0;
            Iterator<String> keys = targetGroups.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                if (!name.startsWith("group-offer:")) continue;
                offers++;
                bytes += targetGroups.getString(name).getBytes(StandardCharsets.UTF_8).length;
            }
            if (offers > 50 || bytes > 4194304L)
                throw new SecurityException("Слишком много незавершённых приглашений");
            active.check();
            save();
        } catch (Exception error) {
            root.put("group_state", previousGroups);
            throw error;
        }
    }

    /**
     * Records the server's reply for creating a group whose id is a lowercase version 4 UUID, with
     * compare-and-swap on the stored record.
     */
    synchronized void replaceGroupCreation(String groupId, JSONObject stored, JSONObject response)
            throws Exception {
        requireLocalSendingAuthority();
        String key = "group-creation:" + groupId;
        if (!groupId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || !groupState(key).toString().equals(stored.toString()))
            throw new SecurityException("Сохранённое создание группы изменилось");
        JSONObject creation = response.getJSONObject("creation");
        JSONObject device = creation.getJSONObject("device");
        JSONObject serverOwner = creation.getJSONObject("owner_root");
        JSONObject expectedOwner = groupState("device-roster:" + owner()).getJSONObject("anchor");
        // The creation must be version 1 for this user, realm, nonce and device, with the owner
        // root equal to the stored own anchor; once stored, the creation part cannot change.
        if (creation.optInt("version") != 1 || !owner().equals(creation.optString("user"))
                || !(realm + "/api/v1").equals(creation.optString("realm"))
                || !groupId.equals(creation.optString("nonce"))
                || !deviceId().equals(device.optString("device_id"))
                || signalDeviceId() != device.optInt("signal_device_id")
                || !b64(getIdentityKeyPair().getPublicKey().serialize()).equals(device.optString("identity_key"))
                || !serverOwner.toString().equals(expectedOwner.toString())
                || stored.has("creation")
                && !stored.getJSONObject("creation").toString().equals(creation.toString()))
            throw new SecurityException("Нельзя заменить профиль или действие создания группы");
        // A receipt, when present, must name the same group id.
        if (response.has("receipt") && !groupId.equals(response.getJSONObject("receipt").optString("group_id")))
            throw new SecurityException("Сервер вернул другой ID группы");
        JSONObject groups = bucket("group_state");
        String previous = groups.optString(key, null);
        try {
            bucket("group_state").put(key, new JSONObject(response.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(key); else bucket("group_state").put(key, previous);
            throw error;
        }
    }

    /**
     * Stores a pending group authority operation signed by this device, with compare-and-swap on
     * the stored record.
     */
    synchronized void prepareGroupAuthority(String groupId, JSONObject state, JSONObject pending)
            throws Exception {
        requireLocalSendingAuthority();
        String key = "group-authority:" + groupId;
        if (!groupState(key).toString().equals(state.toString()))
            throw new SecurityException("Сохранённый состав группы изменился");
        JSONObject anchor = pending.getJSONObject("anchor");
        JSONObject operation = pending.getJSONObject("pending");
        JSONObject document = operation.getJSONObject("document");
        // base_hash must equal the stored state's hash, or the empty string when no state is
        // stored yet.
        if (!(realm + "/api/v1").equals(anchor.optString("realm"))
                || !groupId.equals(anchor.optString("group_id"))
                || !anchor.toString().equals(operation.getJSONObject("anchor").toString())
                || !groupId.equals(document.optString("group_id"))
                || !(realm + "/api/v1").equals(document.optString("realm"))
                || !owner().equals(document.getJSONObject("signer").optString("user_id"))
                || !deviceId().equals(document.getJSONObject("signer").optString("device_id"))
                || signalDeviceId() != document.getJSONObject("signer").optInt("signal_device_id")
                || !b64(getIdentityKeyPair().getPublicKey().serialize()).equals(document.getJSONObject("signer").optString("identity_key"))
                || !operation.optString("base_hash")
                .equals(state.has("state") ? state.getJSONObject("state").getString("hash") : ""))
            throw new SecurityException("Операция относится к другой группе или устройству");
        // An existing anchor cannot change; without one, the stored creation must have a receipt
        // for this group and the same owner root.
        if (state.has("anchor")) {
            if (!anchor.toString().equals(state.getJSONObject("anchor").toString()))
                throw new SecurityException("Нельзя заменить подтверждённый корень группы");
        } else {
            JSONObject creation = groupState("group-creation:" + groupId);
            if (!groupId.equals(creation.getJSONObject("receipt").optString("group_id"))
                    || !anchor.getJSONObject("owner").toString().equals(
                    creation.getJSONObject("creation").getJSONObject("owner_root").toString()))
                throw new SecurityException("Нет сохранённого нового создания группы");
        }
        // A stored state must carry over unchanged into the pending record.
        if (state.has("state") && (!pending.has("state")
                || !state.getJSONObject("state").toString().equals(pending.getJSONObject("state").toString())))
            throw new SecurityException("Нельзя заменить подтверждённое состояние сохранённой операцией");
        JSONObject groups = bucket("group_state");
        String previous = groups.optString(key, null);
        try {
            bucket("group_state").put(key, new JSONObject(pending.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(key); else bucket("group_state").put(key, previous);
            throw error;
        }
    }

  /**
   * Fixed user-facing message; localKeyFailure matches its opening words as well as the exception
   * type.
   */
  private static final String LOCAL_IDENTITY_MESSAGE = "Не удалось открыть локальные ключи. Откройте Связь → Связанные устройства для восстановления.";

  /**
   * IOException subtype marking a profile whose local keys cannot be opened or whose loaded
   * contents are invalid; the original cause is kept.
   */
  private static final class LocalIdentityUnavailable extends IOException {
    LocalIdentityUnavailable(Throwable cause) {
      super(LOCAL_IDENTITY_MESSAGE, cause);
    }
  }

  /**
   * Accepts a newer signed state for a group whose stored record still equals previous. The
   * anchor, realm and group must stay the same and the hash must be 64 lowercase hex digits.
   */
  synchronized void commitGroupAuthority(String group, JSONObject previous, JSONObject document) throws Exception {
    String key = "group-authority:" + group;
    JSONObject current = groupState(key);
    if (!current.toString().equals(previous.toString()))
      throw new SecurityException("Локальное доверие группы изменилось");
    JSONObject anchor = previous.getJSONObject("anchor");
    JSONObject next = document.getJSONObject("state");
    JSONObject old = previous.optJSONObject("state");
    String shardRealm = realm + "/api/v1";
    if (!shardRealm.equals(anchor.optString("realm"))
        || !group.equals(anchor.optString("group_id"))
        || !anchor.toString().equals(document.getJSONObject("anchor").toString())
        || !shardRealm.equals(next.optString("realm"))
        || !group.equals(next.optString("group_id"))
        || !next.getString("hash").matches("[a-f0-9]{64}"))
      throw new SecurityException("Нельзя заменить корень или сервер группы при обновлении состава");
    // The sequence must be a non-negative integer within the exactly representable double range.
    Object rawSequence = next.opt("sequence");
    // The sequence must be a whole number from 0 to 9,007,199,254,740,991 (2^53 − 1), the range a
    // double holds exactly.
    if (!(rawSequence instanceof Number)
        || !Double.isFinite(((Number) rawSequence).doubleValue())
        || ((Number) rawSequence).doubleValue() < 0
        || ((Number) rawSequence).doubleValue() > 9007199254740991d
        || ((Number) rawSequence).doubleValue() != Math.rint(((Number) rawSequence).doubleValue()))
      throw new SecurityException("Некорректная версия локального состава группы");
    long sequence = ((Number) rawSequence).longValue();
    // With stored sequence 5 and hash h: 5 with h passes, 5 with another hash is refused, 4 is
    // refused, 6 passes.
    if (old != null && (sequence < old.getLong("sequence")
        || sequence == old.getLong("sequence") && !next.getString("hash").equals(old.getString("hash"))))
      throw new SecurityException("Откат или разветвление локального состава группы");
    String existing = bucket("group_state").optString(key, null);
    try {
      bucket("group_state").put(key, new JSONObject(document.toString()).toString());
      save();
    } catch (Exception e) {
      if (existing == null) bucket("group_state").remove(key);
      else bucket("group_state").put(key, existing);
      throw e;
    }
  }

  /**
   * Caches decrypted messages for search. Any entry failing a check is skipped silently, and only
   * new or changed entries mark the cache for saving.
   */
  synchronized void cacheSearchMessages(JSONArray messages) {
    JSONObject store = bucket("search_messages");
    boolean changed = false;
    for (int index = 0; messages != null && index < messages.length(); index++) {
      try {
        JSONObject message = messages.optJSONObject(index);
        // Null entries, entries without an id and bodies over 8000 characters are skipped.
        if (message == null || message.optString("id").isEmpty() || message.optString("body").length() > 8000) continue;
        requireMessagePresent(message.getString("id"));
        String packet = message.optString("packet");
        // When a packet is present the body must equal the opened packet; a mismatch throws and
        // that entry is skipped.
        if (!packet.isEmpty() && !message.getString("body").equals(ChatPacket.open(packet, message))) {
          throw new SecurityException("Подмена кэша истории");
        }
        String id = message.getString("id");
        String next = message.toString();
        String current = store.optString(id, null);
        // Compared with the decoded stored text, so re-sending the same message causes no write.
        if (current == null || !next.equals(new String(un64(current), StandardCharsets.UTF_8))) {
          store.put(id, b64(next.getBytes(StandardCharsets.UTF_8)));
          changed = true;
        }
      } catch (Exception exception) {
      }
    }
    // Over 5000 entries, the oldest by created_at are removed; unreadable entries sort first. With
    // 5003 entries the first three in that order go.
    if (store.length() > 5000) {
      java.util.ArrayList<String> keys = new java.util.ArrayList<>();
      java.util.Iterator<String> iterator = store.keys();
      while (iterator.hasNext()) keys.add(iterator.next());
      keys.sort(java.util.Comparator.comparingLong(item -> {
        try {
          return new JSONObject(new String(un64(store.getString(item)),
              StandardCharsets.UTF_8)).optLong("created_at");
        } catch (Exception exception) {
          return Long.MIN_VALUE;
        }
      }));
      for (int index = 0; index < keys.size() - 5000; index++) {
        store.remove(keys.get(index));
        changed = true;
      }
    }
    // A single save covers all added and trimmed entries.
    if (changed) save();
  }


  /**
   * Retires the given messages and deletes their cached copies, archive entries and, for this
   * owner's own ids, the outbox entry, all in one write. It uses atomic with a no-op guard, so it
   * cannot be called from inside other atomic work.
   */
  synchronized void forgetMessages(JSONArray removed) {
    if (removed == null || removed.length() == 0) return;
    try {
      atomic(() -> {}, () -> {
        JSONObject root = bucket("group_state");
        JSONObject previous = new JSONObject(root.optString("retired-messages-v1", "{}"));
        // The retirement list grows even for ids with no cached data, which blocks any later
        // caching of them.
        JSONObject next = MessageRetirement.append(MessageRetirement.read(previous), removed);
        JSONObject history = bucket("search_messages");
        JSONObject local = bucket("local_messages");
        JSONObject pending = bucket("e2ee_outbox");
        // The local name root here is the group bucket, not the store's tree.
        boolean changed = !previous.toString().equals(next.toString());
        for (int index = 0; index < removed.length(); index++) {
          String id = removed.getJSONObject(index).getString("message_id");
          changed |= history.has(id) || local.has(id)
              || root.has("archive-message:" + id) || root.has("group-archive-send:" + id);
          history.remove(id);
          local.remove(id);
          root.remove("archive-message:" + id);
          root.remove("group-archive-send:" + id);
          // Own message ids are owner, a hyphen, then the local id: owner u1 and id u1-42 remove
          // outbox entry 42.
          if (id.startsWith(owner + "-")) {
            String localId = id.substring(owner.length() + 1);
            changed |= pending.has(localId);
            pending.remove(localId);
          }
        }
        // This save only marks the tree dirty; atomic performs the write.
        if (changed) {
          root.put("retired-messages-v1", next.toString());
          save();
        }
        return null;
      });
    } catch (Exception error) {
      throw new IllegalStateException("Не удалось сохранить удаление сообщений", error);
    }
  }

  /**
   * Returns every readable cached message, oldest first, with a missing created_at treated as 0;
   * unreadable entries are skipped.
   */
  synchronized JSONArray historyRecords() {
    JSONObject messages = bucket("search_messages");
    java.util.ArrayList<JSONObject> sorted = new java.util.ArrayList<>();
    java.util.Iterator<String> keys = messages.keys();
    while (keys.hasNext()) try {
      sorted.add(new JSONObject(new String(un64(messages.getString(keys.next())), StandardCharsets.UTF_8)));
    } catch (Exception ignored) {}
    sorted.sort(java.util.Comparator.comparingLong(record -> record.optLong("created_at", 0)));
    JSONArray rebuilt = new JSONArray();
    for (JSONObject record : sorted) rebuilt.put(record);
    return rebuilt;
  }

  /**
   * Imports history only when every record passes the checks; one bad record rejects the whole
   * batch before anything is written.
   */
  synchronized int importHistoryRecords(JSONArray records) {
    if (records == null || records.length() > 5000)
      throw new IllegalArgumentException("Архив содержит больше 5000 сообщений");
    JSONObject messages = bucket("search_messages");
    JSONObject localCache = bucket("local_messages");
    java.util.ArrayList<JSONObject> validated = new java.util.ArrayList<>();
    for (int index = 0; index < records.length(); index++) {
      try {
        JSONObject source = records.getJSONObject(index);
        String id = source.getString("id");
        String threadId = source.getString("thread_id");
        String body = source.getString("body");
        // Limits: id 1 to 160 characters, thread id 1 to 100, body at most 8,000,000 characters.
        if (id.isEmpty() || id.length() > 160 || threadId.isEmpty() || threadId.length() > 100
            || body.length() > 8_000_000) {
          throw new IllegalArgumentException("Запись истории неверного формата");
        }
        requireMessagePresent(id);
        String packet = source.optString("packet");
        // Records without a packet are refused, so history can only be imported with its signed
        // context.
        if (packet.isEmpty()) {
          throw new SecurityException("Прежнюю переписку нельзя импортировать после перехода");
        }
        // The packet must start with one of the two context headers and open to exactly the stored
        // body.
        if ((packet.startsWith("MAYAK-CHAT-CONTEXT/1\n")
            || packet.startsWith("MAYAK-CHAT-CONTEXT/2\n"))
            && body.equals(ChatPacket.open(packet, source))) {
          validated.add(source);
        } else throw new IllegalArgumentException("Подмена контекста истории");
      } catch (Exception error) {
        throw new IllegalArgumentException("Запись истории неверного формата", error);
      }
    }
    // The count includes records that overwrite existing ids.
    int importedCount = 0;
    try {
      for (JSONObject item : validated) {
        String id = item.optString("id");
        String packet = item.optString("packet");
        messages.put(id, b64(item.toString().getBytes(StandardCharsets.UTF_8)));
        // The local cache gets the packet text, which validated records always carry.
        localCache.put(id, b64((packet.isEmpty() ? item.optString("body")
            : packet).getBytes(StandardCharsets.UTF_8)));
        importedCount++;
      }
    } catch (JSONException error) {
      throw new IllegalStateException("Не удалось сохранить проверенную историю", error);
    }
    // Trims to 5000 by repeatedly removing the entry with the smallest created_at; each removal
    // scans the whole cache.
    while (messages.length() > 5000) {
      java.util.Iterator<String> keys = messages.keys();
      String oldest = null;
      long created = Long.MAX_VALUE;
      while (keys.hasNext()) try {
        String id = keys.next();
        long value = new JSONObject(new String(
            un64(messages.getString(id)), StandardCharsets.UTF_8)).optLong("created_at", 0);
        if (value < created) {
          created = value;
          oldest = id;
        }
      } catch (Exception ignored) {}
      // Stops when no entry can be parsed.
      if (oldest == null) break;
      messages.remove(oldest);
      localCache.remove(oldest);
    }
    save();
    return importedCount;
  }

  /**
   * Case-insensitive substring search over body, thread name and user name, newest first.
   */
  synchronized JSONArray searchCachedMessages(String query, int limit) {
    JSONArray matches = new JSONArray();
    String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
    // Queries shorter than two characters after trimming return nothing.
    if (needle.length() < 2) return matches;
    java.util.ArrayList<JSONObject> candidates = new java.util.ArrayList<>();
    JSONObject messages = bucket("search_messages");
    java.util.Iterator<String> keys = messages.keys();
    while (keys.hasNext()) {
      try {
        JSONObject item = new JSONObject(new String(
            un64(messages.getString(keys.next())), StandardCharsets.UTF_8));
        String searchable = (item.optString("body") + " " + item.optString("thread_name")
            + " " + item.optString("user_name")).toLowerCase(java.util.Locale.ROOT);
        if (searchable.contains(needle)) candidates.add(item);
      } catch (Exception ignored) {}
    }
    candidates.sort((left, right) -> Long.compare(
        right.optLong("created_at"), left.optLong("created_at")));
    // The limit is raised to at least 1, so limit 0 returns one match.
    for (int index = 0; index < Math.min(Math.max(1, limit), candidates.size()); index++) {
      matches.put(candidates.get(index));
    }
    return matches;
  }

  /**
   * Entries in the search cache, not messages on disk.
   */
  synchronized int searchCacheCount() {
    return bucket("search_messages").length();
  }

  /**
   * Size of the sealed file on disk, or 0 when it does not exist.
   */
  synchronized long e2eeStoreBytes() {
    return file.exists() ? file.length() : 0;
  }

  /**
   * Removes search entries for one thread. Cached bodies are kept for messages still in the
   * outbox, whose ids are owner plus a hyphen plus the outbox key. Saves only if something was
   * removed.
   */
  synchronized void clearThreadSearchCache(String threadId) {
    JSONObject messages = bucket("search_messages");
    JSONObject localCache = bucket("local_messages");
    JSONObject outbox = bucket("e2ee_outbox");
    java.util.HashSet<String> pending = new java.util.HashSet<>();
    java.util.Iterator<String> pendingKeys = outbox.keys();
    while (pendingKeys.hasNext()) pending.add(owner + "-" + pendingKeys.next());
    java.util.ArrayList<String> remove = new java.util.ArrayList<>();
    java.util.Iterator<String> keys = messages.keys();
    while (keys.hasNext()) {
      try {
        String id = keys.next();
        JSONObject item = new JSONObject(new String(
            un64(messages.getString(id)), StandardCharsets.UTF_8));
        if (threadId.equals(item.optString("thread_id"))) remove.add(id);
      } catch (Exception ignored) {}
    }
    for (String id : remove) {
      messages.remove(id);
      if (!pending.contains(id)) localCache.remove(id);
    }
    if (!remove.isEmpty()) save();
  }

  /**
   * Empties the search cache and every cached body except those of pending outbox messages, then
   * always saves.
   */
  synchronized void clearMessageSearchCache() {
    JSONObject outbox = bucket("e2ee_outbox");
    JSONObject localCache = bucket("local_messages");
    java.util.HashSet<String> pending = new java.util.HashSet<>();
    java.util.Iterator<String> pendingKeys = outbox.keys();
    while (pendingKeys.hasNext()) pending.add(owner + "-" + pendingKeys.next());
    java.util.Iterator<String> messageKeys = localCache.keys();
    while (messageKeys.hasNext()) {
      String id = messageKeys.next();
      if (!pending.contains(id)) messageKeys.remove();
    }
    JSONObject messages = bucket("search_messages");
    java.util.Iterator<String> search = messages.keys();
    while (search.hasNext()) {
      search.next();
      search.remove();
    }
    save();
  }

  /**
   * Throws for retired messages; otherwise returns the cached text or null.
   */
  synchronized String cachedMessage(String messageId) {
    requireMessagePresent(messageId);
    byte[] value = get("local_messages", messageId);
    return value == null ? null : new String(value, StandardCharsets.UTF_8);
  }

  /**
   * Adds an outbox entry and its thread index. A value without thread_id fails before anything is
   * stored; the index change is saved by the put below.
   */
  synchronized void putPending(String localId, JSONObject value) {
    requireMessagePresent(owner + "-" + localId);
    try {
      bucket("e2ee_outbox_threads").put(localId, value.getString("thread_id"));
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    put("e2ee_outbox", localId, value.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns null for missing or unparsable entries.
   */
  synchronized JSONObject pending(String localId) {
    byte[] value = get("e2ee_outbox", localId);
    if (value == null) return null;
    try {
      return new JSONObject(new String(value, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Maps each outbox id to its thread. Missing index entries are rebuilt from the outbox value in
   * memory but not saved; ids with no thread are left out.
   */
  synchronized java.util.Map<String, String> pendingIndex() {
    java.util.LinkedHashMap<String, String> result = new java.util.LinkedHashMap<>();
    JSONObject pending = bucket("e2ee_outbox");
    JSONObject index = bucket("e2ee_outbox_threads");
    java.util.Iterator<String> iterator = pending.keys();
    while (iterator.hasNext()) {
      String localId = iterator.next();
      String threadId = index.optString(localId, "");
      if (threadId.isEmpty()) {
        JSONObject outbox = pending(localId);
        if (outbox != null) threadId = outbox.optString("thread_id");
        if (!threadId.isEmpty()) try {
          index.put(localId, threadId);
        } catch (Exception error) {
          throw new IllegalStateException(error);
        }
      }
      if (!threadId.isEmpty()) result.put(localId, threadId);
    }
    return result;
  }

  /**
   * Outbox entries for one thread, in outbox order; unreadable ones are skipped.
   */
  synchronized java.util.Map<String, JSONObject> pendingForThread(String threadId) {
    java.util.LinkedHashMap<String, JSONObject> result = new java.util.LinkedHashMap<>();
    for (java.util.Map.Entry<String, String> entry : pendingIndex().entrySet()) {
      if (threadId.equals(entry.getValue())) {
        JSONObject value = pending(entry.getKey());
        if (value != null) result.put(entry.getKey(), value);
      }
    }
    return result;
  }


  /**
   * Every readable outbox entry by local id; the local name root is the outbox bucket.
   */
  synchronized java.util.Map<String, JSONObject> allPending() {
    java.util.LinkedHashMap<String, JSONObject> result = new java.util.LinkedHashMap<>();
    JSONObject root = bucket("e2ee_outbox");
    java.util.Iterator<String> iterator = root.keys();
    while (iterator.hasNext()) {
      String id = iterator.next();
      try {
        result.put(id, new JSONObject(new String(un64(root.getString(id)), StandardCharsets.UTF_8)));
      } catch (Exception ignored) {}
    }
    return result;
  }

  /**
   * The index entry is removed first; the remove call then saves both changes.
   */
  synchronized void removePending(String localId) {
    bucket("e2ee_outbox_threads").remove(localId);
    remove("e2ee_outbox", localId);
  }
}
