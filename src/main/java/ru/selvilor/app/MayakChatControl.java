/*
 * Builds round icon buttons for chat screens out of plain TextViews. create makes the view, passes
 * it to decorate and adds a click listener. decorate tints the drawable chosen by resource, pairs
 * it with a rounded plate in IconFace, and sets that as the ripple background. It also adds a
 * StateListAnimator built from scale that shrinks the button while it is pressed.
 */
package ru.selvilor.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.TextView;

/** Icon buttons used by the chat screens. */
final class MayakChatControl {
    private MayakChatControl() {
    }

    /**
     * "video" and "camera" share one drawable. Any other name throws IllegalArgumentException, and
     * a null name fails in the switch, so callers must pass one of the listed names.
     */
    private static int resource(String icon) {
        switch (icon) {
            case "back": return R.drawable.ic_mayak_back;
            case "plus": return R.drawable.ic_mayak_plus;
            case "send": return R.drawable.ic_mayak_send;
            case "mic": return R.drawable.ic_mayak_mic;
            case "search": return R.drawable.ic_mayak_search;
            case "phone": return R.drawable.ic_mayak_phone;
            case "video":
            case "camera": return R.drawable.ic_mayak_video;
            case "more": return R.drawable.ic_mayak_more;
            default: throw new IllegalArgumentException("Unknown chat icon: " + icon);
        }
    }

    static TextView create(Activity activity, String icon, String description, boolean primary,
                           boolean large, Runnable action) {
        TextView control = new TextView(activity);
        decorate(control, icon, description, primary, large);
        // action must be non-null, since every click runs it after the haptic tick.
        control.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            action.run();
        });
        return control;
    }

    /** Styles a text view as a round icon button with ripple and press scaling. */
    static void decorate(TextView control, String icon, String description, boolean primary,
                         boolean large) {
        int stroke = Design.dp(control.getContext(), 1);
        // Primary buttons get a two-color gradient plate with an icon color that depends on the
        // theme mode. Other buttons get a flat surface plate and a blue icon.
        int iconColor = primary ? (Design.light() ? Color.WHITE : 0xff03130b) : Design.BLUE;
        int fill = primary ? Design.BLUE : Design.SURFACE_2;
        int border = primary ? Design.BLUE : Design.LINE;
        GradientDrawable face = new GradientDrawable();
        if (primary) {
            face.setColors(new int[]{Design.BLUE, Design.light() ? 0xff056438 : Design.neon() ? 0xff13b395 : 0xff21ad62});
        } else {
            face.setColor(fill);
        }
        face.setCornerRadius(Design.dp(control.getContext(), large ? 21 : 15));
        face.setStroke(Math.max(1, stroke), border);
        // mutate gives this button its own drawable state, so the tint below does not recolor the
        // same icon on other buttons.
        Drawable icon24 = control.getResources().getDrawable(resource(icon), control.getContext().getTheme()).mutate();
        icon24.setTint(iconColor);
        // The view shows no text; the icon is drawn entirely by the background.
        control.setText("");
        control.setGravity(Gravity.CENTER);
        control.setPadding(0, 0, 0, 0);
        control.setMinWidth(Design.dp(control.getContext(), UiScale.touchDp(control.getContext(), 48)));
        control.setMinHeight(Design.dp(control.getContext(), UiScale.touchDp(control.getContext(), 48)));
        // The icon size is the touch-scaled 24 dp, capped at 32 dp before conversion to pixels.
        Drawable face48 = new IconFace(face, icon24, Design.dp(control.getContext(),
                Math.min(32, UiScale.touchDp(control.getContext(), 24))));
        // The ripple keeps the RGB of Design.BLUE with alpha 0x28 (40 of 255). With no mask layer,
        // the ripple is masked by the drawn content of face48.
        control.setBackground(new RippleDrawable(ColorStateList.valueOf(0x28000000 | (Design.BLUE & 0xffffff)), face48, null));
        control.setContentDescription(description);
        control.setClickable(true);
        control.setFocusable(true);
        StateListAnimator animator = new StateListAnimator();
        // The animator applies the first state set that matches, so the pressed entry must come
        // before the empty catch-all, which restores full scale.
        animator.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, scale(control, 0.96f));
        animator.addState(new int[0], scale(control, 1f));
        control.setStateListAnimator(animator);
    }

    /**
     * Both axes animate together over 100 ms from the view's current scale to value.
     */
    private static AnimatorSet scale(TextView control, float value) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(control, "scaleX", value),
                ObjectAnimator.ofFloat(control, "scaleY", value));
        set.setDuration(100);
        return set;
    }

    private static final class IconFace extends Drawable {
        private final GradientDrawable plate;
        private final Drawable glyph;
        private final int iconSize;

        IconFace(GradientDrawable plate, Drawable glyph, int iconSize) {
            this.plate = plate;
            this.glyph = glyph;
            this.iconSize = iconSize;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The plate is centered and 1.75 icon widths across. With 48 px bounds and a 24 px
            // icon: 24 × 1.75 = 42, inset = (48 − 42) / 2 = 3, so the plate is 42 px. Bounds
            // narrower than 42 px give inset 0. The horizontal inset is applied vertically as
            // well.
            int inset = Math.max(0, (bounds.width() - Math.round(iconSize * 1.75f)) / 2);
            plate.setBounds(bounds.left + inset, bounds.top + inset, bounds.right - inset,
                    bounds.bottom - inset);
            // The glyph stays iconSize square around the center, whatever the plate inset.
            int left = bounds.centerX() - iconSize / 2;
            int top = bounds.centerY() - iconSize / 2;
            glyph.setBounds(left, top, left + iconSize, top + iconSize);
        }

        @Override
        public void draw(Canvas canvas) {
            plate.draw(canvas);
            glyph.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            plate.setAlpha(alpha);
            glyph.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            plate.setColorFilter(colorFilter);
            glyph.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
