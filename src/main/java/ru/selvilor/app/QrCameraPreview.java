/*
 * Hosts a camera SurfaceView and sizes it to cover the frame at the buffer's aspect ratio,
 * centring it so the overflow is clipped evenly. buffer records the camera frame size and sensor
 * rotation, then requests a new layout.
 */
package ru.selvilor.app;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

final class QrCameraPreview extends FrameLayout {
    private int bufferWidth = 1, bufferHeight = 1, rotation;
    QrCameraPreview(Context context, SurfaceView surfaceView) { super(context); setClipChildren(true); setClipToPadding(true); addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); }
    /**
     * Non-positive sizes are ignored, so the scale calculation never divides by zero.
     */
    void buffer(int width, int height, int sensorRotation) { if (width > 0 && height > 0) { bufferWidth = width; bufferHeight = height; rotation = sensorRotation; requestLayout(); } }
    /**
     * For a 90 or 270 degree rotation the buffer's width and height are swapped. Example: a
     * 640×480 buffer at 90 degrees in a 1080×1080 frame gives scale max(1080/480, 1080/640) = 2.25
     * and a child of 1080×1440.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) { int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec); setMeasuredDimension(w, h); int vw = rotation % 180 == 0 ? bufferWidth : bufferHeight, vh = rotation % 180 == 0 ? bufferHeight : bufferWidth; double scale = Math.max(w / (double) vw, h / (double) vh); View v = getChildAt(0); v.measure(MeasureSpec.makeMeasureSpec((int) Math.ceil(vw * scale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) Math.ceil(vh * scale), MeasureSpec.EXACTLY)); }
    /**
     * The offsets go negative for an oversized child, which centres it so equal amounts are
     * clipped on each side.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { View v = getChildAt(0); int x = (getWidth() - v.getMeasuredWidth()) / 2, y = (getHeight() - v.getMeasuredHeight()) / 2; v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight()); }
}
