package ru.selvilor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Round call orb with a handset: green to answer, red to hang up. */
public class CallActionButton extends FrameLayout {
    private final RoundIconView icon;

    public CallActionButton(Context context, boolean answer) {
        super(context);
        GradientDrawable orb = new GradientDrawable();
        orb.setShape(GradientDrawable.OVAL);
        orb.setColor(answer ? 0xFF168A4B : 0xFFBE2639);
        orb.setStroke(Design.dp(context, 1), answer ? 0xFF2D9258 : 0xFFE83E51);
        setBackground(orb);
        setClickable(true);
        setFocusable(true);
        icon = new RoundIconView(context);
        icon.configure("phone", 0xFFFFFFFF, answer ? "Ответить" : "Завершить вызов");
        // The glyph is white already; configure would draw a white tint blue in light themes.
        icon.clearColorFilter();
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(icon, new LayoutParams(-1, -1, Gravity.CENTER));
    }

    /** The glyph keeps the middle 40% of the orb, whatever size the caller gives it. */
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        int pad = Math.min(w, h) * 3 / 10;
        icon.setPadding(pad, pad, pad, pad);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            animate().scaleX(.91f).scaleY(.91f).setDuration(55).start();
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            animate().scaleX(1f).scaleY(1f).setDuration(90).start();
        }
        return super.onTouchEvent(event);
    }
}
