package ru.selvilor.app;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Per-account sound stored encrypted in app files, holding at most LIMIT (1 MiB) of audio bytes.
 */
final class SoundAsset {
    static final int LIMIT = 1024 * 1024;

    final byte[] data;
    final String mime;
    final long duration;

    SoundAsset(byte[] data, String mime, long duration) {
        this.data = data;
        this.mime = mime;
        this.duration = duration;
    }

    /**
     * The name carries only a hash of the account key. The owner and realm stored inside are what
     * load() checks.
     */
    private static File file(Context ctx, String kind) {
        String hash = Integer.toHexString(ProfileScope.cacheKey(ctx, Api.prefs(ctx).getString("user_id", ""))
            .hashCode());
        return new File(ctx.getFilesDir(), "sound-" + hash + "-" + kind + ".bin");
    }

    static boolean exists(Context ctx, String kind) {
        return file(ctx, kind).isFile();
    }

    static void remove(Context ctx, String kind) {
        new AtomicFile(file(ctx, kind)).delete();
    }

    static SoundAsset load(Context ctx, String kind) throws Exception {
        String user = Api.prefs(ctx).getString("user_id", "");
        String realm = ProfileScope.realm(ctx);
        // The plaintext is wiped in the finally block, whether parsing succeeds or fails.
        byte[] plain = E2eeLocalCipher.open(new AtomicFile(file(ctx, kind)).readFully());
        try {
            JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // Refuses a file written for another user id or realm even though it decrypts.
            if (!user.equals(object.optString("owner")) ||
                !realm.equals(object.optString("realm")))
                throw new SecurityException("Мелодия другого аккаунта");
            byte[] data = Base64.decode(object.getString("data"), Base64.DEFAULT);
            // LIMIT is enforced again on load, not only at import.
            if (data.length > LIMIT) throw new IOException("Мелодия слишком большая");
            return new SoundAsset(data, object.getString("mime"),
                object.getLong("duration"));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    static void importFrom(Context ctx, Uri source, String kind) throws Exception {
        String user = Api.prefs(ctx).getString("user_id", "");
        String realm = ProfileScope.realm(ctx);
        byte[] sealed;
        MediaExtractor ex = new MediaExtractor();
        File temp = null;
        byte[] data = null;
        try {
            ex.setDataSource(ctx, source, null);
            int track = -1;
            MediaFormat selected = null;
            // The first MP3 or AAC track wins and the other tracks are ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime) ||
                    MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                    track = i;
                    selected = f;
                    break;
                }
            }
            if (track < 0) throw new IOException("Выберите MP3 или M4A/AAC");
            ex.selectTrack(track);
            boolean mpeg = MediaFormat.MIMETYPE_AUDIO_MPEG.equals(selected.getString(MediaFormat.KEY_MIME));
            // MP3 frames are kept as a raw stream. AAC samples are remuxed into an MP4 container
            // through a temp file.
            String outMime = mpeg ? "audio/mpeg" : "audio/mp4";
            ByteArrayOutputStream sourceBytes = new ByteArrayOutputStream();
            MediaMuxer mux = null;
            int outputTrack = -1;
            long written = 0, duration = 0;
            try {
                if (!mpeg) {
                    temp = File.createTempFile("ring-import-", ".m4a", ctx.getCacheDir());
                    mux = new MediaMuxer(temp.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    outputTrack = mux.addTrack(selected);
                    mux.start();
                }
                ByteBuffer buf = ByteBuffer.allocate(128 * 1024);
                // Copies at most the first 30 s, since sample time is in microseconds. It stops
                // before the total passes LIMIT minus 16 KiB, and the result is checked against
                // LIMIT again after muxing.
                while (ex.getSampleTime() >= 0 && ex.getSampleTime() < 30_000_000L) {
                    buf.clear();
                    int n = ex.readSampleData(buf, 0);
                    if (n <= 0 || written + n > LIMIT - 16 * 1024) break;
                    long presentation = ex.getSampleTime();
                    if (mpeg) sourceBytes.write(buf.array(), 0, n);
                    else {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.set(0, n, presentation, 0);
                        buf.position(0);
                        buf.limit(n);
                        mux.writeSampleData(outputTrack, buf, info);
                    }
                    written += n;
                    // Duration is in ms: last sample start plus 25, capped at 30000. A sample at
                    // 12_000_000 us gives 12025.
                    duration = Math.min(30_000, presentation / 1000 + 25);
                    ex.advance();
                }
                if (written == 0) throw new IOException("В этом файле нет доступной аудиозаписи");
            } finally {
                if (mux != null) {
                    // release() runs even when stop() throws. With no sample written stop() fails,
                    // and that failure is dropped so the "no audio" IOException reaches the user.
                    try {
                        mux.stop();
                    } catch (IllegalStateException empty) {
                        if (written > 0) throw empty;
                    } finally {
                        mux.release();
                    }
                }
            }
            data = mpeg ? sourceBytes.toByteArray() : Files.readAllBytes(temp.toPath());
            if (data.length > LIMIT) throw new IOException("Фрагмент слишком большой");
            // The sealed payload records owner and realm so that load() can refuse another
            // account's file.
            byte[] encoded = Api.obj("owner", user, "realm", realm, "mime", outMime,
                "duration", duration, "data",
                Base64.encodeToString(data, Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8);
            try {
                sealed = E2eeLocalCipher.seal(encoded);
            } finally {
                Arrays.fill(encoded, (byte) 0);
            }
            // Checked just before writing, with the user and realm read at the start of the
            // import.
            ProfileScope.require(ctx, user, realm);
            AtomicFile out = new AtomicFile(file(ctx, kind));
            FileOutputStream stream = null;
            // AtomicFile replaces the old file only on finishWrite. On any error, failWrite drops
            // the partial write and the previous sound stays.
            try {
                stream = out.startWrite();
                stream.write(sealed);
                out.finishWrite(stream);
            } catch (Throwable error) {
                if (stream != null) out.failWrite(stream);
                throw error;
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        } finally {
            // On every path the extractor is released, the temp file deleted and the audio bytes
            // wiped.
            ex.release();
            if (temp != null) temp.delete();
            if (data != null) Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Serves an in-memory clip to the media framework. close() zeroes the array passed in, so the
     * caller's bytes are gone once the source closes, and reads are synchronized with close.
     */
    static android.media.MediaDataSource source(byte[] bytes) {
        return new android.media.MediaDataSource() {
            private boolean closed;

            @Override
            public synchronized int readAt(long position, byte[] buffer,
                int offset, int size) throws IOException {
                if (closed) throw new IOException("Источник закрыт");
                if (position < 0) throw new IOException("Неверная позиция");
                // -1 signals end of data.
                if (position >= bytes.length) return -1;
                // The count never exceeds size or the remaining bytes, and position < length keeps
                // the int cast in range.
                int count = (int) Math.min(size, bytes.length - position);
                System.arraycopy(bytes, (int) position, buffer, offset, count);
                return count;
            }

            @Override
            public long getSize() {
                return bytes.length;
            }

            @Override
            public synchronized void close() {
                closed = true;
                Arrays.fill(bytes, (byte) 0);
            }
        };
    }
}
