/*
 * Pulls pages of deletion events from /chats/deletions, starting at a cursor kept in shared
 * preferences. Each page's message ids are removed from E2eeStore and EncryptedChatCache, and the
 * next cursor is committed before the following request. Static synchronized entry points keep
 * sync and reset from running at the same time within the process, and lastOwner and
 * lastSyncElapsed skip repeated non-forced calls. Between steps, an active check aborts with
 * SecurityException once the profile, token or store captured at the start is no longer current.
 */
package ru.selvilor.app;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies deletion events returned by the server and advances the persisted cursor.
 */
final class ChatDeletionSync {
    // Minimum interval between non-forced syncs for the same owner.
    private static final long MIN_FOREGROUND_INTERVAL_MS = 15_000L;
    /**
     * Holds the profile cache key and token of the last completed sync; an empty value means no
     * sync is recorded.
     */
    private static String lastOwner = "";
    /**
     * elapsedRealtime is monotonic, so changing the wall clock does not affect the throttle.
     */
    private static long lastSyncElapsed;

    private ChatDeletionSync() {}

    static synchronized void sync(Context c) throws Exception { sync(c, false); }

    static synchronized void sync(Context c, boolean force) throws Exception {
        String userId = Api.prefs(c).getString("user_id", "");
        if (userId.isEmpty()) return;
        String realm = ProfileScope.realm(c);
        String token = Api.prefs(c).getString("token", "");
        // Including the token means a new login bypasses the throttle.
        String owner = ProfileScope.cacheKey(c, userId) + "\n" + token;
        E2eeStore store = E2eeStore.open(c);
        // Compares the realm, token and store captured here against their current values, and
        // throws if any has changed.
        DeviceRosterClient.Active active = () -> { ProfileScope.require(c, userId, realm); if (!token.equals(Api.prefs(c).getString("token", "")) || !E2eeStore.current(c, store)) throw new SecurityException("Профиль синхронизации истории закрыт"); };
        active.check();
        long now = SystemClock.elapsedRealtime();
        // For example, with the last sync at 100000 ms and now at 110000 ms, 10000 < 15000, so the
        // call returns; force always proceeds.
        if (!force && owner.equals(lastOwner) && now - lastSyncElapsed < MIN_FOREGROUND_INTERVAL_MS) return;
        String key = cursorKey(c, userId, realm);
        long after = Api.prefs(c).getLong(key, 0L);
        // At most 100 pages are handled per call. Cursors committed for earlier pages stay saved,
        // so the next call resumes after them before the final IOException.
        for (int page = 0; page < 100; page++) {
            active.check();
            JSONObject response = Api.call(c, "GET", "/chats/deletions?after=" + after, null);
            active.check();
            JSONObject p = DeletionPage.check(response, after);
            JSONArray deletions = p.optJSONArray("deletions");
            // An empty page means the sync is complete and is recorded for the throttle.
            if (deletions == null || deletions.length() == 0) { lastOwner = owner; lastSyncElapsed = now; return; }
            // Both stores are updated while E2eeManager.LOCK is held, keeping them consistent with
            // other code that holds the lock.
            synchronized (E2eeManager.LOCK) {
                active.check();
                store.forgetMessages(deletions);
                active.check();
                EncryptedChatCache.forgetForProfile(c, deletions, userId, realm);
                active.check();
            }
            // getLong throws if next_event_id is missing, so the loop never reuses a stale cursor.
            after = p.getLong("next_event_id");
            active.check();
            // Persist the cursor synchronously before moving on.
            if (!Api.prefs(c).edit().putLong(key, after).commit()) throw new IOException("Не удалось сохранить указатель удаления истории");
            active.check(); if (!p.optBoolean("has_more")) { lastOwner = owner; lastSyncElapsed = now; return; }
        }
        throw new IOException("История удаления ещё синхронизируется. Повторите запрос");
    }

    /**
     * Hashes realm and user with SHA-256 so that each profile has its own cursor. The key is the
     * 18-character prefix plus 64 hex characters, 82 in total.
     */
    static String cursorKey(Context c, String userId, String realm) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((realm + "\n" + userId).getBytes(StandardCharsets.UTF_8));
        // Each byte is masked to 0..255 and written as two lowercase hex digits; Locale.ROOT keeps
        // the digits ASCII.
        StringBuilder h = new StringBuilder(); for (byte b : d) h.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return "chat_deletions_v2_" + h;
    }

    // Older sync using an unscoped per-user cursor; unused.
    private static void legacySync(Context c, boolean force) throws Exception {
        String userId = Api.prefs(c).getString("user_id", "");
        if (userId.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        if (!force && userId.equals(lastOwner) && now - lastSyncElapsed < MIN_FOREGROUND_INTERVAL_MS) return;
        // The cursor key depends only on the user id, there are no active checks, the cursor is
        // saved with apply, a missing next_event_id keeps the old cursor, and running past 100
        // pages returns without an error.
        String key = "chat_deletions_" + userId;
        long after = Api.prefs(c).getLong(key, 0L);
        for (int page = 0; page < 100; page++) {
            JSONObject response = Api.call(c, "GET", "/chats/deletions?after=" + after, null);
            JSONArray deletions = response.optJSONArray("deletions");
            if (deletions == null || deletions.length() == 0) { lastOwner = userId; lastSyncElapsed = now; return; }
            E2eeStore.open(c).forgetMessages(deletions);
            EncryptedChatCache.forget(c, deletions);
            after = response.optLong("next_event_id", after);
            Api.prefs(c).edit().putLong(key, after).apply();
            if (!response.optBoolean("has_more")) { lastOwner = userId; lastSyncElapsed = now; return; }
        }
    }

    /** Clears the stored cursor and the in-process throttle. */
    static synchronized void resetAfterImport(Context c) {
        // The key is built from the current user id and realm, so it matches the one sync would
        // read.
        String userId = Api.prefs(c).getString("user_id", "");
        try { Api.prefs(c).edit().remove(cursorKey(c, userId, ProfileScope.realm(c))).apply(); }
        catch (Exception e) { throw new IllegalStateException("Не удалось сбросить синхронизацию истории"); }
        // Clearing the throttle lets the next non-forced sync run at once from cursor 0.
        lastSyncElapsed = 0; lastOwner = "";
    }
}
