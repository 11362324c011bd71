package androidx.media3.common;

/** Stand-in for media3's VideoSize (androidx.media3:media3-common): size read from the container. */
public final class VideoSize {
    public final int width, height;
    public final float pixelWidthHeightRatio = 1f;
    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
