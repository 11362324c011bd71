package ru.selvilor.app;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

final class E2eeStore implements SignalProtocolStore {
    private static final String KEY_ALIAS_V1 = "mayak.e2ee.wrap.v1";
    private static final String KEY_ALIAS_V2 = "mayak.e2ee.wrap.v2";
    private static final SecureRandom RNG = new SecureRandom();
    // Open stores, keyed by the profile cache key of their owner.
    private static final Map<String, E2eeStore> STORES = new HashMap<>();

    private final Context app;
    private final File file;
    private final String owner;
    private final String realm;
    private final String cacheKey;
    private JSONObject root;
    private boolean atomicWriting;
    private boolean atomicDirty;
    private DeviceRosterClient.Active atomicGuard;
    private Set<String> retiredIndex;
    private String retiredSource;

    interface LocalWork<T> { T run() throws Exception; }

    /**
     * Not re-entrant: a second atomic() on this store, even from inside work, is rejected so that
     * only one snapshot and one guard are live at a time.
     */
    synchronized <T> T atomic(DeviceRosterClient.Active active, LocalWork<T> work) throws Exception {
        if (atomicWriting || atomicGuard != null)
            throw new IllegalStateException("Вложенная запись криптографического состояния запрещена");
        ProfileScope.require(app, owner, realm);
        if (!current(app, this))
            throw new SecurityException("Защищённый профиль закрыт");
        active.check();
        // Deep copy of the whole state taken before work runs. Any Throwable from work, the checks
        // or save() puts this copy back, so a failed run leaves memory as it was.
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
            // The dirty flag is read before writing mode is cleared, and save() runs at most once
            // per call, only when the flag was set.
            boolean changed = atomicDirty;
            atomicWriting = false;
            if (changed) save();
        } catch (Throwable failure) {
            root = copy;
            // Exceptions and Errors are rethrown unchanged; only other Throwables become an
            // IllegalStateException.
            if (failure instanceof Exception) throw (Exception) failure;
            if (failure instanceof Error) throw (Error) failure;
            throw new IllegalStateException("Не удалось сохранить криптографическое состояние");
        } finally {
            atomicWriting = false;
            atomicDirty = false;
            atomicGuard = null;
        }
        // This check runs after the state may already be on disk. On failure nothing is rolled
        // back; the store is only dropped from the cache, so the next open() reloads from the
        // file.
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

    private static final class LocalIdentityUnavailable extends IOException {
        LocalIdentityUnavailable(Throwable cause) {
            super("Не удалось открыть локальные ключи. Откройте Связь → Связанные устройства для восстановления.", cause);
        }
    }

    synchronized void activateVerifiedChatEpoch(int epoch) throws Exception {
        // Only epoch 2 is accepted.
        if (epoch != 2)
            throw new SecurityException("Неподтверждённая версия защиты");
        // Idempotent: when the stored epoch is already this one or later, nothing is wiped.
        if (root.optInt("verified_chat_epoch", 0) >= epoch)
            return;
        // The wipe would discard state that a running atomic() block is using, so it is refused
        // there.
        if (atomicWriting)
            throw new SecurityException("Нельзя очищать состояние во время шифрования");
        JSONObject backup = new JSONObject(root.toString());
        try {
            for (String key : new String[]{"sessions", "sender_keys", "local_messages",
                    "search_messages", "e2ee_outbox", "e2ee_outbox_threads"})
                root.put(key, new JSONObject());
            JSONObject groups = bucket("group_state");
            // Keys are collected first and removed after the loop, so the key iterator is not
            // changed while it is being walked.
            List<String> removable = new ArrayList<>();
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
            root.put("verified_chat_epoch", epoch);
            save();
        } catch (Exception failure) {
            root = backup;
            invalidate(this);
            throw failure;
        }
    }

    static synchronized void lockProfiles() {
        STORES.clear();
    }

    static synchronized E2eeStore loaded(Context context) {
        return STORES.get(ProfileScope.cacheKey(context, Api.prefs(context).getString("user_id", "")));
    }

    static synchronized boolean current(Context context, E2eeStore store) {
        return store != null && STORES.get(store.cacheKey) == store
                && store.cacheKey.equals(ProfileScope.cacheKey(
                context, Api.prefs(context).getString("user_id", "")));
    }

    private static boolean hasTagFailure(Throwable failure) {
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof AEADBadTagException) return true;
        }
        return false;
    }

    /**
     * Walks the cause chain three ways: the LocalIdentityUnavailable type, an AES-GCM tag failure
     * (such as a wrong or replaced wrapping key), or a message prefix. The first prefix matches
     * LocalIdentityUnavailable's own message.
     */
    static boolean localKeyFailure(Throwable failure) {
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof LocalIdentityUnavailable) return true;
        }
        if (hasTagFailure(failure)) return true;
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            String message = cursor.getMessage();
            if (message != null && (message.startsWith("Не удалось открыть локальные ключи")
                    || message.startsWith("Ключ локального хранилища"))) return true;
        }
        return false;
    }

    static synchronized void prepareReplacement(Context context) throws Exception {
        String id = Api.prefs(context).getString("user_id", "");
        if (id.isEmpty()) throw new IOException("Сначала войдите в аккаунт");
        // Same file name as the constructor builds. For example, id "a.b@c" becomes
        // "e2ee-state-a_b_c.bin".
        File current = new File(context.getFilesDir(), "e2ee-state-" + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".bin");
        File temporary = new File(current.getParentFile(), current.getName() + ".tmp");
        // One random suffix per call, so earlier backups are never overwritten, and the main file
        // and its .tmp share the suffix.
        String suffix = ".unreadable-" + UUID.randomUUID();
        File currentBackup = new File(current.getParentFile(), current.getName() + suffix);
        boolean movedCurrent = false;
        if (current.exists()) {
            if (!current.renameTo(currentBackup))
                throw new IOException("Не удалось сохранить прежний профиль");
            movedCurrent = true;
        }
        if (temporary.exists() && !temporary.renameTo(new File(
                temporary.getParentFile(), temporary.getName() + suffix))) {
            // If the .tmp file cannot be moved aside, the main file is moved back so its path
            // stays as before.
            if (movedCurrent && !currentBackup.renameTo(current))
                throw new IOException("Не удалось восстановить путь прежнего профиля после ошибки резервного копирования");
            throw new IOException("Не удалось сохранить незавершённый профиль");
        }
        // Evicted only after both files are out of the way, so the next open() starts a new
        // profile.
        STORES.remove(ProfileScope.cacheKey(context, id));
    }

    /**
     * Unlike current(), this checks only that the signed-in user's cache entry is this instance.
     */
    static synchronized boolean avatarCurrent(Context context, E2eeStore store) {
        return store != null && STORES.get(ProfileScope.cacheKey(
                context, Api.prefs(context).getString("user_id", ""))) == store;
    }

    static synchronized E2eeStore open(Context context) throws Exception {
        String id = Api.prefs(context).getString("user_id", "");
        if (id.isEmpty()) throw new IllegalStateException("Нет пользователя для E2EE");
        String cacheKey = ProfileScope.cacheKey(context, id);
        E2eeStore store = STORES.get(cacheKey);
        if (store == null) {
            store = new E2eeStore(context, id);
            STORES.put(cacheKey, store);
        }
        return store;
    }

    static synchronized void invalidate(Context context) {
        STORES.remove(ProfileScope.cacheKey(context, Api.prefs(context).getString("user_id", "")));
    }

    static synchronized void invalidate(E2eeStore store) {
        // Removes only this exact instance, so a newer store already cached under the same key
        // stays.
        if (STORES.get(store.cacheKey) == store) STORES.remove(store.cacheKey);
    }

    private E2eeStore(Context context, String userId) throws Exception {
        app = context.getApplicationContext();
        owner = userId;
        realm = ProfileScope.realm(context);
        cacheKey = ProfileScope.cacheKey(context, userId);
        String safeId = userId.replaceAll("[^A-Za-z0-9_-]", "_");
        file = new File(app.getFilesDir(), "e2ee-state-" + safeId + ".bin");
        if (file.exists()) {
            load();
        } else {
            File replacement = new File(file.getParentFile(), file.getName() + ".tmp");
            // A .tmp file without the main file means an unfinished save. Opening is refused
            // rather than generating a new identity over it.
            if (replacement.exists()) {
                throw new LocalIdentityUnavailable(new IOException(
                        "Найдено незавершённое сохранение"));
            }
            init();
            load();
        }
        JSONObject transient2 = groupState("transient-v2");
        if (transient2.length() > 0) {
            long now0 = System.currentTimeMillis();
            JSONObject cleaned = TransientCache.clean(transient2, now0);
            // Written back only when cleaning changed the content.
            if (!transient2.toString().equals(cleaned.toString()))
                saveGroupState("transient-v2", cleaned);
        }
        JSONObject controlDelivery = groupState("control-delivery-v1");
        if (controlDelivery.length() > 0) {
            long now = System.currentTimeMillis();
            JSONObject cleaned = SignalControlDelivery.purge(controlDelivery, now);
            if (!controlDelivery.toString().equals(cleaned.toString()))
                saveGroupState("control-delivery-v1", cleaned);
        }
        sweepGroupOffers(System.currentTimeMillis());
        sweepHistoryRecipients(System.currentTimeMillis());
        sweepHistoryPublications(System.currentTimeMillis());
    }

    private void init() throws Exception {
        root = new JSONObject();
        root.put("v", 1);
        root.put("owner", owner);
        root.put("profile_realm", realm);
        root.put("device_id", UUID.randomUUID().toString());
        // Device id is in 1..127 and registration id in 1..16380; neither is ever zero.
        root.put("signal_device_id", 1 + RNG.nextInt(127));
        root.put("registration_id", 1 + RNG.nextInt(16380));
        root.put("identity", b64(IdentityKeyPair.generate().serialize()));
        for (String key : new String[]{"prekeys", "signed", "kyber", "sessions", "identities", "sender_keys", "last_resort", "last_resort_uses"})
            root.put(key, new JSONObject());
        root.put("current_signed", -1);
        root.put("current_signed_at", 0L);
        root.put("current_last_resort", -1);
        root.put("current_last_resort_at", 0L);
        save();
    }

    private SecretKey existingKey(String keyAlias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(keyAlias, null);
        // Null when the alias is missing or holds a non-secret entry.
        return entry instanceof KeyStore.SecretKeyEntry
                ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
    }

    // Blob layout: one byte IV length, the IV, then the AES-GCM ciphertext.
    private JSONObject decryptState(byte[] blob, SecretKey key) throws Exception {
        int ivLen = blob[0] & 0xff;
        // IV length must be 12..16 and at least one ciphertext byte must follow. For example,
        // blob[0]=12 means the IV is blob[1..12] and the ciphertext starts at blob[13].
        if (ivLen < 12 || ivLen > 16 || blob.length <= ivLen + 1)
            throw new IOException("Повреждено локальное E2EE-хранилище");
        byte[] iv = Arrays.copyOfRange(blob, 1, 1 + ivLen);
        byte[] encrypted = Arrays.copyOfRange(blob, 1 + ivLen, blob.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag. A wrong key or altered data throws AEADBadTagException, which
        // localKeyFailure() treats as a local key failure.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] raw = cipher.doFinal(encrypted);
        try {
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException failure) {
            throw new IOException("Некорректный формат локального профиля");
        } finally {
            // The decrypted bytes are zeroed whether or not parsing succeeds.
            Arrays.fill(raw, (byte) 0);
        }
    }

}
