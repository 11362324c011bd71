/*
 * Reads the device phone book, turns each number into one normalized entry, then sends the numbers
 * in batches to the server's resolve endpoint to find which ones belong to registered users. It
 * then lists the contacts, split by whether they matched, with search, favorites, chat, invite and
 * dial actions. Blocking work (contacts query, network calls, favorites storage) runs on one
 * background executor, and its results are applied on the UI thread behind an isDestroyed check.
 * render rebuilds the whole body, including the status, sync button, search field and list views,
 * while renderList rebuilds only the contact rows. A successful phone-book load starts a sync on
 * its own, so opening the screen with permission already granted runs the whole chain.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Phone-book contacts matched against registered app users. */
public final class LinkContactsActivity extends MayakActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int CONTACTS_PERMISSION = 941;
    /**
     * A single thread, so phone-book reads, sync batches and favorite reads and writes run one
     * after another in submit order and never overlap; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * One entry per normalized phone, sorted by lower-cased name; only the UI thread replaces it,
     * which is why startSync iterates over a copy.
     */
    private final ArrayList<PhoneContact> contacts = new ArrayList<>();
    /**
     * Server matches keyed by the phone string the server returns; renderList looks contacts up by
     * contact.phone, so both must use the same normalized form for a match to show.
     */
    private final Map<String, AppContact> appContacts = new HashMap<>();
    /**
     * Holds server person ids, not phone numbers; isFavorite maps a contact to its id through
     * appContacts before checking this set.
     */
    private final Set<String> favoriteIds = new HashSet<>();
    /**
     * These views are recreated by every render call, so fields always point at the newest
     * instances; list stays null until the first render, and renderList returns early until then.
     */
    private LinearLayout root, list, body;
    private EditText search;
    private TextView status, syncButton;
    /**
     * filter takes only "installed" or "invite"; searchQuery keeps the typed text so the EditText
     * recreated by render can be refilled.
     */
    private String filter = "installed", searchQuery = "";
    /**
     * loading guards against overlapping phone-book reads, syncing against overlapping syncs, and
     * syncComplete switches unmatched rows from "check" to "invite by SMS"; callStarting blocks a
     * second call request while one is pending.
     */
    private boolean loading = false, syncing = false, phonebookLoaded = false, syncComplete = false, callStarting = false;

    /**
     * Converts dp to pixels, rounding to nearest; for example, 14 dp at density 2.75 gives 38.5 +
     * 0.5 = 39 px.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable shape(int color, int radius) { return Design.surface(this, color, radius); }

    /**
     * Shared text factory: applies the colour and a fixed 7/5 dp padding on top of Design.text.
     */
    private TextView t(String s, int sp, int color, boolean bold) {
        TextView v = Design.text(this, s, sp, bold);
        v.setTextColor(color);
        v.setPadding(dp(7), dp(5), dp(7), dp(5));
        return v;
    }

    private LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Filled button with at least 48 dp height; the click plays a key haptic before running the
     * action.
     */
    private TextView button(String text, int color, Runnable action) {
        TextView button = t(text, 14, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(2);
        button.setMinHeight(dp(48));
        button.setBackground(shape(color, 15));
        button.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); action.run(); });
        return button;
    }

    @Override public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved);
        Design.window(this);
        build();
        // Favorites load off the UI thread; the UI callback replaces the whole set and redraws
        // only the rows. Any exception skips the callback, so favoriteIds stays empty.
        io.execute(() -> {
            try {
                ContactPreferences.load(this);
                Set<String> ids = LinkFavoritesStore.favoritePeopleIds(this);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    favoriteIds.clear(); favoriteIds.addAll(ids); renderList();
                });
            } catch (Exception ignored) {
                // Favorites stay empty if they cannot be loaded.
            }
        });
    }

    /**
     * Builds the fixed frame once: back label, scrollable body and bottom navigation. Later
     * redraws touch only body.
     */
    private void build() {
        root = col();
        root.setPadding(dp(14), dp(10), dp(14), dp(8));
        root.setBackgroundColor(Color.TRANSPARENT);
        TextView back = t("‹  Контакты", 16, Design.INK, true);
        back.setOnClickListener(v -> finish());
        back.setMinHeight(dp(48));
        root.addView(back, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        body = col();
        body.setPadding(0, dp(4), 0, dp(16));
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll view take the space left over, keeping the
        // navigation bar at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(LinkNavigation.create(this, "contacts"), new LinearLayout.LayoutParams(-1, -2));
        setContentView(Design.brandFrame(this, root));
        render();
    }

    /**
     * Full redraw of body from the current flags and data, ending with renderList. Background
     * callbacks that write to status or syncButton reach whatever instance the latest render
     * created.
     */
    private void render() {
        body.removeAllViews();
        body.addView(Design.header(this, "Телефонная книга", "Зарегистрированные контакты · автоматический поиск"));

        TextView intro = t("Контакты читаются на этом телефоне. Для поиска зарегистрированных людей номера +7 отправляются по защищённому соединению при открытии контактов; список телефонной книги не записывается в базу сервера.", 12, Design.MUTED, false);
        intro.setPadding(dp(4), dp(2), dp(4), dp(9));
        body.addView(intro);

        // The label follows the syncing flag, so a redraw during a sync keeps showing progress.
        syncButton = button(syncing ? "Проверяем контакты…" : "Синхронизировать с Маяк Связь", -15300021, this::syncContacts);
        // Disabled while reading or syncing, or when there is nothing to send; with no contacts
        // the permission button in the list is the way forward.
        syncButton.setEnabled(!syncing && !loading && !contacts.isEmpty());
        body.addView(syncButton, new LinearLayout.LayoutParams(-1, -2));

        TextView manualInvite = t("＋  Пригласить по номеру вручную", 14, Design.BLUE, true);
        manualInvite.setGravity(Gravity.CENTER);
        manualInvite.setMinHeight(dp(46));
        manualInvite.setOnClickListener(v -> startActivity(new Intent(this, LinkInviteActivity.class)));
        LinearLayout.LayoutParams manualInviteP = new LinearLayout.LayoutParams(-1, -2);
        manualInviteP.topMargin = dp(4); body.addView(manualInvite, manualInviteP);

        if (phonebookLoaded) {
            TextView refresh = t("↻  Обновить список из телефона", 12, Design.MUTED, true);
            refresh.setGravity(Gravity.CENTER);
            refresh.setMinHeight(dp(42));
            // phonebookLoaded is cleared so that, if loadPhonebook returns early because a read is
            // running, the automatic load check in render can still start a fresh read later.
            refresh.setOnClickListener(v -> { phonebookLoaded = false; loadPhonebook(); });
            body.addView(refresh, new LinearLayout.LayoutParams(-1, -2));
        }

        // Loading takes priority over the empty case; otherwise it shows counts, for example "120
        // номеров · 8 уже используют Маяк Связь".
        status = t(loading ? "Читаем телефонную книгу…"
                : contacts.isEmpty() ? "Чтобы загрузить телефонные контакты, разрешите доступ."
                : contacts.size() + " номеров · " + appContacts.size() + " уже используют Маяк Связь",
                12, Design.MUTED, false);
        status.setPadding(dp(5), dp(7), dp(5), dp(5)); body.addView(status);

        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(Design.INK);
        search.setHintTextColor(Design.MUTED);
        search.setHint("Поиск по имени или номеру");
        // The text is restored before the watcher is attached below, so refilling the field does
        // not trigger an extra renderList.
        search.setText(searchQuery);
        search.setBackground(shape(Design.SURFACE_2, 15));
        search.setPadding(dp(12), 0, dp(12), 0);
        search.setMinHeight(dp(48));
        LinearLayout.LayoutParams searchP = new LinearLayout.LayoutParams(-1, -2);
        searchP.setMargins(0, dp(7), 0, dp(5)); body.addView(search, searchP);

        HorizontalScrollView filterScroll = new HorizontalScrollView(this);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filters = row();
        String[][] options = {{"installed", "В приложении"}, {"invite", "Пригласить"}};
        for (String[] option : options) {
            boolean selected = filter.equals(option[0]);
            // The two tabs are built from the options table; the selected one gets a distinct
            // background and the blue text colour.
            TextView tab = button(option[1], selected ? -15315916 : Design.SURFACE,
                () -> { filter = option[0]; render(); });
            tab.setTextColor(selected ? Design.BLUE : Design.MUTED);
            tab.setMinWidth(dp(84));
            tab.setMaxLines(2);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(dp(2), 0, dp(4), dp(4)); filters.addView(tab, lp);
        }
        filterScroll.addView(filters);
        body.addView(filterScroll);
        list = col(); body.addView(list);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Stores the text so it survives the next render; renderList itself reads the query
            // from the field.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { searchQuery = s.toString(); renderList(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        renderList();
        // renderList is passed as the callback, so the rows are rebuilt again when
        // PrivateContactNames calls it.
        PrivateContactNames.loadAsync(this, this::renderList);

        // Reads the phone book automatically only when permission is already granted and no read
        // has run. Because loadPhonebook sets loading before it calls render, this check does not
        // fire a second read.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && !loading && !phonebookLoaded) loadPhonebook();
    }

    private String normalize(String raw) {
        return PhoneNumbers.normalize(raw);
    }

    /**
     * Three paths: load at once if access is granted, show an explanation dialog first when
     * Android advises a rationale, otherwise ask directly.
     */
    private void requestPermission() {
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadPhonebook(); return;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            new AlertDialog.Builder(this)
                    .setTitle("Доступ к телефонной книге")
                    .setMessage("Он нужен только для показа имён и номеров на экране контактов. Разрешение не включает фоновую синхронизацию.")
                    .setPositiveButton("Продолжить", (d, w) -> requestPermissions(
                            new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION))
                    .setNegativeButton("Не сейчас", null).show();
            return;
        }
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
    }

    /**
     * status is never null here, because build has already rendered once before any permission
     * request can be made.
     */
    @Override public void onRequestPermissionsResult(int request, String[] grants, int[] results) {
        super.onRequestPermissionsResult(request, grants, results);
        if (request != CONTACTS_PERMISSION) return;
        // An empty results array, which Android can deliver when the request is interrupted, is
        // handled as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            loadPhonebook();
        } else {
            status.setText("Доступ не предоставлен. Можно пригласить человека по номеру вручную.");
            Toast.makeText(this, "Разрешение можно изменить в настройках Android",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads every phone row, drops numbers that normalize to empty, merges duplicates by
     * normalized number, then publishes the list on the UI thread.
     */
    private void loadPhonebook() {
        // A second call during a read is ignored instead of starting another query.
        if (loading) return;
        loading = true; render();
        io.execute(() -> {
            ArrayList<PhoneContact> loaded = new ArrayList<>();
            HashMap<String, PhoneContact> unique = new HashMap<>();
            String phonebookError = "";
            // try-with-resources closes the cursor even when reading fails part way; any exception
            // becomes phonebookError instead of crashing the worker.
            try (Cursor c = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC")) {
                if (c != null) {
                    int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int numberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    while (c.moveToNext()) {
                        // A missing column (index -1) becomes an empty string rather than calling
                        // getString with an invalid index.
                        String name = nameIndex >= 0 ? c.getString(nameIndex) : "";
                        String phone = normalize(numberIndex >= 0 ? c.getString(numberIndex) : "");
                        if (phone.isEmpty()) continue;
                        // Blank or null names fall back to the number itself, so
                        // name.equals(phone) later marks a number-only entry.
                        String display = name == null || name.trim().isEmpty() ? phone : name.trim();
                        // Trace: "+7…" first seen with no name is stored as a number-only entry; a
                        // later "Анна" row replaces it; a third "Борис" row is skipped because
                        // "Анна" is a real name.
                        PhoneContact previous = unique.get(phone);
                        // Keep the first real name; a number-only entry is replaced by a named one.
                        if (previous != null && (!previous.name.equals(previous.phone)
                                || display.equals(phone))) continue;
                        unique.put(phone,
                                new PhoneContact(display, phone));
                    }
                }
            } catch (Exception e) {
                phonebookError = e.getMessage() == null ? "Не удалось прочитать телефонную книгу" : e.getMessage();
            }
            // HashMap iteration order is arbitrary, so the merged list is sorted again by
            // lower-cased name with Locale.ROOT.
            loaded.addAll(unique.values());
            Collections.sort(loaded, Comparator.comparing(c -> c.name.toLowerCase(Locale.ROOT)));
            String finalPhonebookError = phonebookError;
            runOnUiThread(() -> {
                // The flags are reset before the destroyed check so they never stay set after this
                // callback runs.
                loading = false; phonebookLoaded = true;
                if (isDestroyed()) return;
                contacts.clear(); contacts.addAll(loaded); render();
                // After a read error the error replaces the counts line and no sync starts; after
                // a successful non-empty read, a sync starts unless one is already running.
                if (!finalPhonebookError.isEmpty())
                    status.setText("Ошибка чтения контактов: " + finalPhonebookError);
                else if (!contacts.isEmpty() && !syncing) startSync();
            });
        });
    }

    /**
     * The sync button's action: with no contacts it asks for permission instead, and while a sync
     * runs it does nothing.
     */
    private void syncContacts() {
        if (syncing || contacts.isEmpty()) {
            if (contacts.isEmpty()) requestPermission();
            return;
        }
        startSync();
    }

    /**
     * Sends every number to the server, 100 per request, and collects the matches. The shared map
     * is replaced only after all requests succeed.
     */
    private void startSync() {
        syncing = true; syncButton.setText("Проверяем контакты…");
        syncButton.setEnabled(false);
        status.setText("Сопоставляем номера. Оставьте экран открытым до завершения.");
        // Copied on the UI thread so the worker never iterates a list that a later phone-book load
        // might replace.
        final ArrayList<PhoneContact> snapshot = new ArrayList<>(contacts);
        io.execute(() -> {
            HashMap<String, AppContact> resolved = new HashMap<>();
            String message = "";
            try {
                JSONArray allPhones = new JSONArray();
                for (PhoneContact contact : snapshot) allPhones.put(contact.phone);
                final int batchSize = 100;
                // Example: 250 numbers send batches 0–99, 100–199 and 200–249, and progress reads
                // 100, 200 and then 250 of 250.
                for (int start = 0; start < allPhones.length(); start += batchSize) {
                    JSONArray batch = new JSONArray();
                    for (int index = start; index < Math.min(start + batchSize, allPhones.length()); index++)
                        batch.put(allPhones.getString(index));
                    // An exception from any request ends the loop, so later batches are not sent
                    // and the run counts as failed.
                    JSONObject reply = Api.call(this, "POST", "/link/contacts/resolve",
                            Api.obj("phones", batch));
                    JSONArray matches = reply.optJSONArray("matches");
                    for (int index = 0; matches != null && index < matches.length(); index++) {
                        JSONObject contact = matches.optJSONObject(index);
                        // Missing string fields become empty via optString and a missing "self"
                        // becomes false; a repeated phone keeps the last match.
                        if (contact != null) resolved.put(contact.optString("phone"),
                                new AppContact(contact.optString("id"), contact.optString("name"),
                                        contact.optBoolean("self")));
                    }
                    final int checked = Math.min(start + batchSize, allPhones.length());
                    final int total = allPhones.length();
                    // Progress is posted after each batch; the posts run on the UI thread in
                    // order, before the final result callback.
                    runOnUiThread(() -> {
                        if (!isDestroyed())
                            status.setText("Проверено " + checked + " из " + total + " номеров…");
                    });
                }
            } catch (Exception e) {
                message = e.getMessage() == null ? "Ошибка синхронизации" : e.getMessage();
            }
            final String failure = message;
            runOnUiThread(() -> {
                // If the screen is gone nothing is applied, so the collected matches are dropped.
                if (isDestroyed()) return;
                syncing = false;
                if (failure.isEmpty()) {
                    // The earlier matches are replaced only when every batch succeeded. A failure
                    // in any batch drops all of this run's matches and keeps the previous
                    // appContacts. The list is rebuilt before the outcome replaces its counts line.
                    appContacts.clear(); appContacts.putAll(resolved); syncComplete = true; render();
                    status.setText("Готово · " + contacts.size() + " контактов · "
                            + appContacts.size() + " уже в Маяк Связь");
                } else {
                    render();
                    status.setText("Не удалось завершить синхронизацию: " + failure + " · попробуйте ещё раз.");
                }
            });
        });
    }

    /**
     * Rebuilds only the rows: keeps contacts that pass the tab filter and the search, puts
     * favorites first, then adds each row's actions.
     */
    private void renderList() {
        if (list == null) return;
        list.removeAllViews();
        // The query is trimmed and lower-cased with Locale.ROOT; before the first render there is
        // no field, and the empty query is used.
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        ArrayList<PhoneContact> visible = new ArrayList<>();
        for (PhoneContact contact : contacts) {
            AppContact app = appContacts.get(contact.phone);
            // "installed" keeps matched contacts, including the user's own number; "invite" keeps
            // only unmatched ones.
            if ("installed".equals(filter) && app == null) continue;
            if ("invite".equals(filter) && app != null) continue;
            // The query is checked against the phone-book name, the number, the server name and
            // the private name; unmatched contacts pass empty strings for the last two.
            if (!ContactLabels.matches(query, contact.name, contact.phone, app == null ? "" : app.name,
                    app == null ? "" : PrivateContactNames.custom(this, app.id))) continue;
            visible.add(contact);
        }
        // Comparing b before a sorts favorites first; Collections.sort is stable, so the name
        // order from contacts holds within each group.
        Collections.sort(visible, (a, b) -> Boolean.compare(isFavorite(b), isFavorite(a)));
        int shown = 0;
        for (PhoneContact contact : visible) {
            AppContact app = appContacts.get(contact.phone); shown++;
            LinearLayout item = col();
            item.setPadding(dp(12), dp(8), dp(12), dp(9));
            item.setBackground(shape(Design.SURFACE, 16));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, dp(3), 0, dp(3)); item.setLayoutParams(lp);
            LinearLayout top = row();
            String phone = contact.phone;
            TextView name = t(app == null ? contact.name
                    : PrivateContactNames.display(this, app.id, app.name, phone, contact.name),
                    16, Design.INK, true);
            name.setMaxLines(2); top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            // The star appears only for matched people other than the user; tapping it saves the
            // change in the background and does not update this row right away.
            if (app != null && !app.self) {
                boolean favorite = favoriteIds.contains(app.id);
                TextView star = t(favorite ? "★" : "☆", 23,
                        favorite ? -10390 : Design.MUTED, true);
                star.setGravity(Gravity.CENTER);
                String favoriteAction = favorite ? "Убрать из" : "Добавить в";
                star.setContentDescription(favoriteAction + " избранное: " + contact.name);
                final AppContact favoritePerson = app;
                star.setOnClickListener(v -> toggleFavorite(favoritePerson.id));
                top.addView(star, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            item.addView(top);
            // The phone-book name is shown as a second line only when it differs from the server
            // name and is a real name rather than the number.
            if (app != null && !contact.name.equals(app.name) && !contact.name.equals(phone)) {
                item.addView(t("У вас в телефоне: " + contact.name, 12, Design.MUTED, false));
            }
            item.addView(t(phone, 12, Design.MUTED, false));
            LinearLayout actions = row();
            if (app != null && app.self) {
                TextView self = t("Это ваш номер", 12, Design.MUTED, true);
                actions.addView(self);
            } else if (app != null) {
                item.setOnClickListener(v -> LinkContactActions.open(this, app.id, app.name));
                actions.addView(button("Открыть диалог", -15300021,
                        () -> LinkContactActions.open(this, app.id, app.name)),
                        new LinearLayout.LayoutParams(-1, -2));
            } else {
                // Before a full sync succeeds the button runs the sync instead of inviting, since
                // the person may already be registered.
                actions.addView(button(syncComplete ? "Пригласить по SMS" : "Проверить и пригласить",
                        -15300021, () -> {
                    if (syncComplete) invite(contact); else syncContacts();
                }), new LinearLayout.LayoutParams(-1, -2));
            }
            item.addView(actions);
            if (app != null && !app.self) {
                TextView recover = t("Удалил приложение? Пригласить повторно", 12, Design.BLUE,
                        true);
                recover.setMinHeight(dp(44));
                final AppContact recoveredContact = app;
                recover.setOnClickListener(v -> LinkContactActions.recover(this, recoveredContact.id));
                item.addView(recover, new LinearLayout.LayoutParams(-1, -2));
            }
            // Dialing is offered for everyone except the user's own number.
            if (app == null || !app.self) {
                TextView dial = t("☎  Позвонить по телефону", 12, Design.BLUE, true);
                dial.setGravity(Gravity.CENTER_VERTICAL);
                dial.setMinHeight(dp(44));
                dial.setContentDescription("Открыть номеронабиратель для " + contact.name + ", " + contact.phone);
                dial.setOnClickListener(v -> dialPhone(contact));
                LinearLayout.LayoutParams dialParams = new LinearLayout.LayoutParams(-1, -2);
                dialParams.topMargin = dp(3);
                item.addView(dial, dialParams);
            }
            list.addView(item);
        }
        // The empty state tells "nothing loaded" apart from "nothing matches"; the permission
        // button is offered only in the first case.
        if (shown == 0) {
            TextView empty = t(contacts.isEmpty() ? "Контакты не загружены. Разрешите доступ к телефонной книге или пригласите по номеру."
                    : "Совпадений нет · измените поиск или фильтр.", 14, Design.MUTED, false);
            empty.setPadding(dp(8), dp(16), dp(8), dp(16)); list.addView(empty);
            if (contacts.isEmpty()) {
                TextView permission = button("Разрешить доступ к контактам", -15315916, this::requestPermission);
                list.addView(permission, new LinearLayout.LayoutParams(-1, dp(46)));
            }
        }
    }

    /**
     * False for unmatched contacts, since favorites are stored by server id and they have none.
     */
    private boolean isFavorite(PhoneContact contact) {
        AppContact app = appContacts.get(contact.phone);
        return app != null && favoriteIds.contains(app.id);
    }

    /**
     * Saves the toggle on the executor; on success the result's full id set replaces favoriteIds,
     * so the UI follows the store. On failure only a toast is shown and the set stays unchanged.
     */
    private void toggleFavorite(String personId) {
        io.execute(() -> {
            try {
                LinkFavoritesStore.FavoriteChange change =
                    LinkFavoritesStore.toggleFavoritePerson(this, personId);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    favoriteIds.clear(); favoriteIds.addAll(change.ids); renderList();
                    Toast.makeText(this, change.added ? "Добавлено в избранное"
                        : "Удалено из избранного", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> Toast.makeText(this,
                    "Не удалось сохранить избранное в зашифрованном хранилище",
                    Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Opens the invite screen with the name and normalized number, asking it to prepare an SMS.
     */
    private void invite(PhoneContact contact) {
        startActivity(new Intent(this, LinkInviteActivity.class)
                .putExtra("name", contact.name).putExtra("phone", contact.phone)
                .putExtra("prepare_sms", true));
    }

    /**
     * ACTION_DIAL only fills in the dialer and needs no call permission; when no app handles it,
     * startActivity throws and a toast shows the error.
     */
    private void dialPhone(PhoneContact contact) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", contact.phone, null)));
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть номеронабиратель: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a server call to calleeId. An active call session is reopened instead, a busy
     * coordinator blocks a new call, and callStarting stops a second request until the reply
     * arrives.
     */
    private void startInternetCall(String calleeId, String calleeName) {
        if (callStarting) return;
        String activeId = CallSessionService.callId();
        if (!activeId.isEmpty()) {
            CallSessionService.returnToCall(this); return;
        }
        if (CallCoordinator.get(this).busy()) {
            Toast.makeText(this, "Сначала завершите текущий звонок", Toast.LENGTH_SHORT).show();
            return;
        }
        callStarting = true;
        Toast.makeText(this, "Вызываем через интернет…", Toast.LENGTH_SHORT).show();
        io.execute(() -> {
            try {
                JSONObject reply = Api.call(this, "POST", "/calls", Api.obj("callee_id", calleeId));
                String callId = reply.optString("id", "");
                // An empty id is thrown so the same catch block shows the failure dialog.
                if (callId.isEmpty()) throw new IllegalStateException("Сервер не вернул номер звонка");
                runOnUiThread(() -> {
                    // The flag is reset in both outcomes, even if the screen is closing, so
                    // another call can be tried later.
                    callStarting = false;
                    if (!isFinishing() && !isDestroyed()) {
                        startActivity(new Intent(this, CallActivity.class)
                                .putExtra("call", callId).putExtra("name", calleeName));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    callStarting = false;
                    if (!isFinishing() && !isDestroyed()) {
                        new AlertDialog.Builder(this)
                                .setTitle("Не удалось начать защищённый звонок")
                                .setMessage(e.getMessage() == null
                                        ? "Проверьте интернет и повторите попытку." : e.getMessage())
                                .setPositiveButton("Понятно", null).show();
                    }
                });
            }
        });
    }

    @Override protected void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one; UI callbacks that were
        // already posted still check isDestroyed before touching views.
        io.shutdownNow(); super.onDestroy();
    }

    /**
     * name is the phone-book display name, or the number itself when the entry has no name; phone
     * is always the non-empty normalized number.
     */
    private static final class PhoneContact {
        final String name, phone; PhoneContact(String n, String p) { name = n; phone = p; }
    }
    /**
     * id and name come from the server's match; self is true when the number belongs to the
     * signed-in user, which hides the chat, favorite, re-invite and dial actions.
     */
    private static final class AppContact {
        final String id, name; final boolean self;
        AppContact(String id, String name, boolean self) { this.id = id; this.name = name; this.self = self; }
    }
}
