package androidx.camera.video;

/** Stand-in for CameraX's QualitySelector (androidx.camera:camera-video): the quality to record in. */
public final class QualitySelector {
    final Quality quality;
    private QualitySelector(Quality quality) { this.quality = quality; }
    public static QualitySelector from(Quality quality, FallbackStrategy fallback) { return new QualitySelector(quality); }
}
