package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

/**
 * Стартовый экран с грифоном: эмблема, название, полоса загрузки и строка состояния. The bar
 * glides toward the target set by setTargetProgress instead of jumping to it.
 */
final class GriffinSplashView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final Drawable griffin;
    private String status = "Запускаем Маяк…";
    private float progress, target;
    private long frameAt;

    GriffinSplashView(Context c) {
        super(c);
        griffin = c.getDrawable(R.drawable.griffin_splash);
        setBackgroundColor(0xff020b06);
        paint.setTextAlign(Paint.Align.CENTER);
        setContentDescription(status);
    }

    void setStatus(String value) {
        status = value == null ? "" : value;
        setContentDescription(status);
        invalidate();
    }

    void setTargetProgress(float value) {
        target = Math.max(0f, Math.min(1f, value));
        // A lower target (a failed stage) moves the bar back at once.
        if (progress > target) progress = target;
        invalidate();
    }

    private float sp(float value) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics()); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density, cx = getWidth() / 2f;
        int size = Math.round(112 * d), top = Math.round(getHeight() * .42f) - size;
        if (griffin != null) { griffin.setBounds(Math.round(cx) - size / 2, top, Math.round(cx) + size / 2, top + size); griffin.draw(canvas); }
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(sp(25)); paint.setColor(0xffc5ffdc);
        canvas.drawText("Маяк Связь", cx, top + size + 44 * d, paint);
        float y = top + size + 76 * d, left = getWidth() * .18f, right = getWidth() * .82f;
        bar.set(left, y, right, y + 6 * d); paint.setColor(0x3343e682); canvas.drawRoundRect(bar, 3 * d, 3 * d, paint);
        bar.right = left + (right - left) * progress; paint.setColor(0xff43e682); canvas.drawRoundRect(bar, 3 * d, 3 * d, paint);
        paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(sp(14)); paint.setColor(0xffa5dfb9);
        canvas.drawText(status, cx, y + 34 * d, paint);
        // Moves at least 0.9 of the bar per second, faster while far from the target.
        long now = SystemClock.uptimeMillis();
        if (progress < target) {
            float step = frameAt == 0 ? 0f : (now - frameAt) / 1000f * .9f;
            progress = Math.min(target, progress + Math.max(step, (target - progress) * .08f));
            frameAt = now; postInvalidateOnAnimation();
        } else frameAt = 0;
    }
}
