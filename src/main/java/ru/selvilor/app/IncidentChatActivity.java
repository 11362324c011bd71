/*
 * Shows one alarm's team chat and keeps it current by polling. onResume starts the poll runnable
 * on the main handler, and it calls load every 4 seconds. load runs a single /state request on a
 * background thread, keeps this alarm's text and voice events sorted by time, and posts them to
 * render on the main thread. render rebuilds the bubbles only when the events' ids or bodies
 * change. send encrypts and posts a text on the same thread and then loads at once; onPause stops
 * polling and onDestroy shuts the thread down.
 */
package ru.selvilor.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The incident's team chat: E2EE text and voice messages of one alarm, read from /state. */
public final class IncidentChatActivity extends MayakActivity {
    /**
     * One worker thread, so loads and sends run one after another in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int ink = Design.INK, muted = Design.MUTED, green = 0xff168a4b;
    /**
     * alarmId comes from the "alarm" extra, or "" when it is absent; fingerprint holds the last
     * rendered list and stays empty until the first render.
     */
    private String alarmId = "", fingerprint = "";
    private TextView title, status, send;
    private EditText input;
    private LinearLayout list;
    private ScrollView scroll;
    /**
     * running gates the poll loop. busy is read and written only on the main thread: load sets it,
     * and the callback posted back clears it.
     */
    private boolean running, busy;

    /** Refreshes every 4 seconds while resumed; one /state request at a time. */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Stops the chain when onPause has run between the post and this run.
            if (!running) return;
            load();
            // The delay counts from when load was started, not from when it finished; a tick that
            // comes during a slow request is dropped by the busy check.
            main.postDelayed(this, 4000);
        }
    };

    private int dp(int value) { return Design.dp(this, value); }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = Design.text(this, value, sp, bold); view.setTextColor(color); return view;
    }

    @Override public void onCreate(Bundle bundle) {
        Design.prepare(this);
        super.onCreate(bundle);
        Design.window(this);
        alarmId = getIntent().getStringExtra("alarm");
        if (alarmId == null) alarmId = "";
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView back = text("‹  Вызов", 16, ink, true); back.setOnClickListener(v -> finish()); root.addView(back, new LinearLayout.LayoutParams(-1, dp(44)));
        root.addView(Design.header(this, "Чат команды", "🔒 E2EE · текст и голос видят только участники вызова"));
        title = text("", 13, ink, true); title.setPadding(dp(4), 0, dp(4), dp(2)); root.addView(title);
        status = text("Загружаем переписку…", 12, muted, false); status.setPadding(dp(4), 0, dp(4), dp(6)); root.addView(status);
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0, dp(4), 0, dp(8)); scroll.addView(list);
        // Height 0 with weight 1 lets the message list fill the space between the header and the
        // input bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(0, dp(6), 0, 0);
        TextView mic = text("🎤", 22, ink, false); mic.setGravity(Gravity.CENTER); mic.setBackground(Design.surface(this, Design.SURFACE_2, 22)); mic.setContentDescription("Записать голосовое");
        // Recording is left to VoiceMessages; the voice message shows up here only when a later
        // poll returns its event.
        mic.setOnClickListener(v -> VoiceMessages.record(this, alarmId));
        bar.addView(mic, new LinearLayout.LayoutParams(dp(48), dp(48)));
        input = new EditText(this); input.setTextSize(16); input.setTextColor(ink); input.setHintTextColor(muted); input.setHint("Сообщение команде"); input.setMaxLines(4);
        input.setBackground(Design.surface(this, Design.SURFACE_2, 17)); input.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Width 0 with weight 1 gives the input the width left over between the mic and the send
        // button.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, -2, 1); inputParams.setMargins(dp(8), 0, dp(8), 0); bar.addView(input, inputParams);
        send = text("Отправить", 14, 0xffffffff, true); send.setGravity(Gravity.CENTER); send.setPadding(dp(12), 0, dp(12), 0); send.setBackground(Design.surface(this, green, 17));
        send.setOnClickListener(v -> send());
        bar.addView(send, new LinearLayout.LayoutParams(-2, dp(48)));
        root.addView(bar);
        setContentView(Design.brandFrame(this, root));
    }

    /**
     * removeCallbacks comes before post, so repeated resumes never start a second poll chain;
     * posting right away loads as soon as the screen shows.
     */
    @Override protected void onResume() { super.onResume(); running = true; main.removeCallbacks(poll); main.post(poll); }

    /**
     * running is cleared before the callbacks are removed, so a run that is already under way
     * returns without rescheduling.
     */
    @Override protected void onPause() { running = false; main.removeCallbacks(poll); super.onPause(); }

    private void load() {
        // Skips the tick while a request is still in flight, so at most one /state call is
        // outstanding.
        if (busy) return;
        busy = true;
        io.execute(() -> {
            try {
                SecureTransport.ensureReady(this);
                JSONObject state = SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null));
                JSONObject alarm = null;
                JSONArray alarms = state.optJSONArray("alarms");
                // When several alarms share the id, the last one wins; alarm stays null when none
                // matches, and render then shows the alarm as unavailable.
                for (int i = 0; alarms != null && i < alarms.length(); i++) if (alarmId.equals(alarms.optJSONObject(i).optString("id"))) alarm = alarms.optJSONObject(i);
                // Text and voice events of this alarm, oldest first.
                ArrayList<JSONObject> messages = new ArrayList<>();
                JSONArray events = state.optJSONArray("events");
                String self = Api.prefs(this).getString("user_id", ""), device = SecureTransport.deviceId(this);
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    // Skips null events, events of other alarms, and events whose kind is neither
                    // message nor voice; && binds tighter than ||, so this reads as null, or other
                    // alarm, or (not message and not voice).
                    if (event == null || !alarmId.equals(event.optString("alarm_id")) || !"message".equals(event.optString("kind")) && !"voice".equals(event.optString("kind"))) continue;
                    // Envelopes go to every device but the sending one, so this device cannot open its own texts.
                    if ("message".equals(event.optString("kind")) && self.equals(event.optString("user_id")) && device.equals(event.optString("sender_device_id")) && event.optString("body").startsWith("🔒")) event.put("body", "🔒 Отправлено с этого устройства");
                    messages.add(event);
                }
                // List.sort is stable, so events with equal created_at keep their server order; an
                // event without created_at counts as 0 and sorts first.
                messages.sort((a, b) -> Long.compare(a.optLong("created_at"), b.optLong("created_at")));
                JSONObject found = alarm;
                // busy is cleared even after the activity is destroyed; views are touched only
                // while it is alive.
                main.post(() -> { busy = false; if (!isDestroyed()) render(found, messages); });
            } catch (Exception e) {
                // The error is shown in the status line. Because busy is cleared, the next tick
                // tries again.
                main.post(() -> { busy = false; if (!isDestroyed()) status.setText("Нет связи: " + (e.getMessage() == null ? "повторим через несколько секунд" : e.getMessage())); });
            }
        });
    }

    private void render(JSONObject alarm, ArrayList<JSONObject> messages) {
        title.setText(alarm == null ? "Вызов недоступен" : alarm.optString("client_name", "Вызов") + ("closed".equals(alarm.optString("status")) ? " · вызов завершён" : ""));
        status.setText(messages.isEmpty() ? "Сообщений пока нет. Напишите команде или запишите голосовое." : "Сообщений: " + messages.size() + " · расшифровано на этом устройстве");
        StringBuilder next = new StringBuilder();
        // For example, two events give "a1:hi;b2:ok;". A change to a name or timestamp alone does
        // not count as a change.
        for (JSONObject event : messages) next.append(event.optString("id")).append(':').append(event.optString("body")).append(';');
        // Redraws and scrolls to the newest message only when the list has changed.
        if (next.toString().equals(fingerprint)) return;
        fingerprint = next.toString();
        list.removeAllViews();
        String self = Api.prefs(this).getString("user_id", "");
        for (JSONObject event : messages) {
            // Ownership goes by user id, so messages from the user's other devices are also drawn
            // as "Вы".
            boolean own = self.equals(event.optString("user_id"));
            LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
            bubble.setBackground(Design.surface(this, own ? Design.OUTGOING : Design.SURFACE, 16));
            bubble.addView(text((own ? "Вы" : event.optString("user_name", "Участник")) + " · " + LinkClock.format(event.optLong("created_at"), "HH:mm"), 11, muted, false));
            if ("voice".equals(event.optString("kind"))) {
                // A voice event's body holds the voice message id.
                String voiceId = event.optString("body");
                TextView play = text("▶ Голосовое сообщение", 15, green, true); bubble.addView(play);
                bubble.setOnClickListener(v -> VoiceMessages.play(this, voiceId));
            } else bubble.addView(text(event.optString("body"), 15, ink, false));
            // Own bubbles sit at the end with a 48 dp gap at the start; other people's bubbles
            // mirror that. -2 is WRAP_CONTENT.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.setMargins(own ? dp(48) : 0, dp(4), own ? 0 : dp(48), dp(4)); params.gravity = own ? Gravity.END : Gravity.START;
            list.addView(bubble, params);
        }
        // Posting waits for the layout pass, so the scroll reaches the bottom of the new children.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void send() {
        // Trimmed first, so a message of only whitespace is rejected.
        String content = input.getText().toString().trim();
        if (content.isEmpty()) { input.setError("Введите сообщение"); return; }
        // Disabled while encrypting and sending, so one tap sends one message.
        send.setEnabled(false); send.setText("Шифруем…");
        io.execute(() -> {
            try {
                SecureTransport.sendAlarmMessage(this, alarmId, content);
                // On success the input is cleared and a load starts at once; load returns early if
                // a poll is already running.
                main.post(() -> { if (isDestroyed()) return; send.setEnabled(true); send.setText("Отправить"); input.setText(""); load(); });
            } catch (Exception e) {
                // On failure the typed text stays in the input for a retry, and the error message
                // is shown on it.
                main.post(() -> { if (isDestroyed()) return; send.setEnabled(true); send.setText("Отправить"); input.setError(e.getMessage()); });
            }
        });
    }

    /**
     * shutdownNow interrupts a running load or send. removeCallbacksAndMessages(null) drops the
     * pending poll and any queued UI updates.
     */
    @Override protected void onDestroy() { running = false; io.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
