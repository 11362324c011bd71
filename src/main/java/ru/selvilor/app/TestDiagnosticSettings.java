/*
 * Builds the diagnostics consent section of a settings screen and a delayed opt-in prompt. add()
 * appends a consent toggle, a Wi‑Fi-only switch, a manual send button with status line, an
 * issue-marking dialog, a last-sent line and a summary button that stays hidden unless a
 * background capabilities request reports admin access. All persistent state lives in
 * TestTelemetry preferences keyed by the account scope, notably the "scope:offered" and
 * "scope:sent" entries. Accepting consent in add() and showing the banner in offer() both set
 * "scope:offered", and offer() only shows the banner while that flag is unset.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class TestDiagnosticSettings {
    /**
     * Long consent text, so add() places it inside a ScrollView in the dialog rather than as a
     * plain dialog message.
     */
    static final String EXPLANATION =
        "Автоматические технические отчёты помогут исправлять зависания, "
        + "запуск видео, уведомления и распознавание поднятия телефона. "
        + "Передаются модель, Android и версия приложения, доступность датчиков "
        + "и фоновой доставки, счётчики ошибок и длительности операций. "
        + "Непрерывные показания датчиков, переписка, номера собеседников, контакты, "
        + "координаты, фото, звук, PIN и ключи не собираются. Отчёт связан с вашим "
        + "тестовым устройством, доступен администратору и хранится в рабочей базе "
        + "до 7 дней. Передача по HTTPS; это техническая диагностика, а не "
        + "расшифровка переписки. По умолчанию только Wi\u2011Fi. Можно отключить "
        + "в любой момент; накопленные отчёты удалятся с сервера при доступном интернете.";

    /**
     * Wraps Design.text and adds 8 pixels (not dp) of top and bottom padding.
     */
    private static TextView text(Activity activity, String value, int size) {
        TextView view = Design.text(activity, value, size, false);
        view.setPadding(0, 8, 0, 8);
        return view;
    }

    /**
     * Shared button style: rounded surface background and a minimum height of 48 dp.
     */
    private static Button button(Activity activity, String label) {
        Button view = new Button(activity);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(Design.INK);
        view.setBackground(Design.surface(activity, Design.SURFACE, 14));
        view.setMinHeight(Design.dp(activity, 48));
        return view;
    }

    /**
     * The order of addView calls fixes the layout: toggle, note, Wi‑Fi switch, send button,
     * status, issue button, last-sent line, summary button. status and sent are created earlier
     * than they are added.
     */
    static void add(Activity activity, LinearLayout root) {
        // Callbacks that run after a dialog choice or a flush pass this application context to
        // TestTelemetry instead of the activity.
        Context app = activity.getApplicationContext();
        Button toggle = button(activity, TestTelemetry.enabled(activity)
            ? "Тестовая диагностика включена · отключить"
            : "Тестовая диагностика · включить");
        root.addView(toggle);
        root.addView(text(activity,
            "Добровольные технические отчёты без содержимого сообщений и "
            + "непрерывной записи датчиков. Автоматически, только после вашего согласия.", 13));
        // Three outcomes: disabling takes effect at once; while an earlier deletion is still
        // pending, re-enabling is refused and a flush is started; otherwise the consent dialog
        // decides.
        toggle.setOnClickListener(view -> {
            if (TestTelemetry.enabled(activity)) {
                TestTelemetry.setEnabled(activity, false);
                toggle.setText("Тестовая диагностика · включить");
                Toast.makeText(activity,
                    "Отправка отключена. Сохранённые отчёты удалятся с сервера при доступном интернете.",
                    Toast.LENGTH_LONG).show();
                return;
            }
            if (TestTelemetry.pendingDelete(activity)) {
                new AlertDialog.Builder(activity)
                    .setMessage("Удаление прежних отчётов ещё ожидает интернет. "
                        + "После подтверждения можно включить диагностику снова.")
                    .setPositiveButton("Понятно", null).show();
                TestTelemetry.flushAsync(app);
                return;
            }
            ScrollView body = new ScrollView(activity);
            TextView text = text(activity, EXPLANATION, 14);
            int pad = Design.dp(activity, 18);
            text.setPadding(pad, pad, pad, pad);
            body.addView(text);
            new AlertDialog.Builder(activity)
                .setTitle("Помочь в тестировании?")
                .setView(body)
                .setPositiveButton("Разрешить диагностику", (dialog, which) -> {
                    // Enabling also sets the offered flag, so offer() will not later show a banner
                    // for this scope.
                    TestTelemetry.setEnabled(app, true);
                    TestTelemetry.prefs(activity).edit()
                        .putBoolean(TestTelemetry.scope(activity) + ":offered", true)
                        .apply();
                    toggle.setText("Тестовая диагностика включена · отключить");
                    TestTelemetry.resume(app);
                })
                .setNegativeButton("Не сейчас", null)
                .show();
        });
        Switch wifi = new Switch(activity);
        wifi.setText("Отправлять отчёты только по Wi\u2011Fi");
        wifi.setTextColor(Design.INK);
        wifi.setMinHeight(Design.dp(activity, 48));
        wifi.setChecked(TestTelemetry.wifiOnly(activity));
        // Writes the preference on each change, with no confirmation step.
        wifi.setOnCheckedChangeListener((view, checked)
            -> TestTelemetry.wifiOnly(app, checked));
        root.addView(wifi);
        // Captured once when the section is built. refresh reads this scope, and the flush
        // callback compares it with the current one to detect an account switch.
        String scope = TestTelemetry.scope(activity);
        TextView status = text(activity, "", 13);
        TextView sent = text(activity, "", 12);
        // "scope:sent" holds a time in milliseconds; 0 means no confirmed send, otherwise it is
        // shown as e.g. "05.03 14:20" using the "dd.MM HH:mm" pattern.
        Runnable refresh = () -> {
            long time = TestTelemetry.prefs(activity)
                .getLong(scope + ":sent", 0);
            sent.setText(time == 0
                ? "Подтверждённых отправок пока нет"
                : "Последняя подтверждённая отправка: "
                + DateFormat.format("dd.MM HH:mm", time));
        };
        refresh.run();

        Button send = button(activity, "Отправить накопленные счётчики");
        root.addView(send);
        root.addView(status);
        send.setOnClickListener(view -> {
            // Sending is allowed while disabled if a deletion is pending, so this button can also
            // push a queued deletion.
            if (!TestTelemetry.enabled(activity)
                    && !TestTelemetry.pendingDelete(activity)) {
                status.setText("Сначала разрешите диагностику");
                return;
            }
            // Disabled until the callback runs, which blocks a second flush while one is in
            // progress.
            send.setEnabled(false);
            send.setText("Отправляем…");
            status.setText("Проверяем очередь и подтверждение сервера…");
            TestTelemetry.flushAsync(app, result -> {
                // The callback can arrive after the screen closed; in that case no view is
                // touched.
                if (activity.isDestroyed() || activity.isFinishing()) return;
                send.setEnabled(true);
                send.setText("Отправить накопленные счётчики");
                // After an account switch the captured scope and the views belong to the old
                // account, so the result is not shown and refresh is not run.
                if (!scope.equals(TestTelemetry.scope(activity))) {
                    status.setText("Аккаунт изменился. Откройте настройки заново.");
                    return;
                }
                status.setText(result.message);
                refresh.run();
                // The label is rebuilt from the stored enabled state, which is read again after
                // the flush.
                toggle.setText(TestTelemetry.enabled(activity)
                    ? "Тестовая диагностика включена · отключить"
                    : "Тестовая диагностика · включить");
            });
        });
        Button issue = button(activity, "Отметить проблему для диагностики");
        root.addView(issue);
        // Parallel to keys: the index chosen in the dialog selects the same position in both
        // arrays, so an item added to one needs a matching entry in the other.
        String[] labels = {
            "Диалог завис при открытии",
            "Кружок не запустился с первого нажатия",
            "Поднял телефон, звук не приглушился",
            "Звук приглушился без поднятия",
            "В открытом приложении был громкий сигнал"
        };
        String[] keys = {
            "feedback.chat_stuck",
            "feedback.round_stuck",
            "feedback.pickup_missed",
            "feedback.pickup_false",
            "feedback.sound_loud"
        };
        issue.setOnClickListener(view -> {
            // Unlike the send button, marking an issue requires diagnostics to be enabled; a
            // pending deletion is not enough.
            if (!TestTelemetry.enabled(activity)) {
                Toast.makeText(activity, "Сначала разрешите диагностику",
                    Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(activity)
                .setTitle("Что произошло?")
                .setItems(labels, (dialog, which) -> {
                    // Records the chosen key with value 0, then starts a flush.
                    TestTelemetry.record(app, keys[which], 0);
                    TestTelemetry.flushAsync(app);
                    Toast.makeText(activity,
                        "Отметка добавлена в технический отчёт",
                        Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Отмена", null)
                .show();
        });
        root.addView(sent);

        Button summary = button(activity,
            "Сводка тестирования · устройства и ошибки");
        // Stays hidden unless the capabilities request below reports admin.
        summary.setVisibility(android.view.View.GONE);
        root.addView(summary);
        summary.setOnClickListener(view -> activity.startActivity(new Intent(activity,
            TestDiagnosticsActivity.class)));
        // Api.call runs on this background thread and the result is posted to the UI thread; any
        // exception is ignored, so the button stays hidden on failure.
        new Thread(() -> {
            try {
                JSONObject access = Api.call(activity, "GET",
                    "/diagnostics/capabilities", null);
                activity.runOnUiThread(() -> {
                    // optBoolean returns false when "admin" is missing, which also leaves the
                    // button hidden.
                    if (!activity.isDestroyed() && access.optBoolean("admin")) {
                        summary.setVisibility(android.view.View.VISIBLE);
                    }
                });
            } catch (Exception ignored) {
            }
        }, "MayakDiagnosticAccess").start();
    }

    /**
     * Returns without scheduling when diagnostics are already on, the scope is empty or this scope
     * was already offered.
     */
    static void offer(Activity activity) {
        if (TestTelemetry.enabled(activity)) return;
        String scope = TestTelemetry.scope(activity);
        if (scope.isEmpty()) return;
        if (TestTelemetry.prefs(activity).getBoolean(scope + ":offered", false)) return;
        // The delayed task holds only a weak reference, so the activity is not kept alive while
        // the 2200 ms delay runs.
        WeakReference<Activity> ref = new WeakReference<>(activity);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Activity current = ref.get();
            if (current == null || current.isFinishing()) return;
            // Conditions are checked again after the delay: the same activity must still be in the
            // foreground, with no other banner, no lock gate, no busy call, an unchanged scope and
            // no offered flag set in the meantime.
            if (MayakApplication.foreground() != current
                    || MessageBanner.showing()
                    || AppLockManager.needsGate(current)
                    || CallCoordinator.get(current).busy()
                    || !scope.equals(TestTelemetry.scope(current))
                    || TestTelemetry.prefs(current).getBoolean(scope + ":offered", false)) {
                return;
            }
            // The flag is written before the banner is shown, so the prompt does not appear again
            // for this scope even if the user ignores it.
            TestTelemetry.prefs(current).edit()
                .putBoolean(scope + ":offered", true).apply();
            // Tapping the banner opens SettingsActivity with the "category" extra set to
            // "diagnostics".
            MessageBanner.show(current,
                "Помочь в тестировании",
                "Техническая диагностика без переписки и координат. Нажмите, чтобы узнать и выбрать.",
                new Intent(current, SettingsActivity.class)
                    .putExtra("category", "diagnostics"));
        }, 2200);
    }
}
