/*
 * Polls the chat-groups server for invitations and admission requests, and posts a notification
 * for invitations still awaiting an answer. requestSync queues at most one sync on a single worker
 * thread. sync throttles repeat calls for the same account, stops when group management is
 * unavailable, finishes joins for prepared invitations and approves pending admissions.
 * notifyInvitation handles server rows and the local rows built by signed, and posts each
 * invitation version once.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupInvitations {
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    /**
     * True from the moment a sync is queued until it finishes, so requests made meanwhile are
     * dropped rather than stacked.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();
    /**
     * owner and checkedAt hold the account and elapsed-realtime time of the last sync that got
     * past the throttle.
     */
    private static String owner = "";
    private static long checkedAt;

    static void requestSync(Context context) {
        if (!queued.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            try { sync(app); }
            catch (Exception e) {
                // Only the exception's simple class name is stored.
                Api.prefs(app).edit().putString("group_sync_error",
                        e.getClass().getSimpleName()).apply();
            } finally { queued.set(false); }
        });
    }

    static void sync(Context c) throws Exception {
        String account = Api.prefs(c).getString("user_id", "");
        long now = SystemClock.elapsedRealtime();
        // With the same account, a call within 5000 ms of the last one returns at once: a check at
        // 10000 followed by a call at 13000 is skipped. A changed account always proceeds.
        if (account.equals(owner) && now - checkedAt < 5_000L) return;
        // The time is recorded before any network call, so a failing sync also holds back the next
        // one for five seconds.
        owner = account; checkedAt = now;
        try {
            if (!Api.call(c, "GET", "/chat-groups/capabilities", null)
                    .optBoolean("management_enabled")) return;
        } catch (Api.ApiException e) {
            // 404 and 503 are treated like management being disabled, and other API errors reach
            // the caller.
            if (e.code == 404 || e.code == 503) return;
            throw e;
        }
        JSONArray invitations = Api.call(c, "GET", "/chat-groups/invitations", null)
                .optJSONArray("invitations");
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject row = invitations.optJSONObject(i);
            if (row == null) continue;
            if ("prepared".equals(row.optString("state"))) {
                // A failure for one row is recorded and the loop goes on with the remaining rows.
                try { GroupCrypto.finishJoin(c, row.getString("id")); }
                catch (Exception e) {
                    Api.prefs(c).edit().putString("group_keys_error",
                            e.getClass().getSimpleName()).apply();
                }
            } else if ("invited".equals(row.optString("state"))) notifyInvitation(c, row);
        }
        JSONArray admissions = Api.call(c, "GET", "/chat-groups/admissions", null)
                .optJSONArray("requests");
        for (int i = 0; admissions != null && i < admissions.length(); i++) {
            JSONObject row = admissions.optJSONObject(i);
            if (row == null) continue;
            try {
                GroupCrypto.approve(c, row.getString("thread_id"), row.getString("user_id"));
            } catch (Exception e) {
                Api.prefs(c).edit().putString("group_keys_error",
                        e.getClass().getSimpleName()).apply();
            }
        }
    }

    /** A signed invitation, kept only on this device, is announced as a server one is. */
    static void signed(Context c, JSONObject entry) throws Exception {
        // Only entries still at stage "reviewed" are announced.
        if (!"reviewed".equals(entry.optString("stage"))) return;
        JSONObject invitation = entry.getJSONObject("invitation");
        String signer = invitation.getJSONObject("document").getJSONObject("signer").getString("user_id");
        // issued_at stands in for updated_at, so the same local invitation is announced once.
        notifyInvitation(c, Api.obj("id", invitation.getString("id"), "updated_at", String.valueOf(invitation.getLong("issued_at")),
                "name", invitation.getString("name"), "creator_name", ContactPreferences.name(c, signer, "", "", ""), "created_by", signer));
    }

    private static void notifyInvitation(Context c, JSONObject row) {
        String invitation = row.optString("id");
        String version = row.optString("updated_at");
        String key = "group_invite_notice_" + invitation;
        // The key holds the last version announced for this invitation, and an unchanged
        // updated_at skips the notification.
        if (version.equals(Api.prefs(c).getString(key, ""))) return;
        NotificationManager notifications = c.getSystemService(NotificationManager.class);
        MessageTone.channels(c);
        // This return leaves the version unrecorded, so the invitation is announced again once
        // notifications are allowed.
        if (!notifications.areNotificationsEnabled()
                || !Api.prefs(c).getBoolean("profile_notify_messages", true)) return;
        Intent open = new Intent(c, GroupActivity.class).putExtra("mode", "invitations")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The invitation id's hash is the request code, so each invitation keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent target = PendingIntent.getActivity(c, invitation.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = row.optString("name");
        String text = row.optString("creator_name") + " приглашает вас в группу";
        // When the app lock needs a gate, the group and inviter names are replaced by generic
        // text.
        if (AppLockManager.needsGate(c)) {
            title = "Маяк";
            text = "Приглашение в защищённую группу";
        }
        // The notification id comes from the invitation id, so a newer version replaces the
        // earlier notice for the same invitation.
        notifications.notify(invitation.hashCode() ^ 0x47525049,
                MessageTone.notification(c, "")
                        .setSmallIcon(android.R.drawable.sym_action_chat)
                        .setContentTitle(title).setContentText(text)
                        .setContentIntent(target).setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setCategory(Notification.CATEGORY_MESSAGE).build());
        MessageTone.afterNotification(c, "", row.optString("created_by", invitation));
        MessageBanner.show(c, title, text, open);
        // The version is recorded only after the notification and banner have been shown.
        Api.prefs(c).edit().putString(key, version).apply();
    }
}
