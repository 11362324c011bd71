/*
 * Shows a searchable, filterable list of the other users in the server state, and refreshes it
 * every ten seconds while the screen is resumed. onCreate builds the header, search box, three
 * filter chips, a totals line and a scrolling list, and onResume starts the poll runnable, which
 * calls load() on the main thread. load() fetches and decrypts /state on one background thread,
 * then posts the result back to replace the state field and call render(). render() rebuilds every
 * row from that state, using matches() to apply the query and filter. Tapping a row opens
 * PersonActivity with that user's JSON, group name and whether they can be contacted.
 */
package ru.selvilor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleActivity extends MayakActivity {
    private final int bg = Design.PAGE, panel = Design.SURFACE, line = Design.LINE, text = Design.INK,
            muted = Design.MUTED, blue = 0xff168a4b, green = 0xff168a4b, red = 0xffed4b58;
    /**
     * body holds the user rows, list is the scroll container around it, and totals shows either
     * the counts or the connection status.
     */
    private LinearLayout body; private ScrollView list; private TextView totals;
    /**
     * state stays null until the first successful load, and render() must not run before then.
     */
    private JSONObject state; private boolean busy, running; private String query = "", filter = "active";
    /**
     * Holds the three filter chips in creation order, so styleFilters() can match each chip's tag
     * against filter.
     */
    private final ArrayList<TextView> chips = new ArrayList<>();
    // Reloads the state every 10 seconds while the screen is in the foreground.
    private final Runnable poll = new Runnable() { public void run() {
        // The check runs before load() and before re-posting, so a tick that is already queued
        // after onPause neither loads nor schedules another tick.
        if (!running) return; load(); main.postDelayed(this, 10_000);
    }};
    /**
     * A single thread runs the requests one at a time. Results are always handed back through
     * main, because views and the state field are only touched on the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Adds 0.5 before truncating, so the result is rounded. For example, 12dp at density 2.75
     * gives 33.0 + 0.5 = 33.5, which becomes 33 px.
     */
    private int dpToPx(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + .5f); }

    /**
     * Builds a filled, rounded background with a 1dp outline in the line color. It is used for the
     * back button and the initials circles.
     */
    private android.graphics.drawable.GradientDrawable roundedBackground(int color, int radiusDp) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radiusDp));
        drawable.setStroke(dpToPx(1), line);
        return drawable;
    }

    private TextView makeLabel(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    @Override public void onCreate(Bundle state) {
        Design.prepare(this);
        super.onCreate(state); Design.window(this);
        getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8)); root.setBackgroundColor(0);

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = makeLabel("‹", 28, text, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(roundedBackground(panel, 22)); back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
        top.addView(Design.header(this, "Люди", "Контакты команды и клиентов"), new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(top);

        EditText search = new EditText(this); search.setSingleLine(true); search.setTextSize(15); search.setTextColor(text);
        search.setHintTextColor(muted); search.setHint("Поиск по имени, роли или группе");
        search.setBackground(Design.surface(this, Design.SURFACE_2, 18));
        search.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dpToPx(52)); searchParams.setMargins(0, dpToPx(14), 0, dpToPx(10));
        root.addView(search, searchParams);
        // Here the parameter named state is the saved Bundle, which hides the JSONObject field.
        // That is why the listeners below must use PeopleActivity.this.state. On a fresh start the
        // Bundle is null, so the defaults stay.
        if (state != null) { query = state.getString("people_query", ""); filter = state.getString("people_filter", "active"); }
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            // Each keystroke re-renders at once from the cached state, with no network call.
            // Before the first load there is nothing to render, so only query is updated.
            public void onTextChanged(CharSequence s, int i, int b, int c) { query = s.toString(); if (PeopleActivity.this.state != null) { render(); list.scrollTo(0, 0); } }
            public void afterTextChanged(Editable s) {}
        });

        LinearLayout filters = new LinearLayout(this);
        String[] filterKeys = {"active", "online", "all"};
        String[] filterLabels = {"Активные", "На связи", "Все"};
        // The loop count of 3 must match the lengths of filterKeys and filterLabels. Each chip's
        // tag carries its key, and styleFilters() compares filter against that tag.
        for (int filterIndex = 0; filterIndex < 3; ++filterIndex) {
            String key = filterKeys[filterIndex];
            TextView button = makeLabel(filterLabels[filterIndex], 13, text, true);
            button.setTag(key);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(v -> { filter = key; styleFilters(); if (PeopleActivity.this.state != null) { render(); list.scrollTo(0, 0); } });
            chips.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(44), 1);
            params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
            filters.addView(button, params);
        }
        root.addView(filters); styleFilters();

        totals = makeLabel("Подключаем каталог…", 12, muted, false);
        totals.setPadding(dpToPx(4), dpToPx(12), 0, dpToPx(8)); root.addView(totals);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        list = new ScrollView(this); list.setVerticalScrollBarEnabled(false); list.addView(body);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(Design.navigation(this, "Люди")); setContentView(Design.brandFrame(this, root));
    }

    /**
     * Removing poll before posting it stops a second chain from starting if the screen resumes
     * while a tick is still queued. Posting with no delay makes the first refresh happen right
     * away.
     */
    @Override public void onResume() { super.onResume(); running = true; main.removeCallbacks(poll); main.post(poll); }
    @Override public void onPause() { running = false; main.removeCallbacks(poll); super.onPause(); }
    /**
     * Saves query and filter under the same keys that onCreate reads back, so they survive being
     * recreated.
     */
    @Override public void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("people_query", query); out.putString("people_filter", filter); }

    private void styleFilters() {
        for (TextView view : chips) {
            boolean active = filter.equals(view.getTag());
            view.setBackground(Design.surface(this, active ? 0xff123d2a : Design.SURFACE, 16)); view.setTextColor(active ? Design.BLUE : muted); view.setSelected(active);
        }
    }

    /**
     * A user counts as online only if not revoked (a missing "active" counts as 1) and last_seen
     * falls within the past 30 000 ms. A last_seen of 0 or missing never counts as online.
     */
    private boolean online(JSONObject u) {
        long seen = u.optLong("last_seen", 0);
        return u.optInt("active", 1) == 1 && seen > 0 && System.currentTimeMillis() - seen < 30_000;
    }

    /**
     * The "all" filter passes both checks below. The text test joins name, role labels and group
     * name in lower case. An empty or blank query becomes "", which every string contains, so it
     * matches everyone.
     */
    private boolean matches(JSONObject u) {
        if ("active".equals(filter) && u.optInt("active", 1) != 1) return false;
        if ("online".equals(filter) && !online(u)) return false;
        String search = (u.optString("name") + " " + role(u) + " " + group(u)).toLowerCase(Locale.ROOT);
        return search.contains(query.trim().toLowerCase(Locale.ROOT));
    }

    private void load() {
        if (busy) return; busy = true;
        // The "loading" placeholder replaces the list only before the first success. Later
        // refreshes keep the old rows on screen until render() replaces them.
        if (state == null) { body.removeAllViews(); body.addView(makeLabel("Обновляем список…", 14, muted, false)); }
        io.execute(() -> {
            try {
                JSONObject next = SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null));
                main.post(() -> {
                    // busy is cleared before the isDestroyed check, so the flag is reset even when
                    // the result is thrown away.
                    busy = false; if (isDestroyed()) return; state = next;
                    // Every load re-renders, because who is online and the 'seen ago' labels
                    // change with time even when the data does not.
                    render();
                });
            } catch (Exception error) {
                main.post(() -> {
                    // On failure an existing list stays as it was, and only the totals line
                    // reports the lost connection. The error message in the list appears only when
                    // nothing has ever loaded.
                    busy = false; if (isDestroyed()) return; totals.setText("Нет связи · список обновится автоматически");
                    if (state == null) { body.removeAllViews(); body.addView(makeLabel("Не удалось загрузить участников", 15, red, true)); }
                });
            }
        });
    }

    private String role(JSONObject u) {
        JSONArray roles = u.optJSONArray("roles"); if (roles == null) return ""; ArrayList<String> out = new ArrayList<>();
        // Known role codes become Russian labels, and any other code is shown as is. For example,
        // ["client","admin"] gives "Клиент · Администратор".
        for (int i = 0; i < roles.length(); ++i) { String role = roles.optString(i); out.add("client".equals(role) ? "Клиент" : "dispatcher".equals(role) ? "Диспетчер" : "responder".equals(role) ? "ГБР" : "admin".equals(role) ? "Администратор" : role); }
        return TextUtils.join(" · ", out);
    }

    private String group(JSONObject u) {
        // Scans state.groups in order and returns the first name whose id equals the user's
        // group_id. A user with no group or an unknown group gets "", and the row then shows no
        // group suffix.
        String id = u.optString("group_id"); JSONArray groups = state.optJSONArray("groups");
        if (groups != null) for (int i = 0; i < groups.length(); ++i) { JSONObject g = groups.optJSONObject(i); if (id.equals(g.optString("id"))) return g.optString("name"); }
        return "";
    }

    /**
     * Returns true only if the id appears in state.directory. render() also requires the user to
     * be active before passing the result on as canContact.
     */
    private boolean contactable(String userId) {
        JSONArray ids = state.optJSONArray("directory");
        if (ids != null) for (int i = 0; i < ids.length(); ++i)
            if (userId.equals(ids.optJSONObject(i).optString("id"))) return true;
        return false;
    }

    private String presence(JSONObject u) {
        if (u.optInt("active", 1) != 1) return "Доступ отозван";
        long seen = u.optLong("last_seen", 0); if (seen <= 0) return "Доступ активен";
        // Clamped at 0, so a last_seen slightly in the future still reads as online. Example: 4000
        // seconds is under 86400, so the text is 4000/3600 = 1, giving "Был 1 ч. назад".
        long sec = Math.max(0, (System.currentTimeMillis() - seen) / 1000);
        if (sec < 30) return "● На связи";
        return "Был " + (sec < 60 ? sec + " сек." : sec < 3600 ? sec / 60 + " мин." : sec < 86400 ? sec / 3600 + " ч." : sec / 86400 + " дн.") + " назад";
    }

    private void render() {
        // The scroll position is saved before the rows are cleared and restored at the end, so a
        // background refresh does not jump the list.
        int scroll = list.getScrollY(); body.removeAllViews();
        JSONArray users = state.optJSONArray("users"); String mine = state.optJSONObject("user") == null ? "" : state.optJSONObject("user").optString("id"); int total = 0, seen = 0;
        // The totals cover every user except the signed-in one and null entries, whatever the
        // query and filter. The online count repeats the online() test.
        for (int i = 0; users != null && i < users.length(); ++i) { JSONObject u = users.optJSONObject(i); if (u == null || mine.equals(u.optString("id"))) continue; ++total; long seenAt = u.optLong("last_seen", 0); if (u.optInt("active", 1) == 1 && seenAt > 0 && System.currentTimeMillis() - seenAt < 30_000) ++seen; }
        totals.setText("УЧАСТНИКИ  " + total + "     ● НА СВЯЗИ  " + seen);
        // This message appears only when no other users exist. When users exist but the query or
        // filter hides all of them, the check after the loop handles it.
        if (users == null || total == 0) { body.addView(makeLabel("Участников пока нет", 15, muted, false)); return; }
        for (int i = 0; i < users.length(); ++i) {
            JSONObject u = users.optJSONObject(i); if (u == null || u.optString("id").equals(mine) || !matches(u)) continue;
            boolean active = u.optInt("active", 1) == 1, callable = active && contactable(u.optString("id"));
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(12), dpToPx(12), dpToPx(10), dpToPx(12)); row.setBackground(Design.surface(this, Design.SURFACE, 22)); row.setElevation(dpToPx(1));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.setMargins(0, dpToPx(5), 0, dpToPx(5)); row.setLayoutParams(rowParams);
            String name = u.optString("name", "?");
            TextView initials = makeLabel(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), 19, 0xffffffff, true);
            initials.setGravity(Gravity.CENTER);
            initials.setBackground(roundedBackground(active ? 0xff123b27 : 0xff4a3940, 24)); row.addView(initials, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
            // This local body is a row's text column and hides the field, so the finished row is
            // added with this.body.
            LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(0, -2, 1); bodyParams.setMargins(dpToPx(10), 0, dpToPx(8), 0); row.addView(body, bodyParams);
            TextView title = makeLabel(name, 17, text, true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); body.addView(title);
            TextView subtitle = makeLabel(role(u) + (group(u).isEmpty() ? "" : " · " + group(u)), 12, muted, false); subtitle.setMaxLines(2); body.addView(subtitle);
            // Revoked users get red text, online users ("●" prefix) get green, and everyone else
            // gets the muted color.
            TextView status = makeLabel(presence(u), 12, active ? (presence(u).startsWith("●") ? green : muted) : red, true);
            body.addView(status);
            TextView arrow = makeLabel("›", 28, muted, false); arrow.setGravity(Gravity.CENTER); row.addView(arrow, new LinearLayout.LayoutParams(dpToPx(28), dpToPx(48)));
            // The values are copied into effectively final locals for the click lambda. The user
            // is serialized to a string so it can travel as an Intent extra.
            String personJson = u.toString(); String groupName = group(u); boolean canContact = callable;
            row.setOnClickListener(v -> openPerson(personJson, groupName, canContact));
            this.body.addView(row);
        }
        // After the loop the local column has gone out of scope, so this refers to the list field.
        // The message appears when rows existed but none passed matches().
        if (body.getChildCount() == 0) body.addView(makeLabel("Никого не найдено. Измените поиск или фильтр.", 15, muted, false));
        // Posting the scroll waits for the new rows to be laid out. Without that, the saved offset
        // could be clamped against an empty list.
        list.post(() -> list.scrollTo(0, scroll));
    }

    private void openPerson(String userJson, String group, boolean callable) {
        startActivity(new Intent(this, PersonActivity.class)
                .putExtra("person", userJson).putExtra("group", group).putExtra("contactable", callable));
    }

    private void openChat(String id, String name) { startActivity(new Intent(this, ChatActivity.class).putExtra("user_id", id).putExtra("user_name", name)); }
    /**
     * Creates a call on the server for the given callee, then opens CallActivity with the returned
     * call id. Any failure is shown as a long toast with the exception message.
     */
    private void call(String id, String name) { io.execute(() -> { try { JSONObject call = Api.call(this, "POST", "/calls", Api.obj("callee_id", id)); main.post(() -> startActivity(new Intent(this, CallActivity.class).putExtra("call", call.optString("id")).putExtra("name", name))); } catch (Exception e) { main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); } }); }

    /**
     * Interrupts any running request and drops pending posts, including poll and result callbacks,
     * before the activity goes away.
     */
    @Override public void onDestroy() { io.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
