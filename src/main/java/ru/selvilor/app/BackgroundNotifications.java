/*
 * Creates and resolves the app's notification channels. channel() collects the existing
 * background-status channels with their importances, lets BackgroundChannelPolicy pick one, and
 * saves the pick under background_channel_choice_v1. channels() creates that pick if it is
 * missing, plus the sharing and call channels. openVisibility and visible build on both to open
 * the chosen channel's system settings or to test whether it can show.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BackgroundNotifications {
    public static final String CHANNEL = "background_status_quiet_v4";
    public static final String SHARING_CHANNEL = "active_location_v1";
    public static final String CALL_CHANNEL = "call_active_v1";

    public static String channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Only existing channels matching the background pattern go into the map; choose() walks
        // its own fixed candidate list and uses the map just for lookups.
        Map<String, Integer> background = new LinkedHashMap<>();
        for (NotificationChannel c : manager.getNotificationChannels()) {
            if (BackgroundChannelPolicy.background(c.getId()))
                background.put(c.getId(), c.getImportance());
        }
        String selected = BackgroundChannelPolicy.choose(
                Api.prefs(context).getString("background_channel_choice_v1", ""), background);
        // The preference is written only when the pick changes, so repeated calls do not rewrite
        // it each time.
        if (!selected.equals(Api.prefs(context).getString("background_channel_choice_v1", ""))) {
            Api.prefs(context).edit().putString("background_channel_choice_v1", selected).apply();
        }
        return selected;
    }

    public static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String chosen = channel(context);
        // A missing id can only be choose()'s v3 fallback, used when no candidate channel exists
        // yet. It is created here at minimum importance.
        if (manager.getNotificationChannel(chosen) == null) {
            NotificationChannel channel = new NotificationChannel(chosen,
                    "Фоновая связь", NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setDescription("Только работа службы приёма. Настройки этого канала не "
                    + "отключают звонки, сообщения и тревоги.");
            manager.createNotificationChannel(channel);
        }
        // Calm ongoing status for outgoing sharing.
        NotificationChannel sharing = new NotificationChannel(SHARING_CHANNEL,
                "Передача геопозиции", NotificationManager.IMPORTANCE_LOW);
        sharing.setSound(null, null);
        sharing.enableVibration(false);
        sharing.setShowBadge(false);
        manager.createNotificationChannel(sharing);
        // Silent channel for an ongoing call.
        NotificationChannel call = new NotificationChannel(CALL_CHANNEL,
                "Текущий разговор", NotificationManager.IMPORTANCE_LOW);
        call.setSound(null, null);
        call.setShowBadge(false);
        manager.createNotificationChannel(call);
    }

    public static void openVisibility(Activity activity) {
        // Creating the channels first means the settings screen opens on a channel id that exists;
        // the second channel() call returns the same id, since the preference now matches.
        channels(activity);
        activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channel(activity)));
    }

    public static boolean visible(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(channel(context));
        // Visible only when app notifications are on and the chosen channel exists and is not
        // muted. A channel kept by choose() because it is muted therefore reads as not visible.
        return manager.areNotificationsEnabled() && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private BackgroundNotifications() {}
}
