/*
 * Shows a bottom-sheet dialog for choosing one emoji reaction to a message, and remembers recently
 * picked reactions in the encrypted chat cache. The dialog has a search field, a horizontal row of
 * quick reactions and a grid of every emoji in MessageReactionProtocol.EMOJI. Picking an emoji
 * closes the dialog and passes the result to the caller's callback. The recent list is read and
 * rewritten on one shared background thread. Every cache access first checks that the profile and
 * session captured when the dialog opened are still in effect.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReactionPicker {
    /**
     * Receives the chosen emoji, or an empty string when the caller's current reaction should be
     * removed.
     */
    interface Pick { void accept(String emoji); }

    /**
     * One thread shared by every picker, so the load of the recent list and its rewrite after a
     * pick run one after the other and never overlap.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static void show(Activity a, String current, Pick onPick) {
        // Sizes grow with the font scale but have floors: at scale 1.0 the cell is max(52, 42) =
        // 52 and the row max(56, 48) = 56; at 2.0 they become 72 and 84.
        int cell = Math.max(52, (int) Math.ceil(30f * a.getResources().getConfiguration().fontScale + 12));
        int row = Math.max(56, (int) Math.ceil(36f * a.getResources().getConfiguration().fontScale + 12));
        Dialog dialog = new Dialog(a);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 12));
        root.setBackground(Design.surface(a, Design.SURFACE, 22));

        LinearLayout top = new LinearLayout(a); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Design.text(a, "Реакция на сообщение", 17, true);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = button(a, "×", 22); close.setContentDescription("Закрыть реакции"); close.setOnClickListener(v -> dialog.dismiss());
        top.addView(close, new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48))); root.addView(top);

        EditText search = new EditText(a); search.setSingleLine(true); search.setTextSize(15); search.setTextColor(Design.INK); search.setHintTextColor(Design.MUTED);
        search.setHint("Поиск: смех, спасибо, рукопожатие…"); search.setPadding(dp(a, 12), 0, dp(a, 12), 0); search.setBackground(Design.surface(a, Design.SURFACE_2, 14));
        // At font scale 2.0 the height is ceil(16 + 40) = 56; at 1.5 it is 46, so the floor of 48
        // applies.
        root.addView(search, new LinearLayout.LayoutParams(-1, dp(a, Math.max(48, (int) Math.ceil(16 + 20 * a.getResources().getConfiguration().fontScale)))));
        LinearLayout recentRow = new LinearLayout(a); recentRow.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView recentScroll = new HorizontalScrollView(a); recentScroll.setHorizontalScrollBarEnabled(false); recentScroll.addView(recentRow);
        root.addView(recentScroll, new LinearLayout.LayoutParams(-1, dp(a, row)));

        ScrollView gridScroll = new ScrollView(a); GridLayout grid = new GridLayout(a);
        // The usable width is divided by the cell width and clamped to 2..8 columns; if dp gave 84
        // for 28 and 144 for 48 on a 1080-pixel-wide screen, 996 / 144 yields 6 columns.
        int columns = Math.max(2, Math.min(8, (a.getResources().getDisplayMetrics().widthPixels - dp(a, 28)) / dp(a, Math.max(48, (int) Math.ceil(34 * a.getResources().getConfiguration().fontScale)))));
        grid.setColumnCount(columns);
        // The grid is capped at dp(300) or a third of the screen height, whichever is smaller, and
        // scrolls beyond that.
        gridScroll.addView(grid); root.addView(gridScroll, new LinearLayout.LayoutParams(-1, Math.min(dp(a, 300), a.getResources().getDisplayMetrics().heightPixels / 3)));

        // Profile, realm and session stamp are captured now so that later background work can
        // detect a change of user or session and skip the cache.
        android.content.SharedPreferences prefs = Api.prefs(a); String uid = prefs.getString("user_id", "");
        String scope = ProfileScope.realm(a); String stamp = SecurePrefs.sessionStamp(a);
        // The dialog closes first and the cache update is only queued, so the callback runs at
        // once without waiting for I/O; picking the current reaction again turns it off by
        // reporting an empty string.
        Pick choose = emoji -> { dialog.dismiss(); IO.execute(() -> { try {
            ProfileScope.require(a, uid, scope); if (!stamp.equals(SecurePrefs.sessionStamp(a))) return;
            // The new list starts with the picked emoji and then keeps old entries that differ
            // from it and are still supported, up to 12: old [😂, 👍, ❤️] with 👍 picked becomes [👍,
            // 😂, ❤️].
            JSONObject cached = EncryptedChatCache.get(a, "dialogs", "reaction-recent"); JSONArray old = cached == null ? null : cached.optJSONArray("emoji"); JSONArray out = new JSONArray(); out.put(emoji);
            for (int i = 0; old != null && i < old.length() && out.length() < 12; i++) { String e = old.optString(i); if (!emoji.equals(e) && MessageReactionProtocol.supported(e)) out.put(e); }
            // Profile and session are checked again right before the write, so nothing is stored
            // if either changed during the read; any exception silently drops the update.
            ProfileScope.require(a, uid, scope); if (stamp.equals(SecurePrefs.sessionStamp(a))) EncryptedChatCache.put(a, "dialogs", "reaction-recent", new JSONObject().put("emoji", out));
        } catch (Exception ignored) { } }); onPick.accept(emoji.equals(current) ? "" : emoji); };

        // Rebuilds the grid from scratch on each call; the query is trimmed and lower-cased, and
        // the quick-reaction row is hidden while a query is entered.
        Runnable filter = () -> { grid.removeAllViews(); String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            recentScroll.setVisibility(q.isEmpty() ? View.VISIBLE : View.GONE);
            // An entry matches when the query is a substring of its three fields joined by spaces;
            // an empty query keeps every entry.
            for (String[] n : MessageReactionProtocol.EMOJI) { if (!q.isEmpty() && !(n[0] + " " + n[1] + " " + n[2]).toLowerCase(Locale.ROOT).contains(q)) continue;
                TextView b = button(a, n[0], 29); b.setContentDescription(n[1] + (n[0].equals(current) ? ". Ваша реакция; нажмите, чтобы убрать" : ""));
                if (n[0].equals(current)) b.setBackground(Design.surface(a, Design.SELECTED, 12));
                // Width 0 with column weight 1 makes the cells share each row's width evenly.
                b.setOnClickListener(v -> choose.accept(n[0])); GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.width = 0; lp.height = dp(a, row); lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); grid.addView(b, lp); }
            // The placeholder starts at column 0 and spans all columns, so it is centred across
            // the whole grid.
            if (grid.getChildCount() == 0) { TextView empty = Design.text(a, "Не найдено", 14, false); GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.columnSpec = GridLayout.spec(0, columns); lp.setGravity(Gravity.CENTER); grid.addView(empty, lp); } };
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int st, int c, int a2) { } public void onTextChanged(CharSequence s, int st, int b, int c) { filter.run(); } public void afterTextChanged(Editable s) { } });
        // Fills the grid once with the full list before any typing.
        filter.run();

        // Shown only when a reaction exists; it reports an empty string directly and leaves the
        // recent list unchanged.
        if (!current.isEmpty()) { TextView clear = button(a, "Убрать мою реакцию · " + current, 14); clear.setTextColor(Design.BLUE);
            clear.setOnClickListener(v -> { dialog.dismiss(); onPick.accept(""); }); root.addView(clear, new LinearLayout.LayoutParams(-1, dp(a, 48))); }
        dialog.setContentView(root); Window w = dialog.getWindow();
        // The transparent window background lets the rounded surface show, and the keyboard stays
        // hidden until the search field is tapped, then resizes the dialog.
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent); w.setGravity(Gravity.BOTTOM); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
        // Full width with wrap-content height.
        dialog.show(); if (w != null) w.setLayout(-1, -2);
        // Recently used reactions, once loaded, replace the frequent defaults added below.
        Runnable loadRecent = () -> { try { ProfileScope.require(a, uid, scope); JSONObject cached = EncryptedChatCache.get(a, "dialogs", "reaction-recent");
                JSONArray arr = cached == null ? null : cached.optJSONArray("emoji");
                // A missing or empty cached list keeps the default quick reactions.
                if (arr == null || arr.length() == 0) return;
                // The rebuild runs on the UI thread and only if the dialog is still open and the
                // session stamp is unchanged.
                a.runOnUiThread(() -> { if (dialog.isShowing() && stamp.equals(SecurePrefs.sessionStamp(a))) {
                    recentRow.removeAllViews();
                    for (int i = 0; i < arr.length() && i < 12; i++) { String e = arr.optString(i); if (!MessageReactionProtocol.supported(e)) continue;
                        TextView b = button(a, e, 27); b.setContentDescription("Недавно использовано: " + e); b.setOnClickListener(v -> choose.accept(e));
                        recentRow.addView(b, new LinearLayout.LayoutParams(dp(a, cell), dp(a, row))); }
                } }); } catch (Exception ignored) { } };
        IO.execute(loadRecent);
        // These six defaults are added synchronously, so the row is never empty while the cache
        // loads.
        for (String e : new String[]{"👍", "❤️", "😂", "🙏", "🤝", "👋"}) { TextView b = button(a, e, 27); b.setContentDescription("Частая реакция: " + e); b.setOnClickListener(v -> choose.accept(e)); recentRow.addView(b, new LinearLayout.LayoutParams(dp(a, cell), dp(a, row))); }
    }

    private static int dp(Activity a, int v) { return Design.dp(a, v); }

    /**
     * Each tap target is at least 48 dp in both directions and has a ripple drawn over a rounded
     * surface.
     */
    private static TextView button(Activity a, String value, int size) { TextView b = Design.text(a, value, size, false); b.setGravity(Gravity.CENTER); b.setMinWidth(dp(a, 48)); b.setMinHeight(dp(a, 48));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x28888888), Design.surface(a, Design.SURFACE, 12), null)); return b; }
    private ReactionPicker() { }
}
