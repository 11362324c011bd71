/*
 * Launch screen that either passes control to a lock screen, plays a timed intro, or shows a
 * progress screen, then hands off to MainActivity. On the progress path it loads encrypted state
 * and the chat list on one background thread and posts each step back to the main thread, while an
 * update check reports through updateResult. Hand-off waits for both results. The leaving flag
 * makes the hand-off run once, whichever of the timer, buttons or completion reaches it first, and
 * forwards the launching intent plus any prefetched state.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SplashActivity extends Activity {

  /**
   * Minimum time the progress screen stays up, counted from visibleAt; see maybeFinish.
   */
  private static final long MIN_VISIBLE_MS = 900;
  /**
   * Static, so one policy instance serves every instance of this activity.
   */
  private static final LinkIntroPolicy linkIntro = new LinkIntroPolicy();

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private MatrixFieldView matrix;
  private GriffinSplashView splash;
  private long visibleAt;
  private boolean dataDone;
  private boolean updateDone;
  private boolean updateShown;
  private boolean prefetching;
  private boolean leaving;
  private String prefetched = "";
  private UpdateManager.UpdateInfo pending;
  /**
   * End of the intro on the elapsedRealtime clock; 0 means no intro is playing.
   */
  private long matrixDeadline;
  /**
   * Kept as one Runnable so removeCallbacks cancels exactly the intro timer, not the delayed
   * hand-off posted by maybeFinish.
   */
  private final Runnable finishMatrix = this::openMain;

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    PhoneReadiness.beginLaunch();
    configureLiveSystemBars();
    // При включённой блокировке сначала показываем экран блокировки.
    if (!Api.prefs(this).getString("token", "").isEmpty()
        && AppLockManager.needsGate(this)) {
      // The lock screen gets the original intent, and the splash finishes at once.
      AppLockActivity.launchFromSplash(this, getIntent());
      finish();
      return;
    }
    startWatchEarly();
    Intent launch = getIntent();
    // Counts as a first launch only for a plain launcher tap with no data URI,
    // LinkEducation.motion true and no ongoing call.
    boolean firstLaunch = Intent.ACTION_MAIN.equals(launch.getAction())
        && launch.hasCategory(Intent.CATEGORY_LAUNCHER)
        && launch.getData() == null && LinkEducation.motion(this)
        && OngoingCall.state() == null;
    // A deadline saved before recreation is passed in, so the intro keeps its end point instead of
    // restarting.
    matrixDeadline = linkIntro.deadline(firstLaunch,
        b == null ? 0 : b.getLong("link_matrix_deadline", 0L),
        SystemClock.elapsedRealtime());
    // The intro path returns early, so no prefetch or update check runs; onResume starts its
    // timer.
    if (matrixDeadline > 0) {
      showLinkIntro();
      return;
    }
    if (Api.prefs(this).getString("token", "").isEmpty()) { openMain(); return; }
    // Tapping the splash retries the prefetch, but only when a failure has left it idle.
    splash = new GriffinSplashView(this); splash.setOnClickListener(this::onPrefetchClick);
    setContentView(splash); visibleAt = SystemClock.elapsedRealtime();
    prefetchTeam(); UpdateManager.checkStartup(this, this::updateResult);
  }

  private void onPrefetchClick(View view) {
    if (!dataDone && !prefetching) prefetchTeam();
  }

  private void showLinkIntro() {
    getWindow().setStatusBarColor(0xFF000000);
    getWindow().setNavigationBarColor(0xFF000000);
    getWindow().getDecorView().setSystemUiVisibility(0);
    FrameLayout root = new FrameLayout(this);
    matrix = new MatrixFieldView(this);
    root.addView(matrix, new FrameLayout.LayoutParams(-1, -1));
    TextView brand = new TextView(this);
    brand.setText("МАЯК"); brand.setTextColor(0xFFE1FFEA);
    brand.setTextSize(38); brand.setGravity(Gravity.CENTER);
    brand.setTypeface(null, Typeface.BOLD);
    brand.setShadowLayer(18f, 0f, 0f, 0xFF10B866);
    root.addView(brand, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.VERTICAL);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(Design.dp(this, 24f), Design.dp(this, 16f), Design.dp(this, 24f), Design.dp(this, 24f));
    TextView name = new TextView(this); name.setText("Маяк Связь");
    name.setTextColor(0xFFC5FFDC); name.setTextSize(25); name.setGravity(Gravity.CENTER);
    actions.addView(name);
    TextView sub = new TextView(this); sub.setText("Открываем приложение…");
    sub.setTextColor(0xFFA5DFB9); sub.setTextSize(14); sub.setGravity(Gravity.CENTER);
    actions.addView(sub);
    TextView future = new TextView(this);
    future.setText("Заглянуть в будущее Маяка →"); future.setTextSize(15);
    future.setTextColor(0xFFA4FFC7); future.setGravity(Gravity.CENTER);
    future.setMinHeight(Design.dp(this, 48f)); future.setFocusable(true);
    // Cancels the intro timer so the announcement can stay open; its callback does the hand-off.
    future.setOnClickListener(v -> { main.removeCallbacks(finishMatrix); LinkFutureAnnouncement.show(this, this::openMain); });
    actions.addView(future);
    TextView skip = new TextView(this); skip.setText("Пропустить");
    skip.setTextSize(14); skip.setTextColor(0xFFFFFFFF); skip.setGravity(Gravity.CENTER);
    skip.setMinHeight(Design.dp(this, 48f)); skip.setFocusable(true); skip.setOnClickListener(v -> openMain());
    actions.addView(skip);
    root.addView(actions, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    setContentView(root);
  }

  // Прозрачные системные панели, содержимое рисуется под ними.
  private void configureLiveSystemBars() {
    Window w = getWindow();
    w.setStatusBarColor(0x00000000);
    w.setNavigationBarColor(0x00000000);
    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  private void startWatchEarly() {
    // Starts WatchService only when background delivery is required; a failed start is ignored so
    // launch continues.
    if (!BackgroundDelivery.required(this)) return;
    try { startForegroundService(new Intent(this, WatchService.class)); }
    catch (Exception ignored) {}
  }

  private void prefetchTeam() {
    // Blocks a second concurrent load and any load after hand-off.
    if (prefetching || leaving) return;
    prefetching = true;
    // Runs on the single io thread; every UI change is posted back through the main handler.
    io.execute(() -> {
      try {
        main.post(() -> stage(0.28f, "Инициализируем E2EE…"));
        SecureTransport.ensureReady(this);
        main.post(() -> stage(0.52f, "Загружаем оперативные данные…"));
        JSONObject opened = SecureTransport.decryptState(this,
            Api.call(this, "GET", "/state", null));
        main.post(() -> stage(0.72f, "Подготавливаем диалоги…"));
        JSONObject chats = Api.call(this, "GET", "/chats", null);
        StartupData.put(this, opened, chats);
        // Kept as a string so openMain can pass it through the intent.
        prefetched = opened.toString();
        main.post(() -> { prefetching = false; dataDone = true;
          stage(0.88f, "Данные готовы"); maybeFinish(); });
      } catch (Exception e) {
        // Resetting the flags lets a tap on the splash start a new attempt; progress falls back to
        // the 0.52 step.
        main.post(() -> { prefetching = false; dataDone = false;
          stage(0.52f, "Не удалось подключиться · нажмите для повтора"); });
      }
    });
  }

  private void stage(float progress, String status) {
    // Ignored on the intro path, where no splash exists, and after hand-off.
    if (leaving || splash == null) return; splash.setStatus(status);
    splash.setTargetProgress(progress);
  }

  private void updateResult(UpdateManager.UpdateInfo u, Exception e) {
    if (leaving || isFinishing() || isDestroyed()) return;
    // Any completion, including one with an error, marks the update step done and clears pending.
    updateDone = true; pending = null; maybeFinish();
  }

  private void maybeFinish() {
    if (leaving || !dataDone || !updateDone || pending != null) return;
    stage(1f, "Данные готовы · запускаем Маяк");
    // Pads the remaining time up to MIN_VISIBLE_MS, never less than 120 ms: after 300 ms visible
    // the delay is 600 ms, and after 1500 ms it is 120 ms.
    long left = Math.max(120L, MIN_VISIBLE_MS - (SystemClock.elapsedRealtime() - visibleAt));
    main.postDelayed(this::openMain, left);
  }

  private void openMain() {
    // Reached from the intro timer, the skip and announcement buttons and maybeFinish; only the
    // first call acts.
    if (leaving) return;
    leaving = true;
    main.removeCallbacks(finishMatrix);
    if (matrix != null) matrix.running(false);
    Intent src = getIntent();
    Intent i = new Intent(this, MainActivity.class);
    // A launcher MAIN action is dropped, and any other action is forwarded together with data and
    // extras.
    if (src.getAction() != null && !Intent.ACTION_MAIN.equals(src.getAction())) {
      i.setAction(src.getAction());
    }
    if (src.getData() != null) i.setData(src.getData());
    if (src.getExtras() != null) i.putExtras(src.getExtras());
    if (!prefetched.isEmpty()) i.putExtra("prefetched_state", prefetched);
    // If MainActivity is already in the task, activities above it are cleared and the existing
    // instance gets the intent.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(i); overridePendingTransition(0, 0); finish();
  }

  @Override protected void onResume() {
    super.onResume();
    if (matrix != null && !leaving) {
      matrix.running(true);
      // The delay is recomputed from the fixed deadline on each resume and floored at 1 ms, so a
      // deadline that passed while paused hands off almost at once.
      main.postDelayed(finishMatrix, Math.max(1, matrixDeadline - SystemClock.elapsedRealtime()));
    }
  }

  @Override protected void onPause() {
    // Keeps the hand-off from firing while the activity is in the background; onResume schedules
    // it again.
    main.removeCallbacks(finishMatrix);
    if (matrix != null) matrix.running(false);
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle b) {
    // Saved only on the intro path, so a recreated activity keeps the same deadline.
    if (matrixDeadline > 0) b.putLong("link_matrix_deadline", matrixDeadline);
    super.onSaveInstanceState(b);
  }

  @Override public void onBackPressed() {
    if (pending != null) {
      // Обязательное обновление нельзя пропустить.
      if (pending.required) return;
      // Необязательное обновление откладывается, запуск продолжается.
      pending = null; updateShown = false; maybeFinish(); return;
    }
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    // Drops every pending post, including a delayed hand-off, and interrupts the prefetch thread.
    main.removeCallbacksAndMessages(null);
    io.shutdownNow();
    super.onDestroy();
  }
}
