package androidx.media3.exoplayer.source;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.RawResourceDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for media3's DefaultMediaSourceFactory (androidx.media3:media3-exoplayer): hands the
 * stand-in player a data source for each load, from the factory set here, or else one reading
 * file, content and raw-resource URIs.
 */
public final class DefaultMediaSourceFactory {
    private final Context context;
    private DataSource.Factory factory;

    public DefaultMediaSourceFactory(Context context) { this.context = context.getApplicationContext(); }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory factory) { this.factory = factory; return this; }

    public DataSource createDataSource() { return factory != null ? factory.createDataSource() : new StreamSource(context); }

    private static final class StreamSource extends BaseDataSource {
        private final Context context;
        private InputStream in;
        private Uri uri;

        StreamSource(Context context) { super(false); this.context = context; }

        @Override public long open(DataSpec spec) throws IOException {
            uri = spec.uri; String scheme = uri.getScheme();
            long length = C.LENGTH_UNSET;
            // Only file paths, raw resources and content-resolver URIs open here, while media3's
            // DefaultDataSource also reads http(s) and asset URIs.
            if (scheme == null || "file".equals(scheme)) { File file = new File(uri.getPath()); in = new FileInputStream(file); length = file.length(); }
            else if (RawResourceDataSource.SCHEME.equals(scheme)) in = context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()));
            else in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("Cannot open " + uri);
            in.skipNBytes(spec.position);
            return length == C.LENGTH_UNSET ? length : length - spec.position;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = in.read(buffer, offset, length);
            return n < 0 ? C.RESULT_END_OF_INPUT : n;
        }

        @Override public Uri getUri() { return uri; }

        @Override public void close() throws IOException { if (in != null) in.close(); in = null; uri = null; }
    }
}
