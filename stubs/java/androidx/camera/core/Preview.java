package androidx.camera.core;

/**
 * Stand-in for CameraX's Preview (androidx.camera:camera-core). The stand-in camera delivers no
 * frames, so a surface provider is never asked for a surface and rotation has nothing to turn.
 */
public final class Preview extends UseCase {
    public interface SurfaceProvider {}

    public static final class Builder {
        public Builder setTargetRotation(int rotation) { return this; }
        public Preview build() { return new Preview(); }
    }

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider provider) {}
}
