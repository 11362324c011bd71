/*
 * A JobService that calls MapRegionPacks.complete on a background thread. schedule enqueues job
 * 8463 only when it is not already pending. DownloadReceiver schedules it when a finished download
 * id matches any pack's pending download.
 */
package ru.selvilor.app;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class MapPackInstallService extends JobService {
    static void schedule(Context context) {
        try {
            // Runs after at least 1 ms and by a 5 s deadline. Scheduler RuntimeExceptions are
            // ignored, so scheduling can silently fail.
            if (context.getSystemService(JobScheduler.class).getPendingJob(8463) == null)
                context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(8463,
                        new ComponentName(context, MapPackInstallService.class))
                        .setMinimumLatency(1).setOverrideDeadline(5_000).build());
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true keeps the job open while the thread works. finally always reports
        // completion without a retry, even after an error.
        new Thread(() -> {
            try {
                MapRegionPacks.complete(getApplicationContext());
            } catch (Exception ignored) {
            } finally {
                jobFinished(params, false);
            }
        }, "MayakMapInstall").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the scheduler to reschedule a job stopped early.
        return true;
    }

    public static final class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long download = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            for (String id : MapRegionPacks.IDS)
                if (MapRegionPacks.pending(context, id) == download) {
                    schedule(context);
                    return;
                }
        }
    }
}
