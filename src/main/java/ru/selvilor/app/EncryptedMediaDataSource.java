/*
 * Streams a decrypted attachment to a Media3 player, taking 128 KiB blocks from a
 * MediaStreamCache.Session. open validates the requested range against the session size and
 * returns the byte count to deliver; read fetches the block covering the current position when it
 * changes and copies from it; close zeroes the held block and closes the session. session.check
 * runs before and after each block fetch.
 */
package ru.selvilor.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

final class EncryptedMediaDataSource extends BaseDataSource {
    private final Context context;
    private final String id, aad;
    private final JSONObject descriptor;
    private MediaStreamCache.Session session;
    private byte[] block;
    /**
     * -1 means no block is held, so the first read always fetches.
     */
    private int index = -1;
    private long position, remaining;
    private Uri uri;
    private boolean opened;

    EncryptedMediaDataSource(Context context, String id, String aad, JSONObject descriptor) {
        // Passing true marks this source as network-backed for Media3's transfer listeners.
        super(true);
        this.context = context.getApplicationContext();
        this.id = id;
        this.aad = aad;
        this.descriptor = descriptor;
    }

    @Override public long open(DataSpec spec) throws IOException {
        // Closing first releases any session and block left from an earlier open.
        close();
        transferInitializing(spec);
        try {
            session = new MediaStreamCache.Session(context, id, aad, descriptor);
            // A position equal to the size is allowed and yields zero remaining bytes.
            if (spec.position < 0 || spec.position > session.size || spec.length < -1)
                throw new IOException("Неверный диапазон видео");
            position = spec.position;
            // Example: size 1,000,000, position 900,000 and length unset give 100,000; a longer
            // requested length is clamped to the same value.
            remaining = spec.length == C.LENGTH_UNSET ? session.size - position
                    : Math.min(spec.length, session.size - position);
            uri = spec.uri;
            opened = true;
            transferStarted(spec);
            return remaining;
        } catch (Exception error) {
            close();
            throw new IOException("Не удалось открыть защищённый поток", error);
        }
    }

    @Override public int read(byte[] buffer, int offset, int amount) throws IOException {
        if (offset < 0 || amount < 0 || amount > buffer.length - offset)
            throw new IndexOutOfBoundsException();
        if (amount == 0) return 0;
        if (!opened) throw new IOException("Видео закрыто");
        try {
            session.check();
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            // Decrypted blocks are 128 KiB each.
            int fileIndex = (int) (position / 131072L);
            if (index != fileIndex) {
                byte[] next = session.block(fileIndex);
                // The old block is zeroed only after the next one is fetched, so a failed fetch
                // keeps the previous state.
                if (block != null) Arrays.fill(block, (byte) 0);
                block = next;
                index = fileIndex;
            }
            session.check();
            int blockOffset = (int) (position % 131072L);
            // Copying stops at the block end, so one read never spans two blocks; the caller reads
            // again for the rest.
            int copied = (int) Math.min(Math.min(amount, remaining), block.length - blockOffset);
            System.arraycopy(block, blockOffset, buffer, offset, copied);
            position += copied;
            remaining -= copied;
            bytesTransferred(copied);
            return copied;
        } catch (Exception error) {
            throw new IOException("Проверка или загрузка блока видео не выполнена", error);
        }
    }

    @Override public Uri getUri() { return uri; }

    @Override public void close() {
        if (block != null) Arrays.fill(block, (byte) 0);
        block = null;
        if (session != null) session.close();
        session = null;
        index = -1;
        uri = null;
        remaining = 0;
        // transferEnded is reported only when open had reported transferStarted.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
