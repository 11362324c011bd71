/*
 * Keeps one end-to-end encrypted group audio call running as a foreground service. onStartCommand
 * claims the single static instance, posts an ongoing notification, takes a partial wake lock and
 * starts a polling loop. Each poll runs on a single-thread executor and talks to the server. When
 * the membership revision changes, the leader device generates and sends out a fresh 32-byte media
 * key, and every other device decrypts the one addressed to it. Results are posted to the main
 * handler, which owns phase, publishing and the microphone. The media engine reports back through
 * the Events callbacks, and leave, failed and onDestroy tear the session down once, guarded by
 * ending.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceSessionService extends Service implements ConferenceMediaEngine.Events {
    /**
     * The one live session, set in onStartCommand and cleared in onDestroy; volatile because
     * current() can be read from any thread.
     */
    private static volatile ConferenceSessionService instance;

    private String roomId = "";
    private String roomTitle = "Разговор";
    private String phase = "Подключаем…";
    private String secret = "";
    /**
     * Latest server state, written on the io thread and read on the main thread in the source-call
     * check and sourceCallPreparing.
     */
    private volatile JSONObject room;
    /**
     * Wall-clock time at which the current key stops being usable; 0 means no key yet, and that
     * disables both expiry checks.
     */
    private volatile long secretExpires;
    private E2eeStore cryptoStore;
    /**
     * Key revision currently installed; each poll compares it with the server's revision to detect
     * a change in membership.
     */
    private int revision;
    private long started;
    private long failSince;
    private boolean connected;
    private boolean muted;
    private boolean publishing;
    private boolean audioOwned;
    private boolean ending;
    private String speaking = "";
    private ConferenceMediaEngine engine;
    private PowerManager.WakeLock wake;
    private Notification foreground;
    /**
     * Last value given to engine.microphone; it is null until the first call, so the first
     * applyMicrophone with an engine always pushes a value.
     */
    private Boolean microphoneState;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The title and phase pair last shown, so the notification is rebuilt only when its text
     * changes.
     */
    private String notificationState = "";
    /**
     * installKey schedules this for the expiry moment; it ends the session through failed unless
     * the session is already ending or a newer key has pushed the expiry later.
     */
    private final Runnable keyExpiry = () -> {
        if (!ending && secretExpires > 0 && System.currentTimeMillis() >= secretExpires) {
            failed("Срок ключа истёк — подключитесь к разговору заново");
        }
    };

    public static ConferenceSessionService current() { return instance; }
    public String id() { return roomId; }
    public String title() { return roomTitle; }
    public JSONObject snapshot() { return room; }
    public boolean muted() { return muted; }
    public String speakers() { return speaking; }
    /**
     * Shows the elapsed time only after media has started and the phase is the connected one;
     * otherwise it shows the phase text.
     */
    public String status() {
        return started > 0 && "На связи".equals(phase)
                ? "Аудио · " + CallClock.format(SystemClock.elapsedRealtime() - started)
                : phase;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent == null) return START_NOT_STICKY;
        if ("LEAVE".equals(intent.getAction())) {
            leave();
            return START_NOT_STICKY;
        }
        String requested = intent.getStringExtra("conference");
        if (requested == null || requested.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only one session runs at a time: a start for a different room reopens the activity for
        // the running room instead of switching, and a start for the same room is ignored.
        if (instance != null) {
            if (!roomId.equals(requested)) ConferenceActivity.open(this, roomId);
            return START_NOT_STICKY;
        }
        roomId = requested;
        instance = this;
        WatchService.channels(this);
        // The distinct request codes 741 and 742 keep the open and leave PendingIntents from
        // replacing each other.
        PendingIntent open = PendingIntent.getActivity(this, 741,
                new Intent(this, ConferenceActivity.class)
                        .putExtra("conference", roomId)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent leave = PendingIntent.getService(this, 742,
                new Intent(this, ConferenceSessionService.class).setAction("LEAVE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        foreground = new Notification.Builder(this, "call_active_v1")
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Маяк · групповой разговор")
                .setContentText("Подключаем защищённый звук")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Выйти", leave).build())
                .build();
        // If starting in the foreground throws, the service stops rather than run without its
        // notification; on API 29 and later it also declares the media playback and microphone
        // types.
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(74, foreground,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(74, foreground);
        } catch (RuntimeException e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // This partial wake lock has no timeout and is held until onDestroy releases it.
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mayak:Conference");
        wake.acquire();
        // Audio focus changes re-run applyMicrophone, so the microphone is cut while focus is
        // lost.
        CommsAudio.get(this).observe(focus);
        Api.prefs(this).edit().putString("conference_session", roomId).apply();
        // The first poll; each poll schedules the next one through tick 1.5 s later.
        poll();
        return START_NOT_STICKY;
    }

    private final Runnable tick = this::poll;
    private final Runnable focus = this::applyMicrophone;

    private void poll() {
        // Once ending is set no new round starts, which ends the loop.
        if (ending) return;
        io.execute(() -> {
            try {
                SecureTransport.ensureReady(this);
                cryptoStore = E2eeStore.open(this);
                // This runs before any request, so an expired key never sends another heartbeat.
                if (secretExpires > 0 && System.currentTimeMillis() >= secretExpires) {
                    throw new SecurityException("Срок ключа разговора истёк");
                }
                String device = SecureTransport.deviceId(this);
                // The endpoint is join until a first state has arrived, ready after the engine has
                // reported connected, and heartbeat in between.
                JSONObject state = Api.call(this, "POST", "/conference-calls/" + roomId + "/"
                        + (room == null ? "join" : connected ? "ready" : "heartbeat"), Api.obj(
                        "device_id", device, "key_revision", revision, "muted", muted));
                if (state.optLong("ended_at", 0) > 0) {
                    main.post(this::stopSelf);
                    return;
                }
                room = state;
                roomTitle = state.optString("title", "Групповой разговор");
                int nextRevision = state.optInt("revision");
                // This device is the leader, holds no key, and the server's key revision already
                // equals the room revision. Example: revision 5, key_revision 5, empty secret:
                // rekey returns 6, and 6 differs from the local 0, so the generation branch below
                // runs.
                boolean inviting = secret.isEmpty()
                        && state.optInt("key_revision") == nextRevision
                        && Api.prefs(this).getString("user_id", "").equals(state.optString("leader_user_id"))
                        && device.equals(state.optString("leader_device_id"));
                if (inviting) {
                    state = Api.call(this, "POST", "/conference-calls/" + roomId + "/rekey",
                            Api.obj("device_id", device, "revision", nextRevision));
                    nextRevision = state.getInt("revision");
                }
                // On a revision change the microphone is turned off at once and stays off until a
                // poll finds the new key active.
                if (nextRevision != revision) {
                    main.post(() -> {
                        publishing = false;
                        applyMicrophone();
                    });
                    String freshSecret = null;
                    long expires = 0;
                    // Only the leader device generates a key, and only when the server's key
                    // revision lags behind the room revision.
                    if (state.optInt("key_revision") != nextRevision
                            && Api.prefs(this).getString("user_id", "").equals(state.optString("leader_user_id"))
                            && device.equals(state.optString("leader_device_id"))) {
                        JSONObject audience = Api.call(this, "GET",
                                "/conference-calls/" + roomId + "/audience?device_id=" + device, null);
                        // The raw key bytes are zeroed once they are Base64-encoded; only the
                        // string form is kept.
                        byte[] rawKey = new byte[32];
                        new SecureRandom().nextBytes(rawKey);
                        try {
                            freshSecret = Base64.encodeToString(rawKey, Base64.NO_WRAP);
                        } finally {
                            java.util.Arrays.fill(rawKey, (byte) 0);
                        }
                        // The key lives for 15 minutes, which is within the 17-minute limit that
                        // receivers check below.
                        expires = System.currentTimeMillis() + 15 * 60_000L;
                        JSONArray recipients = new JSONArray();
                        JSONArray devices = audience.getJSONArray("devices");
                        // Each envelope is sealed with a purpose naming the room and revision, and
                        // receivers decrypt with the same string built from their own room and
                        // revision.
                        String signalPurpose = "conference:" + roomId + ":" + nextRevision;
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject target = devices.getJSONObject(i);
                            byte[] plainMessage = Api.obj("room_id", roomId, "revision", nextRevision,
                                    "key", freshSecret, "expires_at", expires)
                                    .toString().getBytes(StandardCharsets.UTF_8);
                            try {
                                recipients.put(Api.obj("user_id", target.getString("user_id"),
                                        "device_id", target.getString("device_id"),
                                        "envelope", SecureTransport.encryptForDevice(
                                                this, target, plainMessage, signalPurpose)));
                            } finally {
                                java.util.Arrays.fill(plainMessage, (byte) 0);
                            }
                        }
                        Api.call(this, "POST", "/conference-calls/" + roomId + "/keys", Api.obj(
                                "device_id", device, "revision", nextRevision, "recipients", recipients));
                    }
                    // Reread after distribution; if the revision moved again meanwhile, the
                    // SecurityException ends the session instead of using a stale key.
                    state = Api.call(this, "GET",
                            "/conference-calls/" + roomId + "?device_id=" + device, null);
                    if (state.optInt("revision") != nextRevision) {
                        throw new SecurityException("Состав разговора изменился");
                    }
                    JSONObject envelope = state.optJSONObject("key");
                    // The leader uses its own key. Others decrypt their envelope, and with no
                    // envelope yet the revision stays old, so the next poll tries again.
                    if (freshSecret != null) {
                        secret = freshSecret;
                        secretExpires = expires;
                        revision = nextRevision;
                        installKey();
                    } else if (envelope != null) {
                        byte[] rawMessage = SecureTransport.decryptFromDevice(this,
                                envelope.getJSONObject("envelope"), envelope.getString("sender_user_id"),
                                envelope.getString("sender_device_id"), "conference:" + roomId + ":" + nextRevision);
                        JSONObject payload;
                        try {
                            payload = new JSONObject(new String(rawMessage, StandardCharsets.UTF_8));
                        } finally {
                            java.util.Arrays.fill(rawMessage, (byte) 0);
                        }
                        long freshUntil = payload.getLong("expires_at");
                        long now = System.currentTimeMillis();
                        // The payload is accepted only for this room and revision, with an expiry
                        // in the window from now to 17 minutes ahead, and a key that decodes to 32
                        // bytes.
                        if (!roomId.equals(payload.getString("room_id")) || nextRevision != payload.getInt("revision")
                                || freshUntil <= now || freshUntil > now + 17 * 60_000L
                                || Base64.decode(payload.getString("key"), Base64.NO_WRAP).length != 32) {
                            throw new SecurityException("Некорректный ключ разговора");
                        }
                        secret = payload.getString("key");
                        secretExpires = freshUntil;
                        revision = nextRevision;
                        installKey();
                    }
                }
                // The engine is created once a key exists; its class is loaded by name, and any
                // failure ends the session through failed.
                if (engine == null && !secret.isEmpty()) {
                    JSONObject joined = Api.call(this, "POST", "/conference-calls/" + roomId + "/join",
                            Api.obj("device_id", device));
                    String url = joined.getString("server_url");
                    String token = joined.getString("participant_token");
                    String mediaKey = secret;
                    String ice = joined.optJSONArray("ice_servers") == null
                            ? "[]" : joined.optJSONArray("ice_servers").toString();
                    main.post(() -> {
                        // Checked again on the main thread, since the session may have ended or an
                        // engine may have been created while this was queued.
                        if (ending || engine != null) return;
                        try {
                            engine = (ConferenceMediaEngine) Class
                                    .forName("ru.selvilor.app.NativeConferenceEngine")
                                    .getConstructor(Context.class)
                                    .newInstance(getApplicationContext());
                            engine.connect(url, token, mediaKey, ice, this);
                        } catch (Exception e) {
                            failed("Движок конференции недоступен");
                        }
                    });
                }
                room = state;
                // Active requires the engine to be connected on the current key revision and the
                // server to report media_ready with status active.
                boolean current = connected && revision == state.optInt("revision");
                boolean active = current && state.optBoolean("media_ready")
                        && "active".equals(state.optString("status"));
                main.post(() -> {
                    if (ending) return;
                    // When this conference came from the running one-to-one call, that call is
                    // ended first with the microphone kept off; a later poll, no longer matching
                    // that call, goes active.
                    if (active && room != null && !room.isNull("source_call_id")
                            && room.optString("source_call_id").equals(CallSessionService.callId())) {
                        publishing = false;
                        phase = "Переключаем звук…";
                        CallCoordinator.get(this).end(CallSessionService.callId(), "conference");
                        applyMicrophone();
                        return;
                    }
                    if (active) {
                        // Conversation audio mode is taken once; onDestroy gives it back only if
                        // it was taken here.
                        if (!audioOwned) {
                            audioOwned = true;
                            CommsAudio.get(this).conversation(true);
                            CommsAudio.get(this).mediaStarted();
                        }
                        if (started == 0) started = SystemClock.elapsedRealtime();
                    }
                    phase = active ? "На связи" : sourceCallPreparing()
                            ? "Подготавливаем групповой разговор…"
                            : "Подключаем защищённый звук…";
                    publishing = active;
                    applyMicrophone();
                });
                // Any successful round clears the failure timer.
                failSince = 0;
            } catch (Exception e) {
                long now = SystemClock.elapsedRealtime();
                // Records only the start of an unbroken run of failures, which the 30 s limit
                // below is measured from.
                if (failSince == 0) failSince = now;
                main.post(() -> {
                    publishing = false;
                    applyMicrophone();
                    // A key problem ends the session at once; 403 or 410 leaves; other errors are
                    // retried until failures have lasted more than 30 s.
                    if (e instanceof SecurityException) {
                        failed(e.getMessage() == null ? "Не удалось проверить защищённый ключ" : e.getMessage());
                        return;
                    }
                    phase = "Восстанавливаем связь…";
                    if (e instanceof Api.ApiException) {
                        int code = ((Api.ApiException) e).code;
                        if (code == 403 || code == 410) { leave(); return; }
                    }
                    if (SystemClock.elapsedRealtime() - failSince > 30_000) leave();
                });
            } finally {
                // The next round is scheduled in every case, including after a server end;
                // onDestroy's removeCallbacksAndMessages cancels it.
                main.postDelayed(tick, 1500);
            }
        });
    }

    /**
     * Copies the key and expiry before posting, so the main thread uses the pair that was just
     * set. With no engine yet, the key reaches the engine through connect instead.
     */
    private void installKey() {
        String active = secret;
        long expires = secretExpires;
        main.post(() -> {
            if (ending) return;
            main.removeCallbacks(keyExpiry);
            // At least 1 ms, so an expiry already past fires on the next loop turn.
            main.postDelayed(keyExpiry, Math.max(1, expires - System.currentTimeMillis()));
            if (engine == null) return;
            try { engine.key(active); }
            catch (Exception e) { failed("Ключи изменились — повторите подключение"); }
        });
    }

    private boolean sourceCallPreparing() {
        return room != null && !room.isNull("source_call_id") && "preparing".equals(room.optString("status"));
    }

    /**
     * The microphone is live only while publishing, with an unexpired key, unmuted, and with audio
     * focus. The engine is called only when that value changes.
     */
    private void applyMicrophone() {
        boolean live = publishing && secretExpires > System.currentTimeMillis()
                && !muted && CommsAudio.get(this).hasFocus();
        if (engine != null && (microphoneState == null || microphoneState != live)) {
            microphoneState = live;
            engine.microphone(live);
        }
        String key = roomTitle + "|" + phase;
        if (foreground != null && !key.equals(notificationState)) {
            notificationState = key;
            foreground = Notification.Builder.recoverBuilder(this, foreground)
                    .setContentTitle(roomTitle)
                    .setContentText("Групповой аудиозвонок · " + phase)
                    .setOnlyAlertOnce(true).build();
            getSystemService(NotificationManager.class).notify(74, foreground);
        }
    }

    public void toggleMute() {
        // The new mute state also reaches the server in the next poll's request body.
        muted = !muted;
        applyMicrophone();
        ConferenceManager.changed(this);
    }

    public void leave() {
        // ending makes leave run once; the microphone is turned off before the manager is told.
        if (ending) return;
        ending = true;
        publishing = false;
        applyMicrophone();
        ConferenceManager.leave(this, roomId);
        stopSelf();
    }

    @Override public void connected() {
        connected = true;
        phase = "Проверяем ключи участников…";
        ConferenceManager.changed(this);
    }

    @Override public void state(String value) {
        // Any state other than connected is shown as the phase and stops publishing. A lost link
        // also waits for the engine's next "connected"; a key refresh is recovered by the poll.
        if ("connected".equals(value)) connected = true;
        else { if ("Восстанавливаем связь…".equals(value)) connected = false; publishing = false; phase = value; applyMicrophone(); }
        ConferenceManager.changed(this);
    }

    @Override public void speakers(String value) { speaking = value; }

    @Override public void failed(String value) {
        // After leave has begun, later failures no longer toast or change the phase.
        if (ending) return;
        phase = value;
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        leave();
    }

    @Override public void onDestroy() {
        // Set first so callbacks and queued main-thread work that run after this return early.
        ending = true;
        main.removeCallbacksAndMessages(null);
        if (engine != null) { engine.close(); engine = null; }
        secret = "";
        CommsAudio.get(this).remove(focus);
        // Conversation mode is released only if this session took it and no one-to-one call still
        // needs it.
        if (audioOwned && CallSessionService.current() == null) {
            CommsAudio.get(this).conversation(false);
        }
        if (wake != null && wake.isHeld()) wake.release();
        if (instance == this) instance = null;
        Api.prefs(this).edit().remove("conference_session").apply();
        E2eeStore closing = cryptoStore;
        String signalPrefix = "conference:" + roomId + ":";
        Context appContext = getApplicationContext();
        if (closing != null) {
            // The purge is queued before shutdown, and shutdown still lets queued tasks run, so
            // the key material under this room's prefix is cleared off the main thread.
            io.execute(() -> {
                try { SignalTransient.purgePrefix(appContext, closing, signalPrefix); }
                catch (Exception ignored) {}
            });
        }
        io.shutdown();
        stopForeground(true);
        ConferenceManager.changed(this);
        super.onDestroy();
    }
}
