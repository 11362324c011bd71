/*
 * Stores sealed JSON snapshots of chat threads, thread lists and attachment descriptors under the
 * app cache directory, in one hashed directory per realm and owner with one subdirectory per
 * category, each slot in a file named by the SHA-256 of the slot string. put removes retired
 * messages and pending markers, wraps the data with owner, realm and slot, seals it with
 * E2eeLocalCipher, writes it through a synced temp file and then trims the whole cache; get
 * decrypts, checks file age and the wrapper's identity fields, and filters retired messages again.
 * A small access-ordered memory of sealed bytes spares file reads, and a map of recent content
 * hashes skips identical rewrites. Apart from revision, mediaCategory and media, every entry point
 * is synchronized on the class, so the static maps and counters change only under that lock.
 */
package ru.selvilor.app;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class EncryptedChatCache {
    /**
     * MAX_AGE is 30 days in milliseconds: get ignores older files and trim deletes them. MAX_BYTES
     * caps the total across every profile's directory.
     */
    private static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000, MAX_BYTES = 128L * 1024 * 1024;
    /**
     * Memory holds at most 8 MiB of sealed bytes in all, and no single file over 2 MiB is kept
     * there.
     */
    private static final long MAX_MEMORY_BYTES = 8L * 1024 * 1024, MAX_MEMORY_BLOCK = 2L * 1024 * 1024;
    /**
     * trim runs after a write when a minute of elapsed realtime has passed, or 8 MiB has been
     * written since the last trim.
     */
    private static final long TRIM_INTERVAL_MS = 60L * 1000, TRIM_WRITE_BYTES = 8L * 1024 * 1024;
    private static final int MAX_MEMORY_ROWS = 32, MAX_WRITE_HASHES = 64;

    /**
     * The modification time captured here lets cachedBytes detect a file changed on disk since it
     * was cached.
     */
    private static final class MemoryRow {
        final byte[] sealed;
        final long modified;
        MemoryRow(byte[] value, long modified) {
            this.sealed = value.clone();
            this.modified = modified;
        }
    }
    /**
     * The third constructor argument turns on access order, so iteration starts at the least
     * recently used path, which remember evicts first.
     */
    private static final LinkedHashMap<String, MemoryRow> memory = new LinkedHashMap<>(32, .75f, true);
    /**
     * Maps a file path to the Base64 SHA-256 of the plaintext last written there; past 64 entries
     * the least recently used path is dropped automatically.
     */
    private static final Map<String, String> lastWrites = new LinkedHashMap<String, String>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_WRITE_HASHES;
        }
    };
    /**
     * Running sum of the sealed lengths in memory, kept in step by remember and forgetMemory.
     */
    private static long memoryBytes;
    /**
     * Volatile so revision() can read it without the class lock; every removal path increments it,
     * and put does not.
     */
    private static volatile long revision;
    private static long lastTrim, bytesSinceTrim;

    private static void forgetMemory() {
        for (MemoryRow row : memory.values()) Arrays.fill(row.sealed, (byte)0);
        memory.clear();
        memoryBytes = 0;
    }
    /**
     * The old row for the path is removed and zeroed first, so memoryBytes never counts a path
     * twice. Example: with 7 MiB cached, adding 1.5 MiB gives 8.5 MiB, so least recently used rows
     * are evicted until at most 8 MiB remain; the new row, being most recent, goes last.
     */
    private static void remember(File file, byte[] sealed) {
        String key = file.getAbsolutePath();
        MemoryRow replaced = memory.remove(key);
        if (replaced != null) {
            memoryBytes -= replaced.sealed.length;
            Arrays.fill(replaced.sealed, (byte)0);
        }
        // Because the old row is already gone, a file that grew past 2 MiB leaves no stale copy
        // behind.
        if (sealed.length > MAX_MEMORY_BLOCK) return;
        memory.put(key, new MemoryRow(sealed, file.lastModified()));
        memoryBytes += sealed.length;
        while (memoryBytes > MAX_MEMORY_BYTES || memory.size() > MAX_MEMORY_ROWS) {
            MemoryRow eldest = memory.remove(memory.keySet().iterator().next());
            memoryBytes -= eldest.sealed.length;
            Arrays.fill(eldest.sealed, (byte)0);
        }
    }
    /**
     * A hit needs both modification time and length to match the file; it returns the shared
     * cached array, not a copy.
     */
    private static byte[] cachedBytes(File file) throws Exception {
        MemoryRow cached = memory.get(file.getAbsolutePath());
        if (cached != null && cached.modified == file.lastModified() && cached.sealed.length == file.length()) return cached.sealed;
        byte[] sealed = Files.readAllBytes(file.toPath());
        remember(file, sealed);
        return sealed;
    }
    static long revision() { return revision; }

    /**
     * Lowercase hex digest, 64 characters, used for directory and file names so slot strings and
     * owner ids do not appear in paths.
     */
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }
    private static String owner(Context context) {
        return Api.prefs(context).getString("user_id", "");
    }

    /**
     * Reads realm and owner at call time; only the seven listed categories are accepted, and the
     * directory is created when absent.
     */
    private static File dir(Context context, String category) throws Exception {
        if (!Arrays.asList("dialogs", "voice", "image", "video", "file", "contacts", "location-track").contains(category))
            throw new IllegalArgumentException("cache category");
        File root = new File(new File(context.getCacheDir(), "encrypted-chat"),
                hash(ProfileScope.realm(context) + "\n" + owner(context)));
        File result = new File(root, category);
        if (!result.exists() && !result.mkdirs()) throw new IOException("Нет места для кэша");
        return result;
    }
    /**
     * Same layout as dir, but for an owner and realm the caller captured once, so one get or put
     * uses a single pair throughout.
     */
    private static File dirFor(Context context, String category, String owner, String realm) throws Exception {
        if (!Arrays.asList("dialogs", "voice", "image", "video", "file", "contacts", "location-track").contains(category))
            throw new IllegalArgumentException("cache category");
        File root = new File(new File(context.getCacheDir(), "encrypted-chat"),
                hash(realm + "\n" + owner));
        File result = new File(root, category);
        if (!result.exists() && !result.mkdirs()) throw new IOException("Нет места для кэша");
        return result;
    }

    /**
     * Changes data in place and applies only to dialogs. Message entries that are not objects or
     * have no id are kept; a thread whose last message is retired gets a placeholder body and
     * loses its envelope and group payload fields.
     */
    private static JSONObject withoutRetired(Context context, String category, JSONObject data)
            throws Exception {
        if (!category.equals("dialogs")) return data;
        E2eeStore store = E2eeStore.open(context);
        JSONArray messages = data.optJSONArray("messages");
        if (messages != null) {
            JSONArray visible = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null || message.optString("id").isEmpty()
                        || !store.messageRetired(message.getString("id"))) visible.put(messages.get(i));
            }
            data.put("messages", visible);
        }
        JSONArray threads = data.optJSONArray("threads");
        for (int i = 0; threads != null && i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread != null && !thread.optString("last_id").isEmpty()
                    && store.messageRetired(thread.getString("last_id"))) {
                thread.put("last_body", "Сообщение удалено");
                thread.remove("last_envelopes");
                thread.remove("last_group_payload");
            }
        }
        return data;
    }

    /**
     * Returns null for a missing, expired or undecryptable file, a wrapper naming another realm,
     * owner or slot, or any exception, including one from ProfileScope.require after decryption or
     * after filtering.
     */
    static synchronized JSONObject get(Context context, String category, String slot) {
        byte[] plain = null;
        try {
            String owner = owner(context);
            String realm = ProfileScope.realm(context);
            File file = new File(dirFor(context, category, owner, realm), hash(slot) + ".bin");
            if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > MAX_AGE)
                return null;
            plain = E2eeLocalCipher.open(cachedBytes(file));
            ProfileScope.require(context, owner, realm);
            JSONObject wrapper = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // The identity fields inside the sealed content must match the values used to build
            // the path, so a file cannot be served for a different profile or slot.
            if (realm.equals(wrapper.opt("profile_realm")) && owner.equals(wrapper.optString("owner"))
                    && slot.equals(wrapper.optString("slot"))) {
                JSONObject result = withoutRetired(context, category, wrapper.getJSONObject("data"));
                ProfileScope.require(context, owner, realm);
                return result;
            }
            return null;
        } catch (Exception ignored) { return null; }
        finally { if (plain != null) Arrays.fill(plain, (byte)0); }
    }
    /**
     * The string round trip copies data, so removing retired messages and pending markers never
     * changes the caller's object.
     */
    static synchronized void put(Context context, String category, String slot, JSONObject data) {
        byte[] plain = null;
        try {
            String owner = owner(context);
            String realm = ProfileScope.realm(context);
            // With no signed-in owner nothing is written.
            if (owner.isEmpty()) return;
            data = withoutRetired(context, category, new JSONObject(data.toString()));
            data.remove("_pending");
            data.remove("_preparing");
            ProfileScope.require(context, owner, realm);
            plain = new JSONObject().put("owner", owner)
                    .put("profile_realm", realm).put("slot", slot).put("data", data)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // Plaintext over 64 MiB is skipped without error.
            if (plain.length > 64L * 1024 * 1024) return;
            File dir = dirFor(context, category, owner, realm);
            File file = new File(dir, hash(slot) + ".bin");
            File temp = new File(dir, file.getName() + ".tmp");
            String content = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(plain));
            String key = file.getAbsolutePath();
            // An identical write is skipped only while the file is under a day old; after that it
            // is rewritten, which refreshes its modification time before MAX_AGE or trim can
            // remove it.
            if (content.equals(lastWrites.get(key)) && file.isFile()
                    && System.currentTimeMillis() - file.lastModified() < 24L * 60 * 60 * 1000)
                return;
            byte[] sealed = E2eeLocalCipher.seal(plain);
            ProfileScope.require(context, owner, realm);
            // The sealed bytes are written and synced to the temp file before being moved over the
            // target, so the target is only replaced by fully written content.
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(sealed);
                stream.getFD().sync();
            }
            ProfileScope.require(context, owner, realm);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The content hash and memory copy are recorded only after the move succeeds.
            lastWrites.put(key, content);
            remember(file, sealed);
            bytesSinceTrim += sealed.length;
            long now = SystemClock.elapsedRealtime();
            if (lastTrim == 0 || now - lastTrim >= TRIM_INTERVAL_MS || bytesSinceTrim >= TRIM_WRITE_BYTES) {
                // dir's grandparent is the shared encrypted-chat directory, so trimming covers
                // every profile, not just the current one.
                trim(new File(dir.getParentFile().getParent()));
                lastTrim = now;
                bytesSinceTrim = 0;
            }
        } catch (Exception ignored) { }
        finally { if (plain != null) Arrays.fill(plain, (byte)0); }
    }
    /**
     * For the realm derived from a fixed server address, deletes a directory named by the hash of
     * the owner alone, which differs from the realm-and-owner layout used elsewhere.
     */
    static synchronized void clearLegacy(Context context) throws Exception {
        if (ProfileScope.realm(context).equals(ProfileScope.server("https://server.example/link"))) {
            delete(new File(new File(context.getCacheDir(), "encrypted-chat"), hash(owner(context))));
        }
    }

    static synchronized void clearLocationTrack(Context context) {
        try {
            File dir = dir(context, "location-track");
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File file : files)
                if (file.isFile() && file.getCanonicalFile().getParentFile()
                        .equals(dir.getCanonicalFile())) {
                    lastWrites.remove(file.getAbsolutePath());
                    file.delete();
                }
        } catch (Exception ignored) { }
    }

    /**
     * round_video shares the video category, and any unknown type falls back to file.
     */
    static String mediaCategory(String type) {
        if ("voice".equals(type)) return "voice";
        if ("image".equals(type)) return "image";
        if ("video".equals(type) || "round_video".equals(type)) return "video";
        return "file";
    }

    /** Loads an encrypted attachment, from the cache when possible, while the profile stays open. */
    static JSONObject media(Context context, String path, String type) throws Exception {
        // Owner, realm, token and store are captured once so each check compares against the state
        // from the start of the call.
        String owner = owner(context), realm = ProfileScope.realm(context);
        String token = Api.prefs(context).getString("token", "");
        E2eeStore store = E2eeStore.open(context);
        String id = path.substring(path.lastIndexOf('/') + 1);
        // Throws when the profile, store or token changed or the message is gone; passes without
        // checks when no store is open. It runs around every cache and network step so a result is
        // not returned across a profile switch.
        DeviceRosterClient.Active active = () -> {
            if (store == null) return;
            ProfileScope.require(context, owner, realm);
            if (!E2eeStore.current(context, store) || !token.equals(Api.prefs(context)
                    .getString("token", ""))) throw new SecurityException("Профиль вложения закрыт");
            store.requireMessagePresent(id);
        };
        active.check();
        String category = mediaCategory(type);
        JSONObject cached = get(context, category, path);
        active.check();
        if (cached != null) return cached;
        // On a cache miss the server copy is fetched; a response without a positive crypto_version
        // is rejected and never cached.
        JSONObject data = Api.call(context, "GET", path, null);
        active.check();
        if (data.optInt("crypto_version") <= 0)
            throw new SecurityException("Незащищённое вложение заблокировано");
        // put swallows its own errors, so a failed cache write does not fail the load.
        put(context, category, path, data);
        active.check();
        return data;
    }

    /** Removes the cached rows of the given threads and the cached thread list. */
    static synchronized void forget(Context context, JSONArray retired) {
        try {
            // A null array and rows without a thread_id are skipped; the whole memory is wiped
            // afterwards, not only the deleted paths.
            for (int i = 0; retired != null && i < retired.length(); i++) {
                JSONObject row = retired.optJSONObject(i);
                if (row == null) continue;
                String threadId = row.optString("thread_id");
                if (threadId.isEmpty()) continue;
                new File(dir(context, "dialogs"), hash("thread:" + threadId) + ".bin").delete();
            }
            new File(dir(context, "dialogs"), hash("list") + ".bin").delete();
            revision++;
            forgetMemory();
        } catch (Exception ignored) { }
    }
    /**
     * Stricter than forget: a missing thread_id or message_id throws, and the first file that
     * fails to delete aborts the rest. Each message yields eight media paths, two slot forms in
     * four categories; threads are deduplicated. Example: two messages in one thread give 16 media
     * files, one thread file and the list file, 18 in all.
     */
    static synchronized void forgetForProfile(Context context, JSONArray retired,
            String owner, String realm) throws Exception {
        ProfileScope.require(context, owner, realm);
        File root = new File(new File(context.getCacheDir(), "encrypted-chat"),
                hash(realm + "\n" + owner));
        List<File> files = new ArrayList<>();
        Set<String> threads = new HashSet<>();
        for (int i = 0; i < retired.length(); ++i) {
            JSONObject row = retired.getJSONObject(i);
            String threadId = row.getString("thread_id");
            String messageId = row.getString("message_id");
            threads.add(threadId);
            for (String category : new String[]{"voice", "image", "video", "file"}) {
                files.add(new File(new File(root, category),
                        hash("/chat-media/" + messageId) + ".bin"));
                files.add(new File(new File(root, category),
                        hash("/chat-voice/" + messageId) + ".bin"));
            }
        }
        for (String threadId : threads)
            files.add(new File(new File(root, "dialogs"), hash("thread:" + threadId) + ".bin"));
        files.add(new File(new File(root, "dialogs"), hash("list") + ".bin"));
        for (File file : files) {
            // The profile is checked before each deletion, so a switch partway through stops the
            // loop.
            ProfileScope.require(context, owner, realm);
            if (file.exists() && !file.delete())
                throw new IOException("Не удалось удалить локальную копию сообщения");
            lastWrites.remove(file.getAbsolutePath());
        }
        revision++;
        forgetMemory();
    }

    /** Returns total bytes and file count for one cache category. */
    static synchronized long[] measure(Context context, String category) {
        // Element 0 is total bytes and element 1 the file count; any error returns zeros.
        long[] result = {0, 0};
        try { collect(dir(context, category), null, result); } catch (Exception ignored) { }
        return result;
    }

    static synchronized void clearThread(Context context, String threadId) throws Exception {
        new File(dir(context, "dialogs"), hash("thread:" + threadId) + ".bin").delete();
        new File(dir(context, "dialogs"), hash("list") + ".bin").delete();
        revision++;
        forgetMemory();
    }

    /**
     * Each category directory is removed entirely; dir recreates it on next use.
     */
    static synchronized void clear(Context context, Set<String> categories) throws Exception {
        for (String category : categories) delete(dir(context, category));
        revision++;
        forgetMemory();
    }

    /**
     * Recurses through directories, adding each regular file's length to result[0] and one to
     * result[1].
     */
    private static void collect(File file, List<File> files, long[] result) {
        if (file.isFile()) {
            result[0] += file.length();
            result[1]++;
            if (files != null) files.add(file);
            return;
        }
        File[] children = file.listFiles();
        if (children == null) return;
        for (File child : children) collect(child, files, result);
    }
    /**
     * Files are visited oldest first; each is deleted while the running total exceeds MAX_BYTES,
     * or if it is older than MAX_AGE. Example: at 130 MiB, deleting a 3 MiB oldest file leaves 127
     * MiB, after which only expired files go. A failed delete leaves the total unchanged, so the
     * next file is tried. Directories are kept.
     */
    private static void trim(File root) {
        List<File> files = new ArrayList<>();
        long[] stats = {0, 0};
        collect(root, files, stats);
        files.sort(Comparator.comparingLong(File::lastModified));
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (stats[0] > MAX_BYTES || now - file.lastModified() > MAX_AGE) {
                long length = file.length();
                if (file.delete()) stats[0] -= length;
            }
        }
    }
    /**
     * Depth-first, so children go before their directory; any failure throws.
     */
    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        if (file.exists() && !file.delete()) throw new IOException("Не удалось очистить кэш");
    }
}
