/*
 * Drives one voice message through record, review and send. start takes audio focus, passing
 * cancel as its callback, creates a temp .m4a in the cache dir and starts an AAC MediaRecorder.
 * stopForReview either keeps that file as ready or deletes it, and sendPrepared hands a ready file
 * to a background thread that queues it through SecureTransport. The recording, ready, file and
 * durationMs fields carry state between these calls, so sendPrepared works only after
 * stopForReview has reported onReady.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Records and securely sends one hold-to-talk voice message. */
public final class ChatVoiceRecorder {
    /**
     * Every call site checks the listener for null, so it may be null; onSent and send errors
     * arrive on the UI thread, while the other callbacks run on the caller's thread.
     */
    public interface Listener {
        void onStarted();
        void onReady(File file, long durationMs);
        void onCancelled();
        void onSent();
        void onError(String message);
    }

    private final Activity activity;
    private final String thread;
    private final Listener listener;
    private MediaRecorder recorder;
    private RecordingAudioFocus audioFocus;
    private File file;
    private long startedAt;
    private long durationMs;
    /**
     * True from recorder.start until stop or cancel; ready becomes true only after a successful
     * stopForReview.
     */
    private boolean recording;
    private boolean ready;

    public ChatVoiceRecorder(Activity activity, String thread, Listener listener) {
        this.activity = activity;
        this.thread = thread;
        this.listener = listener;
    }

    public boolean isRecording() { return recording; }
    /**
     * Also checks the file still exists, so a reviewed file removed from the cache counts as not
     * ready.
     */
    public boolean isReady() { return ready && file != null && file.exists(); }
    /**
     * Live time while recording, clamped at 0 if the clock steps back; otherwise the last measured
     * duration, which is 0 after discard.
     */
    public long elapsedMs() { return recording ? Math.max(0L, System.currentTimeMillis() - startedAt) : durationMs; }

    public void start() {
        if (recording) return;
        // Deletes any reviewed but unsent file before a new temp file replaces the reference.
        discard();
        try {
            audioFocus = RecordingAudioFocus.acquire(activity, this::cancel);
            file = File.createTempFile("chat-hold-voice-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // setPreferredDevice needs API 28; if choosing the built-in mic fails, recording still
            // goes ahead on the default input.
            if (Build.VERSION.SDK_INT >= 28) {
                AudioManager manager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
                if (manager != null)
                    for (AudioDeviceInfo info : manager.getDevices(AudioManager.GET_DEVICES_INPUTS))
                        if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                            try { recorder.setPreferredDevice(info); } catch (Exception ignored) {}
                            break;
                        }
            }
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(48_000);
            recorder.setAudioSamplingRate(24_000);
            recorder.setOutputFile(file.getAbsolutePath());
            // The 120-second cap matches the 1..120 clamp applied to the sent duration.
            recorder.setMaxDuration(120_000);
            recorder.prepare();
            recorder.start();
            startedAt = System.currentTimeMillis();
            recording = true;
            ready = false;
            // The info callback may arrive off the UI thread, so reaching the cap posts
            // stopForReview there, ending the take as if the user had released.
            recorder.setOnInfoListener((media, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    activity.runOnUiThread(this::stopForReview);
            });
            if (listener != null) listener.onStarted();
        } catch (Exception error) {
            // Releases the recorder and focus from a partial setup, then deletes the temp file.
            cleanupRecorder();
            discard();
            if (listener != null) listener.onError(msg(error, "Не удалось начать запись"));
        }
    }

    public void stopForReview() {
        if (!recording) return;
        recording = false;
        // Measured before stop so that stop's own latency is not counted.
        durationMs = Math.max(0L, System.currentTimeMillis() - startedAt);
        try { recorder.stop(); } catch (Exception error) {
            cleanupRecorder(); discard();
            if (listener != null) listener.onError("Не удалось завершить запись");
            return;
        }
        cleanupRecorder();
        // Takes under 500 ms count as accidental taps: a 300 ms press reports onCancelled, not
        // onReady.
        if (durationMs < 500 || file == null || !file.exists() || file.length() == 0) {
            discard();
            if (listener != null) listener.onCancelled();
            return;
        }
        ready = true;
        if (listener != null) listener.onReady(file, durationMs);
    }

    public void sendPrepared() {
        if (!isReady()) {
            if (listener != null) listener.onError("Запись не готова");
            return;
        }
        // Detaching the file first keeps a later start or discard from deleting the file the send
        // thread is still reading.
        File voice = file;
        file = null;
        ready = false;
        // Whole seconds clamped to 1..120: 700 ms gives 0 and is raised to 1, and 45 600 ms gives
        // 45.
        long sent = Math.max(1, Math.min(120, durationMs / 1000));
        new Thread(() -> {
            byte[] voiceBytes = null;
            try {
                voiceBytes = Files.readAllBytes(voice.toPath());
                SecureTransport.queueChatMedia(activity, thread, "voice", voiceBytes, "audio/mp4",
                                        "", sent, 0, 0, "");
                voice.delete();
                // A failed flush only shows a toast and still reports onSent, because the media is
                // already queued.
                try { SecureTransport.flushChatOutbox(activity); }
                catch (Exception ignored) {
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "Голосовое в защищённой очереди", Toast.LENGTH_SHORT).show());
                }
                activity.runOnUiThread(() -> { if (listener != null) listener.onSent(); });
            } catch (Exception error) {
                voice.delete();
                activity.runOnUiThread(() -> { if (listener != null)
                    listener.onError(msg(error, "Не удалось отправить голосовое")); });
            } finally {
                // Zeroes the plaintext copy whether queueing succeeded or failed.
                if (voiceBytes != null) Arrays.fill(voiceBytes, (byte) 0);
            }
        }, "mayak-voice-send").start();
    }

    /**
     * Stop errors are ignored because the take is thrown away; onCancelled fires even when nothing
     * was recording.
     */
    public void cancel() {
        if (recording) {
            recording = false;
            try { recorder.stop(); } catch (Exception ignored) {}
            cleanupRecorder();
        }
        discard();
        if (listener != null) listener.onCancelled();
    }

    /**
     * Leaves the recorder alone and resets only the review state and the temp file.
     */
    public void discard() {
        ready = false;
        durationMs = 0;
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    /**
     * Nulls both fields, so repeat calls do nothing.
     */
    private void cleanupRecorder() {
        try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
        recorder = null;
        if (audioFocus != null) { audioFocus.close(); audioFocus = null; }
    }

    private static String msg(Exception error, String fallback) {
        return error.getMessage() == null ? fallback : error.getMessage();
    }
}
