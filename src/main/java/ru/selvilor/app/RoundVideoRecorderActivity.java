/*
 * Records a short front-camera video into a round, mirrored preview and returns the saved file's
 * path and duration to the calling activity. onCreate builds the UI, starts a background camera
 * thread and asks for camera and microphone access. Once the TextureView surface exists,
 * openFrontCamera picks a camera and a recording size. The camera state callback then builds one
 * capture session that feeds both the preview and the MediaRecorder surface, and the recorder is
 * started on the main thread. Every way out (the buttons, recorder limits, errors, back, pause)
 * goes through finishRecording, which stops, releases everything via closeCamera, sets the result
 * and finishes.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public final class RoundVideoRecorderActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Request code that onRequestPermissionsResult matches before acting on the answer.
     */
    private static final int REQUEST = 91;
    /**
     * Recording cap in milliseconds, used three ways: as the recorder's max duration, to clamp the
     * ticker's elapsed time, and as the ring's denominator (30 000 ms elapsed gives progress 0.5).
     */
    private static final long MAX_MS = 60_000;
    /**
     * Below this elapsed time finishRecording refuses to stop an active recording that is to be
     * kept and only shows a toast.
     */
    private static final long MIN_MS = 700;
    /**
     * 48 MiB (50 331 648 bytes), handed to setMaxFileSize; reaching it ends the recording and
     * keeps the clip.
     */
    private static final long MAX_FILE_BYTES = 48L * 1024L * 1024L;

    private TextureView preview;
    private View heading;
    private TextView timer;
    private TextView status;
    private TextView previewHint;
    private FrameLayout stage;
    private FrameLayout circleWrap;
    private FrameLayout previewShell;
    private LinearLayout actions;
    private RingProgressView ring;
    private ScaleGestureDetector scaler;
    /**
     * Pinch zoom factor applied to the whole circle wrapper, kept between 1 and 1.7.
     */
    private float previewScale = 1f;

    private CameraDevice camera;
    private CameraCaptureSession session;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private MediaRecorder recorder;
    private File output;
    private String cameraId;
    private Size recordSize;
    /**
     * Default until the chosen camera reports SENSOR_ORIENTATION; read by configureTransform and
     * orientationHint.
     */
    private int sensorOrientation = 90;
    private RecordingAudioFocus audioFocus;
    /**
     * True only from a successful recorder.start until finishRecording clears it; the ticker stops
     * rescheduling once it is false.
     */
    private boolean recording;
    /**
     * Set once finishRecording gets past the minimum-length check, so later calls from the button,
     * the info listener, fail or onPause return at once.
     */
    private boolean finishingRecord;
    /**
     * elapsedRealtime at recorder start; the base for the timer, the minimum check and the
     * reported duration.
     */
    private long startedAt;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 100 ms while recording. Example: 12 345 ms elapsed shows
     * "00:12 / 01:00" and ring progress about 0.206; 61 500 ms is clamped to 60 000 and shows
     * "01:00".
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!recording) return;
            long e = Math.min(MAX_MS, SystemClock.elapsedRealtime() - startedAt);
            timer.setText(String.format(Locale.getDefault(), "%02d:%02d / 01:00", e / 60_000, (e / 1000) % 60));
            if (ring != null) ring.setProgress(e / (float) MAX_MS);
            main.postDelayed(this, 100);
        }
    };

    /**
     * Callbacks arrive on cameraHandler. On disconnect or error the device is closed and the field
     * cleared before fail, so closeCamera does not touch it again; fail reposts to the main
     * thread.
     */
    private final CameraDevice.StateCallback cameraState = new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice device) {
            camera = device;
            createRecordingSession();
        }
        @Override public void onDisconnected(CameraDevice device) {
            device.close(); camera = null; fail("Камера отключена");
        }
        @Override public void onError(CameraDevice device, int error) {
            device.close(); camera = null; fail("Ошибка камеры: " + error);
        }
    };

    @Override public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved);
        Design.window(this);
        getWindow().setStatusBarColor(0xFF02130A);
        getWindow().setNavigationBarColor(0xFF010904);
        buildUi();
        startCameraThread();
        // If either permission is missing, both are requested together; otherwise capture can
        // begin at once.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST);
        } else startWhenReady();
    }

    private int dp(float v) { return Design.dp(this, v); }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView tv = Design.text(this, s, sp, bold);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * Oval background for the preview shell, with a 2 dp outline stroke drawn around the clipped
     * area.
     */
    private GradientDrawable circle(int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(fill);
        g.setStroke(dp(2), 0xAA43E682);
        return g;
    }

    /**
     * Builds a vertical column: header, flexible space, circle, timer, status, hint, flexible
     * space, buttons. The two weighted Spaces share the spare height equally, which keeps the
     * circle block centred.
     */
    private void buildUi() {
        stage = new FrameLayout(this);
        stage.setPadding(dp(14), dp(16), dp(14), dp(16));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        stage.addView(root, new FrameLayout.LayoutParams(-1, -1));

        heading = Design.header(this, "Видеокружок", "Фронтальная камера · запись начнётся автоматически");
        root.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        root.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, 1f));

        // The progress ring sits in the wrapper, outside the clipped circular shell.
        circleWrap = new FrameLayout(this);
        // The shell's oval outline plus setClipToOutline crops the square TextureView to a circle;
        // the ring is a sibling and is not clipped.
        previewShell = new FrameLayout(this);
        previewShell.setBackground(circle(0xFF061A10));
        previewShell.setElevation(dp(10));
        previewShell.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
        });
        previewShell.setClipToOutline(true);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        previewShell.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Starting sizes only; resizeRecorderUi replaces them. The wrapper is 16 dp larger,
        // leaving 8 dp on each side for the ring.
        int shellSize = dp(220);
        int wrapSize = dp(236);
        FrameLayout.LayoutParams shellLp = new FrameLayout.LayoutParams(shellSize, shellSize, Gravity.CENTER);
        circleWrap.addView(previewShell, shellLp);
        ring = new RingProgressView(this);
        circleWrap.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(wrapSize, wrapSize);
        root.addView(circleWrap, wrapLp);

        timer = text("00:00 / 01:00", 24, Design.INK, true);
        timer.setPadding(0, dp(18), 0, dp(3));
        root.addView(timer, new LinearLayout.LayoutParams(-1, -2));
        status = text("Подключаем фронтальную камеру…", 12, Design.MUTED, false);
        root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        previewHint = text("Разведите два пальца, чтобы увеличить кружок", 11, Design.MUTED, false);
        previewHint.setPadding(0, dp(6), 0, 0);
        root.addView(previewHint, new LinearLayout.LayoutParams(-1, -2));
        root.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, 1f));

        actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(10), 0, 0);
        TextView cancel = text("Отмена", 14, Design.INK, true);
        cancel.setBackground(Design.surface(this, 0xFF10251A, 18));
        // Cancel discards the clip.
        cancel.setOnClickListener(v -> cancelRecording());
        actions.addView(cancel, new LinearLayout.LayoutParams(dp(110), dp(48)));
        TextView send = text("■  Отправить", 14, 0xFFFFFFFF, true);
        send.setBackground(Design.surface(this, 0xFF168A4B, 18));
        // Send keeps the clip if the recording stopped cleanly.
        send.setOnClickListener(v -> finishRecording(true));
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(dp(150), dp(48));
        sendLp.setMargins(dp(12), 0, 0, 0);
        actions.addView(send, sendLp);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        // Scale factors multiply: 1.5 times a gesture factor of 1.2 would give 1.8, which is
        // clamped to 1.7.
        scaler = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                previewScale = Math.max(1f, Math.min(1.7f, previewScale * d.getScaleFactor()));
                circleWrap.setScaleX(previewScale);
                circleWrap.setScaleY(previewScale);
                return true;
            }
        });
        // Consumes every touch on the circle so the detector sees the whole pinch gesture.
        circleWrap.setOnTouchListener((v, e) -> { scaler.onTouchEvent(e); return true; });
        setContentView(Design.brandFrame(this, stage));
        resizeRecorderUi();
    }

    /**
     * Compact mode applies when the screen is under 420 dp tall: header and hint are hidden and
     * the circle side becomes screenHeightDp minus 150, clamped to 112..160 dp. Example: 360 dp
     * gives 210, clamped to 160; 250 dp gives 100, raised to 112. The shell stays 16 dp smaller
     * than the wrapper, and the preview is then refitted to the new shell.
     */
    private void resizeRecorderUi() {
        Configuration cfg = getResources().getConfiguration();
        boolean compact = cfg.screenHeightDp < 420;
        stage.setPadding(dp(14), dp(compact ? 6 : 16), dp(14), dp(compact ? 6 : 16));
        heading.setVisibility(compact ? View.GONE : View.VISIBLE);
        previewHint.setVisibility(compact ? View.GONE : View.VISIBLE);
        int side = dp(compact ? Math.max(112, Math.min(160, cfg.screenHeightDp - 150)) : 236);
        ViewGroup.LayoutParams wrapLp = circleWrap.getLayoutParams();
        wrapLp.width = side;
        wrapLp.height = side;
        circleWrap.setLayoutParams(wrapLp);
        FrameLayout.LayoutParams shellLp = (FrameLayout.LayoutParams) previewShell.getLayoutParams();
        shellLp.width = side - dp(16);
        shellLp.height = side - dp(16);
        previewShell.setLayoutParams(shellLp);
        timer.setTextSize(compact ? 20 : 24);
        timer.setPadding(0, dp(compact ? 3 : 18), 0, dp(3));
        actions.setPadding(0, dp(compact ? 6 : 10), 0, 0);
        configureTransform();
    }

    /**
     * Runs when the activity handles a configuration change itself, so the layout is re-sized in
     * place instead of being rebuilt.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeRecorderUi();
    }

    /**
     * Dedicated looper for camera open and session callbacks; onDestroy quits and joins it.
     */
    private void startCameraThread() {
        cameraThread = new HandlerThread("mayak-round-camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * If the texture already exists the camera opens now; otherwise onSurfaceTextureAvailable
     * opens it later.
     */
    private void startWhenReady() {
        if (preview.isAvailable()) openFrontCamera();
        else preview.setSurfaceTextureListener(this);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != REQUEST) return;
        boolean ok = true;
        // Each returned result must be granted; any refusal closes the recorder with a toast.
        for (int r : results) ok &= (r == PackageManager.PERMISSION_GRANTED);
        if (ok) startWhenReady();
        else {
            Toast.makeText(this, "Для видеокружка нужны камера и микрофон", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Takes the first front-facing lens, else the first listed camera; with no camera at all the
     * exception reaches the catch and fail. Camera and microphone permissions are checked again
     * right before openCamera, and the method returns quietly if either is missing.
     */
    private void openFrontCamera() {
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            cameraId = null;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics ch = manager.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;
                    recordSize = chooseSize(ch);
                    Integer o = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    if (o != null) sensorOrientation = o;
                    break;
                }
            }
            if (cameraId == null && manager.getCameraIdList().length > 0) {
                cameraId = manager.getCameraIdList()[0];
                CameraCharacteristics ch = manager.getCameraCharacteristics(cameraId);
                recordSize = chooseSize(ch);
                Integer o = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (o != null) sensorOrientation = o;
            }
            if (cameraId == null) throw new IllegalStateException("Камера не найдена");
            // Posted to the main thread so the preview is refitted once recordSize and
            // sensorOrientation are known.
            main.post(this::configureTransform);
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
            manager.openCamera(cameraId, cameraState, cameraHandler);
        } catch (Exception e) { fail("Не удалось открыть камеру: " + e.getMessage()); }
    }

    /**
     * Keeps only sizes with an area from 320x240 to 1280x720 and scores them as the area's
     * distance from 307 200 plus 500 times |3w - 4h|, which is zero for 4:3. Example: 640x480
     * scores 0; 800x600 scores 172 800; 720x480 scores 38 400 + 120 000 = 158 400. If nothing
     * qualifies, the first listed size is returned.
     */
    private Size chooseSize(CameraCharacteristics ch) {
        StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
        if (sizes == null || sizes.length == 0) return new Size(640, 480);
        // Prefer sizes close to 640x480 with a 4:3 aspect ratio.
        Size best = sizes[0];
        long bestScore = Long.MAX_VALUE;
        for (Size s : sizes) {
            long area = (long) s.getWidth() * s.getHeight();
            if (area < 320L * 240L || area > 1280L * 720L) continue;
            long score = Math.abs(area - 640L * 480L) + Math.abs(s.getWidth() * 3L - s.getHeight() * 4L) * 500L;
            if (score < bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    /**
     * Waits for layout by reposting itself until the shell has a width. It adds display rotation
     * to sensor orientation and sizes the texture so its short side equals the shell width and its
     * long side is width times aspect. The texture is centred and overflows the clipped circle,
     * giving a centre crop. Example: a 600 px shell with 640x480 gives 800x600 in the portrait
     * case, shown upright after the 90° rotation.
     */
    private void configureTransform() {
        if (preview == null || previewShell == null || recordSize == null) return;
        int w = previewShell.getWidth();
        if (w <= 0) { previewShell.post(this::configureTransform); return; }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        int orientation = (sensorOrientation + degrees) % 360;
        float ratio = (float) recordSize.getWidth() / Math.max(1, recordSize.getHeight());
        int pw, ph;
        boolean portrait = orientation == 90 || orientation == 270;
        if (portrait) {
            // The view is rotated, so the long side is its width.
            ph = w;
            pw = Math.max(w, Math.round(w * ratio));
        } else {
            pw = w;
            ph = Math.max(w, Math.round(w * ratio));
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph, Gravity.CENTER);
        preview.setLayoutParams(lp);
        preview.setPivotX(pw / 2f);
        preview.setPivotY(ph / 2f);
        preview.setRotation(orientation);
        // Mirror the local preview horizontally.
        preview.setScaleX(-1f);
        preview.setScaleY(1f);
        // Clears any texture matrix; the fit is done purely with layout size and view rotation.
        preview.setTransform(null);
    }

    /**
     * Runs on the camera thread from onOpened. The recorder must be prepared before getSurface is
     * valid. The preview buffer is set to recordSize so both targets get frames of the same size
     * from one TEMPLATE_RECORD repeating request.
     */
    private void createRecordingSession() {
        try {
            output = ChatMedia.captureFile(this);
            prepareRecorder();
            SurfaceTexture st = preview.getSurfaceTexture();
            if (st == null) throw new IllegalStateException("Превью не готово");
            st.setDefaultBufferSize(recordSize.getWidth(), recordSize.getHeight());
            // Local Surface named preview shadows the TextureView field for the rest of this
            // method.
            Surface preview = new Surface(st);
            Surface recordSurface = recorder.getSurface();
            final CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(preview);
            builder.addTarget(recordSurface);
            camera.createCaptureSession(Arrays.asList(preview, recordSurface), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    // The camera may have been closed while the session was configuring; in that
                    // case the session is not used.
                    if (camera == null) return;
                    session = s;
                    try {
                        s.setRepeatingRequest(builder.build(), null, cameraHandler);
                        // Recorder start is posted to the main thread because it updates views and
                        // the ticker.
                        main.post(() -> startRecorder());
                    } catch (Exception e) { fail("Не удалось запустить камеру: " + e.getMessage()); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) { fail("Не удалось настроить запись"); }
            }, cameraHandler);
        } catch (Exception e) { fail("Не удалось подготовить запись: " + e.getMessage()); }
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then file, encoders and size,
     * then prepare. Surface video source means frames arrive through getSurface rather than a
     * camera object.
     */
    private void prepareRecorder() throws Exception {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(output.getAbsolutePath());
        recorder.setVideoEncodingBitRate(900_000);
        recorder.setVideoFrameRate(24);
        recorder.setVideoSize(recordSize.getWidth(), recordSize.getHeight());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(64_000);
        recorder.setAudioSamplingRate(44_100);
        recorder.setOrientationHint(orientationHint());
        recorder.setMaxDuration((int) MAX_MS);
        recorder.setMaxFileSize(MAX_FILE_BYTES);
        // Either limit ends recording as a kept clip; the finish is posted to the main thread,
        // where finishRecording and the UI run.
        recorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                    || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                main.post(() -> finishRecording(true));
            }
        });
        recorder.prepare();
    }

    /**
     * Maps display rotation to the playback rotation tag. A 270° sensor at ROTATION_0 gives 270,
     * and a 90° sensor at ROTATION_90 gives 0. Any sensor value other than 270 uses the 90° table.
     */
    private int orientationHint() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int d = rotation == Surface.ROTATION_90 ? 1 : rotation == Surface.ROTATION_180 ? 2
                : rotation == Surface.ROTATION_270 ? 3 : 0;
        int forSensor90 = new int[]{90, 0, 270, 180}[d];
        int forSensor270 = new int[]{270, 180, 90, 0}[d];
        return sensorOrientation == 270 ? forSensor270 : forSensor90;
    }

    /**
     * Starts at most once, and not after the activity began finishing. Losing audio focus cancels
     * the recording. The ticker is removed before posting so only one chain runs.
     */
    private void startRecorder() {
        if (recording || recorder == null || isFinishing()) return;
        try {
            audioFocus = RecordingAudioFocus.acquire(this, this::cancelRecording);
            recorder.start();
            recording = true;
            startedAt = SystemClock.elapsedRealtime();
            status.setText("● Запись идёт");
            status.setTextColor(0xFFED4B58);
            if (ring != null) ring.setProgress(0);
            main.removeCallbacks(ticker);
            main.post(ticker);
        } catch (Exception e) { fail("Не удалось начать запись: " + e.getMessage()); }
    }

    /**
     * Example: Send pressed 500 ms after start shows the toast and recording continues. The check
     * applies only when keeping, so an early cancel goes through. Repeating capture stops before
     * recorder.stop, and complete is set only if stop returns normally. The file is returned only
     * when it is kept, complete and non-empty; otherwise it is deleted and the result is
     * cancelled. The reported duration is measured after stopping.
     */
    private void finishRecording(boolean keep) {
        if (finishingRecord) return;
        if (keep && recording && SystemClock.elapsedRealtime() - startedAt < MIN_MS) {
            Toast.makeText(this, "Запишите хотя бы секунду", Toast.LENGTH_SHORT).show();
            return;
        }
        finishingRecord = true;
        main.removeCallbacks(ticker);
        if (ring != null) ring.setProgress(0);
        boolean complete = false;
        try {
            if (session != null) try { session.stopRepeating(); } catch (Exception ignored) {}
            if (recording && recorder != null) { recorder.stop(); complete = true; }
        } catch (Exception ignored) {}
        recording = false;
        closeCamera();
        if (keep && complete && output != null && output.exists() && output.length() > 0) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("path", output.getAbsolutePath())
                    .putExtra("duration", Math.max(0, SystemClock.elapsedRealtime() - startedAt)));
        } else {
            if (output != null) output.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
        // Finishes without a transition animation.
        overridePendingTransition(0, 0);
    }

    private void cancelRecording() { finishRecording(false); }

    /**
     * Releases in order: audio focus, session, camera, recorder. Each step is caught separately so
     * one failure cannot skip the rest, and fields are nulled so repeated calls from
     * finishRecording and onDestroy do nothing.
     */
    private void closeCamera() {
        if (audioFocus != null) { audioFocus.close(); audioFocus = null; }
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        session = null;
        try { if (camera != null) camera.close(); } catch (Exception ignored) {}
        camera = null;
        try { if (recorder != null) { recorder.reset(); recorder.release(); } } catch (Exception ignored) {}
        recorder = null;
    }

    /**
     * May be called from the camera thread, so it hops to the main thread; once finishing, it
     * neither toasts nor cancels again.
     */
    private void fail(String message) {
        main.post(() -> {
            if (isFinishing()) return;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            cancelRecording();
        });
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int width, int height) { openFrontCamera(); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int width, int height) { configureTransform(); }
    /**
     * Returning true lets the TextureView release its SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}

    @Override public void onBackPressed() { cancelRecording(); }
    /**
     * Leaving the screen mid-recording discards the clip; before recording starts, pausing does
     * not cancel.
     */
    @Override protected void onPause() { if (recording && !finishingRecord) cancelRecording(); super.onPause(); }
    /**
     * Drops pending main-thread work (ticker, posted fail, startRecorder or finish) before
     * releasing the camera, then waits up to 700 ms for the camera thread to end.
     */
    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        closeCamera();
        if (cameraThread != null) {
            cameraThread.quitSafely();
            try { cameraThread.join(700); } catch (InterruptedException ignored) {}
            cameraThread = null;
        }
        super.onDestroy();
    }
}
