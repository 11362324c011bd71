/*
 * Turns another user's location payload that carries a battery percentage into a low-battery
 * notification for the signed-in receiver. consume captures the session (server base, token, user
 * id and the opened E2eeStore) and loads this sender's durable state from the store. It asks
 * BatteryNoticePolicy.next for the new warned/high_since state, saves it, and then cancels or
 * posts one tagged notification. current is checked again before every save and every notify, so a
 * logout or account switch during the call drops the remaining work. Any exception is caught, and
 * failures are logged at most once per minute.
 */
package ru.selvilor.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

final class LocationBatteryNotice {
    private static final String CHANNEL = "location_battery_gentle_v1";
    /**
     * Holds the elapsedRealtime of the last logged failure, with 0 meaning none has been logged
     * yet; it is only touched inside the synchronized consume.
     */
    private static long lastFailureLog;

    /**
     * True only while the base URL, token and user id still equal the captured values and
     * E2eeStore.open still returns the very same instance, since the store is compared with ==.
     */
    private static boolean current(Context context, E2eeStore expected, String serverBase, String sessionToken) throws Exception {
        return serverBase.equals(Api.base(context))
                && sessionToken.equals(Api.prefs(context).getString("token", ""))
                && expected.owner().equals(Api.prefs(context).getString("user_id", ""))
                && E2eeStore.open(context) == expected;
    }

    static synchronized void consume(Context context, JSONObject data,
                                     String sender, String role) {
        try {
            String receiver = Api.prefs(context).getString("user_id", "");
            // Ignores payloads when no receiver is signed in, the sender is missing or is the
            // receiver, or there is no battery_percent.
            if (receiver.isEmpty() || sender == null || sender.isEmpty()
                    || sender.equals(receiver)
                    || !data.has("battery_percent")) {
                return;
            }
            String server = Api.base(context);
            String token = Api.prefs(context).getString("token", "");
            E2eeStore store = E2eeStore.open(context);
            if (!current(context, store, server, token)) return;
            // The state key is scoped by server and sender, while the tag also includes the
            // receiver, so the same sender seen from two accounts gets separate notifications.
            String stateKey = "battery-notice-v3:" + server + ":" + sender;
            String notificationTag = "location-battery-v3:" + server + ":" + receiver + ":" + sender;
            JSONObject previous = store.groupState(stateKey);
            // state is a mutable copy, and previous stays as loaded so it can be handed to
            // saveBatteryNoticeState next to the new value.
            JSONObject state = new JSONObject(previous.toString());
            // Stored state recorded for another server, receiver or sender throws, which the catch
            // below turns into a suppressed warning.
            if (state.length() > 0 && (!server.equals(state.optString("server"))
                    || !receiver.equals(state.optString("receiver"))
                    || !sender.equals(state.optString("sender")))) {
                throw new SecurityException("Настройки предупреждения другого профиля");
            }
            android.app.NotificationManager manager =
                    context.getSystemService(android.app.NotificationManager.class);
            if (manager == null) return;

            boolean accessLost = false;
            // On first sight of this sender, any active notifications under the older "battery:"
            // tags are cancelled, and warned is set so the policy starts from an already-warned
            // state.
            if (previous.length() == 0) {
                for (android.service.notification.StatusBarNotification active
                        : manager.getActiveNotifications()) {
                    String tag = active.getTag();
                    if (tag != null && (tag.startsWith("battery:" + sender + ":")
                            || tag.equals("battery:" + receiver + ":" + sender))) {
                        manager.cancel(tag, active.getId());
                        accessLost = true;
                    }
                }
            }
            if (accessLost) {
                state.put("warned", true);
            }
            BatteryNoticePolicy.State policy = BatteryNoticePolicy.next(
                    state.optLong("at"),
                    state.optLong("high_since"),
                    state.optBoolean("warned"),
                    data.optInt("battery_percent", -1),
                    data.optBoolean("charging"),
                    data.optLong("location_at"),
                    System.currentTimeMillis());
            // A null policy means no change, but on first sight the identity fields are still
            // saved so later calls pass the profile check above.
            if (policy == null) {
                if (previous.length() == 0 && current(context, store, server, token)) {
                    store.saveBatteryNoticeState(stateKey, previous,
                            state.put("server", server).put("receiver", receiver)
                                    .put("sender", sender));
                }
                return;
            }
            // Writes only on first sight, after cancelling old tags, or when warned or high_since
            // changed; a change in at alone is not persisted.
            if (previous.length() == 0 || accessLost
                    || policy.warned != previous.optBoolean("warned")
                    || policy.highSince != previous.optLong("high_since")) {
                if (!current(context, store, server, token)) return;
                store.saveBatteryNoticeState(stateKey, previous, new JSONObject()
                        .put("server", server).put("receiver", receiver)
                        .put("sender", sender).put("at", policy.at)
                        .put("high_since", policy.highSince)
                        .put("warned", policy.warned));
            }
            if (!current(context, store, server, token)) return;
            // Reads state rather than previous, so a warning inherited from a cancelled old tag is
            // also cleared when the policy drops it.
            if (state.optBoolean("warned") && !policy.warned) {
                manager.cancel(notificationTag, 8430);
            }
            if (!policy.notify || !manager.areNotificationsEnabled()) return;

            // The channel is built on every notify, and re-registering an existing id does not
            // change its sound on Android.
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    CHANNEL, "Низкий заряд у собеседника",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(
                    Uri.parse("android.resource://" + context.getPackageName()
                            + "/raw/battery_gentle"),
                    new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(android.media.AudioAttributes
                                    .CONTENT_TYPE_SONIFICATION).build());
            channel.enableVibration(false);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);

            // The data URI makes the intent differ per server, receiver and sender, so request
            // code 8430 with FLAG_UPDATE_CURRENT still yields a distinct PendingIntent for each
            // conversation.
            Intent open = new Intent(context, MapActivity.class)
                    .setData(new Uri.Builder().scheme("mayak").authority("battery")
                            .appendPath(server).appendPath(receiver).appendPath(sender).build())
                    .putExtra("fleet_mode", role.startsWith("member:"))
                    .putExtra("focus_person", sender);
            // For "alarm:X:Y" the map gets {"id": X} and loads the rest of the alarm itself.
            String[] roleFields = role.split(":");
            if (role.startsWith("alarm:") && roleFields.length > 1) {
                open.putExtra("alarm", Api.obj("id", roleFields[1]).toString());
            }
            PendingIntent tap = PendingIntent.getActivity(
                    context, 8430, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The name falls back from name to client_name to a generic label.
            String name = data.optString("name",
                    data.optString("client_name", "Участник"));
            String message = name + ": осталось "
                    + data.optInt("battery_percent") + "%.";
            if (!current(context, store, server, token)) return;
            // Tag plus id 8430 means a repeat for the same sender replaces the shown notification,
            // and setOnlyAlertOnce keeps that replacement silent.
            manager.notify(notificationTag, 8430,
                    new android.app.Notification.Builder(context, CHANNEL)
                            .setSmallIcon(android.R.drawable.ic_lock_idle_low_battery)
                            .setContentTitle("У собеседника низкий заряд")
                            .setContentText(message)
                            .setStyle(new android.app.Notification.BigTextStyle().bigText(message))
                            .setContentIntent(tap).setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                            .setPublicVersion(NotificationPrivacy.publicVersion(
                                    context, CHANNEL,
                                    android.R.drawable.ic_lock_idle_low_battery,
                                    "У участника низкий заряд телефона"))
                            .build());
        } catch (Exception e) {
            long now = SystemClock.elapsedRealtime();
            // For example, failures at 10 s and 50 s log once, while a failure at 75 s logs again.
            if (lastFailureLog == 0L || now - lastFailureLog > 60000L) {
                lastFailureLog = now;
                Log.w("MayakBatteryNotice",
                        "Warning suppressed because durable state could not be verified or saved");
            }
        }
    }

    private LocationBatteryNotice() {}
}
