/*
 * Draws up to three concentric rings: upload outermost, download in the middle, playback
 * innermost, each inset 4dp further. state() stores the values and redraws. A value of 0 or more
 * draws a faint full track plus a bright arc clockwise from twelve o'clock, and -1 draws a
 * rotating spinner. While anything is indeterminate or preparing is set, onDraw reschedules itself
 * for as long as the view is shown.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** Concentric progress rings; -2 hides a ring, -1 shows it as an indeterminate spinner. */
final class MediaProgressRings extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * All three start at -2, so nothing draws until state is called.
     */
    private float upload = -2;
    private float download = -2;
    private float playback = -2;
    private boolean preparing;

    MediaProgressRings(Context context) {
        super(context);
        // Purely visual, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void state(float upload, float download, float playback, boolean preparing) {
        this.upload = upload;
        this.download = download;
        this.playback = playback;
        this.preparing = preparing;
        invalidate();
    }

    private void ring(Canvas canvas, float insetDp, float value, int color) {
        // Exact float comparison works because the sentinels are assigned directly, never
        // computed.
        if (value == -2) return;
        float density = getResources().getDisplayMetrics().density;
        float inset = insetDp * density;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.3f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        if (value >= 0) {
            paint.setAlpha(55);
            canvas.drawArc(oval, -90, 360, false, paint);
            paint.setAlpha(255);
            // Values above 1 clamp to a full circle; 0.25 sweeps 90° from the top to three
            // o'clock.
            canvas.drawArc(oval, -90, 360f * Math.min(1f, value), false, paint);
        } else {
            // Completes a turn every 850 ms; a remainder of 425 ms gives a start angle of 180°.
            float phase = (SystemClock.uptimeMillis() % 850L) * 360f / 850f;
            paint.setAlpha(220);
            canvas.drawArc(oval, phase, 48f, false, paint);
            paint.setAlpha(90);
            canvas.drawArc(oval, phase + 120f, 24f, false, paint);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ring(canvas, 2, upload, 0xff68bbff);
        ring(canvas, 6, download, 0xffc6a3ff);
        ring(canvas, 10, playback, 0xff67e8a5);
        // Overlays a spinner on the outer ring while preparing, unless upload or download is
        // already spinning.
        if (preparing && upload != -1 && download != -1) {
            ring(canvas, 2, -1, 0xff68bbff);
        }
        if (isShown() && (preparing || upload == -1 || download == -1 || playback == -1)) {
            // About 30 frames per second; the loop stops once the view is hidden or nothing
            // animates.
            postInvalidateDelayed(32);
        }
    }
}
