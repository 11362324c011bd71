/*
 * Lets the user pick three percentages, for interface text, message text and the height of
 * tappable elements, and shows their effect on a sample screen before saving. onCreate restores
 * the values, adds one slider per value, builds the preview and then calls renderPreview once.
 * Each slider writes its step into the matching field and calls renderPreview, which reads the
 * three fields and resizes the preview views kept in fields. The save button passes the values to
 * UiScale.save and finishes; the reset button saves 100 for all three and recreates the activity.
 */
package ru.selvilor.app;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public final class ReadabilityActivity extends MayakActivity {
  /**
   * Chosen percentages, taken from saved instance state or UiScale; they change only in memory
   * until one of the two buttons writes them through UiScale.save.
   */
  private int ui;
  private int message;
  private int elements;
  /**
   * Readout labels assigned by slider according to its kind; renderPreview writes the current
   * percentage into each.
   */
  private TextView uiLabel;
  private TextView messageLabel;
  private TextView elementLabel;
  /**
   * Preview views created by buildPreview; renderPreview rescales them from base sp sizes that
   * must stay equal to the sizes used when they were created.
   */
  private TextView sampleHeading;
  private TextView sampleMenu;
  private TextView sampleSub;
  private TextView sampleIncoming;
  private TextView sampleOutgoing;
  private TextView sampleCompose;
  private TextView sampleAction;
  private TextView[] navLabels;
  private LinearLayout previewMenu;
  /**
   * Views whose minimum height follows the elements percentage; buildPreview appends to this list,
   * so it must run only once per instance.
   */
  private final ArrayList<View> tappables = new ArrayList<>();

  private int dp(float value) {
    return Design.dp(this, value);
  }

  private TextView text(String value, int sp, boolean bold) {
    TextView label = Design.text(this, value, sp, bold);
    label.setPadding(dp(3), dp(7), dp(3), dp(7));
    return label;
  }

  private void bar(LinearLayout root, String value) {
    TextView label = text(value, 18, true);
    label.setTextColor(Design.BLUE);
    root.addView(label);
  }

  private Button button(String value, Runnable action) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextColor(Design.INK);
    button.setBackground(Design.surface(this, Design.SURFACE_2, 16));
    button.setPadding(dp(16), dp(12), dp(16), dp(12));
    button.setMinHeight(dp(52));
    button.setOnClickListener(ignored -> action.run());
    return button;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * Returns the index of value in values, or 0 when absent, so a stored percentage outside the
   * step list puts the slider on the first step while the field keeps the unmatched value until
   * the slider moves.
   */
  private int selected(int[] values, int value) {
    for (int index = 0; index < values.length; index++) {
      if (values[index] == value) return index;
    }
    return 0;
  }

  /**
   * kind 0 binds the slider to ui, 1 to message, and any other value to elements.
   */
  private void slider(LinearLayout parent, int kind, int[] values, String name) {
    LinearLayout box = column();
    box.setPadding(dp(12), dp(8), dp(12), dp(10));
    box.setBackground(Design.surface(this, Design.SURFACE, 16));
    box.addView(text(name, 16, true));
    TextView readout = text("", 14, false);
    readout.setTextColor(Design.BLUE);
    box.addView(readout);
    if (kind == 0) uiLabel = readout;
    else if (kind == 1) messageLabel = readout;
    else elementLabel = readout;

    SeekBar seek = new SeekBar(this);
    // Progress runs from 0 to values.length - 1 and is used directly as an index, so for steps
    // {100, 115, 130} progress 2 selects 130.
    seek.setMax(values.length - 1);
    // The position is set before the listener is attached, so building a slider never triggers
    // renderPreview.
    seek.setProgress(selected(values, kind == 0 ? ui : kind == 1 ? message : elements));
    seek.setContentDescription(name);
    box.addView(seek, new LinearLayout.LayoutParams(-1, dp(52)));
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar control, int progress, boolean dragging) {
        if (kind == 0) ui = values[progress];
        else if (kind == 1) message = values[progress];
        else elements = values[progress];
        renderPreview();
      }
      @Override public void onStartTrackingTouch(SeekBar control) {}
      @Override public void onStopTrackingTouch(SeekBar control) {}
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.bottomMargin = dp(12);
    parent.addView(box, params);
  }

  private void sampleSize(TextView target, int sp, float scale) {
    if (target == null) return;
    target.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
    target.setIncludeFontPadding(true);
  }

  private void renderPreview() {
    // Returns until both a readout and the preview exist; onCreate builds the sliders, then the
    // preview, and calls this at its end.
    if (uiLabel == null || sampleHeading == null) return;
    // 100 gets the first name, any other value up to 130 the second, and anything above 130 the
    // third.
    String uiName = ui == 100 ? "системный" : ui <= 130 ? "крупнее" : "очень крупный";
    uiLabel.setText("Текст интерфейса — " + ui + "%  ·  " + uiName);
    messageLabel.setText("Сообщения — " + message + "%  ·  отдельно от меню");
    elementLabel.setText("Кнопки и значки — " + elements + "%");

    // Both factors are relative to the interface scale already applied to the preview texts.
    float interfaceFactor = (float) ui / UiScale.ui(this);
    // Message text is divided by the interface scale as well, not by the message scale: message
    // 100 with an interface scale of 125 gives 0.8.
    float messageFactor = (float) message / UiScale.ui(this);
    // With an interface scale of 125 and the slider at 150, the factor is 1.2 and the heading
    // becomes 18 × 1.2 = 21.6 sp.
    sampleSize(sampleHeading, 18, interfaceFactor);
    sampleSize(sampleMenu, 16, interfaceFactor);
    sampleSize(sampleSub, 13, interfaceFactor);
    sampleSize(sampleIncoming, 15, messageFactor);
    sampleSize(sampleOutgoing, 15, messageFactor);
    sampleSize(sampleCompose, 15, messageFactor);
    sampleSize(sampleAction, 15, interfaceFactor);
    if (navLabels != null) {
      for (TextView label : navLabels) sampleSize(label, 11, interfaceFactor);
    }

    // Elements 150 gives dp(78) and elements 100 gives dp(52), the same 52 dp minimum that button
    // uses.
    int minimumHeight = dp(elements * 52 / 100f);
    if (previewMenu != null) previewMenu.setMinimumHeight(minimumHeight);
    for (View view : tappables) {
      view.setMinimumHeight(minimumHeight);
      view.requestLayout();
    }
  }

  /**
   * Builds a sample screen and keeps its text views in fields for renderPreview; the call button,
   * each nav label and the menu block go into tappables.
   */
  private void buildPreview(LinearLayout root) {
    bar(root, "Так будет выглядеть приложение");
    LinearLayout preview = column();
    preview.setPadding(dp(13), dp(10), dp(13), dp(10));
    preview.setBackground(Design.surface(this, Design.SURFACE, 18));

    sampleHeading = text("Чаты и настройки", 18, true);
    preview.addView(sampleHeading);

    previewMenu = column();
    previewMenu.setPadding(dp(12), dp(10), dp(12), dp(10));
    previewMenu.setBackground(Design.surface(this, Design.SURFACE_2, 14));
    sampleMenu = text("Уведомления и звонки", 16, true);
    sampleSub = text("Мелодия, экран звонка и работа в фоне", 13, false);
    sampleSub.setTextColor(Design.MUTED);
    previewMenu.addView(sampleMenu);
    previewMenu.addView(sampleSub);
    preview.addView(previewMenu);

    TextView dialogTitle = text("Пример настоящей переписки", 14, true);
    dialogTitle.setTextColor(Design.BLUE);
    preview.addView(dialogTitle);
    sampleIncoming = text("Привет! Можешь прочитать это сообщение?", 15, false);
    sampleIncoming.setPadding(dp(12), dp(12), dp(12), dp(12));
    sampleIncoming.setBackground(Design.surface(this, Design.SURFACE_2, 16));
    LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(-1, -2);
    left.rightMargin = dp(26);
    left.topMargin = dp(8);
    preview.addView(sampleIncoming, left);

    sampleOutgoing = text("Да, теперь текст хорошо виден даже без очков.", 15, false);
    sampleOutgoing.setPadding(dp(12), dp(12), dp(12), dp(12));
    sampleOutgoing.setBackground(Design.surface(this, Design.OUTGOING, 16));
    LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(-1, -2);
    right.leftMargin = dp(26);
    right.topMargin = dp(7);
    preview.addView(sampleOutgoing, right);

    sampleCompose = text("Написать сообщение…", 15, false);
    sampleCompose.setTextColor(Design.MUTED);
    sampleCompose.setPadding(dp(12), dp(12), dp(12), dp(12));
    sampleCompose.setBackground(Design.surface(this, Design.SURFACE_2, 18));
    LinearLayout.LayoutParams compose = new LinearLayout.LayoutParams(-1, -2);
    compose.topMargin = dp(10);
    preview.addView(sampleCompose, compose);

    sampleAction = text("Позвонить собеседнику", 15, true);
    sampleAction.setGravity(Gravity.CENTER);
    sampleAction.setPadding(dp(8), dp(12), dp(8), dp(12));
    sampleAction.setBackground(Design.surface(this, Design.SELECTED, 15));
    LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(-1, -2);
    action.topMargin = dp(10);
    preview.addView(sampleAction, action);
    tappables.add(sampleAction);

    LinearLayout nav = new LinearLayout(this);
    nav.setOrientation(LinearLayout.HORIZONTAL);
    nav.setGravity(Gravity.CENTER);
    String[] names = {"Чаты", "Контакты", "Карта", "Меню"};
    navLabels = new TextView[names.length];
    for (int index = 0; index < names.length; index++) {
      TextView nameLabel = text(names[index], 11, true);
      nameLabel.setGravity(Gravity.CENTER);
      // Labels share the row equally through weight 1 and zero width, and wrap to at most three
      // lines with no ellipsis, so enlarged text breaks onto new lines rather than being cut.
      nameLabel.setMaxLines(3);
      nameLabel.setEllipsize(null);
      nameLabel.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
      nav.addView(nameLabel, new LinearLayout.LayoutParams(0, -2, 1));
      navLabels[index] = nameLabel;
      tappables.add(nameLabel);
    }
    LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(-1, -2);
    navParams.topMargin = dp(12);
    preview.addView(nav, navParams);
    tappables.add(previewMenu);
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
    previewParams.bottomMargin = dp(12);
    root.addView(preview, previewParams);
  }

  /**
   * These keys are the ones onCreate reads back, so slider positions survive recreation such as
   * rotation.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putInt("ui", ui);
    state.putInt("message", message);
    state.putInt("elements", elements);
  }

  @Override public void onCreate(Bundle state) {
    Design.prepare(this);
    super.onCreate(state);
    Design.window(this);
    // Saved instance state takes precedence over the stored UiScale values; a missing key falls
    // back to the stored value.
    ui = state == null ? UiScale.ui(this) : state.getInt("ui", UiScale.ui(this));
    message = state == null ? UiScale.message(this) : state.getInt("message", UiScale.message(this));
    elements = state == null ? UiScale.element(this) : state.getInt("elements", UiScale.element(this));

    LinearLayout screen = column();
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout root = column();
    root.setPadding(dp(16), dp(14), dp(16), dp(24));
    scroll.addView(root);
    // Height 0 with weight 1 makes the scroll view take the remaining height of screen.
    screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    root.addView(Design.header(this, "Размер текста и кнопок", "Настройте под своё зрение"));
    root.addView(text("Двигайте ползунки: пример ниже изменяется сразу. Системный размер шрифта Android сохраняется.", 14, false));
    slider(root, 0, UiScale.UI, "Меню, подписи и интерфейс");
    slider(root, 1, UiScale.MESSAGE, "Текст сообщений и набираемый текст");
    slider(root, 2, UiScale.ELEMENT, "Высота кнопок и размер элементов");
    buildPreview(root);

    // Saving persists all three values and closes with RESULT_OK; nothing reaches UiScale while
    // the sliders move.
    Button save = button("Сохранить и применить", () -> {
      UiScale.save(this, ui, message, elements);
      setResult(RESULT_OK);
      finish();
    });
    save.setTextColor(Color.WHITE);
    save.setBackground(Design.surface(this, 0xFF137B47, 16));
    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, -2);
    saveParams.bottomMargin = dp(8);
    root.addView(save, saveParams);
    root.addView(button("Вернуть обычный размер", () -> {
      UiScale.save(this, 100, 100, 100);
      // The fields are set before recreate so the state saved for the new instance carries 100,
      // not the current slider positions that onCreate would otherwise restore.
      ui = message = elements = 100;
      recreate();
    }));
    root.addView(text("Настройку всегда можно изменить через Меню → Размер текста и кнопок. Ничего не меняется в переписках и на сервере.", 13, false));

    setContentView(Design.brandFrame(this, screen));
    // Applies the starting sizes once, since the initial setProgress calls ran before any listener
    // existed.
    renderPreview();
  }
}
