/*
 * Runs group history preparation as a scheduled job. onStartJob gives GroupHistoryWorker.job a
 * stop check and a completion callback, then returns true to keep the job open. The callback runs
 * on the main thread and finishes only the job that is still current and not stopped. It schedules
 * another run when tasks remain.
 */
package ru.selvilor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GroupHistoryRetryService extends JobService {
    private JobParameters current;
    private AtomicBoolean stopped;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        AtomicBoolean requestStopped = new AtomicBoolean();
        stopped = requestStopped;
        GroupHistoryWorker.job(this, () -> {
            if (requestStopped.get()) throw new IOException(
                    "Фоновая подготовка остановлена системой");
        }, (result, error) -> new Handler(Looper.getMainLooper()).post(() -> {
            // A late result for a stopped or replaced job is ignored; onStopJob already cleared
            // it.
            if (current != parameters || requestStopped.get()) return;
            current = null;
            jobFinished(parameters, false);
            if (result != null && result.optInt("remaining") > 0) {
                GroupHistoryWorker.schedule(this, result.optLong("delay_ms", 30000L));
            }
        }));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (current == parameters) {
            if (stopped != null) stopped.set(true);
            current = null;
        }
        return true;
    }
}
