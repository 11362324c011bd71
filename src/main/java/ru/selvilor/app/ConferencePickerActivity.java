/*
 * Shows a bottom sheet for picking people to start a group call from a chat or an existing call,
 * or to invite into a running conference. onCreate builds the views and restores the search text
 * and selection. load then fetches the candidates on ConferenceManager.io and passes a filtered,
 * sorted list to the UI thread, where render rebuilds the checkboxes. slots caps how many can be
 * ticked, and sending blocks repeat submits until retry clears it.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferencePickerActivity extends Activity {
    private String thread = "", source = "", room = "", query = "";
    /**
     * Insertion order is kept, so the ids sent on submit follow the order in which people were
     * ticked; being a set, it ignores repeated adds from the select-all button.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private final List<JSONObject> people = new ArrayList<>();
    private Map<String, String> aliases = Collections.emptyMap();
    private LinearLayout rows;
    private TextView count, submit;
    private EditText search;
    /**
     * Number of people that may still be added. It is 4 by default, 3 when a source call already
     * holds two people, and load recomputes it for an active conference.
     */
    private int slots = 4;
    private boolean sending;
    private int dp(int v) { return Design.dp(this, v); }
    @Override public void onCreate(Bundle b) {
        // Design.load runs before Design.light is read, and setTheme runs before super.onCreate so
        // the chosen theme applies to the window being created.
        Design.load(this);
        setTheme(Design.light() ? R.style.ConferenceSheetTheme : R.style.ConferenceSheetDark);
        super.onCreate(b);
        thread = getIntent().getStringExtra("thread_id"); source = getIntent().getStringExtra("source_call_id"); room = getIntent().getStringExtra("conference_id");
        if (thread == null) thread = ""; if (source == null) source = ""; if (room == null) room = "";
        // A restored selection may name people who are no longer eligible; load trims it with
        // retainAll once the candidates arrive.
        if (b != null) { query = b.getString("query", ""); selected.addAll(b.getStringArrayList("selected")); }
        if (!source.isEmpty()) slots = 3; getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFocusableInTouchMode(true); root.setPadding(dp(16), dp(12), dp(16), dp(12)); root.setBackground(Design.surface(this, Design.SURFACE, 22));
        root.addView(Design.text(this, "Кого позвать", 20, true)); TextView note = Design.text(this, "Разговор до 5 человек · история чата не передаётся", 12, false); note.setTextColor(Design.MUTED); root.addView(note);
        search = new EditText(this); search.setSingleLine(true); search.setTextColor(Design.INK); search.setHintTextColor(Design.MUTED); search.setHint("Имя, позывной или телефон"); search.setText(query); search.setBackground(Design.surface(this, Design.SURFACE_2, 12)); search.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(48)); searchParams.topMargin = dp(12); root.addView(search, searchParams);
        LinearLayout toolbar = new LinearLayout(this); count = Design.text(this, "Загружаем участников…", 12, false); count.setTextColor(Design.MUTED); toolbar.addView(count, new LinearLayout.LayoutParams(0, dp(48), 1)); Button all = new Button(this); all.setText("Выбрать всех"); all.setAllCaps(false); toolbar.addView(all); root.addView(toolbar);
        ScrollView scroll = new ScrollView(this); rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        submit = Design.text(this, "Позвонить · 0", 15, true); submit.setGravity(Gravity.CENTER); submit.setTextColor(Color.WHITE); submit.setBackground(Design.surface(this, 0xFF087B4A, 15));
        root.addView(submit, new LinearLayout.LayoutParams(-1, dp(50)));
        Button cancel = new Button(this); cancel.setText("Отмена"); cancel.setAllCaps(false); cancel.setOnClickListener(v -> finish()); root.addView(cancel, new LinearLayout.LayoutParams(-1, dp(48)));
        // The sheet takes three quarters of the screen height but never less than 280dp, e.g. a
        // 2000px-tall display gives a 1500px sheet.
        setContentView(root); getWindow().setGravity(Gravity.BOTTOM); getWindow().setLayout(-1, Math.max(dp(280), getResources().getDisplayMetrics().heightPixels * 3 / 4)); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND); getWindow().setDimAmount(.4f);
        // Focusing the root instead of the search field keeps the keyboard closed when the sheet
        // opens.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); root.requestFocus();
        // Every keystroke stores the query, which onSaveInstanceState saves, and rebuilds the
        // whole list.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d){} public void onTextChanged(CharSequence s,int a,int bb,int c){query=s.toString();render();} public void afterTextChanged(Editable s){} });
        // Everyone is added only when the full loaded list fits into slots; e.g. 6 candidates with
        // 4 slots shows the toast and leaves the selection unchanged.
        all.setOnClickListener(v -> { if (people.size() > slots) { Toast.makeText(this, "Можно выбрать ещё " + slots + " участников", Toast.LENGTH_SHORT).show(); return; } for (JSONObject p : people) selected.add(p.optString("id")); render(); });
        // sending is set and the button disabled before the request, so repeated taps send nothing
        // more until retry resets it. With no conference id a new call is created from the thread
        // and source call; otherwise the ids are invited into the existing room.
        submit.setOnClickListener(v -> { if (!selected.isEmpty() && !sending) { sending = true; submit.setEnabled(false); JSONArray ids = new JSONArray(); for (String id : selected) ids.put(id); if (room.isEmpty()) ConferenceManager.create(this, thread, source, ids); else ConferenceManager.invite(this, room, ids); } });
        // Contact aliases arrive asynchronously; the isDestroyed check stops a late callback from
        // rendering into a finished activity.
        load(); RecipientNames.load(this, map -> { if (!isDestroyed()) { aliases = map; render(); } });
    }
    /**
     * Api.call returns its response directly, so all fetching runs on the io executor and only the
     * final list is posted back to the UI thread.
     */
    private void load() { ConferenceManager.io.execute(() -> { try {
        // people already in the source call or the conference can't be picked again
        JSONObject state = Api.call(this, "GET", "/state", null); String me = state.getJSONObject("user").optString("id"); JSONArray directory = !thread.isEmpty() ? Api.call(this, "GET", "/chats/" + thread, null).optJSONArray("members") : state.optJSONArray("directory"); Set<String> busy = new HashSet<>(); busy.add(me);
        // Only the call whose id equals source contributes, and both its caller and callee become
        // unpickable.
        if (!source.isEmpty()) { JSONArray calls = state.optJSONArray("calls"); for (int i = 0; calls != null && i < calls.length(); i++) { JSONObject call = calls.optJSONObject(i); if (call != null && source.equals(call.optString("id"))) { busy.add(call.optString("caller_id")); busy.add(call.optString("callee_id")); } } }
        // Members who left or declined neither block a pick nor take a seat; e.g. 3 live members
        // leave 5 - 3 = 2 slots, and the result never drops below zero.
        JSONObject active = ConferenceManager.find(room); if (active != null) { JSONArray members = active.optJSONArray("members"); int live = 0; for (int i = 0; members != null && i < members.length(); i++) { JSONObject member = members.getJSONObject(i); if (!Arrays.asList("left", "declined").contains(member.optString("state"))) { busy.add(member.optString("user_id")); live++; } } slots = Math.max(0, 5 - live); }
        List<JSONObject> rowsData = new ArrayList<>(); Set<String> seen = new HashSet<>();
        // A row is skipped when it is null, busy, explicitly inactive (a missing active flag
        // counts as active), or repeats an id already accepted.
        for (int i = 0; directory != null && i < directory.length(); i++) { JSONObject row = directory.optJSONObject(i); if (row == null || busy.contains(row.optString("id")) || row.optInt("active", 1) == 0 || !seen.add(row.optString("id"))) continue; rowsData.add(row); }
        // Names are sorted case-insensitively. retainAll drops any restored selection outside the
        // accepted ids. If anything above throws, the error is reported and the count label shows
        // the failure, while people stays empty.
        rowsData.sort((a,b) -> a.optString("name").compareToIgnoreCase(b.optString("name"))); runOnUiThread(() -> { if (isDestroyed()) return; people.clear(); people.addAll(rowsData); selected.retainAll(seen); render(); });
    } catch (Exception e) { ConferenceManager.error(this, e); runOnUiThread(() -> count.setText("Не удалось загрузить участников")); } }); }
    /**
     * Rows are rebuilt from people, keeping those whose name, phone, alias or username match the
     * query. A box ticked past the slot limit is unticked again, which re-enters the listener with
     * ok false; removing an id that was never added changes nothing. When nothing matches,
     * including before load finishes, a placeholder line is shown.
     */
    private void render() { if (rows == null) return; rows.removeAllViews(); count.setText("Выбрано " + selected.size() + " из " + slots); submit.setText((room.isEmpty() ? "Позвонить" : "Пригласить") + " · " + selected.size()); submit.setEnabled(!sending && !selected.isEmpty()); for (JSONObject person : people) { String id = person.optString("id"), name = person.optString("name"), phone = person.optString("phone"), alias = RecipientNames.alias(aliases, phone); if (!RecipientNames.matches(query, new String[]{name, phone, alias, person.optString("username")})) continue; CheckBox box = new CheckBox(this); box.setText(name + (alias.isEmpty() ? "" : "\nВ контактах: " + alias)); box.setTextColor(Design.INK); box.setTextSize(15); box.setMinHeight(dp(56)); box.setChecked(selected.contains(id)); box.setOnCheckedChangeListener((v,ok) -> { if (ok && selected.size() >= slots) { box.setChecked(false); Toast.makeText(this, "Максимум 5 человек в разговоре", Toast.LENGTH_SHORT).show(); return; } if (ok) selected.add(id); else selected.remove(id); count.setText("Выбрано " + selected.size() + " из " + slots); submit.setText((room.isEmpty() ? "Позвонить" : "Пригласить") + " · " + selected.size()); submit.setEnabled(!sending && !selected.isEmpty()); }); rows.addView(box); } if (rows.getChildCount() == 0) rows.addView(Design.text(this, "Никого не найдено", 14, false)); }
    /**
     * Clears sending so that, if people are still selected, render re-enables the submit button.
     */
    public void retry() { sending = false; render(); }
    /**
     * The selection is stored in its tick order, and onCreate reads it back together with the
     * query.
     */
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); b.putString("query", query); b.putStringArrayList("selected", new ArrayList<>(selected)); }
}
