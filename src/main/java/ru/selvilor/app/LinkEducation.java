/*
 * Styles a header text view as an end-to-end-encryption chip that opens the explanation screen,
 * and stores per account whether that explanation was seen. The seen flag lives in private
 * preferences under a key built from the profile realm and user id. An unseen chip is blue with a
 * tinted fill and stroke; a seen chip is muted. While unseen, and only with animations on and
 * touch exploration off, the shield icon pulses once per scope per process. `Pulse` waits until
 * the view is attached and its window focused, stops on detach or focus loss, and `header` must be
 * called again to re-arm.
 */
package ru.selvilor.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import java.util.HashSet;

final class LinkEducation {
    /**
     * Scopes that already pulsed in this process; memory only, so a new process can pulse again
     * until the seen flag is stored.
     */
    private static final HashSet<String> pulsed = new HashSet<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("link_education", Context.MODE_PRIVATE);
    }

    /**
     * Realm and user id joined by a newline give each account and realm its own seen flag.
     */
    static String scope(Context context) {
        return ProfileScope.realm(context) + '\n' + Api.prefs(context).getString("user_id", "");
    }

    static boolean seen(Context context) {
        return prefs(context).getBoolean("seen:" + scope(context), false);
    }

    /**
     * Writes only when the caller's scope still matches the current one, so a mark never lands on
     * an account switched in the meantime; `commit` is synchronous and returns whether the write
     * succeeded.
     */
    static boolean markSeen(Context context, String ownerScope) {
        return ownerScope.equals(scope(context)) && prefs(context).edit()
                .putBoolean("seen:" + ownerScope, true).commit();
    }

    /**
     * A missing manager counts as touch exploration off.
     */
    static boolean motion(Context context) {
        AccessibilityManager manager =
                context.getSystemService(AccessibilityManager.class);
        return ValueAnimator.areAnimatorsEnabled()
                && (manager == null || !manager.isTouchExplorationEnabled());
    }

    static void header(Activity activity, TextView action) {
        // On a rerun the tag holds the previous `Pulse`; stopping it cancels its animator and
        // listeners.
        if (action.getTag() instanceof Pulse) ((Pulse) action.getTag()).stop();
        boolean seen = seen(activity);
        int blue = Design.BLUE;
        int gap = Design.dp(activity, 4);
        action.setSingleLine(false);
        action.setMaxLines(Integer.MAX_VALUE);
        action.setEllipsize(null);
        action.setText("Сквозное шифрование · E2EE ›");
        action.setTextSize(11);
        action.setIncludeFontPadding(false);
        action.setTextColor(seen ? Design.MUTED : blue);
        action.setPadding(0, Design.dp(activity, 3), Design.dp(activity, 2),
                Design.dp(activity, 2));
        GradientDrawable chip = new GradientDrawable();
        chip.setCornerRadius(Design.dp(activity, 8));
        // Unseen fill keeps the blue RGB with alpha 0x12, a faint tint; seen fill is fully
        // transparent.
        chip.setColor(seen ? 0 : (blue & 0x00ffffff) | 0x12000000);
        if (!seen) chip.setStroke(Design.dp(activity, 1), 0x44000000 | (blue & 0x00ffffff));
        action.setBackground(chip);
        Shield shield = new Shield(blue);
        // 11×13 dp keeps roughly the 16:20 shape of the drawing grid.
        shield.setBounds(0, 0, Design.dp(activity, 11), Design.dp(activity, 13));
        action.setCompoundDrawablesRelative(shield, null, null, null);
        action.setCompoundDrawablePadding(gap);
        action.setFocusable(true);
        action.setContentDescription("Сквозное шифрование E2EE. Как защищена переписка."
                + " Открыть объяснение");
        action.setOnClickListener(v -> EncryptionInfoActivity.open(activity));
        Pulse pulse = new Pulse(action, shield);
        action.setTag(pulse);
        // Armed at most once per scope per process, checked again in `attempt`.
        if (!seen && motion(activity) && !pulsed.contains(scope(activity))) {
            pulse.arm(scope(activity));
        }
    }

    static void pause(TextView action) {
        if (action != null && action.getTag() instanceof Pulse) {
            ((Pulse) action.getTag()).stop();
        }
    }

    private static final class Shield extends Drawable {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        float scale = 1f;

        Shield(int color) {
            ink.setColor(color);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(1.5f);
            ink.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Outline shield with a check mark, drawn in a 16x20 grid.
            canvas.scale(bounds.width() / 16f, bounds.height() / 20f);
            // Scaling about the grid centre (8,10) makes the pulse shrink in place.
            canvas.scale(scale, scale, 8f, 10f);
            path.reset();
            path.moveTo(8, 2); path.lineTo(14, 5); path.lineTo(13, 12);
            path.quadTo(12, 16, 8, 18); path.quadTo(4, 16, 3, 12);
            path.lineTo(2, 5); path.close();
            canvas.drawPath(path, ink);
            path.reset(); path.moveTo(5, 10); path.lineTo(7, 12); path.lineTo(11, 8);
            canvas.drawPath(path, ink);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) { ink.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) {
            ink.setColorFilter(colorFilter);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static final class Pulse implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener {
        /**
         * A non-null `scope` means armed but not yet started.
         */
        final TextView view; final Shield icon; String scope; ValueAnimator animator;
        Pulse(TextView v, Shield i) { view = v; icon = i; view.addOnAttachStateChangeListener(this); }
        void arm(String owner) {
            scope = owner;
            view.getViewTreeObserver().addOnWindowFocusChangeListener(this);
            // The first check is deferred until after the current frame; if the window lacks focus
            // then, a focus-change callback retries.
            view.post(this::attempt);
        }
        private void attempt() {
            if (scope != null && view.isAttachedToWindow() && view.hasWindowFocus()) {
                // `scope` is cleared first so later focus events cannot start a second animation.
                String owner = scope; scope = null;
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                }
                // `add` returns false if another `Pulse` for the same scope already ran.
                if (pulsed.add(owner)) start();
            }
        }
        void start() {
            // Values 0.88→1→0.88→1 over 1800 ms give two beats that end at full size.
            animator = ValueAnimator.ofFloat(.88f, 1f, .88f, 1f);
            animator.setDuration(1800);
            animator.addUpdateListener(a -> { icon.scale = (float) a.getAnimatedValue();
                icon.invalidateSelf(); });
            animator.start();
        }
        void stop() {
            scope = null;
            if (view.getViewTreeObserver().isAlive()) {
                view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            }
            if (animator != null) { animator.cancel(); animator = null; }
            icon.scale = 1f; icon.invalidateSelf();
            // Also drops the attach listener, leaving this `Pulse` inert; only a new `header` call
            // creates another.
            view.removeOnAttachStateChangeListener(this);
        }
        @Override public void onViewAttachedToWindow(View v) {}
        @Override public void onViewDetachedFromWindow(View v) { stop(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) {
            // Losing focus stops only a running animation; an armed but unstarted pulse keeps
            // waiting for focus.
            if (hasFocus) attempt(); else if (animator != null) stop();
        }
    }
}
