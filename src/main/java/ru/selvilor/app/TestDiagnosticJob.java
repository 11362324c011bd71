package ru.selvilor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Job TestTelemetry.JOB: sends the pending diagnostic batch or the deletion request. */
public final class TestDiagnosticJob extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        TestTelemetry.job(getApplicationContext(), () -> jobFinished(parameters, false));
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        // The batch stays queued with its batch_id, so a rerun resends it safely.
        return true;
    }
}
