/*
 * Runs an incoming-delivery sync on a worker thread, then asks JobScheduler to reschedule while
 * the stored sync time is still earlier than the last delivery event time.
 */
package ru.selvilor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DeliveryRetryService extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> {
            IncomingDelivery.receive(this, "sync");
            IncomingDelivery.awaitSync();
            jobFinished(parameters, Api.prefs(this).getLong("delivery_sync_at", 0)
                    < Api.prefs(this).getLong("delivery_event_at", 0));
        }, "Mayak-DeliveryRetry").start();
        // Returning true keeps the job open until the thread calls jobFinished.
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
