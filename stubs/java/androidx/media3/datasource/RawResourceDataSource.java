package androidx.media3.datasource;

import android.net.Uri;

/** Stand-in for media3's RawResourceDataSource (androidx.media3:media3-datasource): the URI of a res/raw file. */
public final class RawResourceDataSource {
    public static final String SCHEME = "rawresource";
    public static Uri buildRawResourceUri(int rawResourceId) { return Uri.parse(SCHEME + ":///" + rawResourceId); }
    private RawResourceDataSource() {}
}
