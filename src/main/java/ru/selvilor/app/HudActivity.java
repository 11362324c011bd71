package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HudActivity extends MayakActivity {
    /**
     * Set in onCreate and cleared in onDestroy. It is volatile so hasLiveUi can read it from any
     * thread without a reference to the activity.
     */
    private static volatile boolean hudAlive;

    /**
     * True only between onCreate and onDestroy of an instance. It says nothing about whether the
     * page or the first state has loaded.
     */
    public static boolean hasLiveUi() {
        return hudAlive;
    }

    /**
     * The fields below are read and written on this handler's thread. Work on the io thread posts
     * its results back through it.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * There is a single worker thread, so the requests queued here run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private FrameLayout stage;
    private GriffinSplashView curtain;
    WebView web;
    boolean running;
    boolean pageReady;
    private boolean busy;
    JSONObject state, alarm;
    String alarmId = "";
    private String pendingPanel = "";
    /**
     * These flags gate startup. The curtain closes only after the data, the update check and the
     * first painted frame are all done (see finishPipeline).
     */
    private boolean curtainClosing, startupBusy, startupDataDone, startupUpdateDone, startupVisualDone,
            startupUpdateShowing, firstStateRendered, callStarting;
    private float startupProgress;
    private UpdateManager.UpdateInfo startupUpdate;
    private final int ink = Design.INK, muted = Design.MUTED, red = Design.RED;

    /**
     * Refreshes every 4 seconds while the activity is resumed. running is checked again after
     * loadState, so a pause during the call stops the rescheduling.
     */
    final Runnable poll = new Runnable() {
        @Override public void run() {
            if (running) loadState(false);
            if (running) main.postDelayed(this, 4000);
        }
    };

    @Override public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved);
        hudAlive = true;
        Design.window(this);
        String requested = getIntent().getStringExtra("alarm");
        alarmId = saved != null ? saved.getString("selected_alarm", "") : requested == null ? "" : requested;
        String panel = getIntent().getStringExtra("open_panel");
        if (panel != null) pendingPanel = panel;
        web = new WebView(this);
        web.setBackgroundColor(Design.PAGE);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new Bridge(), "MayakNative");
        web.setWebViewClient(new HudWebViewClient(this));
        // The curtain covers the page until the startup pipeline finishes; a tap retries a failed
        // start.
        curtain = new GriffinSplashView(this);
        curtain.setOnClickListener(this::reloadOnClick);
        stage = new FrameLayout(this);
        stage.addView(web, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(curtain, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout root = column();
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(Design.navigation(this, "Помощь"));
        setContentView(Design.brandFrame(this, root));
        web.loadUrl("https://appassets.androidplatform.net/assets/hud.html");
        startPipeline();
    }

    private void reloadOnClick(View view) {
        if (!busy) loadState(true);
    }

    /**
     * Progress only moves forward. After .68 is reached, a retry that reports .46 still shows .68.
     * Once the first state has rendered, the curtain is left alone.
     */
    private void startupStage(float progress, String label) {
        if (curtain == null || firstStateRendered) return;
        startupProgress = Math.max(startupProgress, progress);
        curtain.setTargetProgress(startupProgress);
        curtain.setStatus(label);
    }

    /**
     * Startup runs phone readiness, the secure channel, /state and /chats on the worker thread.
     * The update check and the first render follow on the main thread. The guard allows one run at
     * a time and none after the first render.
     */
    private void startPipeline() {
        if (startupBusy || firstStateRendered) return;
        startupBusy = true;
        startupDataDone = false;
        startupVisualDone = false;
        startupUpdateDone = false;
        startupStage(.08f, "Проверяем готовность телефона…");
        io.execute(() -> {
            try {
                PhoneReadiness.remember(this);
                main.post(() -> startupStage(.22f, "Подключаем защищённый канал…"));
                SecureTransport.ensureReady(this);
                E2eeManager.ensureReady(this);
                main.post(() -> startupStage(.46f, "Загружаем команду и вызовы…"));
                // The /state body is decrypted before use. The /chats response is handed to
                // StartupData as returned.
                JSONObject data = SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null));
                main.post(() -> startupStage(.68f, "Подготавливаем список диалогов…"));
                StartupData.put(this, data, Api.call(this, "GET", "/chats", null));
                main.post(() -> {
                    // The worker can finish after the activity is finishing. Without this check,
                    // state would be written into an activity that is going away.
                    if (isDestroyed() || isFinishing()) return;
                    startupBusy = false;
                    startupDataDone = true;
                    state = data;
                    // can_share is recomputed from the new roles every time state is replaced.
                    Api.prefs(this).edit().putBoolean("can_share", hasRole("responder")).apply();
                    PhoneReadiness.remember(this);
                    // Keeps the requested alarm if it is still listed. Otherwise it falls back to
                    // the first alarm that is not closed.
                    alarm = findAlarm(state, alarmId);
                    if (alarm != null) alarmId = alarm.optString("id");
                    startupStage(.80f, "Проверяем обновления…");
                    UpdateManager.checkStartup(this, (update, error) -> {
                        if (isDestroyed() || isFinishing()) return;
                        startupUpdateDone = true;
                        // Only an available update is kept. A failed check is recorded as a
                        // message in prefs and does not block startup.
                        startupUpdate = update != null && update.available ? update : null;
                        Api.prefs(this).edit()
                                .putString("startup_update_error", error == null ? "" : "Не удалось проверить обновление")
                                .apply();
                        startupStage(.94f, "Готовим главный экран…");
                        // If the page has not loaded yet, onPageFinished in HudWebViewClient
                        // renders this state later.
                        if (pageReady) {
                            try { applyState(payload(state, alarm)); }
                            catch (Exception failed) {
                                // Clearing startupDataDone lets a later forced loadState, from the
                                // curtain tap, start the pipeline again.
                                startupDataDone = false;
                                startupStage(startupProgress, "Не удалось подготовить экран · нажмите для повтора");
                            }
                        }
                        finishPipeline();
                    });
                });
            } catch (Exception e) {
                main.post(() -> {
                    startupBusy = false;
                    startupDataDone = false;
                    startupStage(startupProgress, "Нет связи · нажмите для повтора");
                });
            }
        });
    }

    /**
     * Called from several completion points: the update callback, the visual-state callback,
     * "Позже" on the update dialog and onResume. It proceeds only when the last of them arrives.
     * curtainClosing makes the close happen once.
     */
    private void finishPipeline() {
        if (!startupDataDone || !startupUpdateDone || !startupVisualDone || curtainClosing || startupUpdateShowing || curtain == null || isDestroyed()) return;
        // A pending update is shown before the curtain closes. The field is cleared first, so
        // coming back here after "Позже" goes straight to closing.
        if (startupUpdate != null) {
            UpdateManager.UpdateInfo update = startupUpdate;
            startupUpdate = null;
            startupUpdateShowing = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("Обновление " + update.version)
                    .setMessage(update.notes)
                    .setPositiveButton("Обновить", (d, w) -> {
                        startupUpdateShowing = false;
                        UpdateActivity.launch(this, update);
                    });
            // A required update gets no negative button, and the dialog cannot be cancelled. The
            // curtain stays up until the update flow takes over.
            if (!update.required) dialog.setNegativeButton("Позже", (d, w) -> { startupUpdateShowing = false; finishPipeline(); });
            AlertDialog infoDialog = dialog.create();
            infoDialog.setCancelable(false);
            infoDialog.show();
            return;
        }
        curtainClosing = true;
        // This must be set before openPendingPanel, which opens nothing until the first render.
        firstStateRendered = true;
        startupStage(1f, "Готово");
        curtain.setTargetProgress(1f);
        curtain.setStatus("Готово · открываем Маяк");
        openPendingPanel();
        // The fade waits 180 ms so "Готово" stays visible, then lasts 220 ms. The phone readiness
        // prompt appears only after the curtain is removed.
        curtain.animate().alpha(0f).setStartDelay(180).setDuration(220).withEndAction(() -> {
            if (curtain != null) {
                stage.removeView(curtain);
                curtain = null;
            }
            PhoneReadiness.promptIfNeeded(this);
        }).start();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected alarm is kept in the saved instance state.
        outState.putString("selected_alarm", alarmId);
    }

    /**
     * A new intent can ask for a panel, an alarm, or both. A panel waits in pendingPanel until the
     * first render. A different alarm forces a reload.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String requestedPanel = intent.getStringExtra("open_panel");
        if (requestedPanel != null) { pendingPanel = requestedPanel; openPendingPanel(); }
        String requestedAlarm = intent.getStringExtra("alarm");
        if (requestedAlarm != null && !requestedAlarm.equals(alarmId)) { alarmId = requestedAlarm; loadState(true); }
    }

    @Override protected void onResume() {
        super.onResume();
        // A failure to start the foreground service is swallowed, so resuming the screen never
        // fails because of it.
        try { startForegroundService(new Intent(this, WatchService.class)); }
        catch (Exception ignored) {}
        DeviceHeartbeat.send(this);
        running = true;
        if (web != null) { web.onResume(); web.evaluateJavascript("window.MayakScene&&window.MayakScene.setPaused(false)", null); }
        // The callback is removed before posting, so repeated resumes never leave two poll loops
        // running.
        main.removeCallbacks(poll);
        main.post(poll);
        finishPipeline();
    }

    @Override protected void onPause() {
        running = false;
        main.removeCallbacks(poll);
        // The scene is told to pause before the WebView itself is paused. onResume does the same
        // two steps in reverse order.
        if (web != null) { web.evaluateJavascript("window.MayakScene&&window.MayakScene.setPaused(true)", null); web.onPause(); }
        super.onPause();
    }

    @Override protected void onDestroy() {
        hudAlive = false;
        running = false;
        main.removeCallbacks(poll);
        // Queued work is dropped. A task that is already running may still post back, which is why
        // the posted blocks check isDestroyed or web.
        io.shutdownNow();
        if (web != null) {
            // The WebView is detached from its parent and the bridge is removed before destroy.
            // onRenderProcessGone uses the same order.
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.removeJavascriptInterface("MayakNative");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Work runs on the io thread. Done receives its result on the main thread (see task).
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Done { void run(JSONObject json); }

    /**
     * The page's script calls these methods on a WebView thread, not the main thread. Methods that
     * touch the activity post to main first. assignGroup, setStatus and closeIncident check their
     * input on the calling thread and queue the request on io.
     */
    public final class Bridge {
        @JavascriptInterface public void refresh() { main.post(() -> loadState(true)); }
        @JavascriptInterface public void selectAlarm(String id) {
            // The id must exactly match an alarm in the current state, otherwise the call is
            // ignored. A failure while rendering is dropped.
            main.post(() -> { JSONObject found = findAlarm(state, id); if (found == null || !id.equals(found.optString("id"))) return; alarmId = id; alarm = found; try { applyState(payload(state, found)); } catch (Exception ignored) {} });
        }
        @JavascriptInterface public void action(String name) { main.post(() -> HudActivity.this.action(name)); }
        @JavascriptInterface public void callPicker() { main.post(HudActivity.this::callPicker); }
        @JavascriptInterface public void memberStatus() { main.post(HudActivity.this::memberStatus); }
        @JavascriptInterface public void assignGroup(String id) { assign(id); }
        @JavascriptInterface public void setStatus(String status) { status(status); }
        @JavascriptInterface public void closeIncident(String outcome, String comment) { HudActivity.this.closeIncident(outcome, comment); }
        @JavascriptInterface public void advancedAssign() { main.post(() -> openMap(true)); }
    }

    /**
     * Returns the alarm whose id equals preferred, wherever it is in the list. If there is none,
     * returns the first alarm whose status is not "closed", or null. A null or empty preferred
     * skips the id match. For example, preferred "a7" is absent and the list is [closed, open b2],
     * so b2 is returned.
     */
    final JSONObject findAlarm(JSONObject data, String preferred) {
        JSONArray alarms = data.optJSONArray("alarms");
        JSONObject firstActive = null;
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject item = alarms.optJSONObject(i);
            if (item == null) continue;
            if (preferred != null && !preferred.isEmpty() && preferred.equals(item.optString("id"))) return item;
            if (firstActive == null && !"closed".equals(item.optString("status"))) firstActive = item;
        }
        return firstActive;
    }

    /**
     * Builds the object passed to MayakHUD.setState. put with a null value removes the key, so
     * arrays missing from data are left out. alarm uses JSONObject.NULL instead, so that key is
     * always present.
     */
    final JSONObject payload(JSONObject data, JSONObject current) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("alarm", current == null ? JSONObject.NULL : current);
        out.put("alarms", data.optJSONArray("alarms"));
        out.put("events", data.optJSONArray("events"));
        out.put("duty", Api.prefs(this).getBoolean("duty", false));
        // responderOnly and admin below are both read from data.
        JSONArray roles = data.optJSONObject("user") == null ? null : data.optJSONObject("user").optJSONArray("roles");
        out.put("responderOnly", contains(roles, "responder") && !contains(roles, "admin") && !contains(roles, "dispatcher"));
        out.put("groups", data.optJSONArray("groups"));
        out.put("users", data.optJSONArray("users"));
        out.put("assignments", data.optJSONArray("assignments"));
        out.put("members", data.optJSONArray("members"));
        boolean admin = false;
        for (int i = 0; roles != null && i < roles.length(); i++) if ("admin".equals(roles.optString(i))) admin = true;
        out.put("admin", admin);
        out.put("user", data.optJSONObject("user"));
        return out;
    }

    /**
     * Runs on the main thread. Before the first render, only a forced call can start the pipeline,
     * and only when no run is active and none has finished. After that, only one fetch runs at a
     * time, and only once the page has loaded.
     */
    final void loadState(boolean force) {
        if (!firstStateRendered) { if (force && !startupBusy && !startupDataDone) startPipeline(); return; }
        if (busy || !pageReady) return;
        busy = true;
        // Captured so the result can be checked against the selection when it arrives.
        String requested = alarmId;
        io.execute(() -> {
            try {
                SecureTransport.ensureReady(this);
                JSONObject data = SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null));
                JSONObject current = findAlarm(data, requested);
                JSONObject payload = payload(data, current);
                main.post(() -> {
                    busy = false;
                    if (isFinishing() || isDestroyed() || web == null) return;
                    // The selection changed while loading: load again for the new alarm.
                    if (!requested.equals(alarmId)) { loadState(true); return; }
                    state = data;
                    // Only /state is fetched here, so null is passed for the chats.
                    StartupData.put(this, data, null);
                    Api.prefs(this).edit().putBoolean("can_share", hasRole("responder")).apply();
                    alarm = current;
                    if (current != null) alarmId = current.optString("id");
                    applyState(payload);
                });
            } catch (Exception e) {
                // Writes each cause in the chain, with its stack trace, to load-diagnostic.txt in
                // app-specific external storage. It overwrites the previous file, and any failure
                // to write it is ignored.
                try {
                    File diagnostic = new File(getExternalFilesDir(null), "load-diagnostic.txt");
                    try (FileWriter writer = new FileWriter(diagnostic)) {
                        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                            writer.write(cause.getClass().getName() + "\n");
                            for (StackTraceElement element : cause.getStackTrace()) writer.write(element.toString() + "\n");
                        }
                    }
                } catch (Exception ignored) {}
                main.post(() -> {
                    busy = false;
                    if (!firstStateRendered && curtain != null) curtain.setStatus("Данные не загружены · нажмите для повтора");
                    // JSONObject.quote turns the message into a JS string literal, so quotes
                    // inside it cannot break the expression.
                    if (web != null) web.evaluateJavascript("window.MayakHUD&&window.MayakHUD.setOffline("
                            + JSONObject.quote(e.getMessage() == null ? "Нет связи" : e.getMessage()) + ")", null);
                });
            }
        });
    }

    /**
     * The payload is embedded as a quoted string and parsed by the page. The function returns true
     * only when MayakHUD exists, and only then is a visual-state callback requested.
     */
    final void applyState(JSONObject payload) {
        if (web == null) return;
        String expression = "(function(){if(!window.MayakHUD)return false;window.MayakHUD.setState(JSON.parse("
                + JSONObject.quote(payload.toString()) + "));return true})()";
        web.evaluateJavascript(expression, value -> {
            if (!"true".equals(value) || web == null || isDestroyed()) return;
            // Fires once the frame holding the new state is drawn. This is the only place that
            // sets startupVisualDone.
            web.postVisualStateCallback(1L, new WebView.VisualStateCallback() {
                @Override public void onComplete(long ignored) {
                    // Data and the update check must both be done. This keeps a render from
                    // onPageFinished before the update check from closing the curtain early. After
                    // the curtain is gone, this is a no-op.
                    if (isDestroyed() || curtain == null || !startupDataDone || !startupUpdateDone) return;
                    startupVisualDone = true;
                    finishPipeline();
                }
            });
        });
    }

    /**
     * Can be called from any thread, because the toast is always shown from the main handler.
     */
    private void toast(final String text) {
        main.post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    /**
     * True only if the id matches a group in the last loaded state. False while no state has
     * loaded.
     */
    private boolean knownGroup(String id) {
        JSONArray groups = state == null ? null : state.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && id.equals(group.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Only a group present in the loaded state is sent. Success reloads the state.
     */
    private void assign(final String groupId) {
        if (groupId == null || groupId.isEmpty() || !knownGroup(groupId)) {
            toast("Группа недоступна");
            return;
        }
        io.execute(() -> {
            try {
                Api.call(this, "POST", "/alarms/" + alarmId + "/assign",
                        Api.obj("group_ids", new JSONArray().put(groupId)));
                toast("ГБР назначена");
                main.post(() -> loadState(true));
            } catch (Exception e) {
                toast(e.getMessage());
            }
        });
    }

    private void status(final String status) {
        // Only "enroute" and "arrived" are accepted from the page. In this class, "closed" is sent
        // only by closeIncident.
        if (!"enroute".equals(status) && !"arrived".equals(status)) {
            toast("Недопустимый статус");
            return;
        }
        final String selectedAlarm = alarmId;
        io.execute(() -> {
            try {
                Api.call(this, "POST", "/alarms/" + selectedAlarm + "/status", Api.obj("status", status));
                toast("Статус обновлён");
                main.post(() -> loadState(true));
            } catch (Exception e) {
                toast(e.getMessage());
            }
        });
    }

    /**
     * outcome must be one of the listed values. A non-blank summary is sent first as an alarm
     * message, then the result, then status "closed". A failure stops the calls after it.
     */
    private void closeIncident(final String outcome, final String summary) {
        boolean known = false;
        for (String value : new String[]{"helped", "false_alarm", "client_cancelled", "resolved", "police", "ambulance", "other"}) {
            if (value.equals(outcome)) known = true;
        }
        if (!known) {
            toast("Выберите результат вызова");
            return;
        }
        final String selectedAlarm = alarmId;
        io.execute(() -> {
            try {
                if (summary != null && !summary.trim().isEmpty()) {
                    SecureTransport.sendAlarmMessage(this, selectedAlarm, "Итог вызова: " + summary.trim());
                }
                Api.call(this, "POST", "/alarms/" + selectedAlarm + "/result", Api.obj("outcome", outcome));
                Api.call(this, "POST", "/alarms/" + selectedAlarm + "/status", Api.obj("status", "closed"));
                toast("Вызов завершён");
                main.post(() -> {
                    // Clearing the selection makes the reload fall back to the first alarm that is
                    // not closed.
                    alarmId = "";
                    loadState(true);
                });
            } catch (Exception e) {
                toast(e.getMessage());
            }
        });
    }

    /**
     * An active call session is resumed instead of starting a second call. callStarting blocks
     * repeated taps until the request returns, whether it succeeds or fails.
     */
    private void callClient() {
        if (alarm == null || callStarting) return;
        if (!CallSessionService.callId().isEmpty()) { CallSessionService.returnToCall(this); return; }
        callStarting = true;
        final String clientId = alarm.optString("client_id");
        final String clientName = alarm.optString("client_name", "Клиент");
        if (clientId.isEmpty()) { callStarting = false; toast("Клиент недоступен для звонка"); return; }
        io.execute(() -> {
            try {
                JSONObject call = Api.call(this, "POST", "/calls", Api.obj("callee_id", clientId));
                main.post(() -> {
                    callStarting = false;
                    startActivity(new Intent(this, CallActivity.class)
                            .putExtra("call", call.optString("id"))
                            .putExtra("name", clientName));
                });
            } catch (Exception e) { main.post(() -> { callStarting = false; toast(e.getMessage()); }); }
        });
    }

    /**
     * Both fields are read once, so the intent is built from one consistent pair. A missing array
     * is passed as "[]".
     */
    private void openMap(boolean assignMode) {
        JSONObject currentAlarm = alarm;
        JSONObject currentState = state;
        if (currentAlarm == null || currentState == null) return;
        Intent mapIntent = new Intent(this, MapActivity.class)
                .putExtra("alarm", currentAlarm.toString())
                .putExtra("users", java.util.Objects.toString(currentState.optJSONArray("users"), "[]"))
                .putExtra("groups", java.util.Objects.toString(currentState.optJSONArray("groups"), "[]"));
        if (assignMode) mapIntent.putExtra("assign_mode", true);
        startActivity(mapIntent);
    }

    /**
     * A responder without admin or dispatcher roles sees only their own group and its members.
     * Inactive users, the user themself, and people with none of the admin, dispatcher or
     * responder roles are left out.
     */
    private void openGeneralRadioPicker() {
        if (state == null) return;
        JSONObject self = state.optJSONObject("user");
        JSONArray selfRoles = self == null ? null : self.optJSONArray("roles");
        boolean responderOnly = self != null && contains(selfRoles, "responder")
                && !contains(selfRoles, "admin") && !contains(selfRoles, "dispatcher");
        String ownGroup = self == null ? "" : self.optString("group_id");
        JSONArray groups = state.optJSONArray("groups");
        JSONArray users = state.optJSONArray("users");
        LinearLayout box = column();
        box.setPadding(dp(8), 0, dp(8), 0);
        ArrayList<CheckBox> groupChecks = new ArrayList<>();
        ArrayList<CheckBox> userChecks = new ArrayList<>();
        box.addView(text("Группы ГБР", 15, ink, true));
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null || responderOnly && !ownGroup.equals(group.optString("id"))) continue;
            CheckBox check = new CheckBox(this);
            check.setText(group.optString("name"));
            check.setTextColor(ink);
            check.setTag(group.optString("id"));
            box.addView(check);
            groupChecks.add(check);
        }
        box.addView(text("Отдельные сотрудники", 15, ink, true));
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject person = users.optJSONObject(i);
            if (person == null || person.optInt("active", 1) == 0
                    || person.optString("id").equals(self == null ? "" : self.optString("id"))) continue;
            JSONArray roles = person.optJSONArray("roles");
            boolean addressable = false;
            for (int r = 0; roles != null && r < roles.length(); r++) {
                if ("admin".equals(roles.optString(r)) || "dispatcher".equals(roles.optString(r)) || "responder".equals(roles.optString(r))) addressable = true;
            }
            if (!addressable || responderOnly && !ownGroup.equals(person.optString("group_id"))) continue;
            CheckBox check = new CheckBox(this);
            // Only the person's first role is shown.
            check.setText(person.optString("name") + " · " + label(roles.optString(0)));
            check.setTextColor(ink);
            check.setTag(person.optString("id"));
            box.addView(check);
            userChecks.add(check);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog pickerDialog = new AlertDialog.Builder(this)
                .setTitle("Общий эфир")
                .setMessage("Выберите одну или несколько ГБР или отдельных сотрудников. Им придёт входящий запрос на рацию.")
                .setView(scroll)
                .setPositiveButton("Вызвать", null)
                .setNegativeButton("Отмена", null)
                .create();
        // The positive button's listener is replaced after show, because the default listener
        // would dismiss the dialog. A click with nothing selected leaves it open. The button stays
        // disabled while the request runs and is re-enabled on failure.
        pickerDialog.setOnShowListener(ignored -> pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            JSONArray selectedGroups = new JSONArray();
            JSONArray selectedUsers = new JSONArray();
            for (CheckBox check : groupChecks) if (check.isChecked()) selectedGroups.put(String.valueOf(check.getTag()));
            for (CheckBox check : userChecks) if (check.isChecked()) selectedUsers.put(String.valueOf(check.getTag()));
            if (selectedGroups.length() == 0 && selectedUsers.length() == 0) { toast("Выберите группу или сотрудника"); return; }
            Button positive = pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setEnabled(false);
            io.execute(() -> {
                try {
                    JSONObject room = Api.call(this, "POST", "/radio-rooms", Api.obj(
                            "group_ids", selectedGroups,
                            "member_ids", selectedUsers));
                    main.post(() -> {
                        pickerDialog.dismiss();
                        startActivity(new Intent(this, RadioActivity.class).putExtra("room", room.optString("id")));
                    });
                } catch (Exception e) {
                    main.post(() -> { positive.setEnabled(true); toast(e.getMessage()); });
                }
            });
        }));
        pickerDialog.show();
    }

    /**
     * Entry 0 is "+ Новая группа", so list entry n maps to groups[n - 1].
     */
    private void createGroup() {
        JSONArray groups = state.optJSONArray("groups");
        ArrayList<String> names = new ArrayList<>();
        names.add("+ Новая группа");
        for (int i = 0; groups != null && i < groups.length(); i++)
            names.add(groups.optJSONObject(i).optString("name"));
        new AlertDialog.Builder(this)
                .setTitle("Группы")
                .setItems(names.toArray(new String[0]), (dialog, index) -> {
                    if (index == 0) newGroupDialog(); else editGroupDialog(groups.optJSONObject(index - 1));
                })
                .setNegativeButton("Закрыть", null).show();
    }

    private void newGroupDialog() {
        EditText field = input("Например: Группа Север", false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Новая группа")
                .setMessage("Окно останется открытым, пока группа не будет сохранена.")
                .setView(field)
                .setPositiveButton("Создать", null)
                .setNegativeButton("Назад", null)
                .create();
        // The dialog cannot be cancelled, and the positive button is rewired on show. The window
        // closes only after a successful save or on "Назад", as the message promises.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            final String name = field.getText().toString().trim();
            if (name.isEmpty()) { field.setError("Введите название"); return; }
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setEnabled(false);
            io.execute(() -> {
                try {
                    Api.call(this, "POST", "/admin/groups", Api.obj("name", name));
                    main.post(() -> {
                        dialog.dismiss();
                        toast("Группа создана");
                        loadState(true);
                    });
                } catch (Exception e) {
                    main.post(() -> { positive.setEnabled(true); field.setError(e.getMessage()); });
                }
            });
        }));
        dialog.show();
    }

    /**
     * Uses the same keep-open pattern as newGroupDialog. Delete goes to the same endpoint with
     * delete set to true, after a second confirmation.
     */
    private void editGroupDialog(final JSONObject group) {
        EditText field = input("Название группы", false);
        field.setText(group.optString("name"));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Изменить группу")
                .setView(field).setPositiveButton("Сохранить", null)
                .setNeutralButton("Удалить", null)
                .setNegativeButton("Назад", null).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                final String name = field.getText().toString().trim();
                if (name.isEmpty()) { field.setError("Введите название"); return; }
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setEnabled(false);
                io.execute(() -> {
                    try {
                        Api.call(this, "POST", "/admin/groups/" + group.optString("id"), Api.obj("name", name));
                        main.post(() -> { dialog.dismiss(); toast("Группа обновлена"); loadState(true); });
                    } catch (Exception e) {
                        main.post(() -> { positive.setEnabled(true); field.setError(e.getMessage()); });
                    }
                });
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(red);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(deleteClick -> new AlertDialog.Builder(this)
                    .setTitle("Удалить группу?")
                    .setMessage(group.optString("name"))
                    .setPositiveButton("Удалить", (confirmed, option) -> io.execute(() -> {
                        try {
                            Api.call(this, "POST", "/admin/groups/" + group.optString("id"), Api.obj("delete", true));
                            main.post(() -> { dialog.dismiss(); toast("Группа удалена"); loadState(true); });
                        } catch (Exception e) { main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
                    }))
                    .setNegativeButton("Отмена", null).show());
        });
        dialog.show();
    }

    private void createUser() {
        startActivity(new Intent(this, InvitePeopleActivity.class));
    }

    private String accessText(JSONObject invitation) {
        return InviteText.format(invitation.optString("url"), invitation.optString("name", ""));
    }

    private void showInviteResult(JSONObject invitation) {
        String code = accessText(invitation);
        TextView codeView = text(code, 16, ink, false);
        codeView.setTextIsSelectable(true);
        codeView.setPadding(dp(20), dp(15), dp(20), dp(15));
        new AlertDialog.Builder(this)
                .setTitle("Доступ готов")
                .setView(codeView)
                .setMessage("Приглашение действует 48 часов. Сначала установите приложение, затем нажмите вторую ссылку — вход выполнится автоматически.")
                .setPositiveButton("Копировать", (d, w) -> {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Доступ в Маяк", code));
                    toast("Скопировано");
                })
                .setNeutralButton("Поделиться", (d, w) -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, code);
                    startActivity(Intent.createChooser(intent, "Отправить доступ"));
                })
                .setNegativeButton("Закрыть", null).show();
    }

    /**
     * Requests an invitation for the user, shows it with copy and share actions, then reloads the
     * state.
     */
    private void inviteUser(final String id) {
        task(() -> Api.call(this, "POST", "/admin/invitations", Api.obj("user_id", id)), result -> {
            String code = InviteText.format(result.optString("url"), result.optString("name", ""));
            TextView codeView = text(code, 16, ink, false);
            codeView.setTextIsSelectable(true);
            codeView.setPadding(dp(20), dp(15), dp(20), dp(15));
            new AlertDialog.Builder(this)
                .setTitle("Приглашение готово")
                .setView(codeView)
                .setMessage("Отправьте ссылку лично участнику. Срок — 48 часов; войти можно один раз.")
                .setPositiveButton("Копировать", (dialog, which) -> {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Приглашение в Маяк", code));
                    toast("Скопировано");
                })
                .setNeutralButton("Поделиться", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, code);
                    startActivity(Intent.createChooser(intent, "Отправить приглашение"));
                })
                .setNegativeButton("Закрыть", null).show();
            loadState(true);
        });
    }

    /**
     * Runs work on io and delivers the result on main, unless the activity has been destroyed by
     * then. A failure only shows a toast with the exception message.
     */
    private void task(final Work work, final Done done) {
        io.execute(() -> {
            try {
                final JSONObject result = work.run();
                main.post(() -> { if (!isDestroyed()) done.run(result); });
            } catch (Exception e) {
                toast(e.getMessage());
            }
        });
    }

    private int dp(int value) { return Design.dp(this, value); }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = Design.text(this, value, size, bold);
        view.setTextColor(color);
        view.setPadding(dp(10), dp(8), dp(10), dp(8));
        return view;
    }

    private EditText input(String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextColor(ink);
        field.setHintTextColor(muted);
        if (secret) field.setInputType(129);
        return field;
    }

    /**
     * False when no state, user or roles are loaded.
     */
    private boolean hasRole(String name) {
        JSONObject user = state == null ? null : state.optJSONObject("user");
        return contains(user == null ? null : user.optJSONArray("roles"), name);
    }

    private boolean contains(JSONArray values, String needle) {
        for (int i = 0; values != null && i < values.length(); i++)
            if (needle.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * Covers both role names and member stage names. Unknown values are returned unchanged.
     */
    private String label(String role) {
        switch (role) {
            case "admin": return "Администратор";
            case "dispatcher": return "Диспетчер";
            case "responder": return "ГБР";
            case "accepted": return "Принял вызов";
            case "enroute": return "В пути";
            case "arrived": return "На месте";
            case "done": return "Работа выполнена";
            default: return role;
        }
    }

    public void showHome() {
        // Clearing it keeps a panel requested earlier from opening after the user went home.
        pendingPanel = "";
        if (web != null) web.evaluateJavascript("window.MayakHUD&&window.MayakHUD.closePanel()", null);
    }

    public void showMenu() {
        pendingPanel = "team";
        openPendingPanel();
    }

    /**
     * A requested panel waits until the first state has rendered and the page exists. It is
     * cleared before the call, so each request opens once.
     */
    private void openPendingPanel() {
        if (!firstStateRendered || web == null || pendingPanel.isEmpty()) return;
        String panel = pendingPanel;
        pendingPanel = "";
        web.evaluateJavascript("window.MayakHUD&&window.MayakHUD.openPanel(" + JSONObject.quote(panel) + ")", null);
    }

    private void showPanel(String title, LinearLayout content) {
        Dialog dialog = new Dialog(this);
        LinearLayout panel = column();
        panel.setPadding(dp(16), dp(10), dp(16), dp(18));
        panel.setBackground(Design.surface(this, 0xff061a11, 26));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(title, 20, ink, true), new LinearLayout.LayoutParams(0, dp(52), 1));
        TextView close = text("Закрыть", 13, Design.BLUE, true);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close);
        panel.addView(header);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(panel);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            attributes.dimAmount = .55f;
            dialogWindow.setAttributes(attributes);
        }
        dialog.show();
        // The height is capped at 600dp and leaves 90dp of the screen free. On a screen 700dp tall
        // that gives min(600, 610) = 600dp, and on one 640dp tall it gives 550dp.
        if (dialogWindow != null) dialogWindow.setLayout(-1, Math.min(dp(600), getResources().getDisplayMetrics().heightPixels - dp(90)));
        // The content starts 32dp lower and transparent, then slides up and fades in over 220 ms.
        panel.setTranslationY(dp(32));
        panel.setAlpha(0f);
        panel.animate().translationY(0f).alpha(1f).setDuration(220).start();
    }

    private void panelAction(LinearLayout panel, String title, String detail, Runnable action) {
        LinearLayout row = column();
        row.setPadding(dp(6), dp(6), dp(6), dp(6));
        row.setBackground(Design.surface(this, Design.SURFACE, 17));
        row.addView(text(title, 16, ink, true));
        row.addView(text(detail, 12, muted, false));
        row.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.setMargins(0, dp(5), 0, dp(5));
        panel.addView(row, parameters);
    }

    private void showShift() {
        LinearLayout content = column();
        boolean duty = Api.prefs(this).getBoolean("duty", false);
        content.addView(text(duty ? "Дежурство включено" : "Вне смены", 18, duty ? Design.BLUE : muted, true));
        content.addView(text("Связь и рация остаются на приёме. Геопозиция зависит от смены и разрешений телефона.", 13, muted, false));
        panelAction(content, duty ? "Завершить смену" : "Начать смену", "Ваш рабочий статус", this::toggleDuty);
        if (alarm != null && hasRole("responder")) panelAction(content, "Мой этап по вызову", "Принятие, выезд, прибытие и выполнение", this::memberStatus);
        panelAction(content, "Расписание", "Дежурства и отсутствие", () -> AppNavigation.open(this, ScheduleActivity.class));
        showPanel("Моя смена", content);
    }

    private void toggleDuty() {
        boolean current = Api.prefs(this).getBoolean("duty", false);
        // commit writes the flag synchronously, before the service is started and the page is
        // re-rendered below.
        Api.prefs(this).edit().putBoolean("duty", !current).commit();
        // Ending a shift as a responder tells the server that location sharing stopped. If that
        // fails, only a toast is shown.
        if (current && hasRole("responder")) io.execute(() -> {
            try { Api.call(this, "POST", "/members/location", Api.obj("sharing", false)); } catch (Exception ignored) { toast("Не удалось подтвердить остановку передачи позиции"); }
        });
        // Starting a shift as a responder asks for location when fine location is not yet granted.
        // The request code is 71.
        if (!current && hasRole("responder") && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 71);
        }
        try { startForegroundService(new Intent(this, WatchService.class)); } catch (Exception ignored) {}
        toast(current ? "Смена завершена · связь на приёме" : "Смена включена");
        // Re-renders, so the page's duty flag matches the new value.
        if (state != null) { try { applyState(payload(state, alarm)); } catch (Exception ignored) {} }
    }

    /**
     * Moves the user's own stage on the selected alarm one step: none, accepted, enroute, arrived,
     * done. After "done" nothing more is offered. If several member rows match, the last one wins.
     */
    private void memberStatus() {
        if (alarm == null) return;
        String self = Api.prefs(this).getString("user_id", "");
        String current = "";
        JSONArray members = state.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (alarmId.equals(member.optString("alarm_id")) && self.equals(member.optString("user_id"))) current = member.optString("status");
        }
        final String next = current.isEmpty() ? "accepted" : "accepted".equals(current) ? "enroute" : "enroute".equals(current) ? "arrived" : "arrived".equals(current) ? "done" : "";
        if (next.isEmpty()) { toast("Ваш этап уже завершён"); return; }
        // Captured before the dialog, so the request targets the alarm that was selected when the
        // user was asked.
        final String selectedAlarm = alarmId;
        new AlertDialog.Builder(this).setTitle("Мой этап по вызову").setMessage(label(next) + "?")
                .setPositiveButton("Подтвердить", (d, w) -> io.execute(() -> {
                    try { Api.call(this, "POST", "/alarms/" + selectedAlarm + "/member", Api.obj("status", next)); main.post(() -> loadState(true)); }
                    catch (Exception e) { toast(e.getMessage()); }
                })).setNegativeButton("Отмена", null).show();
    }

    /**
     * Lists directory contacts except the user themself and inactive ones. Each row starts a call
     * with the same guards as callClient.
     */
    private void callPicker() {
        if (state == null) return;
        LinearLayout content = column();
        JSONArray directory = state.optJSONArray("directory");
        String self = Api.prefs(this).getString("user_id", "");
        for (int i = 0; directory != null && i < directory.length(); i++) {
            JSONObject contact = directory.optJSONObject(i);
            if (contact == null || self.equals(contact.optString("id")) || contact.optInt("active", 1) == 0) continue;
            panelAction(content, contact.optString("name"), "Защищённый интернет-звонок", () -> {
                if (callStarting) return;
                if (!CallSessionService.callId().isEmpty()) { CallSessionService.returnToCall(this); return; }
                callStarting = true;
                io.execute(() -> {
                try {
                    JSONObject call = Api.call(this, "POST", "/calls", Api.obj("callee_id", contact.optString("id")));
                    main.post(() -> {
                        callStarting = false;
                        startActivity(new Intent(this, CallActivity.class).putExtra("call", call.optString("id")).putExtra("name", contact.optString("name")));
                    });
                } catch (Exception e) { main.post(() -> { callStarting = false; toast(e.getMessage()); }); }
                });
            });
        }
        showPanel("Позвонить", content);
    }

    /**
     * Names starting with "settings:" or "groups:" carry an argument after the colon. For example,
     * "groups:g12" opens GroupsActivity with group_id "g12". Other names must match exactly, and
     * unknown names are ignored.
     */
    private void action(String name) {
        if ("phoneSetup".equals(name)) { PhoneSetupActivity.open(this); return; }
        if (name != null && name.startsWith("settings:")) { SettingsActivity.open(this, name.substring("settings:".length())); return; }
        if (name != null && name.startsWith("groups:")) { startActivity(new Intent(this, GroupsActivity.class).putExtra("group_id", name.substring("groups:".length()))); return; }
        switch (name) {
            case "shift": showShift(); break;
            case "schedule": AppNavigation.open(this, ScheduleActivity.class); break;
            case "people": AppNavigation.open(this, PeopleActivity.class); break;
            case "groups": AppNavigation.open(this, GroupsActivity.class); break;
            case "profile": AppNavigation.open(this, ProfileActivity.class); break;
            case "devices": AppNavigation.open(this, LinkedDevicesActivity.class); break;
            case "settings": AppNavigation.open(this, SettingsActivity.class); break;
            case "updates": AppNavigation.open(this, VersionHistoryActivity.class); break;
            case "incidentMap": openMap(false); break;
            case "incidentRadio": if (alarm != null) startActivity(new Intent(this, RadioActivity.class).putExtra("alarm", alarmId)); break;
            case "radio": openGeneralRadioPicker(); break;
            case "incidentCall": callClient(); break;
            case "incidentChat": if (alarm != null) startActivity(new Intent(this, IncidentChatActivity.class).putExtra("alarm", alarmId)); break;
            case "voice": if (alarm != null) VoiceMessages.record(this, alarmId); break;
            case "cache": AppNavigation.open(this, ChatCacheActivity.class); break;
            case "system": AppNavigation.open(this, SystemStatusActivity.class); break;
            case "silence": try { startService(new Intent(this, WatchService.class).setAction("SILENCE")); } catch (Exception ignored) {} toast("Сирена остановлена на этом телефоне"); break;
            // Only admins can reach the invite screen from here.
            case "invite": if (hasRole("admin")) createUser(); break;
        }
    }

    /**
     * Back first asks the page to close a panel, and the answer arrives asynchronously. If no
     * panel was open, Back clears the selected alarm. It leaves the screen only when no alarm is
     * selected.
     */
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        web.evaluateJavascript("window.MayakHUD&&window.MayakHUD.closePanel()", value -> {
            if ("true".equals(value)) return;
            if (!alarmId.isEmpty()) { alarmId = ""; loadState(true); } else super.onBackPressed();
        });
    }
}
