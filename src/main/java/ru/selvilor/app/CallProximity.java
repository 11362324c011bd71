/*
 * Arms a proximity screen-off wake lock only while a call is active, the call screen has focus and
 * audio goes to the built-in earpiece. update() records focus and registers route observers once.
 * refresh() recomputes that condition whenever an observer fires and acquires or releases the lock
 * to match. stop() undoes each registration that succeeded and then calls refresh(), which
 * releases the lock because observing is now false. On devices without proximity wake-lock
 * support, every method is a no-op.
 */
package ru.selvilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Holds a proximity screen-off wake lock while a call is routed to the earpiece
 * and the call screen has focus. Route changes are observed through device
 * callbacks, broadcasts and, on API 31+, communication device changes.
 */
final class CallProximity {
    private final Context app; private final AudioManager audio; private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock lock; private boolean observing, receiverRegistered, focused;
    private Runnable removeCommunicationListener;
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) { refresh(); }
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { refresh(); }
    };
    private final BroadcastReceiver routes = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) { refresh(); }
    };

    CallProximity(Context owner, AudioManager manager) {
        app = owner.getApplicationContext(); audio = manager;
        PowerManager power = app.getSystemService(PowerManager.class);
        if (power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            lock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Mayak:CallProximity");
            // Without reference counting, one release() undoes any number of acquires; refresh()
            // also checks isHeld() to avoid repeats.
            lock.setReferenceCounted(false);
        }
    }

    void update(boolean active, boolean hasFocus) {
        // Stored before the active check, so refresh() and stop() use the latest focus.
        focused = hasFocus;
        if (!active) { stop(); return; }
        // With no lock, nothing is registered, so stop() later finds observing false and has
        // nothing to undo.
        if (lock == null) return;
        // Registration happens once per activation; later calls only refresh.
        if (!observing) {
            observing = true;
            audio.registerAudioDeviceCallback(devices, main);
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            try {
                if (android.os.Build.VERSION.SDK_INT >= 33) app.registerReceiver(routes, filter, Context.RECEIVER_EXPORTED);
                else app.registerReceiver(routes, filter);
                // Set only on success, so stop() never unregisters a receiver that was never
                // added, which would throw.
                receiverRegistered = true;
            } catch (RuntimeException unavailable) { CommsLog.event(app, "call.proximity.route.receiver.unavailable"); }
            if (android.os.Build.VERSION.SDK_INT >= 31) try {
                // Keeps the removal callback, so stop() detaches the same listener instance.
                removeCommunicationListener = Api31.observe(app, audio, this::refresh);
            } catch (RuntimeException unavailable) { CommsLog.event(app, "call.proximity.route.listener.unavailable"); }
        }
        refresh();
    }

    void refresh() {
        if (lock == null) return;
        // Requires observing, so once stop() clears it the lock is released even if the route is
        // still the earpiece.
        boolean armed = observing && focused && earpiece();
        try {
            if (armed && !lock.isHeld()) { lock.acquire(); CommsLog.event(app, "call.proximity.armed"); }
            else if (!armed && lock.isHeld()) { lock.release(); CommsLog.event(app, "call.proximity.released"); }
        } catch (RuntimeException unavailable) { // never let a device-specific wakelock failure abort a call
            CommsLog.event(app, "call.proximity.unavailable");
        }
    }

    private boolean earpiece() {
        // Speaker, Bluetooth SCO or a wired headset rules out the earpiece at once.
        if (audio.isSpeakerphoneOn() || audio.isBluetoothScoOn() || audio.isWiredHeadsetOn()) return false;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            // On API 31+, only the chosen communication device counts; a null device means no
            // earpiece.
            AudioDeviceInfo selected = audio.getCommunicationDevice();
            return selected != null && selected.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        }
        boolean earpiece = false;
        // On older releases, any wired or USB output present wins over a built-in earpiece in the
        // device list.
        for (AudioDeviceInfo output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = output.getType();
            if (type == AudioDeviceInfo.TYPE_USB_HEADSET
                    || type == AudioDeviceInfo.TYPE_USB_DEVICE
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) return false;
            if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) earpiece = true;
        }
        return earpiece;
    }

    private void stop() {
        if (observing) {
            observing = false; audio.unregisterAudioDeviceCallback(devices);
            if (receiverRegistered) { app.unregisterReceiver(routes); receiverRegistered = false; }
            if (removeCommunicationListener != null) { removeCommunicationListener.run(); removeCommunicationListener = null; }
        }
        refresh();
    }

    /**
     * Keeps the API 31 listener calls in their own class. The returned runnable removes exactly
     * the listener it added.
     */
    @android.annotation.TargetApi(31) private static final class Api31 {
        static Runnable observe(Context app, AudioManager audio, Runnable changed) {
            AudioManager.OnCommunicationDeviceChangedListener listener = device -> changed.run();
            audio.addOnCommunicationDeviceChangedListener(app.getMainExecutor(), listener);
            return () -> audio.removeOnCommunicationDeviceChangedListener(listener);
        }
    }
}
