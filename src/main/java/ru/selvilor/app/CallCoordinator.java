/*
 * Keeps the device's view of calls in step with the server's /state snapshot and drives ringing,
 * notifications and the incoming-call activity from it. requestSync runs on one background
 * executor: it first delivers call endings queued in a persistent journal, then fetches the
 * snapshot, which reaches consumeReady on the main thread after two session checks. consumeReady
 * updates per-call CallState, peer labels and ring deadlines, and hands ringing calls to present,
 * which starts CallActivity or posts a notification; CallActivity reports back through shown and
 * hidden. finish is the common teardown path: it writes the ending to the journal, so later syncs
 * deliver it and terminal() stops the call from ringing again. Most state changes are posted to
 * the main thread, while busy is volatile so busy() can be read from any thread.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Single owner of synced call truth, platform surfaces, and the UI/service bridge. */
public final class CallCoordinator {
    /**
     * Process-wide instance, created lazily by get.
     */
    private static CallCoordinator instance;

    /**
     * Application context, so the singleton never holds on to an activity.
     */
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs syncs, end deliveries, accepts and receipt acks, so these network calls
     * never overlap.
     */
    private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    /**
     * Persistent record of call endings, kept in the app preferences; it answers terminal() and
     * holds endings not yet delivered to the server.
     */
    private final CallEndStore journal;
    /**
     * True while a sync task is queued or running; a compare-and-set on it keeps at most one task
     * in the executor.
     */
    private final AtomicBoolean queued = new AtomicBoolean();
    /**
     * Set by every sync request; if it is still set when a run finishes, one more run follows, so
     * requests made mid-run are not lost.
     */
    private final AtomicBoolean again = new AtomicBoolean();
    /**
     * Call id to local call state; entries whose phase becomes ENDED are removed in finish.
     */
    private final Map<String, CallState> calls = new HashMap<>();
    /**
     * Call id to the display label used when the call is presented again.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Call id to peer user id, used to choose the ringtone for that contact.
     */
    private final Map<String, String> callPeers = new HashMap<>();
    private final Set<String> videoCalls = new HashSet<>();
    /**
     * Call id to the elapsedRealtime millisecond at which a ringing call counts as missed; checked
     * by timer.
     */
    private final Map<String, Long> deadlines = new HashMap<>();
    private View overlay;
    private ScheduledFuture<?> endRetry;
    private ScheduledFuture<?> periodic;
    /**
     * Weak reference to the CallActivity that last reported itself shown, so a closed activity can
     * be collected.
     */
    private WeakReference<CallActivity> screen = new WeakReference<>(null);
    /**
     * Id of the call currently on screen in an activity or overlay; empty when none.
     */
    private String surface = "";
    /**
     * Id of a call whose activity start is waiting to be confirmed by shown; cleared on
     * confirmation or after 900 ms.
     */
    private String presenting = "";
    /**
     * User id of the last applied snapshot; a different id triggers reset before the new snapshot
     * is applied.
     */
    private String account = "";
    /**
     * True while any tracked call is not ENDED; volatile because busy() may be read off the main
     * thread.
     */
    private volatile boolean busy;
    /**
     * Ids with an alerting incoming notification already posted, so fallback posts it once until
     * cancelIncoming clears the mark.
     */
    private final Set<String> notified = new HashSet<>();
    /**
     * Ids whose incoming notifications were already cancelled; posting a notification removes the
     * id so the next cancel runs again.
     */
    private final Set<String> cancelled = new HashSet<>();
    /**
     * Ids whose /received acknowledgement was sent or is in flight.
     */
    private final Set<String> received = new HashSet<>();
    /**
     * elapsedRealtime of the last applied snapshot; timer uses it to resync while a call is busy.
     */
    private long lastSync;

    /**
     * Synchronized so two first callers cannot create two instances; only the application context
     * is kept.
     */
    public static synchronized CallCoordinator get(Context c) {
        if (instance == null) instance = new CallCoordinator(c.getApplicationContext());
        return instance;
    }

    private CallCoordinator(Context app) {
        this.app = app;
        // The journal's storage reads through getAll so values stored with another type still come
        // back as strings.
        journal = new CallEndStore(new CallEndStore.Storage() {
            @Override public String get(String key) {
                Object value = Api.prefs(app).getAll().get(key);
                return value == null ? null : String.valueOf(value);
            }
            @Override public Set<String> keys() {
                return new HashSet<>(Api.prefs(app).getAll().keySet());
            }
            @Override public void putAll(Map<String, String> values) {
                SharedPreferences.Editor editor = Api.prefs(app).edit();
                for (Map.Entry<String, String> item : values.entrySet())
                    editor.putString(item.getKey(), item.getValue());
                // commit writes synchronously, so an ending is on disk before the journal call
                // returns.
                editor.commit();
            }
            @Override public void remove(String key) {
                Api.prefs(app).edit().remove(key).commit();
            }
        });
        WatchService.channels(app);
        // Starts the deadline timer; updateBusy later restarts it at the right rate.
        main.post(timer);
    }

    public boolean busy() { return busy; }
    /**
     * True once the journal holds an ending for this id, whichever path recorded it.
     */
    public boolean terminal(String id) { return journal.ended(id); }

    /**
     * Schedules a sync every 30 minutes; repeated calls keep the existing schedule.
     */
    public synchronized void start() {
        if (periodic == null || periodic.isCancelled())
            periodic = network.scheduleWithFixedDelay(
                    this::requestSync, 30, 30, TimeUnit.MINUTES);
    }

    public synchronized void stop() {
        if (periodic != null) periodic.cancel(false);
        periodic = null;
    }
    /**
     * Requests coalesce: if three requests arrive while a run is in flight, the compare-and-set
     * fails for each, `again` stays true, and the finally block starts exactly one more run.
     */
    public void requestSync() {
        again.set(true);
        if (!queued.compareAndSet(false, true)) return;
        network.execute(() -> {
            try {
                // Cleared at the start of the run, so only requests made after this point cause a
                // rerun.
                again.set(false);
                // The session values are captured here so the result can be dropped if the user
                // signs out, switches account or changes server meanwhile.
                String token = Api.prefs(app).getString("token", "");
                String base = Api.base(app);
                String owner = Api.prefs(app).getString("user_id", "");
                // Without a token there is no session, so all local call state and surfaces are
                // torn down on the main thread.
                if (token.isEmpty()) {
                    main.post(this::reset);
                    return;
                }
                try {
                    ContactPreferences.load(app);
                    PrivateContactNames.load(app);
                } catch (Exception e) {
                    /* Cache loading is best-effort. */
                }
                // Endings are delivered before the snapshot is fetched, so the snapshot already
                // reflects them.
                flushEnds();
                JSONObject state = Api.call(app, "GET", "/state", null);
                main.post(() -> {
                    // Applied only if token, server and user still match the values read at the
                    // start of this run.
                    if (token.equals(Api.prefs(app).getString("token", ""))
                            && base.equals(Api.base(app))
                            && owner.equals(Api.prefs(app).getString("user_id", ""))) {
                        consume(state);
                    }
                });
            } catch (Exception e) {
                // Any failure of the flush or fetch is only logged; the next request or the retry
                // below tries again.
                CommsLog.event(app, "call.sync.unavailable");
            } finally {
                queued.set(false);
                // After each run: rerun if asked; otherwise, while endings remain undelivered for
                // the current account and server, retry in 5 seconds, replacing any earlier retry.
                if (again.get()) requestSync();
                else if (!Api.prefs(app).getString("token", "").isEmpty()
                        && !journal.pending(
                                Api.prefs(app).getString("user_id", ""),
                                Api.base(app)).isEmpty()) {
                    if (endRetry != null) endRetry.cancel(false);
                    endRetry = network.schedule(
                            this::requestSync, 5, TimeUnit.SECONDS);
                }
            }
        });
    }
    /** Delivers pending call endings for the current account and server. */
    private void flushEnds() {
        // Each pending entry maps a call id to its end reason and is posted to the call's end
        // endpoint.
        for (java.util.Map.Entry<String, String> pending : journal.pending(
                Api.prefs(app).getString("user_id", ""), Api.base(app)).entrySet()) {
            try {
                Api.call(app, "POST", "/calls/" + pending.getKey() + "/end",
                        Api.obj("reason", pending.getValue()));
                journal.delivered(pending.getKey());
            } catch (Api.ApiException e) {
                // A 404 or 403 marks the ending delivered so it is not retried forever; any other
                // failure stops the loop and leaves this and later entries queued.
                if (e.code == 404 || e.code == 403) journal.delivered(pending.getKey());
                else return;
            } catch (Exception e) {
                /* Leave the rest queued for a later sync. */
                return;
            }
        }
    }

    /**
     * Stops the conference service, removes any surface, cancels each tracked call's
     * notifications, then clears call state and stops the call engine and every ringer.
     */
    private void reset() {
        app.stopService(new Intent(app, ConferenceSessionService.class));
        clearSurface();
        for (String id : calls.keySet()) cancelIncoming(id);
        calls.clear();
        callPeers.clear();
        videoCalls.clear();
        deadlines.clear();
        CallSessionService.stopEngine(app);
        CallRinger.stopAll();
        updateBusy();
    }

    private void consumeSnapshot(JSONObject state) {
        consumeReady(state);
    }

    /**
     * Warms private contact labels off the main thread, then applies the snapshot on the
     * main thread if the session is unchanged.
     */
    public void consume(JSONObject state) {
        String token = Api.prefs(app).getString("token", "");
        String base = Api.base(app);
        String owner = Api.prefs(app).getString("user_id", "");
        final JSONObject snapshot;
        // A copy made by a string round trip, so later changes to the caller's object do not reach
        // the queued work; an unparsable snapshot is dropped.
        try {
            snapshot = new JSONObject(state.toString());
        } catch (Exception e) {
            return;
        }
        // Runs off the main thread because warming labels may be slow, then posts the apply step
        // back to the main thread.
        Runnable ready = () -> {
            if (token.equals(Api.prefs(app).getString("token", ""))
                    && base.equals(Api.base(app))) {
                PrivateContactNames.warm(app);
                main.post(() -> {
                    JSONObject user = snapshot.optJSONObject("user");
                    // Also requires the snapshot's own user to be the owner read at the start, so
                    // a snapshot for another account is never applied.
                    if (!token.isEmpty()
                            && token.equals(Api.prefs(app).getString("token", ""))
                            && base.equals(Api.base(app))
                            && user != null && owner.equals(user.optString("id")))
                        consumeReady(snapshot);
                });
            }
        };
        // From requestSync this is reached on the main thread, so the path is network, main,
        // network, main again.
        if (Looper.myLooper() == Looper.getMainLooper()) network.execute(ready);
        else ready.run();
    }

    private void consumeReady(JSONObject state) {
        // Recorded before any check, so even a rejected snapshot counts as a recent sync for
        // timer.
        lastSync = SystemClock.elapsedRealtime();
        JSONObject me = state.optJSONObject("user");
        if (me == null) return;
        String me_id = me.optString("id");
        if (!me_id.equals(Api.prefs(app).getString("user_id", ""))) return;
        // Stores when and for which profile scope call state was last synced.
        Api.prefs(app).edit()
                .putLong("call_sync_at", System.currentTimeMillis())
                .putString("call_sync_scope", ProfileScope.cacheKey(app, me_id))
                .apply();
        // A snapshot for a new account clears every call of the previous one first.
        if (!account.isEmpty() && !account.equals(me_id)) reset();
        account = me_id;
        JSONArray profiles = state.optJSONArray("calls");
        // Server time is used for ring deadlines; the device clock is only the fallback when the
        // field is absent.
        long now = state.optLong("server_time", System.currentTimeMillis());
        // Ids of non-ended calls in this snapshot; tracked calls missing from it are finished
        // after the loop.
        Set<String> reported = new HashSet<>();
        // Thread ids already given a missed-call notification, so one snapshot posts at most one
        // per thread.
        Set<String> missedEndedCalls = new HashSet<>();
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            String id = profile.optString("id");
            String status = profile.optString("status");
            if (id.isEmpty()) continue;
            CallSessionService active_call = CallSessionService.current();
            // The live session for this call gets the server status, whether this user is the
            // caller, and whether the call was delivered.
            if (active_call != null && id.equals(CallSessionService.callId()))
                active_call.remoteState(status, me_id.equals(profile.optString("caller_id")),
                        profile.optLong("delivered_at", 0) > 0);
            if ("ended".equals(status)) {
                // A call known locally, run by the service or saved as the session is finished;
                // otherwise only its notifications are cancelled.
                if (calls.containsKey(id)
                        || id.equals(CallSessionService.callId())
                        || id.equals(Api.prefs(app).getString("call_session", "")))
                    finish(id, "remote", false);
                else cancelIncoming(id);
                if (CallHistory.missed(profile, me_id)
                        && missedEndedCalls.add(profile.optString("thread_id")))
                    CallHistoryNotifications.ended(app, profile, me_id,
                            PrivateContactNames.callLabel(
                                    app, profile, me_id, state));
                continue;
            }
            // While a conference is running, any other call to this user is ended with reason
            // busy, which end records and delivers.
            if (ConferenceSessionService.current() != null
                    && me_id.equals(profile.optString("callee_id"))
                    && !id.equals(CallSessionService.callId())) {
                end(id, "busy");
                continue;
            }
            reported.add(id);
            // A call already ended here stays ended, whatever status the server still reports.
            if (terminal(id)) {
                /* A late sync must not resurrect an ended or cancelled ringing UI. */
                cancelIncoming(id);
                continue;
            }
            // The user is the callee, so the call is incoming.
            boolean incoming = me_id.equals(profile.optString("callee_id"));
            RingbackMusic.observe(app, profile, incoming);
            if ("video".equals(profile.optString("media"))) videoCalls.add(id);
            else videoCalls.remove(id);
            boolean session_call = id.equals(Api.prefs(app).getString("call_session", ""));
            /* Outgoing and connected calls are represented by their UI/service. */
            if (!incoming && !id.equals(CallSessionService.callId()) && !session_call)
                continue;
            // An active call with no saved session, no running service call and no local state is
            // skipped rather than picked up.
            if ("active".equals(status) && !session_call
                    && CallSessionService.callId().isEmpty() && !calls.containsKey(id))
                continue;
            // The peer is the caller for incoming calls and the callee otherwise.
            String peer_id = profile.optString(incoming ? "caller_id" : "callee_id");
            callPeers.put(id, peer_id);
            String peer_name = PrivateContactNames.callLabel(
                    app, profile, me_id, state);
            names.put(id, peer_name);
            CallState call = calls.get(id);
            if (call == null) {
                call = new CallState(id);
                calls.put(id, call);
            }
            // When update reports no change, nothing is presented or torn down again.
            boolean changed = call.update(status, profile.optLong("updated_at"));
            if (!changed) continue;
            if (call.ringing()) {
                /* Server time prevents device-clock drift from keeping calls alive. */
                long created = profile.optLong("created_at", now);
                // With now 1,000,000 and created 940,000, 60,000 ms remain, so the deadline is
                // elapsedRealtime plus 60,000. With created 860,000 the result is max(0, -20,000)
                // = 0 and the call is finished as missed at once. A missing created_at gives the
                // full 120,000.
                long remaining = Math.max(0, 120_000L - (now - created));
                deadlines.put(id, SystemClock.elapsedRealtime() + remaining);
                if (remaining == 0) finish(id, "missed", false);
                else present(id, peer_name);
            } else {
                // A call that stopped ringing loses its deadline, ringer, notifications and any
                // surface showing it.
                deadlines.remove(id);
                CallRinger.stop(app, id);
                cancelIncoming(id);
                if (id.equals(surface)) clearSurface();
                // The saved session has no running service call, so the user is offered a
                // notification to reconnect.
                if (session_call && CallSessionService.callId().isEmpty())
                    resumeNote(id, peer_name);
            }
        }
        // Iterates over a copy because finish removes entries from calls.
        for (String id : new ArrayList<>(calls.keySet()))
            if (!reported.contains(id) && calls.get(id).phase != CallState.Phase.ENDED)
                finish(id, "remote", false);
        updateBusy();
    }

    /**
     * A missing service, a non-interactive screen, a locked keyguard or any runtime error all
     * count as locked.
     */
    private boolean locked() {
        try {
            PowerManager power = app.getSystemService(PowerManager.class);
            KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
            return power == null || keyguard == null || !power.isInteractive()
                    || keyguard.isKeyguardLocked();
        } catch (RuntimeException e) { return true; }
    }

    /** Current, device-specific permission truth for ringing UI. */
    private PhoneReadinessPolicy.Surface incomingSurface(Activity foreground) {
        try {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager.getNotificationChannel("call_v4");
            return PhoneReadinessPolicy.surface(
                    foreground != null, locked(),
                    manager.areNotificationsEnabled(),
                    channel == null ? NotificationManager.IMPORTANCE_NONE
                            : channel.getImportance(),
                    LinkPhoneReadiness.fullScreenAllowed(app));
        } catch (RuntimeException e) {
            // If the notification state cannot be read, notifications and full-screen are treated
            // as unavailable.
            return PhoneReadinessPolicy.surface(
                    foreground != null, locked(), false,
                    NotificationManager.IMPORTANCE_NONE, false);
        }
    }

    private void resumeNote(String id, String name) {
        // Nothing is posted unless the call channel can alert.
        if (!alertsAllowed()) return;
        // Removed so a later cancelIncoming really cancels this notification.
        cancelled.remove(id);
        Intent open = new Intent(app, CallActivity.class)
                .putExtra("call", id).putExtra("name", name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent content = PendingIntent.getActivity(app, 93, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses the same tag and id as the incoming notification, so it replaces any incoming
        // notification for this call.
        app.getSystemService(NotificationManager.class).notify("call:" + id, 20,
                new Notification.Builder(app, "call_active_v1")
                        .setSmallIcon(android.R.drawable.sym_action_call)
                        .setContentTitle("Маяк · восстановить разговор")
                        .setContentText("Откройте, чтобы подключить микрофон")
                        .setContentIntent(content).setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE).build());
    }

    /**
     * True only when notifications are enabled and the call_v4 channel exists with importance
     * other than NONE.
     */
    private boolean alertsAllowed() {
        try {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel("call_v4");
            return manager != null && manager.areNotificationsEnabled()
                    && channel != null
                    && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } catch (RuntimeException e) { return false; }
    }

    private boolean fullScreenAllowed() {
        try {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager.getNotificationChannel("call_v4");
            // Asks the policy as if no activity were in front and the device were locked; true
            // only when that yields REQUEST_FULL_SCREEN.
            return PhoneReadinessPolicy.surface(false, true,
                    manager.areNotificationsEnabled(),
                    channel == null ? NotificationManager.IMPORTANCE_NONE
                            : channel.getImportance(),
                    LinkPhoneReadiness.fullScreenAllowed(app))
                    == PhoneReadinessPolicy.Surface.REQUEST_FULL_SCREEN;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * auto_accept asks CallActivity to answer on open; the video extra follows the last snapshot's
     * media.
     */
    private Intent intent(String id, String peer, boolean auto) {
        return new Intent(app, CallActivity.class).putExtra("call", id)
                .putExtra("name", peer).putExtra("incoming", true)
                .putExtra("video", videoCalls.contains(id))
                .putExtra("auto_accept", auto)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /** Rings and shows the incoming call UI, falling back to a notification. */
    private void present(String id, String peer) {
        // Ended calls are never presented again, even from delayed posts.
        if (terminal(id)) return;
        updateBusy();
        // Rings only when alerts are allowed and audio focus is held; otherwise the ringer stops
        // and audioFocusGained can start it later.
        if (alertsAllowed() && CommsAudio.get(app).hasFocus())
            CallRinger.start(app, id,
                    ContactPreferences.callTone(
                            app, callPeers.getOrDefault(id, "")));
        else CallRinger.stop(app, id);
        CallActivity visible = screen.get();
        // Returns when this call is already shown or being started, or when another call holds the
        // screen.
        if ((visible != null && visible.shows(id)) || id.equals(surface)
                || id.equals(presenting) || !surface.isEmpty()) return;
        Activity foreground = MayakApplication.foreground();
        PhoneReadinessPolicy.Surface wanted = incomingSurface(foreground);
        if (wanted == PhoneReadinessPolicy.Surface.ACTIVITY) {
            presenting = id;
            try {
                // A failed start, including one with no foreground activity, clears presenting and
                // falls back to a notification.
                foreground.startActivity(intent(id, peer, false));
            } catch (Exception e) {
                presenting = "";
                fallback(id, peer, true);
            }
            /* If the activity has not reported itself shown, post a notification instead. */
            main.postDelayed(() -> {
                if (id.equals(presenting)) {
                    presenting = "";
                    fallback(id, peer, true);
                }
            }, 900);
        } else {
            fallback(id, peer, true);
        }
    }

    /** Drops the overlay once an activity is in front and re-presents a ringing call. */
    public void foregroundChanged() {
        main.post(() -> {
            // An activity in front replaces the overlay; only the first ringing call found is
            // re-presented, and HashMap order decides which.
            if (overlay != null && MayakApplication.foreground() != null)
                clearSurface();
            for (CallState call : calls.values()) {
                if (!call.ringing()) continue;
                CallActivity visible = screen.get();
                if (visible == null || !visible.shows(call.id))
                    present(call.id, names.get(call.id));
                break;
            }
        });
    }

    /** Re-evaluates the incoming call surface after a device state change. */
    public void environmentChanged() {
        main.postDelayed(() -> {
            // Runs 150 ms after the change; the overlay is removed once the device is locked.
            if (overlay != null && locked()) clearSurface();
            for (CallState call : calls.values()) {
                if (!call.ringing()) continue;
                CallActivity visible = screen.get();
                if (visible == null || !visible.shows(call.id)) {
                    /* Cancel then re-present. */
                    cancelIncoming(call.id);
                    present(call.id, names.get(call.id));
                }
                break;
            }
        }, 150);
    }

    private void fallback(String id, String peer, boolean alert) {
        // Posts nothing for ended calls or when the call channel cannot alert.
        if (terminal(id) || !alertsAllowed()) return;
        // An alerting notification is posted once per id; a quiet one, used when an activity
        // already shows the call, is always reposted.
        if (alert && !notified.add(id)) return;
        try {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            boolean full_screen = alert && fullScreenAllowed();
            // The policy calls back with whether to attach the full-screen intent, and its boolean
            // result picks the notification mode recorded below.
            boolean posted = PhoneReadinessPolicy.post(full_screen,
                    with_fullscreen -> manager.notify("call:" + id, 20,
                            note(id, peer, alert, with_fullscreen)));
            cancelled.remove(id);
            Api.prefs(app).edit()
                    .remove("call_notification_error")
                    .remove("call_notification_error_at")
                    .putString("call_notification_mode",
                            posted ? "fullscreen_requested" : "notification")
                    .apply();
            // Full-screen was wanted but the policy reported it was not posted, so the fallback
            // time is recorded.
            if (full_screen && !posted) {
                Api.prefs(app).edit()
                        .putLong("call_notification_fallback_at",
                                System.currentTimeMillis())
                        .apply();
                CommsLog.event(app, "call.surface.notification_fallback");
            }
        } catch (RuntimeException e) {
            // The mark is dropped so a later attempt can post again; the exception class is stored
            // for diagnostics.
            notified.remove(id);
            CommsLog.event(app, "call.notification.rejected");
            Api.prefs(app).edit()
                    .putString("call_notification_error", e.getClass().getSimpleName())
                    .putLong("call_notification_error_at", System.currentTimeMillis())
                    .apply();
            return;
        }
        // The server is told the call reached this device only after the notification was posted.
        ackReceived(id);
        CommsLog.event(app, alert ? "call.surface.system" : "call.surface.quiet");
    }

    private Notification note(String id, String peer, boolean alert, boolean with_fullscreen) {
        // The pending intents share request code 0 but carry different data URIs, so
        // FLAG_UPDATE_CURRENT cannot make one overwrite another.
        PendingIntent open = PendingIntent.getActivity(app, 0,
                intent(id, peer, false)
                        .setData(Uri.parse("mayak-call:" + id + ":open")),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent answer = PendingIntent.getActivity(app, 0,
                intent(id, peer, true)
                        .setData(Uri.parse("mayak-call:" + id + ":answer")),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Decline goes to WatchService rather than an activity, so declining does not open the
        // call screen.
        PendingIntent decline = PendingIntent.getService(app, 0,
                new Intent(app, WatchService.class)
                        .setAction("DECLINE_CALL")
                        .putExtra("call", id)
                        .setData(Uri.parse("mayak-call:" + id + ":end")),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Alerting notifications use the call_v4 channel, quiet ones call_active_v1; the 120 s
        // timeout matches the ring window.
        Notification.Builder full_builder =
                new Notification.Builder(app, alert ? "call_v4" : "call_active_v1")
            .setSmallIcon(android.R.drawable.sym_action_call).setContentTitle(peer)
            .setContentText(videoCalls.contains(id)
                    ? "Входящий видеозвонок · Маяк"
                    : "Входящий звонок · Маяк")
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(NotificationPrivacy.publicVersion(app,
                    alert ? "call_v4" : "call_active_v1",
                    android.R.drawable.sym_action_call,
                    "Входящий защищённый звонок"))
            .setTimeoutAfter(120_000)
            .setPriority(Notification.PRIORITY_MAX);
        // Shown on the lock screen in place of the private notification, without the peer's label.
        Notification.Builder preview_builder =
                new Notification.Builder(app, alert ? "call_v4" : "call_active_v1")
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(videoCalls.contains(id)
                        ? "Входящий защищённый видеозвонок"
                        : "Входящий защищённый звонок")
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setTimeoutAfter(120_000);
        Notification.Action answer_action = new Notification.Action.Builder(
                null, videoCalls.contains(id) ? "Ответить с видео" : "Ответить", answer).build();
        Notification.Action decline_action = new Notification.Action.Builder(
                null, "Отклонить", decline).build();
        full_builder.setStyle(new Notification.BigTextStyle()
                .bigText(peer + (videoCalls.contains(id)
                        ? "\nВходящий видеозвонок · Маяк"
                        : "\nВходящий звонок · Маяк")))
                .addAction(answer_action);
        if (preview_builder != null) preview_builder.addAction(answer_action);
        // Video calls get an extra action that answers with audio only; actions end up ordered
        // answer, audio-only, decline.
        if (videoCalls.contains(id)) {
            PendingIntent audio_answer = PendingIntent.getActivity(app, 0,
                    intent(id, peer, true).putExtra("audio_only", true)
                            .setData(Uri.parse("mayak-call:" + id + ":audio-answer")),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Action audio_action = new Notification.Action.Builder(
                    null, "Только аудио", audio_answer).build();
            full_builder.addAction(audio_action);
            if (preview_builder != null) preview_builder.addAction(audio_action);
        }
        full_builder.addAction(decline_action);
        if (preview_builder != null) {
            preview_builder.addAction(decline_action);
            // The preview replaces the public version set on the builder earlier.
            full_builder.setPublicVersion(preview_builder.build());
        }
        // The full-screen intent is attached only to alerting notifications the policy allowed.
        if (alert && with_fullscreen) full_builder.setFullScreenIntent(open, true);
        return full_builder.build();
    }

    /**
     * Starts the ringer for the first ringing call once focus arrives, if alerts are allowed.
     */
    public void audioFocusGained() {
        main.post(() -> {
            if (!CommsAudio.get(app).hasFocus()) return;
            for (CallState call : calls.values())
                if (call.ringing() && alertsAllowed()) {
                    CallRinger.start(app, call.id,
                            ContactPreferences.callTone(
                                    app, callPeers.getOrDefault(call.id, "")));
                    return;
                }
        });
    }

    private final Runnable timer = new Runnable() {
        @Override public void run() {
            // Holds the current elapsedRealtime, compared against each deadline.
            long deadline = SystemClock.elapsedRealtime();
            // A copy is iterated because finish removes from deadlines; each missed call also
            // triggers a sync so the server learns of it.
            for (String id : new ArrayList<>(deadlines.keySet()))
                if (deadline >= deadlines.get(id)) {
                    finish(id, "missed", false);
                    requestSync();
                }
            /* While a call is busy, resync when the last sync is older than three seconds. */
            if (busy && deadline - lastSync > 3_000) requestSync();
            // Reschedules itself every 500 ms while busy and every 300,000 ms otherwise.
            main.postDelayed(this, busy ? 500 : 300_000);
        }
    };

    private boolean showOverlay(String id, String peer) {
        try {
            IncomingCallView view = new IncomingCallView(app, peer, videoCalls.contains(id),
                    () -> end(id, "declined"),
                    () -> {
                        try {
                            app.startActivity(intent(id, peer, true));
                        } catch (Exception e) {
                            fallback(id, peer, true);
                        }
                    },
                    () -> {
                        try {
                            app.startActivity(intent(id, peer, false)
                                    .putExtra("quick_reply", true));
                        } catch (Exception e) {
                            fallback(id, peer, true);
                        }
                    },
                    () -> {
                        try {
                            app.startActivity(intent(id, peer, true)
                                    .putExtra("audio_only", true));
                        } catch (Exception e) {
                            fallback(id, peer, true);
                        }
                    });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            app.getSystemService(WindowManager.class).addView(view, params);
            overlay = view;
            surface = id;
            presenting = "";
            cancelIncoming(id);
            fallback(id, peer, false);
            CommsLog.event(app, "call.surface.overlay");
            return true;
        } catch (Exception e) {
            CommsLog.event(app, "call.overlay.denied");
            return false;
        }
    }

    private void ackReceived(String id) {
        // Sent at most once per id; a failed post removes the id on the main thread so a later
        // surface retries.
        if (!received.add(id)) return;
        network.execute(() -> {
            try {
                Api.call(app, "POST", "/calls/" + id + "/received", Api.obj());
            } catch (Exception e) {
                main.post(() -> received.remove(id));
            }
        });
    }

    /**
     * Called by CallActivity once it is on screen.
     */
    public void shown(CallActivity activity, String id) {
        ackReceived(id);
        // The call already ended, so the activity is told to close.
        if (terminal(id)) { activity.remoteEnd(); return; }
        // Repeated reports from the same activity for the same call change nothing.
        if (screen.get() == activity && id.equals(surface)) return;
        screen = new WeakReference<>(activity);
        CommsLog.event(app, "call.surface.activity");
        clearSurface();
        surface = id;
        // Clearing presenting stops the pending 900 ms fallback in present.
        presenting = "";
        cancelIncoming(id);
        CallState call = calls.get(id);
        // The alerting notification is swapped for a quiet one while the activity shows a ringing,
        // or not yet tracked, call.
        if (activity.incomingUI() && (call == null || call.ringing()))
            fallback(id, names.getOrDefault(id, activity.peerName()), false);
    }

    public void hidden(CallActivity activity, String id) {
        // Ignored unless this is the activity recorded by shown.
        if (screen.get() == activity) {
            screen = new WeakReference<>(null);
            if (id.equals(surface)) {
                clearSurface();
                CallState call = calls.get(id);
                if (call != null && call.ringing())
                    /* Re-present a still ringing call after a short delay. */
                    main.postDelayed(() -> present(id, names.get(id)), 350);
            }
        }
    }

    private void clearSurface() {
        if (overlay != null) {
            // Removal errors are ignored; the fields are reset either way.
            try { app.getSystemService(WindowManager.class).removeView(overlay); }
            catch (Exception e) {}
        }
        overlay = null;
        surface = "";
        presenting = "";
    }

    private void cancelIncoming(String id) {
        // Runs before the once-only check, so the alert mark is always dropped.
        notified.remove(id);
        /* Cancel each call's incoming notifications only once. */
        if (!cancelled.add(id)) return;
        // Past 1024 ids the set is emptied except for this id; a later cancel for the others
        // simply runs again.
        if (cancelled.size() > 1024) { cancelled.clear(); cancelled.add(id); }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancel("call:" + id, 20);
        // A second notification, keyed by a value from the call id's hash, is also cancelled.
        manager.cancel(id.hashCode() ^ 0x602600);
    }

    /**
     * connect runs on the main thread once the server accepts, or reports the call active; back
     * runs if the call goes back to ringing.
     */
    public void answer(String id, String peer, Runnable connect, Runnable back) {
        if (terminal(id)) return;
        CallState call = calls.get(id);
        if (call == null) { call = new CallState(id); calls.put(id, call); }
        // Returns when the local state refuses the answer.
        if (!call.answer()) return;
        // The ringer, notifications and surface are dropped before the network call, so the UI
        // reacts at once.
        CallRinger.stop(app, id);
        cancelIncoming(id);
        clearSurface();
        updateBusy();
        CommsLog.event(app, "call.answer");
        network.execute(() -> {
            try {
                Api.call(app, "POST", "/calls/" + id + "/accept", Api.obj());
                main.post(() -> {
                    // A call ended or removed while the accept was in flight is not connected.
                    if (terminal(id) || calls.get(id) == null) return;
                    calls.get(id).phase = CallState.Phase.CONNECTING;
                    connect.run();
                });
            } catch (Exception e) {
                /* Accept failed; look up the server's status for this call. */
                String remote = "";
                // After a failed accept the call's server status is looked up; an error leaves it
                // empty.
                try {
                    JSONArray items = Api.call(app, "GET", "/state", null)
                            .optJSONArray("calls");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject profile = items.getJSONObject(i);
                        if (id.equals(profile.optString("id")))
                            remote = profile.optString("status");
                    }
                } catch (Exception ignored) { }
                String state = remote;
                main.post(() -> {
                    if (terminal(id)) return;
                    CallState current = calls.get(id);
                    if (current == null) return;
                    if ("active".equals(state)) {
                        current.phase = CallState.Phase.CONNECTING;
                        connect.run();
                    } else if ("ended".equals(state)) {
                        finish(id, "remote", false);
                    } else {
                        // Any other status puts the call back to ringing and shows it again.
                        current.phase = CallState.Phase.RINGING;
                        present(id, peer);
                        back.run();
                    }
                });
            }
        });
    }

    /**
     * Creating a state when none exists makes updateBusy report a call for a connection started
     * outside a snapshot.
     */
    public void connecting(String id, String peer) {
        names.put(id, peer);
        CallState call = calls.get(id);
        if (call == null) { call = new CallState(id); calls.put(id, call); }
        if (!terminal(id)) call.phase = CallState.Phase.CONNECTING;
        // Removing the deadline keeps timer from marking a connecting call as missed.
        deadlines.remove(id);
        CallRinger.stop(app, id);
        cancelIncoming(id);
        clearSurface();
        updateBusy();
    }

    public void connected(String id) {
        CallState call = calls.get(id);
        // Unknown and ended calls are not revived.
        if (call != null && !terminal(id)) call.phase = CallState.Phase.ACTIVE;
    }

    public void end(String id, String reason) {
        // Work from other threads is moved to the main thread, where call state is handled.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> end(id, reason));
            return;
        }
        // Marked as a user ending; the sync that follows delivers it through flushEnds.
        finish(id, reason, true);
        requestSync();
    }

    /**
     * Server-side ending, recorded as not from the user.
     */
    public void remoteEnd(String id) { main.post(() -> finish(id, "remote", false)); }

    private void finish(String id, String reason, boolean user) {
        if (id == null || id.isEmpty()) return;
        // Read before the journal is written, so only the first ending of a call is logged.
        boolean duplicate = terminal(id);
        // A saved session for this call is dropped so it is not offered for reconnection.
        if (id.equals(Api.prefs(app).getString("call_session", "")))
            Api.prefs(app).edit().remove("call_session").apply();
        // The ending is stored with account, server, time and user flag; flushEnds later sends it
        // for that account and server.
        journal.end(id, reason, Api.prefs(app).getString("user_id", ""),
                Api.base(app), System.currentTimeMillis(), user);
        CallState call = calls.get(id);
        if (call != null) call.end();
        deadlines.remove(id);
        CallRinger.stop(app, id);
        cancelIncoming(id);
        if (id.equals(surface) || id.equals(presenting)) clearSurface();
        if (id.equals(CallSessionService.callId()))
            CallSessionService.stopEngine(app);
        CallActivity activity = screen.get();
        // An activity still showing this call is closed.
        if (activity != null && activity.shows(id)) activity.remoteEnd();
        updateBusy();
        if (!duplicate) CommsLog.event(app, "call.ended." + reason);
        // The ended call leaves the map; a later snapshot that still lists it is stopped by
        // terminal().
        calls.entrySet().removeIf(entry -> entry.getValue().phase == CallState.Phase.ENDED);
        names.remove(id);
        // Old journal entries are dropped by time.
        journal.prune(System.currentTimeMillis());
    }

    /**
     * Busy means any tracked call not ENDED; the audio layer is told on every call.
     */
    private void updateBusy() {
        boolean has_call = false;
        for (CallState call : calls.values()) if (call.phase != CallState.Phase.ENDED) {
            has_call = true; break;
        }
        boolean changed = busy != has_call;
        busy = has_call;
        CommsAudio.get(app).call(busy);
        // On a change, the timer is restarted so it switches between 500 ms and 300,000 ms at
        // once.
        if (changed) {
            /* Restart the timer at the rate for the new state. */
            main.removeCallbacks(timer);
            main.post(timer);
        }
    }
}
