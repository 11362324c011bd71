/*
 * Decides on the main looper whether an incoming message gets a short vibration and a notification
 * tone, then plays the tone with a MediaPlayer that can be ducked or faded. All mutable state is
 * static. stop() and fade() bump the generation and fadeGeneration counters, so stale listener and
 * delayed callbacks see a mismatch and do nothing. received() sets up a play, a pickup monitor
 * ducks it through duck(), attend() fades it out, and stop() releases everything.
 */
package ru.selvilor.app;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Plays a short tone or vibration for incoming messages and fades it out on pickup or attention. */
final class MessageAttention {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final MessageAttentionPolicy.Bursts bursts =
        new MessageAttentionPolicy.Bursts();
    private static MediaPlayer player; private static int generation, fadeGeneration;
    /**
     * quietUntil and lastStart feed the loudness policy, lastVibration rate-limits vibration, and
     * volume holds the current fade level.
     */
    private static long quietUntil, lastStart = -1, lastVibration = -1; private static float volume = 1;
    private static PickupMonitor pickup; private static Context signalContext;
    private static boolean stopping;

    static void received(Context context, String threadId, String senderId) {
        Context app = context.getApplicationContext();
        // The stamp is taken before posting, so a message that arrived under one session never
        // sounds after a logout or account switch.
        String session = SecurePrefs.sessionStamp(app);
        MAIN.post(() -> {
            if (!session.equals(SecurePrefs.sessionStamp(app)) || Api.prefs(app)
                .getString("user_id", "").isEmpty()) return;
            try {
                TestTelemetry.record(app, "message.received", 0L);
                if (MessageTone.foregroundQuiet(app))
                    TestTelemetry.record(app, "message.foreground", 0L);
                MessageTone.channels(app); NotificationManager manager =
                    app.getSystemService(NotificationManager.class); NotificationChannel channel =
                    manager.getNotificationChannel(MessageTone.deliveryChannel(app, threadId));
                AudioManager audio = app.getSystemService(AudioManager.class);
                NotificationChannel output = manager.getNotificationChannel(
                        MessageTone.channel(app, threadId));
                // Gives up when either channel is missing or below default importance,
                // notifications are off, Do Not Disturb blocks the delivery channel, the ringer is
                // silent, or a call is busy.
                if (output == null || output.getImportance() <
                    NotificationManager.IMPORTANCE_DEFAULT || channel == null
                    || !manager.areNotificationsEnabled()
                    || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                    || manager.getCurrentInterruptionFilter() !=
                        NotificationManager.INTERRUPTION_FILTER_ALL
                        && (manager.getCurrentInterruptionFilter() !=
                            NotificationManager.INTERRUPTION_FILTER_PRIORITY
                            || !channel.canBypassDnd())
                    || audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                    || CallCoordinator.get(app).busy()) {
                    TestTelemetry.record(app, "message.blocked", 0L); return; }
                long now = SystemClock.elapsedRealtime();
                // Vibration does not depend on the tone checks below: it is an 80 ms pulse when
                // system alerts are suppressed for the thread, at most once per 1500 ms.
                if (MessageTone.systemAlertsSuppressed(app, threadId)
                    && channel.shouldVibrate() && (lastVibration < 0
                    || now - lastVibration >= 1500)) { lastVibration = now;
                    Vibrator vibrator = app.getSystemService(Vibrator.class);
                    if (vibrator != null && vibrator.hasVibrator())
                        vibrator.vibrate(VibrationEffect.createOneShot(80,
                            VibrationEffect.DEFAULT_AMPLITUDE), new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); }
                String actor = ProfileScope.cacheKey(app,
                    Api.prefs(app).getString("user_id", "")) + ":" +
                    (senderId.isEmpty() ? "thread:" + threadId : "sender:" + senderId);
                // This first check only records the cooldown; the same allowed() call is repeated
                // in the play condition, which is the one that returns.
                if (!bursts.allowed(actor, now)) {
                    TestTelemetry.record(app, "message.cooldown", 0L); }
                Uri uri = MessageTone.playbackUri(app, threadId);
                PowerManager power = app.getSystemService(PowerManager.class);
                KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
                // The tone needs a normal ringer with non-zero notification volume, a loud verdict
                // from the policy, no tone already playing, and room in the burst budget. The
                // policy weighs foreground state, chat viewing and push readiness.
                if (uri == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0
                    || !MessageAttentionPolicy.loud(power.isInteractive() && !keyguard.isKeyguardLocked() && MayakApplication.visible(),
                        ChatActivity.isViewing(threadId), BackgroundDelivery.pushReady(app), false, now, quietUntil, lastStart)
                    || player != null || !bursts.allowed(actor, now)) return;
                int run = ++generation; lastStart = now; bursts.played(actor, now);
                stopping = false; volume = 1;
                player = new MediaPlayer(); signalContext = app; AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                player.setAudioAttributes(attrs);
                player.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
                player.setDataSource(app, uri);
                player.setLooping(false);
                player.setOnPreparedListener(prepared -> {
                    // A prepare that finishes after stop(), a newer play or a finishing fade is
                    // released instead of started.
                    if (player != prepared || generation != run || stopping) {
                        if (player == prepared) stop(); return; }
                    prepared.setVolume(volume, volume); prepared.start();
                    TestTelemetry.record(app, "message.played", 0L);
                    pickup = PickupMonitor.start(app, () -> duck()); });
                player.setOnCompletionListener(ended -> { if (player == ended) { stop(); } });
                player.setOnErrorListener((failed, what, extra) -> {
                    if (player == failed) stop(); return true; });
                player.prepareAsync();
                // Hard cap: 8.5 seconds after the start, this play is stopped if it is still the
                // current generation.
                MAIN.postDelayed(() -> { if (generation == run) stop(); }, 8500);
            } catch (Exception e) { stop(); }
        });
    }

    static void attend() {
        // Sets quietUntil 15 seconds ahead, fades to silence, then stops.
        MAIN.post(() -> { quietUntil = SystemClock.elapsedRealtime() + 15_000; fade(0, true); });
    }

    private static void duck() {
        Context context = signalContext; if (context != null)
            TestTelemetry.record(context, "message.pickup", 0L);
        // Pickup lowers the tone to 8% and keeps it playing, and sets quietUntil 15 seconds ahead
        // for the loudness policy.
        quietUntil = SystemClock.elapsedRealtime() + 15_000; fade(.08f, false);
    }

    private static void fade(float target, boolean finish) {
        if (player == null || stopping) return; if (finish && signalContext != null)
            TestTelemetry.record(signalContext, "message.faded", 0L);
        // A finishing fade sets stopping so no later fade or duck runs. The pickup monitor is
        // closed at the first fade, so ducking happens only once.
        stopping = finish;
        if (pickup != null) { pickup.close(); pickup = null; }
        MediaPlayer current = player; int run = generation, token = ++fadeGeneration;
        float start = volume; for (int step = 1; step <= 6; step++) { int n = step; boolean last = finish;
            MAIN.postDelayed(() -> { if (player != current || generation != run || token != fadeGeneration) return;
                // Six steps 45 ms apart interpolate linearly from the starting volume; ducking
                // from 1 to 0.08, step 3 sets 1 - 0.92 × 3/6 = 0.54. A newer fade or stop changes
                // a token and silences older steps, and the last step of a finishing fade calls
                // stop().
                volume = start + (target - start) * n / 6; try { current.setVolume(volume, volume);
                    if (!last || n != 6) return; } catch (RuntimeException error) { stop(); return; } stop(); }, n * 45L); }
    }

    private static void stop() {
        // Bumping both counters invalidates pending prepared, timeout and fade callbacks before
        // the player is released.
        generation++; fadeGeneration++;
        if (pickup != null) { pickup.close(); pickup = null; }
        if (player != null) { try { player.release(); } catch (RuntimeException ignored) {} player = null; }
        stopping = false; volume = 1; signalContext = null;
    }
}
