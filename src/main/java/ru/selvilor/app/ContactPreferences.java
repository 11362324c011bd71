/*
 * Keeps per-contact display choices (name mode, custom name, message tone, call tone) in the
 * E2eeStore group state "contact-preferences" and serves them from an in-memory snapshot. load
 * copies the stored people map into a snapshot tagged with the account key, which is the server
 * base plus the user id. Readers use the snapshot only while that key still matches; otherwise
 * they see empty preferences. Writes in save and remember run under E2eeManager.LOCK, merge into
 * the contact's stored entry and persist it. They then reset and reload the snapshot and reload
 * PrivateContactNames. The choose dialogs feed their selections into save.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class ContactPreferences {
    /**
     * Pairs the account key the data was read for with the map from contact id to preferences. The
     * pair is replaced as a whole, so a reader never sees data under the wrong key.
     */
    private static final class Snapshot {
        final String account;
        final Map<String, JSONObject> values;

        Snapshot(String account, Map<String, JSONObject> values) {
            this.account = account;
            this.values = values;
        }
    }

    /**
     * volatile, so a snapshot published by a background save is visible to the UI thread. A real
     * account key always contains a newline and so never equals "", which makes this empty
     * snapshot force the next load to read.
     */
    private static volatile Snapshot cache = new Snapshot("", Collections.emptyMap());

    private static String account(Context context) {
        return Api.base(context) + "\n" + Api.prefs(context).getString("user_id", "");
    }

    /** Drops the snapshot and reads the saved state again, after the other class saved it. */
    static void reload(Context context) throws Exception { cache = new Snapshot("", Collections.emptyMap()); load(context); }

    /**
     * Reads the store only when the snapshot belongs to a different account key. Stored state with
     * a version other than 1, or a different server or owner, raises SecurityException instead of
     * being shown.
     */
    static void load(Context context) throws Exception {
        if (account(context).equals(cache.account)) return;
        RecipientNames.read(context);
        synchronized (E2eeManager.LOCK) {
            String expected = account(context);
            E2eeStore store = E2eeStore.open(context);
            JSONObject state = store.groupState("contact-preferences");
            if (state.length() > 0 && (state.optInt("version") != 1
                    || !Api.base(context).equals(state.optString("server"))
                    || !store.owner().equals(state.optString("owner")))) {
                throw new SecurityException("Настройки другого профиля");
            }
            JSONObject people = state.optJSONObject("people");
            if (people == null) people = new JSONObject();
            Map<String, JSONObject> copied = new HashMap<>();
            Iterator<String> keys = people.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each entry is copied through its string form, so the snapshot shares no objects
                // with the store's state. A value that is not an object makes getJSONObject throw,
                // and nothing is cached.
                copied.put(key, new JSONObject(people.getJSONObject(key).toString()));
            }
            // The key captured inside the lock is checked again after copying. An account switch
            // during the read throws instead of caching another account's data.
            if (!expected.equals(account(context)) || !E2eeStore.current(context, store)) throw new SecurityException("Аккаунт изменился");
            cache = new Snapshot(expected, Collections.unmodifiableMap(copied));
        }
    }

    private static JSONObject get(Context context, String contactId) {
        Snapshot snapshot = cache;
        // Reading cache once keeps the account check and the lookup on the same snapshot. The
        // result is never null.
        JSONObject value = account(context).equals(snapshot.account) ? snapshot.values.get(contactId) : null;
        return value == null ? new JSONObject() : value;
    }

    static String name(Context context, String contactId, String profile, String phone, String phonebook) {
        JSONObject value = get(context, contactId);
        // With no stored entry the mode defaults to "auto", which display treats as automatic.
        return ContactLabels.display(value.optString("mode", "auto"), value.optString("custom"), profile, phone, phonebook);
    }

    static String label(Context context, JSONObject contact) {
        if (contact == null) return "Контакт без имени";
        // The phonebook name comes from the RecipientNames cache, keyed by the contact's raw
        // phone.
        return name(context, contact.optString("id"), contact.optString("name"), contact.optString("phone"),
                RecipientNames.cached(context, contact.optString("phone")));
    }

    static String callLabel(Context context, JSONObject call, String currentUserId, JSONObject directory) {
        // When callPeer returns null, for example because the user is not part of the call, label
        // shows the unnamed placeholder.
        return label(context, ContactDirectory.callPeer(call, currentUserId, directory));
    }

    /**
     * Unlike load, this never throws, so it suits callers that cannot handle a checked exception.
     */
    static void warm(Context context) {
        RecipientNames.ensureLoaded(context);
        try {
            load(context);
        } catch (Exception ignored) {
            // При ошибке загрузки остаётся прежний кэш.
        }
    }

    static String custom(Context context, String contactId) {
        return get(context, contactId).optString("custom");
    }

    static String messageTone(Context context, String contactId) {
        return get(context, contactId).optString("message_tone", "default");
    }

    static String callTone(Context context, String contactId) {
        String value = get(context, contactId).optString("call_tone", "default");
        // Any stored value not listed in CallToneCatalog.IDS falls back to
        // CallToneCatalog.current.
        return Arrays.asList(CallToneCatalog.IDS).contains(value) ? value : CallToneCatalog.current(context);
    }

    private static void save(Activity activity, String contactId, String key, String value, Runnable done) {
        save(activity, contactId, Api.obj(key, value), done);
    }

    /**
     * Performs the write on a new thread. The account key captured on the calling thread is
     * checked before opening the store, after opening it and after saving, so a write for a
     * switched account is abandoned. Updates are merged key by key into the contact's entry, so
     * keys not being updated are kept.
     */
    private static void save(Activity activity, String contactId, JSONObject updates, Runnable done) {
        Context app = activity.getApplicationContext();
        String expected = account(app);
        new Thread(() -> {
            try {
                synchronized (E2eeManager.LOCK) {
                    if (!expected.equals(account(app))) throw new SecurityException("Аккаунт изменился");
                    E2eeStore store = E2eeStore.open(app);
                    if (!E2eeStore.current(app, store) || !expected.equals(account(app))) {
                        throw new SecurityException("Аккаунт изменился");
                    }
                    JSONObject state = store.groupState("contact-preferences");
                    if (state.length() > 0 && (state.optInt("version") != 1
                            || !Api.base(app).equals(state.optString("server"))
                            || !store.owner().equals(state.optString("owner")))) {
                        throw new SecurityException("Настройки другого профиля");
                    }
                    JSONObject root = state.optJSONObject("people");
                    if (root == null) root = new JSONObject();
                    JSONObject current = root.optJSONObject(contactId);
                    if (current == null) current = new JSONObject();
                    Iterator<String> keys = updates.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        current.put(key, updates.get(key));
                    }
                    root.put(contactId, current);
                    try {
                        store.saveGroupState("contact-preferences", Api.obj("version", 1, "server", Api.base(app),
                                "owner", store.owner(), "people", root));
                    } catch (RuntimeException error) {
                        // The store is passed to E2eeStore.invalidate before the error is
                        // rethrown; the outer catch turns the error into the toast.
                        E2eeStore.invalidate(store);
                        throw error;
                    }
                    if (!expected.equals(account(app))) throw new SecurityException("Аккаунт изменился");
                    // The cache is reset so that load rereads the data just written instead of
                    // returning early for the same account.
                    cache = new Snapshot("", Collections.emptyMap());
                    load(app);
                    PrivateContactNames.reload(app);
                }
                activity.runOnUiThread(() -> {
                    // done runs only if the activity is still alive and the account is unchanged;
                    // otherwise the saved change stays without a callback.
                    if (!activity.isDestroyed() && !activity.isFinishing() && expected.equals(account(app))) done.run();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Не удалось сохранить настройку контакта", Toast.LENGTH_LONG).show());
            }
        }, "Mayak-PrivateContactSetting").start();
    }

    static void chooseName(Activity activity, JSONObject contact, String phonebookName, Runnable done) {
        String contactId = contact.optString("id");
        JSONObject current = get(activity, contactId);
        final String[] modes = {"auto", "phonebook", "profile", "custom"};
        // An unknown stored mode gives indexOf -1, which max turns into 0, the "auto" choice.
        final int[] selected = {Math.max(0, Arrays.asList(modes).indexOf(current.optString("mode", "auto")))};
        String profile = ContactLabels.profile(contact.optString("name"), contact.optString("phone"));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Design.dp(activity, 18);
        box.setPadding(p, 0, p, 0);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        // The 80-character limit matches the length check made on save.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        input.setText(current.optString("custom"));
        input.setHint("Ваше имя для этого человека");
        input.setTextColor(Design.INK);
        box.addView(input);
        box.addView(Design.text(activity,
                "Видно только вам. Автоматически: имя из вашей телефонной книги, затем имя профиля. Номер остаётся в карточке.", 13, false));
        // One-element arrays let the lambdas read and change the dialog and the chosen index.
        final AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new AlertDialog.Builder(activity)
                .setTitle("Как показывать контакт")
                .setSingleChoiceItems(new String[] {"Автоматически",
                        "Из телефонной книги" + (phonebookName.isEmpty() ? " · нет имени" : " · " + phonebookName),
                        "Имя профиля" + (profile.isEmpty() ? " · не задано" : " · " + profile),
                        "Моё название"}, selected[0], (dialog, which) -> selected[0] = which)
                .setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // The positive button's listener is replaced after the dialog is shown, so a rejected name
        // leaves it open; the builder's default handling would close it on any click.
        holder[0].setOnShowListener(dialog -> holder[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String custom = input.getText().toString().trim();
            // Only custom mode (index 3) checks the text: 1 to 80 characters and no control
            // characters. The other modes still save whatever text the field holds.
            if (selected[0] == 3 && (custom.isEmpty() || custom.length() > 80 || custom.matches("(?s).*[\\p{Cntrl}].*"))) {
                input.setError("Введите имя от 1 до 80 символов");
                return;
            }
            // The dialog is dismissed only when the save succeeds and its callback runs.
            save(activity, contactId, Api.obj("custom", custom, "mode", modes[selected[0]]), () -> {
                holder[0].dismiss();
                done.run();
            });
        }));
        holder[0].show();
        // The watcher is added after the initial setText, so the prefilled name does not select
        // custom. Any later edit switches the choice to index 3.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable value) {
                selected[0] = 3;
                if (holder[0].getListView() != null) holder[0].getListView().setItemChecked(3, true);
            }
        });
    }

    static void chooseMessage(Activity activity, String contactId, Runnable done) {
        // Index 0 maps to "default" and index i to MessageTone.IDS[i - 1], so NAMES and IDS must
        // stay aligned.
        String[] labels = new String[MessageTone.NAMES.length + 1];
        labels[0] = "Как для всех сообщений";
        System.arraycopy(MessageTone.NAMES, 0, labels, 1, MessageTone.NAMES.length);
        new AlertDialog.Builder(activity)
                .setTitle("Звук сообщений контакта")
                .setItems(labels, (dialog, index) -> save(activity, contactId, "message_tone",
                        index == 0 ? "default" : MessageTone.IDS[index - 1],
                        () -> { MessageTone.channels(activity); done.run(); }))
                .setNegativeButton("Отмена", null)
                .show();
    }

    static void chooseCall(Activity activity, String contactId, Runnable done) {
        // Same layout as the message tones: index 0 is "default" and index i is
        // CallToneCatalog.IDS[i - 1].
        String[] labels = new String[CallToneCatalog.NAMES.length + 1];
        labels[0] = "Как для всех звонков";
        System.arraycopy(CallToneCatalog.NAMES, 0, labels, 1, CallToneCatalog.NAMES.length);
        new AlertDialog.Builder(activity)
                .setTitle("Мелодия звонка контакта")
                .setItems(labels, (dialog, index) -> save(activity, contactId, "call_tone",
                        index == 0 ? "default" : CallToneCatalog.IDS[index - 1], done))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Synchronously stores a custom name on the caller's thread and forces the mode to custom;
     * other keys such as the tones are kept. A blank name is ignored. expectedAccount must equal
     * the current server-plus-user key, or SecurityException is thrown.
     */
    static void remember(Context context, String expectedAccount, String contactId, String name) throws Exception {
        if (name.trim().isEmpty()) return;
        synchronized (E2eeManager.LOCK) {
            if (!expectedAccount.equals(account(context))) throw new SecurityException("Аккаунт изменился");
            E2eeStore store = E2eeStore.open(context);
            JSONObject state = store.groupState("contact-preferences");
            if (state.length() > 0 && (state.optInt("version") != 1
                    || !Api.base(context).equals(state.optString("server"))
                    || !store.owner().equals(state.optString("owner")))) {
                throw new SecurityException("Настройки другого профиля");
            }
            JSONObject root = state.optJSONObject("people");
            if (root == null) root = new JSONObject();
            JSONObject current = root.optJSONObject(contactId);
            if (current == null) current = new JSONObject();
            current.put("mode", "custom").put("custom", name.trim());
            root.put(contactId, current);
            // This check runs after the merge but before the write, so nothing is saved once the
            // account has changed.
            if (!E2eeStore.current(context, store) || !expectedAccount.equals(account(context))) {
                throw new SecurityException("Аккаунт изменился");
            }
            try {
                store.saveGroupState("contact-preferences", Api.obj("version", 1, "server", Api.base(context),
                        "owner", store.owner(), "people", root));
            } catch (RuntimeException error) {
                E2eeStore.invalidate(store);
                throw error;
            }
            // As in save, the reset makes load reread the written state.
            cache = new Snapshot("", Collections.emptyMap());
            load(context);
            PrivateContactNames.reload(context);
        }
    }

    private ContactPreferences() {}
}
