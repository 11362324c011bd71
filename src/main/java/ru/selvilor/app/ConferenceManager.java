/*
 * Keeps a process-wide snapshot of group audio call rooms polled from the server and turns it into
 * notifications, prompts and broadcasts. start posts a main-thread poll that calls sync and
 * repeats every 3.5 s while an activity is in the foreground or a call or conference session
 * service runs. sync fetches the room list on the single io thread and swaps rooms under the class
 * lock. It then reacts on the main thread: it resumes the remembered conference, shows or cancels
 * incoming notifications and upgrade dialogs, and broadcasts CHANGED when the rooms' fingerprint
 * differs. The session counter drops responses that arrive after resetSession. The action methods
 * post to the server on io and come back to the main thread to join, resync or show an error.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConferenceManager {
    static final String CHANGED = "ru.selvilor.app.CONFERENCE_CHANGED";
    /**
     * A single worker thread, so the network calls from sync, history and the action methods run
     * one at a time in the order they were submitted.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Built once in start; it posts itself again, so start removes any pending copy before posting
     * so that two polling chains never run at once.
     */
    private static Runnable poll;
    private static Context app;
    /**
     * True from the moment sync queues its request until that request finishes; sync returns early
     * meanwhile, so at most one list fetch is pending.
     */
    private static volatile boolean loading;
    private static volatile boolean enabled;
    /**
     * Incremented by resetSession; sync captures it before its request and discards the result if
     * it has changed.
     */
    private static volatile int session;
    /**
     * Always replaced as a whole, never edited in place; readers copy the reference into a local
     * first so one loop sees a single array.
     */
    private static volatile JSONArray rooms = new JSONArray();
    private static String account = "";
    private static String fingerprint = "";
    /**
     * Ids of rooms that have an incoming notification; incoming adds to it, and the end of sync
     * removes ids that are no longer active.
     */
    private static final Set<String> notified = new HashSet<>();
    /**
     * Ids for which the upgrade dialog was already shown, so later polls do not show it again.
     */
    private static final Set<String> prompts = new HashSet<>();
    /**
     * Call history per thread id, cleared whenever the room fingerprint changes and on
     * resetSession.
     */
    private static final Map<String, JSONArray> histories = new ConcurrentHashMap<>();
    /**
     * Thread ids with a history request in flight; add returns false for a duplicate, so each
     * thread has at most one fetch at a time.
     */
    private static final java.util.Set<String> historyLoading = ConcurrentHashMap.newKeySet();

    static boolean enabled() {
        return enabled;
    }

    static JSONArray rooms() {
        return rooms;
    }

    /**
     * Returns the cached list, or else starts a background fetch and returns an empty array at
     * once; the CHANGED broadcast tells callers to ask again. A response without "calls" caches an
     * empty array, so that thread is not fetched again, while a failed request caches nothing and
     * the next call retries.
     */
    static JSONArray history(Context context, String thread) {
        JSONArray cached = histories.get(thread);
        if (cached != null) return cached;
        if (historyLoading.add(thread)) {
            io.execute(() -> {
                try {
                    JSONObject response = Api.call(context, "GET", "/conference-calls/history?device_id="
                            + SecureTransport.deviceId(context) + "&thread_id=" + URLEncoder.encode(thread, "UTF-8"), null);
                    histories.put(thread, response.optJSONArray("calls") == null
                            ? new JSONArray() : response.optJSONArray("calls"));
                    changed(context);
                } catch (Exception ignored) {
                } finally {
                    historyLoading.remove(thread);
                }
            });
        }
        return new JSONArray();
    }

    /**
     * Linear search of the current snapshot; returns null when no room has that id.
     */
    static JSONObject find(String id) {
        JSONArray rooms = ConferenceManager.rooms;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && id.equals(room.optString("id"))) return room;
        }
        return null;
    }

    /**
     * Only rooms whose ended_at is 0 or absent (optLong defaults to 0) count, and the first such
     * match for the thread wins.
     */
    static JSONObject forThread(String thread) {
        JSONArray rooms = ConferenceManager.rooms;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && thread.equals(room.optString("thread_id"))
                    && room.optLong("ended_at") == 0) return room;
        }
        return null;
    }

    /**
     * A null room or a missing members array gives 0.
     */
    static int joined(JSONObject room) {
        JSONArray members = room == null ? null : room.optJSONArray("members");
        int count = 0;
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject item = members.optJSONObject(i);
            if (item != null && "joined".equals(item.optString("state"))) count++;
        }
        return count;
    }

    /**
     * Stops polling without restarting it, so start must be called again afterwards. Bumping
     * session under the same lock that sync takes means a fetch already in flight fails its check
     * and cannot write the old account's rooms back.
     */
    static void resetSession(Context context) {
        if (poll != null) main.removeCallbacks(poll);
        for (String id : new java.util.HashSet<>(notified)) cancel(context, id);
        notified.clear();
        prompts.clear();
        synchronized (ConferenceManager.class) {
            session++;
            rooms = new JSONArray();
        }
        histories.clear();
        fingerprint = "";
    }

    /**
     * Removing before posting makes repeated calls restart the chain instead of stacking it. When
     * no activity is in the foreground and no session service runs, the runnable does not repost
     * and polling stops until the next start.
     */
    static void start(Context context) {
        app = context.getApplicationContext();
        if (poll == null) poll = () -> {
            sync(app);
            if (MayakApplication.foreground() != null || CallSessionService.current() != null
                    || ConferenceSessionService.current() != null) main.postDelayed(poll, 3500);
        };
        main.removeCallbacks(poll);
        main.post(poll);
    }

    static void changed(Context context) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
    }

    /**
     * Does nothing without a stored token or while another fetch is pending; failures are dropped
     * silently and the next poll tries again.
     */
    static void sync(Context context) {
        if (loading || Api.prefs(context).getString("token", "").isEmpty()) return;
        loading = true;
        int current = session;
        io.execute(() -> {
            try {
                String user = Api.prefs(context).getString("user_id", "");
                JSONObject response = Api.call(context, "GET", "/conference-calls?client_code=116&device_id="
                        + SecureTransport.deviceId(context), null);
                JSONArray list = response.optJSONArray("calls");
                synchronized (ConferenceManager.class) {
                    // Checked inside the lock that resetSession also takes, so a stale response
                    // can never overwrite the emptied rooms.
                    if (current != session) return;
                    enabled = response.optBoolean("enabled");
                    rooms = list == null ? new JSONArray() : list;
                }
                main.post(() -> {
                    // Checked again because resetSession may run between the post and the moment
                    // this runnable executes.
                    if (current != session) return;
                    // Notifications and prompts from a different user id belong to the previous
                    // account and are cancelled; after a process start, account is "" and the sets
                    // are simply cleared.
                    if (!user.equals(account)) {
                        for (String id : notified) cancel(context, id);
                        notified.clear();
                        prompts.clear();
                        account = user;
                    }
                    HashSet<String> active = new HashSet<>();
                    for (int i = 0; i < rooms.length(); i++) {
                        JSONObject room = rooms.optJSONObject(i);
                        if (room == null) continue;
                        String id = room.optString("id");
                        // Resume the conference this device was last in while the app is in the foreground.
                        if (ConferenceSessionService.current() == null
                                && Api.prefs(context).getString("conference_session", "").equals(id)
                                && "joined".equals(room.optString("mine"))
                                && room.optLong("ended_at") == 0
                                && MayakApplication.foreground() != null
                                && context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                                == android.content.pm.PackageManager.PERMISSION_GRANTED
                                && (CallSessionService.current() == null
                                || CallSessionService.callId().equals(room.optString("source_call_id")))) {
                            // startForegroundService can throw when the system refuses a
                            // foreground start; that is ignored so that the remaining rooms are
                            // still processed.
                            try {
                                context.startForegroundService(new Intent(context, ConferenceSessionService.class)
                                        .putExtra("conference", id));
                            } catch (RuntimeException ignored) {}
                        }
                        // Invited, unended rooms are active; any other room has its notification
                        // and ringer stopped.
                        if (room.optBoolean("invited") && room.optLong("ended_at") == 0) {
                            active.add(id);
                            // This is an upgrade of the current one-to-one call: a room still
                            // preparing, made from that call by someone else. A foreground app
                            // shows a dialog, otherwise a silent notification is shown. Other
                            // invitations ring only when no call or conference is running, and
                            // otherwise are kept active without a notification.
                            if (!room.isNull("source_call_id")
                                    && "preparing".equals(room.optString("status"))
                                    && !user.equals(room.optString("created_by"))
                                    && CallSessionService.current() != null && room.optString("source_call_id")
                                    .equals(CallSessionService.callId())) {
                                if (MayakApplication.foreground() != null) offerUpgrade(context, room);
                                else incoming(context, room, true);
                            } else if (CallSessionService.current() == null
                                    && ConferenceSessionService.current() == null) {
                                incoming(context, room, false);
                            }
                        } else {
                            cancel(context, id);
                        }
                    }
                    // Iterates a copy so that removing from notified inside the loop is allowed.
                    for (String id : new HashSet<>(notified)) {
                        if (!active.contains(id)) {
                            cancel(context, id);
                            notified.remove(id);
                        }
                    }
                    // Only a real change clears the history cache and broadcasts, so steady polls
                    // do not refresh the UI.
                    String value = roomFingerprint();
                    if (!value.equals(fingerprint)) {
                        fingerprint = value;
                        histories.clear();
                        changed(context);
                    }
                });
            } catch (Exception ignored) {
            } finally {
                // Runs even after an exception or a stale-session return, so the next poll can
                // fetch again; it may run before the posted UI pass.
                loading = false;
            }
        });
    }

    /**
     * Concatenates fields without separators; for enabled, one room "a" with status "active", mine
     * "joined", invited true, ended_at 0 and member "u1" joined, it gives
     * "1aactivejoinedtrue0u1joined". A change in member order also changes the result.
     */
    private static String roomFingerprint() {
        StringBuilder out = new StringBuilder(enabled ? "1" : "0");
        JSONArray rooms = ConferenceManager.rooms;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room == null) continue;
            out.append(room.optString("id"))
                    .append(room.optString("status"))
                    .append(room.optString("mine"))
                    .append(room.optBoolean("invited"))
                    .append(room.optLong("ended_at"));
            JSONArray members = room.optJSONArray("members");
            for (int j = 0; members != null && j < members.length(); j++) {
                JSONObject member = members.optJSONObject(j);
                if (member != null) out.append(member.optString("user_id"))
                        .append(member.optString("state"));
            }
        }
        return out.toString();
    }

    private static int notificationId(String id) {
        // Keeps the low 16 bits of the hash, giving 780000 to 845535; a hash of 0x12345 keeps
        // 0x2345 = 9029, giving 789029.
        return 780000 + (id.hashCode() & 0xFFFF);
    }

    /**
     * Leaves notified untouched, so a cancelled but still active room is not notified again.
     */
    private static void cancel(Context context, String id) {
        context.getSystemService(NotificationManager.class).cancel(notificationId(id));
        CallRinger.stop(context, "conference:" + id);
    }

    /**
     * Shows each id once, guarded by notified. When handled is true the user is already in the
     * source call, so it uses the call_active_v1 channel and does not ring. The notification has a
     * 120 s timeout, and a delayed cancel at the same time also stops the ringer.
     */
    private static void incoming(Context context, JSONObject room, boolean handled) {
        String id = room.optString("id");
        if (!notified.add(id)) return;
        WatchService.channels(context);
        Intent open = new Intent(context, ConferenceActivity.class).putExtra("conference", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The answer action reuses this intent, so tapping the notification and tapping answer
        // both open ConferenceActivity.
        PendingIntent content = PendingIntent.getActivity(context, notificationId(id), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Shares the request code with the content intent, but one is an activity and the other a
        // broadcast, so neither replaces the other.
        PendingIntent decline = PendingIntent.getBroadcast(context, notificationId(id),
                new Intent(context, ConferenceActionReceiver.class).setAction("DECLINE")
                        .putExtra("conference", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context,
                handled ? "call_active_v1" : "call_v4")
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(room.optString("title", "Групповой разговор"))
                .setContentText("Входящий групповой аудиозвонок")
                .setContentIntent(content).setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setOngoing(true)
                .setOnlyAlertOnce(true).setTimeoutAfter(120_000)
                .addAction(new Notification.Action.Builder(null, "Ответить", content).build())
                .addAction(new Notification.Action.Builder(null, "Отклонить", decline).build()).build();
        try {
            context.getSystemService(NotificationManager.class).notify(notificationId(id), notification);
            if (!handled) CallRinger.start(context, "conference:" + id);
            main.postDelayed(() -> cancel(context, id), 120_000);
        } catch (RuntimeException ignored) {}
    }

    private static void offerUpgrade(Context context, JSONObject room) {
        Activity activity = MayakApplication.foreground();
        // Skipped while the app lock gate is up or the activity is closing; prompts is not marked,
        // so a later poll can try again.
        if (activity == null || AppLockManager.needsGate(activity) || activity.isFinishing()) return;
        String id = room.optString("id");
        if (!prompts.add(id)) return;
        String me = Api.prefs(context).getString("user_id", "");
        StringBuilder names = new StringBuilder();
        JSONArray members = room.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject item = members.optJSONObject(i);
            // Lists every member except the current user, separated by ", ".
            if (item == null || me.equals(item.optString("user_id"))) continue;
            if (names.length() > 0) names.append(", ");
            names.append(item.optString("name"));
        }
        new AlertDialog.Builder(activity).setTitle("Перейти в групповой разговор?")
                .setMessage("Приглашаются: " + names + ". История личной переписки останется личной.")
                .setPositiveButton("Перейти", (dialog, which) -> consent(activity, id, true))
                .setNegativeButton("Продолжить вдвоём", (dialog, which) -> consent(activity, id, false))
                .setOnCancelListener(dialog -> prompts.remove(id)).show();
    }

    /**
     * Runs the request on io; on success an acceptance joins the room, and sync always follows on
     * the main thread.
     */
    static void consent(Activity activity, String id, boolean accepted) {
        io.execute(() -> {
            try {
                Api.call(activity, "POST", "/conference-calls/" + id + "/consent",
                        Api.obj("device_id", SecureTransport.deviceId(activity), "accept", accepted));
                main.post(() -> {
                    if (accepted) join(activity, id);
                    sync(activity);
                });
            } catch (Exception error) {
                error(activity, error);
            }
        });
    }

    /**
     * The client generates the room id as a UUID; thread_id and source_call_id are sent only when
     * non-empty. On success it joins the id returned by the server, and on failure it shows a
     * toast and lets the picker retry.
     */
    static void create(Activity activity, String thread, String source, JSONArray users) {
        io.execute(() -> {
            try {
                JSONObject body = Api.obj("id", UUID.randomUUID().toString(),
                        "device_id", SecureTransport.deviceId(activity), "user_ids", users);
                if (!thread.isEmpty()) body.put("thread_id", thread);
                if (!source.isEmpty()) body.put("source_call_id", source);
                JSONObject room = Api.call(activity, "POST", "/conference-calls", body);
                main.post(() -> {
                    if (activity.isDestroyed()) return;
                    join(activity, room.optString("id"));
                    if (activity instanceof ConferencePickerActivity) activity.finish();
                });
            } catch (Exception error) {
                error(activity, error);
                main.post(() -> {
                    if (activity instanceof ConferencePickerActivity) ((ConferencePickerActivity) activity).retry();
                });
            }
        });
    }

    /**
     * On success it resyncs and finishes the activity, whatever its type.
     */
    static void invite(Activity activity, String id, JSONArray users) {
        io.execute(() -> {
            try {
                Api.call(activity, "POST", "/conference-calls/" + id + "/invite",
                        Api.obj("device_id", SecureTransport.deviceId(activity), "user_ids", users));
                main.post(() -> {
                    sync(activity);
                    activity.finish();
                });
            } catch (Exception error) {
                error(activity, error);
                main.post(() -> {
                    if (activity instanceof ConferencePickerActivity) ((ConferencePickerActivity) activity).retry();
                });
            }
        });
    }

    /**
     * When a different conference is already running it opens that call instead of starting a
     * second one. Otherwise the service and the screen start only after ConferenceUI.microphone
     * runs the callback.
     */
    static void join(Activity activity, String id) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (ConferenceSessionService.current() != null && !id.equals(ConferenceSessionService.current().id())) {
            OngoingCall.open(activity);
            return;
        }
        cancel(activity, id);
        ConferenceUI.microphone(activity, () -> {
            try {
                activity.startForegroundService(new Intent(activity, ConferenceSessionService.class)
                        .putExtra("conference", id));
                ConferenceActivity.open(activity, id);
            } catch (RuntimeException error) {
                error(activity, error);
            }
        });
    }

    /**
     * The notification is cleared locally first; the server result is ignored, and sync runs in
     * either case, queuing its fetch behind this task.
     */
    static void leave(Context context, String id) {
        cancel(context, id);
        io.execute(() -> {
            try {
                Api.call(context, "POST", "/conference-calls/" + id + "/leave",
                        Api.obj("device_id", SecureTransport.deviceId(context)));
            } catch (Exception ignored) {}
            sync(context);
        });
    }

    /**
     * Same as leave, except that it posts to the decline endpoint.
     */
    static void decline(Context context, String id) {
        cancel(context, id);
        io.execute(() -> {
            try {
                Api.call(context, "POST", "/conference-calls/" + id + "/decline",
                        Api.obj("device_id", SecureTransport.deviceId(context)));
            } catch (Exception ignored) {}
            sync(context);
        });
    }

    /**
     * Posted to the main thread because most callers run on io; API errors show the server's
     * message, and any other error shows a generic text.
     */
    static void error(Context context, Exception error) {
        main.post(() -> Toast.makeText(context, error instanceof Api.ApiException ? error.getMessage()
                : "Не удалось подключить разговор. Попробуйте ещё раз.", Toast.LENGTH_LONG).show());
    }
}
