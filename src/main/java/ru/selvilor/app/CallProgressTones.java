/*
 * Keeps ringback in line with two flags, waiting and focus: every setter calls reconcile(), which
 * stops everything when either flag is false. Otherwise it prepares the supplied WAV on a looping
 * MediaPlayer and plays a pulsed ToneGenerator until the music is prepared. If the music fails,
 * the tone carries on. Player callbacks check that their player is still current, so a replaced or
 * released player cannot restart sound.
 */
package ru.selvilor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Plays local ringback while waiting for an answer: supplied music when it can
 * be played, otherwise a pulsed tone. Music buffers are wiped once dropped.
 */
final class CallProgressTones {
    private final Context context; private final Handler main = new Handler(Looper.getMainLooper());
    private boolean waiting, focus, failed, musicPlaying; private ToneGenerator tone;
    private MediaPlayer player; private MediaDataSource source; private byte[] music;
    /**
     * Beeps for one second every five seconds while waiting with focus; a tone error releases the
     * generator, which also ends the loop.
     */
    private final Runnable pulse = new Runnable() { public void run() {
        if (tone == null || !waiting || !focus) return;
        try { tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_000); }
        catch (RuntimeException unavailable) { stopTone(); return; }
        main.postDelayed(this, 5_000);
    }};
    CallProgressTones(Context context) { this.context = context; }

    void waiting(boolean value) { waiting = value; if (!value) clearMusic(); reconcile(); }
    void focus(boolean value) { focus = value; reconcile(); }
    void music(byte[] wav) {
        // Music that arrives after waiting ended is zeroed and dropped at once.
        if (!waiting) { Arrays.fill(wav, (byte) 0); return; }
        clearMusic(); music = wav; failed = false; reconcile();
    }

    private void reconcile() {
        if (!waiting || !focus) { stopTone(); stopPlayer(); return; }
        if (music != null && !failed && player == null) {
            try {
                MediaPlayer candidate = new MediaPlayer(); player = candidate;
                // The source gets a clone, so clearMusic() can wipe the kept array on its own.
                source = SoundAsset.source(music.clone());
                candidate.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                candidate.setDataSource(source); candidate.setLooping(true); candidate.setVolume(.70f, .70f);
                // Stale players and lost focus are ignored; the tone stops only once the music
                // actually starts.
                candidate.setOnPreparedListener(prepared -> { if (player != prepared || !waiting || !focus) return;
                    stopTone(); prepared.start(); musicPlaying = true; });
                // failed stops the same music from being retried, and reconcile() then falls back
                // to the tone; returning true marks the error as handled.
                candidate.setOnErrorListener((errored, what, extra) -> { if (player == errored) { failed = true; stopPlayer();
                    reconcile(); } return true; });
                candidate.prepareAsync();
            } catch (Exception unavailable) { failed = true; stopPlayer(); }
        }
        // The tone also plays while music is being prepared, so there is no silent gap.
        if (!musicPlaying && tone == null) {
            try { tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65); pulse.run(); }
            catch (RuntimeException unavailable) { stopTone(); }
        }
    }
    private void stopTone() { main.removeCallbacks(pulse); if (tone != null) {
        try { tone.stopTone(); tone.release(); } catch (RuntimeException ignored) {} tone = null; } }
    private void stopPlayer() { musicPlaying = false; if (player != null) {
        try { player.release(); } catch (RuntimeException ignored) {} player = null; }
        if (source != null) { try { source.close(); } catch (Exception ignored) {} source = null; } }
    private void clearMusic() { stopPlayer();
        if (music != null) Arrays.fill(music, (byte) 0); music = null; failed = false; }
    /**
     * waiting is cleared first, so a late prepared callback declines to start playback.
     */
    void close() { waiting = false; stopTone(); clearMusic(); }
}
