/*
 * Drives the dialogs for the emergency PIN: show picks one of three paths from the state reported
 * by EmergencyClear and AppLockManager, and setup collects the normal PIN plus a new emergency PIN
 * entered twice. Format and match checks run on the UI thread. Verifying the normal PIN and arming
 * run on a background thread. The dialog closes and onChanged runs back on the UI thread only
 * after both succeed.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

final class EmergencySettings {
    /**
     * The pending check comes before the configured check, so while a clear is pending no change
     * or disable option is offered. onChanged lets the caller refresh after a disable or a
     * successful setup.
     */
    static void show(Activity activity, Runnable onChanged) {
        if (EmergencyClear.pending(activity)) {
            new AlertDialog.Builder(activity).setTitle("Очистка")
                    .setMessage("Команда сохранена. Приложение повторит отправку при доступном интернете. Пока подтверждения сервера нет, удалённая очистка не считается завершённой.")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        if (AppLockManager.emergencyConfigured(activity)) {
            new AlertDialog.Builder(activity).setTitle("Аварийная очистка включена")
                    .setMessage("Отдельный PIN удаляет содержимое приложения и ставит серверную очистку в очередь. Сам аккаунт и пустые диалоги сохраняются.")
                    .setPositiveButton("Изменить PIN", (d, w) -> setup(activity, onChanged))
                    .setNeutralButton("Отключить", (d, w) -> { EmergencyClear.disable(activity); onChanged.run(); })
                    .setNegativeButton("Закрыть", null).show();
            return;
        }
        setup(activity, onChanged);
    }
    private static void setup(Activity activity, Runnable onChanged) {
        // Setup is refused until a normal PIN exists, because the normal PIN typed below must
        // verify before arming.
        if (!AppLockManager.configured(activity)) {
            new AlertDialog.Builder(activity).setTitle("Сначала обычный PIN")
                    .setMessage("Сначала задайте обычный PIN в разделе «Защита приложения». Режим «Только вручную» тоже подходит. Аварийный PIN будет отдельным и должен отличаться от него.")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp of side padding to pixels; at density 2.0 this gives 40 px.
        int p = Math.round(20f * activity.getResources().getDisplayMetrics().density); box.setPadding(p, 0, p, 0);
        EditText normal = pin(activity, "Обычный PIN");
        EditText emergency = pin(activity, "Аварийный PIN · от 4 до 8 цифр");
        EditText repeat = pin(activity, "Повторите аварийный PIN");
        box.addView(normal); box.addView(emergency); box.addView(repeat);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Настроить аварийную очистку")
                .setMessage("Длина может отличаться от обычного PIN, но первые четыре цифры должны быть разными. Ввод аварийного PIN на экране блокировки сразу удалит локальные сообщения, ключи, вложения и настройки. Аккаунт, группы и пустые диалоги останутся. При появлении сети сервер удалит ваши отправленные сообщения для участников и вашу копию полученных. Устройства получат удаление после подключения. Внешние копии, старые клиенты и резервные копии отозвать невозможно. Офлайн подтверждения сервера нет. Android не сообщает приложению, каким пальцем вы вошли: срабатывает только этот PIN. Для первоначальной настройки нужен интернет.")
                .setView(box).setNegativeButton("Отмена", null).setPositiveButton("Включить", null).create();
        // The positive listener is replaced once the dialog is shown, so a failed check keeps the
        // dialog open; the builder's own listener would dismiss it on any click.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String normalValue = normal.getText().toString(), emergencyValue = emergency.getText().toString();
            // Only the emergency PIN's format and its repeat are checked here; the normal PIN is
            // checked off the UI thread below.
            if (!AppLockManager.validPin(emergencyValue) || !emergencyValue.equals(repeat.getText().toString())) {
                emergency.setError("От 4 до 8 цифр, одинаковых в обоих полях"); return;
            }
            // Stays disabled while the worker runs, so repeated taps cannot start a second arming
            // thread; it is re-enabled on failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            new Thread(() -> { try {
                // A failed verification throws so it shares the catch path with failures from arm;
                // the exception message is shown as the error on the normal PIN field.
                if (!AppLockManager.verifyPin(activity, normalValue)) throw new SecurityException("Обычный PIN неверный или временно заблокирован");
                EmergencyClear.arm(activity, emergencyValue);
                activity.runOnUiThread(() -> { dialog.dismiss(); onChanged.run(); Toast.makeText(activity, "Аварийный PIN настроен", Toast.LENGTH_LONG).show(); });
            } catch (Exception x2) { activity.runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); normal.setError(x2.getMessage()); }); } }, "MayakArmErase").start();
        })); dialog.show();
    }
    /**
     * Builds a numeric, masked, single-line field capped at 8 characters, the upper bound given in
     * the emergency PIN hint.
     */
    private static EditText pin(Activity activity, String hint) {
        EditText value = new EditText(activity); value.setHint(hint);
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)}); value.setSingleLine(true); return value;
    }
}
