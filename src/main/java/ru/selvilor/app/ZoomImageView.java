/*
 * An image view that fits its picture to the view and lets the user zoom from 1x to 6x of that fit
 * by pinching or double-tapping, pan while zoomed, and swipe sideways at fit scale to run gallery
 * callbacks. Each touch goes to the pinch and tap detectors first, then onTouchEvent follows one
 * finger for panning and swipes. All zoom and pan changes end in updateMatrix, which clamps the
 * offset and builds the image matrix; it does nothing until a drawable is set and the view has a
 * size.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * zoom multiplies the fit scale, dx and dy offset the image centre from the view centre in pixels,
 * pointer is -1 between gestures, and multi marks that a second finger touched so the gesture is
 * not taken as a swipe.
 */
final class ZoomImageView extends ImageView { private final ScaleGestureDetector pinch; private final GestureDetector taps; private Runnable previous; private Runnable next; private float zoom = 1f; private float dx; private float dy; private int pointer = -1; private float downX; private float downY; private float lastX; private float lastY; private boolean multi;
    ZoomImageView(Context context) { super(context); setScaleType(ScaleType.MATRIX); setClickable(true); setContentDescription("Фотография. Увеличение двумя пальцами или двойным нажатием."); pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() { @Override public boolean onScale(ScaleGestureDetector detector) { scaleTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()); return true; } }); taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() { @Override public boolean onDown(MotionEvent event) { return true; }
            // Above 1.05 a double tap returns to fit; otherwise it zooms to 2.5 around the tapped
            // point.
            @Override public boolean onDoubleTap(MotionEvent event) { scaleTo(zoom > 1.05f ? 1f : 2.5f, event.getX(), event.getY()); return true; }

            @Override public boolean onSingleTapConfirmed(MotionEvent event) { performClick(); return true; } }); }
    void setGalleryActions(Runnable newPrevious, Runnable newNext) { previous = newPrevious; next = newNext; } void resetZoom() { zoom = 1f; dx = 0f; dy = 0f; updateMatrix(); }

    @Override public void setImageBitmap(Bitmap bitmap) { super.setImageBitmap(bitmap); resetZoom(); }
    @Override public void setImageDrawable(Drawable drawable) { super.setImageDrawable(drawable); zoom = 1f; dx = 0f; dy = 0f; updateMatrix(); }
    /**
     * The fit scale and clamp limits depend on the view size, so the matrix is rebuilt here.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); updateMatrix(); }

    /**
     * For a 2000x1000 image in a 1000x1000 view this gives min(0.5, 1.0) = 0.5; a missing or
     * sizeless drawable gives 1.
     */
    private float fit() { Drawable d = getDrawable(); if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return 1f; return Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight()); }
    private void scaleTo(float requested, float focusX, float focusY) {
        float oldZoom = zoom; zoom = Math.max(1f, Math.min(6f, requested));
        // Keeps the focus point still: with width 1000, dx 0, focus x 750 and zoom going from 1 to
        // 2, dx = 750 + (500 - 750) * 2 - 500 = -250.
        float scale = zoom / oldZoom; dx = focusX + ((dx + getWidth() / 2f) - focusX) * scale - getWidth() / 2f; dy = focusY + ((dy + getHeight() / 2f) - focusY) * scale - getHeight() / 2f;
        // Snapping to exactly 1 and centring stops a small leftover pinch from leaving an offset,
        // and matches the 1.01 test that gates panning and swipes.
        if (zoom <= 1.01f) { zoom = 1f; dx = 0f; dy = 0f; }
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable(); if (d == null || getWidth() == 0 || getHeight() == 0) return;
        float base = fit() * zoom; float w = d.getIntrinsicWidth() * base; float h = d.getIntrinsicHeight() * base;
        // Allows half the overflow each way, so an image narrower than the view stays centred.
        float maxX = Math.max(0f, (w - getWidth()) / 2f), maxY = Math.max(0f, (h - getHeight()) / 2f);
        dx = Math.max(-maxX, Math.min(maxX, dx)); dy = Math.max(-maxY, Math.min(maxY, dy));
        Matrix m = new Matrix(); m.setScale(base, base); m.postTranslate((getWidth() - w) / 2f + dx, (getHeight() - h) / 2f + dy); setImageMatrix(m);
    }

    /**
     * A swipe counts only on a one-finger release at fit scale, more than 60 dp sideways and more
     * than 1.3 times its vertical distance; left runs next, right runs previous.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // The detectors see each event before the checks below, so pinch.isInProgress reflects
        // this event.
        pinch.onTouchEvent(event); taps.onTouchEvent(event); int action = event.getActionMasked();
        // Stops parents from intercepting the drag until the release or cancel below; if the
        // tracked finger lifts, tracking moves to another finger.
        if (action == MotionEvent.ACTION_DOWN) { pointer = event.getPointerId(0); downX = lastX = event.getX(); downY = lastY = event.getY(); multi = false; getParent().requestDisallowInterceptTouchEvent(true); }
        else if (action == MotionEvent.ACTION_POINTER_DOWN) multi = true;
        else if (action == MotionEvent.ACTION_MOVE && !pinch.isInProgress() && event.getPointerCount() == 1) { int index = event.findPointerIndex(pointer); if (index >= 0) { float x = event.getX(index), y = event.getY(index); if (zoom > 1.01f) { dx += x - lastX; dy += y - lastY; updateMatrix(); } lastX = x; lastY = y; } }
        else if (action == MotionEvent.ACTION_POINTER_UP) { int up = event.getActionIndex(); if (event.getPointerId(up) == pointer) { int next = up == 0 ? 1 : 0; pointer = event.getPointerId(next); } int index = event.findPointerIndex(pointer); if (index >= 0) { lastX = event.getX(index); lastY = event.getY(index); } }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Swipe left/right changes photos only at fit-to-screen scale.
            if (action == MotionEvent.ACTION_UP && !multi && zoom <= 1.01f) { float deltaX = event.getX() - downX; float deltaY = event.getY() - downY; float threshold = 60f * getResources().getDisplayMetrics().density; if (Math.abs(deltaX) > threshold && Math.abs(deltaX) > Math.abs(deltaY) * 1.3f) { if (deltaX < 0f && next != null) next.run(); else if (deltaX > 0f && previous != null) previous.run(); } }
            pointer = -1; getParent().requestDisallowInterceptTouchEvent(false); } return true; }
    @Override public boolean performClick() { super.performClick(); return true; }
}
