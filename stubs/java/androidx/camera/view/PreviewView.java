package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/**
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view): a black frame, since the
 * stand-in camera delivers no frames to its surface provider.
 */
public final class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }
    public enum ScaleType { FILL_CENTER }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

    public PreviewView(Context context) { super(context); setBackgroundColor(Color.BLACK); }

    public void setImplementationMode(ImplementationMode mode) {}
    public void setScaleType(ScaleType scaleType) {}
    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
