/*
 * Shows how much local chat cache each category takes up and lets the user clear chosen categories
 * or one dialog's cache. Measuring, loading the dialog list and clearing all run on one background
 * executor, and their results are posted back to the main thread to rebuild the views. The busy
 * flag is set when a clear starts and reset when its callback lands, and the two choosers return
 * early while it is set. After a successful clear, refresh() measures again and redraws the whole
 * list.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatCacheActivity extends MayakActivity {
    /**
     * Unit of clearing work handed to runClear; it may throw checked exceptions, which runClear
     * turns into a failure toast.
     */
    private interface ClearWork { void run() throws Exception; }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs submitted tasks one at a time, so a refresh queued after a clear
     * measures only after that clear has finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * categories and labels are parallel arrays: index i of one names index i of the other, and
     * the stats and dialog checkboxes rely on this order. "dialogs" must stay at index 0, because
     * that card also shows the search count.
     */
    private final String[] categories = {"dialogs", "voice", "image", "video", "file", "shared", "contacts"};
    private final String[] labels = {"Диалоги и поиск", "Голосовые сообщения", "Фотографии", "Видео и кружки", "Файлы", "Временные открытые вложения", "Контакты телефонной книги"};
    private LinearLayout body;
    /**
     * Touched only on the main thread: runClear sets it and its posted callbacks reset it.
     */
    private boolean busy;

    private int dp(int v) { return Design.dp(this, v); }
    private TextView tx(String s, int size, boolean bold) {
        TextView t = Design.text(this, s, size, bold);
        t.setPadding(dp(8), dp(6), dp(8), dp(6));
        return t;
    }

    @Override public void onCreate(Bundle b) {
        Design.prepare(this); super.onCreate(b); Design.window(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(12), dp(16), dp(18));
        TextView back = tx("‹  Назад", 16, true); back.setOnClickListener(v -> finish()); root.addView(back, new LinearLayout.LayoutParams(-1, dp(44)));
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(Design.brandFrame(this, root)); refresh();
    }

    /**
     * Empties body and shows the header plus a spinner, measures on io, then replaces the spinner
     * with the cards and buttons on the main thread.
     */
    private void refresh() {
        body.removeAllViews(); body.addView(Design.header(this, "Кэш и хранилище", "Загруженное открывается быстрее"));
        ProgressBar p = new ProgressBar(this); body.addView(p, new LinearLayout.LayoutParams(dp(32), dp(32)));
        io.execute(() -> {
            long[][] stats = new long[categories.length][];
            // "shared" is a plain directory under the cache dir and is measured recursively here;
            // every other category goes through EncryptedChatCache.measure. Each entry is {bytes,
            // files}.
            for (int i = 0; i < categories.length; i++) stats[i] = "shared".equals(categories[i]) ? measure(new File(getCacheDir(), "shared")) : EncryptedChatCache.measure(this, categories[i]);
            // If the store cannot be opened or counted, the card shows 0 instead of the refresh
            // failing.
            int indexed; try { indexed = E2eeStore.open(this).searchCacheCount(); } catch (Exception ignored) { indexed = 0; }
            int final_indexed = indexed;
            main.post(() -> {
                // The activity may be destroyed while measuring runs, so views are not touched
                // then.
                if (isDestroyed()) return; body.removeView(p); long total = 0;
                for (int i = 0; i < labels.length; i++) {
                    // The total sums bytes over all categories, for example 2 MB of dialogs plus 5
                    // MB of voice gives 7 MB, formatted by ChatMedia.human.
                    total += stats[i][0]; body.addView(card(labels[i], ChatMedia.human(stats[i][0]) + " · " + stats[i][1] + " файлов" + (i == 0 ? " · " + final_indexed + " сообщений в поиске" : "")));
                }
                body.addView(tx("Всего: " + ChatMedia.human(total) + "\nАвтоматический лимит зашифрованного кэша — 128 МБ, срок хранения — 30 дней. Диалоги, миниатюры и скачанные вложения зашифрованы. Временные копии для внешнего просмотра показаны отдельно.", 13, false));
                Button all = new Button(this); all.setText("Выбрать, что очистить"); all.setOnClickListener(v -> chooseClear()); body.addView(all, new LinearLayout.LayoutParams(-1, dp(54)));
                Button one = new Button(this); one.setText("Очистить кэш отдельного диалога"); one.setOnClickListener(v -> chooseThread()); body.addView(one, new LinearLayout.LayoutParams(-1, dp(54)));
                body.addView(tx("Ключи безопасности и неотправленные сообщения сохраняются. После очистки данные загрузятся заново, если они ещё есть на сервере.", 12, false));
            });
        });
    }

    private LinearLayout card(String title, String sub) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(10), dp(8), dp(10), dp(8));
        c.setBackground(Design.surface(this, Design.SURFACE, 18)); c.addView(tx(title, 15, true)); c.addView(tx(sub, 12, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(4), 0, dp(4)); c.setLayoutParams(lp); return c;
    }

    /**
     * Returns {bytes, fileCount}. A file counts as one, and a directory adds up its children
     * recursively. A missing or unreadable path (listFiles returns null) gives {0, 0}. A directory
     * holding files of 100 and 250 bytes gives {350, 2}.
     */
    private long[] measure(File f) {
        long[] out = new long[]{0, 0}; if (f.isFile()) { out[0] = f.length(); out[1] = 1; return out; }
        File[] kids = f.listFiles(); if (kids != null) for (File k : kids) { long[] a = measure(k); out[0] += a[0]; out[1] += a[1]; }
        return out;
    }

    private void chooseClear() {
        // Every box starts checked, and the listener keeps selected in step with the dialog.
        if (busy) return; boolean[] selected = new boolean[categories.length]; Arrays.fill(selected, true);
        new AlertDialog.Builder(this).setTitle("Что очистить на этом телефоне?").setMultiChoiceItems(labels, selected, (d, i, c) -> selected[i] = c)
            .setNegativeButton("Отмена", null).setPositiveButton("Очистить", (d, i) -> {
                Set<String> chosen = new HashSet<>(); for (int k = 0; k < selected.length; k++) if (selected[k]) chosen.add(categories[k]);
                // With nothing chosen no work is queued, so busy stays false.
                if (chosen.isEmpty()) return;
                // "shared" is removed from the set before it reaches EncryptedChatCache.clear, so
                // that call only gets encrypted categories. Clearing dialogs also drops the
                // message search cache.
                runClear(() -> { if (chosen.remove("shared")) deleteTree(new File(getCacheDir(), "shared")); if (chosen.contains("dialogs")) E2eeStore.open(this).clearMessageSearchCache(); EncryptedChatCache.clear(this, chosen); });
            }).show();
    }

    /**
     * busy is set before the work is queued and reset on the main thread after either success or
     * failure. Only a success refreshes the sizes.
     */
    private void runClear(ClearWork work) {
        busy = true; io.execute(() -> { try { work.run(); main.post(() -> { busy = false; if (!isDestroyed()) { Toast.makeText(this, "Выбранный кэш очищен", Toast.LENGTH_SHORT).show(); refresh(); } }); } catch (Exception e) { main.post(() -> { busy = false; if (!isDestroyed()) Toast.makeText(this, "Не удалось очистить: " + e.getMessage(), Toast.LENGTH_LONG).show(); }); } });
    }

    private void chooseThread() {
        // The saved dialog list is read on io. A missing list or "threads" array leads to the "no
        // dialogs" toast.
        if (busy) return; io.execute(() -> { JSONObject dialogs = EncryptedChatCache.get(this, "dialogs", "list"); JSONArray threads = dialogs == null ? null : dialogs.optJSONArray("threads"); main.post(() -> {
            if (isDestroyed()) return;
            if (threads == null || threads.length() == 0) { Toast.makeText(this, "Нет сохранённых диалогов", Toast.LENGTH_SHORT).show(); return; }
            String[] names = new String[threads.length()]; for (int i = 0; i < names.length; i++) names[i] = threads.optJSONObject(i).optString("name", "Диалог");
            // The id is read inside the work, so a missing id throws there and is reported by
            // runClear. The thread's search cache is cleared before its encrypted cache.
            new AlertDialog.Builder(this).setTitle("Диалог и его поисковый кэш").setItems(names, (d, i) -> runClear(() -> { String id = threads.getJSONObject(i).getString("id"); E2eeStore.open(this).clearThreadSearchCache(id); EncryptedChatCache.clearThread(this, id); })).setNegativeButton("Отмена", null).show();
        }); });
    }

    /**
     * Deletes children before their parent, including the root directory itself. A path that does
     * not exist passes silently. Any existing entry that cannot be deleted aborts with an
     * exception.
     */
    private void deleteTree(File f) throws Exception { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteTree(k); if (f.exists() && !f.delete()) throw new Exception("Не удалось удалить временный файл"); }
    /**
     * Pending main-thread posts are dropped so no callback touches views after destroy;
     * shutdownNow interrupts work still running on io.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
