/*
 * A job entry point that flushes the chat outbox on its own thread, then tells the scheduler
 * whether to run again. An exception leaves backlog true, so the job reschedules.
 */
package ru.selvilor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class OutgoingRetryService extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> {
            boolean backlog = true;
            try {
                SecureTransport.flushChatOutbox(OutgoingRetryService.this);
                backlog = SecureTransport.hasPendingChat(OutgoingRetryService.this);
            } catch (Exception ignored) {}
            // Reschedule while chat messages are still pending.
            jobFinished(parameters, backlog);
        }, "Mayak-OutboxRetry").start();
        // Returning true keeps the job open until the thread calls jobFinished.
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
