/*
 * Turns server-side location-sharing events into notifications, chat rows and delivery receipts. A
 * signal queues sync on a single worker thread. Sync reads a per-account cursor, fetches newer
 * events, posts notifications, stores the cursor and adds receipt ids to a per-account queue in
 * shared preferences. A second worker drains that queue in batches. Chat threads call append to
 * merge events between the user and one peer into the message list. Code that touches the queue or
 * cursor holds the class monitor, so queue reads and writes never interleave.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateFormat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationEvents {
    /**
     * Single daemon worker, so two sync passes started by signal never run at the same time.
     */
    private static final ExecutorService eventIo = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MayakFastLocationEvents");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True from the moment a worker task is submitted until its finally block runs; only the
     * caller that flips it from false submits a task.
     */
    private static final AtomicBoolean eventQueued = new AtomicBoolean();
    /**
     * Set by every signal and consumed by the worker loop, so signals that arrive during a pass
     * collapse into one more pass.
     */
    private static final AtomicBoolean eventAgain = new AtomicBoolean();

    // Receipt uploads run on their own thread so they never delay event sync.
    private static final ExecutorService receiptIo = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MayakLocationReceipt");
        thread.setDaemon(true);
        return thread;
    });

    // Coalesces bursts of signals into at most three sync passes on a single worker.
    static void signal(Context context) {
        // Without a stored token there is no session, so nothing is queued.
        if (Api.prefs(context).getString("token", "").isEmpty()) return;
        Context app = context.getApplicationContext();
        // Set before the queued check, so a worker that is already running sees the request on its
        // next loop test.
        eventAgain.set(true);
        // Example: five signals during one pass leave eventAgain true once, which gives exactly
        // one more pass, not five.
        if (!eventQueued.compareAndSet(false, true)) return;
        eventIo.execute(() -> {
            try {
                // Each pass first clears the flag, so only a signal arriving after that point
                // causes another pass; the cap of three bounds one task's running time.
                for (int attempts = 0; attempts < 3 && eventAgain.getAndSet(false); attempts++) {
                    try {
                        sync(app);
                        app.sendBroadcast(new Intent("ru.selvilor.app.LINK_LOCATION_CHANGED")
                                .setPackage(app.getPackageName()));
                    } catch (Exception error) {
                        // The first failure ends the task; the error class name is kept for
                        // display, and the cursor stays where the last successful pass left it.
                        Api.prefs(app).edit().putString("location_sync_error",
                                error.getClass().getSimpleName()).apply();
                        return;
                    }
                }
            } finally {
                eventQueued.set(false);
                // A signal that came in after the third pass, or while the flag was being reset,
                // starts a new task instead of being lost.
                if (eventAgain.get()) signal(app);
            }
        });
    }

    private static void reconcilePendingReceipts(Context context, String userId) {
        try {
            // The account may have changed since sync captured userId; the check is repeated after
            // the network call.
            if (!userId.equals(Api.prefs(context).getString("user_id", ""))) return;
            JSONObject response = Api.call(context, "GET",
                "/link/location-events/pending-receipts", null);
            JSONArray incoming = response.optJSONArray("events");
            Set<String> incomingIds = new LinkedHashSet<>();
            for (int i = 0; incoming != null && i < incoming.length(); i++) {
                JSONObject event = incoming.optJSONObject(i);
                // Only events sent to this user by someone else can be acknowledged; the user's
                // own events and malformed entries are skipped.
                if (event == null || !userId.equals(event.optString("recipient_user_id"))
                    || userId.equals(event.optString("owner_user_id"))) continue;
                String eventId = event.optString("id", "");
                // Same empty and 256-character limit that acknowledge applies.
                if (!eventId.isEmpty() && eventId.length() <= 256) incomingIds.add(eventId);
            }
            // A sign-out/sign-in that arrives while we are awaiting the network must not let
            // this old response queue receipt work for the new account.
            if (userId.equals(Api.prefs(context).getString("user_id", ""))) {
                acknowledge(context, incomingIds);
            }
        } catch (Exception error) {
            Api.prefs(context).edit().putString("location_receipt_reconcile_error",
                error.getClass().getSimpleName()).apply();
        }
    }

    static String describe(JSONObject event) {
        // Defaults to the recipient's wording.
        return describe(event, false);
    }

    static String describe(JSONObject event, boolean iAmOwner) {
        String kind = event.optString("kind");
        if ("location_request".equals(kind)) {
            // A requested_hours value of 0, including a missing field, means an open-ended
            // request; 6 gives "6 ч".
            String duration = event.optInt("requested_hours") == 0 ? "постоянно"
                : event.optInt("requested_hours") + " ч";
            String status = event.optString("request_status");
            if ("accepted".equals(status)) {
                return "Запрос принят · передача геопозиции на " + duration;
            }
            if ("declined".equals(status)) return "Запрос геопозиции отклонён";
            if ("expired".equals(status)) return "Срок запроса истёк";
            // A request still awaiting an answer is worded differently for the person who asked
            // and the person asked.
            if (iAmOwner) {
                return "Вы запросили геопозицию у " + event.optString("recipient_name") + " · " + duration;
            }
            return event.optString("owner_name") + " просит делиться геопозицией · "
                + duration + ". Решение за вами.";
        }
        String action;
        if (iAmOwner) {
            String who = event.optString("recipient_name", "собеседнику");
            action = "ended".equals(kind) ? "Вы прекратили доступ к геопозиции для "
                : "changed".equals(kind) ? "Вы изменили срок доступа к геопозиции для "
                : "Вы начали делиться геопозицией с ";
            action += who;
        } else {
            action = event.optString("owner_name") + ("ended".equals(kind)
                ? " прекратил доступ к геопозиции"
                : "changed".equals(kind) ? " изменил срок доступа к геопозиции"
                : " начал делиться с вами геопозицией");
        }
        // expires_at is read as epoch milliseconds; a JSON null gives the no-expiry wording.
        String expiry = event.isNull("expires_at") ? "без срока"
            : "до " + DateFormat.format("dd.MM HH:mm", event.optLong("expires_at"));
        // An ended event gets a full stop only, with no expiry and no map hint.
        return action + ("ended".equals(kind) ? "." : " · " + expiry + ". Посмотреть можно на карте.");
    }

    // Fetches events after the stored (timestamp, ids) cursor, notifies about new ones and
    // advances the cursor per account.
    static synchronized void sync(Context context) throws Exception {
        // The cursor keys include the user id, so each account resumes from its own position.
        String forUserId = Api.prefs(context).getString("user_id", "");
        String cursorKey = "location_events_" + forUserId;
        long since = Api.prefs(context).getLong(cursorKey + "_at", 0L);
        Set<String> sinceIds = new HashSet<>(Api.prefs(context)
            .getStringSet(cursorKey + "_ids", Collections.emptySet()));
        // The server returns events after the (timestamp, last id) pair; sinceIds also filters
        // events at exactly the old timestamp.
        long after = since;
        String afterId = Api.prefs(context).getString(cursorKey + "_last_id", "");
        JSONObject response = Api.call(context, "GET",
            "/link/location-events?include_requests=1&after=" + after + "&after_id="
            + URLEncoder.encode(afterId, "UTF-8"), null);
        JSONArray events = response.optJSONArray("events");
        String newLastId = Api.prefs(context).getString(cursorKey + "_last_id", "");
        // Starts from the old set so events sharing the old timestamp keep accumulating. Example:
        // cursor 100 with {a}; events b@100, c@120, d@120 give after 120, ids {c, d} and last id
        // d; b is still notified because it is not in {a}.
        Set<String> newestIds = new HashSet<>(sinceIds);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        MessageTone.channels(context);
        String channel = MessageTone.channel(context);
        Set<String> pendingAcks = new LinkedHashSet<>();
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            long createdAt = event.optLong("created_at");
            // A newer timestamp restarts the set of ids held at the cursor timestamp.
            if (createdAt > after) {
                after = createdAt;
                newestIds.clear();
            }
            if (createdAt == after) {
                newestIds.add(event.getString("id"));
                newLastId = event.getString("id");
            }
            // Already handled in a previous pass.
            if (createdAt == since && sinceIds.contains(event.getString("id"))) continue;
            boolean isRequest = "location_request".equals(event.optString("kind"));
            boolean iAmOwner = forUserId.equals(event.optString("owner_user_id"));
            // Notify for the peer's share events, the peer's pending requests, and the user's own
            // requests that were declined.
            boolean userVisible = !iAmOwner && !isRequest
                || isRequest && !iAmOwner && "pending".equals(event.optString("request_status"))
                || isRequest && iAmOwner && "declined".equals(event.optString("request_status"));
            // Receipts are queued before the on-screen check, so a share event from the peer is
            // acknowledged even when no notification is posted for it.
            if (!iAmOwner && !isRequest) pendingAcks.add(event.optString("id"));
            String peerId = event.optString(iAmOwner ? "recipient_user_id" : "owner_user_id");
            // No notification for the conversation that is currently on screen.
            if (!userVisible || ChatActivity.isViewingPeer(peerId)) continue;
            Intent intent = isRequest
                // Open the conversation that owns the request, so it can be answered there.
                ? new Intent(context, ChatActivity.class)
                .putExtra("user_id", peerId)
                .putExtra("user_name", event.optString(iAmOwner ? "recipient_name" : "owner_name"))
                : new Intent(context, MapActivity.class)
                .putExtra("fleet_mode", true).putExtra("focus_person", peerId);
            // The per-event data URI makes each PendingIntent distinct despite the shared request
            // code 0, so FLAG_UPDATE_CURRENT does not retarget another event's notification.
            PendingIntent pending = PendingIntent.getActivity(context, 0,
                intent.setData(Uri.parse("mayak-location:" + event.getString("id"))),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                Notification notification = MessageTone.notification(context, "")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("Маяк Связь · геопозиция")
                    .setContentText(describe(event, iAmOwner))
                    .setStyle(new Notification.BigTextStyle()
                        .bigText(describe(event, iAmOwner)))
                    .setContentIntent(pending)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(NotificationPrivacy.publicVersion(context, channel,
                        android.R.drawable.ic_menu_mylocation, "Изменился доступ к геопозиции"))
                    .setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH)
                    .setOnlyAlertOnce(false).setAutoCancel(true).build();
                // Tag plus fixed id gives each event its own notification; posting the same event
                // again replaces it.
                manager.notify("location:" + event.getString("id"), 8418, notification);
                MessageTone.afterNotification(context, "", peerId);
                MessageBanner.show(context, "Маяк Связь · геопозиция", describe(event, iAmOwner), intent);
                CommsLog.event(context, "location.notification.posted");
            } catch (RuntimeException ignored) {
                // A rejected notification must not discard the cursor and receipt state for this turn.
                CommsLog.event(context, "location.notification.failed");
            }
        }
        // Queued while the monitor is held, before the cursor is written.
        acknowledge(context, pendingAcks);
        // Saved only after the whole loop; an exception from the fetch or from parsing leaves the
        // old cursor, so the next pass refetches the same events.
        Api.prefs(context).edit()
            .putLong(cursorKey + "_at", after)
            .putString(cursorKey + "_last_id", newLastId)
            .putStringSet(cursorKey + "_ids", newestIds).apply();
        // Runs after the cursor is stored; its failures are recorded inside and never lose the cursor.
        reconcilePendingReceipts(context, forUserId);
    }

    // Adds event ids to the current account's persistent receipt queue and starts draining it.
    private static synchronized void acknowledge(Context context, Collection<String> eventIds) {
        // The application context is captured for the background drain.
        Context app = context.getApplicationContext();
        // The queue is keyed by the account that observed the events.
        String forUserId = Api.prefs(app).getString("user_id", "");
        // With no signed-in account there is no queue key, so the ids are dropped.
        if (forUserId.isEmpty()) return;
        String key = "location_receipt_pending_" + forUserId;
        SharedPreferences prefs = Api.prefs(app);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> pending = new LinkedHashSet<>(prefs.getStringSet(key, Collections.emptySet()));
        for (String eventId : eventIds) {
            if (eventId != null && !eventId.isEmpty() && eventId.length() <= 256) pending.add(eventId);
        }
        // Drain only after the queue has been durably written.
        if (!prefs.edit().putStringSet(key, new HashSet<>(pending)).commit() || pending.isEmpty()) return;
        // Even an empty eventIds call restarts draining when earlier ids remain, so each sync pass
        // retries leftovers.
        receiptIo.execute(() -> drainReceipts(app, forUserId, key));
    }

    private static void drainReceipts(Context context, String forUserId, String key) {
        SharedPreferences prefs = Api.prefs(context);
        // At most 8 batches of 50, so one drain sends up to 400 ids; the rest wait for the next
        // acknowledge.
        for (int batches = 0; batches < 8; batches++) {
            // Stop once the account that produced the queue is no longer signed in.
            if (!forUserId.equals(Api.prefs(context).getString("user_id", ""))) break;
            JSONArray eventIds = new JSONArray();
            synchronized (LocationEvents.class) {
                int added = 0;
                for (String eventId : new LinkedHashSet<>(prefs.getStringSet(key, Collections.emptySet()))) {
                    // Takes the first 50 ids in the stored set's iteration order.
                    if (added++ >= 50) break;
                    eventIds.put(eventId);
                }
                // Nothing left to send.
                if (eventIds.length() == 0) break;
            }
            // The upload runs outside the lock, so acknowledge can add ids meanwhile.
            try {
                Api.call(context, "POST", "/link/location-events/receipt", Api.obj("event_ids", eventIds));
                synchronized (LocationEvents.class) {
                    // Rereads the stored set and removes only the ids just sent, so ids added
                    // during the upload remain queued.
                    Set<String> work = new LinkedHashSet<>(prefs.getStringSet(key, Collections.emptySet()));
                    for (int i = 0; i < eventIds.length(); i++) work.remove(eventIds.optString(i));
                    prefs.edit().putStringSet(key, new HashSet<>(work)).remove("location_receipt_error").commit();
                }
            } catch (Exception error) {
                // Sent ids remain queued and the drain stops; a later acknowledge retries them.
                prefs.edit().putString("location_receipt_error", error.getClass().getSimpleName()).apply();
                break;
            }
        }
    }

    static void append(Context context, JSONObject body) throws Exception {
        // Only direct threads carry location events.
        if (!"direct".equals(body.optJSONObject("thread").optString("kind"))) return;
        SharedPreferences prefs = Api.prefs(context);
        String userId = prefs.getString("user_id", "");
        JSONArray members = body.optJSONArray("members");
        String peerId = "";
        // The peer is the last member whose id is not the current user.
        for (int i = 0; members != null && i < members.length(); i++) {
            String candidate = members.getJSONObject(i).optString("id");
            if (!candidate.equals(userId)) peerId = candidate;
        }
        if (peerId.isEmpty()) return;
        JSONObject response = Api.call(context, "GET", "/link/location-events?include_requests=1&peer="
            + URLEncoder.encode(peerId, "UTF-8"), null);
        JSONArray events = response.optJSONArray("events");
        // The server's revision is stored on the thread body.
        body.put("location_revision", response.optString("revision"));
        ArrayList<JSONObject> rows = new ArrayList<>();
        ArrayList<String> pendingReceipts = new ArrayList<>();
        JSONArray messages = body.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) rows.add(messages.getJSONObject(i));
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Keeps only events between the user and this peer, in either direction.
            if (!(userId.equals(event.optString("owner_user_id")) && peerId.equals(event.optString("recipient_user_id")))
                && !(peerId.equals(event.optString("owner_user_id")) && userId.equals(event.optString("recipient_user_id")))) continue;
            // Ownership picks the wording for the row text.
            boolean iAmOwner = userId.equals(event.optString("owner_user_id"));
            // Only undelivered non-request events received from the peer need a receipt.
            if (!iAmOwner && !"location_request".equals(event.optString("kind"))
                && event.optLong("delivered_at", 0L) == 0L) pendingReceipts.add(event.optString("id"));
            // Mirror the event into the thread as a service message row.
            rows.add(new JSONObject(event.toString()).put("id", "location:" + event.getString("id"))
                .put("user_id", event.optString("owner_user_id"))
                .put("user_name", event.optString("owner_name"))
                .put("created_at", event.optLong("created_at"))
                .put("thread_id", body.getJSONObject("thread").getString("id"))
                .put("_service_action", event.optString("kind"))
                .put("kind", "location_request".equals(event.optString("kind")) ? "location_request" : "location_event")
                .put("body", describe(event, userId.equals(event.optString("owner_user_id"))))
                .put("crypto_version", 0));
        }
        // List.sort is stable, so rows with equal created_at keep their order, messages before
        // mirrored events.
        rows.sort(Comparator.comparingLong(item -> item.optLong("created_at")));
        body.put("messages", new JSONArray(rows));
        // Receipts are queued only after the thread body has been rebuilt.
        acknowledge(context, pendingReceipts);
    }
}
