/*
 * Shows an admin overview of every user's online state, last reported app version, E2EE device
 * count and session count, and lets the admin open or archive a user. onResume starts a poll that
 * calls load every 15 seconds until onPause. load runs network calls on a single background thread
 * and posts the result to render on the main thread. render rebuilds the cards from the status
 * JSON each time. It uses the cached published release code and the name directory that load
 * keeps.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemStatusActivity extends MayakActivity {
    /**
     * Main-thread handler. Background results are posted through it, and the poll is rescheduled
     * through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so a load and an archive request never run at the same time, and the cached
     * fields written inside load are only written from this one thread.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private TextView subtitle;
    /**
     * True between onResume and onPause; poll stops rescheduling itself once it is false.
     */
    private boolean running;
    /**
     * Set before a load is queued and cleared on the main thread when it finishes, so a poll tick
     * that arrives during a slow request is skipped rather than queued.
     */
    private boolean loading;
    /**
     * Cached response of GET /state, tied to nameScope, which holds the server base and user id it
     * was fetched for.
     */
    private volatile JSONObject nameDirectory;
    private String nameScope = "";
    /**
     * Newest release code from UpdateManager, or 0 when the lookup failed; 0 turns off the
     * outdated-version check in reportedOld.
     */
    private int publishedCode;
    private long publishedChecked;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // After onPause the runnable stops reposting itself, which ends the 15-second loop.
            if (!running) return;
            load();
            main.postDelayed(this, 15000);
        }
    };

    private int toPx(int value) { return Design.dp(this, value); }

    private TextView createTextView(String value, int size, int color, boolean required) {
        TextView view = Design.text(this, value, size, required);
        view.setTextColor(color);
        view.setPadding(0, toPx(4), 0, toPx(4));
        return view;
    }

    private LinearLayout card() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(toPx(14), toPx(12), toPx(14), toPx(12));
        view.setBackground(Design.surface(this, Design.SURFACE, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, toPx(5), 0, toPx(5));
        view.setLayoutParams(params);
        return view;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Design.prepare(this);
        super.onCreate(savedInstanceState);
        Design.window(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(toPx(14), toPx(10), toPx(14), 0);
        root.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout header = Design.header(this,
                "Состояние системы",
                "Устройства · версии · E2EE · активность");
        Button close = new Button(this);
        close.setText("Закрыть");
        close.setAllCaps(false);
        close.setTextColor(Design.INK);
        close.setBackground(Design.surface(this, Design.SURFACE_2, 14));
        close.setOnClickListener(v -> finish());
        header.addView(close,
                new LinearLayout.LayoutParams(toPx(86), toPx(42)));
        root.addView(header);

        subtitle = createTextView("Фоновая служба: " +
                (WatchService.running() ? "работает" : "нет") +
                " · push: " + Api.prefs(this).getString("push_sdk", "нет") +
                " · токен зарегистрирован: " +
                (Api.prefs(this).getBoolean("push_configured", false)
                        ? "да" : "нет подтверждения") +
                " · последнее событие: " +
                Api.prefs(this).getString("delivery_event_kind", "нет") +
                " · синхронизация: " +
                Api.prefs(this).getLong("delivery_sync_at", 0) +
                " · ошибка: " +
                Api.prefs(this).getString("delivery_error",
                        Api.prefs(this).getString(
                                "link_background_error", "нет")),
                12, Design.MUTED, false);
        root.addView(subtitle);
        // The first line is replaced by the summary after loading; this copy keeps the delivery state.
        root.addView(createTextView(subtitle.getText().toString(),
                12, Design.MUTED, false));

        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(LinkNavigation.create(this, "profile"));
        setContentView(Design.brandFrame(this, root));
    }

    private void load() {
        // Overlapping loads are dropped, not queued.
        if (loading) return;
        loading = true;
        // Identifies the server and signed-in account, so cached names and stale results from
        // another account can be told apart.
        String scope = Api.base(this) + "\n" +
                Api.prefs(this).getString("user_id", "");
        ioExecutor.execute(() -> {
            try {
                long now = System.currentTimeMillis();
                // The release lookup is throttled to once per 15 minutes (900,000 ms). A failed
                // lookup still updates publishedChecked, so the next attempt also waits 15
                // minutes.
                if (publishedChecked == 0 || now - publishedChecked > 15 * 60_000L) {
                    try {
                        publishedCode = UpdateManager.readRelease(this).code;
                    } catch (Exception ignored) {
                        publishedCode = 0;
                    }
                    publishedChecked = now;
                }
                PrivateContactNames.warm(this);
                // The name directory is fetched again only when the account or server changed, or
                // when nothing is cached yet.
                if (!scope.equals(nameScope) || nameDirectory == null) {
                    nameDirectory = Api.call(this, "GET", "/state", null);
                    nameScope = scope;
                }
                JSONObject status = Api.call(this, "GET", "/admin/system-status", null);
                main.post(() -> {
                    // loading is cleared before the destroyed check, so the flag never stays
                    // stuck.
                    loading = false;
                    if (isDestroyed()) return;
                    // Drops the result if the user or server changed while the request was in
                    // flight.
                    if (!scope.equals(Api.base(this) + "\n" +
                            Api.prefs(this).getString("user_id", ""))) return;
                    render(status);
                });
            } catch (Exception error) {
                // On failure the cards from the previous successful render stay in place; only the
                // subtitle shows the error.
                main.post(() -> {
                    loading = false;
                    if (!isDestroyed())
                        subtitle.setText("Не удалось обновить: " + error.getMessage());
                });
            }
        });
    }

    /**
     * Returns this user's newest device row whose app_kind matches appKind(), or else the newest
     * row of any kind. Ties keep the earlier row because the comparison is strict. Both maxima
     * start at -1, so a row with no updated_at (read as 0) can still be chosen. Example: rows
     * team@500 and link@300 give the link row; team@500 alone gives that row; no rows for the user
     * gives null.
     */
    private JSONObject latest(JSONArray rows, String userId) {
        JSONObject linkRow = null;
        JSONObject fallback = null;
        long linkUpdated = -1, fallbackUpdated = -1;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !userId.equals(row.optString("user_id"))) continue;
            long updated = row.optLong("updated_at");
            if (updated > fallbackUpdated) {
                fallback = row;
                fallbackUpdated = updated;
            }
            if (appKind().equals(row.optString("app_kind")) &&
                    updated > linkUpdated) {
                linkRow = row;
                linkUpdated = updated;
            }
        }
        return linkRow != null ? linkRow : fallback;
    }

    private String appKind() {
        return "link";
    }

    /**
     * True only for a fresh report from this app kind with a known code below the published one.
     * Example: published 120, reported 116, report 10 minutes old gives true. The same report 2
     * hours old, a report timestamped in the future, or an unknown published code (0) gives false.
     */
    private boolean reportedOld(JSONObject device, long now) {
        return device != null && appKind().equals(
                device.optString("app_kind")) &&
                device.optInt("version_code") > 0 && publishedCode > 0 &&
                device.optInt("version_code") < publishedCode &&
                device.optLong("updated_at") > 0 &&
                now >= device.optLong("updated_at") &&
                now - device.optLong("updated_at") < 60 * 60_000L;
    }

    /**
     * Reads the field from the first row for this user; returns 0 when there is no such row or the
     * field is missing.
     */
    private int aggregate(JSONArray rows, String userId, String field) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && userId.equals(row.optString("user_id")))
                return row.optInt(field, 0);
        }
        return 0;
    }

    /**
     * Formats elapsed time with truncating division. Example: 7,250,000 ms gives 7250 s, which
     * prints as 2 hours. A timestamp ahead of now is clamped to 0 seconds, and a non-positive
     * timestamp gets the never-seen text.
     */
    private String age(long now, long value) {
        if (value <= 0) return "давно не выходил";
        long seconds = Math.max(0, (now - value) / 1000);
        if (seconds < 60) return seconds + " сек. назад";
        if (seconds < 3600) return seconds / 60 + " мин. назад";
        if (seconds < 86400) return seconds / 3600 + " ч. назад";
        return seconds / 86400 + " дн. назад";
    }

    /**
     * Known role codes are translated and unknown codes are shown unchanged. A null or empty array
     * yields an empty string.
     */
    private String roleText(JSONArray roles) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; roles != null && i < roles.length(); i++) {
            String role = roles.optString(i);
            if ("admin".equals(role)) role = "админ";
            else if ("dispatcher".equals(role)) role = "диспетчер";
            else if ("responder".equals(role)) role = "ГБР";
            else if ("client".equals(role)) role = "клиент";
            values.add(role);
        }
        return TextUtils.join(" · ", values);
    }

    private void render(JSONObject state) {
        body.removeAllViews();
        // Server time is used as the reference, so online and age figures do not depend on the
        // phone's clock.
        long now = state.optLong("server_time", System.currentTimeMillis());
        JSONArray users = state.optJSONArray("users");
        JSONArray devices = state.optJSONArray("devices");
        JSONArray secure = state.optJSONArray("secure_devices");
        JSONArray sessions = state.optJSONArray("sessions");
        // The summary counts only users whose active is exactly 1; a missing active field counts
        // as 1.
        int active = 0, online = 0, old = 0, withoutE2ee = 0;
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null || user.optInt("active", 1) != 1) continue;
            active++;
            // Online means seen within the last 90,000 ms.
            if (now - user.optLong("last_seen") < 90_000) online++;
            if (reportedOld(latest(devices, user.optString("id")), now)) old++;
            // A user with no secure_devices row counts as lacking E2EE, because aggregate returns
            // 0.
            if (aggregate(secure, user.optString("id"), "count") == 0) withoutE2ee++;
        }
        subtitle.setText("Активных: " + active + " · онлайн: " + online +
                " · устаревших версий: " + old +
                " · без E2EE: " + withoutE2ee);
        LinearLayout pilot = card();
        pilot.addView(createTextView("Контроль пилота",
                18, Design.INK, true));
        pilot.addView(createTextView("Ваша версия: 0.2.3 / 116",
                13, Design.BLUE, true));
        pilot.addView(createTextView("Онлайн считается по активности " +
                "за последние 90 секунд.",
                12, Design.MUTED, false));
        body.addView(pilot);
        Button recovery = new Button(this);
        recovery.setText("Восстановление аккаунтов и устройств");
        recovery.setAllCaps(false);
        recovery.setOnClickListener(view -> startActivity(
                new Intent(this, DeviceRecoveryAdminActivity.class)));
        pilot.addView(recovery);
        // The card loop shows users with active 0, marked as disabled, and hides only negative
        // values. The summary above counted active 1 only.
        for (int i = 0; users != null && i < users.length(); i++) {
            // Each row is passed through ContactDirectory.resolve with the cached directory before
            // its name is shown. nameDirectory may still be null on the very first render path.
            JSONObject user = ContactDirectory.resolve(
                    users.optJSONObject(i), nameDirectory);
            if (user == null || user.optInt("active", 1) < 0) continue;
            String userId = user.optString("id");
            JSONObject device = latest(devices, userId);
            long seen = user.optLong("last_seen");
            // Disabled users are never shown as online, even with a recent last_seen.
            boolean userOnline = user.optInt("active", 1) == 1 &&
                    seen > 0 && now - seen < 90_000;

            LinearLayout card = card();
            LinearLayout top = new LinearLayout(this);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = createTextView(
                    (userOnline ? "● " : "○ ") +
                            PrivateContactNames.label(this, user),
                    16, userOnline ? Design.BLUE : Design.INK, true);
            top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            TextView status = createTextView(
                    user.optInt("active", 1) == 1 ? "активен" : "отключён",
                    11, user.optInt("active", 1) == 1 ? Design.MUTED : Design.RED, true);
            top.addView(status);
            card.addView(top);
            card.addView(createTextView(roleText(user.optJSONArray("roles")) +
                    " · " + age(now, seen),
                    12, Design.MUTED, false));

            // A null device means latest found no row for this user at all.
            if (device == null) {
                card.addView(createTextView("Это приложение ещё не прислало версию",
                        12, Design.AMBER, true));
            } else {
                boolean needsUpdate = reportedOld(device, now);
                String productName = "Маяк ";
                String reportedKind = device.optString("app_kind");
                // The product label follows the kind the device reported, which may differ from
                // appKind() when latest fell back to another kind.
                if ("link".equals(reportedKind)) productName = "Маяк Связь ";
                else if ("team".equals(reportedKind)) productName = "Маяк Команда ";
                card.addView(createTextView("Последний отчёт: " +
                        productName + device.optString("version_name") +
                        " / " + device.optInt("version_code") +
                        (needsUpdate ? " · есть новая версия" : ""), 13,
                        needsUpdate ? Design.AMBER : Design.BLUE, true));
                card.addView(createTextView(device.optString("manufacturer") +
                        " " + device.optString("model") +
                        " · Android " + device.optString("android_version") +
                        " · версия получена " +
                        age(now, device.optLong("updated_at")),
                        12, Design.MUTED, false));
            }
            int e2eeDevices = aggregate(secure, userId, "count");
            card.addView(createTextView("E2EE устройств: " + e2eeDevices +
                    " · активных сессий: " + aggregate(sessions, userId, "count"),
                    12, e2eeDevices > 0 ? Design.MUTED : Design.RED, e2eeDevices == 0));
            Button openCard = new Button(this);
            openCard.setText("Открыть карточку · редактировать");
            openCard.setAllCaps(false);
            openCard.setTextColor(Design.INK);
            // The user JSON is passed to PersonActivity as a string, along with whether the user
            // is active and so contactable.
            openCard.setOnClickListener(v -> startActivity(new Intent(this,
                    PersonActivity.class).putExtra("person", user.toString())
                    .putExtra("contactable", user.optInt("active", 1) == 1)));
            card.addView(openCard,
                    new LinearLayout.LayoutParams(-1, toPx(48)));
            // The archive button is hidden for the owner account and for the signed-in admin.
            if (!userId.equals("owner") &&
                    !userId.equals(state.optString("current_user_id"))) {
                Button archive = new Button(this);
                archive.setText("Удалить из списка");
                archive.setAllCaps(false);
                archive.setTextColor(Design.RED);
                archive.setOnClickListener(v -> archive(user));
                card.addView(archive,
                        new LinearLayout.LayoutParams(-1, toPx(48)));
            }
            body.addView(card);
        }
    }

    /**
     * Asks for confirmation, then posts an archive-with-revoke request for the selected user's id.
     */
    private void archive(JSONObject selected) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Удалить пользователя?")
                .setMessage(selected.optString("name") + " исчезнет из списка, " +
                        "доступ и приглашения будут отозваны. История " +
                        "завершённых вызовов сохранится.")
                .setPositiveButton("Удалить", null)
                .setNegativeButton("Отмена", null).create();
        // The positive button's listener is replaced after show, so clicking it does not close the
        // dialog. It stays open, disabled, until the request finishes.
        dialog.setOnShowListener(shown -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm.setEnabled(false);
            confirm.setText("Удаляем…");
            ioExecutor.execute(() -> {
                try {
                    Api.call(this, "POST", "/admin/archive-user", Api.obj(
                            "user_id", selected.optString("id"),
                            "revoke", true));
                    main.post(() -> {
                        if (isDestroyed()) return;
                        dialog.dismiss();
                        Toast.makeText(this,
                                "Пользователь удалён из списка",
                                Toast.LENGTH_SHORT).show();
                        // Reloads the list. If a poll load is already running, this call is
                        // skipped and the next poll tick picks up the change.
                        load();
                    });
                } catch (Exception error) {
                    // On failure the button is enabled again and the error replaces the dialog
                    // message, so the admin can retry.
                    main.post(() -> {
                        if (isDestroyed()) return;
                        confirm.setEnabled(true);
                        confirm.setText("Удалить");
                        dialog.setMessage("Не удалось удалить: " +
                                error.getMessage());
                    });
                }
            });
        }));
        dialog.show();
    }

    @Override public void onDestroy() {
        // Interrupts any running request. Callbacks already posted check isDestroyed before
        // touching views.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }
    @Override public void onPause() {
        running = false;
        main.removeCallbacks(poll);
        super.onPause();
    }
    @Override public void onResume() {
        super.onResume();
        running = true;
        // Posting instead of waiting 15 seconds makes the first load run right after resume.
        main.post(poll);
    }
}
