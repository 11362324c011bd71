/*
 * Paints 0 and 1 glyphs falling in twenty columns over six depth layers, with a gradient veil over
 * the lower part. Every position, colour and glyph comes from the time since the view was created,
 * so onDraw keeps no state between frames. While running is on and the view is attached and
 * visible, each draw posts frame to invalidate again 33 ms later.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

final class MatrixFieldView extends View {
    private static final int COLUMNS = 20;
    private static final int LAYERS = 6;
    private static final int TRAIL = 12;
    private static final long FRAME = 33L;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint veil = new Paint();
    private final char[] symbol = new char[1];
    private final long origin = android.os.SystemClock.elapsedRealtime();
    private boolean animating;
    /**
     * Checks again whether the view is running, attached and visible, since any of these may
     * change during the delay.
     */
    private final Runnable frame = () -> {
        if (animating && isAttachedToWindow() && getWindowVisibility() == VISIBLE) invalidate();
    };

    MatrixFieldView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        ink.setTypeface(Typeface.MONOSPACE);
    }

    /**
     * Removing the pending frame first keeps a repeated running(true) from queuing a second
     * callback. invalidate starts the loop that onDraw then keeps going.
     */
    void running(boolean run) {
        animating = run;
        removeCallbacks(frame);
        if (run) invalidate();
    }

    @Override protected void onDetachedFromWindow() { running(false); super.onDetachedFromWindow(); }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Fades the lower part of the field into the background colour.
        veil.setShader(new LinearGradient(0, height * 0.57f, 0, height,
                new int[]{0x00000000, 0xC9000503, 0xFF000503},
                new float[]{0f, 0.65f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF000503);
        float time = (android.os.SystemClock.elapsedRealtime() - origin) / 1000f;
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth(), height = getHeight();
        // Slowly swaying tilt of the column plane.
        float tilt = (float) Math.sin(time * 0.33f) * 0.12f;
        float sinTilt = (float) Math.sin(tilt);
        float cosTilt = (float) Math.cos(tilt);
        // Layers are painted from farthest (5) to nearest (0), so nearer glyphs cover farther
        // ones. Depth runs from 0.94 to 3.74, giving scale from about 1.54 down to about 0.39.
        for (int layer = LAYERS - 1; layer >= 0; layer--) {
            float depth = 0.94f + layer * 0.56f;             // larger value = farther from camera
            float scale = 1.45f / depth;
            ink.setTextSize((19.0f + layer * 0.40f) * density * scale);
            for (int column = 0; column < COLUMNS; column++) {
                // Deterministic pseudo-random speed/offset; no shared mutable cascade state.
                float seed = ((column * 37 + layer * 29) % 101) / 101f;
                // For column 1 in layer 0 the seed is 37 / 101, about 0.366, so rate is about
                // 0.291 and offset about 1.39.
                float rate = (0.24f + seed * 0.14f);
                float offset = seed * 3.8f;
                float lane = time * rate + offset;
                // lane is never negative, so phase stays within [-1.9, 1.9).
                float phase = (lane % 3.8f) - 1.9f;          // starts above and leaves below
                float baseX = width * 0.5f
                        + ((column - (COLUMNS - 1) / 2f) * 0.13f * cosTilt
                        + (depth - 2f) * sinTilt) * width * 0.53f * scale;
                for (int trail = 0; trail < TRAIL; trail++) {
                    // Each trail cell sits a fixed step above the column head.
                    float baseY = height * 0.43f + (phase - trail * 0.075f) * height * 0.55f * scale;
                    // Cells more than 40 pixels outside the view are skipped before any paint
                    // work.
                    if (baseX < -40 || baseX > width + 40 || baseY < -40 || baseY > height + 40) continue;
                    // The head gets alpha 210. Trail cell t gets 175 - 13t with a floor of 20, so
                    // cell 11 gets 32, and layer 5 then halves the value.
                    int alpha = (int) ((trail == 0 ? 210 : Math.max(20, 175 - trail * 13))
                            / (0.2f * layer + 1f));
                    int ahead = (int) (time * 3f);
                    ink.setColor(trail == 0 ? Color.argb(alpha, 174, 255, 211)
                            : Color.argb(alpha, 25, 224, 122));
                    // Glyph flips between 0 and 1 three times a second.
                    symbol[0] = ((column * 31 + layer * 13 + trail * 7 + ahead) & 1) == 0 ? '0' : '1';
                    canvas.save();
                    canvas.rotate((float) Math.sin(time * 0.5 + 6f * seed) * 4f, baseX, baseY);
                    canvas.drawText(symbol, 0, 1, baseX, baseY, ink);
                    canvas.restore();
                }
            }
        }
        canvas.drawRect(0, 0, width, height, veil);
        // Removing before posting keeps only one frame queued, even when something else also
        // triggered this draw.
        removeCallbacks(frame);
        if (animating && isAttachedToWindow() && getWindowVisibility() == VISIBLE)
            postDelayed(frame, FRAME);
    }
}
