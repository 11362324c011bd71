package androidx.media3.exoplayer;

/**
 * Stand-in for media3's DefaultLoadControl (androidx.media3:media3-exoplayer). The stand-in
 * player reads a stream through once to learn its length and buffers no samples, so the limits
 * are accepted and not kept.
 */
public final class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) { return this; }
        public Builder setTargetBufferBytes(int targetBufferBytes) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
    private DefaultLoadControl() {}
}
