/*
 * Fetches the release manifest on a private single-thread executor, turns it into an UpdateInfo
 * and posts the result back to the main thread. check uses stored deferral times to choose between
 * opening UpdateActivity, showing a toast or doing nothing. checkOnLaunch throttles check, and
 * snoozeRequired writes the deferral that required releases honour. loadHistory uses the same
 * executor and delivery path for the version history document.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/** Reads the release manifest `<server>/version.json` (the one DeltaUpdate reads) and opens UpdateActivity. */
final class UpdateManager {
    /**
     * There is one worker thread, so manifest and history reads run one at a time, in the order
     * they were submitted.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    static final class UpdateInfo {
        final boolean available, required;
        final int code;
        final String version, notes, url, sha;

        UpdateInfo(boolean available, boolean required, int code, String version, String notes, String url, String sha) {
            this.available = available; this.required = required; this.code = code;
            this.version = version; this.notes = notes; this.url = url; this.sha = sha;
        }
    }

    private UpdateManager() {}

    /** Blocking; call off the main thread. A newer code must come with a valid APK link. */
    static UpdateInfo readRelease(Context context) throws Exception {
        // The millisecond timestamp gives each request a distinct URL.
        JSONObject manifest = DeltaUpdate.readJson(Api.base(context) + "/version.json?t=" + System.currentTimeMillis());
        JSONObject link = manifest.optJSONObject("link");
        int code = manifest.optInt("version_code");
        String url = link == null ? "" : link.optString("url"), sha = link == null ? "" : link.optString("sha256");
        // A missing version_code reads as 0 and is not available. For example, 117 is available
        // and 116 is not. Only an available release has its url and sha checked, so validate's
        // exceptions reach the caller.
        boolean available = code > 116;
        if (available) UpdateDownload.validate(url, sha, code);
        // required is forced to false when nothing newer exists.
        return new UpdateInfo(available, available && manifest.optBoolean("required"), code,
                manifest.optString("version_name"), manifest.optString("notes"), url, sha);
    }

    /** At most one lookup per 15 minutes; the prompt honours the deferrals set on UpdateActivity. */
    static void checkOnLaunch(Activity activity) {
        long now = System.currentTimeMillis(), last = Api.prefs(activity).getLong("update_launch_checked_at", 0);
        // With last = t, a launch at t + 14 min returns here and one at t + 15 min checks. If the
        // clock moved back so that now is before last, the check runs anyway.
        if (now >= last && now - last < 15 * 60_000L) return;
        // The time is stored before the lookup, so a failed lookup still uses up the 15-minute
        // window.
        Api.prefs(activity).edit().putLong("update_launch_checked_at", now).apply();
        check(activity, false);
    }

    /** manual shows progress and the outcome and ignores deferrals. */
    static void check(Activity activity, boolean manual) {
        if (manual) Toast.makeText(activity, "Проверяем обновления…", Toast.LENGTH_SHORT).show();
        Context app = activity.getApplicationContext();
        read(activity, (update, error) -> {
            // Automatic checks stay silent on failure and when nothing newer exists.
            if (error != null) {
                if (manual) Toast.makeText(activity, "Не удалось проверить обновление", Toast.LENGTH_LONG).show();
                return;
            }
            if (!update.available) {
                if (manual) Toast.makeText(activity, "Установлена последняя версия 0.2.3", Toast.LENGTH_LONG).show();
                return;
            }
            long now = System.currentTimeMillis();
            // Only optional releases honour the 2 h deferral; a required one comes back after its shorter snooze.
            if (!manual && now < (update.required ? Api.prefs(app).getLong("update_required_snooze_until", 0)
                    : Api.prefs(app).getLong("update_prompt_deferred_" + update.code, 0))) return;
            UpdateActivity.launch(activity, update);
        });
    }

    /** The callback runs on the main thread, while the activity is alive. */
    static void checkStartup(Activity activity, BiConsumer<UpdateInfo, Exception> callback) {
        read(activity, callback);
    }

    static void snoozeRequired(Context context) {
        // Stores now + 30 minutes. check compares this value with the current time only for
        // required releases.
        Api.prefs(context).edit().putLong("update_required_snooze_until", System.currentTimeMillis() + 30 * 60_000L).apply();
    }

    /** `<server>/version-history.json`: {releases:[{version, date, title, changes[]}]}. */
    static void loadHistory(Activity activity, BiConsumer<JSONObject, Exception> callback) {
        Context app = activity.getApplicationContext();
        io.execute(() -> {
            JSONObject document = null;
            Exception failure = null;
            try { document = DeltaUpdate.readJson(Api.base(app) + "/version-history.json?t=" + System.currentTimeMillis()); }
            catch (Exception error) { failure = new IOException("Сервер не отдал историю версий", error); }
            deliver(activity, callback, document, failure);
        });
    }

    private static void read(Activity activity, BiConsumer<UpdateInfo, Exception> callback) {
        Context app = activity.getApplicationContext();
        io.execute(() -> {
            UpdateInfo update = null;
            Exception failure = null;
            try { update = readRelease(app); } catch (Exception error) { failure = error; }
            deliver(activity, callback, update, failure);
        });
    }

    private static <T> void deliver(Activity activity, BiConsumer<T, Exception> callback, T value, Exception error) {
        // The result is posted through a new Handler on the main looper. If the activity is
        // finishing or destroyed by the time it runs, the callback is dropped and never called.
        new Handler(Looper.getMainLooper()).post(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) callback.accept(value, error); });
    }
}
