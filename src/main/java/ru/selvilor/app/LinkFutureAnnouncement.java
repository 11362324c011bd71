/*
 * Shows a full-screen, untitled dialog announcing a future assistant feature. It stacks a
 * page-colored background and a backdrop view under a scrolling column with the wordmark, a blank
 * spacer and a rounded card holding the text and a continue button. The caller's callback runs
 * whenever the dialog is dismissed, whether by the button or any other dismissal. Window size and
 * background are set only after show, once the window exists.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LinkFutureAnnouncement {
  private LinkFutureAnnouncement() {}

  /**
   * onDismiss must not be null, because the dismiss listener calls it without a check.
   */
  static void show(Activity activity, Runnable onDismiss) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(Design.PAGE);
    // The backdrop is added first, so the scroll content added later draws above it; -1 means
    // match parent on both axes.
    root.addView(new MayakBackdropView(activity, true),
        new FrameLayout.LayoutParams(-1, -1));

    ScrollView scroll = new ScrollView(activity);
    // Fill viewport lets the column stretch to the screen height when its content is shorter.
    scroll.setFillViewport(true);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    content.setPadding(Design.dp(activity, 24), Design.dp(activity, 32),
        Design.dp(activity, 24), Design.dp(activity, 24));

    TextView wordmark = Design.text(activity, "Маяк", 28, true);
    wordmark.setGravity(Gravity.CENTER);
    content.addView(wordmark, new LinearLayout.LayoutParams(-1, Design.dp(activity, 56)));

    // A 1-pixel-wide view 160dp tall that only reserves vertical space between the wordmark and
    // the card.
    View beacon = new View(activity);
    LinearLayout.LayoutParams beaconParams =
        new LinearLayout.LayoutParams(1, Design.dp(activity, 160));
    content.addView(beacon, beaconParams);

    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(Design.dp(activity, 20), Design.dp(activity, 24),
        Design.dp(activity, 20), Design.dp(activity, 20));
    card.setBackground(Design.surface(activity, Design.SURFACE, 24));

    TextView kicker = Design.text(activity, "СКОРО В МАЯКЕ", 12, true);
    kicker.setTextColor(Design.BLUE);
    kicker.setGravity(Gravity.CENTER);
    card.addView(kicker);

    TextView title = Design.text(activity,
        "Больше возможностей.\nВаш контроль — прежде всего.", 24, true);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, Design.dp(activity, 16), 0, Design.dp(activity, 16));
    card.addView(title);

    TextView body = Design.text(activity,
        "Готовим ИИ-помощника для идей, вопросов и повседневных задач.\n\n"
            + "Защищённые чаты останутся защищёнными. До запуска расскажем, как работает ИИ "
            + "и какие данные ему можно передать.\n\n"
            + "Это анонс: функция пока недоступна.", 16, false);
    body.setLineSpacing(Design.dp(activity, 4), 1f);
    card.addView(body);

    Button continueButton = new Button(activity);
    continueButton.setAllCaps(false);
    continueButton.setText("Продолжить");
    // The label color follows Design.light(), white in one theme and a dark green-black in the
    // other, to stay readable on the blue button.
    continueButton.setTextColor(Design.light() ? Color.WHITE : 0xff03130b);
    continueButton.setBackground(Design.surface(activity, Design.BLUE, 24));
    // The button only dismisses; the callback runs through the dismiss listener, not from here.
    continueButton.setOnClickListener(view -> dialog.dismiss());
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, Design.dp(activity, 52));
    buttonParams.topMargin = Design.dp(activity, 24);
    card.addView(continueButton, buttonParams);

    // The card takes the full width (-1) and only the height its children need (-2).
    content.addView(card, new LinearLayout.LayoutParams(-1, -2));
    scroll.addView(content);
    root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    dialog.setContentView(root);
    dialog.setOnDismissListener(ignored -> onDismiss.run());
    dialog.show();
    android.view.Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background and a match-parent layout let the dialog's own root fill
      // the screen edge to edge.
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setLayout(-1, -1);
    }
  }
}
