package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group call screen for one room (extra "conference"). Opened for a room that is not running yet,
 * it joins it; the running session always wins. A one-second tick shows the title, timer,
 * participants and mute state, and closes the screen once the session for this room is gone.
 */
public class ConferenceActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String id = "", shownPeople = "";
    private boolean running;
    private TextView title, status, add;
    private LinearLayout people;
    private RoundIconView micIcon, speakerIcon;

    static void open(Context context, String id) {
        context.startActivity(new Intent(context, ConferenceActivity.class).putExtra("conference", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private int dp(float v) { return Design.dp(this, v); }

    private TextView text(String value, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD); return t;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xFFF5FAF7);
        getWindow().setNavigationBarColor(0xFFF5FAF7);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFF5FAF7); root.setPadding(dp(24), dp(40), dp(24), dp(32));
        root.addView(text("МАЯК · ГРУППОВОЙ РАЗГОВОР", 13, 0xFF367354, true));
        title = text("Групповой разговор", 26, 0xFF101B14, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, dp(16), 0, dp(6));
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        status = text("Подключаем…", 16, 0xFF087B4A, true); root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(this); people = new LinearLayout(this); people.setOrientation(LinearLayout.VERTICAL); people.setPadding(0, dp(14), 0, dp(14)); scroll.addView(people);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        add = text("Добавить участника", 14, 0xFF087B4A, true); add.setMinHeight(dp(48)); add.setVisibility(View.GONE);
        add.setOnClickListener(v -> { JSONObject room = room(); ConferenceUI.picker(this, room.isNull("thread_id") ? "" : room.optString("thread_id"), "", id); });
        root.addView(add, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = new LinearLayout(this); buttons.setGravity(Gravity.CENTER); buttons.setPadding(0, dp(8), 0, dp(12));
        micIcon = control(buttons, "mic", "Микрофон", () -> { ConferenceSessionService s = session(); if (s != null) { s.toggleMute(); render(); } });
        speakerIcon = control(buttons, "speaker", "Динамик", () -> { CommsAudio.get(this).toggleSpeaker(); render(); });
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        CallActionButton leave = new CallActionButton(this, false); leave.setContentDescription("Выйти из разговора");
        leave.setOnClickListener(v -> { ConferenceSessionService s = session(); if (s != null) s.leave(); finish(); });
        root.addView(leave, new LinearLayout.LayoutParams(dp(80), dp(80)));
        root.addView(text("Выйти из разговора", 11.5f, 0xFF101B14, false), new LinearLayout.LayoutParams(-1, dp(24)));
        setContentView(root);
        enter(state == null);
    }

    private RoundIconView control(LinearLayout row, String icon, String label, Runnable click) {
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
        FrameLayout orb = new FrameLayout(this); GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(0xFF052416); bg.setStroke(dp(1), 0xFF2C7D4D);
        orb.setBackground(bg); orb.setContentDescription(label); orb.setOnClickListener(v -> click.run());
        RoundIconView mark = new RoundIconView(this); mark.configure(icon, 0xFFEFFFF4, label);
        orb.addView(mark, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
        cell.addView(orb, new LinearLayout.LayoutParams(dp(68), dp(68)));
        cell.addView(text(label, 11, 0xFF101B14, false), new LinearLayout.LayoutParams(-1, dp(28)));
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        return mark;
    }

    /** The running session's room is shown; otherwise the requested room is joined once. */
    private void enter(boolean join) {
        ConferenceSessionService s = ConferenceSessionService.current();
        String requested = getIntent().getStringExtra("conference");
        id = s != null ? s.id() : requested == null ? "" : requested;
        if (id.isEmpty()) { finish(); return; }
        if (s == null && room().optLong("ended_at") > 0) {
            Toast.makeText(this, "Разговор уже завершён", Toast.LENGTH_LONG).show(); finish(); return;
        }
        if (s == null && join) main.post(() -> ConferenceManager.join(this, id));
        render();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent join() sends for the room already shown must not join again.
        boolean other = !id.equals(intent.getStringExtra("conference"));
        setIntent(intent);
        enter(other);
    }

    private ConferenceSessionService session() {
        ConferenceSessionService s = ConferenceSessionService.current();
        return s != null && id.equals(s.id()) ? s : null;
    }

    /** The session's latest room state, else the room from the last conference sync. */
    private JSONObject room() {
        ConferenceSessionService s = session();
        JSONObject room = s == null ? null : s.snapshot();
        if (room == null || room.optJSONArray("members") == null) room = ConferenceManager.find(id);
        return room == null ? new JSONObject() : room;
    }

    private final Runnable tick = new Runnable() { @Override public void run() { render(); main.postDelayed(this, 1000); } };

    private void render() {
        ConferenceSessionService s = session();
        if (s == null && running) { finish(); return; }
        running = s != null;
        JSONObject room = room();
        title.setText(s != null ? s.title() : room.optString("title", "Групповой разговор"));
        status.setText(s != null ? s.status() : "Подключаем…");
        micIcon.configure("mic", s != null && s.muted() ? 0xFFFF6B6B : 0xFFEFFFF4, s != null && s.muted() ? "Микрофон выключен" : "Микрофон");
        speakerIcon.configure("speaker", CommsAudio.get(this).speaker() ? 0xFF62F3A0 : 0xFFEFFFF4, "Динамик");
        add.setVisibility(running && ConferenceManager.enabled() ? View.VISIBLE : View.GONE);
        JSONArray members = room.optJSONArray("members");
        String speaking = s == null ? "" : s.speakers();
        String shown = (members == null ? "" : members.toString()) + "|" + speaking;
        if (shown.equals(shownPeople)) return;
        shownPeople = shown;
        people.removeAllViews();
        String me = Api.prefs(this).getString("user_id", "");
        List<String> talking = Arrays.asList(speaking.split(","));
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) continue;
            String user = member.optString("user_id"), state = member.optString("state");
            String label = "joined".equals(state) ? (talking.contains(user) ? "говорит" : "в разговоре")
                    : "left".equals(state) ? "вышел" : "declined".equals(state) ? "отклонил" : "вызываем…";
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(10), dp(14), dp(10));
            GradientDrawable bg = new GradientDrawable(); bg.setColor(talking.contains(user) ? 0xFFD2EEDD : 0xFFE3F2E9); bg.setCornerRadius(dp(14)); row.setBackground(bg);
            TextView name = text(member.optString("name", "Участник") + (me.equals(user) ? " (вы)" : ""), 16, 0xFF101B14, true);
            name.setGravity(Gravity.START); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(text(label, 12, 0xFF367354, false));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, 0, 0, dp(8));
            people.addView(row, p);
        }
    }

    @Override protected void onResume() { super.onResume(); main.removeCallbacks(tick); main.post(tick); }
    @Override protected void onPause() { main.removeCallbacks(tick); super.onPause(); }
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); super.onDestroy(); }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Without the microphone nothing is joined, so a screen with no session closes.
        if (ConferenceUI.permission(this, code, results) && (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)
                && session() == null) finish();
    }
}
