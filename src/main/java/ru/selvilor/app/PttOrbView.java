/*
 * Draws a round push-to-talk button scaled to the view's smaller side: a filled disc, an arc of
 * ten level ticks, a white microphone outline and a status label. Callers set the audio level and
 * the busy, talking and hands flags. Each setter stores its value and calls invalidate, so onDraw
 * repaints from the current fields alone.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class PttOrbView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level = 0;
    private boolean talking = false;
    private boolean hands = false;
    private boolean busy = false;

    public PttOrbView(Context context) {
        super(context);
        setFocusable(true);
        setContentDescription("Кнопка передачи рации. Удерживайте, чтобы говорить. Для перемещения используйте значок с точками.");
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Clamps to 0..100, the range onDraw divides into ten ticks.
     */
    public void setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public void setTalking(boolean value) {
        talking = value;
        invalidate();
    }

    public void setHands(boolean value) {
        hands = value;
        invalidate();
    }

    public void setBusy(boolean value) {
        busy = value;
        invalidate();
    }

    /**
     * Drawing coordinates are laid out on a 100-unit square. A 200×300 view gives a scale of 2, so
     * the 38-unit disc radius becomes 76 px.
     */
    private float scale() {
        return Math.min(getWidth(), getHeight()) / 100f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = scale();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        fillPaint.setStyle(Paint.Style.FILL);
        // While busy is set the disc is drawn grey.
        fillPaint.setColor(busy ? 0xff64748b : ((talking || hands) ? 0xff168a4b : 0xff168a4b));
        canvas.drawCircle(centerX, centerY, 38f * scale, fillPaint);

        strokePaint.setStrokeWidth(3.5f * scale);
        int segments = 10;
        // At least one tick is always lit, even at level 0. Level 45 lights ceil(4.5) = 5 ticks.
        int activeSegments = Math.max(1, (int) Math.ceil(level / 10.0));
        for (int i = 0; i < segments; i++) {
            // Ticks start at -120 degrees and step by 24 degrees, so the ten span -120 to 96
            // degrees. Each is drawn between radius 43 and 49 units.
            double angle = Math.toRadians(-120 + i * 24);
            float innerX = (float) (centerX + Math.cos(angle) * (43f * scale));
            float innerY = (float) (centerY + Math.sin(angle) * (43f * scale));
            float outerX = (float) (centerX + Math.cos(angle) * (49f * scale));
            float outerY = (float) (centerY + Math.sin(angle) * (49f * scale));
            strokePaint.setColor(i < activeSegments ? (talking || hands ? 0xff168a4b : 0xff168a4b) : 0xffcbd5e1);
            canvas.drawLine(innerX, innerY, outerX, outerY, strokePaint);
        }

        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeWidth(4f * scale);
        float bodyWidth = 8f * scale;
        float bodyHeight = 18f * scale;
        // The body runs from 18 units above the centre to 8 below. A corner radius equal to the
        // half-width rounds the ends completely.
        RectF microphone = new RectF(centerX - bodyWidth, centerY - bodyHeight, centerX + bodyWidth, centerY + bodyWidth);
        canvas.drawRoundRect(microphone, bodyWidth, bodyWidth, strokePaint);

        RectF holder = new RectF(centerX - 14f * scale, centerY - 2f * scale, centerX + 14f * scale, centerY + 19f * scale);
        // Sweeping from 0 to 180 degrees draws the lower half of the oval, which forms the cradle
        // under the microphone.
        canvas.drawArc(holder, 0, 180, false, strokePaint);
        canvas.drawLine(centerX, centerY + 19f * scale, centerX, centerY + 27f * scale, strokePaint);
        canvas.drawLine(centerX - bodyWidth, centerY + 27f * scale, centerX + bodyWidth, centerY + 27f * scale, strokePaint);

        fillPaint.setColor(0xffffffff);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        fillPaint.setTextSize(9f * scale);
        // busy takes priority over hands, and hands over talking. With no flag set the label is
        // "PTT".
        String label = busy ? "ЗАНЯТО" : (hands ? "ОТКРЫТО" : (talking ? "ГОВОРИТЕ" : "PTT"));
        canvas.drawText(label, centerX, centerY + 38f * scale, fillPaint);
    }
}
