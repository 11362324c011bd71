/*
 * Shows this phone's readiness checks in one of two modes, chosen by the "setup_wizard" intent
 * extra: a wizard that steps through a fixed list of check ids, or a full list that shows unready
 * required checks first, with optional and passed checks behind toggles. Each render clears the
 * scroll body and rebuilds it from a fresh inspection, and it runs on resume, after a permission
 * result and after most button actions. The push probe sends a request on a worker thread, then
 * checks at 4 and 12 seconds, on the main thread, whether a stored verification time is at or
 * after the probe start. The wizard step is kept in preferences per realm and user, except in
 * only-missing mode.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Phone readiness checks: a step-by-step setup wizard or the full list of results. */
public final class PhoneSetupActivity extends MayakActivity {
  /**
   * Sets the wizard step order; the length is the M in the "N of M" header, and an id with no
   * matching check is skipped.
   */
  private static final String[] WIZARD_IDS = {
          "notifications", "calls", "fullscreen", "messages",
          "microphone", "delivery", "battery", "vendor" };
  /**
   * Container that every render empties and refills.
   */
  private LinearLayout body;
  /**
   * While true, a second probe is refused and the probe button is disabled.
   */
  private boolean probing;
  /**
   * probeResult is the text shown under the probe button, and nothing is shown while it is empty;
   * probeScope is the account snapshot taken when the probe starts.
   */
  private String probeResult = "", probeScope = "";
  /**
   * Bound to the main looper so delayed probe and refresh callbacks touch views on the UI thread;
   * onDestroy clears it.
   */
  private final Handler checks = new Handler(Looper.getMainLooper());
  /**
   * onlyMissing can only be true in wizard mode.
   */
  private boolean setupWizard, onlyMissing;
  /**
   * Toggles for the collapsible list sections; they are not saved with the instance state.
   */
  private boolean showOptional, showPassed;
  /**
   * Ranges from 0 to WIZARD_IDS.length, where the length means the finished screen.
   */
  private int wizardIndex;

  @Override public void onCreate(Bundle saved) {
    Design.prepare(this);
    super.onCreate(saved);
    LinkPhoneReadiness.shown(this);
    setupWizard = getIntent().getBooleanExtra("setup_wizard", false);
    onlyMissing = setupWizard && getIntent().getBooleanExtra("only_missing", false);
    // Saved instance state takes priority, which covers rotation. A fresh start resumes the stored
    // step, but only-missing mode always starts at 0 because it never writes that step.
    if (setupWizard)
      wizardIndex = saved == null
              ? (onlyMissing ? 0 : Api.prefs(this).getInt(wizardKey(), 0))
              : saved.getInt("wizard_step", 0);
    Design.window(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    int p = Design.dp(this, 18);
    body.setPadding(p, p, p, p);
    scroll.addView(body);
    // Height 0 with weight 1 lets the scroll view take all the space left above the navigation
    // bar.
    root.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    if (!setupWizard) root.addView(LinkNavigation.create(this, "profile"));
    setContentView(Design.brandFrame(this, root));
  }
  /**
   * Starts list mode, since no "setup_wizard" extra is set.
   */
  public static void open(Activity a) {
    a.startActivity(new Intent(a, PhoneSetupActivity.class));
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Keeps the step across recreation, including in only-missing mode, where preferences are not
    // written.
    out.putInt("wizard_step", wizardIndex);
  }

  @Override public void onResume() {
    super.onResume();
    LinkPhoneReadiness.returned(this);
    // Re-inspects checks when the user comes back, for example from a system settings screen.
    render();
  }

  /**
   * Guards delayed and dialog callbacks from rebuilding views in an activity that is finishing or
   * destroyed.
   */
  void refresh() {
    if (!isFinishing() && !isDestroyed()) render();
  }

  private void row(String name, String help, boolean ok, boolean required,
                   Runnable fix) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    int p = Design.dp(this, 14);
    row.setPadding(p, p, p, p);
    row.setBackground(Design.surface(this, Design.SURFACE, 18));
    TextView title = Design.text(this, (ok ? "Готово · "
            : (required ? "Требует внимания · " : "Рекомендуется · ")) + name,
            17, true);
    title.setTextColor(ok ? Design.BLUE : 0xffffcf72);
    row.addView(title);
    row.addView(Design.text(this, help, 14, false));
    if (!ok && fix != null) {
      Button b = new Button(this);
      b.setText("Настроить · " + name);
      b.setAllCaps(false);
      b.setOnClickListener(v -> fix.run());
      row.addView(b);
    }
    LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    p0.setMargins(0, Design.dp(this, 10), 0, 0);
    body.addView(row, p0);
  }

  private void render() {
    if (setupWizard) { renderWizard(); return; }
    renderLink();
  }

  private void renderLink() {
    PhoneReadiness.remember(this);
    body.removeAllViews();
    List<PhoneReadiness.Check> checks = PhoneReadiness.inspect(this);
    int missing = 0, done = 0;
    // A ready check counts as done whether or not it is required, and an unready optional check
    // counts as neither. For example, 3 ready, 1 required unready and 2 optional unready give
    // done=3 and missing=1.
    for (PhoneReadiness.Check c : checks) if (c.ready) done++; else if (c.required) missing++;
    body.addView(Design.header(this, "Проверка звонков и уведомлений",
            missing == 0 ? "Основные настройки телефона готовы"
                    : "Нужно проверить · " + missing));
    // Picks the first of these that holds: a recent push was confirmed, then the fallback service
    // is running, then neither.
    String path = BackgroundDelivery.pushReady(this) ? "Google/Huawei push получен этим телефоном недавно"
            : (WatchService.running() ? "Резервная фоновая служба работает"
            : "Фоновая доставка пока НЕ подтверждена");
    body.addView(Design.text(this, "Приём уведомлений: " + path
            + "\nРеальный звонок при заблокированном экране нужно проверить отдельно.",
            16, false));
    body.addView(Design.text(this,
            "Доступ «поверх других приложений» для звонков не требуется. В фоне используем системное уведомление, а полноэкранный показ проверяем отдельно. Эти проверки относятся только к этому телефону и не заменяют настоящий звонок.",
            14, false));
    for (PhoneReadiness.Check c : checks) if (c.required && !c.ready) linkRow(c);
    ArrayList<PhoneReadiness.Check> optional = new ArrayList<>();
    for (PhoneReadiness.Check c : checks)
      if (!c.required && !c.ready) optional.add(c);
    // The toggle appears only when some optional check is unready; showOptional keeps its value
    // even when the list is empty.
    if (!optional.isEmpty()) body.addView(action(
            "Дополнительные настройки · " + optional.size(),
            () -> { showOptional = !showOptional; render(); }));
    if (showOptional) for (PhoneReadiness.Check c : optional) linkRow(c);
    if (done > 0)
      body.addView(action("Пройденные проверки · " + done, () -> {
        showPassed = !showPassed; render();
      }));
    if (showPassed) for (PhoneReadiness.Check c : checks) if (c.ready) linkRow(c);
    body.addView(action("Обновить проверки и соединение", () -> {
      CallCoordinator.get(this).requestSync();
      // Waits 1.2 seconds after asking for a sync before refreshing, so results have time to
      // change; refresh drops the call if the activity is gone.
      this.checks.postDelayed(this::refresh, 1200);
    }));
    Button probe = action(probing ? "Проверяем получение push…"
            : "Проверить доставку push", this::probe);
    probe.setEnabled(!probing);
    body.addView(probe);
    if (!probeResult.isEmpty())
      body.addView(Design.text(this, probeResult, 14, false));
    body.addView(Design.text(this,
            "После системной принудительной остановки приложение нужно открыть вручную. После выгрузки процесса системой доставка зависит от push или разрешённого перезапуска резервной службы. На заблокированном экране, поверх другого приложения и после простоя нужен отдельный контрольный звонок.",
            13, false));
    body.addView(action("Продолжить", () -> {
      LinkPhoneReadiness.defer(this);
      finish();
    }));
  }

  /**
   * Builds one card for a check. An UNAVAILABLE check gets a recheck button and a link to the app
   * card; any other unready check gets a fix button and, for most ids, an option to mark the
   * switch as missing.
   */
  private void linkRow(PhoneReadiness.Check c) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    int p = Design.dp(this, 14);
    row.setPadding(p, p, p, p);
    row.setBackground(Design.surface(this, Design.SURFACE, 18));
    TextView title = Design.text(this,
            (c.ready ? "Разрешено / подтверждено"
                    : c.state == PhoneReadinessPolicy.State.UNAVAILABLE
                    ? "Системный доступ недоступен"
                    : c.state == PhoneReadinessPolicy.State.UNKNOWN
                    ? "Нужна ручная проверка" : "Не настроено")
                    + " · " + c.title, 16, true);
    title.setTextColor(c.ready ? Design.BLUE : Design.INK);
    row.addView(title);
    row.addView(Design.text(this, c.detail, 14, false));
    if (!c.ready) {
      if (c.state == PhoneReadinessPolicy.State.UNAVAILABLE) {
        row.addView(action("Проверить доступность снова", () -> {
          LinkPhoneReadiness.reset(this, c.id);
          refresh();
        }));
        row.addView(action("Открыть карточку приложения",
                () -> LinkPhoneReadiness.appSettings(this)));
      } else {
        row.addView(action(c.state == PhoneReadinessPolicy.State.UNKNOWN
                ? "Как проверить / настройки" : "Настроить", () -> fixCheck(c)));
        // These three ids get no "switch is missing" option, because they are not a single system
        // toggle.
        if (!"delivery".equals(c.id) && !"vendor".equals(c.id)
                && !"call_error".equals(c.id)) {
          row.addView(action("На экране нет нужного переключателя", () ->
                  new AlertDialog.Builder(this)
                  .setTitle("Переключатель недоступен?")
                  .setMessage("Сохраним вашу отметку и не будем постоянно отправлять на этот экран. Причину запрета Android достоверно определить нельзя. Важная проблема останется видна; вернуться к проверке можно в любой момент.")
                  .setNegativeButton("Отмена", null)
                  .setPositiveButton("Отметить", (d, w) -> {
                    // Records the user's mark for this id and then redraws, so the card picks up
                    // its new state.
                    LinkPhoneReadiness.reportUnavailable(this, c.id);
                    refresh();
                  }).show()));
        }
      }
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, Design.dp(this, 10), 0, 0);
    body.addView(row, lp);
  }

  /**
   * Redraws after a runtime permission dialog so a new grant shows at once.
   */
  @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
    super.onRequestPermissionsResult(c, p, r);
    LinkPhoneReadiness.returned(this);
    render();
  }

  private void fixCheck(PhoneReadiness.Check c) {
    PhoneReadiness.fix(this, c.id);
  }

  /**
   * Joins the server base, user id and token with newlines; any change between probe start and
   * finish means the account has changed.
   */
  private String probeScope() {
    return Api.base(this) + "\n" + Api.prefs(this).getString("user_id", "")
            + "\n" + Api.prefs(this).getString("token", "");
  }

  /**
   * Starts a push delivery check; a call made while a probe is running is ignored.
   */
  private void probe() {
    if (probing) return;
    probing = true; probeScope = probeScope();
    probeResult = "Ждём подтверждение получения на этом телефоне…";
    render();
    // Taken before the request, so a confirmation stored afterwards compares greater than or equal
    // to it.
    long probeClientMs = System.currentTimeMillis();
    new Thread(() -> {
      try {
        // Checks the account again on the worker thread before syncing and sending. Failures are
        // swallowed, and the result comes only from the timed checks.
        if (probeScope.equals(probeScope())) {
          PushBootstrap.forceSync(this);
          Api.call(this, "POST", "/devices/push/probe",
                  Api.obj("device_id", PushBootstrap.deviceId(this), "provider",
                          Api.prefs(this).getString("push_provider", "")));
        }
      } catch (Exception ignored) {}
    }, "Mayak-DeliveryCheck").start();
    // The 4-second check ends the probe only if push is verified; the 12-second terminal check
    // always ends it. After an early success the later check still runs and gives the same result
    // again.
    checks.postDelayed(() -> finishProbe(probeClientMs, false), 4000);
    checks.postDelayed(() -> finishProbe(probeClientMs, true), 12000);
  }

  private void finishProbe(long started, boolean terminal) {
    if (isFinishing() || isDestroyed()) return;
    // A switched account ends the probe, since a confirmation would belong to a different account.
    if (!probeScope.equals(probeScope())) {
      probing = false;
      probeResult = "Аккаунт изменился. Повторите проверку в текущем профиле.";
      render(); return;
    }
    // Needs both a verification time no earlier than the probe start and a current ready state, so
    // an older confirmation does not count.
    boolean verified = Api.prefs(this).getLong("push_verified_at", 0) >= started
            && BackgroundDelivery.pushReady(this);
    if (verified) {
      probing = false;
      probeResult = "Push получен этим телефоном после запуска проверки. Показ и звук входящего звонка проверяются отдельным звонком.";
    } else if (terminal) {
      probing = false;
      probeResult = "Подтверждение пока не получено. Проверьте сеть, выбранного провайдера push и настройки фона. Можно использовать резервную службу; Google-сервисы для неё не нужны.";
    }
    render();
  }
  private Button action(String text, Runnable run) {
    Button b = new Button(this);
    // The 48dp minimum height keeps each button a usable touch target.
    b.setText(text); b.setAllCaps(false); b.setMinHeight(Design.dp(this, 48));
    b.setOnClickListener(v -> run.run()); return b;
  }

  /**
   * Draws the current step, or the finished screen once the index passes the last id.
   */
  private void renderWizard() {
    body.removeAllViews();
    java.util.List<PhoneReadiness.Check> checks = LinkPhoneReadiness.inspect(this);
    String[] ids = WIZARD_IDS;
    // Skip steps that have no check, or (in only-missing mode) that need no attention.
    while (wizardIndex < ids.length) {
      PhoneReadiness.Check c = null;
      for (PhoneReadiness.Check item : checks)
        if (ids[wizardIndex].equals(item.id)) { c = item; break; }
      // A step with no check moves forward and is stored, so it is not revisited.
      if (c == null) { wizardIndex++; persistWizard(); continue; }
      // Stops at any existing step in normal mode. In only-missing mode it stops only at a
      // required unready one: with "notifications" ready and "calls" required but not ready, the
      // index goes from 0 to 1 and stops.
      if (!onlyMissing || (c.required && !c.ready)) break;
      wizardIndex++; persistWizard();
    }
    if (wizardIndex >= ids.length) {
      int missing = 0;
      for (PhoneReadiness.Check c : checks) if (c.required && !c.ready) missing++;
      body.addView(Design.header(this, "Проверка завершена",
              missing == 0 ? "Все обязательные локальные проверки пройдены"
                      : "Есть пункты, которые нужно проверить: " + missing));
      body.addView(Design.text(this,
              "Проверка настроек не доказывает получение звонка. Для контрольного испытания заблокируйте экран, попросите другого участника отправить сообщение и позвонить. Проверяйте также после перезагрузки.",
              15, false));
      body.addView(action("Посмотреть все результаты", () ->
              startActivity(new Intent(this, PhoneSetupActivity.class))));
      body.addView(action("Завершить проверку и открыть Маяк",
              this::finishWizard));
      return;
    }
    PhoneReadiness.Check current = null;
    for (PhoneReadiness.Check c : checks)
      if (ids[wizardIndex].equals(c.id)) { current = c; break; }
    if (current == null) return;
    // A copy that the fix lambda can capture, since current is reassigned and cannot be captured.
    PhoneReadiness.Check shown = current;
    // Numbers the step by its place in the full list, so skipped steps still count; at index 2 the
    // header reads "3 of 8".
    body.addView(Design.header(this,
            "Настройка телефона · " + (wizardIndex + 1) + " из " + ids.length,
            current.title));
    String state = current.ready ? "Android подтвердил настройку"
            : (current.state == PhoneReadinessPolicy.State.UNKNOWN
            ? "Не удалось проверить автоматически"
            : current.state == PhoneReadinessPolicy.State.UNAVAILABLE
            ? "Системная настройка недоступна" : "Нужно разрешить или настроить");
    body.addView(Design.text(this, state, 17, true));
    body.addView(Design.text(this, current.detail, 15, false));
    // The probe button appears only on the delivery step.
    if ("delivery".equals(current.id)) {
      Button probe = action(probing ? "Проверяем получение push…"
              : "Отправить тестовое уведомление", this::probe);
      probe.setEnabled(!probing);
      body.addView(probe);
      if (!probeResult.isEmpty())
        body.addView(Design.text(this, probeResult, 14, false));
    }
    if (!current.ready) {
      String label = current.state == PhoneReadinessPolicy.State.UNKNOWN
              ? "Как проверить и настроить" : "Разрешить / открыть настройки";
      body.addView(action(label, () -> PhoneReadiness.fix(this, shown.id)));
      body.addView(action("Проверить результат", this::refresh));
    }
    // Moves forward even when the check is not ready, and the label says so.
    body.addView(action(current.ready ? "Далее" : "Продолжить без подтверждения",
            this::advanceWizard));
    if (wizardIndex > 0)
      body.addView(action("‹ Предыдущий шаг", () -> {
        // Goes back one step; the skip loop in the next render may move the index forward again.
        wizardIndex--; persistWizard(); render();
      }));
    body.addView(Design.text(this, current.required
                    ? "Важно для работы связи; если пропустили, этот пункт останется в диагностике."
                    : "Необязательная настройка. Её можно выполнить позже.",
            13, false));
  }

  /**
   * Includes realm and user id, so each account keeps its own wizard progress.
   */
  private String wizardKey() {
    return "link_phone_wizard_v1:" + ProfileScope.realm(this)
            + ":" + Api.prefs(this).getString("user_id", "");
  }

  private void persistWizard() {
    // Skipped in only-missing mode, so a partial pass does not overwrite the stored full-wizard
    // step.
    if (!onlyMissing) Api.prefs(this).edit().putInt(wizardKey(), wizardIndex).apply();
  }

  private void advanceWizard() {
    // Clamped to the length, which leads to the finished screen.
    wizardIndex = Math.min(WIZARD_IDS.length, wizardIndex + 1);
    persistWizard();
    render();
  }

  private void finishWizard() {
    LinkPhoneReadiness.defer(this);
    LinkUpdatePermissions.markReviewed(this);
    // Removing the stored step makes the next full wizard start at step 0.
    Api.prefs(this).edit().remove(wizardKey()).apply();
    setResult(RESULT_OK);
    finish();
  }

  @Override protected void onDestroy() {
    // Drops pending probe and refresh callbacks so none of them run after destruction.
    checks.removeCallbacksAndMessages(null); super.onDestroy();
  }
}
