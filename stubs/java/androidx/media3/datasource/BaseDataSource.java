package androidx.media3.datasource;

/**
 * Stand-in for media3's BaseDataSource (androidx.media3:media3-datasource). The transfer calls
 * feed transfer listeners (bandwidth meters) in media3; the stand-in player registers none, so
 * they report to no one.
 */
public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean isNetwork) {}
    protected final void transferInitializing(DataSpec spec) {}
    protected final void transferStarted(DataSpec spec) {}
    protected final void bytesTransferred(int bytes) {}
    protected final void transferEnded() {}
}
