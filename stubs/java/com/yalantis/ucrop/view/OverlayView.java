package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.yalantis.ucrop.callback.OverlayViewChangeListener;

/**
 * Stand-in for uCrop's OverlayView (com.yalantis:ucrop): a fixed crop rectangle of the target
 * aspect ratio, as large as fits inside the padding and centred, reported to the listener each
 * time it is placed; the area outside is dimmed (outside a circle when asked), with an optional
 * frame and 3×3 grid. The rectangle cannot be dragged (no freestyle crop).
 */
public class OverlayView extends View {
    private final RectF cropViewRect = new RectF();
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();
    private float aspect;
    private boolean circle, frame = true, grid = true;
    private OverlayViewChangeListener listener;

    public OverlayView(Context context) {
        super(context);
        dim.setColor(0x8c000000); line.setColor(0xffffffff); line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(2f);
    }

    public void setCircleDimmedLayer(boolean enabled) { circle = enabled; invalidate(); }
    public void setDimmedColor(int color) { dim.setColor(color); invalidate(); }
    public void setShowCropFrame(boolean show) { frame = show; invalidate(); }
    public void setShowCropGrid(boolean show) { grid = show; invalidate(); }
    /** Only the fixed rectangle exists here; false is the one value the app passes. */
    public void setFreestyleCropEnabled(boolean enabled) {}
    public void setOverlayViewChangeListener(OverlayViewChangeListener l) { listener = l; }
    public RectF getCropViewRect() { return cropViewRect; }

    public void setTargetAspectRatio(float ratio) { aspect = ratio; if (getWidth() > 0) place(); }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && aspect > 0f) place();
    }

    private void place() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0f || h <= 0f || aspect <= 0f) return;
        float cw = Math.min(w, h * aspect), ch = cw / aspect, l = getPaddingLeft() + (w - cw) / 2f, t = getPaddingTop() + (h - ch) / 2f;
        cropViewRect.set(l, t, l + cw, t + ch);
        if (listener != null) listener.onCropRectUpdated(cropViewRect);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        RectF r = cropViewRect; if (r.isEmpty()) return;
        mask.reset(); mask.setFillType(Path.FillType.EVEN_ODD); mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circle) mask.addCircle(r.centerX(), r.centerY(), Math.min(r.width(), r.height()) / 2f, Path.Direction.CW);
        else mask.addRect(r, Path.Direction.CW);
        canvas.drawPath(mask, dim);
        if (frame) canvas.drawRect(r, line);
        if (grid) for (int i = 1; i < 3; i++) {
            canvas.drawLine(r.left + r.width() * i / 3f, r.top, r.left + r.width() * i / 3f, r.bottom, line);
            canvas.drawLine(r.left, r.top + r.height() * i / 3f, r.right, r.top + r.height() * i / 3f, line);
        }
    }
}
