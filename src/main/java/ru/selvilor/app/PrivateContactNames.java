/*
 * Keeps per-contact local naming preferences (mode and custom name) for the current account and
 * uses them for display labels and search. `load` reads the "contact-preferences" group state from
 * E2eeStore under `E2eeManager.LOCK` into an immutable Snapshot tagged with the account key.
 * Readers take the volatile cache and ignore it when its key differs from the current account.
 * `edit` shows a dialog and saves the changed state on a background thread under the same lock,
 * then resets and reloads the snapshot and calls `ContactPreferences.reload`. The account is
 * rechecked around each store access, so a switch mid-operation throws SecurityException instead
 * of caching or saving another account's data.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class PrivateContactNames {
    /**
     * Volatile so any thread sees a fully built Snapshot. The initial account never equals
     * `account()`, which always contains a newline, so the first `load` reads the store.
     */
    private static volatile Snapshot cache = new Snapshot("", Collections.emptyMap());

    private PrivateContactNames() { }

    /**
     * Key of server base plus user id, separated by a newline. A change to either counts as
     * another account.
     */
    private static String account(Context context) {
        return Api.base(context) + "\n" +
                Api.prefs(context).getString("user_id", "");
    }

    /** Drops the snapshot and reads the saved state again, after the other class saved it. */
    static void reload(Context context) throws Exception { cache = new Snapshot("", Collections.emptyMap()); load(context); }

    static void load(Context context) throws Exception {
        String account = account(context);
        // Fast path with no lock and no store access when the snapshot already belongs to this
        // account.
        if (account.equals(cache.account)) return;
        synchronized (E2eeManager.LOCK) {
            // Captured inside the lock and compared after opening the store and again after
            // copying, so a prefs change during the read throws and leaves the old cache in place.
            String before = account(context);
            E2eeStore store = E2eeStore.open(context);
            if (!before.equals(account(context)) ||
                    !store.owner().equals(Api.prefs(context)
                            .getString("user_id", ""))) {
                throw new SecurityException("Аккаунт изменился");
            }
            JSONObject state = store.groupState("contact-preferences");
            // An empty state (nothing saved yet) is accepted. A non-empty one must be version 1
            // and tagged with this server and owner.
            if (state.length() > 0) {
                if (state.optInt("version") != 1 ||
                        !Api.base(context).equals(state.optString("server")) ||
                        !Api.prefs(context).getString("user_id", "")
                                .equals(state.optString("owner"))) {
                    throw new SecurityException("Настройки другого аккаунта");
                }
            }
            JSONObject source = state.optJSONObject("people");
            Map<String, JSONObject> people = new HashMap<>();
            if (source != null) {
                Iterator<String> ids = source.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    // Each entry is re-parsed from its text, so the snapshot holds its own
                    // objects. A non-object entry makes `getJSONObject` throw, which fails the
                    // whole load.
                    people.put(id, new JSONObject(
                            source.getJSONObject(id).toString()));
                }
            }
            if (!before.equals(account(context))) {
                throw new SecurityException("Аккаунт изменился");
            }
            // Published under `before`, the key checked twice above, not under a fresh read.
            cache = new Snapshot(before, Collections.unmodifiableMap(people));
        }
    }

    /**
     * The account is captured on the caller's thread. RecipientNames is read first and load
     * failures are ignored. `loaded` runs on the UI thread only if the activity is still alive and
     * the account is unchanged.
     */
    static void loadAsync(Activity activity, Runnable loaded) {
        Context appContext = activity.getApplicationContext();
        String account = account(appContext);
        new Thread(() -> {
            RecipientNames.read(appContext);
            try {
                load(appContext);
            } catch (Exception ignored) {
                // Профиль и телефонную книгу всё равно можно показать сразу.
            }
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing() ||
                        !account.equals(account(appContext))) return;
                loaded.run();
            });
        }, "Mayak-LocalNames").start();
    }

    private static JSONObject preference(Context context, String userId) {
        // The volatile cache is read once, so the account check and the lookup use the same
        // snapshot. A mismatch or an unknown id yields an empty object, so the `opt` reads return
        // defaults.
        Snapshot snapshot = cache;
        JSONObject preference = account(context).equals(snapshot.account)
                ? snapshot.people.get(userId) : null;
        return preference == null ? new JSONObject() : preference;
    }

    static String custom(Context context, String userId) {
        return preference(context, userId).optString("custom");
    }

    static String display(
            Context context, String userId, String profileName, String phone) {
        return display(context, userId, profileName, phone,
                RecipientNames.cached(context, phone));
    }

    static String display(
            Context context, String userId, String profileName, String phone,
            String phoneName) {
        JSONObject preference = preference(context, userId);
        // A missing mode means "auto" and a missing custom name means an empty string.
        // ContactLabels picks the final label from these and the other names.
        String mode = preference.optString("mode", "auto");
        String custom = preference.optString("custom");
        return ContactLabels.display(mode, custom,
                profileName, phone, phoneName);
    }

    static String label(Context context, JSONObject contact) {
        // A null contact gets a fixed placeholder label instead of a lookup.
        if (contact == null) return "Контакт без имени";
        return display(context, contact.optString("id"),
                contact.optString("name"), contact.optString("phone"));
    }

    static String callLabel(
            Context context, JSONObject call, String ownerId, JSONObject cached) {
        return label(context,
                ContactDirectory.callPeer(call, ownerId, cached));
    }

    /**
     * Runs `RecipientNames.ensureLoaded` and `load` on the calling thread, so it can wait on the
     * store lock.
     */
    static void warm(Context context) {
        RecipientNames.ensureLoaded(context);
        try {
            load(context);
        } catch (Exception ignored) {
            // Телефонная книга и глобальный профиль остаются доступны.
        }
    }

    static boolean matches(Context context, JSONObject contact, String query,
                           String... visibleValues) {
        // Search candidates are the visible values plus, when a contact is given, its name, phone,
        // username, phone-book name and custom name.
        ArrayList<String> values = new ArrayList<>(
                Arrays.asList(visibleValues));
        if (contact != null) {
            values.add(contact.optString("name"));
            values.add(contact.optString("phone"));
            values.add(contact.optString("username"));
            values.add(RecipientNames.cached(
                    context, contact.optString("phone")));
            values.add(custom(context, contact.optString("id")));
        }
        return ContactLabels.matches(
                query, values.toArray(new String[0]));
    }

    static void edit(Activity activity, JSONObject contact, Runnable changed) {
        String base = Api.base(activity);
        String owner = Api.prefs(activity).getString("user_id", "");
        // Same key format as `account()`. It is captured when the dialog opens, and every later
        // step compares against it.
        String account = base + "\n" + owner;
        final int[] choice = new int[1];
        String userId = contact.optString("id");
        String phoneName = RecipientNames.cached(
                activity, contact.optString("phone"));
        String profileName = ContactLabels.profile(
                contact.optString("name"), contact.optString("phone"));
        JSONObject current = preference(activity, userId);
        String[] modes = {"auto", "phonebook", "profile", "custom"};
        String existingMode = current.optString("mode", "auto");
        // An unknown stored mode gives indexOf −1, clamped to 0 ("auto"). A stored "custom" gives
        // 3.
        choice[0] = Math.max(0, Arrays.asList(modes).indexOf(existingMode));

        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(Design.dp(activity, 18),
                0, Design.dp(activity, 18), 0);
        EditText custom = new EditText(activity);
        custom.setSingleLine(true);
        custom.setTextColor(Design.INK);
        custom.setHint("Например: Чиля");
        custom.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(80)});
        custom.setText(current.optString("custom"));
        view.addView(custom);
        view.addView(Design.text(activity,
                "Имя изменится только у вас в Маяк Связь. Телефонная книга "
                        + "и профиль собеседника останутся прежними.",
                13, false));

        // The choice items follow the order of `modes`, so the checked index selects the mode
        // saved.
        AlertDialog popup = new AlertDialog.Builder(activity)
                .setTitle("Переименовать контакт")
                .setSingleChoiceItems(new String[]{
                        "Автоматически · сначала телефонная книга",
                        "Из телефонной книги" + (phoneName.isEmpty()
                                ? " · нет имени" : " · " + phoneName),
                        "Имя в профиле" + (profileName.isEmpty()
                                ? " · не задано" : " · " + profileName),
                        "Моё название"}, choice[0],
                        (ignored, selected) -> choice[0] = selected)
                .setView(view)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        popup.setOnShowListener(ignored ->
                popup.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(button -> {
                    String value = custom.getText().toString().trim();
                    // Validated only for mode 3: trimmed length 1–80 and no control characters,
                    // with `(?s)` letting `.` span line breaks. Other modes save the text as
                    // typed, even when empty.
                    if (choice[0] == 3 && (value.isEmpty() ||
                            value.length() > 80 ||
                            value.matches("(?s).*[\\p{Cntrl}].*"))) {
                        custom.setError("Введите имя от 1 до 80 символов");
                        return;
                    }
                    String mode = modes[choice[0]];
                    // Disabled while the save thread runs so it cannot start twice. The failure
                    // path enables it again.
                    popup.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(false);
                    new Thread(() -> {
                        try {
                            synchronized (E2eeManager.LOCK) {
                                // Checked before opening the store, then again after opening it
                                // against the store's owner.
                                if (!account.equals(account(activity))) {
                                    throw new SecurityException(
                                            "Аккаунт изменился");
                                }
                                E2eeStore store =
                                        E2eeStore.open(activity);
                                if (!account.equals(account(activity)) ||
                                        !owner.equals(store.owner())) {
                                    throw new SecurityException(
                                            "Аккаунт изменился");
                                }
                                JSONObject before =
                                        store.groupState("contact-preferences");
                                // The same acceptance rule as `load`, so only an empty state or
                                // this account's version-1 state is overwritten.
                                if (before.length() > 0 &&
                                        (before.optInt("version") != 1 ||
                                         !base.equals(before.optString("server")) ||
                                         !owner.equals(before.optString("owner")))) {
                                    throw new SecurityException(
                                            "Настройки другого аккаунта");
                                }
                                // Edits a copy so `before` stays intact for the save call. Other
                                // people and any other fields in this person's entry are kept.
                                JSONObject after = new JSONObject(before.toString());
                                JSONObject people =
                                        after.optJSONObject("people");
                                if (people == null) {
                                    people = new JSONObject();
                                }
                                JSONObject preference =
                                        people.optJSONObject(userId);
                                if (preference == null) {
                                    preference = new JSONObject();
                                }
                                preference.put("mode", mode)
                                        .put("custom", value);
                                people.put(userId, preference);
                                // Stamps version, server and owner so a later `load` accepts the
                                // saved state.
                                after.put("version", 1)
                                        .put("server", base)
                                        .put("owner", owner)
                                        .put("people", people);
                                store.savePrivateContactNames(
                                        "contact-preferences",
                                        before, after);
                                // If the account changed during the save, the cache is not
                                // refreshed for the wrong account.
                                if (!account.equals(account(activity))) {
                                    throw new SecurityException(
                                            "Аккаунт изменился");
                                }
                                // Resetting first stops `load` from taking its same-account fast
                                // path, so it rereads the saved state.
                                cache = new Snapshot(
                                        "", Collections.emptyMap());
                                load(activity);
                                ContactPreferences.reload(activity);
                            }
                            // Dismiss and notify only if the activity is alive and the account is
                            // unchanged. Otherwise the result is dropped silently.
                            activity.runOnUiThread(() -> {
                                if (activity.isDestroyed() ||
                                        activity.isFinishing() ||
                                        !account.equals(account(activity))) {
                                    return;
                                }
                                popup.dismiss();
                                changed.run();
                            });
                        } catch (Exception e) {
                            activity.runOnUiThread(() -> {
                                // Unlike the success path this does not check `isFinishing`. It
                                // re-enables saving and shows a toast.
                                if (activity.isDestroyed() ||
                                        !account.equals(account(activity))) {
                                    return;
                                }
                                popup.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setEnabled(true);
                                Toast.makeText(activity,
                                        "Не удалось сохранить имя контакта",
                                        Toast.LENGTH_LONG).show();
                            });
                        }
                    }, "Mayak-SaveLocalName").start();
                }));
        popup.show();
        // Added after the initial `setText`, so only the user's later edits switch the choice to
        // the custom mode and check item 3 in the list.
        custom.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start,
                                          int removed, int added) { }
            public void onTextChanged(CharSequence text, int start,
                                      int removed, int added) { }
            public void afterTextChanged(Editable text) {
                choice[0] = 3;
                if (popup.getListView() != null) {
                    popup.getListView().setItemChecked(3, true);
                }
            }
        });
    }

    /**
     * Immutable pair of account key and people map, swapped as a whole through the volatile cache
     * so readers never see a key with another account's map.
     */
    private static final class Snapshot {
        final String account;
        final Map<String, JSONObject> people;

        Snapshot(String account, Map<String, JSONObject> people) {
            this.account = account;
            this.people = people;
        }
    }
}
