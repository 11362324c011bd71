/*
 * Summarises whether the device is set up for phone use and stores that summary in preferences.
 * The checks come from LinkPhoneReadiness as a list of Check values, each carrying a policy state
 * and a required flag. promptIfNeeded takes a snapshot through remember() at most once between
 * beginLaunch() calls, and only when a user is signed in and no call is busy. missingRequired and
 * remember both count a required check as missing whenever it is not ready.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/** Facade over the phone readiness checks. */
public final class PhoneReadiness {
    public static final class Check {
        public final String id, title, detail;
        final PhoneReadinessPolicy.State state;
        public final boolean ready, required;
        /**
         * A plain ready flag becomes GRANTED, and anything else becomes ACTION. Checks built this
         * way are never UNKNOWN or UNAVAILABLE.
         */
        Check(String id, String title, String detail, boolean ready, boolean required) {
            this(id, title, detail,
                    ready ? PhoneReadinessPolicy.State.GRANTED
                            : PhoneReadinessPolicy.State.ACTION, required);
        }
        Check(String id, String title, String detail,
              PhoneReadinessPolicy.State state, boolean required) {
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.state = state;
            // ready is derived from state and is true only for GRANTED, so the two fields cannot
            // disagree.
            ready = state == PhoneReadinessPolicy.State.GRANTED;
            this.required = required;
        }
    }

    private static boolean launchChecked;
    private PhoneReadiness() {}
    /**
     * Resets the once-per-launch flag, so the next promptIfNeeded call that passes its checks
     * records a snapshot again.
     */
    public static synchronized void beginLaunch() { launchChecked = false; }

    /** Records a readiness snapshot once per launch for a logged-in user who is not busy with a call. */
    public static void promptIfNeeded(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean loggedIn = !Api.prefs(activity).getString("token", "").isEmpty();
        // These early returns come before the flag is set, so a skipped attempt (no token, or a
        // busy call) leaves the next call free to record.
        if (!loggedIn || CallCoordinator.get(activity).busy()) return;
        // Testing and setting the flag under the class lock means only one of several concurrent
        // callers goes on to remember().
        synchronized (PhoneReadiness.class) {
            if (launchChecked) return;
            launchChecked = true;
        }
        remember(activity);
    }

    private static boolean permission(Context context, String name) {
        return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    public static List<Check> inspect(Context context) {
        return LinkPhoneReadiness.inspect(context);
    }

    public static int missingRequired(Context context) {
        int missing = 0;
        for (Check check : inspect(context)) if (check.required && !check.ready) missing += 1;
        return missing;
    }

    public static void remember(Context context) {
        List<Check> checks = inspect(context);
        StringBuilder missing = new StringBuilder();
        for (Check check : checks) {
            if (!check.ready && check.required) {
                if (missing.length() > 0) missing.append(", ");
                // The suffix depends on the state: UNKNOWN means unconfirmed, UNAVAILABLE means
                // the screen or switch is missing, and any other non-granted state means not set
                // up.
                missing.append(check.title).append(
                        check.state == PhoneReadinessPolicy.State.UNKNOWN
                                ? " (не подтверждено)" : check.state == PhoneReadinessPolicy.State.UNAVAILABLE
                                ? " (экран или переключатель недоступен)" : " (не настроено)");
            }
        }
        // When every required check is ready, phone_attention is stored as "". The timestamp is
        // updated on every call.
        Api.prefs(context).edit()
                .putLong("phone_checked_at", System.currentTimeMillis())
                .putString("phone_attention", missing.toString()).apply();
    }

    public static void fix(Activity activity, String id) {
        LinkPhoneReadiness.fix(activity, id);
    }
}
