/*
 * Draws a full faint green track circle and, on top of it, a red round-capped arc whose sweep is
 * the stored progress times 360 degrees; setProgress invalidates so that onDraw repaints.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Circular progress ring that starts at the top and runs clockwise. */
public final class RingProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public RingProgressView(Context c) {
        super(c);
        // Both strokes are 3dp, converted to pixels with the screen density.
        float d = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE); track.setStrokeWidth(3f * d); track.setColor(0x5536C978);
        bar.setStyle(Paint.Style.STROKE); bar.setStrokeWidth(3f * d); bar.setStrokeCap(Paint.Cap.ROUND); bar.setColor(0xffed4b58);
    }

    public void setProgress(float value) {
        // Values are clamped into 0..1, so 1.4 draws a full circle and -0.2 draws no bar.
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke plus one pixel so the stroke is not clipped at the
        // view edge. At density 2 the stroke is 6px and the inset is 4px.
        float inset = Math.max(track.getStrokeWidth(), bar.getStrokeWidth()) / 2f + 1f;
        RectF oval = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, -90f, 360f, false, track);
        // A progress of 0.25 sweeps 90 degrees, from the top to the right side.
        if (progress > 0f) canvas.drawArc(oval, -90f, progress * 360f, false, bar);
    }
}
