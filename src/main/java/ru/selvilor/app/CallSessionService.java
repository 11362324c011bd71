/*
 * Runs one call's media engine in a near-invisible WebView while the call is in progress. The page
 * is built from bundled scripts and loaded under a server base URL. onStartCommand must run first:
 * it promotes the service to the foreground, takes a wake lock, starts the coordinator and audio,
 * then builds the WebView and schedules a load. A load waits until a CallActivity can host the
 * view. The page reports back through the MayakNative bridge, whose calls are posted to the main
 * thread to update shared call and video state, while public methods drive video by evaluating
 * JavaScript in the page. Page errors are retried with growing delays, renderer crashes rebuild
 * the WebView, and a watchdog ends the call if the engine never joins.
 */
package ru.selvilor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service only; onBind returns null, so screens reach the running session through the
 * static instance and the accessors below.
 */
public class CallSessionService extends Service {
    /**
     * Set in onStartCommand and cleared in onDestroy only if it still points at this object, so
     * callId and peer fall back to their defaults once no session runs.
     */
    private static CallSessionService instance;
    /**
     * Bridge methods arrive on a WebView background thread, so every bridge callback that changes
     * state is posted here to run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wake;
    private WebView web;
    private MutableContextWrapper webContext;
    private Notification foregroundNotification;
    /**
     * statusText holds the raw text last reported by the page; statusText() passes it through
     * CallPresentation before screens show it.
     */
    private String call = "", name = "", statusText = "Соединяемся…";
    /**
     * webAttempt is a generation counter: each loadEngine and each renderer loss increments it,
     * and delayed tasks compare a captured copy to drop stale work. startFailures and
     * rendererFailures are only incremented here, so their limits apply across the whole session.
     */
    private int level, webAttempt, startFailures, rendererFailures;
    /**
     * pendingStart records a load that found no host activity; engineLive is set by the page's
     * joined event and cleared on each page load; ending is set first in onDestroy and makes later
     * callbacks return early.
     */
    private boolean muted, pendingStart, engineLive, ending, videoActive, outgoingCall, callDelivered;
    /**
     * Volatile because bridge calls read these on the WebView thread while the main thread writes
     * them.
     */
    private volatile boolean securePage, cameraPermitted;
    /**
     * elapsedRealtime at the first media-ready event; 0 means media is not ready yet, which both
     * mediaReady and duration rely on.
     */
    private long connectedElapsed;
    /**
     * lastPolicy caches the last focus,muted key sent to the page so audioPolicy only pushes
     * changes.
     */
    private String lastPolicy = "", videoRequest = "", videoStatus = "";
    /**
     * Written on the main thread from page events and from toggleVideo, and read by screen code
     * through the getters below.
     */
    private volatile String videoControlState = "off", videoPriorityRequest = "", videoRemoteState = "unknown";
    /**
     * Pending timeout task from armWebWatchdog, kept so a new arm or a renderer loss can cancel
     * it.
     */
    private Runnable webWatchdog;
    /**
     * Cache for the assembled engine page, filled on first load and reused on every reload.
     */
    private String engineHtml;
    private String remotePhase = "connecting";
    private final CallProgressTones progressTones = new CallProgressTones(this);
    /**
     * Runs on audio-focus changes once registered through observe, and after mute toggles and page
     * status updates. The key concatenates two booleans, so with focus and no mute it evaluates
     * mayakCallPolicy(true,false) as JavaScript booleans; progress tones receive the focus state
     * on every run, even when the key has not changed.
     */
    private final Runnable audioPolicy = () -> {
        progressTones.focus(CommsAudio.get(this).hasFocus());
        String key = CommsAudio.get(this).hasFocus() + "," + muted;
        if (web != null && !key.equals(lastPolicy)) {
            lastPolicy = key;
            web.evaluateJavascript("window.mayakCallPolicy&&window.mayakCallPolicy(" + key + ")", null);
        }
    };
    /**
     * These getters expose state the page pushes through the bridge's event callback; they do not
     * query the page.
     */
    public boolean videoActive() { return videoActive; }
    public String videoControlState() { return videoControlState; }
    public String videoPriorityRequest() { return videoPriorityRequest; }
    public String videoRemoteState() { return videoRemoteState; }
    public String videoRequest() { return videoRequest; }
    public String videoStatus() { return videoStatus; }
    /**
     * Prefixes the action with a guard on window.MayakCallVideo, so flip().catch(()=>{}) becomes
     * window.MayakCallVideo&&MayakCallVideo.flip().catch(()=>{}). Nothing runs until
     * onPageFinished has verified the page. Callers append catch so a rejected promise is
     * swallowed inside the page.
     */
    private void videoCommand(String action) {
        if (web != null && securePage) web.evaluateJavascript(
                "window.MayakCallVideo&&MayakCallVideo." + action, null);
    }
    /**
     * Camera use needs a call screen visible for the camera and the CAMERA permission. On API 29
     * and later the foreground service is promoted again with the camera type added; below 29 only
     * the flag is set. cameraPermitted gates the bridge's camera methods and video grants in
     * onPermissionRequest. A failed promotion leaves the flag unchanged, sets a video status and
     * returns false.
     */
    @SuppressLint("MissingPermission")
    public boolean allowCamera() {
        CallActivity activity = CallActivity.current();
        if (activity == null || !activity.visibleForCamera()
                || checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(21, foregroundNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
            cameraPermitted = true;
            return true;
        } catch (Exception error) {
            videoStatus = "Android не разрешил камеру · аудио продолжается";
            return false;
        }
    }
    /**
     * Each camera-using command first calls allowCamera, so a hidden screen or missing permission
     * silently drops the command.
     */
    public void requestVideo() { if (allowCamera()) videoCommand("request().catch(()=>{})"); }
    public void resumeVideoIfBackground() {
        if (videoActive() && allowCamera()) videoCommand("resumeIfBackground().catch(()=>{})");
    }
    /**
     * An acceptance is turned into a refusal when the camera cannot be used, so the peer still
     * gets an answer. peer is quoted as a JavaScript string literal, and the pending request is
     * cleared in both cases.
     */
    public void respondVideo(String peer, boolean accept) {
        if (accept && !allowCamera()) accept = false;
        videoCommand("respond(" + JSONObject.quote(peer) + "," + accept + ").catch(()=>{})");
        videoRequest = "";
    }
    /**
     * Taps are ignored while the state is transitional. active, manual and degraded go to
     * disabling without a camera check; off goes to requesting; any other state, for example
     * auto-paused, goes to connecting, but only if allowCamera passes. The locally set state is
     * provisional until the page's next video-control event overwrites it.
     */
    public void toggleVideo() {
        String state = videoControlState;
        if ("connecting".equals(state) || "disabling".equals(state) || "requesting".equals(state)) return;
        boolean active = "active".equals(state) || "manual".equals(state) || "degraded".equals(state);
        if (active || allowCamera()) {
            videoControlState = active ? "disabling" : "off".equals(state) ? "requesting" : "connecting";
            videoStatus = "requesting".equals(videoControlState)
                    ? "Ожидаем разрешения на видео…"
                    : "disabling".equals(videoControlState)
                    ? "Выключаем вашу камеру…"
                    : "Подключаем вашу камеру…";
            videoCommand("toggle().catch(()=>{})");
        }
    }
    public void forceVideo() { if (allowCamera()) videoCommand("forceVideo().catch(()=>{})"); }
    /**
     * Sent without a camera check; the camera is checked only when a priority request is accepted
     * in respondPriorityVideo.
     */
    public void requestPriorityVideo() { videoCommand("requestPriorityVideo().catch(()=>{})"); }
    public void respondPriorityVideo(String peer, boolean accept) {
        if (accept && !allowCamera()) accept = false;
        videoCommand("respondPriorityVideo(" + JSONObject.quote(peer) + "," + accept + ").catch(()=>{})");
        videoPriorityRequest = "";
    }
    /**
     * Unlike pauseVideo, this leaves cameraPermitted and the foreground type as they are.
     */
    public void stopVideo() { videoCommand("stop().catch(()=>{})"); }
    public void chooseLens() { if (allowCamera()) videoCommand("showLenses().catch(()=>{})"); }
    public void flipCamera() { if (allowCamera()) videoCommand("flip().catch(()=>{})"); }
    /**
     * Revokes the camera flag before telling the page, so bridge camera queries already report no
     * camera. It then restarts the foreground service with only playback and microphone types; a
     * failure there is ignored. Also runs when the page reports video off.
     */
    public void pauseVideo() {
        cameraPermitted = false;
        videoCommand("pause().catch(()=>{})");
        if (Build.VERSION.SDK_INT >= 29 && foregroundNotification != null)
            try {
                startForeground(21, foregroundNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } catch (Exception ignored) {
            }
    }
    public boolean mediaReady() { return connectedElapsed > 0; }
    /**
     * The waiting tone plays only for an outgoing call that is ringing and already delivered; any
     * other combination stops it.
     */
    public void remoteState(String phase, boolean outgoing, boolean delivered) {
        remotePhase = phase; outgoingCall = outgoing; callDelivered = delivered;
        progressTones.waiting(outgoing && "ringing".equals(phase) && delivered);
    }
    /**
     * Fills the caller's buffer in place: ringback music only while an outgoing call rings before
     * media is ready, otherwise the buffer is zeroed so the caller plays silence.
     */
    public void ringback(byte[] pcm) {
        if (outgoingCall && "ringing".equals(remotePhase) && !mediaReady()) progressTones.music(pcm);
        else Arrays.fill(pcm, (byte) 0);
    }
    /**
     * Empty until media-ready; afterwards CallClock formats the milliseconds since the first
     * media-ready event.
     */
    public String duration() {
        return connectedElapsed == 0 ? "" : CallClock.format(SystemClock.elapsedRealtime() - connectedElapsed);
    }
    public static String callId() {
        return instance == null ? "" : instance.call;
    }
    public static String peer() {
        return instance == null ? "Разговор" : instance.name;
    }
    public static CallSessionService current() { return instance; }
    /**
     * Stopping the service leads to onDestroy, which tears down the WebView, wake lock and audio
     * state.
     */
    public static void stopEngine(Context context) {
        context.stopService(new Intent(context, CallSessionService.class));
    }
    /**
     * Does nothing without a running session; otherwise brings an existing call screen to the
     * front instead of stacking a new one.
     */
    public static void returnToCall(Activity activity) {
        if (instance != null) {
            activity.startActivity(new Intent(activity, CallActivity.class)
                    .putExtra("call", instance.call).putExtra("name", instance.name)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
    public String statusText() {
        return CallPresentation.status(outgoingCall, remotePhase, callDelivered, mediaReady(), statusText);
    }
    public int level() { return level; }
    public boolean muted() { return muted; }
    /**
     * Running audioPolicy right away pushes the new mute state to the page instead of waiting for
     * the next focus change.
     */
    public void toggleMute() { muted = !muted; audioPolicy.run(); }
    private void status(String text) { statusText = text; }
    /**
     * Exposed to the page as MayakNative. Methods run on a WebView thread; state-changing ones
     * post to main, and the secure and camera methods refuse until the loaded page has been
     * verified.
     */
    public final class Bridge {
        /**
         * Until securePage is set, secure calls return fixed JSON failure objects and never reach
         * NativeWebSecure.
         */
        @JavascriptInterface public String secureEnsure() {
            return securePage ? NativeWebSecure.ensure(CallSessionService.this)
                    : "{\"ok\":false,\"error\":\"Страница звонка не проверена\"}"; }
        @JavascriptInterface public String secureEncrypt(String scopeB64, String callB64, String idB64) {
            return securePage ? NativeWebSecure.encrypt(CallSessionService.this, scopeB64, callB64, idB64)
                    : "{\"ok\":false}"; }
        @JavascriptInterface public String secureDecrypt(String scopeB64, String callB64, String nonceB64, String boxB64) {
            return securePage ? NativeWebSecure.decrypt(CallSessionService.this, scopeB64, callB64, nonceB64, boxB64)
                    : "{\"ok\":false}"; }
        /**
         * An empty JSON array stands for no usable cameras, so the page sees none until the camera
         * has been allowed.
         */
        @JavascriptInterface public String cameras() {
            return cameraPermitted && securePage
                    ? CameraInventory.read(CallSessionService.this) : "[]";
        }
        @JavascriptInterface public boolean cameraAllowed() {
            return cameraPermitted && securePage;
        }
        /**
         * The microphone counts as allowed only while the app holds audio focus and the user has
         * not muted.
         */
        @JavascriptInterface public boolean microphoneAllowed() {
            return CommsAudio.get(CallSessionService.this).hasFocus() && !muted;
        }
        /**
         * Clamped to 0..100 on the main thread, so 130 becomes 100 and -5 becomes 0; dropped once
         * the session is ending.
         */
        @JavascriptInterface public void level(int value) {
            main.post(() -> { if (!ending) level = Math.max(0, Math.min(100, value)); });
        }
        /**
         * Dispatches page events by name on the main thread. Branches that return skip everything
         * else, and unknown names or values are ignored.
         */
        @JavascriptInterface public void event(String name, String value) {
            main.post(() -> {
                if (ending) return;
                // value is a JSON array of lens objects with label and id. A dialog lists them on
                // the visible call screen, and the chosen index maps back to its id for
                // selectLens; malformed JSON shows nothing.
                if ("video-lenses".equals(name)) {
                    CallActivity activity = CallActivity.current();
                    if (activity == null || !activity.visibleForCamera()) return;
                    try {
                        JSONArray lenses = new JSONArray(value);
                        if (lenses.length() == 0) {
                            Toast.makeText(activity, "Телефон не сообщил список объективов",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String[] labels = new String[lenses.length()];
                        for (int index = 0; index < labels.length; index++)
                            labels[index] = lenses.getJSONObject(index).optString("label", "Камера");
                        new android.app.AlertDialog.Builder(activity)
                                .setTitle("Объектив камеры")
                                .setItems(labels, (dialog, item) -> {
                                    try {
                                        videoCommand("selectLens("
                                                + JSONObject.quote(lenses.getJSONObject(item)
                                                .getString("id")) + ").catch(()=>{})");
                                    } catch (Exception error) {
                                        // ignored
                                    }
                                })
                                .setNegativeButton("Отмена", null)
                                .show();
                    } catch (Exception error) {
                        // ignored
                    }
                    return;
                }
                // Only the two known track values are logged, so the event name comes from a fixed
                // set.
                if ("video-track".equals(name) && ("local".equals(value) || "remote".equals(value))) {
                    CommsLog.event(CallSessionService.this, "call.video.track." + value);
                    return;
                }
                if ("video-error".equals(name)) {
                    CommsLog.event(CallSessionService.this, "call.video.capture.failed");
                    return;
                } else if ("video-recovery".equals(name)) {
                    CommsLog.event(CallSessionService.this, "call.video.recovery.attempt");
                    return;
                } else if ("video-recovery-error".equals(name)) {
                    CommsLog.event(CallSessionService.this, "call.video.recovery.error");
                    return;
                } else if ("video-request".equals(name)) {
                    // Stores the raw request for the screen; respondVideo clears it after an
                    // answer.
                    videoRequest = value == null ? "" : value; return;
                } else if ("video-priority-request".equals(name)) {
                    // Accepts only 1 to 80 letters, digits and hyphens; anything else is ignored
                    // and the previous request stays.
                    if (value != null && value.matches("[A-Za-z0-9-]{1,80}"))
                        videoPriorityRequest = value;
                    return;
                } else if ("video-v2-route".equals(name)) {
                    // Only values matching the fixed pattern are logged, with semicolons turned
                    // into dots: audio=direct;video=turn becomes
                    // call.media.route.audio=direct.video=turn.
                    if (value != null && value.matches("audio=(direct|turn|unknown);video=(direct|turn|unknown)"))
                        CommsLog.event(CallSessionService.this,
                                "call.media.route." + value.replace(";", "."));
                    return;
                } else if ("video-remote-state".equals(name)) {
                    // Only off, on and paused are stored; the return runs whatever the value, so
                    // other values leave the state unchanged.
                    if ("off".equals(value) || "on".equals(value) || "paused".equals(value))
                        videoRemoteState = value; return;
                } else if ("video-control".equals(name)) {
                    // Only states in this list are stored, so toggleVideo always sees one of these
                    // values or its own provisional state.
                    if (value != null && Arrays.asList("off", "active", "degraded", "camera-off",
                            "auto-paused", "remote-paused", "recovering", "manual", "requesting",
                            "connecting", "disabling").contains(value))
                        videoControlState = value; return;
                } else if ("video-status".equals(name)) {
                    videoStatus = value == null ? "" : value; return;
                } else if ("video-state".equals(name)) {
                    // on switches audio to video mode and prefers the speaker; any other value
                    // leaves video mode and runs pauseVideo, which also withdraws the camera
                    // foreground type.
                    videoActive = "on".equals(value);
                    CommsAudio.get(CallSessionService.this).videoMode(videoActive);
                    if (videoActive) CommsAudio.get(CallSessionService.this)
                            .preferVideoSpeaker();
                    if (!videoActive) pauseVideo();
                } else if ("call-state".equals(name) && !"ringing".equals(value)) {
                    progressTones.waiting(false);
                } else if ("joined".equals(name)) {
                    // Setting engineLive keeps the armed watchdog from ending the call.
                    engineLive = true;
                    CommsAudio.get(CallSessionService.this).mediaStarted();
                    CommsLog.event(CallSessionService.this, "call.media.joined");
                } else if ("media-ready".equals(name)) {
                    // Only the first media-ready event sets the start time, so repeated events and
                    // reconnects do not reset the displayed duration.
                    if (connectedElapsed == 0) connectedElapsed = SystemClock.elapsedRealtime();
                    CommsLog.event(CallSessionService.this, "call.media.ready");
                } else if ("left".equals(name) && !ending) {
                    // The page leaving makes the coordinator treat the call as ended remotely.
                    CallCoordinator.get(CallSessionService.this).remoteEnd(call);
                }
            });
        }
        /**
         * Stores the page's status text, tells the coordinator when the text starts with the
         * connected prefix, and refreshes the audio policy. A secure-initialisation failure is
         * logged and shown, with revoked or invalid session wording replaced by a fixed message,
         * and the call ends as failed. Microphone or WebRTC failures are only logged and shown;
         * the call keeps running.
         */
        @JavascriptInterface public void status(String value) {
            main.post(() -> {
                if (ending) return;
                String text = value == null ? "" : value;
                CallSessionService.this.status(text);
                if (text.startsWith("На связи")) CallCoordinator.get(CallSessionService.this).connected(call);
                audioPolicy.run();
                if (text.startsWith("E2EE не готов")) {
                    CommsLog.event(CallSessionService.this, "call.secure.init.failed");
                    String lower = text.toLowerCase(Locale.ROOT);
                    String safe = lower.contains("код недействителен") || lower.contains("отозван")
                            ? "Сеанс доступа недействителен или отозван. Войдите в приложение заново." : text;
                    Toast.makeText(CallSessionService.this, safe, Toast.LENGTH_LONG).show();
                    CallCoordinator.get(CallSessionService.this).end(call, "failed");
                } else if (text.startsWith("Не удалось включить микрофон") || text.startsWith("WebRTC недоступен")) {
                    CommsLog.event(CallSessionService.this, "call.media.permission.failed");
                    Toast.makeText(CallSessionService.this, text, Toast.LENGTH_LONG).show();
                }
            });
        }
        @JavascriptInterface public boolean speakerOn() {
            return CommsAudio.get(CallSessionService.this).speaker();
        }
        @JavascriptInterface public boolean toggleSpeaker() {
            // The toggle runs on the main thread; the page waits for it so it gets the new state.
            FutureTask<Boolean> toggle = new FutureTask<>(() -> {
                CommsAudio.get(CallSessionService.this).toggleSpeaker();
                return speakerOn();
            });
            // The bridge thread blocks on get until the main thread has run the toggle; if waiting
            // or the task fails, it answers with the current speaker state instead.
            main.post(toggle);
            try { return toggle.get(); } catch (Exception e) { return speakerOn(); }
        }
    }
    /**
     * A null intent or a missing or terminal call id stops the service. A start while a WebView
     * already exists is ignored, so one service run serves one call. The rest must run in order:
     * notification, foreground start, wake lock, coordinator and audio, then the WebView and its
     * first load.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String next = intent.getStringExtra("call");
        if (next == null || CallCoordinator.get(this).terminal(next)) { stopSelf(); return START_NOT_STICKY; }
        if (web != null) return START_NOT_STICKY;
        call = next; outgoingCall = intent.getBooleanExtra("outgoing", false);
        name = intent.getStringExtra("name"); if (name == null) name = "Собеседник";
        instance = this;
        // Records the active call id in preferences under call_session.
        Api.prefs(this).edit().putString("call_session", call).apply();
        // Runs before building the notification that uses the call_active_v1 channel.
        WatchService.channels(this);
        // Tapping the notification brings the existing call screen forward with the same call id
        // and name.
        PendingIntent open = PendingIntent.getActivity(this, 91,
                new Intent(this, CallActivity.class).putExtra("call", call)
                        .putExtra("name", name)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The end action goes to WatchService as END_CALL with this call id, not to this service.
        PendingIntent end = PendingIntent.getService(this, 92,
                new Intent(this, WatchService.class).setAction("END_CALL")
                        .putExtra("call", call),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        foregroundNotification = new Notification.Builder(this, "call_active_v1")
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(name)
                .setContentText("Маяк · разговор")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "Завершить", end).build()).build();
        // Foreground starts with playback and microphone types only; the camera type is added
        // later by allowCamera. If the start fails, the call ends as failed and the service stops.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(21, foregroundNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else startForeground(21, foregroundNotification);
        } catch (Exception ignored) {
            CallCoordinator.get(this).end(call, "failed"); stopSelf(); return START_NOT_STICKY;
        }
        // Partial wake lock without a timeout; onDestroy releases it if held.
        wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Mayak:Conversation"); wake.acquire();
        CallCoordinator.get(this).connecting(call, name);
        CallCoordinator.get(this).start();
        CommsAudio.get(this).conversation(true);
        CommsAudio.get(this).observe(audioPolicy);
        createWebEngine();
        // Only schedules the load; if no call screen can host the WebView yet, the load is
        // deferred through pendingStart.
        loadEngine(0);
        CommsLog.event(this, "call.engine.start");
        return START_NOT_STICKY;
    }
    /**
     * Clears video state and securePage because a new page starts from nothing. The WebView is
     * built on a MutableContextWrapper of the application context so attachHost can rebase it onto
     * the hosting activity. Alpha 0.01 keeps it nearly invisible, and file and content access are
     * turned off.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void createWebEngine() {
        videoActive = false; videoRequest = ""; videoControlState = "off";
        videoPriorityRequest = ""; videoRemoteState = "unknown"; cameraPermitted = false;
        CommsAudio.get(this).videoMode(false); lastPolicy = ""; securePage = false;
        webContext = new MutableContextWrapper(getApplicationContext());
        web = new WebView(webContext);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setAlpha(0.01f);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.addJavascriptInterface(new Bridge(), "MayakNative");
        web.setWebChromeClient(new WebChromeClient() {
            // Media requests are granted only to the verified page from the server origin. Audio
            // needs RECORD_AUDIO; video also needs cameraPermitted and CAMERA. A request for both
            // while the camera is not allowed gets audio only, and an empty grant becomes a
            // denial.
            @Override public void onPermissionRequest(PermissionRequest request) {
                main.post(() -> {
                    if (!securePage || !same(request.getOrigin())) {
                        request.deny(); return; }
                    ArrayList<String> granted = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) granted.add(resource);
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                                && cameraPermitted
                                && checkSelfPermission(Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) granted.add(resource);
                    }
                    if (granted.isEmpty()) request.deny();
                    else request.grant(granted.toArray(new String[0])); });
            }
            // Only the fact that an error occurred is logged, not the message text; returning true
            // keeps the message from the default console output.
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                if (message != null && message.messageLevel()
                        == ConsoleMessage.MessageLevel.ERROR)
                    CommsLog.event(CallSessionService.this, "call.web.console.error");
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Each navigation clears securePage, so bridge secure calls refuse until
            // onPageFinished checks the new page.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                securePage = false;
            }

            // Disposes the dead view and increments webAttempt so pending loads and the watchdog
            // go stale. The first two losses rebuild the engine after 1200 ms; the third ends the
            // call as failed. Returning true reports the loss as handled, so the app process is
            // not killed with the renderer.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (web == view) web = null;
                WebRecovery.dispose(view);
                engineLive = false; webAttempt++;
                if (webWatchdog != null) main.removeCallbacks(webWatchdog);
                CommsLog.event(CallSessionService.this, "call.renderer.gone");
                if (!ending) {
                    status("Восстанавливаем аудиодвижок…");
                    if (++rendererFailures <= 2) main.postDelayed(() -> {
                        if (!ending) { createWebEngine(); loadEngine(0); }
                    }, 1200);
                    else {
                        Toast.makeText(CallSessionService.this,
                                "WebView не смог восстановить звук. Повторите звонок.", Toast.LENGTH_LONG).show();
                        CallCoordinator.get(CallSessionService.this).end(call, "failed");
                    }
                }
                return true;
            }

            // Returning true blocks navigation, so only same-origin https URLs can load in this
            // view.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !same(request.getUrl());
            }
            // about:blank and pages after ending are ignored. The finished URL must match
            // CallPagePolicy for the server base, otherwise the load counts as a failure. Only
            // then is the page marked secure, given the stored token, call id and name through
            // window.connect as quoted literals, and watched for joining.
            @Override public void onPageFinished(WebView view, String url) {
                if (ending || "about:blank".equals(url)) return;
                Uri.parse(url);
                if (!CallPagePolicy.matches(Api.base(CallSessionService.this), url)) {
                    handleWebFailure("Защищённая страница звонка недоступна"); return; }
                securePage = true; engineLive = false;
                CommsLog.event(CallSessionService.this, "call.web.page.ready");
                view.evaluateJavascript("window.connect(" + JSONObject.quote(
                        Api.prefs(CallSessionService.this).getString("token", ""))
                        + "," + JSONObject.quote(call) + "," + JSONObject.quote(name) + ")", null);
                armWebWatchdog();
            }
            // Subresource errors are ignored; only a main-frame error triggers a retry.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame())
                    handleWebFailure("Переподключаемся…"); }
            // Only main-frame responses with status 400 or higher count as failures.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                      WebResourceResponse response) {
                if (request != null && request.isForMainFrame() && response != null
                        && response.getStatusCode() >= 400)
                    handleWebFailure("Сервер связи временно недоступен…"); }
        });
        // The result is ignored here; loadEngine attaches again and defers the load if no screen
        // can host the view.
        attachWeb();
    }

    /**
     * Rebases the WebView's context onto the activity before handing over the view. A successful
     * attach consumes pendingStart by posting loadEngine(0), so a deferred load starts once a
     * screen appears.
     */
    public boolean attachHost(CallActivity activity) {
        if (web == null || activity == null || ending || activity.isFinishing()
                || activity.isDestroyed()) return false;
        if (webContext != null) webContext.setBaseContext(activity);
        boolean attached = activity.attachEngine(web);
        if (attached) {
            CommsLog.event(this, "call.engine.attached");
            if (pendingStart) { pendingStart = false; main.post(() -> loadEngine(0)); }
        }
        return attached;
    }

    /**
     * Returns the context to the application context so the WebView no longer refers to the
     * departing activity.
     */
    public void detachHost(CallActivity activity) {
        if (web == null || activity == null) return;
        activity.detachEngine(web);
        if (webContext != null) webContext.setBaseContext(getApplicationContext());
        CommsLog.event(this, "call.engine.detached");
    }

    private boolean attachWeb() {
        if (web == null) return false;
        CallActivity activity = CallActivity.current();
        return activity != null && attachHost(activity);
    }
    /**
     * Reads the whole asset in 8 KB chunks and decodes it as UTF-8.
     */
    private String assetText(String file) throws Exception {
        InputStream input = getAssets().open(file); ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        input.close(); return output.toString("UTF-8");
    }
    /**
     * Built once and cached. Each script has </script> escaped as <\/script> so inline code cannot
     * close its script element early. The scripts are placed in this order and run in document
     * order after the API prefix is set.
     */
    private String engineHtml() throws Exception {
        if (engineHtml != null) return engineHtml;
        String callSecure = assetText("call-secure.js").replace("</script>", "<\\/script>");
        String nativeAdapter = assetText("native-secure-adapter.js").replace("</script>", "<\\/script>");
        String callRadio = assetText("call-radio.js").replace("</script>", "<\\/script>");
        String qualityProfiles = assetText("quality-profiles.js").replace("</script>", "<\\/script>");
        String rtcStats = assetText("rtc-stats-v2.js").replace("</script>", "<\\/script>");
        String adaptiveCallController = assetText("adaptive-call-controller.js").replace("</script>", "<\\/script>");
        String controlProtocol = assetText("control-protocol-v2.js").replace("</script>", "<\\/script>");
        String videoButtonState = assetText("video-button-state.js").replace("</script>", "<\\/script>");
        String adaptiveCallBridge = assetText("adaptive-call-bridge.js").replace("</script>", "<\\/script>");
        String callVideo = assetText("call-video.js").replace("</script>", "<\\/script>");
        // The markup gives the scripts the element ids they look up; the extra div and button
        // elements are hidden by the body>div,body>button rule, and both videos are muted.
        return engineHtml = "<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'>"
                + "</head><body><style>html,body{margin:0;background:#081810;overflow:hidden}"
                + "#remoteVideo{width:100vw;height:100vh;object-fit:contain;"
                + "display:block;visibility:hidden}#videoHint{position:absolute;left:10%;right:10%;top:40%;text-align:center;color:#c7dfd1;font:16px sans-serif}"
                + "#remoteVideo{touch-action:none}"
                + "#localVideo{display:none;position:absolute;right:10px;bottom:10px;width:28%;height:auto;aspect-ratio:3/4;min-height:90px;object-fit:cover;"
                + "border-radius:12px;background:#122c20}"
                + "#localVideo{bottom:86px;touch-action:none;cursor:move;max-width:45vw;min-height:0;aspect-ratio:3/4;height:150px;width:112px;"
                + "box-shadow:0 3px 14px #0008;border:1px solid #ffffff55;z-index:3}"
                + "body.self-focus #localVideo{inset:0!important;width:100vw!important;height:100vh!important;max-width:none;object-fit:contain;"
                + "border-radius:0;z-index:1;transform:none!important}"
                + "body.self-focus #remoteVideo{position:absolute;right:10px;bottom:86px;width:112px;height:150px;object-fit:cover;"
                + "border-radius:12px;z-index:3}"
                + "@media(orientation:landscape){#localVideo{height:110px;width:84px}body.self-focus #remoteVideo{height:110px;width:84px}}"
                + "body>div,body>button{display:none}</style>"
                + "<span id='videoHint'>Ожидаем видео собеседника</span>"
                + "<video id='remoteVideo' autoplay playsinline muted></video>"
                + "<video id='localVideo' autoplay playsinline muted></video>"
                + "<div id='roomTitle'></div><div id='status'></div><div id='nearest'></div>"
                + "<div id='peers'></div><div id='audioSink'></div><button id='talk'></button>"
                + "<button id='handsfree'></button><button id='leave'></button><button id='join'>join</button>"
                + "<script>window.MAYAK_API_PREFIX=" + JSONObject.quote("/link") + ";</script>"
                + "<script>" + callSecure + "</script>"
                + "<script>" + nativeAdapter + "</script>"
                + "<script>" + callRadio + "</script>"
                + "<script>" + qualityProfiles + "</script>"
                + "<script>" + rtcStats + "</script>"
                + "<script>" + adaptiveCallController + "</script>"
                + "<script>" + controlProtocol + "</script>"
                + "<script>" + videoButtonState + "</script>"
                + "<script>" + adaptiveCallBridge + "</script>"
                + "<script>" + callVideo + "</script></body></html>";
    }
    /**
     * Each call increments webAttempt and captures it, so only the newest scheduled load runs.
     * Without a host screen, the load is parked in pendingStart. The page loads with a base URL
     * under the server, giving it that origin, and the r parameter carries the attempt number, so
     * the second attempt sends r=2 and shows the reconnecting status.
     */
    private void loadEngine(long delay) {
        if (ending || web == null) return; int expected = ++webAttempt;
        main.postDelayed(() -> {
            if (ending || web == null || expected != webAttempt) return;
            if (!attachWeb()) {
                status("Откройте экран звонка для восстановления аудио");
                pendingStart = true; return;
            }
            engineLive = false;
            status(expected > 1 ? "Переподключаемся…" : "Соединяемся…");
            try {
                String start = Api.base(this) + "/console/call.html?mode=call&call="
                        + Uri.encode(call) + "&v=0.20.14&r=" + expected;
                web.loadDataWithBaseURL(start, engineHtml(), "text/html", "UTF-8", start);
            } catch (Exception error) {
                handleWebFailure("Не удалось запустить аудиодвижок…");
            }
        }, delay);
    }
    /**
     * The fourth failure ends the call as failed. Earlier ones switch to cache-else-network and
     * retry after min(6500, 1200 × max(1, webAttempt)) ms: attempt 1 waits 1200, attempt 3 waits
     * 3600, and attempt 6 would be 7200 but is capped at 6500.
     */
    private void handleWebFailure(String message) {
        if (ending) return;
        if (++startFailures > 3) {
            CommsLog.event(this, "call.media.start.failed"); CallCoordinator.get(this).end(call, "failed"); return; }
        status(message); if (web != null) web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        loadEngine(Math.min(6500, 1200L * Math.max(1, webAttempt)));
    }
    /**
     * Re-arming cancels the previous timer. 20 s after a verified page load, the call ends as
     * failed unless the joined event set engineLive or a newer attempt has started.
     */
    private void armWebWatchdog() {
        if (webWatchdog != null) main.removeCallbacks(webWatchdog);
        int expected = webAttempt;
        webWatchdog = () -> {
            if (ending || web == null || expected != webAttempt || engineLive) return;
            CommsLog.event(this, "call.media.start.timeout");
            Toast.makeText(this, "Не удалось запустить микрофон. Повторите звонок.", Toast.LENGTH_LONG).show();
            CallCoordinator.get(this).end(call, "failed");
        };
        main.postDelayed(webWatchdog, 20000);
    }
    /**
     * Fills in the scheme default when the URL has no explicit port: 443 for https, 80 otherwise.
     */
    private int port(Uri value) {
        if (value.getPort() != -1) return value.getPort();
        return "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80;
    }
    /**
     * Same origin here means https, the base host ignoring case, and equal ports after defaults,
     * so a base without a port matches a URL with explicit port 443. Any parse error counts as not
     * same.
     */
    private boolean same(Uri value) {
        try {
            Uri base = Uri.parse(Api.base(this));
            return value != null && "https".equalsIgnoreCase(value.getScheme())
                    && base.getHost() != null && base.getHost().equalsIgnoreCase(value.getHost())
                    && port(base) == port(value);
        } catch (Exception error) { return false; }
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * ending is set first so posted tasks and late bridge events return early; removing all
     * handler callbacks also cancels the watchdog and pending retries. Conversation audio mode is
     * switched off only when no conference session is running.
     */
    @Override public void onDestroy() {
        ending = true; cameraPermitted = false; CommsAudio.get(this).videoMode(false); progressTones.close(); main.removeCallbacksAndMessages(null);
        if (web != null) { WebView closing = web; web = null; WebRecovery.releaseCall(closing); }
        if (wake != null && wake.isHeld()) wake.release();
        CommsAudio.get(this).remove(audioPolicy);
        if (ConferenceSessionService.current() == null)
            CommsAudio.get(this).conversation(false);
        if (instance == this) instance = null;
        stopForeground(true); CommsLog.event(this, "call.engine.stop"); super.onDestroy();
    }
}
