package androidx.camera.video;

/**
 * Stand-in for CameraX's FallbackStrategy (androidx.camera:camera-video). The stand-in camera
 * records every quality, so a fallback is never needed.
 */
public final class FallbackStrategy {
    private FallbackStrategy() {}
    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) { return new FallbackStrategy(); }
}
