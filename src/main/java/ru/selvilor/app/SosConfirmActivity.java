package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Alarm confirmation screen. A 4-second countdown, a 1.5-second hold on the button or a direct
 * confirm all end in send(), and cancel ends it without sending.
 */
public final class SosConfirmActivity extends Activity {
    private final android.os.Handler handler =
        new android.os.Handler(android.os.Looper.getMainLooper());
    private TextView status;
    private Button sos;
    private boolean sent;
    private boolean pressed;
    private long deadline;

    @Override public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved);
        Design.window(this);
        // A countdown kept across a configuration change resumes from the same deadline.
        Object kept = getLastNonConfigurationInstance();
        if (kept instanceof Long) deadline = (Long) kept;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.addView(Design.header(this, "Тревога SOS", "Команда получит вызов и вашу геопозицию"));
        status = Design.text(this, "Нажмите SOS — отправка через 4 сек. Удерживайте 1,5 сек — сразу.", 16, true);
        status.setGravity(Gravity.CENTER);
        root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        sos = new Button(this);
        sos.setText("SOS");
        sos.setTextSize(44);
        sos.setTextColor(0xffffffff);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Design.RED);
        sos.setBackground(round);
        sos.setOnClickListener(this::startCountdown);
        sos.setOnTouchListener(this::onSosTouch);
        LinearLayout.LayoutParams big = new LinearLayout.LayoutParams(dp(200), dp(200));
        big.setMargins(0, dp(24), 0, dp(24));
        root.addView(sos, big);
        root.addView(action("Отправить сейчас", Design.RED, 0xffffffff, this::confirmSend), new LinearLayout.LayoutParams(-1, dp(52)));
        root.addView(action("Отмена", Design.SURFACE, Design.INK, this::cancelSos), new LinearLayout.LayoutParams(-1, dp(52)));
        setContentView(Design.brandFrame(this, root));
    }

    private Button action(String label, int fill, int ink, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(ink);
        b.setBackground(Design.surface(this, fill, 16));
        b.setOnClickListener(click);
        return b;
    }

    /**
     * A deadline of 0 means no countdown is running. A second call while one runs neither resets
     * it nor starts a second tick loop.
     */
    private void startCountdown(View ignored) {
        if (deadline == 0) {
            deadline = android.os.SystemClock.elapsedRealtime() + 4000;
            handler.post(tick);
        }
    }

    /**
     * Sends only if the press is still held when the delay ends.
     */
    private final Runnable hold = () -> { if (pressed) send(); };

    /**
     * A move outside the view bounds counts as a release, so sliding off cancels the hold.
     * Returning false lets the view still handle the event itself.
     */
    private boolean onSosTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
            handler.postDelayed(hold, 1500);
        } else if (e.getAction() == MotionEvent.ACTION_UP
            || e.getAction() == MotionEvent.ACTION_CANCEL
            || (e.getAction() == MotionEvent.ACTION_MOVE
            && (e.getX() < 0 || e.getX() > v.getWidth()
            || e.getY() < 0 || e.getY() > v.getHeight()))) {
            pressed = false;
            handler.removeCallbacks(hold);
        }
        return false;
    }

    private void confirmSend(View ignored) { send(); }

    private void cancelSos(View ignored) {
        deadline = 0;
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Repeats every 100 ms until the alarm is sent or cancelled. Seconds round up: 3001 ms left
     * shows 4, and 1 ms left shows 1.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (sent || deadline == 0) return;
            long left = deadline - android.os.SystemClock.elapsedRealtime();
            if (left <= 0) { send(); return; }
            status.setText("Отправка через " + (left + 999) / 1000 + " сек · можно отменить");
            handler.postDelayed(this, 100);
        }
    };

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * The sent flag keeps the hold, confirm and countdown paths from starting two requests.
     */
    private void send() {
        if (sent) return;
        String id = SosRequest.begin(this);
        // With no id the screen stays open and send() can be called again.
        if (id.isEmpty()) {
            status.setText("Войдите в Маяк для отправки тревоги");
            deadline = 0;
            return;
        }
        sent = true;
        deadline = 0;
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(this, MainActivity.class).putExtra("show_home", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override public void onResume() {
        super.onResume();
        // onPause drops every callback, so the tick loop restarts here while a countdown is
        // pending.
        if (deadline > 0) handler.post(tick);
    }

    @Override public void onPause() {
        super.onPause();
        pressed = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hands the deadline over, boxed as a Long, across a configuration change.
     */
    @Override public Object onRetainNonConfigurationInstance() { return deadline; }

    @Override public void onStop() {
        super.onStop();
        // Leaving the screen for real cancels a pending countdown, while recreation keeps it.
        if (!isChangingConfigurations() && !sent) deadline = 0;
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
