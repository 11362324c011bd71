/*
 * An admin screen that fetches pending device-recovery requests from the server and, for each one,
 * offers to approve with immediate activation or to issue a one-time code. Network calls run on a
 * single-thread executor through Api.call, and results are posted back to the main-thread Handler,
 * which updates views and the loading flag. onResume posts poll, which loads once per resume and
 * does not reschedule itself; onPause cancels it, and onDestroy drops pending posts and shuts the
 * executor down.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceRecoveryAdminActivity extends MayakActivity {

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs list and approve requests one after another, never concurrently.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private TextView status;
    /**
     * loading is read and written only on the main thread, so overlapping list requests are
     * rejected without locking.
     */
    private boolean visible, loading;
    /**
     * The visible check stops a poll that was posted before onPause from loading after the screen
     * is hidden.
     */
    private final Runnable poll = () -> { if (visible) load(); };

    private TextView text(String value, int size) {
        return Design.text(this, value, size, false);
    }
    private Button button(String value, Runnable action) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(value);
        b.setOnClickListener(x -> action.run()); return b;
    }

    @Override public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved); Design.window(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Design.dp(this, 14), Design.dp(this, 12), Design.dp(this, 14), 0);
        root.addView(button("‹ Восстановление устройств", this::finish));
        root.addView(text("Подтвердите личность владельца, название устройства и номер запроса. "
                        + "Восстановление сохранит аккаунт, контакты и диалоги; прежние устройства "
                        + "потеряют доступ. История без прежних ключей не расшифруется.", 14));
        status = text("Загружаем запросы…", 14); root.addView(status);
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body);
        // A height of 0 with weight 1 makes the scroll area fill the space between the header
        // texts and the Refresh button. The -1 width is MATCH_PARENT.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(button("Обновить", this::load));
        setContentView(Design.brandFrame(this, root));
    }

    @Override protected void onResume() { super.onResume(); visible = true; main.post(poll); }
    @Override protected void onPause() { visible = false; main.removeCallbacks(poll); super.onPause(); }

    private void load() {
        // While a load is in flight, Refresh and any reload after an approval are silently
        // ignored.
        if (loading || isDestroyed()) return; loading = true;
        io.execute(() -> {
            try {
                // A response without a "requests" array throws JSONException and goes to the error
                // branch.
                JSONArray a = Api.call(this, "GET", "/admin/device-recovery", null)
                        .getJSONArray("requests");
                main.post(() -> {
                    // loading is cleared before the isDestroyed check, so the flag never stays
                    // stuck.
                    loading = false; if (isDestroyed()) return; body.removeAllViews();
                    // For example, a response with 3 entries shows "Запросов: 3". Entries skipped
                    // below as non-objects still count toward this number.
                    status.setText(a.length() == 0 ? "Ожидающих запросов нет" : "Запросов: " + a.length());
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject q = a.optJSONObject(i); if (q == null) continue;
                        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
                        box.setPadding(Design.dp(this,12), Design.dp(this,12), Design.dp(this,12), Design.dp(this,12));
                        box.setBackground(Design.surface(this, Design.SURFACE, 16));
                        box.addView(text(q.optString("name"), 18));
                        box.addView(text(q.optString("device_name") + "\nЗапрос: " + q.optString("id"), 13));
                        // Each button's lambda captures its own q, so approving acts on the
                        // request shown in that box.
                        box.addView(button("Подтвердить и восстановить", () -> confirm(q, true)));
                        box.addView(button("Выдать одноразовый код", () -> confirm(q, false)));
                        body.addView(box);
                    }
                });
            } catch (Exception e) { main.post(() -> { loading = false;
                // The exception message is shown as-is after the prefix.
                if (!isDestroyed()) status.setText("Не удалось загрузить: " + e.getMessage()); }); }
        });
    }

    /**
     * Nothing is sent to the server until the user confirms. Then the id and the activate flag are
     * POSTed on the worker thread.
     */
    private void confirm(JSONObject q, boolean activate) {
        new AlertDialog.Builder(this)
                .setTitle(activate ? "Восстановить это устройство?" : "Выдать код восстановления?")
                .setMessage(q.optString("name") + "\n" + q.optString("device_name")
                        + "\nЗапрос: " + q.optString("id")
                        + "\n\nПрежние устройства и сессии будут отозваны при завершении восстановления. "
                        + "Продолжайте только после проверки владельца.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Подтвердить", (d, w) -> io.execute(() -> {
                    try {
                        // optString returns an empty id for a request without "id", which puts an
                        // empty segment in the path.
                        JSONObject r = Api.call(this, "POST", "/admin/device-recovery/"
                                + q.optString("id") + "/approve", Api.obj("activate", activate));
                        main.post(() -> {
                            if (isDestroyed()) return;
                            // After activation, the list is reloaded so the approved request can
                            // disappear. A load already in progress causes this reload to be
                            // skipped.
                            if (activate) {
                                Toast.makeText(this, "Доступ восстановлен. Владельцу нужно обновить экран устройств", Toast.LENGTH_LONG).show();
                                load();
                                return;
                            }
                            // An empty string is shown if the response has no "code".
                            String code = r.optString("code");
                            TextView v = text(code, 20); v.setTextIsSelectable(true);
                            new AlertDialog.Builder(this).setTitle("Код действует 15 минут")
                                    .setMessage("Передайте владельцу. Код относится только к этому запросу.")
                                    .setView(v).setPositiveButton("Закрыть", null).show();
                        });
                    } catch (Exception e) { main.post(() -> { if (!isDestroyed())
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }); }
                })).show();
    }

    /**
     * removeCallbacksAndMessages(null) discards a queued poll and queued results. shutdown lets a
     * running request finish, and its later post is stopped by the isDestroyed checks.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }
}
