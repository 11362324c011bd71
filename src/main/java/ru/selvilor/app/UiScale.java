/*
 * Stores three percentage scales for overall text, message text and touch targets in private
 * preferences, and reads each back only if it is one of its allowed steps, falling back to 100.
 * wrap applies the overall scale to a context's font scale, and messageSp divides it out again so
 * message text follows its own setting. offer opens the readability screen once for a signed-in
 * user.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/** Separate, bounded reading/tap scale settings. */
final class UiScale {
    static final int[] UI = {100, 115, 130, 145, 160};
    static final int[] MESSAGE = {100, 125, 150, 175, 200};
    static final int[] ELEMENT = {100, 115, 130, 145};
    private static final String PREF = "mayak_link_readability_v1";
    private UiScale() {}
    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    /**
     * Any value outside the list, such as 120 for UI, becomes 100.
     */
    private static int checked(int value, int[] allowed) {
        for (int candidate : allowed) if (value == candidate) return candidate;
        return 100;
    }
    static int ui(Context context) { return checked(pref(context).getInt("ui", 100), UI); }
    static int message(Context context) { return checked(pref(context).getInt("message", 100), MESSAGE); }
    static int element(Context context) { return checked(pref(context).getInt("element", 100), ELEMENT); }
    static int touchDp(Context context, int baseDp) {
        // Example: 48 dp at 130 percent gives 62.4, rounded to 62.
        return Math.round(baseDp * (element(context) / 100f));
    }
    static int revision(Context context) { return pref(context).getInt("revision", 0); }
    static float messageSp(Context context, float baseSp) {
        // Dividing by ui cancels the fontScale change made by wrap: 16 sp with message 150 and ui
        // 130 gives about 18.46 sp, which wrap's ×1.3 turns into 24 sp, unless wrap's clamp
        // applies.
        return baseSp * message(context) / (float) ui(context);
    }
    static Context wrap(Context base) {
        int percent = ui(base);
        if (percent == 100) return base;
        Configuration configuration = base.getResources().getConfiguration();
        Configuration scaled = new Configuration(configuration);
        // The result is kept within 0.85–2, so with a system scale of 1.5 a 160 percent setting
        // stops at 2.
        scaled.fontScale = Math.min(2f, Math.max(.85f, configuration.fontScale * percent / 100f));
        return base.createConfigurationContext(scaled);
    }
    static void save(Context context, int ui, int messageValue, int elementValue) {
        SharedPreferences p = pref(context);
        // Each value goes through checked, revision rises by one on each save, and commit writes
        // synchronously.
        p.edit().putInt("ui", checked(ui, UI))
                .putInt("message", checked(messageValue, MESSAGE))
                .putInt("element", checked(elementValue, ELEMENT))
                .putInt("revision", p.getInt("revision", 0) + 1)
                .putBoolean("intro_seen", true).commit();
    }
    static void seen(Context context) {
        pref(context).edit().putBoolean("intro_seen", true).commit();
    }
    static boolean offer(Activity activity) {
        if (activity == null || pref(activity).getBoolean("intro_seen", false)
                || pref(activity).getBoolean("intro_offered", false)
                || LinkFirstRunActivity.needed(activity)
                || Api.prefs(activity).getString("token", "").isEmpty()) return false;
        // Marked as offered before launching, and a failed write returns false, so the screen is
        // not launched unless the offer is recorded.
        if (!pref(activity).edit().putBoolean("intro_offered", true).commit()) return false;
        activity.startActivity(new Intent(activity, ReadabilityActivity.class)
                .putExtra("first_offer", true));
        return true;
    }
}
