/*
 * Searches chat messages in two ways. Typing runs a delayed lookup in the local encrypted cache.
 * The search key or button starts a full scan that pages through server history, decrypts each
 * text message on the device, writes the decrypted rows to the cache and collects the matches. All
 * background work runs on one single-thread executor, and results return to the main thread
 * through a Handler. The shared lastQuery field lets a callback drop its result when the query it
 * ran for is no longer current. The same button starts a scan or cancels it, using scanRunning and
 * a fresh AtomicBoolean for each scan. Optional intent extras limit the search to one thread and
 * prefill the query.
 */
package ru.selvilor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatSearchActivity extends MayakActivity {
    /**
     * One worker thread runs everything, so a cached lookup posted during a full scan waits until
     * that scan has finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int surface = Design.SURFACE;
    private final int ink = Design.INK;
    private final int muted = Design.MUTED;
    private final int green = 0xff168a4b;

    private EditText query;
    private ProgressBar progress;
    private TextView status;
    private TextView searchButton;
    private LinearLayout results;
    private Runnable debounce;
    /**
     * Replaced by a new flag each time a scan starts, and the scan keeps that instance, so setting
     * this field stops only the scan that is current.
     */
    private AtomicBoolean cancelScan = new AtomicBoolean(false);
    /**
     * Written on the main thread by text changes and by a scan start, and compared against in
     * background callbacks so stale cached results and stale progress text are not shown.
     */
    private String lastQuery = "";
    /**
     * An empty value means the whole history is searched; otherwise only the thread with this id
     * is searched.
     */
    private String threadFilter = "";
    private String threadName = "";
    /**
     * Read and written only on the main thread, and true from a scan's start until its completion
     * callback runs.
     */
    private boolean scanRunning = false;

    private int dp(int value) { return Design.dp(this, value); }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = Design.text(this, value, sp, bold); view.setTextColor(color); view.setPadding(dp(8), dp(5), dp(8), dp(5)); return view;
    }

    private GradientDrawable shape(int fill, int radius) { return Design.surface(this, fill, radius); }

    @Override
    public void onCreate(Bundle bundle) {
        Design.prepare(this);
        super.onCreate(bundle);
        Design.window(this);
        threadFilter = getIntent().getStringExtra("thread_id");
        threadName = getIntent().getStringExtra("thread_name");
        // Missing extras become empty strings, which build() and the search methods read as "all
        // threads", so these must be set before build() runs.
        if (threadFilter == null) threadFilter = "";
        if (threadName == null) threadName = "";
        build();
        String initial = getIntent().getStringExtra("query");
        // A prefilled query starts only the cached lookup; the full scan still waits for the user.
        if (initial != null && !initial.isEmpty()) {
            query.setText(initial);
            query.setSelection(query.length());
            searchCached(initial);
        }
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(12), dp(16), dp(16));
        TextView back = text("‹  Связь", 16, ink, true); back.setOnClickListener(v -> finish()); root.addView(back, new LinearLayout.LayoutParams(-1, dp(44)));
        root.addView(Design.header(this, threadFilter.isEmpty() ? "Поиск сообщений" : "Поиск в диалоге", threadFilter.isEmpty() ? "Личная история · расшифровка только на устройстве" : "«" + threadName + "» · только это устройство"));

        query = new EditText(this); query.setSingleLine(true); query.setTextSize(16); query.setTextColor(ink); query.setHintTextColor(muted);
        query.setHint("Введите фразу, имя или слово"); query.setImeOptions(EditorInfo.IME_ACTION_SEARCH); query.setBackground(shape(Design.SURFACE_2, 17)); query.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(-1, dp(52)); queryParams.setMargins(0, dp(6), 0, dp(7)); root.addView(query, queryParams);
        searchButton = new TextView(this); searchButton.setText(threadFilter.isEmpty() ? "Искать во всей истории" : "Искать в этом диалоге"); searchButton.setTextColor(0xffffffff); searchButton.setGravity(Gravity.CENTER); searchButton.setTypeface(null, Typeface.BOLD); searchButton.setBackground(shape(green, 17));
        root.addView(searchButton, new LinearLayout.LayoutParams(-1, dp(48)));

        TextView notice = text("Полный просмотр истории запускается только вручную и может занять время. Найденные тексты хранятся в зашифрованном локальном кэше. Поиск по полной истории загружает страницы шифротекста и расшифровывает их только на этом устройстве.", 12, muted, false); notice.setPadding(dp(3), dp(8), dp(3), dp(5)); root.addView(notice);
        status = text("Поиск выполняется по сохранённым сообщениям.", 12, muted, false); root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); results = new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); results.setPadding(0, dp(6), 0, dp(20)); scroll.addView(results); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(Design.brandFrame(this, root));

        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change cancels the pending lookup and schedules a new one 250 ms later, so
                // typing "abc" quickly searches only "abc". Because lastQuery is updated at once,
                // a result still in flight for "ab" is dropped when it arrives.
                String value = s.toString().trim(); lastQuery = value; if (debounce != null) main.removeCallbacks(debounce); debounce = () -> searchCached(value); main.postDelayed(debounce, 250);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        query.setOnEditorActionListener((field, actionId, event) -> {
            // The keyboard search action behaves like the button: it starts a scan, or stops one
            // that is already running.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { runFullHistorySearch(); return true; }
            return false;
        });
        searchButton.setOnClickListener(view -> runFullHistorySearch());
    }

    private void searchCached(String value) {
        // With fewer than two characters the results are cleared and the store is not queried.
        if (value.length() < 2) { results.removeAllViews(); status.setText("Введите не меньше двух символов."); return; }
        Api.prefs(this).getString("user_id", ""); io.execute(() -> {
            // A failed deletion sync is ignored, so the lookup still runs on whatever the cache
            // holds.
            try { ChatDeletionSync.sync(this); } catch (Exception ignored) {}
            JSONArray filtered;
            int total;
            try {
                // Passes 250 as the limit to the store, then applies the thread filter in memory.
                // A single-thread search can therefore show fewer rows than the store returned.
                E2eeStore store = E2eeStore.open(this); JSONArray found = store.searchCachedMessages(value, 250); filtered = new JSONArray();
                for (int i = 0; i < found.length(); i++) { JSONObject item = found.optJSONObject(i); if (item != null && (threadFilter.isEmpty() || threadFilter.equals(item.optString("thread_id")))) filtered.put(item); }
                // The count covers the whole cache regardless of the filter, and is shown only in
                // all-history mode.
                total = store.searchCacheCount();
            } catch (Exception e) { main.post(() -> status.setText("Локальный поиск пока недоступен: " + e.getMessage())); return; }
            main.post(() -> {
                // Nothing is shown if the query has changed since this lookup began or the
                // activity is gone.
                if (!value.equals(lastQuery) || isDestroyed()) return; status.setText(filtered.length() + " совпадений в кэше · " + (threadFilter.isEmpty() ? "всего сохранено " + total + " сообщений." : "поиск только в этой переписке.") + " Полная история ищется кнопкой выше."); render(filtered, value);
            });
        });
    }

    private void runFullHistorySearch() {
        // Pressing again during a scan only raises the flag. The scan notices at its next loop
        // check, and its completion callback restores the button.
        if (scanRunning) { cancelScan.set(true); return; }
        String value = query.getText().toString().trim(); if (value.length() < 2) { query.setError("Введите не меньше двух символов"); return; }
        // The new flag is captured by the scan. Setting lastQuery hides cached results for other
        // text and lets this scan's progress updates through.
        AtomicBoolean cancelled = cancelScan = new AtomicBoolean(false); scanRunning = true; lastQuery = value; searchButton.setText("Остановить поиск"); progress.setVisibility(View.VISIBLE); status.setText("Подключаемся к истории…");
        io.execute(() -> scanHistory(value, cancelled));
    }

    private void scanHistory(String value, AtomicBoolean cancelled) {
        // The counters live outside the try so that a failure partway through still reports how
        // many messages were scanned.
        ArrayList<JSONObject> filtered = new ArrayList<>(); int scanned = 0; int threadIndex = 0; int dialogCount = 0; int matchCountValue = 0; String error = ""; try {
            // Secure transport, E2EE readiness and deletion sync are set up before the thread list
            // is fetched. An exception anywhere ends the scan with an error message.
            SecureTransport.ensureReady(this); E2eeManager.ensureReady(this); ChatDeletionSync.sync(this); JSONObject listPayload = Api.call(this, "GET", "/chats", null); JSONArray threads = listPayload.optJSONArray("threads"); String needle = value.toLowerCase(Locale.ROOT);
            // Cancellation is checked only between threads and between pages, never inside a page.
            for (; threads != null && threadIndex < threads.length() && !cancelled.get(); threadIndex++) {
                // Threads without an id, or not equal to the filter, are skipped. threadIndex
                // still advances for them, but dialogCount does not.
                JSONObject thread = threads.optJSONObject(threadIndex); if (thread == null) continue; String id = thread.optString("id"); String title = thread.optString("name", "Диалог"); if (id.isEmpty() || (!threadFilter.isEmpty() && !threadFilter.equals(id))) continue; long beforeAt = 0; String beforeId = ""; boolean more = true;
                while (more && !cancelled.get()) {
                    // The first page has no cursor. Later pages add before_at and the URL-encoded
                    // before_id taken from the previous page's next_before.
                    String path = "/chats/" + id + "?limit=100&history_only=1"; if (beforeAt > 0) path += "&before_at=" + beforeAt + "&before_id=" + URLEncoder.encode(beforeId, StandardCharsets.UTF_8.name()); JSONObject payload = Api.call(this, "GET", path, null); JSONArray messages = payload.optJSONArray("messages"); JSONArray cacheRows = new JSONArray();
                    // The thread name in the page payload takes priority over the name from the
                    // list.
                    JSONObject payloadThread = payload.optJSONObject("thread"); String exactTitle = payloadThread == null ? title : payloadThread.optString("name", title);
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        // Only text messages are processed; a message with no kind counts as text.
                        JSONObject message = messages.optJSONObject(i); if (message == null || !"text".equals(message.optString("kind", "text"))) continue; int version = message.optInt("crypto_version"); String body = null;
                        // Versions 1 and 4 decrypt through E2eeManager, 3 and newer from per-device envelopes; others are skipped, as are messages that fail to decrypt.
                        try {
                            if (version == 1 || version == 4) body = E2eeManager.decryptForDisplay(this, message);
                            else if (version >= 3) body = SecureTransport.decryptText(this, message.optJSONArray("envelopes"), message.optString("user_id"), message.optString("sender_device_id"), "chat:" + id + ":text");
                            else continue;
                        } catch (Exception ignored) { continue; }
                        // Bodies that are null, empty or start with the lock symbol are neither
                        // cached nor counted. Every other decrypted body is cached and counted as
                        // scanned, whether or not it matches.
                        if (body == null || body.isEmpty() || body.startsWith("🔒")) continue; JSONObject cached = ChatPacket.historyRecord(message, body, exactTitle, E2eeStore.open(this).cachedMessage(message.optString("id"))); cacheRows.put(cached); scanned++;
                        // Keep at most 500 matches, dropping the earliest added one.
                        String haystack = (body + " " + exactTitle + " " + message.optString("user_name")).toLowerCase(Locale.ROOT); if (haystack.contains(needle)) { if (filtered.size() == 500) filtered.remove(0); filtered.add(cached); matchCountValue++; }
                    }
                    // The cache is written once per page. Paging continues only if the server
                    // reports older messages, gives a next_before object and the scan has not been
                    // cancelled.
                    if (cacheRows.length() > 0) E2eeStore.open(this).cacheSearchMessages(cacheRows); JSONObject nextBefore = payload.optJSONObject("next_before"); more = payload.optBoolean("has_older") && nextBefore != null && !cancelled.get();
                    // A cursor with a zero timestamp or an empty id ends paging for this thread.
                    if (more) { beforeAt = nextBefore.optLong("created_at"); beforeId = nextBefore.optString("id"); more = beforeAt > 0 && !beforeId.isEmpty(); }
                    // Progress is posted once per page. The dialog number comes from the raw list
                    // index, so a one-thread search of the fifth of eight threads shows "5 из 8".
                    int threadTotal = threads == null ? 0 : threads.length(); int progressScanned = scanned; int dialogNumber = threadIndex + 1; main.post(() -> { if (!isDestroyed() && value.equals(lastQuery)) status.setText("Просмотрено сообщений: " + progressScanned + " · диалог " + dialogNumber + " из " + threadTotal); });
                }
                // Counts each thread whose pages were requested, including threads with no
                // matches.
                dialogCount++;
            }
        } catch (Exception e) { error = e.getMessage() == null ? "Ошибка поиска" : e.getMessage(); }
        // Matches are sorted newest first by created_at. The completion callback does not check
        // lastQuery, so its results replace the list even if the user has typed since.
        filtered.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at"))); boolean wasCancelled = cancelled.get(); String finishError = error; int finalScanned = scanned; int finalMatches = matchCountValue; int dialogs = dialogCount; main.post(() -> {
            // This resets the scan state so the next press starts a new scan instead of
            // cancelling.
            if (isDestroyed()) return; cancelScan.set(true); scanRunning = false; searchButton.setText(threadFilter.isEmpty() ? "Искать во всей истории" : "Искать во всей переписке"); progress.setVisibility(View.GONE);
            // An error message takes priority over the "stopped" or "finished" summary, and the
            // scanned count is shown in both cases.
            if (!finishError.isEmpty()) status.setText("Поиск прерван: " + finishError + " · просмотрено сообщений: " + finalScanned); else status.setText((wasCancelled ? "Поиск остановлен" : "История просмотрена") + " · " + finalScanned + " сообщений · " + finalMatches + " совпадений · диалогов: " + dialogs);
            render(toArray(filtered), value);
        });
    }

    /**
     * Copies the match list into a JSONArray in its existing order so render() can take it.
     */
    private JSONArray toArray(List<JSONObject> values) { JSONArray array = new JSONArray(); for (JSONObject value : values) array.put(value); return array; }

    /**
     * Clears the list, then shows either one explanatory message or one card per non-null item.
     */
    private void render(JSONArray items, String needle) {
        results.removeAllViews();
        if (items == null || items.length() == 0) { TextView empty = text("Совпадений не найдено. Поиск по полной истории загружает историю с сервера и сохраняет текст только в зашифрованном локальном кэше.", 15, muted, false); empty.setPadding(dp(14), dp(16), dp(14), dp(16)); results.addView(empty); return; }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(12), dp(8), dp(12), dp(8)); row.setBackground(shape(surface, 16)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(4), 0, dp(4)); row.setLayoutParams(params);
            row.addView(text(item.optString("thread_name", "Диалог"), 15, ink, true));
            // Shows the sender, or a placeholder, and the send time formatted as day.month.year
            // hours:minutes.
            row.addView(text(item.optString("user_name", "Участник") + " · " + LinkClock.format(item.optLong("created_at"), "dd.MM.yyyy HH:mm"), 11, muted, false));
            // The body is limited to four lines on screen.
            TextView body = text(item.optString("body"), 14, ink, false); body.setMaxLines(4); row.addView(body);
            // Tapping a card opens the chat at that message, passing the thread id, message id and
            // timestamp.
            row.setOnClickListener(view -> startActivity(new Intent(this, ChatActivity.class).putExtra("thread_id", item.optString("thread_id")).putExtra("seek_message_id", item.optString("id")).putExtra("seek_created_at", item.optLong("created_at")))); results.addView(row);
        }
    }

    /**
     * Raises the current scan's flag so it stops at its next check. It also removes the pending
     * lookup, calls shutdownNow on the worker and clears every posted callback, so no callback
     * runs after destruction.
     */
    @Override protected void onDestroy() { cancelScan.set(true); if (debounce != null) main.removeCallbacks(debounce); io.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
