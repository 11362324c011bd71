/*
 * Builds the bottom navigation bar of four equal-width tabs and routes taps between screens.
 * create lays out each tab as an icon above a label, highlights the one whose id matches selected,
 * and wires clicks to navigate. navigate ignores taps that would reopen the current screen. Inside
 * ChatActivity it switches the chats and contacts tabs in place. Otherwise it starts the target
 * activity with a fade.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.text.LineBreaker;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LinkNavigation {
  private LinkNavigation() {}

  static LinearLayout create(Activity activity, String selected) {
    LinearLayout bar = new LinearLayout(activity);
    bar.setGravity(Gravity.CENTER);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setPadding(0, Design.dp(activity, 4), 0, Design.dp(activity, 3));
    bar.setBackground(Design.surface(activity, Design.SURFACE, 18));
    // The arrays are parallel by index: id for routing, label for text and accessibility, icon
    // name for RoundIconView.
    String[] ids = {"chats", "contacts", "map", "profile"};
    String[] labels = {"Чаты", "Контакты", "Карта", "Меню"};
    String[] banks = {"chat", "person", "map", "settings"};
    for (int i = 0; i < ids.length; i++) {
      String id = ids[i];
      boolean current = id.equals(selected);
      LinearLayout item = new LinearLayout(activity);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.CENTER);
      item.setPadding(0, Design.dp(activity, 3), 0, Design.dp(activity, 2));
      RoundIconView icon = new RoundIconView(activity);
      icon.configure(banks[i], current ? Design.BLUE : Design.MUTED, labels[i]);
      int size = UiScale.touchDp(activity, 25);
      // The chats icon goes through ChatUnread.icon, whose result is added in its place; other
      // icons are added as a square of size dp.
      if ("chats".equals(id)) {
        item.addView(ChatUnread.icon(activity, icon, size));
      } else {
        item.addView(icon, new LinearLayout.LayoutParams(
            Design.dp(activity, size), Design.dp(activity, size)));
      }
      TextView label = new TextView(activity);
      label.setText(labels[i]);
      label.setTextSize(12);
      label.setTextColor(current ? Design.BLUE : Design.MUTED);
      label.setGravity(Gravity.CENTER);
      // Up to three lines without ellipsis, so long labels at large font scales wrap instead of
      // being cut.
      label.setMaxLines(3);
      label.setEllipsize(null);
      label.setBreakStrategy(LineBreaker.BREAK_STRATEGY_HIGH_QUALITY);
      label.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      item.addView(label, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      // Minimum height is derived through UiScale.touchDp from a 56 dp base to keep a full tap
      // target.
      item.setMinimumHeight(Design.dp(activity,
          UiScale.touchDp(activity, 56)));
      // Screen readers hear the selected state together with the label.
      item.setContentDescription(labels[i] + (current ? ", выбран раздел" : ""));
      item.setSelected(current);
      item.setFocusable(true);
      item.setClickable(true);
      // The selected tab gets a filled rounded background, the others a transparent one of the
      // same shape.
      GradientDrawable base = Design.surface(
          activity, current ? 0xFF0B2F1D : 0x00000000, 16);
      item.setBackground(new RippleDrawable(
          ColorStateList.valueOf(0x263DFF8C), base, null));
      item.setOnClickListener(v -> {
        v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        navigate(activity, id, selected);
      });
      // Zero width with weight 1 gives each tab an equal quarter of the bar.
      bar.addView(item, new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    return bar;
  }

  private static void navigate(Activity activity, String id, String selected) {
    // From ChatActivity, any tap on the selected tab is ignored; elsewhere, only profile in
    // MenuActivity and map in MapActivity are.
    if (id.equals(selected) && (activity instanceof ChatActivity
        || "profile".equals(id) && activity instanceof MenuActivity
        || "map".equals(id) && activity instanceof MapActivity)) return;
    // Chats and contacts are tabs of ChatActivity, so switching between them starts no new
    // activity.
    if (activity instanceof ChatActivity
        && ("chats".equals(id) || "contacts".equals(id))) {
      ((ChatActivity) activity).selectLinkTab(id);
      return;
    }
    Intent intent;
    if ("chats".equals(id) || "contacts".equals(id)) {
      intent = new Intent(activity, ChatActivity.class).putExtra("link_tab", id);
    } else if ("map".equals(id)) {
      intent = new Intent(activity, MapActivity.class)
          .putExtra("fleet_mode", true);
    } else {
      intent = new Intent(activity, MenuActivity.class);
    }
    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the back stack
    // instead of stacking a duplicate.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
    activity.overridePendingTransition(android.R.anim.fade_in,
        android.R.anim.fade_out);
  }
}
