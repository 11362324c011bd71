/*
 * Shows the server's groups as a list of cards and, for one chosen group, its members, with
 * editing tools for administrators. onResume calls load, which fetches and decrypts /state on a
 * background thread, stores it in state on the main thread, and redraws either the list
 * (showGroups) or one group (showGroup), depending on selected. Admin actions open dialogs
 * (rename, pickMember, removeMember, deleteGroup, confirm), and all of them end in send. send
 * POSTs the change and then calls load again. The busy flag blocks overlapping loads, and selected
 * drives the back navigation and the member URLs.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupsActivity extends MayakActivity {

    /**
     * With a single thread, fetches and saves run one at a time in the order they were submitted;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this handler because the views may only be changed on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private ScrollView scroll;
    /**
     * Holds the last decrypted /state response and stays null until the first load succeeds; its
     * "groups", "users" and "user" keys feed every screen.
     */
    private JSONObject state;
    /**
     * An empty value means the list view; otherwise it holds the id of the group on screen and is
     * used for back navigation, member URLs and restoring the screen.
     */
    private String selected = "";
    /**
     * Set when a fetch starts and cleared only in the callbacks posted to the main thread, so the
     * flag is only touched on the UI thread.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle b) {
        Design.prepare(this);
        super.onCreate(b);
        Design.window(this);
        // A saved bundle takes priority over the launching intent; if neither has a value, the
        // default is an empty string, which opens the list.
        selected = b != null ? b.getString("group_id", "") : (getIntent().getStringExtra("group_id") != null ? getIntent().getStringExtra("group_id") : "");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = tx("‹", 28, Design.INK, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Design.surface(this, Design.SURFACE, 18));
        // Matches onBackPressed: from a group it returns to the list, and from the list it closes
        // the screen.
        back.setOnClickListener(v -> { if (!selected.isEmpty()) showGroups(); else finish(); });
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        head.addView(Design.header(this, "Группы", "Состав, состояние и расписание"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        page.addView(head);
        scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body);
        // A height of 0 with weight 1 lets the scroll area fill the space between the header and
        // the navigation bar.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(Design.navigation(this, "Меню"));
        setContentView(Design.brandFrame(this, page));
    }

    private TextView tx(String text, int size, int color, boolean bold) {
        TextView view = Design.text(this, text, size, bold);
        view.setTextColor(color);
        return view;
    }

    @Override
    protected void onResume() { super.onResume(); load(); }

    /**
     * Saves the open group so the same view returns after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); b.putString("group_id", selected); b.putInt("scroll", scroll.getScrollY()); }

    private void load() {
        // A second call while a request is pending is dropped, for example when Retry is tapped
        // twice.
        if (busy) return; busy = true;
        // The placeholder appears only before the first successful load; later refreshes keep the
        // current content until new data arrives.
        if (state == null) {
            body.removeAllViews();
            body.addView(tx("Подключаем список групп…", 14, Design.MUTED, false));
        }
        // Any exception from the request or from decryption ends in the error branch, which shows
        // the message and a Retry button that calls load again.
        io.execute(() -> { try {
            JSONObject next = SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null));
            // state is replaced on the main thread; the screen is then redrawn for whatever
            // selected holds at that moment, unless the activity is finishing.
            main.post(() -> { busy = false; if (isFinishing()) return; state = next; if (selected.isEmpty()) showGroups(); else showGroup(selected); });
        } catch (Exception e) { main.post(() -> { busy = false; body.removeAllViews(); body.addView(tx("Нет соединения · " + e.getMessage(), 14, Design.RED, true)); body.addView(button("Повторить", this::load)); }); }});
    }

    /**
     * A styled TextView that works as a button and runs the given action on each tap.
     */
    private TextView button(String text, Runnable action) {
        TextView b = tx(text, 14, Design.BLUE, true); b.setGravity(Gravity.CENTER); b.setPadding(dp(12), dp(12), dp(12), dp(12)); b.setBackground(Design.surface(this, Design.SURFACE, 14)); b.setOnClickListener(v -> action.run()); return b;
    }

    private void showGroups() {
        // Clearing selected first makes back navigation and later reloads treat the screen as the
        // list.
        selected = ""; body.removeAllViews(); body.addView(tx("ГРУППЫ ГБР", 12, Design.MUTED, true));
        if (admin()) body.addView(button("＋ Создать группу", () -> rename(null)));
        JSONArray groups = state == null ? null : state.optJSONArray("groups");
        if (groups == null || groups.length() == 0) { body.addView(tx("Группы пока не созданы", 15, Design.MUTED, false)); return; }
        for (int i = 0; i < groups.length(); i++) {
            // The staff count only includes users whose group_id matches and whose active value is
            // 1 (a missing value counts as 1). For example, three members where one has active 0
            // and one was seen 10 s ago show "2 … · 1 …".
            JSONObject g = groups.optJSONObject(i); if (g == null) continue; String id = g.optString("id"); String name = g.optString("name"); int staff = 0, online = 0;
            JSONArray users = state == null ? null : state.optJSONArray("users");
            for (int u = 0; users != null && u < users.length(); u++) {
                JSONObject user = users.optJSONObject(u); if (!id.equals(user.optString("group_id")) || user.optInt("active", 1) != 1) continue; staff++; if (isOnline(user)) online++;
            }
            LinearLayout card = card();
            card.addView(tx("◈  " + name, 18, Design.INK, true));
            TextView summary = tx(staff + " сотрудников · " + online + " на связи", 13, Design.MUTED, false);
            summary.setPadding(0, dp(5), 0, dp(6)); card.addView(summary);
            card.addView(button("Открыть состав  ›", () -> showGroup(id)));
            // Tapping either the card or its button opens the same detail view.
            card.setOnClickListener(v -> showGroup(id));
            body.addView(card);
        }
    }

    private void showGroup(String id) {
        // If the group is missing from the current state, for example after it was deleted, the
        // code falls back to the list.
        JSONObject group = findGroup(id); if (group == null) { selected = ""; showGroups(); return; }
        selected = id; body.removeAllViews();
        body.addView(tx(group.optString("name"), 24, Design.INK, true));
        body.addView(tx("Сотрудники · связь и последние координаты", 12, Design.MUTED, false));
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button("Показать на карте", () -> showMap(id)), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(button("Расписание", () -> AppNavigation.open(this, ScheduleActivity.class)), new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(actions);
        if (admin()) {
            LinearLayout management = new LinearLayout(this);
            management.addView(button("＋ Добавить участника", this::pickMember), new LinearLayout.LayoutParams(0, -2, 1));
            management.addView(button("⋯ Управление", () -> groupMenu(group)), new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(management);
            body.addView(tx("Удаление из группы сохраняет аккаунт и диалоги. Перенос сохраняет будущие смены.", 12, Design.MUTED, false));
        }
        // state cannot be null here, because findGroup returned a group from it.
        JSONArray users = state.optJSONArray("users"); int count = 0;
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // Only negative active values are hidden, so a member with active 0 is still listed
            // (shown as access revoked) even though the list-card count leaves them out.
            if (user == null || user.optInt("active", 1) < 0 || !id.equals(user.optString("group_id"))) continue; count++; body.addView(personCard(user));
        }
        if (count == 0) body.addView(tx("В группе нет сотрудников", 14, Design.MUTED, false));
    }

    private View personCard(JSONObject user) {
        LinearLayout card = card();
        card.addView(tx(user.optString("name", "Участник"), 16, Design.INK, true));
        boolean active = user.optInt("active", 1) == 1;
        // Active members show as online in blue or offline in muted grey; inactive ones show as
        // revoked in red. The status is followed by the role labels and the location age.
        TextView state = tx((active ? (isOnline(user) ? "● На связи" : "Не в сети") : "Доступ отозван") + " · " + roles(user) + geo(user), 12, active ? (isOnline(user) ? Design.BLUE : Design.MUTED) : Design.RED, false);
        state.setPadding(0, dp(4), 0, dp(6)); card.addView(state);
        // The person screen receives the user as a JSON string, the group's name, and whether the
        // user can be contacted (active equal to 1).
        card.addView(button("Открыть карточку  ›", () -> startActivity(new Intent(this, PersonActivity.class).putExtra("person", user.toString()).putExtra("group", groupName(user.optString("group_id"))).putExtra("contactable", user.optInt("active", 1) == 1))));
        // The remove button is only offered for active members.
        if (admin() && user.optInt("active", 1) == 1) card.addView(button("Убрать из группы", () -> removeMember(user)));
        return card;
    }

    /**
     * This is false until state has loaded, and also when the current user's roles lack "admin".
     */
    private boolean admin() { JSONObject user = state == null ? null : state.optJSONObject("user"); return user != null && has(user, "admin"); }

    /**
     * Looks for an exact string match in the roles array; a missing array gives false.
     */
    private boolean has(JSONObject user, String role) { JSONArray roles = user.optJSONArray("roles"); for (int i = 0; roles != null && i < roles.length(); i++) if (role.equals(roles.optString(i))) return true; return false; }

    private void groupMenu(JSONObject group) {
        // Item 0 invites, 1 renames, and any other index deletes.
        new AlertDialog.Builder(this).setTitle(group.optString("name")).setItems(new String[] { "Пригласить нового сотрудника", "Переименовать группу", "Удалить группу" }, (d, item) -> {
            // selected equals this group's id, because the menu can only be opened from that
            // group's detail view.
            if (item == 0) startActivity(new Intent(this, InvitePeopleActivity.class).putExtra("group_id", selected));
            else if (item == 1) rename(group); else deleteGroup(group);
        }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * A null group means create, which posts to /admin/groups; otherwise the code posts to
     * /admin/groups/{id} with the new name.
     */
    private void rename(JSONObject group) {
        EditText input = new EditText(this); input.setSingleLine(true); input.setHint("Название группы"); if (group != null) input.setText(group.optString("name"));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(group == null ? "Новая группа" : "Название группы").setView(input).setPositiveButton("Сохранить", null).setNegativeButton("Отмена", null).create();
        // The positive listener is replaced after show so an empty name only sets an error and
        // keeps the dialog open; the default listener would dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String name = input.getText().toString().trim(); if (name.isEmpty()) { input.setError("Введите название"); return; } send(dialog, group == null ? "/admin/groups" : "/admin/groups/" + group.optString("id"), Api.obj("name", name), "Группа сохранена"); }));
        dialog.show();
    }

    private void pickMember() {
        // Candidates are active users with the "responder" role who are not already in the
        // selected group.
        ArrayList<JSONObject> candidates = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>(); JSONArray users = state.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i); if (user == null || user.optInt("active", 1) != 1 || !has(user, "responder") || selected.equals(user.optString("group_id"))) continue; candidates.add(user); String old = groupName(user.optString("group_id")); labels.add(user.optString("name") + " · " + (old.isEmpty() ? "без группы" : old));
        }
        // The invite entry is added last, so its index equals candidates.size() and every earlier
        // index matches candidates.
        labels.add("＋ Пригласить нового сотрудника");
        new AlertDialog.Builder(this).setTitle("Добавить в " + groupName(selected)).setItems(labels.toArray(new String[0]), (d, which) -> {
            if (which == candidates.size()) { startActivity(new Intent(this, InvitePeopleActivity.class).putExtra("group_id", selected)); return; }
            // A JSON null group is read by optString as the text "null", so it is treated as
            // having no group.
            JSONObject user = candidates.get(which); String oldGroup = user.optString("group_id", ""); if ("null".equals(oldGroup)) oldGroup = "";
            // previous_group_id is sent with the request, and the confirmation text says whether
            // this is a plain add or a transfer together with shifts.
            confirm("Добавить участника?", user.optString("name") + (oldGroup.isEmpty() ? " будет добавлен в группу." : " будет перенесён из «" + groupName(oldGroup) + "» вместе с текущими и будущими сменами."), "Добавить", "/admin/groups/" + selected + "/members/" + user.optString("id"), Api.obj("previous_group_id", oldGroup), "Участник добавлен");
        }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Uses the same members URL as adding, with a remove flag in place of a previous group.
     */
    private void removeMember(JSONObject user) { confirm("Убрать из группы?", user.optString("name") + " сохранит аккаунт и диалоги, но перестанет получать вызовы этой ГБР. При наличии смен сначала измените расписание.", "Убрать", "/admin/groups/" + selected + "/members/" + user.optString("id"), Api.obj("remove", true), "Участник убран из группы"); }

    private void deleteGroup(JSONObject group) {
        // Position 0 means no transfer and sends an empty replacement id, matching the "only an
        // empty group" label.
        ArrayList<String> ids = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>(); ids.add(""); labels.add("Без переноса · только пустая группа"); JSONArray groups = state.optJSONArray("groups");
        // The group being deleted is left out as a target; ids and labels grow together, so a
        // spinner position maps directly to an id.
        for (int i = 0; groups != null && i < groups.length(); i++) { JSONObject g = groups.optJSONObject(i); if (g == null || selected.equals(g.optString("id"))) continue; ids.add(g.optString("id")); labels.add("Перенести в «" + g.optString("name") + "»"); }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(8), dp(20), dp(8)); box.addView(tx("Выберите, куда перенести сотрудников, активные вызовы и расписание.", 14, Design.INK, false));
        Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels)); box.addView(spinner);
        // The id is copied when the dialog is built, so the delete URL stays fixed even if
        // selected changes later.
        String id = selected;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Удалить «" + group.optString("name") + "»?").setView(box).setPositiveButton("Удалить", null).setNegativeButton("Отмена", null).create();
        // The spinner is read at tap time, so the last choice made is the one sent.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> send(dialog, "/admin/groups/" + id, Api.obj("delete", true, "replacement_group_id", ids.get(spinner.getSelectedItemPosition())), "Группа удалена")));
        dialog.show();
    }

    /**
     * The positive listener is attached on show so send can keep the dialog open and locked while
     * the request runs.
     */
    private void confirm(String title, String message, String action, String url, JSONObject payload, String success) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(action, null).setNegativeButton("Отмена", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> send(dialog, url, payload, success)));
        dialog.show();
    }

    private void send(AlertDialog dialog, String url, JSONObject payload, String success) {
        // Disabling the button and changing its label stops repeated submits; the original text is
        // kept so it can be restored on failure.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE); CharSequence old = positive.getText(); positive.setEnabled(false); positive.setText("Сохраняем…");
        // On success the dialog closes, a toast appears, and load redraws the screen; if the open
        // group no longer exists, showGroup falls back to the list. On failure the button is
        // re-enabled and the server message is shown in a dialog.
        io.execute(() -> { try { Api.call(this, "POST", url, payload); main.post(() -> { if (isDestroyed()) return; dialog.dismiss(); Toast.makeText(this, success, Toast.LENGTH_SHORT).show(); load(); }); } catch (Exception e) { main.post(() -> { if (isDestroyed()) return; positive.setEnabled(true); positive.setText(old); new AlertDialog.Builder(this).setTitle("Не удалось сохранить").setMessage(e.getMessage()).setPositiveButton("Понятно", null).show(); }); } });
    }

    /**
     * Inside a group, back returns to the list instead of leaving the screen.
     */
    @Override public void onBackPressed() { if (!selected.isEmpty()) showGroups(); else super.onBackPressed(); }
    /**
     * Each card fills the full width, wraps its height, and has vertical margins so stacked cards
     * are spaced apart.
     */
    private LinearLayout card() { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14), dp(13), dp(14), dp(13)); card.setBackground(Design.surface(this, Design.SURFACE, 18)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(7), 0, dp(7)); card.setLayoutParams(p); return card; }
    /**
     * The map receives every user and group as JSON strings, with "[]" when either is absent, plus
     * the group to focus on.
     */
    private void showMap(String id) {
        JSONObject group = findGroup(id);
        startActivity(new Intent(this, MapActivity.class)
                .putExtra("fleet_mode", true)
                .putExtra("users", state.optJSONArray("users") == null ? "[]" : state.optJSONArray("users").toString())
                .putExtra("groups", state.optJSONArray("groups") == null ? "[]" : state.optJSONArray("groups").toString())
                .putExtra("group_id", id)
                .putExtra("group_name", group == null ? "" : group.optString("name")));
    }
    private int dp(int value) { return Design.dp(this, value); }
    /**
     * A linear search that returns null when state has not loaded or no id matches.
     */
    private JSONObject findGroup(String id) { JSONArray rows = state == null ? null : state.optJSONArray("groups"); for (int i = 0; rows != null && i < rows.length(); i++) if (id.equals(rows.optJSONObject(i).optString("id"))) return rows.optJSONObject(i); return null; }
    // Online means active and seen within the last 30 seconds.
    private boolean isOnline(JSONObject user) { long seen = user.optLong("last_seen", 0); return user.optInt("active", 1) == 1 && seen > 0 && System.currentTimeMillis() - seen < 30000; }
    /**
     * Returns an empty string for an unknown id; pickMember turns that into the no-group label.
     */
    private String groupName(String id) { JSONObject g = findGroup(id); return g == null ? "" : g.optString("name"); }
    /**
     * location_at is in epoch milliseconds and the age is floored to minutes; for example 150000
     * ms ago gives 2. Negative ages clamp to 0, and anything under a minute reads as recent.
     */
    private String geo(JSONObject user) { long seen = user.optLong("location_at", 0); if (seen <= 0) return " · геопозиция неизвестна"; long minutes = Math.max(0, (System.currentTimeMillis() - seen) / 60000L); return " · геопозиция " + (minutes < 1 ? "обновлена недавно" : minutes + " мин. назад"); }
    /**
     * Known role codes map to display labels, unknown codes are shown as they are, and the labels
     * are joined with " · ".
     */
    private String roles(JSONObject u) { JSONArray r = u.optJSONArray("roles"); ArrayList<String> out = new ArrayList<>(); for (int i = 0; r != null && i < r.length(); i++) out.add("responder".equals(r.optString(i)) ? "ГБР" : "dispatcher".equals(r.optString(i)) ? "Диспетчер" : "admin".equals(r.optString(i)) ? "Администратор" : "client".equals(r.optString(i)) ? "Клиент" : r.optString(i)); return TextUtils.join(" · ", out); }
    /**
     * shutdownNow interrupts any pending fetch or save; their posted callbacks check isFinishing
     * or isDestroyed before touching the UI.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
