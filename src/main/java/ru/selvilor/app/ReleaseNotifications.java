/*
 * Schedules release checks through JobScheduler and decides in check() whether to post, update or
 * remove the release notice. Both schedule() and signal() target ReleaseCheckService, which calls
 * check() and asks for a retry when it returns false. check() passes a chain of gates in order: an
 * active call, conference or alarm; no update; a required update still downloading automatically;
 * the app in the foreground; a deferral stored by defer(); and a once-a-day repeat limit. Only
 * after all the gates does it post the notice and record what was shown.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Checks for new releases and shows the update notification. */
public final class ReleaseNotifications {
    /**
     * Required and optional releases use separate channels so each can have its own importance.
     */
    private static final String CHANNEL = "app_releases_quiet_v1";
    private static final String OPTIONAL_CHANNEL = "app_releases_optional_v1";
    /**
     * One id serves as both notification id and PendingIntent request code, so notify, cancel and
     * defer all act on the same notice.
     */
    private static final int NOTICE = 8422;

    private ReleaseNotifications() {}

    /** Schedules a persisted periodic check every 15 minutes that requires network. */
    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // Returns early when the periodic job is already pending, so repeated calls do not
            // reset its schedule.
            if (scheduler.getPendingJob(8420) != null) return;
            scheduler.schedule(new JobInfo.Builder(8420,
                    new ComponentName(context, ReleaseCheckService.class))
                    .setPeriodic(15 * 60_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) {
        }
    }

    /** Schedules a one-off check as soon as a network is available. */
    public static void signal(Context context) {
        try {
            // Uses its own job id so a one-off run never replaces the periodic job; scheduling
            // again with this id replaces any earlier one-off request.
            context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(8421,
                    new ComponentName(context, ReleaseCheckService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(0)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (RuntimeException ignored) {
        }
    }

    /** Returns false to retry later while a call, conference or alarm is active, or on error. */
    static boolean check(Context context) {
        // The class-level lock serialises the periodic and one-off runs, so two runs cannot both
        // pass the repeat check and notify twice.
        synchronized (ReleaseNotifications.class) {
        try {
            // Returning false makes the job retry later instead of notifying during a call,
            // conference or alarm.
            if (ConferenceSessionService.current() != null
                    || !CallSessionService.callId().isEmpty()
                    || !Api.prefs(context).getString("alarm", "").isEmpty()) return false;
            UpdateManager.UpdateInfo update = UpdateManager.readRelease(context);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (!update.available) {
                manager.cancel(NOTICE);
                return true;
            }
            UpdateDownload.automatic(context, update);
            boolean fileReady = UpdateDownload.artifactReady(context, update);
            boolean persistentlyReady = UpdateDownload.state(context, update).complete();
            if (update.required && UpdatePreferences.automatic(context)
                    && !fileReady && !persistentlyReady) {
                // A required update is still being downloaded automatically: no notification yet.
                manager.cancel(NOTICE);
                return true;
            }
            if (MayakApplication.foreground() != null) {
                // The app is in the foreground, so no notification is shown.
                manager.cancel(NOTICE);
                return true;
            }
            long now = System.currentTimeMillis();
            // Optional releases stay quiet until the deferral time stored by defer() for this
            // version code; required releases ignore the deferral.
            if (!update.required
                    && now < Api.prefs(context).getLong("update_prompt_deferred_" + update.code, 0)) {
                return true;
            }
            // Notify at most once a day for the same release unless its readiness changed.
            long previous = Api.prefs(context).getLong("release_notified_at", 0);
            boolean readinessChanged = Api.prefs(context).getBoolean("release_notified_ready", false) != fileReady;
            // Skips when this code was already notified, the last notice is under 24 hours old and
            // readiness is unchanged. For example, after a notice at 10:00 with the file not
            // ready, a run at 15:00 that is still not ready is skipped, but a run that finds the
            // file ready notifies again. If the clock moved behind the stored time, now >=
            // previous fails and the notice is posted.
            if (update.code <= Api.prefs(context).getInt("release_notified_code", 0)
                    && now >= previous && now - previous < 86_400_000L
                    && !readinessChanged) return true;
            String channelId = update.required ? CHANNEL : OPTIONAL_CHANNEL;
            NotificationChannel channel = new NotificationChannel(channelId, update.required
                    ? "Важные обновления · без звука" : "Необязательные обновления · без звука",
                    update.required ? NotificationManager.IMPORTANCE_HIGH
                            : NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            // The channel is created on every notifying run, so it exists before its importance is
            // read below.
            manager.createNotificationChannel(channel);
            // An app or channel the user has silenced counts as done, so the job does not retry.
            if (!manager.areNotificationsEnabled()
                    || manager.getNotificationChannel(channelId).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) return true;
            String notes = update.notes.replaceAll("\\s+", " ").trim();
            // For example, 400 characters become the first 317 plus an ellipsis, 318 in all.
            if (notes.length() > 320) notes = notes.substring(0, 317) + "…";
            // The activity receives the untrimmed notes and the readiness flag.
            Intent details = new Intent(context, UpdateActivity.class)
                    .putExtra("url", update.url).putExtra("sha", update.sha)
                    .putExtra("version", update.version).putExtra("code", update.code)
                    .putExtra("notes", update.notes).putExtra("required", update.required)
                    .putExtra("install_when_ready", fileReady);
            // FLAG_UPDATE_CURRENT replaces the extras of the existing intent for this request
            // code, so tapping an older notice opens the latest release.
            PendingIntent stableIntent = PendingIntent.getActivity(context, NOTICE, details,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done);
            String title = fileReady
                    ? "Готово к установке · Маяк Связь " + update.version
                    : update.required ? "ОБЯЗАТЕЛЬНО: обновите Маяк Связь до " + update.version
                    : "Обновите Маяк Связь до " + update.version;
            // Required releases stay ongoing and are not dismissed on tap, while optional ones
            // auto-cancel. Setting defaults to 0 together with the silent channel keeps the notice
            // soundless.
            manager.notify(NOTICE, builder
                    .setContentTitle(title)
                    .setContentText(notes)
                    .setStyle(new Notification.BigTextStyle().bigText(notes))
                    .setContentIntent(stableIntent)
                    .setAutoCancel(!update.required)
                    .setOngoing(update.required)
                    .setOnlyAlertOnce(true)
                    .setDefaults(0)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build());
            // Recorded only after posting, which feeds the repeat check above; any stored check
            // error is cleared.
            Api.prefs(context).edit().putBoolean("release_notified_ready", fileReady)
                    .putInt("release_notified_code", update.code)
                    .putLong("release_notified_at", now).remove("release_check_error").apply();
            return true;
        } catch (Exception error) {
            // Remember the failure so it can be shown later.
            Api.prefs(context).edit()
                    .putString("release_check_error",
                            "Не удалось проверить новую версию").apply();
            // Returning false makes ReleaseCheckService request a retry.
            return false;
        }
        }
    }

    /** Defers the update prompt until the given time and hides the notification. */
    static void defer(Context context, int code, long until) {
        // Keyed by version code, so deferring one release does not hide a newer one.
        Api.prefs(context).edit().putLong("update_prompt_deferred_" + code, until).apply();
        try {
            context.getSystemService(NotificationManager.class).cancel(NOTICE);
        } catch (RuntimeException ignored) {
        }
    }
}
