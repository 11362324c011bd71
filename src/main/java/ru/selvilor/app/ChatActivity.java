/*
 * Shows either the messenger home (chats, contacts or calls tab) or one open dialog in the same
 * root view. showHome and openThread rebuild that view and bump generation, so background results
 * that arrive after a switch are dropped by post. Network and decryption work runs on one
 * single-thread executor, in the order it is submitted. Results come back to the main thread. A
 * broadcast receiver registered while resumed triggers debounced reloads. The static viewing
 * fields tell other code which dialog and direct peer are on screen.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Домашний экран мессенджера и экран диалога. The home shows the chats, contacts and calls tabs
 * above the LinkNavigation bar; a dialog replaces it in place and back returns to the home. Extras
 * are read in onCreate and again in onNewIntent.
 */
public final class ChatActivity extends MayakActivity {
    /** The dialog and direct peer on screen while an instance is resumed; empty otherwise. */
    private static volatile String viewing = "", viewingPeer = "";

    /**
     * True only for a non-empty id equal to the dialog on screen. The value is set in onResume and
     * in openThread while resumed, and cleared in onPause and showHome. Being volatile, it can be
     * read from threads other than the main one.
     */
    static boolean isViewing(String threadId) { return threadId != null && !threadId.isEmpty() && threadId.equals(viewing); }
    static boolean isViewingPeer(String userId) { return userId != null && !userId.isEmpty() && userId.equals(viewingPeer); }

    /**
     * A single thread, so loads, pin toggles and sends run one after another in submission order.
     * It is shut down with shutdownNow in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Server messages of the open dialog by id; rows still shown from the local cache carry _loading. */
    private final Map<String, JSONObject> messages = new HashMap<>();
    /**
     * Outbox rows of the open dialog; local replaces the whole list rather than editing it.
     */
    private List<JSONObject> pending = new ArrayList<>();
    private Set<String> pins = new HashSet<>();
    /**
     * list is the last /chats response, state the last decrypted /state, and chat the last dialog
     * page that carried a thread. older is the cursor for an earlier page, and is null when there
     * is nothing older to load.
     */
    private JSONObject list, state, chat, older;
    /**
     * tab is one of chats, contacts or calls, and filter is empty or "pinned". An empty thread
     * means the home is shown. seekId names a message to scroll to and highlight. fingerprint is
     * the text of what the dialog rows last showed.
     */
    private String me = "", tab = "chats", filter = "", thread = "", threadName = "", peer = "", seekId = "", fingerprint = "";
    /**
     * stateAt is the elapsedRealtime at which state arrived; presence pairs it with the
     * server_time inside state.
     */
    private long seekAt, stateAt;
    /** Bumped whenever the screen switches; results of older loads are dropped. */
    private int generation;
    /**
     * paused is set in onPause so that the next onResume reloads once. registered guards against
     * registering or unregistering the receiver twice.
     */
    private boolean resumed, paused, registered;
    /**
     * Request codes for the file picker, the full-screen round recorder and the gallery
     * permission; onActivityResult and onRequestPermissionsResult tell them apart.
     */
    private static final int PICK = 0x4d31, ROUND = 0x4d32, GALLERY = 0x4d33;
    /** Scroll place per dialog and the last decrypted pages, kept while the screen lives. */
    private final ListViewport viewport = new ListViewport();
    private final RecentThreadSnapshots snapshots = new RecentThreadSnapshots();
    /** Messages picked for forwarding together; queued reactions not yet on the server. */
    private final Set<String> picked = new LinkedHashSet<>();
    private JSONArray reacting = new JSONArray();
    private ChatVoiceRecorder voice;
    private RoundVideoHoldRecorder round;
    private LinearLayout root, body, selection;
    private ScrollView scroll;
    private TextView title, subtitle, chip, status;
    private View callButton, groupButton;
    private EditText input;
    /**
     * A single runnable serves both screens: an empty thread reloads the home, otherwise the first
     * page of the open dialog.
     */
    private final Runnable reload = () -> { if (isDestroyed()) return; if (thread.isEmpty()) loadHome(); else loadDialog(false); };
    /**
     * Posted again while a round video plays, so the dialog is rebuilt once playback stops.
     */
    private final Runnable held = () -> { if (!isDestroyed()) renderDialog(false); };
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The thread_id extra may be absent, so id can be null; it is only used for the outbox
            // case.
            String action = String.valueOf(intent.getAction()), id = intent.getStringExtra("thread_id");
            // Conference changes redraw only an open dialog that has group-call history. The home
            // is left as it is.
            if (action.equals(ConferenceManager.CHANGED)) { if (!thread.isEmpty() && ConferenceManager.history(ChatActivity.this, thread).length() > 0) renderDialog(false); return; }
            // In a dialog, only the peer's presence line is refreshed. On the home, only the
            // contacts and calls tabs reload, because the chats tab shows no presence.
            if (action.endsWith(".PRESENCE_CHANGED")) { if (!thread.isEmpty()) refreshPresence(); else if (!"chats".equals(tab)) loadHome(); return; }
            // A newly queued message is shown from the local outbox; a sent one needs the server's copy.
            if (action.endsWith(".CHAT_OUTBOX_CHANGED") && !intent.getBooleanExtra("sent", false)) {
                // An outbox change with no thread_id counts for whatever dialog is open.
                if (!thread.isEmpty() && (id == null || id.isEmpty() || thread.equals(id))) loadPending();
                return;
            }
            // Any other change reloads after 300 ms. Removing the earlier post first means a burst
            // of broadcasts within 300 ms of one another causes a single reload.
            main.removeCallbacks(reload); main.postDelayed(reload, 300);
        }
    };

    private int dp(float value) { return Design.dp(this, value); }
    private TextView text(String value, int sp, int color, boolean bold) { TextView t = Design.text(this, value, sp, bold); t.setTextColor(color); t.setPadding(dp(4), dp(2), dp(4), dp(2)); return t; }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private LinearLayout.LayoutParams spaced(int width, float weight) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, -2, weight); p.setMargins(dp(3), dp(4), dp(3), dp(4)); return p; }
    private TextView pill(String value, boolean selected, Runnable action) {
        TextView t = text(value, 14, selected ? Design.BLUE : Design.MUTED, selected); t.setGravity(Gravity.CENTER); t.setMinHeight(dp(UiScale.touchDp(this, 40))); t.setPadding(dp(12), 0, dp(12), 0);
        t.setBackground(Design.surface(this, selected ? Design.SELECTED : Design.SURFACE_2, 16)); t.setOnClickListener(v -> action.run()); return t;
    }
    private TextView empty(String value) { TextView t = text(value, 14, Design.MUTED, false); t.setGravity(Gravity.CENTER); t.setPadding(dp(16), dp(24), dp(16), dp(24)); return t; }
    /**
     * gen is the generation captured when the work was submitted. If the user switches screens
     * meanwhile (for example, a home load started at generation 3 returns after a dialog opened at
     * 4), the result is dropped. Work is also dropped once the activity is destroyed.
     */
    private void post(int gen, Runnable work) { main.post(() -> { if (gen == generation && !isDestroyed()) work.run(); }); }

    @Override protected void onCreate(Bundle saved) {
        Design.prepare(this); super.onCreate(saved); Design.window(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // me stays empty if no user_id is stored. The home rows then include the user's own
        // directory entry, and CallHistory.missed returns false.
        me = Api.prefs(this).getString("user_id", "");
        root = column(); root.setPadding(dp(12), dp(8), dp(12), dp(6));
        setContentView(Design.brandFrame(this, root));
        // Queued first on the single io thread, so any load submitted later in this method runs
        // after it.
        io.execute(() -> PrivateContactNames.warm(this));
        // A recreated screen (theme, scale) keeps its tab and dialog and does not act on the
        // launch extras again, so a call back is never placed twice.
        if (saved == null) { handle(getIntent()); return; }
        // A restored screen takes its tab, filter and saved scroll places from the bundle, then
        // reopens the saved dialog or the home.
        tab = saved.getString("tab", tab); filter = saved.getString("filter", ""); viewport.restore(saved.getString("viewport"));
        String open = saved.getString("thread", "");
        if (open.isEmpty()) showHome(); else openThread(open, saved.getString("thread_name", ""));
    }

    /**
     * setIntent makes getIntent return this newer intent from now on.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handle(intent); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("tab", tab); out.putString("filter", filter); out.putString("thread", thread); out.putString("thread_name", threadName);
        // remember runs before the viewport is saved, so the open dialog's current scroll place is
        // part of the saved state.
        remember(); out.putString("viewport", viewport.save());
    }

    private void handle(Intent intent) {
        // What other apps share arrives through the exported ChatShareTarget alias, and only as a share.
        if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".ChatShareTarget")) {
            // A share can arrive before any screen was built; the home is built first so that
            // status and body exist.
            if (body == null) showHome();
            if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) share(intent);
            return;
        }
        String link = intent.getStringExtra("link_tab"), id = intent.getStringExtra("thread_id"), user = intent.getStringExtra("user_id");
        // An unknown link_tab falls back to chats, and the filter is "pinned" only for that exact
        // extra; any other value clears it.
        if (link != null) { tab = Arrays.asList("chats", "contacts", "calls").contains(link) ? link : "chats"; filter = "pinned".equals(intent.getStringExtra("link_filter")) ? "pinned" : ""; }
        // Each handled intent replaces the seek target. Without the extras, seekId is empty and
        // seekAt is 0, which turns seeking off.
        String seek = intent.getStringExtra("seek_message_id"); seekId = seek == null ? "" : seek; seekAt = intent.getLongExtra("seek_created_at", 0);
        String name = intent.getStringExtra("user_name");
        // Reopening the dialog already on screen keeps its known name. A user_id opens or creates
        // a direct dialog and may also place a call. With neither, the home is shown only if a
        // link tab was asked for or no dialog is open.
        if (id != null && !id.isEmpty()) openThread(id, id.equals(thread) ? threadName : "");
        else if (user != null && !user.isEmpty()) openDirect(user, name == null ? "" : name, intent.getBooleanExtra("call_back", false));
        else if (link != null || thread.isEmpty()) showHome();
    }

    /** Text and files shared from another app go to the dialogs picked here, through ShareBatchDispatcher. */
    @SuppressWarnings("deprecation")
    private void share(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        // A multiple share takes the stream list if present. A single share takes EXTRA_STREAM
        // only when it is a Uri.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) { ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM); if (many != null) uris.addAll(many); }
        else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // A fresh random id per share identifies this batch to ShareBatchDispatcher.
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT); String session = UUID.randomUUID().toString();
        recipients("Отправить в Маяк", targets -> ShareBatchDispatcher.external(this, session, targets, uris, text == null ? "" : text.toString()));
    }

    /** The dialogs of /chats as RecipientPicker items: id is the dialog, _peer_id the person of a direct one. */
    private void recipients(String title, Consumer<List<JSONObject>> send) {
        io.execute(() -> {
            try {
                // Fetches a fresh /chats rather than using list, so the picker is built from the
                // server's current dialogs.
                JSONObject data = Api.call(this, "GET", "/chats", null);
                JSONArray threads = data.optJSONArray("threads"), members = data.optJSONArray("members"); List<JSONObject> chats = new ArrayList<>();
                for (int i = 0; threads != null && i < threads.length(); i++) {
                    JSONObject t = threads.getJSONObject(i), other = null;
                    // Only a direct dialog looks for a peer: the member whose thread_id is this
                    // dialog and whose id is not me.
                    for (int j = 0; "direct".equals(t.optString("kind")) && members != null && j < members.length(); j++)
                        if (t.optString("id").equals(members.getJSONObject(j).optString("thread_id")) && !me.equals(members.getJSONObject(j).optString("id"))) other = members.getJSONObject(j);
                    // putOpt with a null value leaves _peer_id out for groups. _phone is then
                    // empty, and the picker receives it through the lambda below.
                    chats.add(new JSONObject().put("id", t.optString("id")).put("name", threadName(t, members)).put("kind", "direct".equals(t.optString("kind")) ? "direct" : "group")
                            .putOpt("_peer_id", other == null ? null : other.optString("id")).put("_phone", other == null ? "" : other.optString("phone")));
                }
                // If the activity was destroyed while /chats was loading, the picker is not shown.
                main.post(() -> { if (!isDestroyed()) RecipientPicker.showMultiple(this, title, title, chats, c -> c.optString("_phone"), send, null); });
            } catch (Exception e) { main.post(() -> Toast.makeText(this, "Нет связи с сервером: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    /**
     * Also used by the tab pills and LinkNavigation; it rebuilds the whole home for the chosen
     * tab.
     */
    void selectLinkTab(String id) { tab = id; showHome(); }

    // ---- home: chats, contacts, calls ----

    private void showHome() {
        // remember must run while thread still names the open dialog, or its scroll place would be
        // lost. Bumping generation drops any dialog load still in flight. Clearing viewing stops
        // other code from treating the dialog as being read.
        remember(); generation++; thread = ""; peer = ""; viewing = ""; viewingPeer = ""; chip = null; title = null; chat = null; older = null; messages.clear(); pending = new ArrayList<>();
        root.removeAllViews();
        root.addView(Design.header(this, "Маяк Связь", "Защищённые диалоги и звонки"));
        LinearLayout tabs = row();
        // Each pill's lambda captures its own item, so the tab it selects is fixed when the pill
        // is built.
        for (String[] item : new String[][]{{"chats", "Чаты"}, {"contacts", "Контакты"}, {"calls", "Звонки"}})
            tabs.addView(pill(item[1], item[0].equals(tab), () -> selectLinkTab(item[0])), spaced(0, 1));
        root.addView(tabs);
        if ("chats".equals(tab)) {
            LinearLayout tools = row();
            tools.addView(pill("Все", filter.isEmpty(), () -> { filter = ""; showHome(); }), spaced(-2, 0));
            tools.addView(pill("Закреплённые", !filter.isEmpty(), () -> { filter = "pinned"; showHome(); }), spaced(-2, 0));
            tools.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            tools.addView(MayakChatControl.create(this, "search", "Поиск по сообщениям", false, false, () -> startActivity(new Intent(this, ChatSearchActivity.class))));
            tools.addView(MayakChatControl.create(this, "plus", "Новая группа", false, false, () -> startActivity(new Intent(this, GroupActivity.class).putExtra("mode", "create"))));
            root.addView(tools);
        }
        status = text("", 12, Design.MUTED, false); root.addView(status);
        scroll = new ScrollView(this); scroll.setFillViewport(true); body = column(); body.setPadding(0, dp(2), 0, dp(12)); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The navigation bar marks contacts only on the contacts tab; the chats and calls tabs
        // both mark chats.
        root.addView(LinkNavigation.create(this, "contacts".equals(tab) ? "contacts" : "chats"), new LinearLayout.LayoutParams(-1, -2));
        // Draws at once from whatever list or state is already held, then refreshes in the
        // background.
        renderHome(); loadHome();
    }

    /**
     * The chats tab shows the encrypted local list at once, then the prefetched /chats of the
     * splash, or a fresh one. Contacts and calls read the prefetched or a fresh decrypted /state.
     */
    private void loadHome() {
        // These flags are read on the main thread before the background task starts. first is true
        // only until a list has been applied, and only then are the encrypted cache and the
        // startup prefetch consulted.
        int gen = generation; boolean chats = "chats".equals(tab), first = list == null, noState = state == null;
        io.execute(() -> {
            try {
                if (chats) {
                    JSONObject cached = first ? EncryptedChatCache.get(this, "dialogs", "list") : null;
                    // The cached list is used only if no list has arrived yet, so it never
                    // replaces a newer server list.
                    if (cached != null) post(gen, () -> { if (list == null) { list = cached; renderHome(); } });
                    JSONObject prefetched = first ? StartupData.takeChats(this) : null;
                    // The splash prefetch is used once, for the first load; later loads ask the
                    // server.
                    JSONObject data = prefetched != null ? prefetched : Api.call(this, "GET", "/chats", null);
                    // Previews are added before the response is stored, so the encrypted list
                    // cache also holds each dialog's last_body.
                    previews(data);
                    ChatUnread.update(this, data.optJSONArray("threads"));
                    EncryptedChatCache.put(this, "dialogs", "list", data);
                    Set<String> pinned = E2eeStore.open(this).pinnedChatIds();
                    post(gen, () -> { list = data; pins = pinned; renderHome(); });
                } else {
                    // Contacts and calls share one /state. The prefetched copy is taken only while
                    // no state is held, and otherwise the server is asked and the reply decrypted.
                    JSONObject prefetched = noState ? StartupData.state(this) : null;
                    JSONObject data = prefetched != null ? prefetched : SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null));
                    long at = SystemClock.elapsedRealtime();
                    post(gen, () -> { state = data; stateAt = at; renderHome(); });
                }
            } catch (Exception e) { post(gen, () -> status.setText("Нет связи с сервером: " + e.getMessage())); }
        });
    }

    /** The server sends no plaintext, so each dialog's last line comes from its encrypted local cache. */
    private void previews(JSONObject data) throws Exception {
        JSONArray threads = data.optJSONArray("threads");
        for (int i = 0; threads != null && i < threads.length(); i++) {
            // Reads each dialog's cached page. Its final row supplies last_id and last_body, and a
            // dialog with no cached page keeps no preview.
            JSONObject t = threads.getJSONObject(i), page = EncryptedChatCache.get(this, "dialogs", "thread:" + t.optString("id"));
            JSONArray rows = page == null ? null : page.optJSONArray("messages");
            JSONObject last = rows == null || rows.length() == 0 ? null : rows.optJSONObject(rows.length() - 1);
            if (last != null) t.put("last_id", last.optString("id")).put("last_body", last.optString("_display_body"));
        }
    }

    private void renderHome() {
        // Nothing is drawn while a dialog is open or before the home has been built.
        if (!thread.isEmpty() || body == null) return;
        body.removeAllViews();
        if ("contacts".equals(tab)) renderContacts(); else if ("calls".equals(tab)) renderCalls(); else renderChats();
    }

    /**
     * Dialogs sort pinned first, then newest first by last_message_at, using created_at when that
     * is missing. For example, an unpinned dialog at 200 comes before an unpinned one at 150, and
     * any pinned dialog precedes both. The pinned filter keeps only ids found in pins.
     */
    private void renderChats() {
        JSONArray threads = list == null ? null : list.optJSONArray("threads");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; threads != null && i < threads.length(); i++) {
            JSONObject t = threads.optJSONObject(i);
            if (t != null && !t.optString("id").isEmpty() && (filter.isEmpty() || pins.contains(t.optString("id")))) rows.add(t);
        }
        // Pinned dialogs first, then the latest message first.
        rows.sort((a, b) -> pins.contains(a.optString("id")) != pins.contains(b.optString("id")) ? (pins.contains(a.optString("id")) ? -1 : 1)
                : Long.compare(b.optLong("last_message_at", b.optLong("created_at")), a.optLong("last_message_at", a.optLong("created_at"))));
        // The count is of the rows kept by the filter, not of every dialog in list.
        status.setText(list == null ? "Загружаем диалоги…" : (filter.isEmpty() ? "Диалогов: " : "Закреплённых: ") + rows.size() + " · удерживайте диалог, чтобы закрепить");
        if (list != null && rows.isEmpty()) body.addView(empty(filter.isEmpty() ? "Диалогов пока нет. Откройте вкладку «Контакты», чтобы написать." : "Закреплённых диалогов нет."));
        for (JSONObject t : rows) {
            String id = t.optString("id"), name = threadName(t, list.optJSONArray("members"));
            boolean group = !"direct".equals(t.optString("kind"));
            // The time is left blank for a dialog with no last_message_at; a missing preview falls
            // back to a group or direct label.
            String preview = t.optString("last_body"), when = t.optLong("last_message_at") > 0 ? LinkClock.format(t.optLong("last_message_at"), "dd.MM HH:mm") : "";
            body.addView(card(group ? "group" : "person", (pins.contains(id) ? "📌 " : "") + name, preview.isEmpty() ? (group ? "Группа" : "Личный диалог") : preview,
                    when, t.optInt("unread_count"), () -> openThread(id, name), () -> togglePin(id)));
        }
    }

    private void renderContacts() {
        body.addView(pill("Телефонная книга и приглашения ›", false, () -> startActivity(new Intent(this, LinkContactsActivity.class))), spaced(-1, 0));
        // Contacts come from the directory of /state; rows without an id, and the user's own
        // entry, are left out.
        JSONArray people = state == null ? null : state.optJSONArray("directory");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject p = people.optJSONObject(i);
            if (p != null && !p.optString("id").isEmpty() && !me.equals(p.optString("id"))) rows.add(p);
        }
        // Sorted case-insensitively by the name shown on this phone.
        rows.sort((a, b) -> PrivateContactNames.label(this, a).compareToIgnoreCase(PrivateContactNames.label(this, b)));
        status.setText(state == null ? "Загружаем контакты…" : "Контактов: " + rows.size());
        if (state != null && rows.isEmpty()) body.addView(empty("Контактов пока нет. Пригласите людей из телефонной книги."));
        for (JSONObject p : rows) {
            String id = p.optString("id"), name = PrivateContactNames.label(this, p);
            // No hold action here, so contacts cannot be pinned; a tap opens or creates the direct
            // dialog.
            body.addView(card("person", name, presence(id), "", 0, () -> openDirect(id, name, false), null));
        }
    }

    private void renderCalls() {
        JSONArray calls = state == null ? null : state.optJSONArray("calls");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; calls != null && i < calls.length(); i++) if (calls.optJSONObject(i) != null) rows.add(calls.optJSONObject(i));
        // Newest first, by created_at or, when that is missing, by ended_at.
        rows.sort((a, b) -> Long.compare(b.optLong("created_at", b.optLong("ended_at")), a.optLong("created_at", a.optLong("ended_at"))));
        status.setText(state == null ? "Загружаем звонки…" : "Звонков: " + rows.size() + " · нажмите, чтобы перезвонить");
        if (state != null && rows.isEmpty()) body.addView(empty("Звонков пока не было."));
        for (JSONObject c : rows) {
            JSONObject other = ContactDirectory.callPeer(c, me, state);
            // Calls whose other party cannot be resolved are skipped, although the status line
            // above already counted them.
            if (other == null) continue;
            String id = other.optString("id"), name = PrivateContactNames.callLabel(this, c, me, state);
            boolean missed = CallHistory.missed(c, me);
            LinearLayout row = card("phone", name, missed ? "Пропущенный" : me.equals(c.optString("caller_id")) ? "Исходящий" : "Входящий",
                    LinkClock.format(c.optLong("created_at", c.optLong("ended_at")), "dd.MM HH:mm"), 0, () -> call(id, name), () -> openDirect(id, name, false));
            // card tags its detail line with "detail", which is what makes this lookup find it.
            if (missed) ((TextView) row.findViewWithTag("detail")).setTextColor(Design.RED);
            body.addView(row);
        }
    }

    /** "в сети" while /state is fresh and the person was seen within the online window, else the last visit. */
    private String presence(String id) {
        JSONArray users = state == null ? null : state.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u == null || !id.equals(u.optString("id"))) continue;
            long seen = u.optLong("last_seen");
            // Online only if LinkPresencePolicy says so from last_seen, the server time and how
            // long ago state arrived on this clock. Otherwise the last visit is shown relative to
            // the wall clock. A user not listed in state gives an empty line.
            return LinkPresencePolicy.status(true, seen, state.optLong("server_time"), stateAt, SystemClock.elapsedRealtime()) == LinkPresencePolicy.ONLINE
                    ? "в сети" : RelativePresence.format(seen, System.currentTimeMillis());
        }
        return "";
    }

    /**
     * Builds one list row: avatar, name and detail, plus a side column with the time and an unread
     * badge. hold may be null, in which case no long-press action is set.
     */
    private LinearLayout card(String icon, String name, String detail, String side, int unread, Runnable open, Runnable hold) {
        LinearLayout row = row(); row.setPadding(dp(10), dp(8), dp(10), dp(8)); row.setMinimumHeight(dp(UiScale.touchDp(this, 60)));
        row.setBackground(Design.surface(this, Design.SURFACE, 16));
        RoundIconView avatar = new RoundIconView(this); avatar.configure(icon, Design.BLUE, name); avatar.setBackground(Design.surface(this, Design.SURFACE_2, 20));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout copy = column();
        TextView heading = text(name, 16, Design.INK, true); heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END); copy.addView(heading);
        TextView line = text(detail, 13, Design.MUTED, false); line.setSingleLine(true); line.setEllipsize(TextUtils.TruncateAt.END); line.setTag("detail"); copy.addView(line);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1); cp.setMargins(dp(8), 0, dp(4), 0); row.addView(copy, cp);
        LinearLayout end = column(); end.setGravity(Gravity.END); end.addView(text(side, 11, Design.MUTED, false), new LinearLayout.LayoutParams(-2, -2));
        if (unread > 0) {
            // Counts above 99 show as "99+", so the badge keeps its width.
            TextView badge = text(unread > 99 ? "99+" : String.valueOf(unread), 11, Color.WHITE, true); badge.setGravity(Gravity.CENTER); badge.setMinWidth(dp(22));
            badge.setBackground(Design.surface(this, Design.BLUE, 11)); end.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        }
        row.addView(end);
        row.setContentDescription(name + (unread > 0 ? ", непрочитанных: " + unread : ""));
        row.setOnClickListener(v -> open.run());
        if (hold != null) row.setOnLongClickListener(v -> { hold.run(); return true; });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(4), 0, dp(4)); row.setLayoutParams(p);
        return row;
    }

    /** A direct dialog is named as the person is named on this phone; a group by its own name. */
    private String threadName(JSONObject t, JSONArray members) {
        String name = t.optString("name").trim(), id = t.optString("id");
        // A group with a blank name gets a generic label.
        if (!"direct".equals(t.optString("kind"))) return name.isEmpty() ? "Группа" : name;
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            // A member without a thread_id defaults to this dialog's id and so counts as belonging
            // to it. The first member other than me names the dialog through the phone's contact
            // names. A server-given dialog name, if any, overrides the member's own name.
            if (m != null && id.equals(m.optString("thread_id", id)) && !me.equals(m.optString("id")))
                return PrivateContactNames.display(this, m.optString("id"), name.isEmpty() ? m.optString("name") : name, m.optString("phone"));
        }
        return name.isEmpty() ? "Диалог" : name;
    }

    private void togglePin(String id) {
        int gen = generation;
        io.execute(() -> {
            try {
                E2eeStore store = E2eeStore.open(this); Set<String> ids = store.pinnedChatIds();
                // remove returns false when the id was not pinned, so a single call toggles it
                // either way.
                if (!ids.remove(id)) ids.add(id);
                store.savePinnedChatIds(ids);
                // The saved set replaces pins, so the next render shows the toggled state.
                post(gen, () -> { pins = ids; renderHome(); });
            } catch (Exception e) { main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    /** POST /calls, then the call screen with the id the server gives, as PersonActivity does. */
    private void call(String user, String name) {
        if (user.isEmpty()) return;
        io.execute(() -> {
            // The call screen opens only after the server has answered with the call id; a failure
            // shows a toast instead.
            try { JSONObject placed = Api.call(this, "POST", "/calls", Api.obj("callee_id", user)); main.post(() -> startActivity(new Intent(this, CallActivity.class).putExtra("call", placed.optString("id")).putExtra("name", name))); }
            catch (Exception e) { main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    // ---- dialog ----

    /** The server returns the existing direct dialog with this person or a new one. */
    private void openDirect(String user, String name, boolean callBack) {
        // Leaves an open dialog first, so the status line exists and generation is bumped.
        if (body == null || !thread.isEmpty()) showHome();
        status.setText("Открываем диалог" + (name.isEmpty() ? "" : " · " + name) + "…");
        int gen = generation;
        io.execute(() -> {
            try {
                JSONObject made = Api.call(this, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(user)));
                // Takes the dialog id from "id" or, failing that, from a nested thread object;
                // with neither it is empty.
                String id = made.optString("id", made.optJSONObject("thread") == null ? "" : made.optJSONObject("thread").optString("id"));
                post(gen, () -> openThread(id, name));
            } catch (Exception e) { post(gen, () -> status.setText("Не удалось открыть диалог: " + e.getMessage())); }
        });
        // The call is queued after the dialog request on the same single-thread executor, so it is
        // placed after POST /chats has been sent.
        if (callBack) call(user, name);
    }

    private void openThread(String id, String name) {
        // Reopening the same dialog skips the rebuild and only reloads it.
        if (!id.equals(thread)) {
            remember(); picked.clear(); generation++; thread = id; peer = ""; chat = null; older = null; messages.clear(); pending = new ArrayList<>();
            // Without a name, the dialog's name is looked up in the loaded list.
            threadName = !name.isEmpty() ? name : listName(id);
            buildDialog();
        }
        // viewing is only set while resumed; onResume sets it otherwise.
        if (resumed) viewing = id;
        loadDialog(false);
    }

    private String listName(String id) {
        JSONArray threads = list == null ? null : list.optJSONArray("threads");
        for (int i = 0; threads != null && i < threads.length(); i++)
            if (threads.optJSONObject(i) != null && id.equals(threads.optJSONObject(i).optString("id"))) return threadName(threads.optJSONObject(i), list.optJSONArray("members"));
        // Falls back to a generic name when the dialog is not in list, or before any list has
        // arrived.
        return "Диалог";
    }

    private void buildDialog() {
        root.removeAllViews();
        LinearLayout top = row();
        top.addView(MayakChatControl.create(this, "back", "К списку диалогов", false, false, this::showHome));
        LinearLayout copy = column();
        title = text(threadName, 18, Design.INK, true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title);
        subtitle = text("Загружаем…", 12, Design.MUTED, false); subtitle.setSingleLine(true); copy.addView(subtitle);
        chip = new TextView(this); LinkEducation.header(this, chip); copy.addView(chip, new LinearLayout.LayoutParams(-2, -2));
        title.setOnClickListener(v -> details());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1); cp.setMargins(dp(6), 0, dp(4), 0); top.addView(copy, cp);
        top.addView(MayakChatControl.create(this, "search", "Поиск в диалоге", false, false, () -> startActivity(new Intent(this, ChatSearchActivity.class).putExtra("thread_id", thread).putExtra("thread_name", threadName).putExtra("query", input.getText().toString().trim()))));
        // A direct dialog calls its peer. With no peer (a group), the conference picker opens
        // instead.
        callButton = MayakChatControl.create(this, "phone", "Позвонить", false, false, () -> { if (peer.isEmpty()) ConferenceUI.picker(this, thread, "", ""); else call(peer, threadName); }); callButton.setVisibility(View.GONE); top.addView(callButton);
        groupButton = MayakChatControl.create(this, "more", "О группе", false, false, this::details); groupButton.setVisibility(View.GONE); top.addView(groupButton);
        root.addView(top);
        status = text("", 12, Design.RED, false); status.setVisibility(View.GONE); root.addView(status);
        // The fingerprint is reset so that the first renderDialog of a new dialog always rebuilds
        // the rows.
        scroll = new ScrollView(this); scroll.setFillViewport(true); body = column(); fingerprint = ""; body.setPadding(0, dp(4), 0, dp(8)); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        selection = row(); root.addView(selection, new LinearLayout.LayoutParams(-1, -2));
        root.addView(composer(), new LinearLayout.LayoutParams(-1, -2));
        // Draws an empty dialog at once; loadDialog fills it afterwards.
        renderDialog(true);
    }

    /**
     * The composer row: attachments, the text, the hold-to-record button (a tap switches voice and
     * round video) and send. What is sent is queued in the encrypted outbox and delivery is woken.
     */
    private LinearLayout composer() {
        LinearLayout bar = row(); bar.setPadding(0, dp(6), 0, 0);
        bar.addView(MayakChatControl.create(this, "plus", "Фото, файл, кружок", false, false, this::attach));
        input = new EditText(this); input.setHint("Сообщение"); input.setTextColor(Design.INK); input.setHintTextColor(Design.MUTED);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTextSize(UiScale.messageSp(this, 16)); input.setMaxLines(5); input.setMinHeight(dp(UiScale.touchDp(this, 48)));
        input.setPadding(dp(14), dp(8), dp(14), dp(8)); input.setBackground(Design.surface(this, Design.SURFACE_2, 20));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(0, 0, dp(6), 0); bar.addView(input, p);
        HoldRecordButton hold = new HoldRecordButton(this); hold.setContentDescription("Удерживайте для записи; нажмите, чтобы выбрать голосовое или видеокружок");
        hold.setListener(recording(hold)); bar.addView(hold, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bar.addView(MayakChatControl.create(this, "send", "Отправить", true, true, this::send));
        return bar;
    }

    private void attach() {
        new AlertDialog.Builder(this).setItems(new String[]{"Фото из галереи", "Файл из всех папок", "Видеокружок на весь экран", "Голосовое с кнопкой «Отправить»"}, (d, which) -> {
            // Item 0 asks for the image permission first. onRequestPermissionsResult opens the
            // gallery sheet when the GALLERY code comes back.
            if (which == 0 && checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, GALLERY);
            else if (which == 0) MediaGallerySheet.show(this, this::sendFiles, this::pickFiles);
            else if (which == 1) pickFiles();
            else if (which == 2) startActivityForResult(new Intent(this, RoundVideoRecorderActivity.class), ROUND);
            else VoiceMessages.recordChat(this, thread, this::loadPending);
        }).show();
    }

    private void pickFiles() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK); }

    /** Each picked file is read (ChatMedia.prepare) and queued encrypted on the media worker. */
    private void sendFiles(List<Uri> uris) {
        // The dialog id is captured now, so the files go to this dialog even if another one is
        // opened before they are ready.
        String id = thread;
        // Each file becomes its own task on the media worker. A failure on one file shows a toast
        // and leaves the others running.
        for (Uri uri : uris) OutgoingWork.MEDIA.execute(() -> {
            try { ChatMedia.Prepared p = ChatMedia.prepare(this, uri, ""); SecureTransport.queueChatMedia(this, id, p.kind, p.bytes, p.mime, p.name, p.duration, p.width, p.height, p.thumb); OutgoingWork.flush(this); }
            catch (Exception e) { main.post(() -> Toast.makeText(this, "Не отправлено: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    /** A recorded round video is looked at first; sent, it waits 5 seconds in the queue for a change of mind. */
    private void review(File video, long duration) {
        String id = thread;
        RoundVideoReview.show(this, video, duration, () -> {
            try {
                // The video file is deleted on every path: after the work in finally, when the
                // worker refuses the task, and when the review is discarded.
                RoundVideoReview.PREPARE.execute(() -> {
                    try { ChatMedia.Prepared p = ChatMedia.prepare(this, Uri.fromFile(video), "video/mp4"); SecureTransport.queueChatMedia(this, id, "round_video", p.bytes, p.mime, p.name, duration, p.width, p.height, p.thumb); OutgoingWork.flush(this); }
                    catch (Exception e) { main.post(() -> Toast.makeText(this, "Кружок не отправлен: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
                    finally { video.delete(); }
                });
            } catch (RejectedExecutionException busy) { video.delete(); Toast.makeText(this, "Дождитесь подготовки прежних кружков", Toast.LENGTH_LONG).show(); }
        }, video::delete);
    }

    /** Hold records a voice message (ChatVoiceRecorder) or a round video (RoundVideoHoldRecorder); release stops it for review, a cancelled gesture drops it. */
    private HoldRecordButton.Listener recording(HoldRecordButton hold) {
        ChatVoiceRecorder.Listener voiceDone = new ChatVoiceRecorder.Listener() {
            @Override public void onStarted() {}
            @Override public void onReady(File file, long ms) {
                ChatVoiceRecorder recorder = voice;
                // The title shows minutes and seconds from ms. For example, 75,000 ms gives 1:15.
                // The dialog cannot be cancelled, so the recording is either sent or deleted.
                new AlertDialog.Builder(ChatActivity.this).setTitle(String.format(Locale.ROOT, "Голосовое · %d:%02d", ms / 60_000, ms / 1000 % 60)).setMessage("Отправить запись в диалог?").setCancelable(false)
                        .setPositiveButton("Отправить", (d, w) -> recorder.sendPrepared()).setNegativeButton("Удалить", (d, w) -> recorder.discard()).show();
            }
            @Override public void onCancelled() {}
            @Override public void onSent() { loadPending(); }
            @Override public void onError(String message) { Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show(); }
        };
        RoundVideoHoldRecorder.Listener roundDone = new RoundVideoHoldRecorder.Listener() {
            @Override public void onStarted() {}
            @Override public void onReady(File file, long duration) { review(file, duration); }
            @Override public void onCancelled() {}
            @Override public void onError(String message) { Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show(); }
        };
        return new HoldRecordButton.Listener() {
            @Override public void onModeChanged(int mode) { Toast.makeText(ChatActivity.this, mode == HoldRecordButton.MODE_ROUND ? "Удерживайте — видеокружок" : "Удерживайте — голосовое", Toast.LENGTH_SHORT).show(); }
            @Override public void onHoldStart(int mode) {
                // Both recorders are cleared before a new hold, so onHoldEnd only acts on the one
                // started now.
                voice = null; round = null;
                String[] need = mode == HoldRecordButton.MODE_ROUND ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO} : new String[]{Manifest.permission.RECORD_AUDIO};
                // If any needed permission is missing, the hold is stopped and all permissions for
                // the mode are asked for; nothing records until the next hold.
                for (String permission : need) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { hold.setRecording(false); requestPermissions(need, 9); return; }
                if (mode == HoldRecordButton.MODE_ROUND) (round = new RoundVideoHoldRecorder(ChatActivity.this, roundDone)).start();
                else (voice = new ChatVoiceRecorder(ChatActivity.this, thread, voiceDone)).start();
            }
            @Override public void onHoldPointer(int mode, float x, float y, boolean active) { if (round != null) round.handleTouchPoint(x, y, active); }
            @Override public void onHoldEnd(int mode, boolean cancelled) {
                // A round recorder takes precedence. A cancelled gesture drops the recording, and
                // a normal release stops it for review.
                if (round != null) { if (cancelled) round.cancel(); else round.stopForReview(); }
                else if (voice != null) { if (cancelled) voice.cancel(); else voice.stopForReview(); }
            }
        };
    }

    private void send() {
        String value = input.getText().toString().trim(), id = thread;
        // An empty text, or no dialog open, sends nothing.
        if (value.isEmpty() || id.isEmpty()) return;
        // The field is cleared before queuing. The failure handler below puts the text back only
        // if the field is still empty, so anything typed since is kept.
        input.setText("");
        io.execute(() -> {
            try { SecureTransport.queueChatText(this, id, value); OutgoingWork.flush(this); }
            catch (Exception e) { main.post(() -> { if (input != null && input.length() == 0) input.setText(value); Toast.makeText(this, "Не отправлено: " + e.getMessage(), Toast.LENGTH_LONG).show(); }); }
        });
    }

    /** Group dialogs open the group card, direct ones the person card. */
    private void details() {
        // Before the first page with a thread arrives, tapping the title does nothing.
        JSONObject t = chat == null ? null : chat.optJSONObject("thread");
        if (t == null) return;
        if (!"direct".equals(t.optString("kind"))) { startActivity(new Intent(this, GroupActivity.class).putExtra("thread_id", thread)); return; }
        JSONArray members = chat.optJSONArray("members");
        // Opens the person card of the member equal to peer. If no member matches, nothing opens.
        for (int i = 0; members != null && i < members.length(); i++)
            if (members.optJSONObject(i) != null && peer.equals(members.optJSONObject(i).optString("id")))
                startActivity(new Intent(this, PersonActivity.class).putExtra("person", members.optJSONObject(i).toString()).putExtra("contactable", true));
    }

    /**
     * The first page shows the dialog's encrypted cache while GET /chats/{id} runs; a page from the
     * server replaces those rows. olderPage continues from the next_before cursor.
     */
    private void loadDialog(boolean olderPage) {
        // Everything is captured on the main thread. empty means no rows are on screen yet, and an
        // older page needs a cursor, so without one the call returns.
        String id = thread; int gen = generation; JSONObject cursor = olderPage ? older : null; boolean empty = messages.isEmpty();
        if (id.isEmpty() || olderPage && cursor == null) return;
        io.execute(() -> {
            long started = SystemClock.elapsedRealtime();
            if (!olderPage) TestTelemetry.record(this, "chat.load.start", 0);
            try {
                // Only the first load of an empty dialog shows cached rows. The in-memory
                // snapshot, keyed by profile and cache revision, is tried before the encrypted
                // disk cache.
                JSONObject recent = empty && !olderPage ? snapshots.get(profile(), EncryptedChatCache.revision(), id) : null;
                JSONObject cached = recent != null ? recent : empty && !olderPage ? EncryptedChatCache.get(this, "dialogs", "thread:" + id) : null;
                JSONArray cachedRows = cached == null ? null : cached.optJSONArray("messages");
                // Marks each cached row, so the server page can remove them and renderDialog can
                // tell cached rows apart.
                for (int i = 0; cachedRows != null && i < cachedRows.length(); i++) cachedRows.getJSONObject(i).put("_loading", true);
                // The cached page is applied only if the dialog is still empty when it reaches the
                // main thread.
                if (cached != null) post(gen, () -> { if (messages.isEmpty()) { apply(cached, false); renderDialog(true); } });
                SecureTransport.ensureReady(this);
                // Asks for up to 50 messages. An older page passes the cursor's created_at and its
                // URL-encoded id.
                JSONObject page = Api.call(this, "GET", "/chats/" + id + "?limit=50" + (cursor == null ? ""
                        : "&before_at=" + cursor.optLong("created_at") + "&before_id=" + URLEncoder.encode(cursor.optString("id"), "UTF-8")), null);
                decrypt(id, page);
                // Outbox rows and queued reactions are read after the page, so what was sent by
                // then has a server copy.
                JSONArray reactions = new JSONArray(); List<JSONObject> queued = local(id, reactions);
                // Only the newest page refreshes the disk cache and the snapshot and sends read
                // receipts; older pages are kept in memory only.
                if (!olderPage) { EncryptedChatCache.put(this, "dialogs", "thread:" + id, page); snapshots.put(profile(), EncryptedChatCache.revision(), id, page); read(id, page); }
                if (!olderPage) TestTelemetry.record(this, "chat.load.ok", SystemClock.elapsedRealtime() - started);
                post(gen, () -> {
                    // Rows from the cache give way to the server's page, and so does the cache's paging cursor.
                    if (!olderPage && messages.values().removeIf(m -> m.optBoolean("_loading"))) older = null;
                    // removeIf returns true only if cached rows were removed; older is then
                    // cleared, so apply takes the server page's cursor. If seekId is still not
                    // loaded and seekAt is no later than the cursor, another older page is loaded.
                    // Otherwise seeking stops.
                    apply(page, olderPage); pending = queued; reacting = reactions; status.setVisibility(View.GONE); renderDialog(!olderPage);
                    // A message to scroll to that is older than what is loaded pulls earlier pages until it is found.
                    if (!seekId.isEmpty() && !messages.containsKey(seekId)) { if (older != null && seekAt > 0 && seekAt <= older.optLong("created_at")) loadDialog(true); else seekId = ""; }
                });
            } catch (Exception e) {
                // A timeout is recorded apart from other errors, and only for first-page loads.
                if (!olderPage) TestTelemetry.record(this, e instanceof SocketTimeoutException ? "chat.load.timeout" : "chat.load.error", SystemClock.elapsedRealtime() - started);
                post(gen, () -> { status.setVisibility(View.VISIBLE); status.setText("Не удалось загрузить диалог: " + e.getMessage()); });
            }
        });
    }

    private void loadPending() {
        String id = thread; int gen = generation;
        // Refreshes only the outbox rows and queued reactions, without asking the server; errors
        // are ignored.
        io.execute(() -> { try { JSONArray reactions = new JSONArray(); List<JSONObject> queued = local(id, reactions); post(gen, () -> { pending = queued; reacting = reactions; renderDialog(true); }); } catch (Exception ignored) {} });
    }

    /**
     * The snapshot key joins the profile realm and the user id, so snapshots of different accounts
     * do not mix.
     */
    private String profile() { return ProfileScope.realm(this) + "\n" + me; }

    /**
     * Queued messages of the dialog as rows: shown with a send progress until the server has them.
     * Queued reactions go to `reactions` instead and show on their target as a preview.
     */
    private List<JSONObject> local(String id, JSONArray reactions) throws Exception {
        JSONArray queued = SecureTransport.pendingChat(this, id); List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < queued.length(); i++) {
            JSONObject q = queued.getJSONObject(i); String kind = q.optString("kind", "text");
            // Queued reactions are not rows. They go to reactions and show as a preview on their
            // target message.
            if (MessageReactions.pendingReaction(q)) { reactions.put(q); continue; }
            // A row keeps the queue id. renderDialog drops it once messages holds an id made of
            // me, a hyphen and that queue id.
            rows.add(new JSONObject().put("id", q.optString("id")).put("user_id", me).put("kind", kind).put("created_at", q.optLong("created_at")).put("thumb", q.optString("thumb"))
                    .put("_display_body", "text".equals(kind) ? q.optString("text") : media(kind, "")).put("_local_pending", true));
        }
        return rows;
    }

    /**
     * Decrypts a page as ChatNotifications and ChatSearchActivity do, drops messages deleted on
     * this device, and sets the fields only this screen derives: _display_body, _decrypt_ok and,
     * for attachments, the decrypted descriptor in _secure_media_desc.
     */
    private void decrypt(String id, JSONObject page) throws Exception {
        JSONArray rows = page.optJSONArray("messages"), kept = new JSONArray();
        E2eeStore store = E2eeStore.open(this);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject m = rows.optJSONObject(i);
            // Messages retired on this device are dropped from the page before any decryption.
            if (m == null || store.messageRetired(m.optString("id"))) continue;
            MessageReactions.clearUntrusted(m); kept.put(m);
            String kind = m.optString("kind", "text"); int version = m.optInt("crypto_version");
            try {
                // Version 0 or lower shows the body as sent. Versions 1 and 4 go through
                // E2eeManager, and any other version through SecureTransport with a context built
                // from the dialog and the kind.
                if (version <= 0) { m.put("_display_body", m.optString("body")); continue; }
                String plain = version == 1 || version == 4 ? E2eeManager.decryptForDisplay(this, m)
                        : SecureTransport.decryptText(this, m.optJSONArray("envelopes"), m.optString("user_id"), m.optString("sender_device_id"), "chat:" + id + ":" + kind);
                // A result starting with the lock sign is shown as it stands without _decrypt_ok,
                // so messageRow draws it muted.
                if (plain.startsWith("🔒")) { m.put("_display_body", plain); continue; }
                // An attachment's plaintext is its descriptor JSON; if it does not parse, the
                // catch below shows the decryption-failed text.
                if ("text".equals(kind)) m.put("_display_body", plain);
                else m.put("_secure_media_desc", plain).put("_display_body", media(kind, plain)).put("duration", new JSONObject(plain).optLong("duration"));
                // Set only after the body or descriptor was stored, which is what makes the text
                // full colour and enables media views.
                m.put("_decrypt_ok", true);
            } catch (E2eeManager.IdentityChangedException e) {
                // The identity-changed flag makes a tap on the bubble open the peer's security
                // screen.
                m.put("_display_body", "⚠️ Ключ безопасности собеседника изменился. Нажмите, чтобы проверить").put("_identity_changed", true).put("_key_verification_required", true);
            } catch (Exception e) { m.put("_display_body", "🔒 Не удалось расшифровать сообщение"); }
        }
        // The page now holds only the kept messages; the cache and the screen both use this
        // filtered list.
        page.put("messages", kept);
        // Location notices of a direct dialog join its rows as service messages, less those hidden here.
        try { LocationEvents.append(this, page); } catch (Exception ignored) {}
        Set<String> hidden = ServiceMessageHistory.hidden(this, id); JSONArray all = page.getJSONArray("messages");
        // Walks backwards, so removing a hidden row does not shift the rows still to be checked.
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject row = all.getJSONObject(i);
            if (hidden.contains(row.optString("id"))) all.remove(i); else if (ForwardedContent.service(row)) row.put("_display_body", ForwardedContent.serviceText(row));
        }
        // A reaction-preparation failure leaves the page without reaction data but still shows the
        // messages.
        try { MessageReactions.prepare(this, page); } catch (Exception ignored) {}
    }

    private static String media(String kind, String descriptor) {
        if ("voice".equals(kind)) return "🎤 Голосовое сообщение";
        if ("image".equals(kind)) return "📷 Фото";
        if ("video".equals(kind)) return "🎬 Видео";
        if ("round_video".equals(kind)) return "◉ Видеокружок";
        // Files and other kinds show the descriptor's name; without one, or with no parseable
        // descriptor, a generic label.
        try { return "📎 " + new JSONObject(descriptor).optString("name", "Файл"); } catch (Exception e) { return "📎 Файл"; }
    }

    /** While the dialog is on screen, what it shows is marked delivered and read and its notification goes. */
    private void read(String id, JSONObject page) {
        // Receipts are sent only while this dialog is the one on screen.
        if (!isViewing(id)) return;
        JSONArray rows = page.optJSONArray("messages"); JSONObject mine = page.optJSONObject("my_state");
        long latest = 0;
        for (int i = 0; rows != null && i < rows.length(); i++)
            if (!me.equals(rows.optJSONObject(i).optString("user_id"))) latest = Math.max(latest, rows.optJSONObject(i).optLong("created_at"));
        // A receipt is sent only when something is newer than my read_at. A failure is kept in
        // prefs under chat_receipt_error and does not stop the load.
        try { if (latest > (mine == null ? 0 : mine.optLong("read_at"))) Api.call(this, "POST", "/chats/" + id + "/receipt", Api.obj("delivered_at", latest, "read_at", latest)); }
        catch (Exception e) { Api.prefs(this).edit().putString("chat_receipt_error", String.valueOf(e.getMessage())).apply(); }
        // The notification is cleared even when no receipt was needed.
        ChatNotifications.read(this, id);
    }

    private void apply(JSONObject page, boolean olderPage) {
        JSONArray rows = page.optJSONArray("messages"); Set<String> ids = new HashSet<>();
        // Rows merge by id, so a page overwrites earlier copies of the same messages.
        for (int i = 0; rows != null && i < rows.length(); i++) if (rows.optJSONObject(i) != null) { ids.add(rows.optJSONObject(i).optString("id")); messages.put(rows.optJSONObject(i).optString("id"), rows.optJSONObject(i)); }
        // Rows that the newest page no longer holds within its span (deleted, or retired on this device) leave the screen.
        JSONObject floor = page.optBoolean("has_older") ? page.optJSONObject("next_before") : null;
        // On the newest page, rows it no longer lists are removed, but only from its span. With
        // has_older and a cursor at 500, a missing row at 600 is removed and one at 400 stays.
        // Without has_older, every missing row is removed.
        if (!olderPage && rows != null) messages.values().removeIf(m -> !ids.contains(m.optString("id")) && (floor == null || m.optLong("created_at") >= floor.optLong("created_at")));
        // A page without a thread object updates rows only; the cursor and header stay as they
        // were.
        if (page.optJSONObject("thread") == null) return;
        // An older page always moves the cursor back. A newest page sets it only while none is
        // held, so a deeper cursor is not lost on refresh.
        if (olderPage || older == null) older = floor;
        chat = page; header();
    }

    /** Title, presence line and buttons follow the thread as the server describes it. */
    private void header() {
        JSONObject t = chat.optJSONObject("thread"); JSONArray members = chat.optJSONArray("members");
        // The previous peer is kept, so presence is fetched again only when the peer changes.
        boolean direct = "direct".equals(t.optString("kind")); String before = peer;
        threadName = threadName(t, members); title.setText(threadName);
        peer = "";
        for (int i = 0; direct && members != null && i < members.length(); i++)
            if (members.optJSONObject(i) != null && !me.equals(members.optJSONObject(i).optString("id"))) { peer = members.optJSONObject(i).optString("id"); break; }
        if (resumed) viewingPeer = peer;
        // A direct dialog shows the call button once its peer is known. A group shows it only when
        // conferences are enabled.
        callButton.setVisibility((direct ? !peer.isEmpty() : ConferenceManager.enabled()) ? View.VISIBLE : View.GONE);
        groupButton.setVisibility(direct ? View.GONE : View.VISIBLE);
        // Groups show their member count; a direct dialog first shows a plain label until presence
        // arrives.
        if (!direct) subtitle.setText("Группа · участников: " + (members == null ? 0 : members.length()));
        else if (!peer.equals(before)) { subtitle.setText("Личный диалог"); refreshPresence(); }
    }

    private void refreshPresence() {
        String who = peer; int gen = generation;
        // A group, or a dialog whose peer is not yet known, fetches nothing.
        if (who.isEmpty()) return;
        io.execute(() -> {
            try {
                JSONObject fresh = SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null)); long at = SystemClock.elapsedRealtime();
                // The fresh /state also replaces the home's state. An empty presence line leaves
                // the subtitle unchanged.
                post(gen, () -> { state = fresh; stateAt = at; String line = presence(who); if (!line.isEmpty()) subtitle.setText(line); });
            } catch (Exception ignored) {}
        });
    }

    /** Delivery state of an own message from the other members' receipts. */
    private String receipt(long at) {
        // Takes the highest read_at and delivered_at over every member except me.
        JSONArray members = chat == null ? null : chat.optJSONArray("members"); long read = 0, delivered = 0;
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null || me.equals(m.optString("id"))) continue;
            read = Math.max(read, m.optLong("read_at")); delivered = Math.max(delivered, m.optLong("delivered_at"));
        }
        // Read wins over delivered. For example, with at = 100, read = 90 and delivered = 120, the
        // stamp shows delivered.
        return read >= at ? " · прочитано" : delivered >= at ? " · доставлено" : " · отправлено";
    }

    /**
     * bottom asks to restore the saved scroll place, or to go to the end, after the rebuild.
     */
    private void renderDialog(boolean bottom) {
        if (body == null || thread.isEmpty()) return;
        List<JSONObject> rows = new ArrayList<>(messages.values());
        // Queued reactions show on their targets; the dialog's group calls stand among the messages.
        try {
            // Pending reactions are laid onto the same message objects held in messages, so the
            // rows below show them.
            MessageReactions.previewPending(this, new JSONObject().put("messages", new JSONArray(rows)), reacting);
            JSONArray calls = ConferenceManager.history(this, thread);
            for (int i = 0; i < calls.length(); i++) {
                JSONObject c = calls.getJSONObject(i); JSONArray who = c.optJSONArray("members");
                // Each group call of this dialog becomes a pseudo-row with a conference: id,
                // placed by its created_at among the messages.
                rows.add(new JSONObject().put("id", "conference:" + c.optString("id")).put("kind", "conference").put("created_at", c.optLong("created_at"))
                        .put("_display_body", "📞 Групповой звонок · участников: " + (who == null ? 0 : who.length()) + (c.optLong("ended_at") > 0 ? " · завершён" : " · идёт")));
            }
        } catch (Exception ignored) {}
        // Checked on the first row taken from messages, before outbox rows are added. It is true
        // when that row came from the local cache.
        boolean cachedRows = !rows.isEmpty() && rows.get(0).optBoolean("_loading");
        // A queued row is left out once the server copy, with an id of me, a hyphen and the queue
        // id, is in messages.
        for (JSONObject p : pending) if (!messages.containsKey(me + "-" + p.optString("id"))) rows.add(p);
        // Oldest first; rows with the same created_at are ordered by id, so they do not change
        // places between renders.
        rows.sort((a, b) -> a.optLong("created_at") != b.optLong("created_at") ? Long.compare(a.optLong("created_at"), b.optLong("created_at")) : a.optString("id").compareTo(b.optString("id")));
        // The rows are rebuilt only when what they show has changed, so an own read receipt does not stop a playing video.
        StringBuilder next = new StringBuilder().append(older != null).append(chat != null).append(picked).append(seekId);
        // The fingerprint also covers every row's full JSON and, for own rows, the receipt suffix.
        // A change of delivery state therefore still rebuilds.
        for (JSONObject m : rows) next.append(m).append(me.equals(m.optString("user_id")) ? receipt(m.optLong("created_at")) : "");
        // Nothing changed, so the existing views, and any media playing in them, are left alone.
        if (next.toString().equals(fingerprint)) return;
        // Rebuilt rows would stop a playing circle: the rebuild waits until it stops.
        if (Media3RoundVideoPocView.playing(this)) { main.removeCallbacks(held); main.postDelayed(held, 500); return; }
        // Stored only once a rebuild really happens. A render that was held back for a playing
        // circle will rebuild on its retry.
        fingerprint = next.toString();
        body.removeAllViews();
        // The older-messages pill shows only while a cursor is held.
        if (older != null) body.addView(pill("Показать более ранние сообщения", false, () -> loadDialog(true)), spaced(-1, 0));
        if (rows.isEmpty() && chat != null) body.addView(empty("Сообщений пока нет. Переписка защищена сквозным шифрованием."));
        String day = ""; View target = null;
        for (JSONObject m : rows) {
            // Rows that MessageReactions hides are skipped; reaction messages are one such case.
            if (MessageReactions.hidden(m)) continue;
            String date = LinkClock.format(m.optLong("created_at"), "dd.MM.yyyy");
            // A date separator is added each time the day changes between rows.
            if (!date.equals(day)) { day = date; TextView d = text(date, 11, Design.MUTED, false); d.setGravity(Gravity.CENTER); body.addView(d, new LinearLayout.LayoutParams(-1, -2)); }
            // Conference rows are centred muted text, and everything else is a message bubble.
            View v = "conference".equals(m.optString("kind")) ? text(m.optString("_display_body"), 12, Design.MUTED, false) : messageRow(m); body.addView(v);
            if (v instanceof TextView) ((TextView) v).setGravity(Gravity.CENTER);
            if (!seekId.isEmpty() && seekId.equals(m.optString("id"))) target = v;
        }
        View found = target;
        // The seek target is highlighted and scrolled to once, and seekId is cleared, so later
        // renders do not jump back.
        if (found != null) { seekId = ""; found.setBackground(Design.surface(this, Design.SELECTED, 12)); scroll.post(() -> scroll.scrollTo(0, found.getTop())); }
        else if (bottom && seekId.isEmpty()) scroll.post(() -> {
            // A dialog opened again returns to where it was left, once its server page is in.
            int y = viewport.position(thread, rows());
            // The saved place is used up with viewport.top only once rows from the server are
            // drawn. Cached rows alone keep it for the next render.
            if (y <= 0) scroll.fullScroll(View.FOCUS_DOWN); else { scroll.scrollTo(0, y); if (!cachedRows) viewport.top(thread); }
        });
        selection();
    }

    /**
     * Only message rows carry a String tag (their message id); date separators, pills and
     * conference rows have none, so the viewport sees messages alone.
     */
    private List<ListViewport.Row> rows() {
        List<ListViewport.Row> out = new ArrayList<>();
        for (int i = 0; body != null && i < body.getChildCount(); i++)
            if (body.getChildAt(i).getTag() instanceof String) out.add(new ListViewport.Row((String) body.getChildAt(i).getTag(), body.getChildAt(i).getTop(), body.getChildAt(i).getBottom()));
        return out;
    }

    /** The open dialog's scroll place is kept for when it is opened again. */
    private void remember() { if (!thread.isEmpty() && scroll != null) viewport.remember(thread, rows(), scroll.getScrollY()); }

    /**
     * One message: a bubble with the sender (in groups), the text or attachment, the reactions and
     * a stamp with the send state. A long press offers what can be done with it.
     */
    private View messageRow(JSONObject m) {
        // local marks outbox rows and chosen marks rows picked for forwarding; both change how the
        // bubble is drawn and how it responds.
        boolean mine = me.equals(m.optString("user_id")), local = m.optBoolean("_local_pending"), chosen = picked.contains(m.optString("id"));
        boolean group = chat != null && chat.optJSONObject("thread") != null && !"direct".equals(chat.optJSONObject("thread").optString("kind"));
        // The 48 dp gap sits on the side away from the sender, so own messages lean right and
        // others lean left.
        LinearLayout line = new LinearLayout(this); line.setGravity(mine ? Gravity.END : Gravity.START); line.setPadding(mine ? dp(48) : 0, dp(3), mine ? 0 : dp(48), dp(3)); line.setTag(m.optString("id"));
        MessageBubbleLayout bubble = new MessageBubbleLayout(this); bubble.setPadding(dp(9), dp(6), dp(9), dp(4)); bubble.setBackground(Design.surface(this, mine ? Design.OUTGOING : Design.SURFACE, 16));
        if (!mine && group) bubble.addView(text(m.optString("user_name", "Участник"), 12, Design.BLUE, true));
        View media = media(m, m.optString("kind", "text"));
        if (media != null) bubble.addView(media);
        else {
            // Text is muted unless it was decrypted or is still in the outbox.
            TextView content = text(m.optString("_display_body", "Сообщение"), 16, m.optBoolean("_decrypt_ok") || local ? Design.INK : Design.MUTED, false);
            content.setTextSize(UiScale.messageSp(this, 16)); bubble.addView(content);
        }
        // The receipt suffix is left off outbox rows, because the server has not received them
        // yet.
        TextView stamp = text(LinkClock.format(m.optLong("created_at"), "HH:mm") + (mine && !local ? receipt(m.optLong("created_at")) : ""), 11, Design.MUTED, false);
        LinearLayout foot = row(); foot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // A voice view places the stamp inside itself; every other kind puts it in the footer.
        if (media instanceof VoiceMessageView) ((VoiceMessageView) media).messageStamp(stamp); else foot.addView(stamp);
        if (local) foot.addView(new SendProgressView(this, m.optString("id")), new LinearLayout.LayoutParams(dp(20), dp(20)));
        bubble.addView(foot, new LinearLayout.LayoutParams(-1, -2)); bubble.messageStamp(stamp);
        Map<String, List<String>> groups = MessageReactions.groups(m);
        if (!groups.isEmpty()) {
            MessageReactionFooter footer = new MessageReactionFooter(this); String own = MessageReactions.own(m, me);
            for (Map.Entry<String, List<String>> g : groups.entrySet()) {
                TextView chip = text(g.getKey() + " " + g.getValue().size(), 13, Design.INK, false); chip.setBackground(Design.surface(this, g.getKey().equals(own) ? Design.SELECTED : Design.SURFACE_2, 10));
                // Tapping one's own reaction sends an empty emoji, which react turns into taking
                // it back.
                chip.setOnClickListener(v -> react(m, g.getKey().equals(own) ? "" : g.getKey())); footer.chip(chip);
            }
            bubble.reactions(footer);
        }
        if (chosen) {
            GradientDrawable fill = Design.surface(this, MessageSelectionStyle.fill(mine), 16); fill.setStroke(dp(2), MessageSelectionStyle.edge(mine)); bubble.setBackground(fill);
            TextView check = text("✓", 14, MessageSelectionStyle.check(mine), true); check.setGravity(Gravity.CENTER); check.setBackground(Design.surface(this, MessageSelectionStyle.edge(mine), 12));
            line.addView(check, new LinearLayout.LayoutParams(dp(24), dp(24)));
        }
        // While any message is picked, a tap toggles picking. Otherwise an identity-changed row
        // opens the security check.
        if (!picked.isEmpty()) bubble.setOnClickListener(v -> pick(m));
        else if (m.optBoolean("_identity_changed")) bubble.setOnClickListener(v -> startActivity(new Intent(this, PeerSecurityActivity.class).putExtra("user_id", m.optString("user_id"))));
        bubble.setOnLongClickListener(v -> { actions(m); return true; });
        line.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        return line;
    }

    private static JSONObject descriptor(JSONObject m) { try { return new JSONObject(m.optString("_secure_media_desc")); } catch (Exception e) { return null; } }

    /** The attachment as its kind shows it, from the decrypted descriptor; null for text and undecrypted rows. */
    private View media(JSONObject m, String kind) {
        JSONObject d = descriptor(m);
        // An outbox round video is shown by OutgoingCircleView before it has a descriptor.
        if (m.optBoolean("_local_pending") && "round_video".equals(kind)) { View circle = new OutgoingCircleView(this, m); circle.setLayoutParams(new LinearLayout.LayoutParams(dp(160), dp(160))); return circle; }
        // Outbox rows and rows without a decrypted descriptor fall back to the text body.
        if (d == null || m.optBoolean("_local_pending")) return null;
        if ("voice".equals(kind)) { VoiceMessageView v = new VoiceMessageView(this); v.bind(this, m, () -> forward(Collections.singletonList(m))); v.setLayoutParams(new LinearLayout.LayoutParams(dp(260), -2)); return v; }
        if ("round_video".equals(kind)) { RoundVideoMessageView r = new RoundVideoMessageView(this); r.bind(this, m, () -> actions(m)); r.setLayoutParams(new LinearLayout.LayoutParams(dp(200), dp(200))); return r; }
        if ("image".equals(kind)) {
            ImageView photo = new ImageView(this); photo.setImageBitmap(ChatMedia.thumbBitmap(d.optString("thumb"))); photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setBackground(Design.surface(this, Design.SURFACE_2, 12)); photo.setContentDescription("Фото. Нажмите, чтобы открыть");
            photo.setOnClickListener(v -> openPhoto(m)); photo.setOnLongClickListener(v -> { actions(m); return true; });
            photo.setLayoutParams(new LinearLayout.LayoutParams(dp(220), dp(165))); return photo;
        }
        boolean video = "video".equals(kind);
        TextView file = text((video ? "🎬 " : "📎 ") + d.optString("name", "Вложение") + " · " + ChatMedia.human(d.optLong("size")), 15, Design.BLUE, true);
        // A tap on a video opens it in the viewer; any other file goes to MediaExport.share.
        file.setOnClickListener(v -> { if (video) openVideo(m); else MediaExport.share(this, thread, m); }); file.setOnLongClickListener(v -> { actions(m); return true; });
        return file;
    }

    /** A photo opens decrypted in memory, zoomable; swipes go through the dialog's other photos; share and save go through MediaExport. */
    private void openPhoto(JSONObject first) {
        List<JSONObject> photos = new ArrayList<>();
        // The gallery is built from the dialog's loaded, decrypted photos, oldest first.
        for (JSONObject m : messages.values()) if ("image".equals(m.optString("kind")) && descriptor(m) != null) photos.add(m);
        photos.sort((a, b) -> Long.compare(a.optLong("created_at"), b.optLong("created_at")));
        // The one-element array lets the lambdas below change the index. A photo not in the list
        // (indexOf gives -1) opens at 0.
        int[] at = {Math.max(0, photos.indexOf(first))}; String id = thread;
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        LinearLayout page = column(); page.setBackgroundColor(Color.BLACK);
        ZoomImageView image = new ZoomImageView(this); page.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = row();
        actions.addView(pill("Поделиться", false, () -> MediaExport.share(this, id, photos.get(at[0]))), spaced(0, 1));
        actions.addView(pill("Сохранить", false, () -> MediaExport.save(this, id, photos.get(at[0]))), spaced(0, 1));
        actions.addView(pill("Переслать", false, () -> { dialog.dismiss(); forward(Collections.singletonList(photos.get(at[0]))); }), spaced(0, 1));
        actions.addView(pill("Закрыть", false, dialog::dismiss), spaced(0, 1));
        page.addView(actions);
        Runnable load = () -> { JSONObject m = photos.get(at[0]); io.execute(() -> {
            try {
                // The decrypted bytes are zeroed once the bitmap is decoded.
                byte[] plain = SecureTransport.downloadChatAttachment(this, id, m); Bitmap bitmap = BitmapFactory.decodeByteArray(plain, 0, plain.length); Arrays.fill(plain, (byte) 0);
                // The bitmap is shown only if the viewer is still open and still on the same
                // photo, so a result for a photo swiped past is dropped.
                main.post(() -> { if (dialog.isShowing() && m == photos.get(at[0])) image.setImageBitmap(bitmap); });
            } catch (Exception e) { main.post(() -> Toast.makeText(this, "Не удалось открыть фото: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        }); };
        // Swipes stop at the first and last photo, so the index stays within the list.
        image.setGalleryActions(() -> { if (at[0] > 0) { at[0]--; load.run(); } }, () -> { if (at[0] < photos.size() - 1) { at[0]++; load.run(); } });
        dialog.setContentView(page); dialog.show(); load.run();
    }

    /** A streamed video plays as it arrives; an older one is decrypted to a temporary file first. */
    private void openVideo(JSONObject m) {
        JSONObject d = descriptor(m); String id = thread;
        // A descriptor with a stream plays without a file. Any other video is downloaded,
        // decrypted and written to a cache file first.
        if (d.optJSONObject("stream") != null) { ChatMediaViewer.showVideo(this, id, m, null, x -> forward(Collections.singletonList(x))); return; }
        io.execute(() -> {
            try {
                // The plaintext array is zeroed once it has been written to the cache file.
                byte[] plain = SecureTransport.downloadChatAttachment(this, id, m); File file = ChatMedia.cachePlain(this, plain, d.optString("name", "video.mp4")); Arrays.fill(plain, (byte) 0);
                main.post(() -> ChatMediaViewer.showVideo(this, id, m, file, x -> forward(Collections.singletonList(x))));
            } catch (Exception e) { main.post(() -> Toast.makeText(this, "Не удалось открыть видео: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    /** Long press: reaction, forwarding, picking several, hiding a service notice, cancelling a queued send. */
    private void actions(JSONObject m) {
        List<String> labels = new ArrayList<>(); List<Runnable> acts = new ArrayList<>();
        // Reaction, forward and multi-pick appear only for messages that can take reactions.
        if (MessageReactions.canReact(m)) {
            labels.addAll(Arrays.asList("Реакция…", "Переслать…", "Выбрать несколько"));
            acts.addAll(Arrays.<Runnable>asList(() -> ReactionPicker.show(this, MessageReactions.own(m, me), e -> react(m, e)), () -> forward(Collections.singletonList(m)), () -> pick(m)));
        }
        if (ForwardedContent.service(m)) { labels.add("Скрыть уведомление"); acts.add(() -> hide(m)); }
        // Cancelling runs on the io thread; any error is ignored.
        if (m.optBoolean("_local_pending")) { labels.add("Отменить отправку"); acts.add(() -> io.execute(() -> { try { SecureTransport.cancelQueuedChat(this, m.optString("id")); } catch (Exception ignored) {} })); }
        // With no applicable action, no menu opens.
        if (!labels.isEmpty()) new AlertDialog.Builder(this).setItems(labels.toArray(new String[0]), (d, which) -> acts.get(which).run()).show();
    }

    /** A reaction is an encrypted text of MessageReactionProtocol to the dialog; choosing one's own again takes it back. */
    private void react(JSONObject m, String emoji) {
        String own = MessageReactions.own(m, me), id = thread;
        // An empty emoji means taking the reaction back; with no own reaction there is nothing to
        // send.
        if (emoji.isEmpty() && own.isEmpty()) return;
        io.execute(() -> {
            // Encodes the target's id and created_at, the emoji (one's own when taking it back)
            // and whether it is a removal.
            try { SecureTransport.queueChatText(this, id, MessageReactionProtocol.encode(m.getString("id"), m.getLong("created_at"), emoji.isEmpty() ? own : emoji, emoji.isEmpty())); OutgoingWork.flush(this); }
            catch (Exception e) { main.post(() -> Toast.makeText(this, "Реакция не отправлена: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    private void hide(JSONObject m) {
        String id = thread;
        io.execute(() -> {
            // The row leaves the screen only after the hide has been stored.
            try { ServiceMessageHistory.hide(this, id, Collections.singletonList(m)); main.post(() -> { messages.remove(m.optString("id")); renderDialog(false); }); }
            catch (Exception e) { main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    /**
     * remove returns false for an id that was not picked, so a single call toggles it.
     */
    private void pick(JSONObject m) { if (!picked.remove(m.optString("id"))) picked.add(m.optString("id")); renderDialog(false); }

    /** The bar over the composer while messages are picked: forward them together or stop picking. */
    private void selection() {
        if (selection == null) return;
        selection.removeAllViews(); selection.setVisibility(picked.isEmpty() ? View.GONE : View.VISIBLE);
        selection.addView(text("Выбрано: " + picked.size(), 14, Design.INK, true), spaced(0, 1));
        // Only picked ids still present in messages are forwarded.
        selection.addView(pill("Переслать", true, () -> { List<JSONObject> chosen = new ArrayList<>(); for (String id : picked) if (messages.containsKey(id)) chosen.add(messages.get(id)); forward(chosen); }), spaced(-2, 0));
        selection.addView(pill("Отмена", false, () -> { picked.clear(); renderDialog(false); }), spaced(-2, 0));
    }

    /** Forwarding re-sends the messages, attachments downloaded and sealed again, to the dialogs picked. */
    private void forward(List<JSONObject> chosen) {
        String source = thread;
        recipients("Переслать в…", targets -> {
            // A single message and several messages go through different dispatcher calls. Picking
            // ends once the targets are chosen.
            if (chosen.size() == 1) ShareBatchDispatcher.forward(this, targets, source, chosen.get(0)); else ShareBatchDispatcher.forwardMany(this, targets, source, chosen);
            picked.clear(); renderDialog(false);
        });
    }

    // ---- lifecycle ----

    @Override protected void onResume() {
        super.onResume();
        // Marks this dialog and peer as on screen again; both are empty on the home.
        resumed = true; viewing = thread; viewingPeer = peer;
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"CHAT_CHANGED", "CHAT_OUTBOX_CHANGED", "PRESENCE_CHANGED", "CHAT_ACTIVITY_CHANGED", "CONFERENCE_CHANGED"}) filter.addAction("ru.selvilor.app." + action);
            // From API 33 the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(changes, filter);
            registered = true;
        }
        // Whatever changed while the screen was away is fetched again; the chip shows whether the
        // explanation has been seen since.
        if (paused) { paused = false; main.removeCallbacks(reload); main.post(reload); }
        // The chip exists only in a dialog; it is refreshed on each resume.
        if (chip != null) LinkEducation.header(this, chip);
        // The account password offer is made only on the home.
        if (thread.isEmpty()) AccountPassword.offer(this);
        ShareBatchDispatcher.resume(this);
    }

    @Override protected void onPause() {
        // Clearing viewing lets other code treat the dialog as no longer read while the screen is
        // away.
        resumed = false; paused = true; viewing = ""; viewingPeer = "";
        // A voice recording still running when the screen goes away is cancelled.
        if (voice != null && voice.isRecording()) voice.cancel();
        if (registered) { unregisterReceiver(changes); registered = false; }
        // Removing the pending reload means no debounced load runs while paused; onResume reloads
        // instead.
        LinkEducation.pause(chip); main.removeCallbacks(reload);
        super.onPause();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // MediaExport results are handled first. Cancelled results, or results with no data, stop
        // here.
        if (MediaExport.result(this, code, result, data) || result != RESULT_OK || data == null) return;
        // A round recording goes to review. The PICK check below then returns, because the codes
        // differ.
        if (code == ROUND && data.getStringExtra("path") != null) review(new File(data.getStringExtra("path")), data.getLongExtra("duration", 0));
        if (code != PICK) return;
        List<Uri> uris = new ArrayList<>(); ClipData clip = data.getClipData();
        // Several picked files arrive as ClipData; a single file may only set getData.
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
        sendFiles(uris);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The conference and picker handlers each claim their own codes. Only the GALLERY code,
        // unclaimed by both, opens the gallery sheet.
        if (!ConferenceUI.permission(this, code, results) && !RecipientPicker.permissionResult(this, code) && code == GALLERY) MediaGallerySheet.show(this, this::sendFiles, this::pickFiles);
    }

    /**
     * Back from a dialog returns to the home; from the home it leaves the activity.
     */
    @Override public void onBackPressed() { if (!thread.isEmpty()) showHome(); else super.onBackPressed(); }

    /**
     * Dropping every queued main-thread callback and interrupting io means no work is posted into
     * a destroyed screen.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
