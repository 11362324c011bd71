/*
 * Draws a small circular send-status icon for one pending outgoing item, looked up by a key built
 * once from the pending id. Each onDraw reads the current state from OutgoingProgress and paints a
 * grey ring plus a mark for the phase. It refreshes the accessibility description when phase or
 * percent changes, then schedules its own next redraw, so the view polls the state rather than
 * being notified. The attach flag and window visibility end that loop once the view is off screen,
 * and attaching or becoming visible restarts it with an invalidate.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

final class SendProgressView extends View {
    private final String key;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Sentinel start values: unless the first state read happens to equal them, the first draw
     * sets a content description.
     */
    private int lastPhase = -1, lastPercent = -2;
    private boolean attached;
    SendProgressView(Context context, String pendingId) {
        super(context);
        key = OutgoingProgress.key(context, pendingId);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true; invalidate();
    }
    @Override protected void onDetachedFromWindow() {
        attached = false; super.onDetachedFromWindow();
    }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility); if (visibility == VISIBLE) invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        OutgoingProgress.State state = OutgoingProgress.get(key);
        float density = getResources().getDisplayMetrics().density;
        // The ring has a 7dp radius and is centred in the view, whatever size the view has.
        float half = 7f * density, cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - half, cy - half, cx + half, cy + half);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f * density); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Design.LINE); canvas.drawOval(oval, paint); paint.setColor(state.phase == 5 ? Design.RED : Design.BLUE);
        if (state.phase == 4) {
            canvas.drawLine(cx - 4 * density, cy, cx - density, cy + 3 * density, paint);
            canvas.drawLine(cx - density, cy + 3 * density, cx + 4 * density, cy - 3 * density, paint);
        } else if (state.phase == 5) {
            canvas.drawLine(cx, cy - 3 * density, cx, cy + density, paint); canvas.drawPoint(cx, cy + 4 * density, paint);
        } else if (state.phase == 0) {
            paint.setColor(Design.MUTED); canvas.drawLine(cx, cy - 4 * density, cx, cy, paint); canvas.drawLine(cx, cy, cx + 3 * density, cy + 2 * density, paint);
        } else {
            boolean determinate = state.phase == 2 && state.percent >= 0;
            // The indeterminate spinner turns once every 1200 ms with a fixed 100° arc; 600 ms
            // into the cycle gives 600×0.3−90 = 90°. The determinate arc starts at the top and
            // sweeps percent×3.6, with a floor of 4° so that 0% is still visible; 50% gives 180°.
            float start = determinate ? -90f
                    : (SystemClock.uptimeMillis() % 1200L) * 0.3f - 90f,
                    sweep = determinate ? Math.max(4f, state.percent * 3.6f) : 100f;
            canvas.drawArc(oval, start, sweep, false, paint);
        }
        // The description is only set when the state has changed, so it is not reassigned on every
        // animation frame.
        if (lastPhase != state.phase || lastPercent != state.percent) {
            lastPhase = state.phase; lastPercent = state.percent;
            setContentDescription(state.phase == 4 ? "Отправлено" : state.phase == 5 ? "Не отправлено. Нажмите, чтобы повторить"
                    : state.phase == 0 ? "Ожидает отправки" : state.phase == 2 && state.percent >= 0 ? "Загружено " + state.percent + " процентов" : state.phase == 3 ? "Ожидаем подтверждение" : "Отправляется");
        }
        // The view reschedules itself. Animated phases redraw about every 48 ms, and the static
        // marks of phases 0, 4 and 5 every 700 ms so that later state changes are still picked up.
        // The loop stops while the view is detached or hidden.
        if (attached && getWindowVisibility() == VISIBLE && isShown())
            postInvalidateDelayed(state.phase == 0 || state.phase == 5 || state.phase == 4 ? 700L : 48L);
    }
}
