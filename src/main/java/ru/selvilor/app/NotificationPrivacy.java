/*
 * Builds the public lock-screen version of a notification, showing a fixed app title and the given
 * text on the given channel and alerting only once.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.content.Context;

final class NotificationPrivacy {
    private NotificationPrivacy() {}

    static Notification publicVersion(Context context, String channelId,
                                      int smallIcon, String text) {
        return new Notification.Builder(context, channelId)
            .setSmallIcon(smallIcon).setContentTitle("Маяк Связь")
            .setContentText(text).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true).build();
    }
}
