package androidx.camera.video;

/** Stand-in for CameraX's Quality (androidx.camera:camera-video): a recording size; SD is 720×480. */
public final class Quality {
    public static final Quality SD = new Quality(720, 480);
    final int width, height;
    private Quality(int width, int height) { this.width = width; this.height = height; }
}
