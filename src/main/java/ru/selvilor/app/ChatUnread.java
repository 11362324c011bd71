package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread counts per thread, kept in prefs under "chat_unread" as {thread id: count}, and the badge
 * on the chats tab that follows them while it is on screen.
 */
final class ChatUnread {
    private static final String KEY = "chat_unread";

    /** Takes the counts of the /chats list; a missing list leaves the stored counts as they are. */
    static synchronized void update(Context context, JSONArray threads) {
        if (threads == null) return;
        JSONObject counts = new JSONObject();
        try {
            for (int i = 0; i < threads.length(); i++) {
                JSONObject thread = threads.optJSONObject(i);
                if (thread != null && !thread.optString("id").isEmpty() && thread.optInt("unread_count") > 0)
                    counts.put(thread.optString("id"), thread.optInt("unread_count"));
            }
        } catch (Exception impossible) {
            return;
        }
        Api.prefs(context).edit().putString(KEY, counts.toString()).apply();
    }

    static synchronized void read(Context context, String threadId) {
        JSONObject counts = counts(context);
        if (counts.remove(threadId) != null) Api.prefs(context).edit().putString(KEY, counts.toString()).apply();
    }

    /** Wraps the tab icon in a square of sizeDp with the unread total in its corner. */
    static View icon(Activity activity, RoundIconView icon, int sizeDp) {
        FrameLayout box = new FrameLayout(activity);
        box.setLayoutParams(new LinearLayout.LayoutParams(Design.dp(activity, sizeDp), Design.dp(activity, sizeDp)));
        box.setClipChildren(false);
        box.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        TextView badge = Design.text(activity, "", 9, true);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(Design.dp(activity, 16));
        badge.setPadding(Design.dp(activity, 3), 0, Design.dp(activity, 3), 0);
        badge.setBackground(Design.surface(activity, Design.RED, 8));
        box.addView(badge, new FrameLayout.LayoutParams(-2, Design.dp(activity, 16), Gravity.TOP | Gravity.END));
        Runnable show = () -> {
            int total = total(activity);
            badge.setText(total > 99 ? "99+" : String.valueOf(total));
            badge.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
            badge.setContentDescription(total + " непрочитанных");
        };
        SharedPreferences prefs = Api.prefs(activity);
        // Preference listeners are called on the main thread; the box holds this one strongly.
        SharedPreferences.OnSharedPreferenceChangeListener changed = (p, key) -> { if (KEY.equals(key)) show.run(); };
        box.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { prefs.registerOnSharedPreferenceChangeListener(changed); show.run(); }
            @Override public void onViewDetachedFromWindow(View v) { prefs.unregisterOnSharedPreferenceChangeListener(changed); }
        });
        show.run();
        return box;
    }

    private static int total(Context context) {
        JSONObject counts = counts(context);
        int total = 0;
        for (Iterator<String> keys = counts.keys(); keys.hasNext(); ) total += Math.max(0, counts.optInt(keys.next()));
        return total;
    }

    private static JSONObject counts(Context context) {
        try { return new JSONObject(Api.prefs(context).getString(KEY, "{}")); } catch (Exception broken) { return new JSONObject(); }
    }

    private ChatUnread() {}
}
