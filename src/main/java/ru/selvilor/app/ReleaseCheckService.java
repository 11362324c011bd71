/*
 * Runs ReleaseNotifications.check on its own thread for each job, then reports the result on the
 * main thread and asks for a retry when the check did not complete.
 */
package ru.selvilor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Job that runs release checks on a background thread. */
public final class ReleaseCheckService extends JobService {
    private final Set<JobParameters> stopped = ConcurrentHashMap.newKeySet();

    @Override public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> {
            boolean completed = ReleaseNotifications.check(this);
            new Handler(Looper.getMainLooper()).post(() -> {
                // A job the system already stopped is not finished again, and removing its entry
                // also keeps the set from growing.
                if (stopped.remove(parameters)) return;
                jobFinished(parameters, !completed);
            });
        }, "Mayak-ReleaseCheck").start();
        // Returning true tells the scheduler that work continues after this method returns.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopped.add(parameters);
        // Recording the stop lets the worker skip jobFinished; returning true asks the system to
        // reschedule.
        return true;
    }
}
