/*
 * Shows a dialog that asks the signed-in user to confirm or change their profile display name.
 * Both `ensure` (automatic) and `edit` (manual) go through `request`, which fetches the current
 * name with GET /link/display-name on a background thread and then decides on the UI thread
 * whether to prompt. Two weak per-activity maps hold the open dialog and an in-flight flag, so
 * repeated calls never stack dialogs or fetches. Automatic prompts are skipped when the server
 * reports the name confirmed, and are throttled to one per 24 hours per server and user. Saving
 * POSTs the name and recreates the activity, and every asynchronous step re-checks that user,
 * token and base still match the values captured at the start.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class LinkDisplayName {
    /**
     * Dialog currently registered per activity; both key and value are weak, so a finished
     * activity or a collected dialog is not kept alive by this map.
     */
    private static final WeakHashMap<Activity, WeakReference<AlertDialog>> windows =
            new WeakHashMap<>();
    /**
     * Marks activities with a fetch in flight; the entry is removed on the UI thread whether the
     * fetch succeeds or fails.
     */
    private static final WeakHashMap<Activity, Boolean> pending = new WeakHashMap<>();

    /**
     * Scoped by server base and user id, so a different account or server gets its own 24-hour
     * throttle.
     */
    private static String reminderKey(String base, String userId) {
        return "own_name_reminder:" + base + ":" + userId;
    }

    /**
     * Checked before any UI work, because the activity may finish while a background thread is
     * still running.
     */
    private static boolean usable(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    static void ensure(Activity activity) {
        request(activity, false);
    }

    static void edit(Activity activity) {
        request(activity, true);
    }

    private static void request(Activity activity, boolean manual) {
        if (!usable(activity)) return;
        WeakReference<AlertDialog> old = windows.get(activity);
        AlertDialog open = old == null ? null : old.get();
        // A dialog is already up: no second one is built, and a manual request only moves focus to
        // it.
        if (open != null && open.isShowing()) {
            if (manual) open.getWindow().getDecorView().requestFocus();
            return;
        }
        // Drops a stale entry whose dialog was collected or is no longer showing.
        windows.remove(activity);
        // A fetch is already running: an automatic call returns silently, a manual one shows a
        // loading toast.
        if (Boolean.TRUE.equals(pending.get(activity))) {
            if (manual) Toast.makeText(activity, "Загружаем имя профиля…",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        pending.put(activity, true);
        // Identity captured now; `same` compares against these later to detect an account or
        // server switch during the network call.
        String user = Api.prefs(activity).getString("user_id", "");
        String token = Api.prefs(activity).getString("token", "");
        String base = Api.base(activity);
        new Thread(() -> {
            try {
                JSONObject response = Api.call(base, token, "GET",
                        "/link/display-name", null);
                activity.runOnUiThread(() -> {
                    pending.remove(activity);
                    if (!usable(activity) || !same(activity, user, token, base)) return;
                    // An automatic prompt appears only while the name is unconfirmed; a manual
                    // edit always shows the dialog.
                    if (!manual && response.optBoolean("confirmed")) return;
                    long now = System.currentTimeMillis();
                    long last = Api.prefs(activity).getLong(reminderKey(base, user), 0L);
                    // `last` defaults to 0, so the first automatic check always passes; with a
                    // reminder at 10:00, a check at 09:00 the next day (23 h later) is skipped.
                    // The timestamp is written before the dialog shows, so tapping the negative
                    // button still counts as a reminder.
                    if (!manual && now - last < 24L * 60 * 60 * 1000) return;
                    if (!manual) Api.prefs(activity).edit()
                            .putLong(reminderKey(base, user), now).apply();
                    prompt(activity, manual, response.optString("name"), user, token, base);
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    pending.remove(activity);
                    if (manual && usable(activity) && same(activity, user, token, base)) {
                        Toast.makeText(activity,
                                "Не удалось загрузить имя. Попробуйте ещё раз.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "Mayak-OwnName").start();
    }

    /**
     * True only when all three stored values still equal the captured ones.
     */
    private static boolean same(Activity activity, String user, String token, String base) {
        return user.equals(Api.prefs(activity).getString("user_id", ""))
                && token.equals(Api.prefs(activity).getString("token", ""))
                && base.equals(Api.base(activity));
    }

    private static void prompt(Activity activity, boolean manual, String existing,
                               String user, String token, String base) {
        // Re-checked because `prompt` runs after an asynchronous fetch.
        if (!usable(activity) || !same(activity, user, token, base)) return;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = Design.dp(activity, 20);
        box.setPadding(padding, 0, padding, padding);
        box.addView(Design.text(activity, "Как вы хотите представляться? Это имя вашего "
                + "профиля. У кого вы записаны в телефонной книге, может отображаться их "
                + "локальная подпись — она остаётся только у них. Имя и необязательное фото "
                + "можно в любой момент изменить: Настройки → Мой профиль.", 14, false));
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(Design.INK);
        input.setHintTextColor(Design.MUTED);
        input.setHint("Ваше имя");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Caps typing at 80; the save handler checks length again after normalizing.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        input.setText(existing);
        box.addView(input);
        // The positive button gets a null listener here and a real one in the show listener, so
        // invalid input can leave the dialog open instead of dismissing it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(manual ? "Моё имя" : "Как вас называть?")
                .setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton(manual ? "Отмена" : "Позже", null)
                .setNeutralButton("Мой профиль · фото",
                        (d, w) -> activity.startActivity(new Intent(activity,
                                ProfileActivity.class)))
                .create();
        WeakReference<AlertDialog> reference = new WeakReference<>(dialog);
        windows.put(activity, reference);
        // Clears the map only if it still points at this dialog, so a newer dialog registered for
        // the same activity is not removed.
        dialog.setOnDismissListener(d -> {
            if (windows.get(activity) == reference) windows.remove(activity);
        });
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Trims and collapses whitespace runs, e.g. "  a   b " becomes "a b".
                    String value = input.getText().toString().trim()
                            .replaceAll("\\s+", " ");
                    // Newlines are already spaces by now, but other control characters still fail
                    // the check.
                    if (value.isEmpty() || value.length() > 80
                            || value.matches("(?s).*[\\p{Cntrl}].*")) {
                        input.setError("Введите имя от 1 до 80 символов");
                        return;
                    }
                    // Disabled to stop double submits while the POST runs; re-enabled on failure.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    new Thread(() -> {
                        try {
                            // An account switch is routed through the same failure path as a
                            // network error.
                            if (!same(activity, user, token, base)) {
                                throw new SecurityException("Аккаунт изменился");
                            }
                            Api.call(base, token, "POST", "/link/display-name",
                                    Api.obj("name", value));
                            activity.runOnUiThread(() -> {
                                if (usable(activity) && same(activity, user, token, base)) {
                                    dialog.dismiss();
                                    Toast.makeText(activity, "Имя сохранено",
                                            Toast.LENGTH_SHORT).show();
                                    // Rebuilds the activity so its views are created afresh after
                                    // the save.
                                    activity.recreate();
                                } else dialog.dismiss();
                            });
                        } catch (Exception ignored) {
                            activity.runOnUiThread(() -> {
                                if (!usable(activity)) return;
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                input.setError("Не удалось сохранить. Проверьте связь и "
                                        + "повторите.");
                            });
                        }
                    }, "Mayak-SaveOwnName").start();
                }));
        dialog.show();
    }

    private LinkDisplayName() {}
}
