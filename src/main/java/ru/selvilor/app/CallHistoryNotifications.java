/*
 * Posts a missed-call notification for a chat thread and cancels it once the thread is seen. The
 * ended() overload without a name resolves the label first and delegates. The other first drops
 * calls that were not missed, have no thread, are on screen, are older than the thread's read mark
 * or were already announced. It then stops if notifications, the channel or the
 * profile_notify_calls preference are off. Otherwise it posts under an id derived from the thread
 * and stores ended_at, so the same call is not announced twice.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

final class CallHistoryNotifications {
    /**
     * XORs the thread hash with a fixed constant, so read() and notify() for one thread hit the
     * same notification and a newer missed call replaces the older one.
     */
    private static int id(String thread) {
        return thread.hashCode() ^ 0x4d495353;
    }

    static void read(Context context, String thread) {
        context.getSystemService(NotificationManager.class).cancel(id(thread));
    }

    static void ended(Context application, JSONObject call, String direction) {
        // Passes null as the last argument to callLabel, then delegates with the resolved name.
        ended(application, call, direction, PrivateContactNames.callLabel(application, call, direction, null));
    }

    static void ended(Context application, JSONObject call, String direction, String recognizedName) {
        if (!CallHistory.missed(call, direction)) return;
        String thread = call.optString("thread_id");
        if (thread.isEmpty()) return;
        // The open chat already shows the call, so any pending notification is cleared instead of
        // posted.
        if (ChatActivity.isViewing(thread)) {
            read(application, thread);
            return;
        }
        long ended = call.optLong("ended_at");
        // An end time at or before calls_read_at means the user has seen this call.
        if (ended <= call.optLong("calls_read_at")) { read(application, thread); return; }
        // One mark per direction and thread, holding the ended_at of the last announced call.
        String key = "missed_notified_" + direction + ":" + thread;
        long notified = Api.prefs(application).getLong(key, 0);
        // Without an earlier mark, only calls from the last day are announced.
        if (ended <= notified || (notified == 0 && ended < System.currentTimeMillis() - 86_400_000L)) return;
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        String channelId = MessageTone.channel(application);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A missing or IMPORTANCE_NONE channel, or app-wide notifications being off, drops the
        // call without storing the mark.
        if (!manager.areNotificationsEnabled() || channel == null
                || channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                || !Api.prefs(application).getBoolean("profile_notify_calls", true)) return;

        String peer = call.optString("caller_id");
        String name = recognizedName;
        // The view and callback data URIs keep the two PendingIntents distinct, because both use
        // request code 0 and extras do not count when intents are matched.
        Intent chat = new Intent(application, ChatActivity.class)
                .putExtra("thread_id", thread)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("mayak-missed:" + thread + ":view"));
        Intent callBack = new Intent(application, ChatActivity.class)
                .putExtra("user_id", peer).putExtra("user_name", name)
                .putExtra("call_back", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("mayak-missed:" + thread + ":callback"));
        // FLAG_UPDATE_CURRENT refreshes the extras when a later call on the same thread reuses the
        // same intent.
        PendingIntent openIntent = PendingIntent.getActivity(application, 0, chat,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent backIntent = PendingIntent.getActivity(application, 0, callBack,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Shown through the public version on a locked screen, where VISIBILITY_PRIVATE hides the
        // caller's name.
        String publicName = "Пропущенный защищённый звонок";
        Notification notification = MessageTone.notification(application, thread)
                .setSmallIcon(android.R.drawable.stat_notify_missed_call)
                .setColor(Design.RED).setContentTitle(name)
                .setContentText("Пропущенный вызов · Маяк")
                .setWhen(ended).setShowWhen(true).setContentIntent(openIntent)
                .setAutoCancel(true).setCategory(Notification.CATEGORY_MISSED_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(NotificationPrivacy.publicVersion(application, channelId,
                        android.R.drawable.stat_notify_missed_call, publicName))
                .setOnlyAlertOnce(false).setGroup("mayak_missed_calls")
                .addAction(new Notification.Action.Builder(null, "Перезвонить", backIntent).build())
                .build();
        manager.notify(id(thread), notification);
        MessageTone.afterNotification(application, thread, peer);
        // Stored only after posting, so a call whose ended_at is at or before this value fails the
        // check above.
        Api.prefs(application).edit().putLong(key, ended).apply();
    }

    private CallHistoryNotifications() {}
}
