/*
 * Draws a lighthouse-style mark centred in the view, scaled to the shorter side so it keeps its
 * shape at any size. One reused Paint is switched between stroke and fill, solid colour and
 * gradient, and with or without glow, so each section sets or clears these before drawing. The
 * sections are drawn in order: arcs, tapered tower, lamp room with bands, door, then base.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Lighthouse mark: tower, lamp room, and signal arcs. */
public class LighthouseView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LighthouseView(Context context) {
        super(context);
        // Software rendering keeps the shadow-layer glows on arcs and paths, which hardware
        // acceleration does not draw on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // One unit is 1/84 of the shorter side, so a 168×336 view gives u = 2. The drawing spans
        // from top − 36u to top + 27u, which fits inside the 42u half-size.
        float u = Math.min(w,h) / 84f, cx = w / 2, top = h / 2;

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f * u);
        p.setColor(0xFF22D9FF);
        p.setShadowLayer(10 * u, 0, 0, 0xAA18C9FF);
        for (int r = 0; r < 3; r++) {
            // The three radii are 22u, 29u and 36u.
            float radius = (22 + r * 7) * u;
            // The 130° sweep from 205° is centred on 270°, which points straight up because
            // Android angles run clockwise from the positive x axis. With useCenter false, only
            // the curved strokes are drawn.
            canvas.drawArc(new RectF(cx - radius, top - radius, cx + radius, top + radius),
                    205, 130, false, p);
        }
        // The glow is cleared here because the same Paint would otherwise carry it into the
        // following fills.
        p.clearShadowLayer();

        p.setStyle(Paint.Style.FILL);
        // The tower is a trapezoid 14u wide at top − 7u, widening to 26u at top + 22u.
        Path beam = new Path();
        beam.moveTo(cx - 7 * u, top - 7 * u);
        beam.lineTo(cx + 7 * u, top - 7 * u);
        beam.lineTo(cx + 13 * u, top + 22 * u);
        beam.lineTo(cx - 13 * u, top + 22 * u);
        beam.close();
        // The gradient runs across the tower's widest span. Null positions space the three colours
        // evenly, and CLAMP extends the edge colours beyond it.
        Shader s = new LinearGradient(cx - 13 * u, top, cx + 13 * u, top,
                new int[]{0xFF35DFFF,0xFFE9FFFF,0xFF1AAEE3}, null, Shader.TileMode.CLAMP);
        p.setShader(s);
        p.setShadowLayer(12 * u, 0, 0, 0xAA19D6FF);
        canvas.drawPath(beam, p);
        p.clearShadowLayer();

        // A set shader overrides the paint colour, so it must be removed before the solid fills.
        p.setShader(null);
        p.setColor(0xFFBFF8FF);
        canvas.drawRoundRect(new RectF(cx - 8 * u, top - 17 * u, cx + 8 * u, top - 8 * u),
                2 * u, 2 * u, p);
        p.setColor(0xFF38D9FF);
        // The two bands are 22u wide, wider than the 16u lamp room, and they cap it above and
        // below.
        canvas.drawRect(cx - 11 * u, top - 20 * u, cx + 11 * u, top - 17 * u, p);
        canvas.drawRect(cx - 11 * u, top - 8 * u, cx + 11 * u, top - 6 * u, p);
        p.setColor(0xFF082535);
        canvas.drawRoundRect(new RectF(cx - 3 * u, top + 5 * u, cx + 3 * u, top + 15 * u),
                1.5f * u, 1.5f * u, p);

        p.setColor(0xFF45DFFF);
        p.setShadowLayer(9 * u, 0, 0, 0xCC22D9FF);
        Path signal = new Path();
        // The base is 4u tall and tapers from 38u wide at top + 23u to 24u below, just under the
        // tower's bottom edge.
        signal.moveTo(cx - 19 * u, top + 23 * u);
        signal.lineTo(cx + 19 * u, top + 23 * u);
        signal.lineTo(cx + 12 * u, top + 27 * u);
        signal.lineTo(cx - 12 * u, top + 27 * u);
        signal.close();
        canvas.drawPath(signal, p);
        p.clearShadowLayer();
    }
}
