/*
 * Takes duration and video size only from MP4 and WAV, reading the stream to its end before
 * answering, while ExoPlayer's extractors cover many more containers and read only what playback
 * needs.
 */
package androidx.media3.exoplayer;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Part of the media3 stand-in: reads a whole stream through its data source and takes the
 * duration (and video size) from an MP4 moov box or a WAV header. Other containers are refused,
 * as ExoPlayer refuses a stream no extractor can read.
 */
final class ContainerProbe {
    /** Returns {durationMs, width, height}. */
    static long[] read(DataSource source, Uri uri) throws IOException {
        source.open(new DataSpec(uri));
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new InputStream() {
                @Override public int read() throws IOException { byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff; }
                @Override public int read(byte[] b, int off, int len) throws IOException { int n = source.read(b, off, len); return n == C.RESULT_END_OF_INPUT ? -1 : n; }
            }));
            long[] meta = {C.TIME_UNSET, 0, 0};
            byte[] head = new byte[8];
            if (fill(in, head) && "RIFF".equals(tag(head, 0))) {
                in.readFully(head, 0, 4); long rate = 0;
                if ("WAVE".equals(tag(head, 0))) while (fill(in, head)) {
                    long size = ByteBuffer.wrap(head, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL, padded = size + (size & 1);
                    if ("fmt ".equals(tag(head, 0)) && padded >= 12 && padded < 1024) { byte[] f = new byte[(int) padded]; in.readFully(f); rate = ByteBuffer.wrap(f, 8, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL; continue; }
                    if ("data".equals(tag(head, 0)) && rate > 0) meta[0] = size * 1000 / rate;
                    skip(in, padded);
                }
            } else if ("ftyp".equals(tag(head, 4))) {
                do {
                    long size = ByteBuffer.wrap(head).getInt() & 0xffffffffL, body = size == 1 ? in.readLong() - 16 : size == 0 ? Long.MAX_VALUE : size - 8;
                    if (body < 0) break;
                    if ("moov".equals(tag(head, 4)) && body <= 1 << 24) { byte[] moov = new byte[(int) body]; in.readFully(moov); walk(ByteBuffer.wrap(moov), 0, moov.length, meta); }
                    else skip(in, body);
                } while (fill(in, head));
            }
            skip(in, Long.MAX_VALUE);
            if (meta[0] == C.TIME_UNSET) throw new IOException("None of the available extractors could read the stream");
            return meta;
        } finally { source.close(); }
    }

    private static void walk(ByteBuffer b, int from, int to, long[] meta) {
        while (from + 8 <= to) {
            int size = b.getInt(from), body = from + 8; String type = new String(b.array(), from + 4, 4, StandardCharsets.US_ASCII);
            if (size < 8 || size > to - from) return;
            boolean v1 = b.get(body) == 1;
            if ("trak".equals(type)) walk(b, body, from + size, meta);
            else if ("mvhd".equals(type)) {
                long scale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL, d = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                if (scale > 0) meta[0] = d * 1000 / scale;
            } else if ("tkhd".equals(type) && meta[1] == 0) { int at = body + (v1 ? 88 : 76); meta[1] = b.getInt(at) >>> 16; meta[2] = b.getInt(at + 4) >>> 16; }
            from += size;
        }
    }

    private static boolean fill(DataInputStream in, byte[] b) throws IOException {
        try { in.readFully(b); return true; } catch (EOFException end) { return false; }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) { long s = in.skip(Math.min(n, 1 << 20)); if (s <= 0) return; n -= s; }
    }

    private static String tag(byte[] b, int at) { return new String(b, at, 4, StandardCharsets.US_ASCII); }

    private ContainerProbe() {}
}
