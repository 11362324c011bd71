/*
 * Runs a foreground service that keeps a nearly invisible WebView on the server's radio page and,
 * when overlay permission allows, a floating window holding a push-to-talk orb, a drag handle and
 * a hide cross. Intents built by command() drive everything through onStartCommand, which picks
 * the channel from the "alarm" extra, switches between transmit and listen-only mode, creates the
 * engine when none exists and forwards PTT and hands-free presses to the page as JavaScript posted
 * on the main thread. The page reports back through the Bridge object with status labels, receive
 * levels and join, floor and leave events. Service state is mirrored into shared preferences under
 * keys such as radio_active, radio_status and radio_overlay_hidden. CommsAudio observation blocks
 * transmitting while audio is blocked, and a renderer crash rebuilds the engine in listen-only
 * mode.
 */
package ru.selvilor.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class RadioOverlayService extends Service {
    public static final String START = "ru.mayak.RADIO_START";
    public static final String DOWN = "ru.mayak.RADIO_DOWN";
    public static final String UP = "ru.mayak.RADIO_UP";
    public static final String HANDS = "ru.mayak.RADIO_HANDS";
    public static final String STOP = "ru.mayak.RADIO_STOP";
    public static final String LISTEN = "ru.mayak.RADIO_LISTEN";
    public static final String HIDE_OVERLAY = "ru.mayak.RADIO_HIDE_OVERLAY";
    public static final String SHOW_OVERLAY = "ru.mayak.RADIO_SHOW_OVERLAY";
    /**
     * Static and volatile so audioLevel() can be read from any thread without a service instance;
     * the bridge writes it clamped to 0..100.
     */
    private static volatile int receiveLevel;

    /**
     * Bridge methods run off the main thread, so every WebView call and every orb update is posted
     * through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private WindowManager wm;
    private WindowManager.LayoutParams wp;
    private FrameLayout root;
    /**
     * Non-null only while an overlay window exists; every use checks for null because the overlay
     * may be hidden, failed or never attached.
     */
    private PttOrbView talk;
    /**
     * Channel key for the page; a "room:" prefix marks a general room, and an empty value makes
     * onStartCommand stop the service.
     */
    private String alarm = "";
    /**
     * Set by stopRadio, onDestroy or the page's "left" event; once set, renderer recovery and a
     * second stop request do nothing.
     */
    private boolean stopping = false;
    /**
     * Local mirror of the page's hands-free toggle, flipped only in toggleHands and cleared on
     * audio block, renderer crash or engine reset.
     */
    private boolean hands = false;
    private boolean overlayAttached = false;
    /**
     * In listen-only mode press and toggleHands do nothing, microphone requests from the page are
     * denied, no overlay is attached and the foreground type is media playback.
     */
    private boolean listenOnly = false;
    /**
     * Counts renderer crashes over the service's lifetime and is never reset, so the third crash
     * stops the service.
     */
    private int rendererFailures = 0;
    /**
     * True only after onPageFinished has matched the radio page; volatile because the bridge reads
     * it on the WebView's JavaScript thread.
     */
    private volatile boolean securePage = false;

    public static int audioLevel() { return receiveLevel; }

    /**
     * Registered with CommsAudio in onCreate and removed in onDestroy; when audio becomes blocked
     * it drops hands-free and resets the orb, and in every case it lets the page re-run its own
     * policy hook if defined.
     */
    private final Runnable audioPolicy = () -> {
        if (CommsAudio.get(this).blocked()) {
            hands = false;
            idleButton();
        }
        eval("window.mayakRadioPolicy&&window.mayakRadioPolicy()");
    };

    /**
     * Reads the whole asset on each call; its text is prepended to the script injected on page
     * load, and a missing asset throws out of onPageFinished.
     */
    private String policy() {
        try (InputStream in = getAssets().open("radio-policy.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("Radio policy missing", e);
        }
    }

    public static boolean canOverlay(Context c) {
        return Settings.canDrawOverlays(c);
    }

    /**
     * The extra is left out when alarm is null, and onStartCommand treats a missing extra as "keep
     * the current channel".
     */
    public static Intent command(Context c, String action, String alarm) {
        Intent i = new Intent(c, RadioOverlayService.class).setAction(action);
        if (alarm != null) i.putExtra("alarm", alarm);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel ch = new NotificationChannel("radio", "Рация Маяка", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        CommsAudio.get(this).radio(true);
        CommsAudio.get(this).observe(audioPolicy);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is a sticky restart and counts as START with no channel, so it keeps the
        // channel held in memory; a fresh instance has an empty channel and stops at the check
        // below.
        String action = intent == null ? START : intent.getAction();
        String requested = intent == null ? null : intent.getStringExtra("alarm");
        final boolean startListen = LISTEN.equals(action);
        // STOP is handled before any channel logic, so it works whatever extra it carries.
        if (STOP.equals(action)) { stopRadio(); return START_NOT_STICKY; }
        if (HIDE_OVERLAY.equals(action)) {
            hideOverlay();
            startRadioForeground();
            return START_STICKY;
        }
        if (SHOW_OVERLAY.equals(action)) {
            Api.prefs(this).edit()
                .putBoolean("radio_overlay_hidden", false)
                .apply();
            if (canOverlay(this) && !listenOnly) attachOverlay();
            startRadioForeground();
            return START_STICKY;
        }
        // LISTEN while a transmitting engine exists is ignored, so a listen request never
        // downgrades an active transmit session.
        if (startListen && web != null && !listenOnly) return START_STICKY;
        // A different channel with a live engine tears down engine and overlay first; web is then
        // null, so the block below builds a fresh engine for the new channel.
        if (requested != null && !requested.isEmpty() && !requested.equals(alarm) && web != null) {
            resetEngine();
            alarm = requested;
        } else if (requested != null && !requested.isEmpty()) {
            alarm = requested;
        }
        if (alarm.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        if (startListen) listenOnly = true;
        // START during listen-only upgrades to transmit; the reset forces the page to reload
        // without listen=1 and with microphone access allowed.
        if (START.equals(action) && listenOnly) { listenOnly = false; resetEngine(); }
        // The microphone check applies only to transmit mode, so LISTEN still runs without
        // RECORD_AUDIO.
        if (!listenOnly && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (web == null) {
            // An explicit start restores a quick button the user hid earlier.
            if (START.equals(action)) {
                Api.prefs(this).edit().putBoolean("radio_overlay_hidden", false).apply();
            }
            // Promote to the foreground before the WebView engine is created.
            startRadioForeground();
            Api.prefs(this).edit()
                .putBoolean("radio_active", true)
                .putBoolean("radio_ready", false)
                .putBoolean("radio_listen_only", listenOnly)
                .putString("radio_alarm", alarm)
                .putString("radio_status", listenOnly ? "Рация на приёме · подключаем эфир" : "Восстанавливаем эфир…")
                .apply();
            createEngine();
            // Listen-only sessions never get the floating button, and a user-hidden button stays
            // hidden unless the START branch above cleared the flag.
            if (!listenOnly && !overlayHidden() && canOverlay(this)) attachOverlay();
        } else if (START.equals(action) && canOverlay(this)) {
            Api.prefs(this).edit().putBoolean("radio_overlay_hidden", false).apply();
            if (!overlayAttached) attachOverlay();
        }

        // Button commands return here, so they leave the status label and notification text below
        // untouched; toggleHands refreshes the notification itself.
        if (DOWN.equals(action)) { press(true); return START_STICKY; }
        if (UP.equals(action)) { press(false); return START_STICKY; }
        if (HANDS.equals(action)) { toggleHands(); return START_STICKY; }

        // Refreshed on every other path because mode, channel or overlay state may have changed
        // the notification's text and actions.
        startRadioForeground();
        Api.prefs(this).edit()
            .putBoolean("radio_active", true)
            .putBoolean("radio_listen_only", listenOnly)
            .putString("radio_alarm", alarm)
            .putString("radio_status", listenOnly ? "Рация на приёме" : "Подключаем эфир…")
            .apply();
        return START_STICKY;
    }

    /**
     * "room:" is five characters, so channelId strips it: "room:ops" gives "ops" sent as room=,
     * while "123" is sent unchanged as alarm=.
     */
    private boolean general() { return alarm.startsWith("room:"); }
    private boolean overlayHidden() {
        return Api.prefs(this).getBoolean("radio_overlay_hidden", false);
    }
    private String channelId() { return general() ? alarm.substring(5) : alarm; }

    /**
     * The channel is URI-encoded, and listen=1 is appended only in listen-only mode, which the
     * page reads to join without a microphone.
     */
    private String webUrl() {
        return Api.base(this) + "/console/radio.html?"
            + (general() ? "room=" : "alarm=") + Uri.encode(channelId())
            + (listenOnly ? "&listen=1" : "")
            + "&v=0.20.7";
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void createEngine() {
        securePage = false;
        web = new WebView(this);
        web.setBackgroundColor(0);
        web.setAlpha(0.01f);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Lets the page start received audio without a tap, since it plays in the background.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        web.addJavascriptInterface(new Bridge(), "MayakNative");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Decided on the main thread: audio capture is granted only in transmit mode, for
                // an origin on the configured server and with RECORD_AUDIO held; only the first
                // audio-capture resource is granted, and any request without one is denied.
                main.post(() -> {
                    boolean ok = !listenOnly
                        && sameServer(request.getOrigin())
                        && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    if (ok) for (String r : request.getResources())
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                            request.grant(new String[] { r }); return;
                        }
                    request.deny();
                });
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                securePage = false;
            }

            // After a renderer crash the dead WebView is dropped. Up to two
            // times the engine is recreated in listen-only mode; otherwise the
            // service stops.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The field is cleared only if it still points at the crashed view, so a newer
                // engine is never dropped.
                if (web == view) web = null;
                WebRecovery.dispose(view);
                hands = false;
                idleButton();
                CommsLog.event(RadioOverlayService.this, "radio.renderer.gone");
                // Example: the first and second crash recover in listen-only mode; on the third,
                // ++rendererFailures yields 3 > 2 and the service stops.
                if (stopping || ++rendererFailures > 2) { stopSelf(); return true; }
                listenOnly = true;
                setState("Восстанавливаем приём рации…");
                // Recreation waits 1600 ms and rechecks stopping, because a stop may arrive during
                // the wait.
                main.postDelayed(() -> {
                    if (stopping) return;
                    createEngine();
                    // Index 0 keeps the new engine beneath the orb, handle and cross in the
                    // overlay's stacking order.
                    if (overlayAttached && root != null)
                        root.addView(web, 0, new FrameLayout.LayoutParams(1, 1));
                    startRadioForeground();
                }, 1600L);
                return true;
            }

            // Returning true cancels navigation, so the engine only leaves the page for https URLs
            // on the configured host and port.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !sameServer(request.getUrl());
            }

            @Override public void onPageFinished(WebView view, String url) {
                Uri u = Uri.parse(url);
                // onPageFinished also fires for about:blank and other pages, so the policy script
                // and token are injected only into the radio page under the server's base path.
                String basePath = Uri.parse(Api.base(RadioOverlayService.this)).getPath();
                if (sameServer(u) && ((basePath == null ? "" : basePath) + "/console/radio.html").equals(u.getPath())) {
                    securePage = true;
                    String token = Api.prefs(RadioOverlayService.this).getString("token", "");
                    // Token and channel are passed through JSONObject.quote so they enter the
                    // script as string literals; after 250 ms a listen-only page calls
                    // joinListenOnly if defined, otherwise the visible join button is clicked.
                    view.evaluateJavascript(policy() + ";window.connect("
                        + JSONObject.quote(token) + "," + JSONObject.quote(channelId()) + ");"
                        + "setTimeout(function(){" +
                        (listenOnly
                            ? "if(window.joinListenOnly)window.joinListenOnly();"
                            : "var b=document.getElementById('join');if(b&&!b.hidden)b.click();") +
                        "},250);", null);
                }
            }
        });
        web.loadUrl(webUrl());
    }

    /**
     * Asks the page to leave, blanks and destroys the view, then removes the overlay; each step
     * swallows exceptions so teardown always completes, and the hidden flag is left as it was.
     */
    private void resetEngine() {
        try {
            if (web != null) {
                web.evaluateJavascript("if(typeof leave==='function')leave()", null);
                web.loadUrl("about:blank");
                web.destroy();
            }
        } catch (Exception ignored) {}
        web = null;
        try { if (overlayAttached && root != null && wm != null) wm.removeView(root); }
        catch (Exception ignored) {}
        overlayAttached = false; root = null; talk = null; hands = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachOverlay() {
        // Returns early when already attached, when overlay permission is missing or when the user
        // hid the button.
        if (overlayAttached || !canOverlay(this) || overlayHidden()) return;
        try {
            wm = getSystemService(WindowManager.class);
            root = new FrameLayout(this);
            // The WebView is kept as a single tiny child of the overlay window.
            if (web != null) {
                // A WebView left in a previously hidden overlay must leave that parent first.
                if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
                FrameLayout.LayoutParams engineLp = new FrameLayout.LayoutParams(dp(1), dp(1));
                engineLp.leftMargin = 0; engineLp.topMargin = 0;
                root.addView(web, engineLp);
            }
            talk = new PttOrbView(this);
            if (Build.VERSION.SDK_INT >= 21) talk.setElevation(dp(10));
            FrameLayout.LayoutParams talkLp = new FrameLayout.LayoutParams(
                dp(84), dp(84), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            talkLp.bottomMargin = dp(1);
            root.addView(talk, talkLp);

            TextView grip = label("⠿", 17, 0xFFFFFFFF, true);
            grip.setBackground(round(0xFF155C37, 12));
            if (Build.VERSION.SDK_INT >= 21) grip.setElevation(dp(12));
            grip.setContentDescription("Перетащить плавающую кнопку рации");
            FrameLayout.LayoutParams gripLp = new FrameLayout.LayoutParams(dp(32), dp(28), Gravity.LEFT | Gravity.TOP);
            gripLp.leftMargin = dp(4); gripLp.topMargin = dp(1);
            root.addView(grip, gripLp);

            // The cross hides only the overlay window; the radio keeps running.
            TextView close = label("×", 22, 0xFFFFFFFF, true);
            close.setBackground(round(0xFF783B42, 15));
            if (Build.VERSION.SDK_INT >= 21) close.setElevation(dp(12));
            close.setContentDescription("Скрыть плавающую кнопку. Рация продолжит работать.");
            FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                dp(30), dp(30), Gravity.RIGHT | Gravity.TOP);
            closeLp.rightMargin = dp(2); closeLp.topMargin = dp(1);
            root.addView(close, closeLp);
            close.setOnClickListener(v -> {
                if (Build.VERSION.SDK_INT >= 21)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                hideOverlay();
                startRadioForeground();
            });

            int size = dp(112);
            // Not focusable, so keys and focus stay with the app underneath; FLAG_LAYOUT_IN_SCREEN
            // places the position in full-screen coordinates.
            wp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            wp.gravity = Gravity.START | Gravity.TOP;
            // The saved position may come from another orientation or screen size, so it is
            // clamped before the window is added.
            wp.x = Api.prefs(this).getInt("radio_overlay_x", dp(12));
            wp.y = Api.prefs(this).getInt("radio_overlay_y", dp(150));
            clampOverlayPosition();
            wm.addView(root, wp);
            overlayAttached = true;
            // Wired after the window is added, because the drag listener reads wp and updates root
            // through wm.
            wireTalk(grip);
        } catch (Exception e) {
            // On any failure the overlay fields are cleared and the status label points the user
            // to the notification controls.
            overlayAttached = false; root = null; talk = null;
            setState("Плавающая кнопка недоступна · используйте уведомление");
        }
    }

    private int port(Uri u) {
        if (u.getPort() != -1) return u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /**
     * The other URI must be https whatever the base scheme is; hosts compare case-insensitively
     * and ports after defaulting, and any parse failure returns false.
     */
    private boolean sameServer(Uri other) {
        try {
            Uri base = Uri.parse(Api.base(this));
            return other != null && "https".equalsIgnoreCase(other.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(other.getHost())
                && port(base) == port(other);
        } catch (Exception e) { return false; }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void wireTalk(View dragHandle) {
        // The PTT button only transmits; the separate handle drags the window.
        talk.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT >= 21) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                talk.setTalking(true); press(true); return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                press(false); idleButton(); return true;
            }
            return true;
        });
        // One-element arrays hold the drag start because lambdas can only capture effectively
        // final locals.
        final float[] start = new float[2];
        final int[] pos = new int[2];
        dragHandle.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                start[0] = event.getRawX(); start[1] = event.getRawY();
                pos[0] = wp.x; pos[1] = wp.y; return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Example: a press at raw (100, 200) with the window at (12, 150), moved to (130,
                // 180), puts the window at (42, 130) before clamping.
                wp.x = pos[0] + (int) (event.getRawX() - start[0]);
                wp.y = pos[1] + (int) (event.getRawY() - start[1]);
                clampOverlayPosition();
                try { wm.updateViewLayout(root, wp); } catch (Exception ignored) {}
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // The position is saved only when the drag ends, not on every move.
                Api.prefs(this).edit().putInt("radio_overlay_x", wp.x).putInt("radio_overlay_y", wp.y).apply();
                return true;
            }
            return true;
        });
    }

    /**
     * Keeps x in [0, width − window] and y in [24dp, height − window − 24dp]; for example, a 336
     * px window on a 1080 px wide screen has x at most 744.
     */
    private void clampOverlayPosition() {
        if (wm == null || wp == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            wp.x = Math.max(0, Math.min(wp.x, bounds.width() - wp.width));
            wp.y = Math.max(dp(24), Math.min(wp.y, bounds.height() - wp.height - dp(24)));
        } else {
            DisplayMetrics m = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(m);
            wp.x = Math.max(0, Math.min(wp.x, m.widthPixels - wp.width));
            wp.y = Math.max(dp(24), Math.min(wp.y, m.heightPixels - wp.height - dp(24)));
        }
    }

    /**
     * The hidden flag persists across restarts; attachOverlay refuses to attach until SHOW_OVERLAY
     * or an explicit START clears it, and the notification then offers the show action.
     */
    private void hideOverlay() {
        if (!overlayAttached) return;
        try {
            if (root != null && wm != null) wm.removeView(root);
        } catch (Exception ignored) {}
        overlayAttached = false;
        root = null;
        talk = null;
        Api.prefs(this).edit()
            .putBoolean("radio_overlay_hidden", true)
            .apply();
    }

    /**
     * Syncs the orb with the hands-free state and clears its talking and busy marks.
     */
    private void idleButton() { if (talk == null) return; talk.setHands(hands); talk.setTalking(false); talk.setBusy(false); }

    /**
     * Rounds to the nearest pixel: density 2.75 times 84 is 231, plus 0.5 truncates to 231.
     */
    private int dp(int v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }
    private GradientDrawable round(int color, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }
    private TextView label(String text, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); if (bold) t.setTypeface(null, Typeface.BOLD); return t; }

    /**
     * A blocked press-down only updates status and the orb, while a release is always forwarded so
     * the page never stays transmitting; both calls are guarded by typeof checks in case the page
     * lacks the functions.
     */
    private void press(boolean down) {
        if (listenOnly) return;
        if (down && CommsAudio.get(this).blocked()) {
            setState("Передача недоступна во время звонка");
            idleButton(); return;
        }
        eval("if(typeof " + (down ? "pttDown" : "pttUp") + "==='function')" + (down ? "pttDown()" : "pttUp()"));
    }

    /**
     * Flips the mirror and clicks the page's handsfree button, so both stay in step only if every
     * toggle goes through here.
     */
    private void toggleHands() {
        if (listenOnly || CommsAudio.get(this).blocked()) return;
        hands = !hands;
        eval("var b=document.getElementById('handsfree');if(b)b.click()");
        if (talk != null) talk.setHands(hands);
        setState(hands ? "Микрофон открыт постоянно" : "Микрофон выключен · PTT готов");
        startRadioForeground();
    }

    private void eval(String js) {
        // The null check runs when the post executes, because the engine may be destroyed between
        // queuing and running.
        main.post(() -> { if (web != null) try { web.evaluateJavascript(js, null); } catch (Exception ignored) {} });
    }

    private void setState(String label) {
        // An unchanged label causes no preference write, so repeated labels from the page are
        // cheap.
        if (label.equals(Api.prefs(this).getString("radio_status", ""))) return;
        Api.prefs(this).edit().putString("radio_status", label).apply();
    }

    private void startRadioForeground() {
        // The notification is rebuilt on every call under id 17, replacing the previous one;
        // request codes 41 to 44 keep the four PendingIntents separate, and FLAG_UPDATE_CURRENT
        // refreshes their extras.
        Intent open = new Intent(this, RadioActivity.class);
        open.putExtra(general() ? "room" : "alarm", channelId());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 41, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "radio")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(listenOnly ? "Маяк · рация на приёме"
                : general() ? "Маяк · общий эфир" : "Рация Маяка · эфир вызова")
            .setContentText(listenOnly
                ? "Служебный эфир воспроизводится автоматически · нажмите, чтобы ответить"
                : overlayAttached
                ? "Удерживайте PTT, чтобы говорить · ⋮ перемещает кнопку"
                : overlayHidden()
                ? "Кнопка скрыта · эфир продолжает работать"
                : "Фоновая рация · открыть управление")
            .setContentIntent(contentIntent)
            .setOngoing(true).setCategory(Notification.CATEGORY_SERVICE);
        // The hands-free action exists only in transmit mode.
        if (!listenOnly) {
            PendingIntent handsIntent = PendingIntent.getService(this, 42, command(this, HANDS, alarm), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String handsText = hands ? "Выключить микрофон" : "Микрофон";
            b.addAction(new Notification.Action.Builder(null, handsText, handsIntent).build());
        }
        // The same slot toggles between show and hide according to the saved hidden flag.
        PendingIntent overlayIntent = PendingIntent.getService(this, 44,
            command(this, overlayHidden() ? SHOW_OVERLAY : HIDE_OVERLAY, alarm),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new Notification.Action.Builder(null,
            overlayHidden() ? "Показать PTT" : "Скрыть PTT", overlayIntent).build());
        PendingIntent stopIntent = PendingIntent.getService(this, 43, command(this, STOP, alarm), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new Notification.Action.Builder(null, "Завершить рацию", stopIntent).build());
        Notification notification = b.build();
        if (Build.VERSION.SDK_INT >= 29) {
            // Data sync plus media playback while only listening, or microphone while transmitting.
            int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                | (listenOnly ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            startForeground(17, notification, type);
        } else {
            startForeground(17, notification);
        }
    }

    private void stopRadio() {
        // Repeated stop requests are ignored; the page gets 350 ms to run leave before stopSelf.
        if (stopping) return;
        stopping = true;
        setState("Выходим из эфира…");
        eval("if(typeof leave==='function')leave()");
        main.postDelayed(this::stopSelf, 350);
    }

    @Override public void onDestroy() {
        // Setting stopping first makes any queued renderer recovery return without building a new
        // engine.
        stopping = true;
        try { if (web != null) { web.evaluateJavascript("if(typeof leave==='function')leave()", null); web.loadUrl("about:blank"); web.destroy(); } } catch (Exception ignored) {}
        try { if (overlayAttached && root != null && wm != null) wm.removeView(root); } catch (Exception ignored) {}
        overlayAttached = false;
        CommsAudio.get(this).remove(audioPolicy); CommsAudio.get(this).radio(false);
        // Clears the session keys and writes the final status label for readers of these
        // preferences.
        Api.prefs(this).edit().putBoolean("radio_active", false).putBoolean("radio_ready", false).putBoolean("radio_listen_only", false).remove("radio_alarm").remove("radio_listen_room").putString("radio_status", "Рация выключена").apply();
        // Drops every pending post, including delayed stops, engine recreation and queued scripts.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Exposed to page script; the encryption calls work only while securePage is set, and
     * otherwise return a failure JSON string without calling NativeWebSecure.
     */
    public final class Bridge {
        @JavascriptInterface public String secureEnsure() {
            return securePage ? NativeWebSecure.ensure(RadioOverlayService.this)
                : "{\"ok\":false,\"error\":\"Страница рации не проверена\"}";
        }
        @JavascriptInterface public String secureEncrypt(String key, String sender, String plain) {
            return securePage ? NativeWebSecure.encrypt(RadioOverlayService.this, key, sender, plain) : "{\"ok\":false}";
        }
        @JavascriptInterface public String secureDecrypt(String key, String sender, String receiver, String envelope) {
            return securePage ? NativeWebSecure.decrypt(RadioOverlayService.this, key, sender, receiver, envelope) : "{\"ok\":false}";
        }
        @JavascriptInterface public boolean transmitBlocked() { return CommsAudio.get(RadioOverlayService.this).blocked(); }
        @JavascriptInterface public float receiveGain() { return CommsAudio.get(RadioOverlayService.this).radioGain(); }
        @JavascriptInterface public void status(String label) { if (label != null && !label.isEmpty()) setState(label); }
        /**
         * The stored value is clamped to 0..100, and the orb update is posted to the main thread.
         */
        @JavascriptInterface public void level(int value) { receiveLevel = Math.max(0, Math.min(100, value)); main.post(() -> { if (talk != null) talk.setLevel(value); }); }
        /**
         * "joined" marks the radio ready, "floor" maps busy or talk onto the orb and status, and
         * "left" stops the service after 150 ms unless a stop is already under way.
         */
        @JavascriptInterface public void event(String kind, String value) {
            main.post(() -> {
                if ("joined".equals(kind)) {
                    Api.prefs(RadioOverlayService.this).edit().putBoolean("radio_ready", true).apply();
                    setState(listenOnly ? "Рация на приёме · слушаем эфир" : "Эфир подключён · PTT готов");
                    if (talk != null) { talk.setBusy(false); talk.setTalking(false); }
                } else if ("floor".equals(kind)) {
                    if (talk != null) { talk.setBusy("busy".equals(value)); talk.setTalking("talk".equals(value)); }
                    setState("busy".equals(value) ? "Эфир занят" : "talk".equals(value) ? "Вы говорите" : "Эфир свободен");
                } else if ("left".equals(kind) && !stopping) {
                    stopping = true;
                    main.postDelayed(() -> stopSelf(), 150);
                }
            });
        }
    }
}
