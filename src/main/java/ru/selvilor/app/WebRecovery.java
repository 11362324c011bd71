/*
 * Tears down a WebView that hosts a call: it asks the page through JavaScript to end the call,
 * then removes the view from its parent and destroys it, and makes sure that disposal runs only
 * once.
 */
package ru.selvilor.app;

import android.webkit.WebView;

public final class WebRecovery {
    /** Asks the page to shut down its call, then disposes the WebView after the
        page answers or after a timeout, whichever comes first. */
    public static void releaseCall(WebView web) {
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The done flag lets destroy run once even though it may be posted twice and also called
        // directly.
        boolean[] done = new boolean[]{false};
        Runnable destroy = () -> {
            if (done[0]) return;
            done[0] = true;
            dispose(web);
        };
        // Fallback: dispose after 700 ms even if the page never answers; once the script returns,
        // disposal follows 150 ms later, whichever comes first.
        handler.postDelayed(destroy, 700);
        try {
            web.evaluateJavascript(
                    "window.shutdownCall&&window.shutdownCall()",
                    value -> handler.postDelayed(destroy, 150));
        } catch (Exception e) {
            destroy.run();
        }
    }

    public static void dispose(WebView web) {
        if (web == null) return;
        try {
            android.view.ViewParent parent = web.getParent();
            // The view is detached before destroy so a destroyed WebView is not left in the view
            // tree; any failure is swallowed.
            if (parent instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) parent).removeView(web);
            web.destroy();
        } catch (Exception ignored) {
        }
    }
}
