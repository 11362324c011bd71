package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.yalantis.ucrop.callback.CropBoundsChangeListener;

/**
 * Stand-in for uCrop's GestureCropImageView (com.yalantis:ucrop; Maven Central's 2.2.0 lacks
 * setGestureEnabled). The image matrix maps bitmap pixels to view pixels; one finger or the
 * centre of two moves the image, a pinch scales it, and on release it snaps back to cover the
 * crop rectangle. Snapping is immediate (no animation) and there is no rotate gesture.
 */
public class GestureCropImageView extends ImageView {
    protected boolean mBitmapDecoded, mBitmapLaidOut;
    private final Matrix matrix = new Matrix();
    private final RectF crop = new RectF();
    private final ScaleGestureDetector pinch;
    private float aspect, maxMultiplier = 10f, lastX, lastY;
    private boolean scaleEnabled = true, gestureEnabled = true;
    private CropBoundsChangeListener boundsListener;

    public GestureCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                if (scaleEnabled) zoom(getCurrentScale() * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public void setTargetAspectRatio(float ratio) { aspect = ratio; }
    public void setMaxScaleMultiplier(float multiplier) { maxMultiplier = multiplier; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setGestureEnabled(boolean enabled) { gestureEnabled = enabled; }
    /** No rotate gesture in this stand-in: postRotate is the only way to turn the image. */
    public void setRotateEnabled(boolean enabled) {}
    /** Snapping is immediate here, so there is no duration and nothing to cancel. */
    public void setImageToWrapCropBoundsAnimDuration(long duration) {}
    public void cancelAllAnimations() {}
    public void setCropBoundsChangeListener(CropBoundsChangeListener listener) { boundsListener = listener; }

    /** Takes the overlay's rectangle (same coordinates as this view) and re-covers it. */
    public void setCropRect(RectF rect) {
        crop.set(rect); aspect = rect.width() / rect.height();
        setImageToWrapCropBounds(false);
    }

    @Override public Matrix getImageMatrix() { return matrix; }

    /** Smallest scale at which the image, turned by its current angle, still covers the crop. */
    public float getMinScale() {
        Drawable d = getDrawable();
        if (d == null || crop.isEmpty() || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return 0f;
        double a = Math.toRadians(getCurrentAngle()), cos = Math.abs(Math.cos(a)), sin = Math.abs(Math.sin(a));
        double w = d.getIntrinsicWidth() * cos + d.getIntrinsicHeight() * sin, h = d.getIntrinsicWidth() * sin + d.getIntrinsicHeight() * cos;
        return (float) Math.max(crop.width() / w, crop.height() / h);
    }
    public float getMaxScale() { return getMinScale() * maxMultiplier; }
    public float getCurrentScale() { float[] v = values(); return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]); }
    public float getCurrentAngle() { float[] v = values(); return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])); }
    private float[] values() { float[] v = new float[9]; matrix.getValues(v); return v; }

    public void postTranslate(float dx, float dy) { matrix.postTranslate(dx, dy); apply(); }
    public void postRotate(float degrees) { matrix.postRotate(degrees, crop.centerX(), crop.centerY()); apply(); }
    /** Sets the absolute scale about the crop centre, kept within the minimum and maximum. */
    public void zoomInImage(float scale) { zoom(scale, crop.centerX(), crop.centerY()); }
    private void zoom(float scale, float px, float py) {
        float current = getCurrentScale(), target = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
        if (current > 0f && target > 0f) { matrix.postScale(target / current, target / current, px, py); apply(); }
    }

    public void setImageToWrapCropBounds() { setImageToWrapCropBounds(true); }
    /** Scales up to the minimum if needed, then moves the image so it covers the crop rectangle. */
    public void setImageToWrapCropBounds(boolean animate) {
        Drawable d = getDrawable(); float min = getMinScale(), current = getCurrentScale();
        if (d == null || min <= 0f || current <= 0f) return;
        if (current < min) matrix.postScale(min / current, min / current, crop.centerX(), crop.centerY());
        RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()); matrix.mapRect(image);
        float dx = image.left > crop.left ? crop.left - image.left : image.right < crop.right ? crop.right - image.right : 0f;
        float dy = image.top > crop.top ? crop.top - image.top : image.bottom < crop.bottom ? crop.bottom - image.bottom : 0f;
        matrix.postTranslate(dx, dy); apply();
    }

    private void apply() { setImageMatrix(matrix); invalidate(); }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getDrawable() != null && (changed || mBitmapDecoded && !mBitmapLaidOut)) onImageLaidOut();
    }

    /**
     * Places the crop rectangle (target aspect ratio, or the bitmap's, centred in the padded view)
     * and fits the bitmap to cover it at the minimum scale, centred; then reports the ratio.
     */
    protected void onImageLaidOut() {
        Drawable d = getDrawable(); if (d == null) return;
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight(), ratio = aspect > 0f ? aspect : dw / dh;
        float cw = Math.min(w, h * ratio), ch = cw / ratio, l = getPaddingLeft() + (w - cw) / 2f, t = getPaddingTop() + (h - ch) / 2f;
        crop.set(l, t, l + cw, t + ch);
        matrix.reset(); float s = getMinScale();
        matrix.setScale(s, s); matrix.postTranslate(crop.centerX() - dw * s / 2f, crop.centerY() - dh * s / 2f); apply();
        mBitmapLaidOut = true;
        if (boundsListener != null) boundsListener.onCropAspectRatioChanged(ratio);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!gestureEnabled || getDrawable() == null) return false;
        pinch.onTouchEvent(e);
        int action = e.getActionMasked(), up = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1, n = 0;
        float x = 0f, y = 0f;
        for (int i = 0; i < e.getPointerCount(); i++) if (i != up) { x += e.getX(i); y += e.getY(i); n++; }
        x /= n; y /= n;
        if (action == MotionEvent.ACTION_MOVE) postTranslate(x - lastX, y - lastY);
        lastX = x; lastY = y;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) setImageToWrapCropBounds();
        return true;
    }
}
