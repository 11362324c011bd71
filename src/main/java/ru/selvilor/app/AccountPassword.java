/*
 * Offers the user a chance to set their own account password until the server reports one. offer
 * rate-limits itself with a per-user "next check" time in preferences and fetches the credential
 * status on a single background thread. It schedules the next offer and calls show if no self-set
 * password exists. show validates the new password and posts it on the same thread. The showing
 * and checking flags keep repeat calls from stacking dialogs or requests.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Optional, recurrent offer to set an own account password. */
final class AccountPassword {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long REMIND_AFTER_MS = 24L * 60L * 60L * 1000L;
    private static final long CHECK_EVERY_MS = 15L * 60L * 1000L;
    /**
     * A single thread runs status checks and password submissions one after another, never in
     * parallel.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Read on the UI thread but also cleared from the executor thread when a check fails, so both
     * flags are volatile.
     */
    private static volatile boolean showing;
    private static volatile boolean checking;

    private AccountPassword() {}

    static void offer(Activity activity) {
        if (showing || checking || AppLockManager.needsGate(activity)
                || CallCoordinator.get(activity).busy()) return;
        String userId = Api.prefs(activity).getString("user_id", "");
        // The stored value is the earliest time of the next check; the default 0 lets the first
        // call through.
        if (userId.isEmpty() || System.currentTimeMillis()
                < Api.prefs(activity).getLong("account_password_offer_" + userId, 0L)) return;
        checking = true;
        // Written before the request, so a failed or abandoned check is retried no sooner than
        // 900,000 ms (15 minutes) later.
        Api.prefs(activity).edit().putLong("account_password_offer_" + userId,
                System.currentTimeMillis() + CHECK_EVERY_MS).apply();
        io.execute(() -> {
            try {
                JSONObject status = Api.call(activity, "GET", "/account/credential-status", null);
                activity.runOnUiThread(() -> {
                    checking = false;
                    // Rechecked after the request because the activity, signed-in user, lock gate
                    // or call state may have changed; bailing out here leaves the 15-minute retry
                    // time in place.
                    if (activity.isDestroyed() || activity.isFinishing()
                            || !userId.equals(Api.prefs(activity).getString("user_id", ""))
                            || AppLockManager.needsGate(activity)
                            || CallCoordinator.get(activity).busy()) return;
                    // Keep offering daily only while the account has no self-set password.
                    long delay = status.optBoolean("self_set") ? REMIND_AFTER_MS * 3650L : REMIND_AFTER_MS;
                    Api.prefs(activity).edit().putLong("account_password_offer_" + userId,
                            System.currentTimeMillis() + delay).apply();
                    if (!status.optBoolean("self_set")) show(activity, status.optString("phone"));
                });
            } catch (Exception ignored) {
                // Only the flag is reset; the retry time written before the request still applies.
                checking = false;
            }
        });
    }

    static void show(Activity activity, String phone) {
        if (showing) return;
        showing = true;
        String userId = Api.prefs(activity).getString("user_id", "");
        // User and realm are captured when the dialog opens and passed to ProfileScope.require
        // before submitting, tying the request to the profile that saw the dialog.
        String transportRealm = ProfileScope.realm(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Design.dp(activity, 20), 0, Design.dp(activity, 20), 0);
        content.addView(Design.text(activity, "Логин — ваш номер телефона"
                + (phone.isEmpty() ? "" : " " + phone)
                + ". Задайте собственный пароль для входа после переустановки. "
                + "Он заменит прежний пароль аккаунта и не изменится при обновлениях. "
                + "Локальный PIN приложения остаётся отдельным. Доступ к ключам на "
                + "новом устройстве подтверждается отдельно.", 14, false));
        EditText password = new EditText(activity);
        EditText confirmation = new EditText(activity);
        for (EditText field : new EditText[]{password, confirmation}) {
            field.setTextColor(Design.INK); field.setHintTextColor(Design.MUTED);
            field.setSingleLine(true); field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD); content.addView(field);
        }
        password.setHint("Новый пароль · 8–64 символа");
        confirmation.setHint("Повторите пароль");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Пароль вашего аккаунта").setView(content)
                .setNegativeButton("Позже", null).setPositiveButton("Сохранить", null).create();
        dialog.setOnDismissListener(ignored -> showing = false);
        // Installed after showing so validation errors keep the dialog open instead of dismissing
        // it.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String newPassword = password.getText().toString();
            // The limits count UTF-16 chars, so a 7-character password is rejected before any
            // request.
            if (newPassword.length() < 8 || newPassword.length() > 64) { password.setError("От 8 до 64 символов"); return; }
            if (!newPassword.equals(confirmation.getText().toString())) { confirmation.setError("Пароли не совпадают"); return; }
            // Disabled to block duplicate submissions; re-enabled only on failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            io.execute(() -> {
                try {
                    ProfileScope.require(activity, userId, transportRealm);
                    Api.call(activity, "POST", "/account/credentials/reset", Api.obj(
                            "password", newPassword, "logout_others", false));
                    Api.prefs(activity).edit().putLong("account_password_offer_" + userId,
                            System.currentTimeMillis() + 365L * 24L * 60L * 60L * 1000L * 10L).apply();
                    activity.runOnUiThread(() -> {
                        // The UI is touched only if the activity still exists; the server change
                        // and stored time already stand.
                        if (activity.isDestroyed()) return;
                        password.setText(""); confirmation.setText("");
                        dialog.dismiss();
                        Toast.makeText(activity, "Пароль аккаунта сохранён", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        if (activity.isDestroyed()) return;
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        password.setError("Не удалось сохранить. Повторите при доступном соединении.");
                    });
                }
            });
        }));
        dialog.show();
    }
}
