/*
 * Runs an update APK download through the system DownloadManager and tracks it in two private
 * preference files. One file holds the manifest fields and job ID of the current download. The
 * other marks which code and SHA-256 have a staged APK ready. begin validates the manifest and
 * checks the current state, then cancels any older job and removes superseded files before
 * enqueueing; it saves the manifest before the job ID, so the receiver can match a completion
 * broadcast against the stored ID. state reads progress back by ID, and when no ID is saved it
 * searches the jobs by URL and destination file. cancel and cleanup remove the job, its file and
 * the records.
 */
package ru.selvilor.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import ru.selvilor.app.UpdateManager.UpdateInfo;

final class UpdateDownload {

    /**
     * Snapshot of one DownloadManager row; status 0 with all zeros means no matching job, so
     * neither active() nor complete() is true for it.
     */
    static final class State {
        final int status;
        final int reason;
        final long done;
        final long total;

        State(int status, int reason, long done, long total) {
            this.status = status;
            this.reason = reason;
            this.done = done;
            this.total = total;
        }

        boolean active() {
            return status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        }

        boolean complete() {
            return status == DownloadManager.STATUS_SUCCESSFUL;
        }
    }

    /**
     * Reacts only to completion broadcasts for the job ID that begin saved; the default extra -2
     * differs from the default stored -1, so a broadcast without an ID never matches an empty
     * record.
     */
    public static final class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2L)
                    == prefs(context).getLong("id", -1L)) {
                ReleaseNotifications.signal(context);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("update_download", Context.MODE_PRIVATE);
    }

    private static SharedPreferences readyPrefs(Context context) {
        return context.getSharedPreferences("update_ready", Context.MODE_PRIVATE);
    }

    /**
     * Path in the app cache directory for a version code, e.g. code 120 gives
     * mayak-update-120.apk; unlike file() it has no hash part.
     */
    static File stagedApk(Context context, int version) {
        return new File(context.getCacheDir(), "mayak-update-" + version + ".apk");
    }

    /**
     * True only when the ready record names this exact code and hash (hash compared ignoring case)
     * and the staged file still exists, so a deleted cache file makes it false even after
     * markArtifactReady.
     */
    static boolean artifactReady(Context context, UpdateManager.UpdateInfo update) {
        SharedPreferences ready = readyPrefs(context);
        return ready.getInt("code", 0) == update.code
                && update.sha.equalsIgnoreCase(ready.getString("sha", ""))
                && stagedApk(context, update.code).isFile();
    }

    static void markArtifactReady(Context context, UpdateManager.UpdateInfo update) {
        // commit writes synchronously, so the record is stored before the caller continues.
        readyPrefs(context).edit().putInt("code", update.code).putString("sha", update.sha).commit();
    }

    static void clearArtifactReady(Context context, UpdateInfo update) {
        SharedPreferences ready = readyPrefs(context);
        // Clears the ready record only when it belongs to this update's code, leaving a record for
        // any other version untouched.
        if (ready.getInt("code", 0) == update.code) ready.edit().clear().commit();
    }

    private static DownloadManager manager(Context context) throws IOException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A null service becomes a checked exception, so callers handle it on their existing
        // IOException paths.
        if (manager == null) throw new IOException("Включите системный Диспетчер загрузок Android");
        return manager;
    }

    /** Принимает только более новую версию по HTTPS с хоста API, с SHA-256 и путём к .apk. */
    static void validate(String url, String sha, int code) throws IOException {
        // A null URL parses as an empty Uri, whose null scheme then fails the https check instead
        // of throwing.
        Uri uri = Uri.parse(url == null ? "" : url);
        Uri api = Uri.parse("https://updates.example/link");
        // Every condition must hold: code above 116, a 64-digit hex hash in either case, https
        // scheme, the same host as the reference URI, no user info, port unset or 443, and a path
        // ending in .apk; e.g. a URL with port 8443 is rejected.
        if (code <= 116 || sha == null || !sha.matches("(?i)[0-9a-f]{64}")
                || !"https".equals(uri.getScheme()) || uri.getHost() == null
                || !uri.getHost().equalsIgnoreCase(api.getHost()) || uri.getUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getPath() == null || !uri.getPath().endsWith(".apk"))
            throw new IOException("Неверный манифест обновления");
    }

    /**
     * Compares code, exact URL and hash (ignoring case) with the saved record, so a record made
     * for a different manifest counts as no download.
     */
    private static boolean matches(Context context, UpdateInfo update) {
        SharedPreferences saved = prefs(context);
        return saved.getInt("code", 0) == update.code
                && update.url.equals(saved.getString("url", ""))
                && update.sha.equalsIgnoreCase(saved.getString("sha", ""));
    }

    /** Если ID загрузки не сохранён, ищем её в DownloadManager по URL и целевому файлу. */
    private static long jobId(Context context, UpdateInfo update) {
        // A saved ID is returned without checking that the job still exists; state then finds no
        // row and reports the zero state.
        long saved = prefs(context).getLong("id", -1);
        if (saved >= 0) return saved;
        try {
            // Scans every job, matching first the remote URL and then a local URI equal to the
            // expected destination file; the first match is saved, so later calls skip the scan.
            try (Cursor cursor = manager(context).query(new DownloadManager.Query())) {
                while (cursor != null && cursor.moveToNext()) {
                    if (!update.url.equals(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))))
                        continue;
                    String local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    if (local != null && Uri.fromFile(file(context, update)).equals(Uri.parse(local))) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                        prefs(context).edit().putLong("id", id).commit();
                        return id;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any failure, including a missing service or column, ends here as -1, meaning no job.
        return -1;
    }

    static State state(Context context, UpdateInfo update) {
        // Zero state when the saved record is for another manifest, so a new update never reuses
        // another version's job.
        if (!matches(context, update)) return new State(0, 0, 0, 0);
        long id = jobId(context, update);
        if (id < 0) return new State(0, 0, 0, 0);
        try (Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Success is reported only while the destination file exists and is non-empty;
                // otherwise the zero state lets begin download again.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    File file = file(context, update);
                    if (!file.isFile() || file.length() <= 0) return new State(0, 0, 0, 0);
                }
                return new State(status,
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
            }
        } catch (Exception ignored) {
        }
        return new State(0, 0, 0, 0);
    }

    /**
     * Synchronized with the other mutating methods so concurrent callers cannot enqueue twice;
     * returns early while this manifest's job is pending, running, paused or finished with its
     * file.
     */
    static synchronized void begin(Context context, UpdateInfo update) throws Exception {
        validate(update.url, update.sha, update.code);
        State current = state(context, update);
        if (current.active() || current.complete()) return;
        // Removes whatever job and record are saved, including a failed attempt at this same
        // manifest, so the new record starts empty.
        cancel(context);
        File file = file(context, update);
        // Keeps only this code-and-hash file name and deletes other files with the update name
        // pattern.
        purgeSuperseded(context, update);
        // A leftover file at the destination is deleted first; if that fails, the download is not
        // started.
        if (file.exists() && !file.delete())
            throw new IOException("Не удалось подготовить файл обновления");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.url))
                .setTitle("Маяк Связь · обновление " + update.version)
                .setDescription("Загружается в фоне. Установка — по нажатию в Маяке.")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, file.getName());
        // Wi-Fi-only limits the network types and also turns off the metered use that the request
        // allowed above.
        if (UpdatePreferences.wifiOnly(context)) request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI).setAllowedOverMetered(false);
        SharedPreferences saved = prefs(context);
        // Manifest fields are committed before enqueueing, so saved() and matches() see them as
        // soon as the job exists.
        if (!saved.edit().putInt("code", update.code).putString("version", update.version)
                .putString("url", update.url).putString("sha", update.sha)
                .putString("notes", update.notes).putBoolean("required", update.required)
                .commit()) throw new IOException("Не удалось сохранить обновление");
        long id;
        try {
            // Runtime errors from the service are rethrown as IOException with the original as
            // cause; the manifest record stays saved without an ID.
            id = manager(context).enqueue(request);
        } catch (RuntimeException error) {
            throw new IOException("Системная загрузка недоступна. Включите Диспетчер загрузок " +
                    "Android или скачайте APK через браузер.", error);
        }
        // If the ID cannot be stored, the job is removed, because the receiver matches completion
        // only against the stored ID.
        if (!saved.edit().putLong("id", id).commit()) {
            manager(context).remove(id);
            throw new IOException("Не удалось сохранить загрузку");
        }
    }

    /**
     * Starts a download unattended only for a required, available update, when the user allows
     * automatic downloads, no call is busy and the update screen is not in front.
     */
    static synchronized void automatic(Context context, UpdateInfo update) {
        if (!update.required || !UpdatePreferences.automatic(context) || !update.available
                || CallCoordinator.get(context).busy()
                || MayakApplication.foreground() instanceof UpdateActivity) return;
        try {
            State current = state(context, update);
            if (current.active() || current.complete()) return;
            // Throttles attempts per code: each try stores now plus 1800000 ms (30 minutes), so a
            // second call 10 minutes later for the same code returns early, while a new code is
            // not held back.
            long now = System.currentTimeMillis();
            SharedPreferences saved = Api.prefs(context);
            if (saved.getInt("update_auto_retry_code", 0) == update.code
                    && now < saved.getLong("update_auto_retry_at", 0)) return;
            saved.edit().putInt("update_auto_retry_code", update.code)
                    .putLong("update_auto_retry_at", now + 1800000L).apply();
            // Errors from begin are swallowed; the stamp written above still delays the next
            // attempt.
            begin(context, update);
        } catch (Exception ignored) {
        }
    }

    /** Снимает незавершённую загрузку, чтобы она перезапустилась с новыми правилами сети. */
    static synchronized void restrictNetwork(Context context) {
        UpdateInfo update = saved(context);
        if (update == null) return;
        // A completed file is kept because network rules no longer apply to it.
        if (!state(context, update).complete()) cancel(context);
    }

    /**
     * Validates first so the hash is known to have 64 characters before substring; the name joins
     * the code and a lower-cased 12-character hash prefix.
     */
    static File file(Context context, UpdateInfo update) throws IOException {
        validate(update.url, update.sha, update.code);
        // getExternalFilesDir returns null when shared storage is unavailable.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) throw new IOException("Память телефона недоступна");
        return new File(folder, "mayak-update-" + update.code + "-" +
                update.sha.substring(0, 12).toLowerCase(Locale.ROOT) + ".apk");
    }

    static UpdateInfo saved(Context context) {
        SharedPreferences value = prefs(context);
        int code = value.getInt("code", 0);
        // Returns null for an empty record or a code not above 116; the other fields are rebuilt
        // from the stored strings with empty defaults.
        if (code <= 116) return null;
        return new UpdateInfo(true, value.getBoolean("required", false), code,
                value.getString("version", ""), value.getString("notes", ""),
                value.getString("url", ""), value.getString("sha", ""));
    }

    /**
     * Works from the saved record alone, so it can remove a job, its file and both records without
     * being given a manifest.
     */
    static synchronized void cancel(Context context) {
        SharedPreferences saved = prefs(context);
        long id = saved.getLong("id", -1);
        int code = saved.getInt("code", 0);
        String sha = saved.getString("sha", "");
        if (code > 0) readyPrefs(context).edit().clear().commit();
        if (id >= 0) {
            try {
                manager(context).remove(id);
            } catch (Exception ignored) {
            }
        }
        // Builds the same file name as file() but skips validate, so a malformed stored hash only
        // skips the file deletion instead of throwing.
        if (code > 0 && sha != null && sha.matches("(?i)[0-9a-f]{64}")) {
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (folder != null) {
                File file = new File(folder, "mayak-update-" + code + "-" +
                        sha.substring(0, 12).toLowerCase(Locale.ROOT) + ".apk");
                if (file.isFile()) file.delete();
            }
        }
        // Clearing last drops the job ID, so the receiver ignores any later broadcast for the
        // removed job.
        saved.edit().clear().commit();
    }

    /** Удаляет файлы обновлений, кроме файла текущей версии. */
    static void purgeSuperseded(Context context, UpdateInfo update) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) return;
        String current = "mayak-update-" + update.code + "-" +
                update.sha.substring(0, 12).toLowerCase(Locale.ROOT) + ".apk";
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File candidate : files) {
            // Only names matching the update pattern are deleted, so other files in the same
            // folder are left in place.
            if (!candidate.isFile() || candidate.getName().equals(current)) continue;
            if (!candidate.getName().matches("mayak-update-[0-9]+-[0-9a-f]{12}\\.apk")) continue;
            candidate.delete();
        }
    }

    static synchronized void cancel(Context context, UpdateInfo update) {
        // Cancels only when the saved record is for this exact manifest.
        if (matches(context, update)) cancel(context);
    }

    /**
     * Drops a saved record whose code is not above 116 and deletes update files with such codes;
     * e.g. mayak-update-100-0123456789ab.apk splits on '-' with parts[2] equal to "100", so it is
     * deleted, and a code too long for int is skipped by the caught NumberFormatException.
     */
    static synchronized void cleanup(Context context) {
        SharedPreferences saved = prefs(context);
        if (saved.getInt("code", 0) <= 116) cancel(context);
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) return;
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File candidate : files) {
            if (!candidate.isFile()
                    || !candidate.getName().matches("mayak-update-[0-9]+-[0-9a-f]{12}\\.apk"))
                continue;
            String[] parts = candidate.getName().split("-");
            try {
                if (Integer.parseInt(parts[2]) <= 116) candidate.delete();
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private UpdateDownload() {
    }
}
