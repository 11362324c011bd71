/*
 * A single shared sensor listener that reports whether the device is stationary and which way it
 * points. Owners are counted by object identity: sensors are registered when the first owner
 * arrives and unregistered when the last one leaves. The accelerometer keeps a low-pass gravity
 * estimate and the time of the last movement. Heading comes from the rotation vector sensor when
 * present, otherwise from gravity plus the magnetic field. All state is guarded by the instance's
 * monitor.
 */
package ru.selvilor.app;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class LocationMotionSensors implements SensorEventListener {
    private static final LocationMotionSensors INSTANCE =
            new LocationMotionSensors();

    /**
     * Owners are compared by identity, so adding the same object twice counts once, while equal
     * but distinct objects count separately.
     */
    private final Set<Object> owners =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final float[] gravity = new float[3];
    private final float[] magnetic = new float[3];
    private final float[] rotation = new float[9];
    private SensorManager manager;
    private long startedAt;
    private long motionAt;
    private long headingAt;
    private long accelerationAt;
    private boolean vector;
    private boolean headingReady;
    private boolean magneticReady;
    private boolean gravityReady;

    private LocationMotionSensors() {
    }

    static void start(Context context, Object owner) {
        INSTANCE.acquire(context, owner);
    }

    static void stop(Object owner) {
        INSTANCE.release(owner);
    }

    private synchronized void acquire(Context context, Object owner) {
        // Only the first owner registers sensors; a repeated or additional owner returns at once.
        if (!owners.add(owner) || owners.size() > 1) {
            return;
        }
        manager = context.getSystemService(SensorManager.class);
        if (manager == null) {
            return;
        }
        // Setting motionAt to the start time means stationary needs three quiet seconds after
        // startup.
        startedAt = SystemClock.elapsedRealtime();
        motionAt = startedAt;
        headingReady = false;
        magneticReady = false;
        gravityReady = false;
        headingAt = 0;
        accelerationAt = 0;
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // The sampling period is in microseconds, so 200,000 means one sample every 200 ms.
            manager.registerListener(this, sensor, 200_000);
        }
        sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        vector = sensor != null;
        if (vector) {
            manager.registerListener(this, sensor, 200_000);
        } else if ((sensor = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) != null) {
            manager.registerListener(this, sensor, 200_000);
        }
    }

    /**
     * Releasing an unknown owner has no effect; sensors stop only when the set becomes empty.
     */
    private synchronized void release(Object owner) {
        owners.remove(owner);
        if (owners.isEmpty() && manager != null) {
            manager.unregisterListener(this);
            magneticReady = false;
            gravityReady = false;
            headingReady = false;
            accelerationAt = 0;
        }
    }

    /**
     * Seconds since the last movement, capped at 604,800 (seven days); 0 while the device is not
     * stationary.
     */
    static long stationarySeconds() {
        synchronized (INSTANCE) {
            return INSTANCE.stationaryNow()
                    ? Math.min(604800L,
                    Math.max(0, (SystemClock.elapsedRealtime() - INSTANCE.motionAt) / 1000))
                    : 0;
        }
    }

    static synchronized boolean stationary() {
        return INSTANCE.stationaryNow();
    }

    private synchronized boolean stationaryNow() {
        long now = SystemClock.elapsedRealtime();
        // Also needs an accelerometer sample from the last 1.5 s, so a stalled sensor never
        // reports stationary.
        return gravityReady && now - accelerationAt < 1500
                && now - startedAt > 3_000 && now - motionAt > 3_000;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        double delta = 0;
        long now = SystemClock.elapsedRealtime();
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The first sample seeds gravity, so its movement delta is zero.
            if (!gravityReady) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                gravityReady = true;
            }
            // Low-pass filter separates gravity; the remainder measures movement.
            for (int i = 0; i < 3; i++) {
                double value = event.values[i] - gravity[i];
                delta += value * value;
                gravity[i] = gravity[i] * .8f + event.values[i] * .2f;
            }
            // The squared magnitude of the remainder is compared with 0.2. Example: remainder
            // (0.3, 0.3, 0.2) gives 0.09 + 0.09 + 0.04 = 0.22, which counts as movement.
            if (delta > .2) {
                motionAt = now;
            }
            accelerationAt = now;
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Unreliable samples are ignored, which keeps the previous matrix and its timestamp.
            if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                headingReady = true;
                headingAt = now;
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
                && event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
            System.arraycopy(event.values, 0, magnetic, 0, 3);
            magneticReady = true;
        }
        // Without a rotation vector, the matrix is rebuilt on each event once gravity and magnetic
        // data both exist. It uses the filtered gravity, not the raw sample.
        if (!vector && gravityReady && magneticReady) {
            headingReady = SensorManager.getRotationMatrix(
                    rotation, null, gravity, magnetic
            );
            if (headingReady) {
                headingAt = now;
            }
        }
    }

    @Override
    public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {
        // An unreliable heading source clears headingReady until the next good sample.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
                && (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR
                || sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)) {
            headingReady = false;
        }
    }

    static double heading(Context context, Location location) {
        return INSTANCE.headingNow(context, location);
    }

    /**
     * Returns NaN when heading is not ready or older than 2 s. Otherwise it gives the azimuth in
     * degrees from north, corrected by magnetic declination when a location is given. Example:
     * azimuth -30 and declination 10 give (-20 + 360) % 360 = 340.
     */
    private synchronized double headingNow(Context context, Location location) {
        if (!headingReady || SystemClock.elapsedRealtime() - headingAt > 2_000) {
            return Double.NaN;
        }
        float[] remapped = new float[9];
        float[] angles = new float[3];
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        if (windowManager == null) {
            return Double.NaN;
        }
        // Axes are remapped for the display rotation so the heading follows the top of the screen.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int x = SensorManager.AXIS_X;
        int y = SensorManager.AXIS_Y;
        if (rotation == Surface.ROTATION_90) {
            x = SensorManager.AXIS_Y;
            y = SensorManager.AXIS_MINUS_X;
        } else if (rotation == Surface.ROTATION_180) {
            x = SensorManager.AXIS_MINUS_X;
            y = SensorManager.AXIS_MINUS_Y;
        } else if (rotation == Surface.ROTATION_270) {
            x = SensorManager.AXIS_MINUS_Y;
            y = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(this.rotation, x, y, remapped);
        SensorManager.getOrientation(remapped, angles);
        double value = Math.toDegrees(angles[0]);
        if (location != null) {
            GeomagneticField field = new GeomagneticField(
                    (float) location.getLatitude(), (float) location.getLongitude(),
                    location.hasAltitude() ? (float) location.getAltitude() : 0,
                    System.currentTimeMillis()
            );
            value += field.getDeclination();
        }
        return (value + 360) % 360;
    }
}
