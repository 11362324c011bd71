package ru.selvilor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Круглая эмблема с грифоном в заголовке каждого экрана. */
final class GriffinBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable logo;

    GriffinBadgeView(Context c) {
        super(c);
        logo = c.getDrawable(R.drawable.griffin_icon_link);
        setContentDescription("Маяк Связь");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Design.dp(getContext(), 1), r = Math.min(getWidth(), getHeight()) / 2f - stroke, cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The palette is read at draw time, so the badge follows the theme loaded by Design.load.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Design.color(0xff0a2a1a)); canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setColor(Design.green() ? 0x4543e682 : Design.LINE); canvas.drawCircle(cx, cy, r, paint);
        // The logo fills the inner 70% of the circle.
        int half = Math.round(r * .7f);
        if (logo != null) { logo.setBounds(Math.round(cx) - half, Math.round(cy) - half, Math.round(cx) + half, Math.round(cy) + half); logo.draw(canvas); }
    }
}
