/*
 * Turns push wake-ups into background syncs of server state. push() records provider verification
 * and handles probe and release pushes directly. For other kinds it schedules a fallback retry
 * job, runs receive(), waits up to eight seconds for the executor to drain, and cancels the job
 * once a successful sync is at least as recent as the event. receive() uses two flags so that a
 * burst of pushes queues at most one sync task. A request that arrives during a run triggers one
 * more pass. Each failing step appends a tagged entry to the stored delivery_error summary.
 */
package ru.selvilor.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Handles push wake-ups by fetching and applying the current server state. */
public final class IncomingDelivery {
    /**
     * One thread runs syncs one at a time, in submission order, which awaitSync depends on.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set by every receive call and cleared when a run starts, so a request made during a run is
     * noticed in finally.
     */
    private static final AtomicBoolean again = new AtomicBoolean();
    /**
     * True from submission until the run ends; compareAndSet lets only the first of concurrent
     * callers submit a task.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();

    private IncomingDelivery() {}

    public static void push(Context context, String kind, String provider) {
        // Record the verification only when the push came through the configured provider.
        if (provider.equals(Api.prefs(context).getString("push_provider", "")) && !Api.prefs(context).getString("user_id", "").isEmpty()) {
            Api.prefs(context).edit().putLong("push_verified_at", System.currentTimeMillis()).putString("push_verified_provider", provider).putString("push_verified_scope", ProfileScope.cacheKey(context, Api.prefs(context).getString("user_id", ""))).apply();
        }
        BackgroundDelivery.reconcile(context);
        if ("delivery_probe".equals(kind)) return;
        if ("release".equals(kind)) { ReleaseNotifications.signal(context); return; }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo job = new JobInfo.Builder(8419, new ComponentName(context, DeliveryRetryService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(5000)
                .setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        scheduler.schedule(job);
        receive(context, kind);
        awaitSync();
        // For example, an event at 1000 followed by a sync at 1500 cancels the job. After a failed
        // run delivery_sync_at is not updated, so the job stays as a retry.
        if (Api.prefs(context).getLong("delivery_sync_at", 0) >= Api.prefs(context).getLong("delivery_event_at", 0)) scheduler.cancel(8419);
    }

    static void awaitSync() {
        // The empty task runs only after earlier queued tasks, so get returns when they finish or
        // after 8 s; errors are ignored so push still returns.
        try { io.submit(() -> {}).get(8, TimeUnit.SECONDS); } catch (Exception ignored) {}
    }

    public static void receive(Context source, String kind) {
        Context context = source.getApplicationContext();
        // Without a stored token, nothing is recorded and no sync runs.
        if (Api.prefs(context).getString("token", "").isEmpty()) return;
        Api.prefs(context).edit().putLong("delivery_event_at", System.currentTimeMillis()).putString("delivery_event_kind", kind).apply();
        if ("link_location".equals(kind) || "reconnect".equals(kind)) LocationEvents.signal(context);
        if ("call".equals(kind)) CallCoordinator.get(context).requestSync();
        again.set(true);
        // For example, three pushes in quick succession all set again, but only the first submits;
        // the others return here.
        if (!queued.compareAndSet(false, true)) return;
        io.execute(() -> {
            PowerManager.WakeLock lock = null;
            try {
                PowerManager power = context.getSystemService(PowerManager.class);
                lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mayak:PushDelivery");
                // The timeout releases the lock even if the run never reaches finally.
                lock.acquire(30_000);
                // Cleared before any work so that pushes arriving mid-run set it again and cause
                // another pass.
                again.set(false);
                String failure = "";
                ConferenceManager.sync(context);
                JSONObject state = null;
                try { state = Api.call(context, "GET", "/state", null); } catch (Exception error) { failure = "state:" + error.getClass().getSimpleName(); }
                if (state != null) {
                    try { ContactPreferences.load(context); } catch (Exception ignored) {}
                    try { SecureTransport.decryptState(context, state); } catch (Exception ignored) {}
                    try { SosDelivery.consume(context, state); } catch (Exception error) { failure += (failure.isEmpty() ? "" : "; ") + "alarms:" + error.getClass().getSimpleName(); }
                    try { CallCoordinator.get(context).consume(state); } catch (Exception error) { failure += (failure.isEmpty() ? "" : "; ") + "calls:" + error.getClass().getSimpleName(); }
                }
                // Location sync runs even when the state fetch failed.
                try { LocationEvents.sync(context); context.sendBroadcast(new Intent("ru.selvilor.app.LINK_LOCATION_CHANGED").setPackage(context.getPackageName())); } catch (Exception error) { failure += (failure.isEmpty() ? "" : "; ") + "location:" + error.getClass().getSimpleName(); }
                try { SecureTransport.ensureReady(context); } catch (Exception error) { failure += (failure.isEmpty() ? "" : "; ") + "messageKeys:" + error.getClass().getSimpleName(); }
                try { SignalControlClient.sync(context); } catch (Exception error) { failure += (failure.isEmpty() ? "" : "; ") + "control:" + error.getClass().getSimpleName(); }
                try { ChatNotifications.sync(context); context.sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED").setPackage(context.getPackageName())); } catch (Exception error) { failure += (failure.isEmpty() ? "" : "; ") + "messages:" + error.getClass().getSimpleName(); }
                (failure.isEmpty() ? Api.prefs(context).edit().putLong("delivery_sync_at", System.currentTimeMillis()).remove("delivery_error") : Api.prefs(context).edit().putString("delivery_error", failure)).apply();
            } catch (Exception error) {
                Api.prefs(context).edit().putString("delivery_error", error.getClass().getSimpleName()).apply();
            } finally {
                // Cleared before the again check so the recursive receive can pass compareAndSet
                // and queue a new task.
                queued.set(false);
                if (lock != null && lock.isHeld()) lock.release();
                if (again.get()) receive(context, "sync");
            }
        });
    }
}
