/*
 * Sweeps expired transient data on a timer: start schedules a self-reposting main-looper task that
 * calls runOnce every 10 seconds, and runOnce hands both sweeps to one shared worker thread. The
 * busy flag keeps at most one sweep queued or running, and a failure is written to the app
 * preferences instead of being thrown.
 */
package ru.selvilor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Periodic sweep of expired transient Signal data; failures are recorded in prefs. */
final class TransientCleanup {
    private static boolean started;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean busy = new AtomicBoolean();

    private TransientCleanup() {}

    static synchronized void start(Context context) {
        // Guarded by the class lock, so repeated calls never schedule a second timer loop.
        if (started) return;
        started = true;
        Context app = context.getApplicationContext();
        main.post(new Runnable() {
            @Override public void run() {
                runOnce(app);
                main.postDelayed(this, 10_000L);
            }
        });
    }

    static void runOnce(Context context) {
        if (!busy.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        io.execute(() -> {
            try {
                SignalTransient.sweep(app);
                // If the first sweep throws, this one is skipped for that tick.
                SignalControlClient.sweep(app);
            } catch (Exception ignored) {
                Api.prefs(app).edit()
                        .putString("crypto_cleanup_error",
                                "Не удалось очистить истёкшие служебные данные")
                        .apply();
            } finally {
                // Cleared in finally so a failing sweep does not block every later tick.
                busy.set(false);
            }
        });
    }
}
