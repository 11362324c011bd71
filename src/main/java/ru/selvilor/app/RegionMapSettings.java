/*
 * Builds a vertical panel with one card for each region pack in MapRegionPacks.IDS. Each card has
 * a status line plus download and remove buttons, and per-id maps keep those widgets. The
 * constructor starts a background catalog fetch, schedules MapPackInstallService and paints once.
 * After that, refresh() repaints every card from pack files, pending state, preferences and the
 * loaded catalog. Network and file work runs on plain threads and goes back to the UI thread
 * before touching views or the catalog field. While the window is visible, a tick calls refresh()
 * every two seconds, so install progress appears without any callbacks.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Settings panel for downloading, updating and removing offline region map packs. */
final class RegionMapSettings extends LinearLayout {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by pack id and filled once in the constructor, so refresh() and load() look up each
     * row's widgets with get() for every id in IDS.
     */
    private final Map<String, TextView> status = new HashMap<>();
    private final Map<String, Button> download = new HashMap<>();
    private final Map<String, Button> remove = new HashMap<>();
    /**
     * Latest catalog JSON keyed by pack id. It stays null until the first successful load() and is
     * only assigned on the UI thread.
     */
    private JSONObject catalog;
    /**
     * Set when a catalog fetch fails. refresh() shows the unavailable text only while catalog is
     * still null, so a later successful load overrides it.
     */
    private boolean catalogFailed;
    /**
     * Mirrors window visibility. The tick checks it, so a post that is still queued after the
     * panel hides does nothing.
     */
    private boolean active;
    /**
     * Self-rescheduling poll: each run repaints and then posts itself again two seconds later. It
     * stops once the view is hidden or detached, or the activity is finishing.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active || activity.isFinishing()) return;
            refresh();
            handler.postDelayed(this, 2_000L);
        }
    };

    RegionMapSettings(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        TextView intro = Design.text(activity, "Доступна карта Челябинской области. Онлайн она работает через интернет. " +
                "Для работы без сети скачайте её один раз по Wi-Fi. Загрузка продолжится после сворачивания приложения.", 14, false);
        intro.setTextColor(Design.MUTED);
        addView(intro);
        for (String id : MapRegionPacks.IDS) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(VERTICAL); card.setPadding(Design.dp(activity, 12), Design.dp(activity, 12), Design.dp(activity, 12), Design.dp(activity, 12));
            card.setBackground(Design.surface(activity, Design.SURFACE, 16));
            LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); cp.topMargin = Design.dp(activity, 10); addView(card, cp);
            card.addView(Design.text(activity, MapRegionPacks.name(id), 17, true));
            TextView rowStatus = Design.text(activity, "Проверяем пакет…", 14, false); rowStatus.setTextColor(Design.MUTED); card.addView(rowStatus);
            status.put(id, rowStatus);
            LinearLayout buttons = new LinearLayout(activity); buttons.setOrientation(HORIZONTAL); card.addView(buttons);
            // The download button starts with a waiting label because no catalog exists yet;
            // refresh() replaces the label with the real state.
            Button save = button("Загрузка каталога…"), erase = button("Удалить"); download.put(id, save); remove.put(id, erase);
            LayoutParams bp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); bp.setMargins(0, Design.dp(activity, 8), Design.dp(activity, 4), 0); buttons.addView(save, bp);
            bp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); bp.setMargins(Design.dp(activity, 4), Design.dp(activity, 8), 0, 0); buttons.addView(erase, bp);
            save.setOnClickListener(v -> choose(id));
            erase.setOnClickListener(v -> {
                // While a download is pending, this button acts as cancel. It cancels on a worker
                // thread without asking for confirmation, then repaints.
                if (MapRegionPacks.pending(activity, id) != 0) { new Thread(() -> { MapRegionPacks.cancel(activity, id); activity.runOnUiThread(this::refresh); }).start(); return; }
                // Removing an installed pack asks first. A failure in remove() is shown as a
                // toast, and the row is repainted whether or not the removal succeeded.
                new AlertDialog.Builder(activity).setTitle("Удалить: " + MapRegionPacks.name(id) + "?").setMessage("Другой регион и онлайн-карта сохранятся.").setNegativeButton("Отмена", null).setPositiveButton("Удалить", (d, w) -> new Thread(() -> {
                    try { MapRegionPacks.remove(activity, id); } catch (Exception error) { activity.runOnUiThread(() -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show()); }
                    activity.runOnUiThread(this::refresh);
                }).start()).show();
            });
        }
        Button retry = button("Обновить каталог карт"); addView(retry);
        retry.setOnClickListener(v -> load());
        // load() finishes asynchronously, so the refresh() below paints with catalog still null
        // and every download button shows the needs-catalog label.
        load();
        MapPackInstallService.schedule(activity);
        refresh();
    }

    private Button button(String text) {
        Button button = new Button(activity); button.setText(text); button.setTextColor(Design.INK); button.setTextSize(14); button.setAllCaps(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(Design.dp(activity, 48)); button.setPadding(Design.dp(activity, 8), Design.dp(activity, 8), Design.dp(activity, 8), Design.dp(activity, 8));
        return button;
    }

    private void load() {
        new Thread(() -> {
            // On success the catalog is swapped in and repainted on the UI thread. On failure the
            // flag is set, and only rows with no pack file and nothing pending get the unavailable
            // message.
            try { JSONObject loaded = MapRegionPacks.catalog(); activity.runOnUiThread(() -> { catalog = loaded; refresh(); }); }
            catch (Exception error) { activity.runOnUiThread(() -> { catalogFailed = true; for (String id : MapRegionPacks.IDS) if (!MapRegionPacks.file(activity, id).exists() && MapRegionPacks.pending(activity, id) == 0) status.get(id).setText("Каталог недоступен. Онлайн-карта работает при подключении к интернету."); }); }
        }).start();
    }

    /**
     * Does nothing when the catalog has no entry for this id. Otherwise it confirms the download
     * using the item's bytes field for the size.
     */
    private void choose(String id) {
        JSONObject item = catalog == null ? null : catalog.optJSONObject(id); if (item == null) return;
        new AlertDialog.Builder(activity).setTitle(MapRegionPacks.name(id))
                .setMessage("Скачать " + MapTileCache.formatSize(item.optLong("bytes")) + " для работы без интернета? Другую область скачивать не нужно.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Скачать по Wi-Fi", (d, w) -> {
                    // Disabled at once so a second tap cannot start a parallel download; the next
                    // refresh() sets the button from the pending state.
                    download.get(id).setEnabled(false);
                    new Thread(() -> {
                        try { MapRegionPacks.start(activity, item); } catch (Exception error) { activity.runOnUiThread(() -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show()); }
                        activity.runOnUiThread(this::refresh);
                    }).start();
                }).show();
    }

    private void refresh() {
        for (String id : MapRegionPacks.IDS) {
            boolean installed = MapRegionPacks.file(activity, id).isFile();
            boolean busy = MapRegionPacks.pending(activity, id) != 0;
            JSONObject item = catalog == null ? null : catalog.optJSONObject(id);
            // A pack is current when the hash stored for the installed pack equals the catalog's
            // sha256. If the catalog hash changes, an installed pack stops being current and the
            // button offers an update.
            boolean current = installed && item != null && item.optString("sha256").equals(MapRegionPacks.prefs(activity).getString("map_region_installed_" + id, ""));
            // Status priority: pending progress first, then installed size, then catalog failure
            // while no catalog is loaded, then any stored per-pack error or the not-downloaded
            // default.
            String text = busy ? MapRegionPacks.progress(activity, id) : installed ? "Доступна офлайн · " + MapTileCache.formatSize(MapRegionPacks.file(activity, id).length()) : catalog == null && catalogFailed ? "Каталог недоступен. Онлайн-карта работает при подключении к интернету." : MapRegionPacks.prefs(activity).getString("map_region_error_" + id, "Не загружена · доступна онлайн");
            // A pending pack whose progress text still starts with the checking prefix causes the
            // install service to be scheduled again on each refresh until the text changes.
            if (busy && text.startsWith("Проверяем")) MapPackInstallService.schedule(activity);
            TextView label = status.get(id); label.setText(text);
            Button save = download.get(id);
            save.setText(busy ? "Загружается…" : current ? "Скачана" : item == null ? "Нужен каталог" : (installed ? "Обновить · " : "Скачать · ") + MapTileCache.formatSize(item.optLong("bytes")));
            // Enabled only when idle, not current and listed in the catalog. For example, an
            // installed pack with a matching hash shows the downloaded label and stays disabled.
            save.setEnabled(!busy && !current && item != null);
            // The remove button shows only for installed or pending packs, and while pending it is
            // labelled as cancel.
            Button erase = remove.get(id); erase.setVisibility(installed || busy ? VISIBLE : GONE); erase.setText(busy ? "Отменить" : "Удалить");
        }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        // Removing the callback before posting keeps a single tick loop even when visibility flips
        // repeatedly, and becoming visible repaints immediately.
        super.onWindowVisibilityChanged(visibility); active = visibility == VISIBLE; handler.removeCallbacks(tick); if (active) handler.post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops polling when the view leaves the window, so the handler no longer calls refresh()
        // for this panel.
        active = false; handler.removeCallbacks(tick); super.onDetachedFromWindow();
    }
}
