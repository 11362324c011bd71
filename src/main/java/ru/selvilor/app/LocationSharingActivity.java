/*
 * Builds the location-sharing settings screen in one of two forms, chosen by the quick_share
 * extra. The full form lists active outgoing grants, the general rule editor and people sharing
 * with the user; the quick form only adds chosen recipients on top of existing ones. load()
 * fetches server state on the background executor, may replace policy and recipients with
 * on-device consent grants, then posts to the main thread to seed fields once and redraw. save()
 * and postSave() validate, may ask for location permission, record the choice through
 * LocationGrantRuntime, then post it to the server and start or stop sharing from the returned
 * effective state. A package-local broadcast after each change makes resumed instances of this
 * screen reload.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationSharingActivity extends MayakActivity {
    /**
     * Receives the hour count picked in chooseDuration: 1, 12, 24, or 0 for no term.
     */
    private interface Choice { void select(int hours); }
    /**
     * One worker thread, so load, postSave and changeGrant tasks run one at a time in submission
     * order, and a reload queued after a save sees the saved state.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post their results here because views may only be touched on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * data holds the last server response and stays null until a load succeeds; renderContacts
     * treats null as an empty contact list.
     */
    private JSONObject data; private LinearLayout form, accessBox, contactsBox, incomingBox; private EditText search;
    /**
     * modeButton and frequencyButton are built even in quick mode, where they are never added to
     * the layout, because updateFields sets their text unconditionally.
     */
    private Button modeButton, durationButton, frequencyButton, applyButton; private TextView selection, status, incomingHeading; private LinearLayout recipientSection;
    /**
     * picked keeps insertion order, which is the order sent as recipient_ids. restored stops the
     * first load from overwriting values brought back from saved state, loaded gates save() and
     * the one-time seeding, and busy blocks overlapping saves or grant changes.
     */
    private final Set<String> picked = new LinkedHashSet<>(); private boolean loaded, restored, busy, quick, durationChanged;
    /**
     * actionId is sent as "id" to both the device record and the server; it survives rotation and
     * failed attempts, so a retry reuses it, and is replaced only after a successful full-form
     * save.
     */
    private String quickRecipient = ""; private String actionId = UUID.randomUUID().toString(); private Runnable permissionAction;
    /**
     * The policy actually shown, either the server's or the one rebuilt from local consent; it
     * drives the duration label and the rule summary.
     */
    private JSONObject displayedPolicy;
    /**
     * mode 0, 1 and 2 are off, selected and all, matching the mode dialog's item indexes. On first
     * load, hours becomes the remaining term rounded, at least 1, then bucketed: over 12 gives 24,
     * 2 to 12 gives 12. For example, 5.4 h rounds to 5 and becomes 12; 30 h becomes 24; a zero or
     * missing expiry gives 0, meaning no term.
     */
    private int mode = 1, hours = 1, seconds = 60;
    /**
     * Lets onPause unregister only what onResume registered.
     */
    private boolean registered;
    /**
     * Reloads on the change broadcast; it is registered only between onResume and onPause.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { load(); } };

    private LinearLayout column() { LinearLayout x = new LinearLayout(this); x.setOrientation(LinearLayout.VERTICAL); return x; }
    private int dp(int v) { return Design.dp(this, v); }
    private TextView text(String s, int sp, boolean strong) { TextView x = Design.text(this, s, sp, strong); x.setPadding(0, dp(4), 0, dp(4)); return x; }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the 48dp minimum height keeps each button a
     * full touch target.
     */
    private Button button(String title) { Button b = new Button(this); b.setAllCaps(false); b.setText(title); b.setTextSize(14); b.setTextColor(Design.INK); b.setMinHeight(dp(48)); b.setPadding(dp(12), dp(6), dp(12), dp(6)); b.setBackground(Design.surface(this, Design.SURFACE, 14)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(6), 0, dp(6)); b.setLayoutParams(p); return b; }
    /**
     * The card adds itself to the parent and is returned so callers can fill it.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout c = column(); c.setPadding(dp(12), dp(8), dp(12), dp(10)); c.setBackground(Design.surface(this, Design.SURFACE, 16)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8); parent.addView(c, p); return c; }
    /**
     * Zero or negative means no expiry; any other value is formatted in local time as day.month
     * hour:minute.
     */
    private String term(long value) { return value <= 0 ? "До отключения" : "До " + DateFormat.format("dd.MM HH:mm", value); }
    /**
     * The chosen hours are shown in quick mode, after the user picked a term, or before a policy
     * exists. Otherwise the policy's real expiry is shown, so an untouched full form reflects the
     * server's term rather than the bucketed hours.
     */
    private String duration() {
        if (quick || durationChanged || data == null || displayedPolicy == null) return hours == 0 ? "Без срока · до отключения" : hours + " ч";
        return term(displayedPolicy.optLong("expires_at", 0));
    }
    /**
     * Only 30 is below 60; other values show whole minutes, so 300 shows as "5 мин".
     */
    private String frequency() { return seconds < 60 ? "30 секунд" : (seconds / 60) + " мин"; }
    private String modeName() { return mode == 0 ? "Общий доступ отключён" : mode == 2 ? "Всем контактам с личным диалогом" : "Выбранным собеседникам"; }

    @Override public void onCreate(Bundle saved) {
        Design.prepare(this); super.onCreate(saved); Design.window(this); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Quick mode is requested by the caller, optionally with one recipient to preselect.
        quick = getIntent().getBooleanExtra("quick_share", false);
        quickRecipient = getIntent().getStringExtra("recipient_id");
        if (quickRecipient == null) quickRecipient = "";
        // Restoring sets restored, so the first load keeps these values instead of reseeding them
        // from the server.
        if (saved != null) { restored = true; mode = saved.getInt("mode", 1); hours = saved.getInt("hours", 1); seconds = saved.getInt("seconds", 60); durationChanged = saved.getBoolean("durationChanged"); actionId = saved.getString("actionId", actionId); ArrayList<String> ids = saved.getStringArrayList("picked"); if (ids != null) picked.addAll(ids); }
        LinearLayout root = column(); root.setBackgroundColor(Design.PAGE); root.setFitsSystemWindows(true);
        Button back = button(quick ? "‹  Добавить доступ" : "‹  Кому видна моя геопозиция");
        back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); back.setOnClickListener(v -> finish()); root.addView(back);
        ScrollView scroll = new ScrollView(this); LinearLayout page = column(); page.setPadding(dp(16), dp(8), dp(16), dp(16)); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(text(quick ? "Добавятся только выбранные люди. Остальные получатели и их сроки сохранятся." : "Здесь видны все действующие доступы. Шлейф передаётся зашифрованным и удаляется из рабочего хранилища после прекращения доступа.", 14, false));
        // The grant list and the toggle for the rule editor exist only in the full form.
        accessBox = column(); if (!quick) page.addView(accessBox); Button compact = button("Общие настройки  ▾"); if (!quick) page.addView(compact);
        // The editor is always open in quick mode. In the full form it starts collapsed unless it
        // was open when state was saved, and the toggle flips both visibility and arrow.
        form = card(page); form.setVisibility(quick || saved != null && saved.getBoolean("editor") ? LinearLayout.VISIBLE : LinearLayout.GONE); compact.setOnClickListener(v -> { form.setVisibility(form.getVisibility() == LinearLayout.VISIBLE ? LinearLayout.GONE : LinearLayout.VISIBLE); compact.setText(form.getVisibility() == LinearLayout.VISIBLE ? "Общие настройки  ▴" : "Общие настройки  ▾"); });
        form.addView(text(quick ? "Получатели и срок" : "Общее правило передачи", 18, true));
        // The dialog's checked index is the mode value itself, so choosing an item stores it
        // directly.
        modeButton = button(modeName()); if (!quick) form.addView(modeButton); modeButton.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Общий доступ").setSingleChoiceItems(new String[] {"Отключить всю передачу", "Выбранным собеседникам", "Всем контактам с личным диалогом"}, mode, (d, which) -> { mode = which; updateFields(); d.dismiss(); }).setNegativeButton("Отмена", null).show());
        recipientSection = column(); form.addView(recipientSection); selection = text("Выбрано: 0", 13, true); recipientSection.addView(selection);
        // The saved query is restored before the watcher is attached on the next line, so setting
        // it does not trigger a render.
        search = new EditText(this); search.setSingleLine(true); search.setHint("Найти собеседника"); search.setTextColor(Design.INK); search.setHintTextColor(Design.MUTED); search.setTextSize(15); search.setMinHeight(dp(48)); recipientSection.addView(search); if (saved != null) search.setText(saved.getString("query", "")); ScrollView choices = new ScrollView(this); contactsBox = column(); choices.addView(contactsBox); recipientSection.addView(choices, new LinearLayout.LayoutParams(-1, dp(210)));
        // Each keystroke rebuilds the contact list with the new filter.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ renderContacts(); } public void afterTextChanged(Editable s){} });
        // Picking a term sets durationChanged, which switches the label to the chosen hours and
        // turns off preserve_expiry on save.
        durationButton = button("Срок · " + duration() + "  ›"); form.addView(durationButton); durationButton.setOnClickListener(v -> chooseDuration(h -> { hours = h; durationChanged = true; updateFields(); }));
        // Item indexes map to 30, 60, 120 and 300 seconds.
        frequencyButton = button("Частота · " + frequency() + "  ›"); if (!quick) form.addView(frequencyButton); else form.addView(text("Частота обновления следует общим настройкам. При просмотре карты включается ускоренное обновление.", 12, false)); frequencyButton.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Частота обновления").setItems(new String[] {"30 секунд", "1 минута · рекомендовано", "2 минуты", "5 минут · экономия заряда"}, (d, which) -> { seconds = new int[] {30,60,120,300}[which]; updateFields(); }).setNegativeButton("Отмена", null).show());
        // In the full form this button applies the general rule; the quick form saves through the
        // bottom button instead.
        if (!quick) { Button save = button("Применить общее правило"); form.addView(save); save.setOnClickListener(v -> save()); }
        status = text(quick ? "Загружаем доступы…" : "Загружаем доступы…", 13, false); page.addView(status);
        // The incoming views exist only in the full form; renderAccess returns early in quick
        // mode, so they are never touched there.
        if (!quick) { Button fleet = button("Контакты на карте  ›"); page.addView(fleet); fleet.setOnClickListener(v -> startActivity(new Intent(this, MapActivity.class).putExtra("fleet_mode", true))); incomingHeading = text("Кто поделился со мной", 18, true); incomingHeading.setVisibility(View.GONE); page.addView(incomingHeading); incomingBox = column(); page.addView(incomingBox); }
        // In quick mode the bottom button saves; in the full form it opens another instance of
        // this screen in quick mode.
        LinearLayout bottom = column(); bottom.setPadding(dp(16), dp(8), dp(16), dp(8)); applyButton = button(quick ? "Добавить выбранным" : "Добавить получателей"); applyButton.setTextColor(Design.PAGE); applyButton.setBackground(Design.surface(this, Design.BLUE, 14)); applyButton.setOnClickListener(v -> { if (quick) save(); else startActivity(new Intent(this, LocationSharingActivity.class).putExtra("quick_share", true)); }); bottom.addView(applyButton, new LinearLayout.LayoutParams(-1, -2)); root.addView(bottom);
        // The root takes focus so the search field does not start focused. This is the first load;
        // onResume reloads only once loaded is set.
        root.setFocusableInTouchMode(true); setContentView(root); root.requestFocus(); load();
    }

    /**
     * Item indexes map to 1, 12, 24 and 0 hours, where 0 means until switched off.
     */
    private void chooseDuration(Choice listener) { new AlertDialog.Builder(this).setTitle("Срок доступа").setItems(new String[] {"1 час", "12 часов", "24 часа", "Без срока · до отключения"}, (d, which) -> listener.select(new int[] {1, 12, 24, 0}[which])).setNegativeButton("Отмена", null).show(); }
    /**
     * In the full form the recipient list is shown only for mode 1, and the term is hidden only
     * for mode 0. For example, mode 2 hides the list but keeps the term button.
     */
    private void updateFields() { modeButton.setText(modeName() + "  ›"); recipientSection.setVisibility(!quick && mode != 1 ? View.GONE : View.VISIBLE); durationButton.setText("Срок · " + duration() + "  ›"); durationButton.setVisibility(quick || mode != 0 ? View.VISIBLE : View.GONE); frequencyButton.setText("Частота · " + frequency() + "  ›"); selection.setText("Выбрано: " + picked.size()); }
    // When consent is kept on the device, the locally stored grants replace the server's policy and recipients.
    private void load() { if (isDestroyed()) return; io.execute(() -> { try { JSONObject server = Api.call(this, "GET", "/link/location-sharing", null); JSONObject local = LocationGrantRuntime.consentRequired(this) ? E2eeStore.open(this).groupState("location-consent") : null; main.post(() -> { if (isDestroyed()) return; data = server; JSONObject policy = server.optJSONObject("policy"); JSONArray recipients = server.optJSONArray("recipients"); if (local != null) { JSONArray local_recipients = new JSONArray(); JSONObject permissions = local.optJSONObject("general"); Object expires = JSONObject.NULL; if (permissions != null) { Iterator<String> keys = permissions.keys(); while (keys.hasNext()) { String id = keys.next(); JSONObject permission = permissions.optJSONObject(id); if (permission == null) continue; if (permission.isNull("access_until") || permission.optLong("access_until") > System.currentTimeMillis()) { local_recipients.put(Api.obj("id", id)); expires = permission.opt("access_until"); } } } policy = Api.obj("mode", local_recipients.length() > 0 ? "selected" : "off", "expires_at", expires, "interval_seconds", 60); recipients = local_recipients; } displayedPolicy = policy; if (!loaded) { if (!restored) { mode = quick ? 1 : ("all".equals(policy.optString("mode")) ? 2 : "selected".equals(policy.optString("mode")) ? 1 : 0); seconds = policy.optInt("interval_seconds", 60); long expires = policy.optLong("expires_at"); hours = quick ? 1 : expires == 0 ? 0 : (int) Math.max(1, Math.round((expires - System.currentTimeMillis()) / 3600000d)); if (hours > 12) hours = 24; else if (hours > 1) hours = 12; if (quick) { if (!quickRecipient.isEmpty()) picked.add(quickRecipient); } else if (recipients != null) for (int i = 0; i < recipients.length(); i++) picked.add(recipients.optJSONObject(i).optString("id")); } loaded = true; } renderContacts(); renderAccess(); updateFields(); status.setText(quick ? "Доступ включится только после нажатия кнопки добавления." : local != null && local.length() == 0 ? "После обновления выберите получателей на этом телефоне. Сервер не может включить доступ за вас." : "Изменения применяются только по вашему действию."); }); } catch (Exception e) { main.post(() -> status.setText("Не удалось загрузить доступы: " + e.getMessage())); } }); }

    private void renderContacts() {
        // The query is trimmed and lowercased with Locale.ROOT; an empty query matches every name.
        if (contactsBox == null) return; contactsBox.removeAllViews(); JSONArray contacts = data == null ? null : data.optJSONArray("contacts"); String query = search.getText().toString().trim().toLowerCase(Locale.ROOT); int shown = 0;
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i); String name = contact.optString("name"), id = contact.optString("id"); if (!name.toLowerCase(Locale.ROOT).contains(query)) continue;
            // Toggling a box edits picked directly. Ids seeded from server recipients stay
            // selected and counted even when no box shows them.
            CheckBox check = new CheckBox(this); check.setText(name); check.setTextColor(Design.INK); check.setTextSize(14); check.setMinHeight(dp(48)); check.setChecked(picked.contains(id)); check.setOnCheckedChangeListener((v,c) -> { if (c) picked.add(id); else picked.remove(id); selection.setText("Выбрано: " + picked.size()); }); contactsBox.addView(check); shown++;
        }
        // The count is refreshed even when nothing matches.
        if (shown == 0) contactsBox.addView(text("Нет подходящих собеседников. Сначала откройте личный диалог.", 13, false)); selection.setText("Выбрано: " + picked.size());
    }
    private void renderAccess() {
        // data is never null here because renderAccess is only called from load after data is set.
        if (quick) return; accessBox.removeAllViews(); JSONArray active = data.optJSONArray("effective_recipients"); data.optJSONArray("additional_grants");
        accessBox.addView(text(active == null || active.length() == 0 ? "Геопозиция никому не передаётся" : "Доступ предоставлен · " + active.length(), 18, true));
        for (int i = 0; active != null && i < active.length(); i++) {
            // Each effective recipient gets a card with its term and whether it comes from a
            // separate grant or the general rule.
            JSONObject grant = active.optJSONObject(i); LinearLayout card = card(accessBox); card.addView(text(grant.optString("name"), 16, true)); card.addView(text(term(grant.optLong("expires_at", 0)) + (grant.optBoolean("separate") ? " · отдельный доступ" : " · общее правило"), 13, false));
            // Only separate grants can be edited. Changing the term asks for location permission
            // first; removal only needs confirmation and sends 0 hours with revoke set.
            if (grant.optBoolean("separate")) { Button modify = button("Срок и отключение  ›"); card.addView(modify); String id = grant.optString("id"); modify.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(grant.optString("name")).setItems(new String[] {"Изменить отдельный срок", "Убрать отдельный доступ"}, (d, which) -> { if (which == 0) chooseDuration(h -> ensurePermission(() -> changeGrant(id, h, false))); else new AlertDialog.Builder(this).setMessage("Убрать отдельный доступ? Если человек входит в общее правило, доступ по этому правилу продолжится.").setPositiveButton("Убрать", (x,y) -> changeGrant(id, 0, true)).setNegativeButton("Отмена", null).show(); }).setNegativeButton("Отмена", null).show()); }
        }
        // The shown policy is preferred so the summary matches the local consent view when one is
        // used.
        JSONObject policy = displayedPolicy == null ? data.optJSONObject("policy") : displayedPolicy;
        String modeText = "all".equals(policy.optString("mode")) ? "все контакты" : "selected".equals(policy.optString("mode")) ? "выбранные контакты" : "отключено";
        accessBox.addView(text("Общее правило: " + modeText + ". Отдельные доступы показаны выше.", 12, false));
        incomingBox.removeAllViews(); JSONArray incoming = data.optJSONArray("incoming");
        // Each person sharing with the user opens the map focused on that user_id.
        for (int i = 0; incoming != null && i < incoming.length(); i++) { JSONObject item = incoming.optJSONObject(i); Button open = button(item.optString("name") + " · " + term(item.optLong("expires_at")) + "  ›"); incomingBox.addView(open); open.setOnClickListener(v -> startActivity(new Intent(this, MapActivity.class).putExtra("fleet_mode", true).putExtra("focus_person", item.optString("user_id")))); }
        // The heading is hidden when nobody shares.
        incomingHeading.setVisibility(incoming == null || incoming.length() <= 0 ? View.GONE : View.VISIBLE);
    }

    private void ensurePermission(Runnable run) {
        // Either coarse or fine location is enough. Otherwise both are requested with code 844,
        // and the action waits in permissionAction until onRequestPermissionsResult.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { permissionAction = null; run.run(); }
        else { permissionAction = run; requestPermissions(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 844); }
    }

    /**
     * Nothing is sent before the first load or while a save runs. Selected mode needs at least one
     * recipient. Switching everything off asks for confirmation but not permission.
     */
    private void save() { if (!loaded || busy) return; if ((quick || mode == 1) && picked.isEmpty()) { status.setText("Выберите хотя бы одного получателя."); return; } if (!quick && mode == 0) new AlertDialog.Builder(this).setTitle("Отключить всю передачу?").setMessage("Все общие и отдельные доступы будут прекращены. Зашифрованные точки и шлейф удалятся из рабочего хранилища сервера.").setPositiveButton("Отключить всё", (d,w) -> postSave()).setNegativeButton("Отмена", null).show(); else ensurePermission(this::postSave); }
    private void postSave() {
        // Quick mode always sends "selected"; in the full form mode 2 maps to "all" and mode 0 to
        // "off".
        if (busy) return; busy = true; applyButton.setEnabled(false); status.setText("Сохраняем доступ…"); JSONArray ids = new JSONArray(); for (String id : picked) ids.put(id); String nextMode = quick || mode == 1 ? "selected" : mode == 2 ? "all" : "off";
        // No term is sent as JSON null. additive is true only in quick mode, and preserve_expiry
        // is set when the full form's term was left untouched.
        Object duration = hours == 0 ? JSONObject.NULL : hours; JSONObject payload = Api.obj("mode", nextMode, "duration_hours", duration, "interval_seconds", seconds, "recipient_ids", ids, "additive", quick, "id", actionId, "preserve_expiry", !quick && !durationChanged);
        // In "all" mode the device recipients are every contact id from the last load; otherwise
        // they are the picked ids.
        JSONArray cryptographicRecipients = new JSONArray(); if (mode == 2 && !quick) { JSONArray contacts = data.optJSONArray("contacts"); for (int i = 0; contacts != null && i < contacts.length(); i++) cryptographicRecipients.put(contacts.optJSONObject(i).optString("id")); } else for (String id : picked) cryptographicRecipients.put(id);
        // Values are copied into finals so the background task uses the choices from the moment of
        // the tap. Off sends an empty list; quick sends "add", full sends "replace".
        final String deviceKind = !quick && mode == 0 ? "off" : quick ? "add" : "replace"; final JSONArray deviceRecipients = !quick && mode == 0 ? new JSONArray() : cryptographicRecipients; final int deviceHours = hours; final boolean devicePreserve = !quick && !durationChanged; final String deviceAction = actionId;
        io.execute(() -> { try {
            // The device record is written before the server call, so if it throws, nothing is
            // posted.
            LocationGrantRuntime.choose(this, Api.obj("id", deviceAction, "kind", deviceKind, "recipients", deviceRecipients, "hours", deviceHours, "preserve_expiry", devicePreserve)); JSONObject response = Api.call(this, "POST", "/link/location-sharing", payload); JSONObject effective = response.optJSONObject("effective");
            // An effective "off" clears stored telemetry and mode prefs and sends the stop action
            // to LinkLocationService; any other result starts sharing from the effective state.
            if (effective != null && "off".equals(effective.optString("mode"))) { LocationTelemetry.clearLink(this); Api.prefs(this).edit().putString("link_location_mode", "off").remove("link_location_expires").apply(); startService(new Intent(this, LinkLocationService.class).setAction("ru.selvilor.app.LINK_LOCATION_STOP")); }
            else LocationGrantRuntime.start(this, effective); main.post(() -> { busy = false; applyButton.setEnabled(true); sendBroadcast(new Intent("ru.selvilor.app.LINK_LOCATION_CHANGED").setPackage(getPackageName())); if (quick) finish(); else { actionId = UUID.randomUUID().toString(); durationChanged = false; load(); } });
        } catch (Exception e) { main.post(() -> { busy = false; applyButton.setEnabled(true); status.setText("Не удалось сохранить: " + e.getMessage()); }); } });
    }
    /**
     * Each change gets a fresh id, kind set-extra or revoke-extra, and never preserves expiry.
     * Like postSave, it writes the device record, posts to the server, then starts sharing from
     * the effective state and reloads.
     */
    private void changeGrant(String recipient, int newHours, boolean revoke) { if (busy) return; busy = true; io.execute(() -> { try { LocationGrantRuntime.choose(this, Api.obj("id", UUID.randomUUID().toString(), "kind", revoke ? "revoke-extra" : "set-extra", "recipients", new JSONArray().put(recipient), "hours", newHours, "preserve_expiry", false)); JSONObject response = Api.call(this, "POST", revoke ? "/link/location-grants/revoke" : "/link/location-grants/update", Api.obj("recipient_user_id", recipient, "hours", newHours)); LocationGrantRuntime.start(this, response.optJSONObject("effective")); main.post(() -> { busy = false; load(); }); } catch (Exception e) { main.post(() -> { busy = false; status.setText("Не удалось изменить доступ: " + e.getMessage()); }); } }); }
    /**
     * Any granted entry is enough. The pending action is cleared before it runs. A denial or a
     * cancelled request, which yields no grants, leaves everything unchanged and says so.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grants) { super.onRequestPermissionsResult(requestCode,permissions,grants); boolean allowed=false; for (int value:grants) if (value==PackageManager.PERMISSION_GRANTED) allowed=true; Runnable pending=permissionAction; permissionAction=null; if (allowed && pending!=null) pending.run(); else status.setText("Разрешение не выдано. Доступы не изменены."); }
    /**
     * On API 33 and later the receiver is registered as not exported. Reloading only when loaded
     * avoids a second fetch beside the one from onCreate.
     */
    @Override protected void onResume() { super.onResume(); if (!registered) { IntentFilter filter=new IntentFilter("ru.selvilor.app.LINK_LOCATION_CHANGED"); if (Build.VERSION.SDK_INT >= 33) registerReceiver(updates, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(updates, filter); registered = true; } if (loaded) load(); }
    /**
     * Unregistering here means broadcasts sent while paused are missed, and onResume reloads
     * instead.
     */
    @Override protected void onPause() { if (registered) { unregisterReceiver(updates); registered = false; } super.onPause(); }
    /**
     * The editor flag restores the open or collapsed state of the rule form.
     */
    @Override protected void onSaveInstanceState(Bundle saved) { saved.putInt("mode", mode); saved.putInt("hours", hours); saved.putInt("seconds", seconds); saved.putBoolean("durationChanged", durationChanged); saved.putString("actionId", actionId); saved.putStringArrayList("picked", new ArrayList<>(picked)); saved.putString("query", search.getText().toString()); saved.putBoolean("editor", form.getVisibility() == LinearLayout.VISIBLE); super.onSaveInstanceState(saved); }
    /**
     * shutdown() lets a queued task finish. Once the activity is destroyed, load() starts no
     * request and a running one skips its UI update.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
