/*
 * Watches for the device being picked up and runs a callback once. `start` builds the monitor and
 * registers either the one-shot pick-up trigger sensor or, failing that, an accelerometer listener
 * that feeds samples to `MessageAttentionPolicy.Pickup`. Both paths go through the shared `fire`
 * runnable: it records telemetry, calls `close` (which unregisters whichever listener is set and
 * logs the sample count), then runs the callback. The `closed` flag turns later events and
 * repeated `close` calls into no-ops.
 */
package ru.selvilor.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class PickupMonitor {
    // Pick-up gesture sensor type; the SDK constant for it is hidden.
    private static final int TYPE_PICK_UP_GESTURE = 25;

    private final Context context;
    private final SensorManager manager;
    /**
     * Base time for the elapsed values sent with the trigger and close telemetry.
     */
    private final long started = SystemClock.elapsedRealtime();
    private SensorEventListener motion;
    private TriggerEventListener trigger;
    private Sensor pickup;
    private boolean closed;
    /**
     * Counts every accelerometer event received, whether or not it has three values. Reported once
     * by `close`.
     */
    private int samples;

    private PickupMonitor(Context context) {
        this.context = context.getApplicationContext();
        manager = context.getSystemService(SensorManager.class);
    }

    static PickupMonitor start(Context context, Runnable callback) {
        PickupMonitor monitor = new PickupMonitor(context);
        monitor.listen(callback);
        return monitor;
    }

    private void listen(Runnable callback) {
        // With no sensor service nothing is registered, `closed` stays false, and the callback can
        // never run.
        if (manager == null) {
            TestTelemetry.record(context, "pickup.unavailable", 0);
            return;
        }
        // Checking `closed` first makes events that arrive after `close` do nothing. `close` runs
        // before the callback, so listeners are already released when it runs.
        Runnable fire = () -> {
            if (closed) return;
            TestTelemetry.record(context, "pickup.trigger",
                    SystemClock.elapsedRealtime() - started);
            close();
            callback.run();
        };
        try {
            pickup = manager.getDefaultSensor(TYPE_PICK_UP_GESTURE);
            // Only a one-shot sensor is used with `requestTriggerSensor`. Any other mode, a
            // refused request or a RuntimeException falls through to the accelerometer path.
            if (pickup != null &&
                    pickup.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT) {
                trigger = new TriggerEventListener() {
                    @Override public void onTrigger(TriggerEvent event) {
                        fire.run();
                    }
                };
                if (manager.requestTriggerSensor(trigger, pickup)) {
                    TestTelemetry.record(context, "pickup.hardware", 0);
                    return;
                }
            }
        } catch (RuntimeException ignored) {
        }
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            TestTelemetry.record(context, "pickup.unavailable", 0);
            return;
        }
        final MessageAttentionPolicy.Pickup detector =
                new MessageAttentionPolicy.Pickup();
        motion = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                samples++;
                // Event timestamps are nanoseconds, divided here into milliseconds; for example
                // 5_000_000_000 ns becomes 5000. Events with fewer than three values are skipped.
                if (event.values.length >= 3 && detector.sample(
                        event.timestamp / 1_000_000L,
                        event.values[0], event.values[1], event.values[2])) {
                    fire.run();
                }
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        try {
            // The main-looper Handler delivers samples on the main thread. A false result is only
            // logged and the monitor stays open, while a thrown exception closes it.
            boolean ok = manager.registerListener(motion, accelerometer,
                    SensorManager.SENSOR_DELAY_UI,
                    new Handler(Looper.getMainLooper()));
            TestTelemetry.record(context,
                    ok ? "pickup.accelerometer" : "pickup.error", 0);
        } catch (RuntimeException ignored) {
            close();
        }
    }

    void close() {
        // Idempotent. Dropping the references after unregistering means a second call has nothing
        // left to release.
        if (closed) return;
        closed = true;
        TestTelemetry.record(context, "pickup.closed",
                SystemClock.elapsedRealtime() - started);
        TestTelemetry.samples(context, "pickup.samples", samples);
        if (manager != null) {
            if (motion != null) manager.unregisterListener(motion);
            if (trigger != null && pickup != null) {
                try {
                    manager.cancelTriggerSensor(trigger, pickup);
                } catch (RuntimeException ignored) { }
            }
        }
        motion = null;
        trigger = null;
        pickup = null;
    }
}
