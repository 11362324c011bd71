/*
 * Records a voice message from the microphone into a temporary AAC file in the cache directory
 * while a dialog that the user cannot dismiss shows elapsed time and input level. On send, a
 * background thread reads the file, deletes it and passes the bytes to SecureTransport as either a
 * chat or an alarm voice message. It also fetches a voice message by id, decrypts or decodes it,
 * writes it to a temporary file and plays it in a dialog. At most one recording runs at a time:
 * the static cancelRecording holds the cancel action of the current one, and recordTo calls
 * interrupt before starting another. recordTo builds views and dialogs directly, so it must be
 * called on the UI thread.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public final class VoiceMessages {
    /**
     * Cancel action of the recording in progress, or null when none is active; it is set once the
     * dialog is wired up and cleared by stopOnly, so it only points at a recording that has not
     * been stopped.
     */
    private static Runnable cancelRecording;

    public static void interrupt() {
        // The field is cleared before the action runs, so the stopOnly it triggers, and any nested
        // interrupt call, finds nothing pending and cannot run it a second time.
        Runnable cancel = cancelRecording;
        cancelRecording = null;
        if (cancel != null) cancel.run();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel; for
     * example 18 dp at density 2.75 gives 49.5 + 0.5 = 50.
     */
    private static int dp(Activity activity, float value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Alarm voice messages are capped at 90 seconds and take no start, stop or recorded callbacks.
     */
    public static void record(Activity activity, String alarmId) {
        recordTo(activity, alarmId, false, 90, null, null, null);
    }

    /**
     * Chat voice messages are capped at 120 seconds; onRecorded runs on the UI thread only after
     * the audio was queued without error.
     */
    public static void recordChat(Activity activity, String conversationId, Runnable onRecorded) {
        recordTo(activity, conversationId, true, 120, null, null, onRecorded);
    }

    public static void recordChat(Activity activity, String conversationId, Runnable onStarted,
                                  Runnable onStopped, Runnable onRecorded) {
        recordTo(activity, conversationId, true, 120, onStarted, onStopped, onRecorded);
    }

    /**
     * Shared path for both kinds: chat selects queueChatVoice or sendAlarmVoice and whether the
     * outbox is flushed, and maxSeconds drives the recorder limit, the notice text and the clamp
     * on the reported duration.
     */
    private static void recordTo(Activity activity, String targetId, boolean chat, int maxSeconds,
                                 Runnable onStarted, Runnable onStopped, Runnable onRecorded) {
        // Refuses to record while CallCoordinator reports busy, returning before any recorder,
        // file or audio focus is taken.
        if (CallCoordinator.get(activity).busy()) {
            android.widget.Toast.makeText(activity, "Голосовое можно записать после завершения звонка",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancels any earlier recording first, so its recorder, temp file and focus are released
        // before a new one starts.
        interrupt();
        // Without microphone permission it only requests it and returns; nothing resumes recording
        // afterwards, so the user must press record again.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9);
            android.widget.Toast.makeText(activity, "Разрешите микрофон и нажмите запись ещё раз",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // A one-element array lets the lambdas below clear the focus handle and lets the catch
        // block release whatever was acquired before a failure; later uses check it for null.
        RecordingAudioFocus[] focusHolder = new RecordingAudioFocus[]{null};
        try {
            // interrupt is passed as the callback given to RecordingAudioFocus.acquire.
            focusHolder[0] = RecordingAudioFocus.acquire(activity, VoiceMessages::interrupt);
            java.io.File audioFile = java.io.File.createTempFile("voice-", ".m4a", activity.getCacheDir());
            android.media.MediaRecorder recorder = new android.media.MediaRecorder();
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            // MediaRecorder needs source, then output format, then encoder and its parameters,
            // then output file, all before prepare and start; the calls follow that order.
            recorder.setAudioEncodingBitRate(48000);
            recorder.setAudioSamplingRate(24000);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            // When this many milliseconds are reached the recorder stops by itself and reports
            // MAX_DURATION_REACHED to the info listener set below, which sends the recording.
            recorder.setMaxDuration(maxSeconds * 1000);
            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                recorder.release();
                audioFile.delete();
                throw e;
            }
            // Wall-clock start time, used both for the on-screen timer and for the duration sent
            // with the message.
            long startedAt = System.currentTimeMillis();
            // Shared flag that makes stopOnly act once and ends the tick loop.
            final boolean[] stopped = new boolean[]{false};
            final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(activity, 18), dp(activity, 8), dp(activity, 18), 0);
            TextView timer = new TextView(activity);
            timer.setTextColor(0xff142238); timer.setTextSize(28);
            timer.setGravity(Gravity.CENTER); timer.setText("0:00");
            content.addView(timer, new LinearLayout.LayoutParams(-1, dp(activity, 52)));
            ProgressBar levelBar = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal);
            levelBar.setMax(100);
            content.addView(levelBar, new LinearLayout.LayoutParams(-1, dp(activity, 18)));
            TextView privacy = new TextView(activity);
            privacy.setText("🔒 Запись шифруется на устройстве перед отправкой. До "
                    + maxSeconds + " секунд.");
            privacy.setTextColor(0xff64748b); privacy.setTextSize(13);
            privacy.setPadding(0, dp(activity, 8), 0, dp(activity, 6));
            content.addView(privacy);

            AlertDialog[] ref = new AlertDialog[1];
            // Both buttons get null listeners here and real ones in the show listener, because the
            // dialog's default handler dismisses on any click; setCancelable(false) stops back or
            // outside taps from closing the dialog while the recorder keeps running.
            ref[0] = new AlertDialog.Builder(activity)
                    .setTitle("● Защищённое голосовое")
                    .setView(content)
                    .setPositiveButton("Отправить", null)
                    .setNegativeButton("Отменить", null)
                    .setCancelable(false).create();

            // Redraws the timer and level meter every 100 ms until stopped; for example 75 seconds
            // elapsed shows 1:15.
            Runnable tick = new Runnable() {
                @Override public void run() {
                    if (stopped[0]) return;
                    long seconds = (System.currentTimeMillis() - startedAt) / 1000;
                    timer.setText(String.format(Locale.getDefault(), "%d:%02d",
                            seconds / 60, seconds % 60));
                    try {
                        int amplitude = recorder.getMaxAmplitude();
                        // getMaxAmplitude returns the peak since the previous call, from 0 to
                        // 32767, so dividing by 327.67 maps it onto 0 to 100; for example 16384
                        // gives 50. Errors from a recorder that was already released are ignored.
                        levelBar.setProgress(Math.min(100, (int) (amplitude / 327.67)));
                    } catch (Exception ignored) {}
                    // The tick reposts itself; the stopped check and removeCallbacksAndMessages in
                    // stopOnly are what end the loop.
                    ui.postDelayed(this, 100);
                }
            };

            // Stops and frees the recorder and releases focus exactly once, leaving the audio file
            // in place; the caller decides whether to delete or send it.
            Runnable stopOnly = () -> {
                if (stopped[0]) return;
                stopped[0] = true;
                cancelRecording = null;
                // Removes the pending tick so the meter no longer reads from the released
                // recorder.
                ui.removeCallbacksAndMessages(null);
                try {
                    // stop throws when no valid audio was captured, such as right after start; it
                    // is ignored so that release and focus cleanup still run.
                    recorder.stop();
                } catch (Exception ignored) {
                }
                try {
                    recorder.release();
                } catch (Exception ignored) {
                }
                if (focusHolder[0] != null) {
                    focusHolder[0].close();
                    focusHolder[0] = null;
                }
                if (onStopped != null) onStopped.run();
            };
            // Send path: stop, close the dialog, then do file reading and the SecureTransport
            // calls off the UI thread.
            Runnable stopAndSend = () -> {
                stopOnly.run();
                ref[0].dismiss();

                // Read, encrypt and publish asynchronously.
                new Thread(() -> {
                    byte[] bytes = null;
                    try {
                        // Duration in whole seconds clamped to 1..maxSeconds; for example 0.4 s
                        // gives 1, and 125 s on a chat gives 120.
                        long duration = Math.max(1L, Math.min(maxSeconds,
                                (System.currentTimeMillis() - startedAt) / 1000));
                        bytes = java.nio.file.Files.readAllBytes(audioFile.toPath());
                        // The plaintext file is deleted as soon as its bytes are read, before any
                        // sending is attempted.
                        audioFile.delete();
                        if (chat) SecureTransport.queueChatVoice(activity, targetId, bytes,
                                "audio/mp4", duration);
                        else SecureTransport.sendAlarmVoice(activity, targetId, bytes,
                                "audio/mp4", duration);
                        // Only flushing and the success notice sit in this inner try: if
                        // flushChatOutbox fails the message is already queued, so the user is told
                        // it will go out later and onRecorded still runs.
                        try {
                            if (chat) SecureTransport.flushChatOutbox(activity);
                            activity.runOnUiThread(() ->
                                    android.widget.Toast.makeText(activity, "🔒 Голосовое отправлено E2EE",
                                            android.widget.Toast.LENGTH_LONG).show());
                        } catch (Exception publishError) {
                            activity.runOnUiThread(() ->
                                    android.widget.Toast.makeText(activity,
                                            "Голосовое сохранено в защищённой очереди и отправится при восстановлении связи",
                                            android.widget.Toast.LENGTH_LONG).show());
                        }
                        activity.runOnUiThread(() -> {
                            if (onRecorded != null) onRecorded.run();
                        });
                    } catch (Exception e) {
                        // A failure to read or queue the audio deletes the file and shows the
                        // error; onRecorded does not run.
                        audioFile.delete();
                        activity.runOnUiThread(() -> android.widget.Toast.makeText(activity,
                                "Не удалось сохранить защищённую запись: " + e.getMessage(),
                                android.widget.Toast.LENGTH_LONG).show());
                    } finally {
                        // Wipe the plaintext audio from memory.
                        if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
                    }
                }).start();
            };
            // Cancel action used by interrupt: stops the recorder, discards the file and closes
            // the dialog without sending.
            cancelRecording = () -> {
                stopOnly.run();
                audioFile.delete();
                ref[0].dismiss();
            };
            // Buttons exist only once the dialog is shown, so their listeners are replaced here,
            // which keeps dismissal under this code's control; the tick loop also starts only when
            // the dialog is visible.
            ref[0].setOnShowListener(dialogInterface -> {
                ref[0].getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(view -> stopAndSend.run());
                ref[0].getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
                    stopOnly.run();
                    audioFile.delete();
                    ref[0].dismiss();
                });
                ui.post(tick);
            });
            // Sending is posted to the UI thread because stopAndSend dismisses the dialog.
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    activity.runOnUiThread(stopAndSend);
            });
            ref[0].show();
            // onStarted runs only after both the recorder and the dialog are up.
            if (onStarted != null) onStarted.run();
        } catch (Exception e) {
            // Any setup failure releases the audio focus if it was taken and shows the error
            // message.
            if (focusHolder[0] != null) focusHolder[0].close();
            android.widget.Toast.makeText(activity, "Не удалось начать запись: "
                    + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the voice record off the UI thread, turns it into plaintext audio, writes it to a
     * cache file and plays it in a dialog; the file is deleted when the dialog closes or when
     * player setup fails.
     */
    public static void play(Activity activity, String voiceId) {
        new Thread(() -> {
            try {
                JSONObject resp = Api.call(activity, "GET", "/voice/" + voiceId, null);
                resp.optString("mime", "audio/mp4");
                byte[] data;
                int duration;
                // For version 3 or newer, decryptText opens the envelopes with the context
                // alarm:<alarm_id>:voice, and the resulting envelope JSON plus the same context go
                // to decryptMedia to recover the audio; older records carry base64 audio directly.
                if (resp.optInt("crypto_version", 0) >= 3) {
                    String alarmId = resp.getString("alarm_id");
                    String messageContext = "alarm:" + alarmId + ":voice";
                    String envelopeJson = SecureTransport.decryptCached(activity, voiceId,
                            resp.getJSONArray("envelopes"), resp.getString("sender_user_id"),
                            resp.getString("sender_device_id"), messageContext);
                    JSONObject envelope = new JSONObject(envelopeJson);
                    data = SecureTransport.decryptMedia(resp.getString("audio"),
                            envelopeJson, messageContext);
                    envelope.optString("mime", "audio/mp4");
                    // Duration defaults to 1 second here but to 0 for older records.
                    duration = envelope.optInt("duration", 1);
                } else {
                    String encoded = resp.getString("audio");
                    data = Base64.decode(encoded, Base64.DEFAULT);
                    duration = resp.optInt("duration");
                }
                // MediaPlayer is given a file path, so the plaintext goes to a temp file and the
                // in-memory copy is zeroed right after writing.
                java.io.File out = java.io.File.createTempFile("listen-", ".audio",
                        activity.getCacheDir());
                java.nio.file.Files.write(out.toPath(), data);
                java.util.Arrays.fill(data, (byte) 0);
                int seconds = duration;
                activity.runOnUiThread(() -> {
                    MediaPlayer p = new MediaPlayer();
                    try {
                        p.setDataSource(out.getAbsolutePath());
                        p.prepare();
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("Голосовое сообщение")
                                .setMessage("Воспроизведение · " + seconds + " сек.")
                                .setPositiveButton("Закрыть", null).create();
                        // Dismissal releases the player and deletes the file; completion dismisses
                        // the dialog, so both the end of playback and pressing close reach this
                        // cleanup.
                        dialog.setOnDismissListener(d -> {
                            p.release();
                            out.delete();
                        });
                        p.setOnCompletionListener(player -> dialog.dismiss());
                        dialog.show();
                        p.start();
                    } catch (Exception e) {
                        // If the player cannot be prepared, for example for an unsupported format,
                        // no dialog was shown, so the player is released and the file is deleted
                        // here.
                        p.release();
                        out.delete();
                        android.widget.Toast.makeText(activity,
                                "Формат не поддерживается: " + e.getMessage(),
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // Network, decryption and file write failures show only the exception message.
                activity.runOnUiThread(() -> android.widget.Toast.makeText(activity,
                        e.getMessage(), android.widget.Toast.LENGTH_LONG).show());
            }
        }).start();
    }

}
