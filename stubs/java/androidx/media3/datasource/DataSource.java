package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

/** Stand-in for media3's DataSource (androidx.media3:media3-datasource): a stream the player opens and reads. */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    long open(DataSpec spec) throws IOException;
    int read(byte[] buffer, int offset, int length) throws IOException;
    Uri getUri();
    void close() throws IOException;
}
