/*
 * Drives one static ringer, guarded by LOCK: at most one player, vibrator and pickup monitor at a
 * time. The active field holds the call id, the preview marker or empty; quietCall holds the call
 * already quieted. start() and preview() stop whatever is playing before creating a new player, so
 * player always names the current session. Delayed callbacks compare against it to tell whether
 * they have been superseded. Looping ringtones start a PickupMonitor that calls quiet(), and every
 * stop path goes through stopLocked().
 */
package ru.selvilor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Plays and vibrates the incoming call ringtone and short ringtone previews.
 * Playback and STOP_PREVIEW share LOCK; every queued callback must
 * validate identity under that lock before releasing, quieting, or clearing
 * state.
 */
public final class CallRinger {
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable STOP_PREVIEW = () -> {
        synchronized (LOCK) { if ("__preview__".equals(CallRinger.active)) stopLocked(); }
    };
    private static MediaPlayer player;
    private static MediaDataSource customSource;
    private static PickupMonitor pickupMonitor;
    private static Vibrator vibrator; private static String active = "", quietCall = "";

    private CallRinger() {}

    public static void start(Context context, String callId) {
        start(context, callId, CallToneCatalog.current(context));
    }

    public static void start(Context context, String callId, String tone) {
        if (context == null || callId == null || callId.isEmpty()) return;
        synchronized (LOCK) {
            // A repeat start for a call that is already ringing does nothing; a different id
            // replaces the current ringer.
            if (callId.equals(active) && player != null && player.isPlaying()) return;
            stopLocked(); active = callId; play(context, true, tone);
            try {
                vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // The pattern starts at once (0), then vibrates 850, pauses 420, vibrates 850,
                    // pauses 420, vibrates 1250 ms; repeat index 0 loops it until cancel().
                    long[] pause = {0, 850, 420, 850, 420, 1250};
                    vibrator.vibrate(VibrationEffect.createWaveform(pause, 0));
                }
            } catch (Exception ignored) {}
        }
    }

    public static void preview(Context context, String tone) {
        if (context == null) return;
        synchronized (LOCK) {
            stopLocked(); active = "__preview__"; play(context, false, tone);
            MAIN.removeCallbacks(STOP_PREVIEW);
            // If a real call replaces the preview first, STOP_PREVIEW sees a different active
            // value and leaves it alone.
            MAIN.postDelayed(STOP_PREVIEW, 6_500);
        }
    }

    private static void play(Context context, boolean loop) {
        play(context, loop, CallToneCatalog.current(context));
    }

    private static void play(Context context, boolean loop, String tone) {
        MediaPlayer created = null;
        try {
            Context app = context.getApplicationContext();
            created = new MediaPlayer();
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            if ("custom".equals(tone)) {
                // The stream is kept in customSource so stopLocked() can close it.
                customSource = SoundAsset.source(SoundAsset.load(app, "incoming").data);
                created.setDataSource(customSource);
            } else created.setDataSource(app, CallToneCatalog.uri(app, tone));
            created.setLooping(loop);
            created.setOnPreparedListener(prepared -> { synchronized (LOCK) {
                if (player == prepared) {
                    // A call quieted before preparation finished starts at 0.08, the level the
                    // fade ends on.
                    float volume = active.equals(quietCall) ? 0.08f : 1.0f;
                    prepared.setVolume(volume, volume);
                    prepared.start();
                    // Only looping call ringtones watch for pickup; previews play once.
                    if (loop) pickupMonitor = PickupMonitor.start(app, CallRinger::quiet); } } });
            // One-shots release themselves; long-running ringtones are released
            // by stop()/stopAll().
            created.setOnCompletionListener(completed -> { if (!loop) {
                try { completed.release(); } catch (Exception ignored) {}
                synchronized (LOCK) { if (player == completed) { player = null; active = ""; } } } });
            created.prepareAsync();
            // The caller still holds LOCK here, and the prepared listener must take LOCK too, so
            // it always sees this assignment.
            player = created;
        } catch (Exception ignored) {
            try { if (created != null) created.release(); } catch (Exception ignored2) {}
            // A player that fails leaves player null; start() still vibrates.
            player = null;
        }
    }

    /** Fades the current call ringer down to a low volume without stopping it. */
    public static void quiet() {
        MAIN.post(() -> { synchronized (LOCK) {
            // Skips when nothing is playing, for previews, and when this call is already quieted.
            if (player == null || "__preview__".equals(active) || active.isEmpty() || active.equals(quietCall)) return;
            quietCall = active;
            if (pickupMonitor != null) { pickupMonitor.close(); pickupMonitor = null; }
            MediaPlayer owned = player;
            // Six steps 45 ms apart set 1 − 0.92·n/6; step 3 gives 0.54, step 6 gives 0.08. Each
            // step stops if the player has been replaced.
            for (int step = 1; step <= 6; step++) { final int number = step;
                MAIN.postDelayed(() -> { synchronized (LOCK) { if (player != owned) return;
                    float volume = 1.0f - (0.92f * number / 6.0f);
                    try { owned.setVolume(volume, volume); } catch (RuntimeException ignored) {} } }, number * 45L); }
        } });
    }

    public static void stop(Context context, String callId) {
        synchronized (LOCK) {
            // A null or empty id stops whatever is playing; any other id stops only the matching
            // call.
            if (callId != null && !callId.isEmpty() && !callId.equals(active)) return;
            stopLocked();
        }
    }

    public static void stopPreview() { synchronized (LOCK) { if ("__preview__".equals(active)) stopLocked(); } }

    public static void stopAll() { synchronized (LOCK) { stopLocked(); } }

    private static void stopLocked() {
        // Runs on every stop path, so a preview timer cannot outlive the ringer it belonged to.
        MAIN.removeCallbacks(STOP_PREVIEW); // Clear here, not only in the runnable,
        // because stop(callId) can be the path that invalidates a queued preview.
        if (pickupMonitor != null) { pickupMonitor.close(); pickupMonitor = null; }
        try { if (player != null) { player.stop(); player.release(); } } catch (Exception ignored) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        if (customSource != null) { try { customSource.close(); } catch (Exception ignored) {} customSource = null; }
        player = null; vibrator = null; active = "";
    }
}
