/*
 * Plays an alarm siren on the alarm stream for a limited time. start first calls stop, then sets
 * the alarm-stream volume to a configured percentage and requests transient audio focus. It then
 * loops a WAV file through MediaPlayer, or a repeating ToneGenerator beep if the player fails, and
 * starts a repeating vibration. stop releases all of these and puts back the earlier volume unless
 * the user changed it during playback. The generation counter ties delayed handler callbacks to a
 * single start, and problems are saved as text under "audio_error" in the preferences and logged.
 */
package ru.selvilor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class AlarmAudio {
    private final Context context;
    private final AudioManager manager;
    /**
     * Main-looper handler that runs the auto-stop timer, the route probe and the fallback beep
     * loop; stop removes all of its messages at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private ToneGenerator tone;
    private Vibrator vibrator;
    private AudioFocusRequest focus;
    /**
     * -1 means no volume is saved, and stop restores the volume only when this is 0 or more.
     */
    private int oldVolume = -1;
    /**
     * Volume this class set; stop compares the current volume with it to tell whether the user
     * changed it meanwhile.
     */
    private int appliedVolume = -1;
    // Bumped on every start/stop so that stale callbacks can tell they are outdated.
    private long generation;
    public AlarmAudio(Context c) { context = c; manager = c.getSystemService(AudioManager.class); }
    /**
     * Keeps only the latest problem, because each start clears "audio_error" before playing.
     */
    private void error(String text) {
        Api.prefs(context).edit().putString("audio_error", text).apply();
        Log.w("MayakAudio", text);
    }
    public void start(int seconds, boolean preview) {
        // Stopping first releases any earlier player, tone and focus and restores the volume
        // before the new old volume is read.
        stop();
        // Real alarms are skipped when the "loud" preference is off, but previews always play.
        if (!preview && !Api.prefs(context).getBoolean("loud", true)) return;
        // Callbacks created by this start compare gen with generation, so they do nothing once a
        // stop or a newer start has happened.
        final long gen = ++generation;
        Api.prefs(context).edit().remove("audio_error").apply();
        try {
            oldVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM);
            int max = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int percent = Api.prefs(context).getInt("alarm_volume", 100);
            // For example, max 7 at 50 percent gives 3.5, which rounds to 4; 0 percent still gives
            // 1, so the stream is never muted.
            appliedVolume = Math.max(1, Math.round(max * percent / 100f));
            manager.setStreamVolume(AudioManager.STREAM_ALARM, appliedVolume, 0);
        } catch (Exception e) { error("Android не разрешил изменить громкость: " + e.getMessage()); }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_ALARM)
                .build();
        // Only a full loss of focus stops the sound; a transient loss or a request to duck is
        // ignored.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(state -> {
                    if (state == AudioManager.AUDIOFOCUS_LOSS) { error("Звук прерван системой: потерян аудиофокус"); stop(); }
                }).build();
        int focusResult = manager.requestAudioFocus(focus);
        // A refused focus request is only recorded, and playback still goes ahead.
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            error("Android не выдал аудиофокус. Проверьте звонок, другое аудио и режим «Не беспокоить».");
        try {
            File file = new File(context.getFilesDir(), "mayak-siren-v3.wav");
            // The raw "siren" resource is copied to internal storage, and a missing file or one
            // under 1000 bytes is rewritten before it is played by path.
            if (!file.exists() || file.length() < 1000) {
                int id = context.getResources().getIdentifier("siren", "raw", context.getPackageName());
                try (InputStream in = context.getResources().openRawResource(id); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] b = new byte[8192]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                }
            }
            player = new MediaPlayer();
            player.setAudioAttributes(attrs);
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(file.getAbsolutePath());
            player.setLooping(true);
            player.setVolume(1f, 1f);
            // With "alarm_speaker" on, which is the default, output is requested on the first
            // built-in speaker found.
            if (Api.prefs(context).getBoolean("alarm_speaker", true)) {
                for (android.media.AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { player.setPreferredDevice(device); break; }
                }
            }
            // Returning true marks the error as handled, and the tone fallback takes over for the
            // same gen.
            player.setOnErrorListener((mp, what, extra) -> {
                error("Ошибка звука " + what + "/" + extra + ". Включён резервный сигнал.");
                fallback(gen); return true;
            });
            player.prepare(); player.start();
            Api.prefs(context).edit().putLong("audio_started", System.currentTimeMillis()).putString("audio_backend", "MediaPlayer / ALARM").apply();
            // After 500 ms, saves the device the sound actually went to, or a placeholder text if
            // none is known.
            handler.postDelayed(() -> {
                if (player != null) {
                    AudioDeviceInfo d = player.getRoutedDevice();
                    Api.prefs(context).edit().putString("audio_route", d == null ? "маршрут не определён" : "тип " + d.getType() + " · " + d.getProductName()).apply();
                }
            }, 500);
        } catch (Exception e) { error("Основная сирена: " + e.getClass().getSimpleName() + ". Включён резервный сигнал."); fallback(gen); }
        try {
            vibrator = context.getSystemService(Vibrator.class);
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 400, 300, 400, 600}, 0));
        } catch (Exception ignored) {}
        // Auto-stop after the given time, for example 30 seconds gives 30000 ms; the seconds *
        // 1000L product is done in long.
        handler.postDelayed(() -> { if (generation == gen) stop(); }, seconds * 1000L);
    }
    /**
     * Releases the failed player and replaces it with a beep loop that stops when gen goes stale.
     */
    private void fallback(long gen) {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        try {
            // The tone generator is created once at volume 100 on the alarm stream and kept until
            // stop.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            // Reposts itself: tone type 93 plays for 800 ms every 1100 ms, leaving a 300 ms gap,
            // until generation changes or tone is released.
            handler.post(new Runnable() { public void run() {
                if (generation == gen && tone != null) { tone.startTone(93, 800); handler.postDelayed(this, 1100); }
            }});
            Api.prefs(context).edit().putLong("audio_started", System.currentTimeMillis()).putString("audio_backend", "ToneGenerator / ALARM").apply();
        } catch (Exception e) { error("Звук не запустился: " + e.getMessage()); }
    }
    public void stop() {
        // Bumping generation invalidates callbacks already running, and clearing the handler
        // cancels the pending ones.
        generation++; handler.removeCallbacksAndMessages(null);
        if (player != null) { try { player.stop(); } catch (Exception ignored) {} try { player.release(); } catch (Exception ignored) {} player = null; }
        if (tone != null) { tone.release(); tone = null; }
        if (vibrator != null) vibrator.cancel();
        if (focus != null) { manager.abandonAudioFocusRequest(focus); focus = null; }
        // The old volume comes back only if the current volume still equals appliedVolume, and the
        // reset makes a second stop skip this.
        if (oldVolume >= 0) {
            try { if (manager.getStreamVolume(AudioManager.STREAM_ALARM) == appliedVolume) manager.setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, 0); } catch (Exception ignored) {}
            oldVolume = -1;
        }
    }
}
