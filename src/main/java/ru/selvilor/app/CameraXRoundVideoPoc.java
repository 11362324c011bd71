/*
 * Records a short round video with CameraX in an overlay drawn over the activity's content view.
 * start() takes audio focus, builds the circular preview UI and drives a private lifecycle owner
 * to STARTED. It then opens the camera provider, binds preview and capture, and starts a
 * persistent recording to a file. Every recording event goes through onVideoEvent, which updates
 * the size budget, the ring and the timer, and stops the recording when the budget is full or free
 * space is low. stopForReview() and cancel() only request a stop; the Finalize event then releases
 * the camera, removes the overlay and reports the outcome to the Listener.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.RecordingStats;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * PoC записи видеокружка через CameraX: результат отдаётся через Listener с готовым MP4.
 */
public final class CameraXRoundVideoPoc {
    /**
     * Callbacks from a session: onStarted fires when the recorder reports its Start event; onReady
     * hands over the finished file with its measured duration in milliseconds.
     */
    public interface Listener {
        void onStarted();
        void onReady(File file, long durationMs);
        void onCancelled();
        void onError(String message);
    }

    private final Activity activity;
    private final Listener listener;
    private final Executor mainExecutor;

    private FrameLayout overlay;
    private FrameLayout previewShell;
    private PreviewView preview;
    private TextView timer, status, switchCamera, sizeLabel;
    private RingProgressView ring;
    private ProcessCameraProvider provider;
    private VideoCapture<Recorder> videoCapture;
    private Recording recording;
    private RecordingAudioFocus audioFocus;
    private File output;
    /**
     * Replaced on every start(), so the ring and size label of a new session begin from a fresh
     * budget.
     */
    private RoundRecordingBudget budget = new RoundRecordingBudget();
    /**
     * startedAt is the elapsedRealtime of the Start event; recordedMs only grows, taking the
     * largest duration the recorder has reported; durationMs is fixed when the recording
     * finalizes.
     */
    private long startedAt, recordedMs, durationMs;
    /**
     * stopping is set while a stop is pending so repeated stops and budget checks do nothing;
     * cancelRequested makes the Finalize handling delete the file instead of delivering it.
     */
    private boolean recordingStarted, ready, stopping, cancelRequested;
    /**
     * openCamera always binds the front camera, so each session starts on the front lens and
     * switchLens flips this after each successful rebind.
     */
    private boolean usingFront = true;
    /**
     * Debounce flag for lens switching, cleared 300 ms after each switch attempt.
     */
    private boolean switching;
    /**
     * Remembers that the current touch is already inside the switch button's zone, so one drag
     * into it switches only once.
     */
    private boolean switchTouchInside;
    /**
     * A new owner is made per session; openCamera compares against it to ignore provider callbacks
     * that arrive after that session ended.
     */
    private CameraOwner owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 250 ms until recordingStarted is false. Elapsed time is the larger
     * of the reported duration and the wall clock since Start, capped at 120000 ms: 65.3 s since
     * Start with 64.8 s reported gives 65300, shown as "1:05 / 02:00".
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!recordingStarted) return;
            long elapsed = Math.min(120000L, Math.max(recordedMs, SystemClock.elapsedRealtime() - startedAt));
            timer.setText(clock(elapsed) + " / 02:00");
            updateSize();
            main.postDelayed(this, 250);
        }
    };

    public CameraXRoundVideoPoc(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
        // provider and recording callbacks always land on the main thread.
        mainExecutor = activity::runOnUiThread;
    }

    /**
     * Passes 0 for the recorded byte count because only the file length is known here; the real
     * byte count comes in onVideoEvent.
     */
    private void updateSize() {
        if (output != null) budget.observe(0, output.length());
        if (ring != null) ring.setProgress(budget.fraction());
        if (sizeLabel != null) sizeLabel.setText(budget.label());
    }

    private int dp(float v) { return Design.dp(activity, v); }
    /**
     * Formats whole seconds as m:ss with negative input clamped to zero, for example 125000 ms
     * becomes "2:05".
     */
    private String clock(long ms) { long s = Math.max(0, ms / 1000); return String.format(Locale.getDefault(), "%d:%02d", s / 60, s % 60); }

    /**
     * Oval fill with a 2 dp stroke, used for both the preview frame and the switch button.
     */
    private GradientDrawable circle(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        g.setStroke(dp(2), 0xAA43E682);
        return g;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView v = Design.text(activity, value, sp, bold);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        return v;
    }

    /**
     * Any live recording, pending stop, held audio focus or visible overlay means a session is
     * still active, so a second start is ignored.
     */
    public void start() {
        if (recording != null || stopping || audioFocus != null || overlay != null) return;
        try {
            // Audio focus comes first and is given cancel as its callback; if acquiring it throws,
            // fail reports the error before any UI or camera is set up.
            audioFocus = RecordingAudioFocus.acquire(activity, this::cancel);
        } catch (Exception e) {
            fail(e);
            return;
        }
        cancelRequested = false;
        ready = false;
        durationMs = recordedMs = 0;
        budget = new RoundRecordingBudget();
        usingFront = true;
        switching = false;
        switchTouchInside = false;
        buildOverlay();
        owner = new CameraOwner();
        // The owner is moved through CREATED to STARTED before binding, because CameraX only opens
        // the camera for a lifecycle that is at least STARTED.
        owner.move(Lifecycle.State.CREATED);
        owner.move(Lifecycle.State.STARTED);
        // Posted on the preview so the camera opens after the new views are attached.
        preview.post(this::openCamera);
    }

    private void buildOverlay() {
        FrameLayout root = activity.findViewById(android.R.id.content);
        overlay = new FrameLayout(activity);
        // Оверлей не перехватывает касания: элементы под ним остаются доступны.
        overlay.setClickable(false);
        overlay.setFocusable(false);
        overlay.setBackgroundColor(0xAA011008);

        // Screens under 420 dp tall use tighter margins, a smaller timer and no help line.
        final boolean compact = activity.getResources().getConfiguration().screenHeightDp < 420;
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(-1, -1);
        colLp.setMargins(dp(18), dp(compact ? 8 : 60), dp(18), dp(compact ? 76 : 96));
        overlay.addView(col, colLp);

        // Weighted spaces above and below the controls keep the column vertically centred.
        col.addView(new Space(activity), new LinearLayout.LayoutParams(1, 0, 1));
        FrameLayout previewHolder = new FrameLayout(activity);
        // The circle takes the screen height minus space for the other controls, clamped to
        // 100..240 dp: 640 dp normal gives 380, clamped to 240; 400 dp compact gives 196.
        int roundSize = dp(Math.max(100, Math.min(240,
            activity.getResources().getConfiguration().screenHeightDp - (compact ? 204 : 260))));
        // The preview sits 16 dp inside the holder, leaving a margin around it for the progress
        // ring drawn on top.
        int inner = roundSize - dp(16);
        previewShell = new FrameLayout(activity);
        previewShell.setBackground(circle(0xFF061A10));
        // Oval outline plus clipToOutline cuts the square camera image into a circle.
        previewShell.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        previewShell.setClipToOutline(true);
        preview = new PreviewView(activity);
        // COMPATIBLE mode renders through a TextureView, which is drawn in the view hierarchy and
        // so is clipped by the oval outline.
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        previewShell.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        previewHolder.addView(previewShell, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
        ring = new RingProgressView(activity);
        previewHolder.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        col.addView(previewHolder, new LinearLayout.LayoutParams(roundSize, roundSize));

        timer = text("0:00 / 02:00", compact ? 18 : 22, 0xFFFFFFFF, true);
        timer.setPadding(0, dp(12), 0, dp(4));
        col.addView(timer, new LinearLayout.LayoutParams(-1, -2));

        sizeLabel = text(budget.label(), 14, 0xFFFFFFFF, true);
        sizeLabel.setContentDescription("Размер записи. Полная окружность — 20 мегабайт.");
        col.addView(sizeLabel, new LinearLayout.LayoutParams(-1, -2));

        status = text("● Запись видеокружка", 13, 0xFFED4B58, true);
        col.addView(status, new LinearLayout.LayoutParams(-1, -2));
        // Подсказку по смене камеры прячем на низком экране; кнопка смены камеры справа остаётся.
        TextView help = text("Отпустите кнопку — остановить · проведите к ↻ — сменить камеру", 11, 0xFF9CB7A5, false);
        help.setPadding(dp(10), dp(5), dp(10), 0);
        if (compact) help.setVisibility(View.GONE);
        col.addView(help, new LinearLayout.LayoutParams(-1, -2));
        col.addView(new Space(activity), new LinearLayout.LayoutParams(1, 0, 1));

        switchCamera = text("↻", 28, 0xFFFFFFFF, true);
        switchCamera.setContentDescription("Переключить камеру");
        switchCamera.setBackground(circle(0xCC123B27));
        switchCamera.setElevation(dp(8));
        switchCamera.setOnClickListener(v -> switchLens());
        FrameLayout.LayoutParams swLp = new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.END | Gravity.CENTER_VERTICAL);
        swLp.setMargins(0, 0, dp(18), 0);
        overlay.addView(switchCamera, swLp);

        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.bringToFront();
    }

    private int rotation() { return activity.getWindowManager().getDefaultDisplay().getRotation(); }

    private void openCamera() {
        try {
            // Captured so the async callback can tell whether this session is still the current
            // one.
            final CameraOwner session = owner;
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
            future.addListener(() -> {
                try {
                    // cancel, stopForReview or fail may have ended or replaced the session while
                    // the provider was loading.
                    if (stopping || owner == null || owner != session) return;
                    provider = future.get();
                    Preview p = new Preview.Builder().setTargetRotation(rotation()).build();
                    p.setSurfaceProvider(preview.getSurfaceProvider());
                    // Target bitrate is 900000 bits per second; quality is SD, else the next
                    // lower, else a higher one the device supports.
                    Recorder recorder = new Recorder.Builder()
                        .setTargetVideoEncodingBitRate(900000)
                        .setQualitySelector(QualitySelector.from(Quality.SD,
                            FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                        .build();
                    videoCapture = VideoCapture.withOutput(recorder);
                    videoCapture.setTargetRotation(rotation());
                    // Unbinding first ensures no use cases from an earlier binding stay attached
                    // to the camera.
                    provider.unbindAll();
                    // Сначала связываем preview+capture вместе; только после bind открываем Recording.
                    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, p, videoCapture);
                    usingFront = true;
                    startRecording();
                } catch (Exception e) { fail(e); }
            }, mainExecutor);
        } catch (Exception e) { fail(e); }
    }

    /**
     * Each recording gets a new capture file, limited to 120000 ms and 20971520 bytes (20 MiB, the
     * full ring). A persistent recording keeps running when its VideoCapture is rebound, which
     * switchLens relies on; audio is recorded too.
     */
    private void startRecording() {
        try {
            output = ChatMedia.captureFile(activity);
            FileOutputOptions options = new FileOutputOptions.Builder(output)
                .setDurationLimitMillis(120000L)
                .setFileSizeLimit(20971520L)
                .build();
            recording = videoCapture.getOutput()
                .prepareRecording(activity, options)
                .asPersistentRecording()
                .withAudioEnabled()
                .start(mainExecutor, this::onVideoEvent);
        } catch (Exception e) { fail(e); }
    }

    private void updateCameraStatus() {
        if (status != null) status.setText(usingFront
            ? "● Запись · фронтальная камера"
            : "● Запись · основная камера");
    }

    private void switchLens() {
        // Switching only happens after the Start event, and not while stopping or during the 300
        // ms after the last switch.
        if (provider == null || videoCapture == null || stopping || switching || !recordingStarted) return;
        CameraSelector next = usingFront ? CameraSelector.DEFAULT_BACK_CAMERA
            : CameraSelector.DEFAULT_FRONT_CAMERA;
        try {
            // hasCamera can throw, and that is reported as a failed switch rather than failing the
            // session.
            if (!provider.hasCamera(next)) {
                Toast.makeText(activity, "Вторая камера недоступна", Toast.LENGTH_SHORT).show();
                return;
            }
            switching = true;
            // Persistent Recording продолжается, пока тот же VideoCapture перепривязывается
            // к другой камере в том же lifecycle.
            Preview p = new Preview.Builder().setTargetRotation(rotation()).build();
            p.setSurfaceProvider(preview.getSurfaceProvider());
            videoCapture.setTargetRotation(rotation());
            provider.unbindAll();
            // Binding the same videoCapture to the other selector keeps the persistent recording
            // running across the lens change.
            provider.bindToLifecycle(owner, next, p, videoCapture);
            usingFront = !usingFront;
            updateCameraStatus();
            if (switchCamera != null) switchCamera.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        } catch (Exception e) {
            Toast.makeText(activity, "Не удалось переключить камеру", Toast.LENGTH_SHORT).show();
        } finally {
            // finally also runs on the early return for a missing camera, so the flag is cleared
            // in every path.
            main.postDelayed(() -> switching = false, 300);
        }
    }

    /** Зона нажатия крупнее самой иконки. */
    public void handleTouchPoint(float x, float y, boolean isDown) {
        // Expects screen coordinates, compared against getLocationOnScreen. The switch fires once
        // when a held touch enters the zone; leaving the zone or lifting resets it.
        if (switchCamera == null) { switchTouchInside = false; return; }
        if (!isDown) { switchTouchInside = false; return; }
        int[] loc = new int[2];
        switchCamera.getLocationOnScreen(loc);
        int pad = dp(10);
        // The zone is the button grown by 10 dp on each side: at x=900 with width 150 px and pad
        // 30 px, x from 870 to 1080 counts as inside.
        boolean inside = x >= loc[0] - pad && x <= loc[0] + switchCamera.getWidth() + pad
            && y >= loc[1] - pad && y <= loc[1] + switchCamera.getHeight() + pad;
        if (!inside) { switchTouchInside = false; return; }
        if (switchTouchInside) return;
        switchTouchInside = true;
        switchLens();
    }

    private void onVideoEvent(VideoRecordEvent event) {
        RecordingStats stats = event.getRecordingStats();
        budget.observe(stats.getNumBytesRecorded(), output == null ? 0 : output.length());
        // Nanoseconds to milliseconds; taking the max keeps the figure from going backwards
        // between events.
        recordedMs = Math.max(recordedMs, stats.getRecordedDurationNanos() / 1_000_000L);
        updateSize();
        // Останавливаем сразу после исчерпания бюджета либо при малом свободном месте.
        if (event instanceof VideoRecordEvent.Status && recordingStarted && !stopping) {
            boolean spaceLow = false;
            try {
                // Under 4 MiB free in the output directory counts as low; if StatFs throws, the
                // recording carries on.
                spaceLow = output != null && new android.os.StatFs(output.getParent()).getAvailableBytes() < 4L * 1024 * 1024;
            } catch (Exception ignored) { }
            if (budget.full() || spaceLow) stopForReview();
        }
        if (event instanceof VideoRecordEvent.Start) {
            // This flag enables the ticker and switchLens.
            recordingStarted = true;
            startedAt = SystemClock.elapsedRealtime();
            main.post(ticker);
            updateCameraStatus();
            if (listener != null) listener.onStarted();
        } else if (event instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize fin = (VideoRecordEvent.Finalize) event;
            long measured = recordedMs;
            // When the recorder never reported a duration, wall-clock time since Start is used
            // instead, or 0 if Start never came.
            if (measured <= 0) measured = recordingStarted ? Math.max(0, SystemClock.elapsedRealtime() - startedAt) : 0;
            durationMs = measured;
            recordingStarted = false; recording = null; main.removeCallbacks(ticker);
            // FileSize/Duration — нормальные лимиты, не ошибка.
            boolean usable = !fin.hasError() || fin.getError() == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                || fin.getError() == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED;
            // A file counts only if it exists, is non-empty and lasted at least 500 ms.
            boolean hasFile = output != null && output.isFile() && output.length() > 0 && durationMs >= 500;
            // Teardown happens before the listener runs, so with stopping cleared a listener may
            // call start() again.
            closeCamera(); removeOverlay(); stopping = false;
            if (cancelRequested) {
                discard();
                if (listener != null) listener.onCancelled();
            } else if (usable && hasFile) {
                ready = true;
                if (listener != null) listener.onReady(output, durationMs);
            } else if (hasFile) {
                // Если метаданные подтверждают наличие видео, не теряем запись из-за флага ошибки.
                stopping = true; // ждём подтверждения от MediaMetadataRetriever на main ниже.
                final File recorded = output;
                // MediaMetadataRetriever reads the file, so it runs off the main thread. A missing
                // video track or unparsable duration leaves checked at 0, which is then reported
                // as an error.
                new Thread(() -> {
                    long checked = 0;
                    try {
                        android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
                        try {
                            r.setDataSource(recorded.getAbsolutePath());
                            if ("yes".equals(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
                                checked = Long.parseLong(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } finally { r.release(); }
                    } catch (Exception ignored) { }
                    final long realDuration = checked;
                    main.post(() -> {
                        // Drops the result if a later session replaced output or a cancel arrived
                        // while the check ran.
                        if (output != recorded || cancelRequested) return;
                        stopping = false;
                        if (realDuration >= 500) {
                            durationMs = realDuration;
                            ready = true;
                            if (listener != null) listener.onReady(recorded, realDuration);
                        } else if (listener != null) {
                            listener.onError("Не удалось завершить видео. Файл не удалён, но система не смогла подготовить его к просмотру.");
                        }
                    });
                }, "mayak-round-finalize").start();
            } else if (listener != null) {
                listener.onError("Запись не удалось сохранить: в файле нет пригодного видео. Проверьте свободное место и разрешения камеры.");
            }
        }
    }

    public void stopForReview() {
        // Repeated stop requests, and stops after the session has ended, are ignored. The actual
        // teardown happens when the Finalize event arrives.
        if (stopping || overlay == null) return;
        stopping = true;
        // The Finalize event in onVideoEvent finishes the teardown and reporting.
        if (recording != null) recording.stop();
        else { closeCamera(); removeOverlay(); discard(); stopping = false; if (listener != null) listener.onCancelled(); }
    }

    // Повторная отмена во время уже идущей отмены игнорируется.
    public void cancel() {
        // Unlike stopForReview, cancel does not require a visible overlay, so it still reaches a
        // session whose metadata check is pending.
        if (stopping && cancelRequested) return;
        // Set before stopping so the coming Finalize event discards the file instead of delivering
        // it.
        cancelRequested = true;
        stopping = true;
        if (recording != null) recording.stop();
        else {
            closeCamera();
            removeOverlay();
            discard();
            stopping = false;
            if (listener != null) listener.onCancelled();
        }
    }

    public long durationMs() { return durationMs; }
    /**
     * Null until a session has finished with a usable file, and again after discard.
     */
    public File file() { return ready ? output : null; }

    public void discard() {
        ready = false; durationMs = 0;
        // Deletes the file and forgets it, so output != recorded checks in pending work fail.
        if (output != null) { output.delete(); output = null; }
    }

    /**
     * Releases audio focus, unbinds the use cases and destroys the owner; the null owner also
     * makes stale provider callbacks in openCamera return early.
     */
    private void closeCamera() {
        if (audioFocus != null) { audioFocus.close(); audioFocus = null; }
        try { if (provider != null) provider.unbindAll(); } catch (Exception ignored) { }
        provider = null; videoCapture = null;
        if (owner != null) { owner.move(Lifecycle.State.DESTROYED); owner = null; }
    }

    private void removeOverlay() {
        // The ticker is stopped here too, since a stop can bypass the Finalize path.
        main.removeCallbacks(ticker);
        if (overlay != null && overlay.getParent() instanceof ViewGroup)
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null;
        switchCamera = null;
        switchTouchInside = false;
    }
    /**
     * Can be called from provider callbacks or on any thread, so the cleanup is moved to the UI
     * thread; without a message a generic text is shown.
     */
    private void fail(Exception e) {
        activity.runOnUiThread(() -> {
            recordingStarted = false; stopping = false; closeCamera(); removeOverlay(); discard();
            if (listener != null) listener.onError(e.getMessage() == null ? "CameraX: ошибка видеозаписи" : e.getMessage());
        });
    }

    /**
     * Lifecycle driven only by this class, independent of the activity's own, so the camera is
     * bound exactly for one recording session and closed by moving it to DESTROYED.
     */
    private static final class CameraOwner implements LifecycleOwner {
        private final LifecycleRegistry registry = new LifecycleRegistry(this);
        @NonNull @Override public Lifecycle getLifecycle() { return registry; }
        void move(@NonNull Lifecycle.State state) { registry.setCurrentState(state); }
    }
}
