/*
 * Runs outgoing delivery on the single NETWORK thread. When work remains or a step fails, it falls
 * back to a persisted JobScheduler job for OutgoingRetryService. The flushing and again flags fold
 * any number of flush calls into one running loop.
 */
package ru.selvilor.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps outgoing work off the UI thread and coalesces repeated flush requests. */
final class OutgoingWork {
	static final ExecutorService MEDIA =
			Executors.newSingleThreadExecutor();
	static final ExecutorService TEXT =
			Executors.newSingleThreadExecutor();
	static final ExecutorService NETWORK =
			Executors.newSingleThreadExecutor();
	private static final AtomicBoolean flushing =
			new AtomicBoolean();
	private static final AtomicBoolean again =
			new AtomicBoolean();

	static void schedule(Context context) {
		try {
			final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
			// The fixed job id makes each call replace the pending job instead of adding another.
			// Scheduling failures are ignored.
			scheduler.schedule(new JobInfo.Builder(8432,
					new ComponentName(context, OutgoingRetryService.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setMinimumLatency(5_000L)
					.setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
					.setPersisted(true)
					.build());
		} catch (RuntimeException ignored) {}
	}

	/** Wakes the group history and dialog delivery workers, then flushes the signal control queue. */
	static void flush(Context appContext) {
		final Context context = appContext.getApplicationContext();
		GroupHistoryWorker.wake(context);
		// Setting again before the claim makes a loop that is already running pick up this request
		// on its next pass.
		again.set(true);
		if (!flushing.compareAndSet(false, true)) return;
		NETWORK.execute(() -> {
			try {
				while (again.getAndSet(false)) {
					try {
						DialogDelivery.wake(context);
					} catch (Exception delivery) {
						Log.e("MayakSendDebug", "worker scheduling type="
								+ delivery.getClass().getSimpleName() + " reason="
								+ delivery.getMessage(), delivery);
						schedule(context);
					}
					try {
						final JSONObject control = SignalControlClient.flush(context);
						// Control messages still queued, or any error, hand the rest of the work
						// to the scheduled job.
						if (control.optInt("remaining") > 0) schedule(context);
					} catch (Exception ignored) {
						schedule(context);
					}
				}
			} finally {
				flushing.set(false);
				// Covers a request that set again after the loop's last check but failed to claim
				// the flag before flushing was cleared.
				if (again.get()) flush(context);
			}
		});
	}

	private OutgoingWork() {}
}
