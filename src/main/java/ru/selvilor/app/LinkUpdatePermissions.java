/*
 * Decides whether to reopen the phone setup screen in "only missing" mode after an update, when
 * required readiness checks fail. State is kept in shared preferences under a key tied to the
 * profile realm and user id. ":version" and ":issues" record the last reviewed issue set.
 * ":prompt_issues" and ":prompt_at" throttle repeated prompts. markReviewed resets the throttle,
 * and check reads all four before launching.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Проверка недостающих разрешений после обновления приложения.
final class LinkUpdatePermissions {
    private LinkUpdatePermissions() {}

    private static String key(Context context) {
        return "link_upgrade_permissions_v1:" + ProfileScope.realm(context)
                + ":" + Api.prefs(context).getString("user_id", "");
    }

    /**
     * Collects ids of required checks that are not ready, except "call_error". They are sorted and
     * joined with ";" so the same set always gives the same string.
     */
    private static String issues(Context context) {
        ArrayList<String> out = new ArrayList<>();
        for (PhoneReadiness.Check check : LinkPhoneReadiness.inspect(context)) {
            if (check.required && !check.ready && !"call_error".equals(check.id)) out.add(check.id);
        }
        Collections.sort(out);
        return TextUtils.join(";", out);
    }

    static void markReviewed(Context context) {
        // commit writes synchronously, so the state is stored before the caller goes on. Clearing
        // the prompt entries lets a later new issue prompt at once.
        Api.prefs(context).edit()
                .putInt(key(context) + ":version", 116)
                .putString(key(context) + ":issues", issues(context))
                .remove(key(context) + ":prompt_issues")
                .remove(key(context) + ":prompt_at")
                .commit();
    }

    static void check(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Does nothing when there is no session token, while the lock gate is needed or showing,
        // or while first run is still pending.
        if (Api.prefs(activity).getString("token", "").isEmpty()) return;
        if (AppLockManager.needsGate(activity) || AppLockManager.gateShowing()
                || LinkFirstRunActivity.needed(activity)) return;
        // Во время звонка экран настройки не открываем.
        if (CallCoordinator.get(activity).busy()) return;

        String store = key(activity);
        SharedPreferences prefs = Api.prefs(activity);
        String issues = issues(activity);
        int reviewedVersion = prefs.getInt(store + ":version", 0);
        String reviewedIssues = prefs.getString(store + ":issues", "");
        if (issues.isEmpty()) {
            // With nothing missing, the current empty state is stored as reviewed.
            markReviewed(activity);
            return;
        }
        // Для уже просмотренной версии напоминаем только о новых пропусках.
        if (reviewedVersion == 116) {
            // Example: reviewed "a;b" and now "b;c" finds "c" as new and goes on to prompt. Now
            // "a" finds nothing new and returns. Empty strings from splitting "" are skipped.
            Set<String> seen = new HashSet<>(Arrays.asList(reviewedIssues.split(";")));
            boolean knownLevelDown = false;
            for (String issue : issues.split(";")) {
                if (!issue.isEmpty() && !seen.contains(issue)) {
                    knownLevelDown = true;
                    break;
                }
            }
            if (!knownLevelDown) return;
        }

        // Тот же набор пропусков повторно показываем не раньше чем через 12 часов.
        long now = System.currentTimeMillis();
        boolean sameIssues = issues.equals(prefs.getString(store + ":prompt_issues", ""));
        long last = prefs.getLong(store + ":prompt_at", 0L);
        // 12 hours is 43,200,000 ms. A different issue string is never held back by this check.
        if (sameIssues && now - last < 12L * 60L * 60L * 1000L) return;
        // The screen is launched only if the throttle entries were stored, so a failed write
        // cannot cause a prompt on every call.
        if (!prefs.edit()
                .putString(store + ":prompt_issues", issues)
                .putLong(store + ":prompt_at", now)
                .commit()) return;

        Intent intent = new Intent(activity, PhoneSetupActivity.class)
                .putExtra("setup_wizard", true)
                .putExtra("only_missing", true);
        activity.startActivity(intent);
    }
}
