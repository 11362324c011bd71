/*
 * Chooses the background-status notification channel id from the channels that already exist,
 * given as a map of id to importance.
 */
package ru.selvilor.app;

import android.app.NotificationManager;

import java.util.Map;

final class BackgroundChannelPolicy {
    static boolean background(String id) {
        return id != null && (id.startsWith("background_status_quiet_v") || id.equals("watch"));
    }

    static String choose(String selected, Map<String, Integer> background) {
        if (background(selected) && background.containsKey(selected)) return selected;
        String[] candidates = {"background_status_quiet_v3", "background_status_quiet_v2",
                "background_status_quiet_v1", "background_status_quiet_v4", "watch"};
        for (String candidate : candidates) if (background.containsKey(candidate)
                && background.get(candidate) == NotificationManager.IMPORTANCE_NONE) return candidate;
        for (String candidate : candidates) if (background.containsKey(candidate)) return candidate;
        return "background_status_quiet_v3";
    }
}
