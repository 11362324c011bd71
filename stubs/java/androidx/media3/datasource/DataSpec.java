package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

/** Stand-in for media3's DataSpec (androidx.media3:media3-datasource): what to open, from where, how much. */
public final class DataSpec {
    public final Uri uri;
    public final long position, length;
    public DataSpec(Uri uri) { this.uri = uri; position = 0; length = C.LENGTH_UNSET; }
}
