package androidx.camera.video;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Stand-in for CameraX's Recording (androidx.camera:camera-video), a device recording with no
 * camera frames: while its VideoCapture is bound and active it writes the bytes its bit rate
 * gives (video, plus 64 kbit/s audio when enabled) into the mdat of an MP4 at the output path,
 * every 100 ms, reporting Start, then Status; it ends at stop() or at the duration or size limit,
 * writing a moov (duration and frame size), and reports Finalize.
 */
public final class Recording {
    private static final long TICK_MS = 100;
    private static final int HEADER = 32, MOOV = 216;
    private final Recorder recorder;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final boolean persistent;
    private final long bytesPerSecond, durationLimitNanos, sizeLimit;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private RandomAccessFile file;
    private long bytes, nanos, last;
    private boolean finished;

    Recording(Recorder recorder, FileOutputOptions options, boolean persistent, boolean audio, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder; this.persistent = persistent; this.executor = executor; this.listener = listener;
        // Audio only adds a fixed 64 kbit/s of zero bytes; no microphone is read.
        bytesPerSecond = (recorder.bitRate + (audio ? 64_000L : 0L)) / 8;
        durationLimitNanos = options.getDurationLimitMillis() * 1_000_000L; sizeLimit = options.getFileSizeLimit();
        last = SystemClock.elapsedRealtimeNanos();
        try {
            file = new RandomAccessFile(options.getFile(), "rw"); file.setLength(0);
            ByteBuffer head = ByteBuffer.allocate(HEADER);
            head.putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp41")).putInt(0).put(ascii("mdat"));
            file.write(head.array()); bytes = HEADER;
            handler.post(() -> emit(new VideoRecordEvent.Start(stats())));
            handler.postDelayed(tick, TICK_MS);
        } catch (IOException e) { handler.post(() -> finish(VideoRecordEvent.Finalize.ERROR_UNKNOWN)); }
    }

    public void stop() {
        if (finished) return;
        try { int error = advance(); finish(error >= 0 ? error : VideoRecordEvent.Finalize.ERROR_NONE); }
        catch (IOException e) { finish(VideoRecordEvent.Finalize.ERROR_UNKNOWN); }
    }

    private void tick() {
        try {
            int error = advance();
            if (error >= 0) { finish(error); return; }
            emit(new VideoRecordEvent.Status(stats()));
            handler.postDelayed(tick, TICK_MS);
        } catch (IOException e) { finish(VideoRecordEvent.Finalize.ERROR_UNKNOWN); }
    }

    /** Writes what was recorded since the last call; returns the error that ends the recording, or -1. */
    private int advance() throws IOException {
        long now = SystemClock.elapsedRealtimeNanos(), dt = now - last; last = now;
        if (recorder.capture == null || !recorder.capture.isActive()) return persistent ? -1 : VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE;
        int error = -1;
        if (durationLimitNanos > 0 && nanos + dt >= durationLimitNanos) { dt = durationLimitNanos - nanos; error = VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED; }
        long add = bytesPerSecond * dt / 1_000_000_000L;
        if (sizeLimit > 0 && bytes + add + MOOV >= sizeLimit) {
            add = Math.max(0, sizeLimit - MOOV - bytes); dt = add * 1_000_000_000L / bytesPerSecond;
            error = VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED;
        }
        // The mdat is filled with zero bytes at the bit rate, so size and duration grow as in
        // CameraX but the file holds no encoded frames.
        for (long left = add; left > 0; left -= 65536) file.write(new byte[(int) Math.min(left, 65536)]);
        bytes += add; nanos += dt;
        return error;
    }

    private void finish(int error) {
        if (finished) return;
        finished = true; handler.removeCallbacks(tick); recorder.active = null;
        try {
            if (file != null) {
                file.seek(24); file.writeInt((int) (bytes - 24)); file.seek(bytes); file.write(moov(nanos / 1_000_000L, recorder.quality));
                bytes += MOOV; file.close();
            }
        } catch (IOException e) { error = VideoRecordEvent.Finalize.ERROR_UNKNOWN; }
        emit(new VideoRecordEvent.Finalize(stats(), error));
    }

    /** moov with mvhd (timescale 1000) and one video trak whose tkhd carries the frame size. */
    private static byte[] moov(long durationMs, Quality quality) {
        ByteBuffer b = ByteBuffer.allocate(MOOV);
        b.putInt(MOOV).put(ascii("moov"));
        b.putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        matrix(b); b.put(new byte[24]).putInt(2);
        b.putInt(100).put(ascii("trak")).putInt(92).put(ascii("tkhd")).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt((int) durationMs).put(new byte[16]);
        matrix(b); b.putInt(quality.width << 16).putInt(quality.height << 16);
        return b.array();
    }

    private static void matrix(ByteBuffer b) { b.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000); }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private RecordingStats stats() { return new RecordingStats(bytes, nanos); }

    private void emit(VideoRecordEvent event) { executor.execute(() -> listener.accept(event)); }
}
