/*
 * Holds a transient audio focus request for speech playback that lets other audio duck, and
 * reports loss of focus through a caller-supplied Runnable on the main thread. acquire builds and
 * sends the request and returns an instance only when focus is granted, otherwise null. close
 * abandons focus once and stops later loss callbacks from reaching the Runnable.
 */
package ru.selvilor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

final class VoicePlaybackAudioFocus implements AutoCloseable {
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable interrupted;
    private final AudioManager.OnAudioFocusChangeListener listener;
    private AudioFocusRequest request;
    /**
     * held is true only while granted focus has not been abandoned; closed makes close idempotent
     * and gates the interruption callback.
     */
    private boolean held;
    private boolean closed;

    private VoicePlaybackAudioFocus(Context context, Runnable interrupted) {
        this.audio = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        this.interrupted = interrupted;
        // Only permanent and transient loss interrupt; a loss that allows ducking is ignored.
        this.listener = change -> {
            if (change == AudioManager.AUDIOFOCUS_LOSS
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Posted to the main handler and checked there, so a loss that races with close
                // never runs interrupted after close.
                main.post(() -> {
                    if (!closed) this.interrupted.run();
                });
            }
        };
    }

    static VoicePlaybackAudioFocus acquire(Context context, Runnable interrupted) {
        VoicePlaybackAudioFocus output = new VoicePlaybackAudioFocus(context, interrupted);
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // Delayed gain is refused, so the request is either granted at once or fails.
            output.request = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(output.listener, output.main)
                    .build();
            int result = output.audio.requestAudioFocus(output.request);
            output.held = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!output.held) {
                // A denied or failed request closes the instance, which abandons nothing because
                // held is false, and returns null; callers must handle null.
                output.close();
                return null;
            }
            return output;
        } catch (Exception blocked) {
            output.close();
            return null;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        if (held) {
            if (request != null) audio.abandonAudioFocusRequest(request);
            else audio.abandonAudioFocus(listener);
        }
        held = false;
        request = null;
    }
}
