/*
 * A round view that flips between voice and round modes on a short tap and starts a hold-to-record
 * gesture when the press lasts 180 ms. ACTION_DOWN posts beginHold to the main looper. If the
 * finger lifts first, the callback is removed and the mode toggles. Otherwise beginHold sets
 * holding and recording and calls onHoldStart. While holding, moves and extra pointer downs report
 * screen coordinates. UP or CANCEL send a release pointer event, then onHoldEnd, and onDraw shows
 * a fill, a red progress arc while recording, and a mic icon or ring-and-dot by mode.
 */
package ru.selvilor.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/** Compact composer recorder: short tap switches mode, delayed hold records. */
public final class HoldRecordButton extends View {
    public static final int MODE_VOICE = 0;
    public static final int MODE_ROUND = 1;

    public interface Listener {
        void onModeChanged(int mode);
        void onHoldStart(int mode);
        /** Reports the absolute pointer position during a hold; active is false when the pointer is released. */
        void onHoldPointer(int mode, float cancelX, float y, boolean cancellingHint);
        /**
         * cancelled is true when the hold ends with ACTION_CANCEL and false when it ends with
         * ACTION_UP.
         */
        void onHoldEnd(int mode, boolean cancelled);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs beginHold on the main looper; the same handler removes it on up, cancel and detach.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Drawable mic;
    private Listener listener;
    private int mode = MODE_VOICE;
    /**
     * holding is set only by beginHold and marks a started hold; recording drives drawing and can
     * also be changed through setRecording.
     */
    private boolean recording, holding;
    /**
     * Fraction from 0 to 1 that sets the sweep of the red arc.
     */
    private float progress;

    private final Runnable beginHold = () -> {
        // If the press already ended, nothing starts; UP and CANCEL also remove this callback
        // before it can run.
        if (!isPressed()) return;
        holding = true;
        recording = true;
        progress = 0f;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (listener != null) listener.onHoldStart(mode);
        invalidate();
    };

    public HoldRecordButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        // mutate keeps the later setTint from changing other users of the same drawable resource.
        mic = getResources().getDrawable(R.drawable.ui_mic, context.getTheme()).mutate();
    }

    public void setListener(Listener value) { listener = value; }
    public int mode() { return mode; }
    public void setMode(int value) {
        // Any value other than MODE_ROUND becomes MODE_VOICE, and unlike a tap this does not call
        // onModeChanged.
        mode = value == MODE_ROUND ? MODE_ROUND : MODE_VOICE;
        invalidate();
    }
    public void setRecording(boolean value) {
        recording = value;
        // Stopping resets progress, so the next recording starts with an empty arc.
        if (!value) progress = 0f;
        invalidate();
    }
    public void setProgress(float value) {
        // Clamped to 0..1: 1.3 becomes 1, a full 360-degree arc.
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // The 3 dp inset leaves room for the arc, drawn 1 dp outside the circle with a 3 dp
        // stroke.
        float radius = Math.min(w, h) / 2f - dp(3);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(recording ? 0xFF173326 : 0xFF123B27);
        canvas.drawCircle(cx, cy, radius, paint);
        if (recording) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFED4B58);
            // Starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 gives 90
            // degrees, and at least 4 degrees keeps a dot visible at zero.
            canvas.drawArc(new RectF(cx - radius - dp(1), cy - radius - dp(1),
                cx + radius + dp(1), cy + radius + dp(1)), -90,
                Math.max(4f, progress * 360f), false, paint);
        }
        if (mode == MODE_VOICE) {
            // Centers a 23 dp square icon, tinted white on every draw.
            int ic = (int) dp(23);
            int left = (int) (cx - ic / 2f);
            int top = (int) (cy - ic / 2f);
            mic.setBounds(left, top, left + ic, top + ic);
            mic.setTint(0xFFFFFFFF);
            mic.draw(canvas);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.4f));
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, dp(9), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(recording ? 0xFFED4B58 : 0xFFFFFFFF);
            // While recording, the center dot grows from 3.8 to 4.7 dp and turns red.
            canvas.drawCircle(cx, cy, dp(recording ? 4.7f : 3.8f), paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                holding = false;
                // A press shorter than 180 ms counts as a tap; returning true keeps the rest of
                // the gesture coming to this view.
                main.postDelayed(beginHold, 180);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only pointer 0 is reported; the view-relative x and y plus the view's screen
                // position give screen coordinates.
                if (holding && listener != null && ev.getPointerCount() > 0) {
                    int[] l = new int[2];
                    getLocationOnScreen(l);
                    listener.onHoldPointer(mode, l[0] + ev.getX(0), l[1] + ev.getY(0), true);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (holding && listener != null) {
                    // getActionIndex selects the pointer that just went down, not pointer 0.
                    int idx = ev.getActionIndex();
                    int[] l = new int[2];
                    getLocationOnScreen(l);
                    listener.onHoldPointer(mode, l[0] + ev.getX(idx), l[1] + ev.getY(idx), true);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Reports a release with zero coordinates while the hold itself continues.
                if (holding && listener != null) listener.onHoldPointer(mode, 0, 0, false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                main.removeCallbacks(beginHold);
                setPressed(false);
                // Only a started hold is ended; a cancelled short press neither records nor
                // changes mode.
                if (holding) {
                    if (listener != null) listener.onHoldPointer(mode, 0, 0, false);
                    holding = false;
                    recording = false;
                    invalidate();
                    if (listener != null) listener.onHoldEnd(mode, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                main.removeCallbacks(beginHold);
                setPressed(false);
                if (holding) {
                    if (listener != null) listener.onHoldPointer(mode, 0, 0, false);
                    holding = false;
                    recording = false;
                    invalidate();
                    if (listener != null) listener.onHoldEnd(mode, false);
                } else {
                    // holding is still false, so beginHold never ran and this is a tap: the mode
                    // flips and the listener hears the new value.
                    mode = mode == MODE_VOICE ? MODE_ROUND : MODE_VOICE;
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    invalidate();
                    if (listener != null) listener.onModeChanged(mode);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending callback so beginHold cannot run after the view has left the window.
        main.removeCallbacks(beginHold);
        super.onDetachedFromWindow();
    }
}
