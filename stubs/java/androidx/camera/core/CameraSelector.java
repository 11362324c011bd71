package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

/** Stand-in for CameraX's CameraSelector (androidx.camera:camera-core): picks a camera by the way its lens faces. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(CameraCharacteristics.LENS_FACING_FRONT);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(CameraCharacteristics.LENS_FACING_BACK);
    private final int lensFacing;
    private CameraSelector(int lensFacing) { this.lensFacing = lensFacing; }
    public int getLensFacing() { return lensFacing; }
}
