/*
 * Routes between activities. open reuses a running instance through single-top and
 * reorder-to-front flags and adds per-destination extras. home and menu let HudActivity switch its
 * own panels instead of starting an activity, and queue opens HudActivity on its calls panel.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;

public final class AppNavigation {
    public static void open(Activity from, Class<?> destination) {
        // Opening the current screen does nothing, so no duplicate start or transition happens.
        if (from.getClass() == destination) return;
        Intent intent = new Intent(from, destination).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // MapActivity always gets fleet_mode=true when opened through here.
        if (destination == MapActivity.class) intent.putExtra("fleet_mode", true);
        // MainActivity shows its help home only when asked; otherwise it opens the messenger home.
        if (destination == MainActivity.class) intent.putExtra("show_home", true);
        from.startActivity(intent);
        // Replaces the default transition with a fade; it must follow startActivity to apply.
        from.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void home(Activity from) {
        if (from instanceof HudActivity) {
            ((HudActivity) from).showHome();
            return;
        }
        open(from, MainActivity.class);
    }

    public static void menu(Activity from) {
        if (from instanceof HudActivity) {
            ((HudActivity) from).showMenu();
            return;
        }
        open(from, MenuActivity.class);
    }

    /**
     * Unlike open, this has no same-class check and no fade, and an existing HudActivity is
     * brought forward with open_panel set to calls.
     */
    public static void queue(Activity from) {
        from.startActivity(new Intent(from, HudActivity.class).putExtra("open_panel",
            "calls").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
}
