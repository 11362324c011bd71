/*
 * Holds exclusive transient audio focus while a recording runs and reports when that focus is
 * lost. acquire refuses during a call, stops voice and round-video playback, then requests focus
 * and throws if it is not granted, closing the partly built object first. The caller must close
 * the returned object to give focus back. The lost callback runs on the main thread and not after
 * close.
 */
package ru.selvilor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

final class RecordingAudioFocus implements AutoCloseable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audio;
    private final Runnable lost;
    private final AudioManager.OnAudioFocusChangeListener listener;
    private AudioFocusRequest request;
    private boolean held, closed;

    private RecordingAudioFocus(Context context, Runnable lost) {
        audio = (AudioManager) context.getApplicationContext()
            .getSystemService(Context.AUDIO_SERVICE);
        this.lost = lost;
        // Only permanent or transient loss counts; ducking and gains are ignored. closed is
        // checked again inside the posted task because close may run between posting and
        // execution.
        listener = focus -> {
            if ((focus == AudioManager.AUDIOFOCUS_LOSS
                    || focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && !closed) {
                main.post(() -> { if (!closed) this.lost.run(); });
            }
        };
    }

    static RecordingAudioFocus acquire(
        Context context, Runnable lost) throws Exception {
        RecordingAudioFocus focus = new RecordingAudioFocus(context, lost);
        try {
            if (CallCoordinator.get(context).busy())
                throw new IllegalStateException("Запись доступна после завершения звонка");
            VoiceMessageView.stopPlayback();
            RoundVideoMessageView.stopPlayback();
            // Delayed gain is refused, so the request is either granted at once or fails;
            // callbacks arrive through the main-thread handler.
            focus.request = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(focus.listener, focus.main)
                .build();
            focus.held = focus.audio.requestAudioFocus(focus.request)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!focus.held) {
                throw new IllegalStateException(
                    "Аудиофокус занят. Закройте звонок и попробуйте ещё раз.");
            }
            return focus;
        } catch (Exception failure) {
            focus.close();
            throw failure;
        }
    }

    @Override public void close() {
        // Repeated calls do nothing, and focus is abandoned only if it was granted.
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
