/*
 * Runs the radio screen for either an alarm channel or a shared room, given through the intent
 * extras "alarm" or "room". The screen first makes sure the microphone permission is granted. For
 * an incoming room invite, it confirms acceptance with the server before going further. If
 * floating-window permission is granted, it starts RadioOverlayService in the foreground and
 * builds a PTT screen whose buttons send action intents to that service. Otherwise it shows a
 * setup page offering the permission or an in-app start. While in service mode, a half-second loop
 * on the main thread mirrors status text, audio level and overlay visibility from shared
 * preferences and the service.
 */
package ru.selvilor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Экран рации: запускает фоновую службу эфира и показывает PTT-кнопку.
 * Без разрешения на показ поверх других приложений сначала предлагает его выдать.
 */
public class RadioActivity extends MayakActivity {
    /**
     * Request code for the microphone permission prompt; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int MIC_REQUEST = 901;
    private WebView web;
    /**
     * Main-looper handler shared by the refresh loop and the callbacks from the accept thread;
     * onDestroy clears everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both are normalized to "" in onCreate, so later code can call isEmpty() and concatenate them
     * without null checks.
     */
    private String alarm = "", room = "";
    private boolean general = false, incoming = false, embedded = false,
            waitingOverlay = false, serviceMode = false, hands = false;
    private TextView status, overlayControl;
    private PttOrbView ptt;
    /**
     * Rounds to the nearest pixel, e.g. 54 dp at density 2.75 gives 148.5 + 0.5 = 149.0, cast to
     * 149 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable bg(int c, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(radius)); return d;
    }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(null, Typeface.BOLD); return t;
    }

    @Override
    public void onCreate(Bundle s) {
        Design.prepare(this);
        super.onCreate(s);
        Design.window(this);
        getWindow().setStatusBarColor(Design.PAGE);
        getWindow().setNavigationBarColor(Design.PAGE);
        // A non-empty room selects shared-room mode and takes precedence over alarm in channel().
        // With neither extra present, the activity closes at once.
        alarm = getIntent().getStringExtra("alarm");
        room  = getIntent().getStringExtra("room");
        if (alarm == null) alarm = "";
        if (room == null) room = "";
        general = !room.isEmpty();
        // The incoming flag only counts in room mode, so an alarm launch never triggers the server
        // accept call.
        incoming = general && getIntent().getBooleanExtra("incoming_room", false);
        if (alarm.isEmpty() && !general) { finish(); return; }
        // Returns without building any UI; the flow resumes in onRequestPermissionsResult, which
        // calls beginRadio once the grant arrives.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_REQUEST); return;
        }
        beginRadio();
    }
    /**
     * Picks the mode directly, or first accepts the room invite and then picks it.
     */
    private void beginRadio() {
        if (!incoming) { chooseMode(); return; }
        // Cleared before the request so that a second beginRadio call cannot send the accept
        // again.
        incoming = false;
        // The network call runs off the main thread, and both outcomes are posted back to it. On
        // success, chooseMode is skipped if the user already left; on any exception the error
        // message is toasted and the screen closes.
        new Thread(() -> {
            try { Api.call(RadioActivity.this, "POST", "/radio-rooms/" + room + "/accept", Api.obj()); main.post(() -> { if (!isFinishing()) chooseMode(); }); }
            catch (Exception e) { main.post(() -> { Toast.makeText(RadioActivity.this, e.getMessage(), Toast.LENGTH_LONG).show(); finish(); }); }
        }).start();
    }
    private void chooseMode() {
        if (RadioOverlayService.canOverlay(this)) startServiceMode(); else showOverlaySetup();
    }
    private TextView action(String label, int color, Runnable click) {
        TextView b = text(label, 16, Color.WHITE, true); b.setGravity(Gravity.CENTER);
        b.setBackground(bg(color, 18)); b.setPadding(dp(14), 0, dp(14), 0);
        b.setOnClickListener(v -> click.run()); return b;
    }

    /**
     * Icon-over-label tile used in the bottom row. Clicks are wired to the round icon only, not to
     * the caption beneath it.
     */
    private LinearLayout radioAction(String icon, String label, int color, Runnable click) {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER); RoundIconView iconView = new RoundIconView(this);
        iconView.configure(icon, color, label); iconView.setOnClickListener(v -> click.run());
        b.addView(iconView, new LinearLayout.LayoutParams(dp(54), dp(54)));
        TextView t = text(label, 11, Design.INK, true); t.setGravity(Gravity.CENTER);
        b.addView(t, new LinearLayout.LayoutParams(-1, dp(26))); return b;
    }
    /**
     * Resets both mode flags so that the refresh loop stops touching views that this layout
     * replaces.
     */
    private void showOverlaySetup() {
        serviceMode = false; embedded = false;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(28), dp(24), dp(24)); root.setBackgroundColor(Color.TRANSPARENT);
        root.addView(text("МАЯК · РАЦИЯ", 13, Design.BLUE, true));
        TextView h = text("Рация поверх\nдругих приложений", 32, Design.INK, true);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.setMargins(0, dp(10), 0, dp(10));
        root.addView(h, hp);
        root.addView(text("Разрешите плавающую кнопку один раз. После этого можно свернуть Маяк, открыть карты или другое приложение и продолжать слышать эфир.", 17, Design.MUTED, false));
        TextView grant = action("Разрешить плавающую PTT-кнопку", Design.BLUE, () -> {
            // Marks that the user went to system settings, so onResume re-checks the permission on
            // return and switches to service mode if it was granted. If it was not granted, this
            // page stays.
            waitingOverlay = true;
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, dp(62)); gp.setMargins(0, dp(28), 0, dp(10)); root.addView(grant, gp);
        root.addView(action("Пока работать только внутри Маяка", Design.BLUE, this::startEmbedded), new LinearLayout.LayoutParams(-1, dp(54)));
        TextView note = text("Без этого разрешения рация работает, пока открыт экран Маяка. С разрешением — в фоне и поверх других приложений.", 14, Design.MUTED, false);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2); np.setMargins(0, dp(18), 0, 0); root.addView(note, np);
        setContentView(Design.secondary(this, root, "Связь"));
    }
    /**
     * Channel key passed with every service command, e.g. room "42" gives "room:42", while an
     * alarm launch passes the alarm id as is.
     */
    private String channel() { return general ? "room:" + room : alarm; }
    private void startServiceMode() {
        embedded = false; serviceMode = true;
        Intent start = RadioOverlayService.command(this, "ru.mayak.RADIO_START", channel());
        // If the foreground service cannot be started, the screen falls back to the setup page
        // with the error, and no PTT controls are built.
        try { startForegroundService(start); } catch (Exception e) { Toast.makeText(this, "Не удалось включить фоновую рацию: " + e.getMessage(), Toast.LENGTH_LONG).show(); showOverlaySetup(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL); root.setPadding(dp(24), dp(26), dp(24), dp(22)); root.setBackgroundColor(Color.TRANSPARENT);
        root.addView(text("МАЯК · ЖИВОЙ ЭФИР", 12, Design.BLUE, true));
        TextView h = text(general ? "Общий эфир" : "Рация вызова", 25, Design.INK, true);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.setMargins(0, dp(6), 0, dp(3)); root.addView(h, hp);
        status = text("Подключаем эфир…", 14, Design.MUTED, false); status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.setMargins(0, 0, 0, dp(10)); root.addView(status, sp);
        ptt = new PttOrbView(this); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(190), dp(190)); pp.setMargins(0, dp(2), 0, dp(8)); root.addView(ptt, pp);
        // Every event is consumed so that the matching UP or CANCEL reaches this listener. CANCEL
        // is treated like UP, so a gesture taken away mid-press still ends transmission.
        ptt.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) { v.performHapticFeedback(HapticFeedbackConstants.CONFIRM); ptt.setTalking(true); send("ru.mayak.RADIO_DOWN"); return true; }
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) { send("ru.mayak.RADIO_UP"); ptt.setTalking(false); return true; }
            return true;
        });
        root.addView(text(RadioOverlayService.canOverlay(this) ? "Удерживайте круг PTT, чтобы говорить. Перетаскивайте за значок ⠿. Крестик скроет кнопку, но эфир продолжится; вернуть её можно здесь или в уведомлении." : "Рация продолжает работать в фоне; микрофоном можно управлять из уведомления.", 12, Design.MUTED, false));
        LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.HORIZONTAL); bottom.setGravity(Gravity.CENTER);
        bottom.addView(radioAction("route", "Свернуть экран", 0xFF168A4B, this::finish), new LinearLayout.LayoutParams(0, dp(88), 1));
        // The local hands flag and the orb flip only when send reports that the command was handed
        // to the service. A refused or failed send leaves them unchanged.
        bottom.addView(radioAction("mic", "Микрофон", Design.BLUE, () -> { if (send("ru.mayak.RADIO_HANDS")) { hands = !hands; ptt.setHands(hands); } }), new LinearLayout.LayoutParams(0, dp(88), 1));
        bottom.addView(radioAction("access", "Завершить эфир", Design.MUTED, () -> { send("ru.mayak.RADIO_STOP"); finish(); }), new LinearLayout.LayoutParams(0, dp(88), 1));
        root.addView(bottom);
        if (RadioOverlayService.canOverlay(this)) {
            // The label is set from the stored flag here and kept in step by refresh every 500 ms.
            // The click handler re-reads the flag at click time, so it sends the opposite of the
            // current state rather than trusting the label.
            overlayControl = action(Api.prefs(this).getBoolean("radio_overlay_hidden", false) ? "Показать плавающую PTT" : "Скрыть плавающую PTT", Design.BLUE, () -> {
                boolean hidden = Api.prefs(this).getBoolean("radio_overlay_hidden", false);
                send(hidden ? "ru.mayak.RADIO_SHOW_OVERLAY" : "ru.mayak.RADIO_HIDE_OVERLAY");
            });
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-1, dp(46)); op.setMargins(0, dp(4), 0, 0); root.addView(overlayControl, op);
        }
        if (!RadioOverlayService.canOverlay(this)) {
            // If the system settings screen cannot be opened, the app's own settings screen is
            // opened instead.
            TextView grant = action("Разрешить плавающую PTT", Design.BLUE, () -> { waitingOverlay = true; try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); } catch (Exception e) { startActivity(new Intent(this, SettingsActivity.class)); } });
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, dp(48)); gp.setMargins(0, dp(8), 0, 0); root.addView(grant, gp);
            root.addView(action("Настроить батарею и автозапуск", Design.BLUE, () -> startActivity(new Intent(this, SettingsActivity.class))), new LinearLayout.LayoutParams(-1, dp(48)));
        }
        setContentView(Design.secondary(this, root, "Связь"));
        // Removing before posting keeps a single refresh loop alive when this method runs again,
        // for example after returning from settings.
        main.removeCallbacks(refresh); main.post(refresh);
    }
    /**
     * Stops on its own once serviceMode is false or no status view exists; otherwise it re-posts
     * itself every 500 ms until onPause removes it.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() {
        if (!serviceMode || status == null) return;
        status.setText(Api.prefs(RadioActivity.this).getString("radio_status", "Подключаем эфир…"));
        if (ptt != null) ptt.setLevel(RadioOverlayService.audioLevel());
        if (overlayControl != null) overlayControl.setText(Api.prefs(RadioActivity.this).getBoolean("radio_overlay_hidden", false) ? "Показать плавающую PTT" : "Скрыть плавающую PTT");
        main.postDelayed(this, 500);
    }};

    /**
     * Only the two commands that start transmitting (DOWN and HANDS) are refused while CommsAudio
     * reports blocked. UP, STOP and the overlay commands always go to the service. It returns true
     * only when startService did not throw.
     */
    private boolean send(String action) {
        if (("ru.mayak.RADIO_DOWN".equals(action) || "ru.mayak.RADIO_HANDS".equals(action))
                && CommsAudio.get(this).blocked()) { Toast.makeText(this, "Передача недоступна во время звонка", Toast.LENGTH_SHORT).show(); return false; }
        try { startService(RadioOverlayService.command(this, action, channel())); return true; } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show(); return false; }
    }
    private void startEmbedded() { startServiceMode(); }

    private int port(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
    private boolean sameServer(Uri uri) {
        try {
            Uri server = Uri.parse(Api.base(this));
            return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(uri.getHost())
                && port(server) == port(uri); } catch (Exception e) { return false; }
    }
    /**
     * When the user returns from the overlay settings screen, a newly granted permission switches
     * to service mode. Polling restarts only in service mode, since onPause removed it.
     */
    @Override public void onResume() { super.onResume(); if (waitingOverlay) { waitingOverlay = false; if (RadioOverlayService.canOverlay(this)) startServiceMode(); } if (serviceMode) { main.removeCallbacks(refresh); main.post(refresh); } }
    @Override public void onPause() { main.removeCallbacks(refresh); if (embedded && web != null) web.evaluateJavascript("if(typeof leave==='function')leave()", null); super.onPause(); }
    @Override public void onDestroy() { main.removeCallbacksAndMessages(null); if (embedded && web != null) { web.loadUrl("about:blank"); web.destroy(); web = null; } super.onDestroy(); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != MIC_REQUEST) return;
        // Only the first result is checked, because only RECORD_AUDIO is requested. An empty
        // result array, such as from an interrupted prompt, counts as a denial and closes the
        // screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { beginRadio(); return; }
        Toast.makeText(this, "Без микрофона рация не работает", Toast.LENGTH_LONG).show(); finish();
    }
}
