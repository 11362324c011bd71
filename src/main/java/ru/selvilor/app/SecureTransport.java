/*
 * Keeps this device's secure identity and a sealed local send queue, and wraps secure payloads for
 * chats, alarms and location sharing. The identity is a JSON state holding two P-256 key pairs, a
 * device id and pins. It is sealed into a per-owner file and cached in memory under LOCK, and each
 * load path checks it against the current ProfileScope. Enqueue methods write encrypted media
 * blobs and add items to the sealed outbox. flushThreadOutbox drains one thread through
 * E2eeManager, then rewrites the outbox so that only the sent ids are dropped. decryptState
 * post-processes server state: it strips server-supplied location fields and refills them only
 * from envelopes decrypted on this device.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SecureTransport {
    /**
     * Source of the fresh 32-byte key and 12-byte IV that encryptAttachment creates for each
     * attachment.
     */
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Guards the snapshot fields, the state file, the outbox file and the share receipts file.
     * Java monitors are reentrant, so nested calls such as addOutbox, then loadOutbox, then load
     * can each take it again on the same thread.
     */
    private static final Object LOCK = new Object();
    /**
     * Serializes ensureReady, so only one registration request runs at a time and the 45-second
     * reuse check and stamp update are seen together.
     */
    private static final Object REGISTRATION_LOCK = new Object();
    /**
     * Cache key of the profile that last registered successfully. It is empty after resetSession
     * or prepareReplacement, which forces the next ensureReady to register again.
     */
    private static volatile String registeredOwner = "";
    /**
     * SystemClock.elapsedRealtime value of that registration. elapsedRealtime does not jump when
     * the wall clock is changed, so the 45-second window stays correct.
     */
    private static volatile long registeredAt;
    /**
     * ProfileScope cache key that stateSnapshot belongs to. load only reuses the snapshot when
     * this equals the current key.
     */
    private static String stateScope = "";
    /**
     * Taken by cancelQueuedChat before LOCK and then E2eeManager.LOCK. Any other code that takes
     * these locks together should keep the same order to avoid deadlock.
     */
    static final Object CHAT_FLUSH_LOCK = new Object();
    /**
     * Plain copy of the last state read or written. load hands out copies of it, never this
     * instance.
     */
    private static JSONObject stateSnapshot;
    /**
     * lastModified of the state file when the snapshot was taken. If the file changes on disk,
     * this no longer matches and load reads the file again.
     */
    private static long stateModified;
    /**
     * Length of the state file when the snapshot was taken. It is checked together with
     * stateModified, because a timestamp alone may not change on a fast rewrite.
     */
    private static long stateLength;
    /**
     * One daemon thread that runs ChunkedMedia encryption in parallel with the whole-file cipher
     * in encryptAttachment. Because it is a daemon thread, a pending job does not keep the process
     * alive.
     */
    private static final ExecutorService mediaCipherWorker =
            Executors.newSingleThreadExecutor(command -> {
                Thread thread = new Thread(command, "mayak-encrypted-media-chunks");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Android Keystore alias of the AES-GCM key used for files in the openLegacy layout, share
     * receipts and queued media blobs.
     */
    private static final String WRAP_ALIAS = "mayak.secure.wrap.v1";

    private SecureTransport() { }
    /**
     * NO_WRAP leaves out line breaks, so the encoded keys and ciphertext fit on one line inside
     * JSON strings.
     */
    private static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
    private static byte[] unb64(String data) { return Base64.decode(data, Base64.NO_WRAP); }
    private static byte[] utf(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Replaces every character outside letters, digits, underscore and hyphen with an underscore
     * before an owner id becomes part of a file name. For example, "a/b.c" becomes "a_b_c", so the
     * name cannot add path separators.
     */
    private static String safe(String value) { return value.replaceAll("[^A-Za-z0-9_-]", "_"); }

    /**
     * Returns the user id cached in prefs. Only when that is empty does it ask GET /session, which
     * can be a network call on the caller's thread. The fetched id is written back with commit, a
     * synchronous write, so the next call finds it at once. A session with no user id throws
     * instead of returning an empty owner.
     */
    private static String owner(Context context) throws Exception {
        SharedPreferences p = Api.prefs(context);
        String value = p.getString("user_id", "");
        if (!value.isEmpty()) return value;
        JSONObject session = Api.call(context, "GET", "/session", null);
        JSONObject user = session.optJSONObject("user");
        value = user == null ? "" : user.optString("id");
        if (value.isEmpty()) throw new IllegalStateException("Не удалось восстановить пользователя для E2EE");
        Api.prefs(context).edit().putString("user_id", value).commit();
        return value;
    }

    /**
     * One state file per owner in app-private storage, so accounts on the same device never share
     * an identity file.
     */
    private static File file(Context context, String owner) {
        return new File(context.getFilesDir(), "secure-state-" + safe(owner) + ".bin");
    }

    /**
     * Returns the target when it exists. Otherwise it moves a leftover ".bak" from an interrupted
     * atomicReplace back into place. If that move fails, it returns the backup itself so the last
     * good copy can still be read. When neither file exists, the returned file does not exist, and
     * callers treat that as "no data".
     */
    private static File recoverFile(File target) {
        if (target.exists()) return target;
        File backup = new File(target.getParentFile(), target.getName() + ".bak");
        if (backup.exists()) {
            try {
                Files.move(backup.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
        }
        return target.exists() ? target : backup;
    }

    /**
     * Puts a fully written temporary file under the target name. It first tries an atomic rename
     * and then removes any stale backup. If the atomic move is not supported, it renames the
     * target to ".bak", then renames the temporary file to the target, and puts the backup back if
     * that second rename fails. At each step, either the old or the new content sits under the
     * target or the ".bak" name, where recoverFile finds it.
     */
    private static void atomicReplace(File temporary, File target) throws IOException {
        File backup = new File(target.getParentFile(), target.getName() + ".bak");
        try {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            if (backup.exists()) backup.delete();
        } catch (AtomicMoveNotSupportedException unsupported) {
            if (backup.exists() && !backup.delete()) throw new IOException("Не удалось очистить резервную копию secure-файла");
            if (target.exists() && !target.renameTo(backup)) throw new IOException("Не удалось создать резервную копию secure-файла");
            if (!temporary.renameTo(target)) {
                if (backup.exists()) backup.renameTo(target);
                throw new IOException("Не удалось атомарно заменить secure-файл");
            }
            if (backup.exists()) backup.delete();
        } catch (IOException error) {
            if (!target.exists()) throw error;
            if (backup.exists() && !backup.delete()) throw new IOException("Не удалось очистить резервную копию secure-файла");
            if (!target.renameTo(backup)) throw new IOException("Не удалось создать резервную копию secure-файла");
            if (!temporary.renameTo(target)) {
                if (backup.exists()) backup.renameTo(target);
                throw new IOException("Не удалось атомарно заменить secure-файл");
            }
            if (backup.exists()) backup.delete();
        }
    }

    /**
     * Returns the keystore AES key, or creates it on first use. Because randomized encryption is
     * required, callers must not pass an IV when encrypting. They let the cipher choose one and
     * store cipher.getIV(), as the receipt and queued-media writers do.
     */
    private static SecretKey wrapKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(WRAP_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Returns a private copy of the identity state for the current owner and realm. It uses the
     * snapshot when the file is unchanged, creates new keys when there is no file, and otherwise
     * decrypts, checks and possibly re-saves the file. All of this runs under LOCK, so concurrent
     * callers never generate two identities.
     */
    private static JSONObject load(Context context) throws Exception {
        synchronized (LOCK) {
            String owner = owner(context);
            String realm = ProfileScope.realm(context);
            File file = recoverFile(file(context, owner));
            String key = ProfileScope.cacheKey(context, owner);
            // A cache hit needs the same scope key and a regular file with the recorded timestamp
            // and length. A rewrite by another path, or a profile switch, therefore falls through
            // to a full read.
            if (stateSnapshot != null && key.equals(stateScope) && file.isFile()
                    && file.lastModified() == stateModified && file.length() == stateLength) {
                // The profile check still runs on a cache hit, so a realm change after caching
                // throws here instead of returning the old identity.
                ProfileScope.require(context, owner, realm);
                // Copying through a string round trip means callers that modify the returned
                // state, as save users may do, cannot change the cached snapshot.
                return new JSONObject(stateSnapshot.toString());
            }
            if (!file.exists()) {
                File temporary = new File(file(context, owner).getPath() + ".tmp");
                // A ".tmp" file with no state file means a save stopped before its replace step.
                // load throws here instead of generating a new identity over it.
                if (temporary.exists()) {
                    throw new IOException("Найдено незавершённое сохранение ключей связи");
                }
                // Two separate P-256 key pairs are made: "enc" is used for key agreement and
                // "sign" for signatures. Both are stored as base64 of their standard encoded forms
                // (X.509 for public, PKCS#8 for private keys).
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair agreement = generator.generateKeyPair();
                KeyPair signing = generator.generateKeyPair();
                JSONObject state = new JSONObject()
                        .put("v", 1).put("owner", owner).put("profile_realm", realm)
                        .put("device_id", "android-" + UUID.randomUUID())
                        .put("enc_private", b64(agreement.getPrivate().getEncoded()))
                        .put("enc_public", b64(agreement.getPublic().getEncoded()))
                        .put("sign_private", b64(signing.getPrivate().getEncoded()))
                        .put("sign_public", b64(signing.getPublic().getEncoded()))
                        .put("pins", new JSONObject());
                // save writes the file and fills the snapshot. The fresh state object itself is
                // returned to this first caller.
                save(context, state);
                return state;
            }
            byte[] sealed = read(file);
            // Fewer than 16 bytes cannot hold even a GCM tag, so the file is treated as damaged
            // before any cipher is tried.
            if (sealed.length < 16) throw new IOException("Повреждено secure-хранилище");
            // Files in E2eeLocalCipher's current format are opened by it. Anything else is read
            // with the keystore key through openLegacy.
            boolean signalKey = E2eeLocalCipher.isCurrent(sealed);
            byte[] plain = signalKey ? E2eeLocalCipher.open(sealed) : openLegacy(sealed);
            JSONObject state;
            try {
                state = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } catch (JSONException malformed) {
                throw new IOException("Некорректный формат ключей связи");
            } finally { Arrays.fill(plain, (byte) 0); }
            // A state file whose owner differs from the signed-in user is refused, even if it
            // decrypts correctly.
            if (!owner.equals(state.optString("owner"))) throw new SecurityException("Secure identity принадлежит другому пользователю");
            boolean migrated = ProfileScope.bind(context, state, realm);
            // The state is saved again when ProfileScope.bind changed it, or when it was read
            // through openLegacy. The second case rewrites it in the current format, so the next
            // load takes the isCurrent branch.
            if (migrated || !signalKey) save(context, state);
            ProfileScope.require(context, owner, realm);
            // The file's timestamp and length are recorded after any save above, so they describe
            // the bytes now on disk and the next load can hit the cache.
            stateSnapshot = new JSONObject(state.toString());
            stateScope = key;
            File saved = file(context, owner);
            stateModified = saved.lastModified();
            stateLength = saved.length();
            return state;
        }
    }

    /**
     * Seals the state and writes it to the owner's file through a temporary file, then refreshes
     * the snapshot and its file stats. The state must contain "owner" and "profile_realm", or
     * getString throws before anything is written.
     */
    private static void save(Context context, JSONObject state) throws Exception {
        synchronized (LOCK) {
            // The owner and realm stored in the state must still match the active profile. This
            // stops a state loaded before a profile switch from being written afterwards.
            ProfileScope.require(context, state.getString("owner"), state.getString("profile_realm"));
            byte[] plain = utf(state.toString());
            byte[] sealed;
            try {
                sealed = E2eeLocalCipher.seal(plain);
            } finally { Arrays.fill(plain, (byte) 0); }
            File target = file(context, state.getString("owner"));
            File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
            // The temporary file is synced to disk before the replace, so the rename can never
            // expose a file whose bytes were not yet flushed.
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(sealed);
                output.getFD().sync();
            }
            atomicReplace(temporary, target);
            stateSnapshot = new JSONObject(state.toString());
            stateScope = ProfileScope.cacheKey(context, state.getString("owner"));
            stateModified = target.lastModified();
            stateLength = target.length();
        }
    }

    /**
     * Opens the keystore-key layout: byte 0 is the IV length (12 to 16), followed by the IV, then
     * the GCM ciphertext with its tag. For example, a first byte of 12 means the IV is bytes 1 to
     * 12 and the ciphertext starts at byte 13.
     */
    private static byte[] openLegacy(byte[] sealed) throws Exception {
        int ivLength = sealed[0] & 0xff;
        if (ivLength < 12 || ivLength > 16 || sealed.length <= ivLength + 1) {
            throw new IOException("Повреждено прежнее хранилище");
        }
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, wrapKey(),
                new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, ivLength + 1)));
        return cipher.doFinal(Arrays.copyOfRange(sealed, ivLength + 1, sealed.length));
    }

    /**
     * Reads the whole file into memory in 8 KB steps. The loop ends when read returns -1 at end of
     * file.
     */
    private static byte[] read(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    private static File outboxFile(Context context, String owner) {
        return new File(context.getFilesDir(), "secure-chat-outbox-" + safe(owner) + ".bin");
    }

    /**
     * Returns the queued items for the current owner. It opens E2eeStore and the identity state
     * first, so a missing or mismatched profile fails before the queue is touched. The file may be
     * a version-2 object tied to owner and realm, or a bare array. A bare array is accepted only
     * when the realm equals the realm of a fixed server address. Any other content throws.
     */
    private static JSONArray loadOutbox(Context context) throws Exception {
        E2eeStore.open(context);
        load(context);
        String owner = owner(context);
        synchronized (LOCK) {
            File file = recoverFile(outboxFile(context, owner));
            if (!file.exists()) return new JSONArray();
            byte[] sealed = read(file);
            if (sealed.length < 16) throw new IOException("Повреждена очередь сообщений");
            byte[] plain = E2eeLocalCipher.isCurrent(sealed)
                    ? E2eeLocalCipher.open(sealed) : openLegacy(sealed);
            try {
                Object parsed = new JSONTokener(new String(plain, StandardCharsets.UTF_8)).nextValue();
                if (parsed instanceof JSONObject) {
                    JSONObject queue = (JSONObject) parsed;
                    // Version, owner and realm all have to match the active profile, so a queue
                    // file left by another account or server is never sent.
                    if (queue.optInt("version") != 2 || !owner.equals(queue.opt("owner"))
                            || !ProfileScope.realm(context).equals(queue.opt("profile_realm"))) {
                        throw new SecurityException("Очередь другого профиля");
                    }
                    JSONArray items = queue.getJSONArray("items");
                    // A queue still sealed in the openLegacy layout is written back at once in the
                    // current format.
                    if (!E2eeLocalCipher.isCurrent(sealed)) saveOutbox(context, items);
                    return items;
                }
                if (parsed instanceof JSONArray && ProfileScope.realm(context)
                        .equals(ProfileScope.server("https://messenger.example/link"))) {
                    load(context);
                    return (JSONArray) parsed;
                }
                throw new SecurityException("Нельзя перенести прежнюю очередь на другой сервер");
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /**
     * Writes the whole queue as a sealed version-2 object under the owner's outbox name. An empty
     * list deletes both the file and its backup instead of writing an empty queue, and loadOutbox
     * then returns a new empty array. The owner is read before LOCK is taken, because owner() may
     * make a network call.
     */
    private static void saveOutbox(Context context, JSONArray items) throws Exception {
        String owner = owner(context);
        synchronized (LOCK) {
            // load runs first so the profile checks inside it fail before a queue is written for a
            // profile that no longer matches.
            load(context);
            File target = outboxFile(context, owner);
            File backup = new File(target.getParentFile(), target.getName() + ".bak");
            if (items.length() == 0) {
                if (target.exists()) target.delete();
                if (backup.exists()) backup.delete();
                return;
            }
            byte[] plain = utf(new JSONObject().put("version", 2).put("owner", owner)
                    .put("profile_realm", ProfileScope.realm(context))
                    .put("items", items).toString());
            byte[] sealed;
            try {
                sealed = E2eeLocalCipher.seal(plain);
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
            File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(sealed);
                output.getFD().sync();
            }
            atomicReplace(temporary, target);
        }
    }

    /**
     * Appends one item under LOCK and keeps the queue at 32 items or fewer. Progress is set, the
     * change is broadcast and OutgoingWork is scheduled only after the lock is released. These
     * later steps run only when the save succeeded, because any exception leaves the method first.
     */
    private static void addOutbox(Context context, JSONObject item) throws Exception {
        synchronized (LOCK) {
            JSONArray items = loadOutbox(context);
            if (items.length() >= 32)
                throw new IOException("Очередь отправки переполнена");
            items.put(item);
            saveOutbox(context, items);
        }
        OutgoingProgress.set(context, item.optString("id"), 1, -1);
        notifyChatOutbox(context, item.optString("thread"));
        OutgoingWork.schedule(context);
    }

    /**
     * Queues a text with a new random UUID as its delivery id and the current wall-clock time. The
     * id is returned so the caller can track progress and cancellation.
     */
    public static String queueChatText(Context context, String chatId, String text) throws Exception {
        String id = UUID.randomUUID().toString();
        addOutbox(context, new JSONObject().put("id", id).put("thread", chatId).put("kind", "text")
                .put("text", text).put("created_at", System.currentTimeMillis()));
        return id;
    }

    /**
     * Builds the port ShareQueueReceipts uses for its receipt file. The file name is the hex
     * SHA-256 of a line joining a fixed tag, realm and owner, so each profile gets its own file.
     * The same binding bytes are the GCM associated data. A receipt file moved to another
     * profile's name therefore fails authentication instead of decrypting.
     */
    private static ShareQueueReceipts.Port shareReceipts(
            Context context, ShareQueueReceipts.Active presented) throws Exception {
        String owner = owner(context);
        String realm = ProfileScope.realm(context);
        byte[] binding = utf("MAYAK-SHARE-RECEIPTS/1\n" + realm + "\n" + owner);
        StringBuilder digest = new StringBuilder();
        for (byte item : sha256(binding)) digest.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        File file = new File(context.getFilesDir(), "share-receipts-" + digest + ".bin");
        return new ShareQueueReceipts.Port() {
            // Runs the caller's session check and then the ProfileScope check that owner and
            // realm, captured when the port was built, are still active.
            public void check() throws Exception {
                presented.check();
                ProfileScope.require(context, owner, realm);
            }

            // Shares LOCK with ShareQueueReceipts, so receipt updates and outbox changes exclude
            // each other.
            public Object lock() { return LOCK; }

            public JSONObject scope() throws Exception {
                return new JSONObject().put("realm", realm).put("user", owner);
            }

            // File layout: byte 0 is version 1, byte 1 is IV length 12, bytes 2 to 13 are the IV,
            // and the rest is ciphertext with its 16-byte tag. The minimum of 30 bytes is 2 + 12 +
            // 16. Files over 1 MiB plus 64 bytes are refused before being read into memory. A
            // missing file yields an empty object.
            public JSONObject read() throws Exception {
                check();
                File target = recoverFile(file);
                if (!target.exists()) return new JSONObject();
                if (target.length() > 1048576L + 64)
                    throw new IOException("Повреждены подтверждения очереди");
                byte[] bytes = SecureTransport.read(target);
                if (bytes.length < 30 || bytes[0] != 1 || bytes[1] != 12)
                    throw new IOException("Повреждены подтверждения очереди");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, wrapKey(),
                        new GCMParameterSpec(128, Arrays.copyOfRange(bytes, 2, 14)));
                cipher.updateAAD(binding);
                byte[] plain = cipher.doFinal(Arrays.copyOfRange(bytes, 14, bytes.length));
                try {
                    // The check is repeated after decryption, so a profile change during the file
                    // I/O is noticed before the content is returned.
                    check();
                    return new JSONObject(new String(plain, StandardCharsets.UTF_8));
                } finally {
                    Arrays.fill(plain, (byte) 0);
                }
            }

            // Encrypts with a fresh IV chosen by the keystore and writes the same header that read
            // expects. It checks the session once more before the atomic replace. The finally
            // block zeroes the plaintext and removes the temporary file, which only still exists
            // when something failed before the replace.
            public void save(JSONObject value) throws Exception {
                check();
                byte[] plain = SecureTransport.utf(value.toString());
                File temporary = new File(file.getPath() + ".tmp");
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, wrapKey());
                    cipher.updateAAD(binding);
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        output.write(1); output.write(cipher.getIV().length);
                        output.write(cipher.getIV());
                        output.write(cipher.doFinal(plain));
                        output.getFD().sync();
                    }
                    check();
                    atomicReplace(temporary, file);
                } finally {
                    Arrays.fill(plain, (byte) 0);
                    if (temporary.exists()) temporary.delete();
                }
            }
        };
    }

    /**
     * Share entry point for text with an id and time chosen by the caller. It goes through
     * queueShareItem, so repeating the same id and content does not queue a second copy.
     */
    public static String queueChatTextWithId(Context context, String chatId, String text,
            String id, long createdAt, ShareQueueReceipts.Active presented) throws Exception {
        return queueShareItem(context, Api.obj("id", id, "thread", chatId, "kind", "text",
                "text", text, "created_at", createdAt), null, presented);
    }

    /**
     * Accepts only the five known kinds and at most 20 MiB (20,971,520 bytes) of data. The
     * delivery id is also used as the media file id, so queuedMediaFile finds the blob from the
     * outbox item alone.
     */
    public static String queueChatMediaWithId(Context context, String chatId, String kind,
            byte[] data, String mime, String fileName, long duration, int width, int height,
            String thumb, String id, long createdAt, ShareQueueReceipts.Active presented)
            throws Exception {
        if (!Arrays.asList("voice", "image", "video", "file", "round_video").contains(kind)
                || data == null || data.length > 20 * 1024 * 1024)
            throw new IOException("Вложение больше текущего ограничения или имеет неверный формат");
        return queueShareItem(context, Api.obj("id", id, "thread", chatId, "kind", kind,
                "media_file", id, "mime", mime, "name", fileName, "duration", duration,
                "width", width, "height", height, "thumb", thumb, "created_at", createdAt),
                data, presented);
    }

    /**
     * Same as queueChatMediaWithId, but the item carries "forwarded", which is sent along and also
     * changes the fingerprint.
     */
    public static String queueForwardedChatMediaWithId(Context context, String chatId,
            String kind, byte[] data, String mime, String fileName, long duration, int width,
            int height, String thumb, String id, long createdAt,
            ShareQueueReceipts.Active presented) throws Exception {
        if (!Arrays.asList("voice", "image", "video", "file", "round_video").contains(kind)
                || data == null || data.length > 20 * 1024 * 1024)
            throw new IOException("Вложение больше текущего ограничения или имеет неверный формат");
        return queueShareItem(context, Api.obj("id", id, "thread", chatId, "kind", kind,
                "media_file", id, "mime", mime, "name", fileName, "duration", duration,
                "width", width, "height", height, "thumb", thumb, "created_at", createdAt,
                "forwarded", true), data, presented);
    }

    /**
     * Makes a 64-character hex SHA-256 of a JSON array. The array holds a domain tag, realm,
     * owner, every field that defines the item, and a base64 SHA-256 of the payload. Missing
     * optional fields become "" or 0, so the same item always gives the same value. The
     * "forwarded" marker means a forwarded copy never matches an unforwarded one with the same id.
     */
    private static String shareFingerprint(Context context, JSONObject item, byte[] data)
            throws Exception {
        JSONArray digest = new JSONArray().put("MAYAK-ENQUEUE-SHARE/1")
                .put(ProfileScope.realm(context)).put(owner(context))
                .put(item.getString("id")).put(item.getString("thread"))
                .put(item.getString("kind")).put(item.getLong("created_at"))
                .put(item.optString("text")).put(item.optString("mime"))
                .put(item.optString("name")).put(item.optLong("duration"))
                .put(item.optInt("width")).put(item.optInt("height"))
                .put(item.optString("thumb"))
                .put(data == null ? "" : b64(sha256(data)));
        if (item.optBoolean("forwarded"))
            digest.put("forwarded-v1");
        byte[] hashed = sha256(utf(digest.toString()));
        StringBuilder out = new StringBuilder();
        for (byte value : hashed) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Enqueues a share item at most once per id and content. It records the current owner, realm,
     * token and E2eeStore, and builds a check that throws if any of them changes. It validates the
     * id and fingerprint, then, under LOCK, asks ShareQueueReceipts whether the id is already
     * settled. A matching queued duplicate is only acknowledged. Anything else is stored: the
     * media blob first, then the outbox item, then the receipt.
     */
    private static String queueShareItem(Context context, JSONObject plainItem, byte[] data,
            ShareQueueReceipts.Active presented) throws Exception {
        presented.check();
        // Working copy, so adding "enqueue_hash" below never changes the caller's object.
        JSONObject item = new JSONObject(plainItem.toString());
        String owner = owner(context);
        String realm = ProfileScope.realm(context);
        String token = Api.prefs(context).getString("token", "");
        String id = item.getString("id");
        E2eeStore enrolled = E2eeStore.open(context);
        // The stored values are captured once. The check is then run again before each step that
        // writes something, so a logout or account switch during the enqueue stops it.
        ShareQueueReceipts.Active active = () -> {
            presented.check();
            ProfileScope.require(context, owner, realm);
            if (!token.equals(Api.prefs(context).getString("token", ""))
                    || !E2eeStore.current(context, enrolled)) {
                throw new SecurityException("Профиль отправки изменился");
            }
        };
        active.check();
        String fingerprint = shareFingerprint(context, item, data);
        ShareQueueReceipts.validate(id, fingerprint, item.getLong("created_at"),
                System.currentTimeMillis());
        synchronized (LOCK) {
            active.check();
            JSONArray items = loadOutbox(context);
            Set<String> live = new HashSet<>();
            JSONObject duplicate = null;
            for (int index = 0; index < items.length(); index++) {
                JSONObject old = items.getJSONObject(index);
                live.add(old.getString("id"));
                if (id.equals(old.getString("id"))) duplicate = old;
            }
            ShareQueueReceipts.Port receipts = shareReceipts(context, active);
            // When begin returns true, the receipt already marks this id as handled, and the id is
            // returned without touching the queue.
            if (ShareQueueReceipts.begin(receipts, id, fingerprint,
                    item.getLong("created_at"), live, System.currentTimeMillis())) {
                return id;
            }
            if (duplicate != null) {
                // The same id with a different fingerprint means different content under one id.
                // That is refused instead of replacing or ignoring the earlier item.
                if (!fingerprint.equals(duplicate.optString("enqueue_hash")))
                    throw new SecurityException("Другие данные под тем же идентификатором");
                ShareQueueReceipts.accepted(receipts, id, fingerprint, item.getLong("created_at"));
                return id;
            }
            if (items.length() >= 32) throw new IOException("Очередь отправки переполнена");
            item.put("enqueue_hash", fingerprint);
            if (data != null) {
                // The byte total counts the new data plus every queued blob already on disk. For
                // example, three 20 MiB blobs plus a new 5 MiB payload is 65 MiB, which is over
                // the 64 MiB (67,108,864 byte) limit, so it is refused.
                long total = data.length;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject old = items.getJSONObject(index);
                    if (!old.optString("media_file").isEmpty()) {
                        total += queuedMediaFile(context, old.getString("id")).length();
                    }
                }
                if (total > 67108864L)
                    throw new IOException("Очередь заполнена. Повторите оставшимся получателям позже.");
                File target = queuedMediaFile(context, id);
                File temporary = new File(target.getPath() + ".tmp");
                Cipher writer = Cipher.getInstance("AES/GCM/NoPadding");
                writer.init(Cipher.ENCRYPT_MODE, wrapKey());
                writer.updateAAD(queuedMediaAad(context, id));
                byte[] iv = writer.getIV();
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    // The 0x82 marker tells readQueuedMedia that this blob was encrypted with
                    // queuedMediaAad as associated data. It is followed by the IV length, the IV
                    // and the ciphertext.
                    output.write(0x82); output.write(iv.length); output.write(iv);
                    output.write(writer.doFinal(data)); output.getFD().sync();
                }
                // The blob is only moved into place after one more session check, so a profile
                // that closed during encryption leaves no visible media file.
                active.check();
                atomicReplace(temporary, target);
            }
            active.check();
            // addOutbox takes LOCK again (reentrant), reloads the queue and checks the 32-item
            // limit again. The receipt is marked accepted only after the item is actually saved.
            addOutbox(context, item);
            ShareQueueReceipts.accepted(receipts, id, fingerprint, item.getLong("created_at"));
            return id;
        }
    }

    /**
     * Before an item that came through queueShareItem is sent, this recomputes its fingerprint
     * from the item and the exact bytes about to go out. A mismatch with the stored hash throws.
     * Items without "enqueue_hash" return at once. The receipt port built here checks owner,
     * realm, token and store enrollment, but has no caller-supplied check.
     */
    private static void shareReceiptReady(Context context, JSONObject item, byte[] data)
            throws Exception {
        if (!item.has("enqueue_hash")) return;
        String expected = shareFingerprint(context, item, data);
        if (!expected.equals(item.getString("enqueue_hash")))
            throw new SecurityException("Содержимое операции очереди изменилось");
        E2eeStore enrolled = E2eeStore.open(context);
        String owner = owner(context);
        String realm = ProfileScope.realm(context);
        String token = Api.prefs(context).getString("token", "");
        ShareQueueReceipts.Port receipts = shareReceipts(context, () -> {
            ProfileScope.require(context, owner, realm);
            if (!token.equals(Api.prefs(context).getString("token", ""))
                    || !E2eeStore.current(context, enrolled)) {
                throw new SecurityException("Профиль очереди изменился");
            }
        });
        ShareQueueReceipts.accepted(receipts, item.getString("id"), expected,
                item.getLong("created_at"));
    }

    /**
     * The voice bytes are stored inline as base64 inside the sealed outbox item, not as a separate
     * media file. flushThreadOutbox decodes "audio_plain" for such items.
     */
    public static String queueChatVoice(Context context, String chatId, byte[] audio,
            String mime, long duration) throws Exception {
        String id = UUID.randomUUID().toString();
        addOutbox(context, new JSONObject().put("id", id).put("thread", chatId)
                .put("kind", "voice").put("audio_plain", b64(audio)).put("mime", mime)
                .put("duration", duration).put("created_at", System.currentTimeMillis()));
        return id;
    }

    /**
     * Associated data that ties a queued blob to realm, owner and delivery id. A blob renamed to
     * another id, or copied into another profile, fails GCM authentication.
     */
    private static byte[] queuedMediaAad(Context context, String id) throws Exception {
        return utf("MAYAK-QUEUED-MEDIA/2\n" + ProfileScope.realm(context)
                + "\n" + owner(context) + "\n" + id);
    }

    /**
     * Only 36-character strings of lowercase hex and hyphens are accepted, which fits the
     * lowercase form of UUID.toString(). Any other id is refused before it becomes part of a file
     * name.
     */
    private static File queuedMediaFile(Context context, String id) throws Exception {
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Неверный идентификатор очереди");
        return new File(context.getFilesDir(), "queued-media-" + safe(owner(context)) + "-" + id + ".bin");
    }

    /**
     * Non-share media path with a new random id and no deduplication. Checks are in this order:
     * kind, then the 20 MiB item limit, then, under LOCK, the 32-item and 64 MiB queue limits. The
     * encrypted blob is written first and the outbox item second.
     */
    public static String queueChatMedia(Context context, String chatId, String kind, byte[] data,
            String mime, String fileName, long duration, int width, int height, String thumb)
            throws Exception {
        if (!Arrays.asList("voice", "image", "video", "file", "round_video").contains(kind)) {
            throw new IOException("Неверный тип вложения");
        }
        if (data.length > 20 * 1024 * 1024) {
            throw new IOException("Вложение больше 20 МБ");
        }
        String id = UUID.randomUUID().toString();
        synchronized (LOCK) {
            JSONArray items = loadOutbox(context);
            long total = data.length;
            for (int index = 0; index < items.length(); index++) {
                JSONObject old = items.optJSONObject(index);
                if (old != null && !old.optString("media_file").isEmpty()) {
                    total += queuedMediaFile(context, old.optString("id")).length();
                }
            }
            // The item limit and the total-size limit are checked together here, and one message
            // covers both.
            if (items.length() >= 32 || total > 67108864L) {
                throw new IOException("Очередь заполнена. Дождитесь отправки сообщений");
            }
            File target = queuedMediaFile(context, id);
            File temporary = new File(target.getPath() + ".tmp");
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, wrapKey());
            cipher.updateAAD(queuedMediaAad(context, id));
            byte[] iv = cipher.getIV();
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(0x82);
                output.write(iv.length);
                output.write(iv);
                output.write(cipher.doFinal(data));
                output.getFD().sync();
            }
            atomicReplace(temporary, target);
            // If adding the outbox item fails, the blob just written is deleted, so no media file
            // is left without a queue entry.
            try {
                addOutbox(context, Api.obj(
                        "id", id, "thread", chatId, "kind", kind, "media_file", id,
                        "mime", mime, "name", fileName, "duration", duration,
                        "width", width, "height", height, "thumb", thumb,
                        "created_at", System.currentTimeMillis(),
                        // Голосовые и видеокружки уходят не раньше чем через 5 секунд.
                        "send_after", "voice".equals(kind) || "round_video".equals(kind)
                                ? System.currentTimeMillis() + 5_000L : 0L));
            } catch (Exception error) {
                target.delete();
                throw error;
            }
            return id;
        }
    }

    /**
     * Decrypts a queued blob after load has checked the active identity. With the 0x82 marker
     * (offset 1), the IV length follows and the blob is authenticated with queuedMediaAad. Without
     * it (offset 0), the blob is decrypted with no associated data, and only when the realm equals
     * that of the fixed server address. The minimum of 29 bytes is the unmarked case: 1 + 12 + 16.
     */
    private static byte[] readQueuedMedia(Context context, String id) throws Exception {
        load(context);
        byte[] sealed = read(queuedMediaFile(context, id));
        if (sealed.length < 29) throw new IOException("Повреждено вложение очереди");
        int offset = (sealed[0] & 0xff) == 0x82 ? 1 : 0;
        int ivLength = sealed[offset] & 0xff;
        // The IV must be exactly 12 bytes, and at least one byte must follow the header, or the
        // blob is treated as damaged.
        if (ivLength != 12 || sealed.length <= 1 + offset + ivLength) {
            throw new IOException("Повреждено вложение очереди");
        }
        if (offset == 0 && !ProfileScope.realm(context).equals(ProfileScope.server("https://messenger.example/link"))) {
            throw new SecurityException("Прежнее вложение другого сервера");
        }
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, wrapKey(), new GCMParameterSpec(128,
                Arrays.copyOfRange(sealed, offset + 1, offset + 1 + ivLength)));
        if (offset != 0) cipher.updateAAD(queuedMediaAad(context, id));
        return cipher.doFinal(Arrays.copyOfRange(sealed, offset + 1 + ivLength, sealed.length));
    }

    /**
     * Lists what is waiting in one thread. First come outbox rows for the thread, reduced to
     * display fields. Then come E2eeStore pending entries for the thread whose ids are not already
     * listed, so an item in both places appears once.
     */
    public static JSONArray pendingChat(Context context, String chatId) throws Exception {
        JSONArray local = loadOutbox(context);
        JSONArray combined = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < local.length(); index++) {
            JSONObject row = local.optJSONObject(index);
            if (row == null || !chatId.equals(row.optString("thread"))) continue;
            ids.add(row.optString("id"));
            combined.put(new JSONObject().put("id", row.optString("id"))
                    .put("kind", row.optString("kind"))
                    .put("text", row.optString("text"))
                    .put("duration", row.optLong("duration"))
                    .put("thumb", row.optString("thumb"))
                    .put("send_after", row.optLong("send_after"))
                    .put("created_at", row.optLong("created_at")));
        }
        E2eeStore store = E2eeStore.open(context);
        for (Map.Entry<String, JSONObject> entry : store.pendingForThread(chatId).entrySet()) {
            JSONObject item = entry.getValue();
            JSONObject payload = item.optJSONObject("payload");
            if (!chatId.equals(item.optString("thread_id")) || payload == null
                    || ids.contains(entry.getKey())) continue;
            String kind = payload.optString("kind", "text");
            // Pending text is shown from the store's message cache, opened with ChatPacket against
            // the thread, the full message id, this owner, both device ids and the kind.
            String cached = store.cachedMessage(store.owner() + "-" + entry.getKey());
            if (cached != null) {
                cached = ChatPacket.open(cached, ChatPacket.expected(chatId,
                        store.owner() + "-" + entry.getKey(), store.owner(),
                        store.deviceId(), store.signalDeviceId(), kind));
            }
            // Text falls back to a generic label when nothing is cached. Other kinds always get a
            // fixed label instead of their content.
            String label = "text".equals(kind) ? (cached == null ? "Сообщение" : cached)
                    : "round_video".equals(kind) ? "Видеокружок"
                    : "voice".equals(kind) ? "Голосовое сообщение" : "Вложение";
            combined.put(Api.obj("id", entry.getKey(), "kind", kind, "text", label,
                    "created_at", item.optLong("created_at", System.currentTimeMillis())));
        }
        return combined;
    }

    static void notifyChatOutbox(Context context, String chatId) {
        notifyChatOutbox(context, chatId, false);
    }

    /**
     * setPackage limits the broadcast to this app's own receivers. The "sent" flag tells listeners
     * whether something was delivered or the queue only changed.
     */
    static void notifyChatOutbox(Context context, String chatId, boolean sent) {
        context.sendBroadcast(new Intent("ru.selvilor.app.CHAT_OUTBOX_CHANGED").setPackage(context.getPackageName())
                .putExtra("thread_id", chatId)
                .putExtra("sent", sent));
    }

    /**
     * Removes one delivered item and its media blob under LOCK. The queue is only rewritten when
     * the id was found, since that is what sets chatId. The broadcast is sent after the lock is
     * released.
     */
    static void completeChatOutbox(Context context, String deliveryId) throws Exception {
        String chatId = "";
        synchronized (LOCK) {
            JSONArray items = loadOutbox(context);
            JSONArray remaining = new JSONArray();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                if (deliveryId.equals(item.optString("id"))) chatId = item.optString("thread");
                else remaining.put(item);
            }
            if (!chatId.isEmpty()) {
                saveOutbox(context, remaining);
                queuedMediaFile(context, deliveryId).delete();
            }
        }
        if (!chatId.isEmpty()) notifyChatOutbox(context, chatId, true);
    }

    /**
     * Cancels retry tracking first, then removes the item from the outbox and deletes its blob. It
     * also removes the pending copy from E2eeStore. The locks are taken in the order
     * CHAT_FLUSH_LOCK, LOCK, E2eeManager.LOCK. The outbox is rewritten even when the id is absent,
     * and the broadcast carries an empty thread id.
     */
    public static void cancelQueuedChat(Context context, String deliveryId) throws Exception {
        OutgoingRetry.cancel(context, deliveryId);
        synchronized (CHAT_FLUSH_LOCK) {
            synchronized (LOCK) {
                JSONArray items = loadOutbox(context);
                JSONArray kept = new JSONArray();
                for (int index = 0; index < items.length(); index++) {
                    if (!deliveryId.equals(items.getJSONObject(index).optString("id")))
                        kept.put(items.getJSONObject(index));
                }
                saveOutbox(context, kept);
                queuedMediaFile(context, deliveryId).delete();
            }
            synchronized (E2eeManager.LOCK) {
                E2eeStore.open(context).removePending(deliveryId);
            }
        }
        notifyChatOutbox(context, "");
    }

    /**
     * The LinkedHashSet keeps outbox order first and then adds threads from the store's pending
     * index. Each thread appears once.
     */
    static Set<String> queuedThreads(Context context) throws Exception {
        Set<String> result = new LinkedHashSet<>();
        JSONArray items = loadOutbox(context);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && !item.optString("thread").isEmpty()) result.add(item.optString("thread"));
        }
        // Учитываем и сообщения, ожидающие отправки в E2EE-хранилище.
        result.addAll(E2eeStore.open(context).pendingIndex().values());
        return result;
    }

    /**
     * Looks only at the local outbox. hasPendingChat also counts E2eeStore pending entries.
     */
    static boolean hasThreadPending(Context context, String chatId) throws Exception {
        JSONArray items = loadOutbox(context);
        for (int index = 0; index < items.length(); index++) {
            if (chatId.equals(items.getJSONObject(index).optString("thread"))) return true;
        }
        return false;
    }

    public static boolean hasPendingChat(Context context) throws Exception {
        return loadOutbox(context).length() > 0 || !E2eeStore.open(context).pendingIndex().isEmpty();
    }

    public static int flushChatOutbox(Context context) throws Exception {
        return DialogDelivery.flush(context);
    }

    /**
     * Sends queued items for one thread in queue order. The loop stops at the first item that is
     * deferred, not ready for retry, waiting for a media slot or failing, so later items never
     * overtake it. Sent ids are removed afterwards from a fresh read of the outbox. The first
     * failure is rethrown only after that cleanup.
     */
    static int flushThreadOutbox(Context context, String chatId) throws Exception {
        String owner = Api.prefs(context).getString("user_id", "");
        String base = Api.base(context);
        String token = Api.prefs(context).getString("token", "");
        JSONArray items = loadOutbox(context);
        JSONArray remaining = new JSONArray();
        Set<String> sent = new HashSet<>();
        int delivered = 0;
        Exception failure = null;
        String self = Api.prefs(context).getString("user_id", "");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || !chatId.equals(item.optString("thread"))) continue;
            boolean mediaSent = false;
            byte[] plain = null;
            try {
                String recipientId = item.getString("thread");
                String deliveryId = item.getString("id");
                String kind = item.optString("kind", "text");
                // Отложенное или ещё не готовое к повтору сообщение останавливает обход очереди.
                if (System.currentTimeMillis() < item.optLong("send_after", 0L)) {
                    OutgoingWork.schedule(context);
                    break;
                }
                // OutgoingRetry decides whether a failed item's retry time has passed. When it has
                // not, the pass ends quietly.
                if (!OutgoingRetry.ready(context, deliveryId)) break;
                DialogDelivery.require(context, owner, base, token);
                OutgoingProgress.set(context, deliveryId, 1, -1);
                // The thread is fetched again at send time to learn whether it is direct. A direct
                // thread needs a peer id, which is the first member whose id differs from this
                // user's.
                JSONObject chat = Api.call(context, "GET", "/chats/" + recipientId + "?limit=1", null);
                JSONObject thread = chat.optJSONObject("thread");
                if (thread == null) throw new IOException("Диалог очереди недоступен");
                boolean direct = "direct".equals(thread.optString("kind"));
                String peerId = "";
                if (direct) {
                    JSONArray probe = chat.optJSONArray("members");
                    for (int member = 0; probe != null && member < probe.length(); member++) {
                        JSONObject value = probe.optJSONObject(member);
                        if (value != null && !self.equals(value.optString("id"))) {
                            peerId = value.optString("id");
                            break;
                        }
                    }
                    if (peerId.isEmpty()) throw new IOException("Собеседник диалога не найден");
                }
                boolean wasSigned;
                // Items with no media file and a kind other than voice go out as text. Voice items
                // and items with a blob use the media senders.
                if (item.optString("media_file").isEmpty() && !"voice".equals(kind)) {
                    shareReceiptReady(context, item, null);
                    wasSigned = direct
                            ? E2eeManager.sendDirectWithId(context, recipientId, peerId,
                                    item.optString("text"), deliveryId)
                            : E2eeManager.sendGroupWithId(context, recipientId,
                                    item.optString("text"), deliveryId);
                } else {
                    // DialogDelivery.MEDIA limits concurrent media sends. When no permit is free,
                    // the pass stops. mediaSent records that a permit was taken, so finally
                    // releases it exactly once.
                    if (!DialogDelivery.MEDIA.tryAcquire()) break;
                    mediaSent = true;
                    // A queued blob is decrypted from disk. Inline voice is decoded from
                    // "audio_plain".
                    plain = !item.optString("media_file").isEmpty()
                            ? readQueuedMedia(context, deliveryId)
                            : unb64(item.getString("audio_plain"));
                    shareReceiptReady(context, item, plain);
                    if (direct) {
                        wasSigned = E2eeManager.sendDirectMediaWithId(context, recipientId, peerId, kind, plain,
                                item.optString("mime", "audio/mp4"), item.optString("name"),
                                item.optLong("duration", 1L), item.optInt("width"), item.optInt("height"),
                                item.optString("thumb"), deliveryId, item.optBoolean("forwarded"));
                    } else {
                        wasSigned = E2eeManager.sendGroupMediaWithId(context, recipientId, kind, plain,
                                item.optString("mime", "audio/mp4"), item.optString("name"),
                                item.optLong("duration", 1L), item.optInt("width"),
                                item.optInt("height"), item.optString("thumb"), deliveryId,
                                item.optBoolean("forwarded"));
                    }
                }
                // A false result from E2eeManager counts as a failure, so the item stays queued
                // and the error path records it.
                if (!wasSigned) throw new IOException("Signal E2EE сохранил сообщение до восстановления сети");
                delivered++;
                sent.add(deliveryId);
            } catch (Exception error) {
                Log.e("MayakSendDebug", "queue failure type="
                        + error.getClass().getSimpleName()
                        + " status=" + (error instanceof Api.ApiException
                        ? ((Api.ApiException) error).code : 0)
                        + " reason=" + error.getMessage(), error);
                remaining.put(item);
                // The failed item is kept and its phase set to 0. An identity change sets phase 5
                // instead. An item already at phase 5 is left as it is, so a later ordinary error
                // does not hide the identity problem.
                int current = OutgoingProgress.get(
                        OutgoingProgress.key(context, item.optString("id"))).phase;
                if (current != 5)
                    OutgoingProgress.set(context, item.optString("id"),
                            error instanceof E2eeManager.IdentityChangedException ? 5 : 0, -1);
                failure = error;
                break;
            } finally {
                if (plain != null) Arrays.fill(plain, (byte) 0);
                if (mediaSent) DialogDelivery.MEDIA.release();
            }
        }
        // The outbox is read again under LOCK and only the ids in "sent" are dropped. Items
        // enqueued while this pass was sending therefore survive. The "remaining" list built in
        // the loop is not what gets saved.
        DialogDelivery.require(context, owner, base, token);
        synchronized (LOCK) {
            JSONArray latest = loadOutbox(context);
            JSONArray kept = new JSONArray();
            for (int index = 0; index < latest.length(); index++) {
                JSONObject item = latest.optJSONObject(index);
                if (item != null && !sent.contains(item.optString("id"))) kept.put(item);
            }
            saveOutbox(context, kept);
            for (String id : sent) queuedMediaFile(context, id).delete();
        }
        if (delivered > 0) notifyChatOutbox(context, "", true);
        if (failure != null) throw failure;
        return delivered;
    }

    public static String deviceId(Context context) throws Exception {
        return load(context).getString("device_id");
    }

    /**
     * Clears the registration cache and the snapshot, then renames the current state file to a
     * unique ".unreadable-<UUID>" name. The old identity file is kept on disk. The next load finds
     * no state file and creates a new identity. A failed rename throws, so no new identity is made
     * while the old one is still in place.
     */
    static void prepareReplacement(Context context) throws Exception {
        registeredOwner = "";
        registeredAt = 0L;
        synchronized (LOCK) {
            stateSnapshot = null;
            stateScope = "";
            File target = recoverFile(file(context, owner(context)));
            if (target.exists() && !target.renameTo(new File(target.getParentFile(),
                    target.getName() + ".unreadable-" + UUID.randomUUID()))) {
                throw new IOException("Не удалось сохранить прежний профиль связи");
            }
        }
    }

    /**
     * Public half of the identity for pairing: device id and both public keys, with no private
     * material.
     */
    static JSONObject pairingBundle(Context context) throws Exception {
        JSONObject state = load(context);
        return Api.obj("device_id", state.getString("device_id"), "kind", "android",
                "enc_public_key", state.getString("enc_public"), "sign_public_key",
                state.getString("sign_public"));
    }

    /**
     * Forgets the registration stamp and the cached state, so the next calls register again and
     * re-read the file.
     */
    static void resetSession() {
        registeredOwner = "";
        registeredAt = 0L;
        synchronized (LOCK) { stateSnapshot = null; stateScope = ""; }
    }

    static JSONObject controlIdentity(Context context) throws Exception {
        JSONObject state = load(context);
        return Api.obj("device_id", state.getString("device_id"),
                "enc_public", state.getString("enc_public"),
                "sign_public", state.getString("sign_public"));
    }

    /**
     * Makes sure E2eeManager is ready, then registers this device's keys with the server at most
     * once per 45 seconds per profile key. The request carries the E2EE device id, protocol
     * version 2 and a proof signed over device id, both public keys and the version. The stamp is
     * set only after the POST returns, so a failed registration is tried again on the next call.
     */
    public static void ensureReady(Context context) throws Exception {
        E2eeManager.ensureReady(context);
        synchronized (REGISTRATION_LOCK) {
            String owner = owner(context);
            long now = SystemClock.elapsedRealtime();
            String key = ProfileScope.cacheKey(context, owner);
            if (key.equals(registeredOwner) && now - registeredAt < 45_000L) return;
            JSONObject keys = load(context);
            JSONObject body = Api.obj("device_id", keys.getString("device_id"), "kind", "android",
                    "enc_public_key", keys.getString("enc_public"),
                    "sign_public_key", keys.getString("sign_public"));
            body.put("e2ee_device_id", E2eeStore.open(context).deviceId());
            body.put("secure_protocol_version", 2);
            body.put("e2ee_proof", E2eeManager.signSecureDeviceRegistration(context,
                    keys.getString("device_id"), keys.getString("enc_public"),
                    keys.getString("sign_public"), 2));
            Api.call(context, "POST", "/secure/devices/register", body);
            registeredOwner = key;
            registeredAt = SystemClock.elapsedRealtime();
        }
    }

    private static PublicKey parsePublicKey(String value) throws Exception {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(unb64(value));
        return KeyFactory.getInstance("EC").generatePublic(spec);
    }

    private static PrivateKey priv(String value) throws Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(unb64(value));
        return KeyFactory.getInstance("EC").generatePrivate(spec);
    }

    /**
     * HKDF with HMAC-SHA256. The extract step uses salt as the HMAC key over ikm to give prk. Each
     * expand block is HMAC(prk, previous block, info, counter byte), with the counter starting at
     * 1. For length 40, block 1 gives 32 bytes and block 2 gives the last 8.
     */
    private static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm), output = new byte[length], previous = new byte[0];
        int offset = 0, block = 1;
        while (offset < length) {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(previous);
            mac.update(info);
            mac.update((byte) block++);
            previous = mac.doFinal();
            int count = Math.min(previous.length, length - offset);
            System.arraycopy(previous, 0, output, offset, count);
            offset += count;
        }
        return output;
    }

    /**
     * Joins a fixed prefix, message type, sender user, sender device, recipient device and context
     * with newlines. Changing any field changes the associated data.
     */
    private static String buildAad(String type, String fromUser, String fromDevice,
            String toDevice, String context) {
        return "mayak-secure-v1\n" + type + "\n" + fromUser + "\n" + fromDevice + "\n"
                + toDevice + "\n" + context;
    }

    private static byte[] ecdh(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

    /**
     * Turns a DER ECDSA signature, SEQUENCE of INTEGER r and INTEGER s, into 64 raw bytes r||s. If
     * the high bit of the length byte is set, the extra length bytes are skipped. Each integer is
     * right-aligned into 32 bytes by copyInt.
     */
    private static byte[] derToRaw(byte[] der) throws Exception {
        if (der.length < 8 || der[0] != 0x30)
            throw new GeneralSecurityException("bad ECDSA signature");
        int index = 2;
        if ((der[1] & 0x80) != 0) index += (der[1] & 0x7f);
        if (der[index++] != 0x02) throw new GeneralSecurityException("bad ECDSA signature");
        int rLength = der[index++] & 0xff;
        byte[] r = Arrays.copyOfRange(der, index, index + rLength);
        index += rLength;
        if (der[index++] != 0x02) throw new GeneralSecurityException("bad ECDSA signature");
        int sLength = der[index++] & 0xff;
        byte[] s = Arrays.copyOfRange(der, index, index + sLength);
        byte[] raw = new byte[64];
        copyInt(r, raw, 0);
        copyInt(s, raw, 32);
        return raw;
    }

    /**
     * Skips leading zero bytes but keeps at least one, then copies at most the last 32 bytes
     * right-aligned. For example, a 33-byte r starting with 0x00 fills all 32 bytes, and a 31-byte
     * r starts one byte in, leaving a zero in front.
     */
    private static void copyInt(byte[] source, byte[] target, int offset) {
        int skip = 0;
        while (skip < source.length - 1 && source[skip] == 0) skip++;
        int count = Math.min(32, source.length - skip);
        System.arraycopy(source, source.length - count, target, offset + 32 - count, count);
    }

    /**
     * Builds DER from 64 raw bytes. Each encoded integer is at most 33 bytes, so the total is at
     * most 2 + 33 + 2 + 33 = 70, and every length fits in one short-form byte.
     */
    private static byte[] rawToDer(byte[] raw) throws Exception {
        if (raw.length != 64) throw new GeneralSecurityException("bad ECDSA signature");
        byte[] r = intDer(Arrays.copyOfRange(raw, 0, 32));
        byte[] s = intDer(Arrays.copyOfRange(raw, 32, 64));
        int length = 2 + r.length + 2 + s.length;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0x30);
        output.write(length);
        output.write(0x02);
        output.write(r.length);
        output.write(r);
        output.write(0x02);
        output.write(s.length);
        output.write(s);
        return output.toByteArray();
    }

    /**
     * Minimal DER integer: leading zeros are stripped, keeping one byte, and 0x00 is added in
     * front when the top bit is set. This keeps the value positive. For example, 0x80 0x01 becomes
     * 0x00 0x80 0x01.
     */
    private static byte[] intDer(byte[] value) {
        int offset = 0;
        while (offset < value.length - 1 && value[offset] == 0) offset++;
        int padding = (value[offset] & 0x80) != 0 ? 1 : 0;
        byte[] converted = new byte[value.length - offset + padding];
        System.arraycopy(value, offset, converted, padding, value.length - offset);
        return converted;
    }
    /**
     * Checks that the sender state belongs to the active profile and refuses "chat:" labels, which
     * only the dialog protocol may use. Packets then go through SignalTransient. Labels in
     * TransientPacket's state mode get its maximum age; all others expire after 120 seconds.
     */
    private static JSONObject encrypt(Context context, JSONObject sender, JSONObject recipient,
                                      byte[] plaintext, String contextLabel) throws Exception {
        ProfileScope.require(context, sender.getString("owner"), sender.getString("profile_realm"));
        if (contextLabel.startsWith("chat:"))
            throw new SecurityException("Для новых сообщений нужен Signal-протокол диалога");
        long ttl = TransientPacket.stateMode(contextLabel) ? TransientPacket.maxAge(contextLabel) : 120_000L;
        return SignalTransient.encrypt(context, sender, recipient, plaintext, contextLabel, ttl);
    }

    /**
     * Registers first, so the recipient can look up this device's current keys.
     */
    public static JSONObject encryptForDevice(Context context, JSONObject recipientDevice,
                                              byte[] plaintext, String contextLabel) throws Exception {
        ensureReady(context);
        return encrypt(context, load(context), recipientDevice, plaintext, contextLabel);
    }

    /**
     * Wraps a single envelope as an entry addressed to this device's id, so matching in decrypt
     * selects it.
     */
    public static byte[] decryptFromDevice(Context context, JSONObject envelope, String pinnedUserId,
                                           String pinnedDeviceId, String contextLabel) throws Exception {
        JSONArray wrapped = new JSONArray().put(Api.obj(
                "recipient_device_id", deviceId(context), "envelope", envelope));
        return decrypt(context, wrapped, pinnedUserId, pinnedDeviceId, contextLabel);
    }

    /**
     * Encrypts one payload per audience device returned by the server. It skips this exact device,
     * where both the user id and the E2EE device id match. With consent required, "link_location"
     * goes through encryptLocalLocationRecipient. Otherwise "link_location" payloads are cut to
     * the trail points each device may see.
     */
    public static JSONArray recipients(Context context, String scope, String scopeId,
                                       byte[] plaintext, String contextLabel) throws Exception {
        ensureReady(context);
        JSONObject sender = load(context);
        String path = "/secure/audience?scope=" + URLEncoder.encode(scope, "UTF-8");
        if (scopeId != null && !scopeId.isEmpty()) {
            path += "&id=" + URLEncoder.encode(scopeId, "UTF-8");
        }
        // Owner, token and server base are captured before the network call, so the location grant
        // path can detect a session change while the request was running.
        String startedOwner = owner(context);
        String startedToken = Api.prefs(context).getString("token", "");
        String startedBase = Api.base(context);
        JSONObject response = Api.call(context, "GET", path, null);
        JSONArray devices = response.getJSONArray("devices");
        JSONArray envelopes = new JSONArray();
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.getJSONObject(index);
            if (device.optString("user_id").equals(owner(context))
                    && device.optString("e2ee_device_id").equals(E2eeStore.open(context).deviceId())) continue;
            if ("link_location".equals(scope) && LocationGrantRuntime.consentRequired(context)) {
                JSONObject envelope = encryptLocalLocationRecipient(context, sender, device, plaintext,
                        contextLabel, startedOwner, startedToken, startedBase);
                if (envelope != null) envelopes.put(envelope);
                continue;
            }
            byte[] recipientPlaintext = plaintext;
            if ("link_location".equals(scope)) {
                JSONObject payload = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
                JSONArray full = payload.optJSONArray("trail");
                JSONArray limited = new JSONArray();
                // Trail points are arrays whose index 2 is a time. Only points at or after the
                // device's access_since are kept. For example, with access_since 1000, a point at
                // 900 is dropped and one at 1200 kept. With no access_since, "now" is used, which
                // drops the past trail.
                long since = device.optLong("access_since", System.currentTimeMillis());
                for (int point = 0; full != null && point < full.length(); point++) {
                    if (full.getJSONArray(point).optLong(2) >= since) limited.put(full.getJSONArray(point));
                }
                payload.put("trail", limited);
                recipientPlaintext = utf(payload.toString());
            }
            JSONObject wrapped = encrypt(context, sender, device, recipientPlaintext, contextLabel);
            envelopes.put(new JSONObject()
                    .put("user_id", device.getString("user_id"))
                    .put("device_id", device.getString("device_id"))
                    .put("envelope", wrapped));
        }
        return envelopes;
    }

    /**
     * Encrypts one location for a peer under a local grant, holding E2eeManager.LOCK. It throws if
     * owner, token or server changed, and returns null for itself or for a peer with no grant. It
     * throws when the sample predates the grant start. It cuts the trail to the grant and adds the
     * lease's session and grant ids. It encrypts until the lease expiry under the lease context,
     * attaching the signed grant, then checks the session again before returning.
     */
    private static JSONObject encryptLocalLocationRecipient(Context context, JSONObject sender,
            JSONObject peer, byte[] plaintext, String contextLabel, String startedOwner,
            String startedToken, String startedBase) throws Exception {
        synchronized (E2eeManager.LOCK) {
            if (!startedOwner.equals(owner(context)) || !startedToken.equals(Api.prefs(context)
                    .getString("token", "")) || !startedBase.equals(Api.base(context))) {
                throw new SecurityException("Защищённый профиль закрыт");
            }
            E2eeStore enrolled = E2eeStore.open(context);
            String self = owner(context);
            String peerId = peer.getString("user_id");
            if (peerId.equals(self)) return null;
            JSONObject access = LocationGrantRuntime.localRecipients(context).optJSONObject(peerId);
            if (access == null) return null;
            JSONObject payload = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            long since = access.getLong("starts_at");
            if (payload.optLong("location_at") < since) {
                throw new SecurityException("Ожидаем новый замер после предоставления доступа");
            }
            JSONArray full = payload.optJSONArray("trail");
            JSONArray limited = new JSONArray();
            for (int point = 0; full != null && point < full.length(); point++) {
                if (full.getJSONArray(point).optLong(2) >= since) limited.put(full.getJSONArray(point));
            }
            payload.put("trail", limited);
            JSONObject lease = LocationGrantRuntime.signedLease(context, peerId, access);
            JSONObject document = lease.getJSONObject("document");
            payload.put("session_id", document.getString("session_id"))
                    .put("grant_id", document.getString("grant_id"));
            byte[] packet = utf(payload.toString());
            try {
                JSONObject envelope = SignalTransient.encryptUntil(context, sender, peer, packet,
                        lease.getString("context"), document.getLong("expires_at"));
                envelope.put("location_grant", Api.obj("document", document,
                        "signature", lease.getString("signature")));
                if (!E2eeStore.current(context, enrolled) || !startedBase.equals(Api.base(context))
                        || !startedToken.equals(Api.prefs(context).getString("token", ""))) {
                    throw new SecurityException("Защищённый профиль закрыт");
                }
                return Api.obj("user_id", peerId, "device_id", peer.getString("device_id"),
                        "envelope", envelope);
            } finally {
                Arrays.fill(packet, (byte) 0);
            }
        }
    }

    /**
     * Returns the first envelope addressed to this device, or null when none is.
     */
    private static JSONObject matching(Context context, JSONArray envelopes) throws Exception {
        String deviceId = deviceId(context);
        for (int index = 0; index < envelopes.length(); index++) {
            JSONObject wrapped = envelopes.optJSONObject(index);
            if (wrapped == null || !deviceId.equals(wrapped.optString("recipient_device_id"))) continue;
            return wrapped.optJSONObject("envelope");
        }
        return null;
    }

    /**
     * Picks this device's envelope and refuses "chat:" labels. It decrypts with the identity
     * state, checking the pinned sender user and device.
     */
    public static byte[] decrypt(Context context, JSONArray envelopes, String pinnedUserId,
                                 String pinnedDeviceId, String contextLabel) throws Exception {
        JSONObject envelope = matching(context, envelopes);
        if (envelope == null) throw new SecurityException("Нет E2EE-конверта для этого устройства");
        if (contextLabel.startsWith("chat:"))
            throw new SecurityException("Прежний формат переписки больше не поддерживается");
        return SignalTransient.decrypt(context, load(context), envelope, pinnedUserId,
                pinnedDeviceId, contextLabel).body;
    }

    /**
     * The raw bytes are zeroed once the String is built, whether or not building it succeeds.
     */
    public static String decryptText(Context context, JSONArray envelopes, String pinnedUserId,
                                     String pinnedDeviceId, String contextLabel) throws Exception {
        byte[] plaintext = decrypt(context, envelopes, pinnedUserId, pinnedDeviceId, contextLabel);
        try { return new String(plaintext, StandardCharsets.UTF_8); }
        finally { Arrays.fill(plaintext, (byte) 0); }
    }

    /**
     * Alarm texts and voice descriptors open once (the packet is then consumed), so the plaintext
     * is kept in the store's message cache under the item's id, bound to its context and sender.
     */
    static synchronized String decryptCached(Context context, String id, JSONArray envelopes,
            String pinnedUserId, String pinnedDeviceId, String contextLabel) throws Exception {
        E2eeStore store = E2eeStore.open(context);
        // The key joins the context label, sender and item id, so equal ids under another alarm or
        // sender are cached apart. The method is synchronized on the class, not on LOCK.
        String key = contextLabel + ":" + pinnedUserId + ":" + id, cached = store.cachedMessage(key);
        if (cached != null) return cached;
        String text = decryptText(context, envelopes, pinnedUserId, pinnedDeviceId, contextLabel);
        store.cacheMessage(key, text);
        return text;
    }

    /**
     * Result of attachment encryption. "audio" is the base64 ciphertext. "descriptor" is JSON
     * holding the key, IV and plaintext hash. "stream" is set only when chunked video data was
     * also produced.
     */
    public static final class Media {
        public final String audio;
        public final String descriptor;

        Media(String audio, String descriptor) {
            this.audio = audio;
            this.descriptor = descriptor;
        }

        public String stream = "";
    }

    /**
     * Reports bytes processed so far against the total announced at the start.
     */
    interface CipherProgress { void update(long done, long total); }

    /**
     * Voice shortcut: no name, size fields or thumbnail, and never the chunked path.
     */
    public static Media encryptMedia(byte[] plaintext, String mime, long duration,
                                     String contextLabel) throws Exception {
        return encryptAttachment(plaintext, "voice", mime, "", duration, 0, 0, "", contextLabel);
    }

    /**
     * Sends progress to OutgoingProgress under this delivery's key, so the send screen can show
     * encryption progress.
     */
    public static Media encryptQueuedAttachment(Context context, String deliveryId, byte[] plaintext,
            String kind, String mime, String name, long duration, int width, int height,
            String thumb, String contextLabel) throws Exception {
        String key = OutgoingProgress.key(context, deliveryId);
        return encryptAttachment(plaintext, kind, mime, name, duration, width, height,
                thumb, contextLabel,
                (done, total) -> OutgoingProgress.crypto(key, done, total));
    }

    public static Media encryptAttachment(byte[] plaintext, String kind, String mime, String name,
            long duration, int width, int height, String thumb, String contextLabel) throws Exception {
        return encryptAttachment(plaintext, kind, mime, name, duration, width, height,
                thumb, contextLabel, (done, total) -> { });
    }

    /**
     * Encrypts the whole attachment with a new random key and IV through MediaEncryptProgress.
     * Video and round video of 256 KiB to 20 MiB are also chunk-encrypted on the worker thread at
     * the same time. Progress totals are doubled and the two done counters are summed. For
     * example, a 1 MiB video reports against 2 MiB. The descriptor carries the key, IV and
     * plaintext SHA-256 that decryptMedia checks.
     */
    private static Media encryptAttachment(byte[] plaintext, String kind, String mime, String name,
            long duration, int width, int height, String thumb, String contextLabel,
            CipherProgress listener) throws Exception {
        boolean adaptive = ("video".equals(kind) || "round_video".equals(kind))
                && plaintext.length >= 256 * 1024 && plaintext.length <= 20 * 1024 * 1024;
        long phases = adaptive ? 2L : 1L;
        long total = plaintext.length * phases;
        listener.update(0, total);
        AtomicLong offline = new AtomicLong();
        AtomicLong streaming = new AtomicLong();
        byte[] key = new byte[32], iv = new byte[12];
        RNG.nextBytes(key);
        RNG.nextBytes(iv);
        byte[] ciphertext = null;
        Future<ChunkedMedia.Encoded> chunks = null;
        try {
            if (adaptive) {
                chunks = mediaCipherWorker.submit(() -> ChunkedMedia.encrypt(plaintext, contextLabel,
                        done -> {
                            streaming.set(done);
                            listener.update(offline.get() + done, total);
                        }));
            }
            ciphertext = MediaEncryptProgress.encrypt(plaintext, key, iv, contextLabel,
                    done -> {
                        offline.set(done);
                        listener.update(done + streaming.get(), total);
                    });
            JSONObject descriptor = new JSONObject()
                    .put("type", kind).put("key", b64(key)).put("iv", b64(iv))
                    .put("mime", mime == null ? "application/octet-stream" : mime)
                    .put("name", name == null ? "" : name).put("size", plaintext.length)
                    .put("duration", duration).put("width", width).put("height", height)
                    .put("thumb", thumb == null ? "" : thumb).put("sha256", b64(sha256(plaintext)));
            // A result without a stream is built first. It is replaced below once the chunk job
            // finishes.
            Media media = new Media(b64(ciphertext), descriptor.toString());
            if (chunks != null) {
                ChunkedMedia.Encoded encoded;
                try {
                    encoded = chunks.get();
                } catch (ExecutionException failed) {
                    Throwable cause = failed.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    throw new IOException("Не удалось зашифровать видеопоток", cause);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag that get() cleared, so callers up the stack
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Подготовка видео прервана", interrupted);
                }
                descriptor.put("stream", encoded.descriptor);
                media = new Media(b64(ciphertext), descriptor.toString());
                media.stream = encoded.data;
            }
            listener.update(total, total);
            return media;
        } finally {
            // On any early exit, an unfinished chunk job is cancelled. The key and ciphertext
            // arrays are zeroed after they have been base64-encoded, which does not change the
            // returned strings.
            if (chunks != null && !chunks.isDone()) chunks.cancel(true);
            Arrays.fill(key, (byte) 0);
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
        }
    }

    /**
     * Decrypts with the key and IV from the descriptor and "media|" plus the context label as
     * associated data, so a blob is only accepted under the same label. It then compares the
     * plaintext SHA-256 with the descriptor's value using MessageDigest.isEqual.
     */
    public static byte[] decryptMedia(String encoded, String descriptorJson, String contextLabel)
            throws Exception {
        JSONObject descriptor = new JSONObject(descriptorJson);
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(unb64(descriptor.getString("key")), "AES"),
                new GCMParameterSpec(128, unb64(descriptor.getString("iv"))));
        cipher.updateAAD(utf("media|" + contextLabel));
        byte[] plaintext = cipher.doFinal(unb64(encoded));
        byte[] expected = unb64(descriptor.getString("sha256"));
        if (!MessageDigest.isEqual(sha256(plaintext), expected)) {
            throw new SecurityException("Контроль целостности медиа не пройден");
        }
        return plaintext;
    }

    /**
     * Downloads the sealed media through EncryptedChatCache. It decrypts under
     * "chat:<chatId>:<kind>", so the thread and kind must be the ones used when the media was
     * sent.
     */
    public static byte[] downloadChatAttachment(Context context, String chatId, JSONObject item)
            throws Exception {
        String kind = item.optString("kind"), descriptor = item.optString("_secure_media_desc");
        String mediaId = item.optString("media_id");
        if (descriptor.isEmpty() || mediaId.isEmpty())
            throw new SecurityException("Нет E2EE-описания вложения");
        JSONObject sealed = EncryptedChatCache.media(context, "/chat-media/" + mediaId, kind);
        return decryptMedia(sealed.getString("media"), descriptor, "chat:" + chatId + ":" + kind);
    }

    public static JSONObject sendAlarmMessage(Context context, String alarmId, String body)
            throws Exception {
        byte[] content = utf(body);
        String contextLabel = "alarm:" + alarmId + ":message";
        JSONArray envelopes = recipients(context, "alarm_staff", alarmId, content, contextLabel);
        return Api.call(context, "POST", "/alarms/" + alarmId + "/secure-message", Api.obj(
                "id", UUID.randomUUID().toString(), "sender_device_id", deviceId(context),
                "recipients", envelopes));
    }

    /**
     * The audio ciphertext is posted once. Only the descriptor, which holds the audio key, is
     * encrypted per recipient device.
     */
    public static JSONObject sendAlarmVoice(Context context, String alarmId, byte[] audio,
                                            String mime, long duration) throws Exception {
        String contextLabel = "alarm:" + alarmId + ":voice";
        Media media = encryptMedia(audio, mime, duration, contextLabel);
        JSONArray envelopes = recipients(context, "alarm", alarmId, utf(media.descriptor), contextLabel);
        return Api.call(context, "POST", "/alarms/" + alarmId + "/secure-voice", Api.obj(
                "id", UUID.randomUUID().toString(), "sender_device_id", deviceId(context),
                "recipients", envelopes, "audio", media.audio));
    }

    /**
     * True only when a battery_percent field is present, is 20 or less, and charging is false. For
     * example, 15 while not charging gives true, and 45 gives false. Input that does not parse
     * gives false.
     */
    private static boolean locationAttention(Context context, String aad) {
        try {
            JSONObject contract = new JSONObject(aad);
            return contract.has("battery_percent")
                    && contract.optInt("battery_percent", 100) <= 20
                    && !contract.optBoolean("charging");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds an Android Location with the current elapsed-realtime stamp and lets
     * LocationTelemetry produce the payload. Labels starting with "member:" keep their trail under
     * a "link:"-prefixed key. Other labels use the label itself.
     */
    private static JSONObject locationPayload(Context context, String contextLabel, double latitude,
            double longitude, double accuracy, long locationAt) throws Exception {
        Location location = new Location("shared");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy((float) accuracy);
        location.setTime(locationAt);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        String trailKey = contextLabel.startsWith("member:")
                ? "link:" + contextLabel : contextLabel;
        return LocationTelemetry.point(context, trailKey, location);
    }

    public static void rememberLocationSample(Context context, String contextLabel,
            Location location) throws Exception {
        LocationTelemetry.point(context, contextLabel, location);
    }

    public static JSONObject sendAlarmLocation(Context context, String alarmId, double latitude,
                                               double longitude, double accuracy, long locationAt)
            throws Exception {
        String contextLabel = "alarm:" + alarmId + ":location";
        byte[] payload = utf(locationPayload(context, contextLabel, latitude, longitude, accuracy,
                locationAt).toString());
        JSONArray envelopes = recipients(context, "alarm", alarmId, payload, contextLabel);
        return Api.call(context, "POST", "/alarms/" + alarmId + "/secure-location", Api.obj(
                "sender_device_id", deviceId(context),
                "attention", locationAttention(context, new String(payload, StandardCharsets.UTF_8)),
                "recipients", envelopes));
    }

    /**
     * Same label as sendLinkLocation, but the payload goes to the "staff_location" audience and a
     * different endpoint.
     */
    public static JSONObject sendMemberLocation(Context context, double latitude, double longitude,
                                                double accuracy, long locationAt) throws Exception {
        String contextLabel = "member:" + owner(context) + ":location";
        byte[] payload = utf(locationPayload(context, contextLabel, latitude, longitude, accuracy,
                locationAt).toString());
        JSONArray envelopes = recipients(context, "staff_location", "", payload, contextLabel);
        return Api.call(context, "POST", "/members/secure-location", Api.obj(
                "sender_device_id", deviceId(context),
                "attention", locationAttention(context, new String(payload, StandardCharsets.UTF_8)),
                "recipients", envelopes));
    }

    /**
     * Uses the "link_location" audience, so the per-device trail trimming or grant-based
     * encryption in recipients applies. It also sends the stored track reset time and the sample
     * time.
     */
    public static JSONObject sendLinkLocation(Context context, double latitude,
                                              double longitude, double accuracy, long locationAt)
            throws Exception {
        String contextLabel = "member:" + owner(context) + ":location";
        byte[] payload = utf(locationPayload(context, contextLabel, latitude, longitude, accuracy, locationAt).toString());
        JSONArray envelopes = recipients(context, "link_location", "", payload, contextLabel);
        return Api.call(context, "POST", "/link/secure-location", Api.obj(
                "sender_device_id", deviceId(context),
                "track_reset_at", Api.prefs(context).getLong("link_location_track_reset_at", 0L),
                "location_at", locationAt,
                "attention", locationAttention(context, new String(payload, StandardCharsets.UTF_8)),
                "recipients", envelopes));
    }

    /**
     * Only sources with crypto_version 3 or higher can be forwarded. The descriptor is read
     * through decryptCached so an already-opened envelope still works. The audio is decrypted
     * under the source alarm's label and encrypted again for the target alarm. The plaintext is
     * zeroed afterwards.
     */
    public static JSONObject forwardAlarmVoice(Context context, String voiceMessageId, String targetAlarmId)
            throws Exception {
        JSONObject source = Api.call(context, "GET", "/voice/" + voiceMessageId, null);
        if (source.optInt("crypto_version", 0) < 3)
            throw new SecurityException("Старое голосовое нельзя переслать без серверной расшифровки");
        String sourceContext = "alarm:" + source.getString("alarm_id") + ":voice";
        String descriptor = decryptCached(context, voiceMessageId, source.getJSONArray("envelopes"),
                source.getString("sender_user_id"), source.getString("sender_device_id"), sourceContext);
        JSONObject meta = new JSONObject(descriptor);
        byte[] audio = decryptMedia(source.getString("audio"), descriptor, sourceContext);
        try {
            return sendAlarmVoice(context, targetAlarmId, audio,
                    meta.optString("mime", "audio/mp4"), meta.optLong("duration", 1));
        } finally { Arrays.fill(audio, (byte) 0); }
    }

    /**
     * Decrypts an encrypted chat message on the device and sends it again into the target thread.
     * A direct target needs a peer with a ready remote device. Voice, other attachments and text
     * each have their own branch. In every reply, "queued" is the negation of the send result.
     */
    public static JSONObject forwardChatMessage(Context context, String sourceThreadId, JSONObject source,
                                                 String targetThreadId) throws Exception {
        if (source == null || source.optInt("crypto_version", 0) <= 0)
            throw new SecurityException("Нельзя переслать незашифрованное сообщение");
        JSONObject chat = Api.call(context, "GET", "/chats/" + targetThreadId, null);
        JSONObject target = chat.optJSONObject("thread");
        if (target == null) throw new SecurityException("Целевой диалог недоступен");
        String kind = source.optString("kind");
        boolean direct = "direct".equals(target.optString("kind"));
        String peerId = "";
        if (direct) {
            String self = Api.prefs(context).getString("user_id", "");
            JSONArray members = chat.optJSONArray("members");
            for (int index = 0; members != null && index < members.length(); index++) {
                JSONObject member = members.optJSONObject(index);
                if (member != null && !self.equals(member.optString("id"))) { peerId = member.optString("id"); break; }
            }
            if (peerId.isEmpty() || !E2eeManager.remoteReady(context, peerId))
                throw new SecurityException("У собеседника нет зарегистрированного Signal E2EE-устройства; пересылка остановлена");
        }
        if ("voice".equals(kind)) {
            String descriptor = source.optString("_secure_media_desc");
            if (descriptor.isEmpty()) throw new SecurityException("Нет E2EE-ключа голосового");
            JSONObject sealed = Api.call(context, "GET", "/chat-voice/" + source.getString("voice_id"), null);
            JSONObject meta = new JSONObject(descriptor);
            if (sealed.optInt("crypto_version", 0) <= 0)
                throw new SecurityException("Голосовое вложение не зашифровано");
            byte[] audio = decryptMedia(sealed.getString("audio"), descriptor, "chat:" + sourceThreadId + ":voice");
            try {
                boolean queued = direct
                        ? E2eeManager.sendDirectMedia(context, targetThreadId, peerId, "voice", audio,
                                meta.optString("mime", "audio/mp4"), meta.optString("name", ""),
                                meta.optLong("duration", 1), 0, 0, meta.optString("thumb", ""))
                        : E2eeManager.sendGroupMedia(context, targetThreadId, "voice", audio,
                                meta.optString("mime", "audio/mp4"), meta.optString("name", ""),
                                meta.optLong("duration", 1), 0, 0, meta.optString("thumb", ""));
                return Api.obj("ok", true, "queued", !queued);
            } finally { Arrays.fill(audio, (byte) 0); }
        }
        if (Arrays.asList("image", "video", "file", "round_video").contains(kind)) {
            String descriptor = source.optString("_secure_media_desc");
            if (descriptor.isEmpty()) throw new SecurityException("Нет E2EE-ключа вложения");
            JSONObject meta = new JSONObject(descriptor);
            byte[] media = downloadChatAttachment(context, sourceThreadId, source);
            try {
                boolean queued = direct
                        ? E2eeManager.sendDirectMedia(context, targetThreadId, peerId, kind, media,
                                meta.optString("mime", "application/octet-stream"), meta.optString("name", ""),
                                meta.optLong("duration", 0), meta.optInt("width", 0),
                                meta.optInt("height", 0), meta.optString("thumb", ""))
                        : E2eeManager.sendGroupMedia(context, targetThreadId, kind, media,
                                meta.optString("mime", "application/octet-stream"), meta.optString("name", ""),
                                meta.optLong("duration", 0), meta.optInt("width", 0),
                                meta.optInt("height", 0), meta.optString("thumb", ""));
                return Api.obj("ok", true, "queued", !queued);
            } finally { Arrays.fill(media, (byte) 0); }
        }
        String body = source.optString("_display_body");
        if (body.isEmpty()) body = E2eeManager.decryptForDisplay(context, source);
        // Bodies starting with the lock or warning emoji are placeholders, like decryptState's
        // failure text, not real decrypted content, so they are not forwarded.
        if (body.isEmpty() || body.startsWith("🔒") || body.startsWith("⚠️"))
            throw new SecurityException("Нет проверенного расшифрованного текста");
        boolean queued = direct
                ? E2eeManager.sendDirect(context, targetThreadId, peerId, body) : E2eeManager.sendGroup(context, targetThreadId, body);
        return Api.obj("ok", true, "queued", !queued);
    }

    /**
     * Removes every location field the server sent in plain form and marks the member
     * unauthenticated. It then fills the fields only from the first envelope addressed to this
     * device. With consent required on member labels, the sender's binding and signed grant are
     * checked, and the grant decides the decryption context. Decrypted coordinates are
     * range-checked before they are copied back.
     */
    private static void applyLocation(Context context, JSONObject member, String senderId,
                                      String contextLabel) throws Exception {
        // Открытые поля локации от сервера удаляются; остаются только расшифрованные локально.
        String[] forgedFields = {"lat", "lon", "accuracy", "location_at", "battery_percent",
                "charging", "speed_kmh", "bearing", "trail", "session_id", "stationary_seconds",
                "_location_expires_at", "_location_context", "_location_expired"};
        for (String field : forgedFields) member.remove(field);
        member.put("_location_authenticated", false);
        JSONArray envelopes = member.optJSONArray("location_envelopes");
        if (envelopes == null || envelopes.length() == 0) return;
        String device = deviceId(context);
        for (int index = 0; index < envelopes.length(); index++) {
            JSONObject item = envelopes.optJSONObject(index);
            if (item == null || !device.equals(item.optString("recipient_device_id"))) continue;
            JSONArray one = new JSONArray().put(new JSONObject()
                    .put("recipient_device_id", device)
                    .put("envelope", item.getJSONObject("envelope")));
            String decryptionContext = contextLabel;
            JSONObject authenticatedGrant = null;
            JSONArray signalPin = null;
            if (contextLabel.startsWith("member:")
                    && LocationGrantRuntime.consentRequired(context)) {
                JSONObject envelope = item.getJSONObject("envelope");
                JSONObject senderIdentity = new JSONObject(envelope.toString())
                        .put("user_id", senderId)
                        .put("device_id", item.getString("sender_device_id"))
                        .put("sign_public_key", envelope.getString("sender_sign_key"));
                // The sender identity is the envelope plus the claimed user, device and signing
                // key. verifySecureBinding has to accept it before its Signal identity is used as
                // the pin below.
                E2eeManager.verifySecureBinding(context, senderIdentity);
                JSONObject envelopeGrant = envelope.optJSONObject("location_grant");
                if (envelopeGrant == null) throw new SecurityException(
                        "Обновите устройство отправителя: нужно подписанное разрешение геопозиции");
                signalPin = new JSONArray().put(Api.obj(
                        "device_id", senderIdentity.getString("e2ee_device_id"),
                        "signal_device_id", senderIdentity.getInt("signal_device_id"),
                        "identity_key", senderIdentity.getString("identity_key")));
                // The grant must verify for this sender, this owner and the pinned Signal identity
                // at the current time. Its context replaces the label passed in.
                JSONObject authenticated = LocationGrant.verify(
                        envelopeGrant.getJSONObject("document"), envelopeGrant.getString("signature"),
                        senderId, owner(context), signalPin, System.currentTimeMillis());
                decryptionContext = authenticated.getString("context");
                authenticatedGrant = envelopeGrant;
            }
            SignalTransient.Opened signal = SignalTransient.decrypt(context, load(context),
                    item.getJSONObject("envelope"), senderId, item.getString("sender_device_id"),
                    decryptionContext);
            // When SignalTransient returns no result, the item is decrypted through decrypt using
            // the original label.
            byte[] plaintext = signal == null
                    ? decrypt(context, one, senderId, item.getString("sender_device_id"),
                    contextLabel) : signal.body;
            JSONObject location;
            try { location = new JSONObject(new String(plaintext, StandardCharsets.UTF_8)); }
            finally { Arrays.fill(plaintext, (byte) 0); }
            if (signal != null) {
                member.put("_location_expires_at", signal.metadata.getLong("expires_at"))
                        .put("_location_context", decryptionContext);
            }
            // For grant-protected data, openLocation checks the decrypted packet against the grant
            // and the packet metadata. Only its "sample" part is used as the location afterwards.
            if (authenticatedGrant != null) {
                location = LocationGrant.openLocation(
                        authenticatedGrant.getJSONObject("document"),
                        authenticatedGrant.getString("signature"), senderId, owner(context),
                        signalPin, System.currentTimeMillis(), signal.metadata, location);
                LocationGrantRuntime.acceptLocation(context, location);
                location = location.getJSONObject("sample");
            }
            if (signal != null) {
                double latitude = location.getDouble("lat");
                double longitude = location.getDouble("lon");
                double accuracy = location.optDouble("accuracy", 0);
                long locationAt = location.getLong("location_at");
                // Values must be real numbers: latitude from -90 to 90, longitude from -180 to
                // 180, accuracy finite and not negative, and a time above 0 and no more than two
                // minutes ahead of this device's clock.
                if (!(location.opt("lat") instanceof Number)
                        || !(location.opt("lon") instanceof Number)
                        || !(location.opt("location_at") instanceof Number)
                        || location.has("accuracy") && !(location.opt("accuracy") instanceof Number)
                        || !Double.isFinite(latitude) || latitude < -90 || latitude > 90
                        || !Double.isFinite(longitude) || longitude < -180 || longitude > 180
                        || !Double.isFinite(accuracy) || accuracy < 0 || locationAt <= 0
                        || locationAt > System.currentTimeMillis() + 120_000L)
                    throw new SecurityException("Некорректная защищённая геопозиция");
            }
            member.put("lat", location.getDouble("lat"))
                    .put("lon", location.getDouble("lon"))
                    .put("accuracy", location.optDouble("accuracy", 0))
                    .put("location_at", location.optLong("location_at", item.optLong("updated_at")));
            for (String field : new String[]{"battery_percent", "charging", "speed_kmh", "bearing",
                    "trail", "session_id", "stationary_seconds"})
                if (location.has(field)) member.put(field, location.get(field));
            if (signal != null) member.put("_location_authenticated", true);
            // A duplicate packet still updates the fields, but it does not trigger the battery
            // notice again.
            if (signal != null && signal.duplicate) return;
            LocationBatteryNotice.consume(context, member, senderId, contextLabel);
            return;
        }
    }

    /**
     * For alarms the sender is the member's client_id while the label uses its id. For users it is
     * the id itself. A failure is recorded in "_location_error" on that member, and the other
     * members are still processed.
     */
    private static void locations(Context context, JSONArray members, boolean alarm) {
        for (int index = 0; members != null && index < members.length(); index++) {
            JSONObject member = members.optJSONObject(index);
            if (member == null) continue;
            try {
                String userId = member.optString("id");
                applyLocation(context, member, alarm ? member.optString("client_id") : userId,
                        (alarm ? "alarm:" : "member:") + userId + ":location");
            } catch (Exception error) {
                try { member.put("_location_error", error.getMessage()); }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Decrypts locations in all member lists and in the signed-in user, then alarm message events
     * with crypto_version 3 or higher, then prunes location state. It changes and returns the same
     * object. An exception in the location block stops the rest of that block but not the events.
     * Each failed event gets a lock-emoji placeholder body.
     */
    public static JSONObject decryptState(Context context, JSONObject state) {
        try {
            locations(context, state.optJSONArray("alarms"), true);
            locations(context, state.optJSONArray("users"), false);
            locations(context, state.optJSONArray("directory"), false);
            locations(context, state.optJSONArray("radio_room_members"), false);
            locations(context, state.optJSONArray("shared_locations"), false);
            JSONObject self = state.optJSONObject("user");
            if (self != null) applyLocation(context, self, self.optString("id"),
                    "member:" + self.optString("id") + ":location");
        } catch (Exception ignored) { }
        JSONArray events = state.optJSONArray("events");
        for (int index = 0; events != null && index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null || event.optInt("crypto_version", 0) < 3
                    || !"message".equals(event.optString("kind"))) continue;
            try {
                String contextLabel = "alarm:" + event.optString("alarm_id") + ":message";
                event.put("body", decryptCached(context, event.optString("id"), event.optJSONArray("envelopes"),
                        event.optString("user_id"), event.optString("sender_device_id"), contextLabel));
            } catch (Exception error) {
                try { event.put("body", "🔒 Не удалось расшифровать сообщение"); }
                catch (Exception ignored) { }
            }
        }
        try { LocationState.prune(state, System.currentTimeMillis()); }
        catch (Exception ignored) { }
        return state;
    }
}
