/*
 * Keeps a process-wide record of whether each server base was last reported up or down, and shows
 * it in two UI forms. report stores an outcome, and networkFailure classifies an exception as a
 * connectivity or server failure. indicator and decorate poll the map every 1.5 s on the main
 * thread for the activity's current base. A report older than 90 s counts as unknown and is shown
 * as "checking". Each poller runs only while its view is attached: attaching restarts it at once,
 * and detaching cancels the pending tick.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

final class ServerConnection {
    /**
     * The maximum age of a report, in ms, before it is shown as unknown.
     */
    private static final long FRESH = 90_000;
    private static final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();

    /**
     * The timestamp comes from elapsedRealtime, so freshness does not change when the wall clock
     * is adjusted.
     */
    private static final class State { final boolean up; final long at = SystemClock.elapsedRealtime(); State(boolean up) { this.up = up; } }
    static void report(String base, boolean up) {
        // Keeps the map bounded. Once more than eight bases are stored, a report for a new base
        // wipes all entries before it is added; re-reporting a known base never clears the map.
        if (states.size() > 8 && !states.containsKey(base)) states.clear();
        states.put(base, new State(up));
    }
    static boolean networkFailure(Exception error) {
        // Socket, timeout, DNS, TLS and EOF exceptions count as failures, as do Api.ApiException
        // codes of 500 and above. Lower ApiException codes do not.
        return error instanceof SocketException || error instanceof SocketTimeoutException
                || error instanceof UnknownHostException || error instanceof SSLException
                || error instanceof EOFException
                || error instanceof Api.ApiException && ((Api.ApiException) error).code >= 500;
    }
    static void indicator(Activity activity, View status) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable paint = new Runnable() {
            // The last kind drawn. MIN_VALUE matches none of -1, 0 or 1, so the first run always
            // builds the background.
            int prior = Integer.MIN_VALUE;
            String label = "";

            @Override public void run() {
                if (activity.isDestroyed()) return;
                State state = states.get(Api.base(activity));
                boolean fresh = state != null && SystemClock.elapsedRealtime() - state.at < FRESH;
                // 1 means fresh and up, 0 fresh and down, and -1 no report or one older than
                // FRESH. For example, an up report 30 s old gives 1, and one 100 s old gives -1.
                int kind = fresh ? (state.up ? 1 : 0) : -1;
                // The drawable is rebuilt only when the kind changes, although the tick still runs
                // every 1.5 s.
                if (kind != prior) {
                    prior = kind;
                    label = kind == 1 ? "Сервер доступен" : kind == 0 ? "Сервер недоступен" : "Проверяем соединение";
                    int base = kind == 1 ? 0xff24ae79 : kind == 0 ? 0xffea5969 : Design.MUTED;
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                            new int[] {kind == 1 ? 0xff9affcf : kind == 0 ? 0xffffbac1 : Design.LINE, base});
                    drawable.setShape(GradientDrawable.OVAL);
                    // The outline takes the fill's RGB and replaces its alpha with 0x66.
                    drawable.setStroke(Design.dp(activity, 1), (base & 0x00ffffff) | 0x66000000);
                    status.setBackground(drawable); status.setContentDescription(label); status.setTooltipText(label);
                }
                // Rescheduling only while attached lets the loop end after detach; the attach
                // listener starts it again.
                if (status.isAttachedToWindow()) handler.postDelayed(this, 1500);
            }
        };
        status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        status.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Removing callbacks before running keeps a single pending tick, even after repeated
            // attach events.
            public void onViewAttachedToWindow(View view) { handler.removeCallbacks(paint); paint.run(); }
            public void onViewDetachedFromWindow(View view) { handler.removeCallbacks(paint); }
        });
        paint.run();
    }
    static void decorate(Activity activity, TextView title) {
        Handler main = new Handler(Looper.getMainLooper());
        Runnable paint = new Runnable() {
            @Override public void run() {
                if (activity.isDestroyed()) return;
                State state = states.get(Api.base(activity));
                boolean fresh = state != null && SystemClock.elapsedRealtime() - state.at < FRESH;
                // Unlike indicator, this recomputes and replaces the compound drawable and
                // description on every tick.
                int color = fresh ? state.up ? 0xff24ae79 : 0xffea5969 : Design.MUTED;
                String label = fresh ? state.up ? "Сервер доступен" : "Сервер недоступен" : "Проверяем соединение";
                GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL); drawable.setColor(color);
                drawable.setBounds(0, 0, Design.dp(activity, 8), Design.dp(activity, 8));
                title.setCompoundDrawablesRelative(drawable, null, null, null);
                title.setCompoundDrawablePadding(Design.dp(activity, 5));
                // The title text is read afresh on each tick, so the spoken description follows
                // title changes.
                title.setContentDescription(title.getText() + ". " + label);
                if (title.isAttachedToWindow()) main.postDelayed(this, 1500);
            }
        };
        title.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { main.removeCallbacks(paint); paint.run(); }
            public void onViewDetachedFromWindow(View view) { main.removeCallbacks(paint); }
        });
        paint.run();
    }
}
