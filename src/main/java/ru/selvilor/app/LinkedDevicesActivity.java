/*
 * Runs the screen that lists this account's end-to-end-encrypted devices and drives the flows for
 * linking, approving, revoking and recovering them. Network and key-store work runs on a single
 * `io` thread. Results come back through `main` and redraw `content` in one of three states:
 * trusted device, unlinked device, or no devices. An unlinked device can show a one-time QR code
 * or file a recovery request. A trusted device opens the camera: frames are decoded with ZXing on
 * `scanWorker`, and a recognised payload goes to approval or browser login. Fields such as
 * `deviceId`, `linked` and `qrSession` are written on the `io` thread and read on the main thread.
 * `refreshing` keeps loads from overlapping, `preview` marks an open scanner, and `poll` re-runs
 * `load` every 3 seconds while a QR session or recovery request is waiting.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements `SurfaceHolder.Callback` so the camera opens only once the preview surface exists,
 * and `PreviewCallback` so each preview frame arrives in `onPreviewFrame`.
 */
public final class LinkedDevicesActivity extends MayakActivity implements SurfaceHolder.Callback,
    Camera.PreviewCallback {
  /**
   * Request code matched in `onRequestPermissionsResult` to tell the camera permission answer
   * apart from any other request.
   */
  private static final int CAMERA_REQUEST = 831;
  /**
   * Every background result touches views only through this main-looper handler; `onDestroy`
   * clears all its pending callbacks.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so network calls and key-store changes run one at a time in the order they
   * were submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Kept separate from `io` so frame decoding never waits behind network calls; `onDestroy`
   * interrupts it with `shutdownNow`.
   */
  private final ExecutorService scanWorker = Executors.newSingleThreadExecutor();
  /**
   * True while one frame is being decoded; frames that arrive meanwhile are dropped rather than
   * queued.
   */
  private final AtomicBoolean decoding = new AtomicBoolean(false);
  /**
   * Set once a valid payload is found so later frames are ignored; `startScan` resets it for the
   * next scan.
   */
  private final AtomicBoolean scanAccepted = new AtomicBoolean(false);
  /**
   * Reschedules itself every 3 seconds. It reloads only when no scanner is open and either this
   * device is showing its QR code or a recovery request id is saved, so it picks up approval
   * without user action.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      // Ends the chain while paused or after destroy; `onResume` and `showQr` post it again.
      if (!isResumed || finishing) return;
      if (preview == null && (!qrSession.isEmpty() || !Api.prefs(LinkedDevicesActivity.this)
          .getString("recovery_request", "").isEmpty())) {
        // `false` leaves the current status text in place instead of showing the loading message
        // on every tick.
        load(false);
      }
      main.postDelayed(this, 3_000);
    }
  };
  /**
   * Guards `load` so at most one runs; both the success and failure posts clear it on the main
   * thread.
   */
  private final AtomicBoolean refreshing = new AtomicBoolean(false);
  /**
   * Guards `accountRecovery` against double taps while its request is in flight.
   */
  private final AtomicBoolean recovering = new AtomicBoolean(false);
  private LinearLayout root;
  private LinearLayout content;
  private TextView status;
  /**
   * Written on the `io` thread by each `load` and compared with `device_id` of listed entries to
   * mark "this device".
   */
  private String deviceId = "";
  /**
   * Non-empty only while this unlinked device is showing its provisioning QR; set in
   * `startProvisioning`, cleared on cancel or once linked.
   */
  private String qrSession = "";
  private boolean linked;
  /**
   * Mirrors `hasPendingProvisioning`; when true, the trusted view shows the cancel and resume
   * buttons.
   */
  private boolean pendingApproval;
  private boolean controllerEnabled;
  private boolean isResumed;
  private boolean finishing;
  /**
   * Millisecond timestamps of the last history receive and send attempts, used to throttle them
   * inside `load`.
   */
  private long lastHistoryCheck;
  private long lastHistorySend;
  /**
   * Non-null from `startScan` until the scan ends; `load` and `render` check it so a refresh never
   * tears down an open scanner or approval dialog.
   */
  private SurfaceView preview;
  private QrCameraPreview scanViewport;
  private Camera camera;
  /**
   * Preview frame size, captured in `surfaceCreated` and needed to interpret the raw YUV buffer.
   */
  private int previewWidth;
  private int previewHeight;
  private int scanCameraId;
  /**
   * The one-time-code dialog, if shown; `load` dismisses it once the device becomes linked.
   */
  private AlertDialog recoveryDialog;
  /**
   * Last recovery status for this device; stays an empty object when linked or when the server's
   * status belongs to another device id.
   */
  private JSONObject recoveryState = new JSONObject();

  /**
   * `Design.prepare` runs before `super.onCreate`; the skeleton is then built and a first load
   * starts with the loading message shown.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    Design.prepare(this);
    super.onCreate(savedInstanceState);
    Design.window(this); build(); load(true);
  }

  /**
   * Builds the permanent frame: the back row and a scrolling `content` column that later screens
   * clear and refill. `status` is reassigned by those screens, so it always points at the visible
   * status line.
   */
  private void build() {
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(14), dp(8), dp(14), dp(14));
    root.setBackgroundColor(Design.PAGE);
    TextView back = text("‹  Связанные устройства", 17, true);
    back.setOnClickListener(v -> finish());
    // `-1` is MATCH_PARENT; the back row keeps a fixed 48dp height.
    root.addView(back, new LinearLayout.LayoutParams(-1, dp(48)));
    ScrollView scroll = new ScrollView(this); content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL); content.setPadding(0, dp(4), 0, dp(24));
    // Zero height with weight 1 makes the scroll view take all height left under the back row.
    scroll.addView(content); root.addView(scroll,
        new LinearLayout.LayoutParams(-1, 0, 1));
    content.addView(Design.header(this, "Устройства",
        "Signal E2EE · каждое со своей identity"));
    TextView hint = text("Новое устройство получает отдельные ключи. Подтверждение подписывается " +
        "Signal identity уже связанного устройства; сервер хранит только открытый набор ключей " +
        "и не добавляет неподтверждённое устройство в рассылку сообщений.", 13, false);
    hint.setTextColor(Design.MUTED);
    content.addView(hint);
    content.addView(button("Защита · основное устройство", this::reviewDeviceSetup));
    status = text("Загружаем список устройств…", 14, false);
    status.setTextColor(Design.MUTED); status.setPadding(0, dp(10), 0, dp(6));
    content.addView(status);
    setContentView(Design.brandFrame(this, root));
  }

  /**
   * Fetches the device list on `io`, works out whether this device is linked, and updates recovery
   * bookkeeping. It then posts one rendering step to the main thread; `interactive` only decides
   * whether the loading message is shown first.
   */
  private void load(boolean interactive) {
    // A second caller while a load is running returns at once; its request is not queued, so the
    // next poll tick or user action has to retry.
    if (finishing || !refreshing.compareAndSet(false, true)) return;
    if (interactive && status != null) status.setText("Загружаем список устройств…");
    io.execute(() -> {
      try {
        deviceId = E2eeStore.open(this).deviceId();
        controllerEnabled = E2eeManager.controllerHandoffEnabled(this);
        JSONObject response = Api.call(this, "GET", "/e2ee/devices", null);
        JSONArray devices = response.optJSONArray("devices");
        // `linked` is true only when this device id appears in the list without a revocation time.
        linked = findDevice(devices, deviceId) != null;
        if ((devices == null || devices.length() == 0) && !linked) {
          // Nothing registered yet: prepare local keys and fetch the list again.
          E2eeManager.ensureReady(this);
          devices = Api.call(this, "GET", "/e2ee/devices", null).optJSONArray("devices");
          linked = findDevice(devices, deviceId) != null;
        }
        SharedPreferences prefs = Api.prefs(this);
        // Read before any change below, so the step at `linked && hadRecoveryRequest` can tell
        // that a saved recovery request has just been fulfilled.
        boolean hadRecoveryRequest = !prefs.getString("recovery_request", "").isEmpty();
        JSONObject recovery = new JSONObject();
        if (!linked) {
          recovery = Api.call(this, "GET", "/e2ee/recovery/status", null);
          // The status is trusted only when it names this device; otherwise it is discarded and
          // the view treats the request as not pending.
          if (deviceId.equals(recovery.optString("device_id"))) {
            if ("expired".equals(recovery.optString("state"))) {
              // An expired request is replaced by a fresh one, and the device id is added so the
              // render step keeps it.
              recovery = E2eeManager.startAccountRecovery(this); recovery.put("device_id", deviceId);
            }
            // A missing `request_id` stores an empty string, which every reader here treats as "no
            // request".
            prefs.edit().putString("recovery_request", recovery.optString("request_id")).apply();
          } else recovery = new JSONObject();
        }
        // A saved request plus a now-linked device means recovery completed. Keys, transport and
        // push are refreshed, then the id is removed so this step runs once.
        if (linked && hadRecoveryRequest) {
          E2eeManager.ensureReady(this); SecureTransport.ensureReady(this);
          PushBootstrap.forceSync(this);
          prefs.edit().remove("recovery_request").apply();
        }
        boolean pending = E2eeManager.hasPendingProvisioning(this);
        // Snapshot locals for the main-thread lambda; `linked` is a field that a later load could
        // overwrite.
        JSONArray finalDevices = devices != null ? devices : new JSONArray();
        JSONObject finalRecovery = recovery;
        boolean finalLinked = linked;
        main.post(() -> {
          // The flag is cleared before the `finishing` check, so it never stays set even when the
          // screen is closing.
          refreshing.set(false); if (finishing) return;
          recoveryState = finalRecovery;
          pendingApproval = pending;
          if (finalLinked) {
            if (recoveryDialog != null) { recoveryDialog.dismiss(); recoveryDialog = null; }
            // Linked means any QR session is over. The list is redrawn only when no scanner is
            // open.
            qrSession = ""; if (preview == null) render(finalDevices, true);
            // Pick up pending history for this device, at most every 10 seconds
            long now = System.currentTimeMillis();
            // Both timestamps start at 0, so the first linked load always tries receive and send.
            // Each status message is posted back to the main thread and dropped once `finishing`
            // is set.
            if (now - lastHistoryCheck > 10_000) {
              lastHistoryCheck = now;
              HistoryAutoTransfer.receivePending(this, msg ->
                  main.post(() -> { if (status != null && !finishing) status.setText(msg); }));
            }
            // Send pending history, at most once a minute
            if (now - lastHistorySend > 60_000) {
              lastHistorySend = now;
              HistoryAutoTransfer.sendPending(this, msg ->
                  main.post(() -> { if (status != null && !finishing) status.setText(msg); }));
            }
          }
          else if (qrSession.isEmpty() && preview == null) render(finalDevices, false);
        });
      } catch (Exception exception) { main.post(() -> {
        refreshing.set(false);
        if (finishing) return;
        // When the local key store cannot be opened, the recovery screen replaces the list instead
        // of showing an error line.
        if (E2eeStore.localKeyFailure(exception)) { showRecovery(); return; }
        // The error text is followed by a note that the check will be repeated; the `poll` loop
        // does this only while a QR or recovery request is waiting.
        if (status != null) status.setText((exception.getMessage() == null
            ? "Не удалось загрузить устройства" : exception.getMessage())
            + "\nЗапрос сохранён. Повторим проверку при доступной сети.");
      }); }
    });
  }

  /**
   * Replaces the screen with the local-key recovery offer. User id, server base and token are read
   * on the main thread before the confirmation dialog so the `io` task gets fixed values.
   */
  private void showRecovery() {
    if (finishing) return;
    String userId = Api.prefs(this).getString("user_id", "");
    String domain = Api.base(this);
    String token = Api.prefs(this).getString("token", "");
    content.removeAllViews();
    content.addView(Design.header(this, "Восстановление связи", "Локальные ключи не открываются"));
    status = text("Можно создать новый профиль на этом телефоне и подтвердить его по QR-коду " +
        "с другого связанного устройства. Прежняя зашифрованная копия останется на телефоне. " +
        "Смена PIN аккаунта не восстанавливает ключи истории.", 14, false);
    content.addView(status);
    content.addView(button("Подготовить восстановление", () -> new AlertDialog.Builder(this)
        .setTitle("Создать новый профиль связи?")
        .setMessage("Новый профиль потребуется подтвердить с другого доверенного устройства. " +
            "Старая история автоматически не расшифруется; для её переноса нужно работающее " +
            "устройство. Если другого устройства нет, обратитесь к администратору для " +
            "восстановления доступа к новым сообщениям.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Продолжить", (dialog, choice) -> io.execute(() -> {
          try {
            // Passes an empty old device id, whereas `confirmReplacementForRecovery` passes the
            // revoked device's id.
            E2eeManager.prepareLocalRecovery(this, userId, domain, token, "");
            // Reloads; if a usable profile now exists, `load` redraws the normal device states.
            main.post(() -> load(true));
          } catch (Exception exception) {
            main.post(() -> status.setText(exception.getMessage()));
          }
        })).show()));
  }

  /**
   * Asks for confirmation, cancels the saved provisioning on `io`, then reloads so the cancel and
   * resume buttons disappear.
   */
  private void cancelSavedApproval() {
    new AlertDialog.Builder(this)
        .setTitle("Отменить заявку?")
        .setMessage("Можно отменить только неподтверждённую заявку. Уже добавленное устройство " +
            "это действие не удаляет.")
        .setNegativeButton("Назад", null)
        .setPositiveButton("Отменить заявку", (dialog, choice) -> io.execute(() -> {
          try { E2eeManager.cancelSavedProvisioning(this); main.post(() -> load(true)); }
          catch (Exception exception) { main.post(() -> { if (status != null)
              status.setText(exception.getMessage()); }); }
        })).show();
  }

  /**
   * Returns the first entry whose `device_id` equals `id` and whose `revoked_at` is absent or JSON
   * null; returns null for a null array, a missing id or only revoked matches.
   */
  private JSONObject findDevice(JSONArray devices, String id) {
    for (int index = 0; devices != null && index < devices.length(); index++) {
      JSONObject value = devices.optJSONObject(index);
      // Skips a revoked match. The `"null"` check covers the text `optString` can give for a JSON
      // null, which the next condition accepts.
      if (value != null && id.equals(value.optString("device_id")) && !value.optString("revoked_at")
          .isEmpty() && !"null".equals(value.optString("revoked_at"))) continue;
      if (value != null && id.equals(value.optString("device_id")) && value.isNull("revoked_at"))
        return value;
    }
    return null;
  }

  /**
   * Redraws `content` for either a trusted or an untrusted device. `raw` decides which branch
   * applies, while only non-revoked entries are counted and shown as cards.
   */
  private void render(JSONArray raw, boolean enrolled) {
    // Only devices that are not revoked are listed.
    JSONArray devices = new JSONArray();
    for (int index = 0; index < raw.length(); index++) {
      JSONObject value = raw.optJSONObject(index);
      if (value != null && value.isNull("revoked_at")) devices.put(value);
    }
    // Checked after filtering; a destroyed activity or a missing layout leaves the views
    // untouched.
    if (finishing || content == null) return;
    content.removeAllViews();
    content.addView(Design.header(this, "Устройства",
        "Signal E2EE · каждое со своей identity"));
    TextView intro = text("Новое устройство получает отдельные ключи. Подтверждение " +
        "подписывается Signal identity уже связанного устройства; сервер хранит только " +
        "открытый набор ключей и не добавляет неподтверждённое устройство в рассылку " +
        "сообщений.", 13, false);
    intro.setTextColor(Design.MUTED);
    content.addView(intro);
    content.addView(button("Защита · основное устройство", this::reviewDeviceSetup));
    // Trusted device: it can scan another device's QR code, and it can cancel or resume a saved
    // provisioning when one is pending.
    if (enrolled) {
      status = text("Это доверенное устройство · можно подтвердить новое", 14, true);
      status.setTextColor(Design.BLUE); content.addView(status);
      Button scan = button("Сканировать QR нового устройства", this::startScan);
      content.addView(scan);
      if (pendingApproval) content.addView(button("Отменить заявку",
          this::cancelSavedApproval));
      if (pendingApproval) content.addView(button("Продолжить привязку", () -> {
        // `status` here is the line created just above in this render, so the message lands on the
        // visible screen.
        status.setText("Продолжаем сохранённую привязку…");
        io.execute(() -> {
          try { E2eeManager.resumeDeviceProvisioning(this);
            main.post(() -> load(true)); }
          catch (Exception exception) { main.post(() -> { if (status != null)
              status.setText("Привязка сохранена: " + exception.getMessage()); }); } });
      }));
    } else if (raw.length() > 0) {
      status = text("Это устройство ещё не связано. Покажите QR-код и подтвердите " +
          "его с другого устройства.", 14, true);
      status.setTextColor(0xffffc66d); content.addView(status);
      // The saved request id chooses between the two starting options and the progress of an
      // existing request.
      String id = Api.prefs(this).getString("recovery_request", "");
      if (id.isEmpty()) {
        content.addView(button("Создать одноразовый QR-код", this::startProvisioning));
        content.addView(button("Другого устройства нет · восстановить", this::accountRecovery));
      } else {
        String state = recoveryState.optString("state");
        // Only "pending" or "approved" counts as live. Any other state, including the empty state
        // of `recoveryState`, offers to repeat the request.
        boolean approved = "pending".equals(state) || "approved".equals(state);
        status.setText(approved ? "Запрос отправлен администратору. После его подтверждения доступ "
            + "включится автоматически. Оставьте этот экран открытым или вернитесь позже."
            : "Запрос отменён или истёк. Повторите запрос: ключи этого телефона сохранятся.");
        content.addView(text("Запрос: " + id + "\nСтарая история без прежних ключей не " +
            "расшифруется.", 13, false));
        // `approved` is captured per render, so the button action matches the text it shows.
        content.addView(button(approved ? "Проверить подтверждение" : "Повторить запрос",
            () -> { if (approved) load(true); else accountRecovery(); }));
        content.addView(button("Есть одноразовый код · ввести", () -> showRecoveryCode(id)));
      }
    } else {
      status = text("Связанных устройств пока нет.", 14, false);
      status.setTextColor(Design.MUTED); content.addView(status);
      // With no devices at all, the button re-runs `load`, whose empty-list branch prepares local
      // keys and fetches again.
      content.addView(button("Подготовить первое устройство", () -> load(true)));
    }
    // An unlinked device with an open QR session stops here, before the handoff button and the
    // device cards.
    if (qrSession.length() > 0 && !enrolled) return;
    if (enrolled && controllerEnabled) content.addView(button(
        "Основное устройство · передать управление",
        () -> startActivity(new Intent(this, ControllerHandoffActivity.class))));
    // Counts only the filtered, non-revoked devices.
    TextView count = text("Связанные устройства · " + devices.length(), 16, true);
    count.setPadding(0, dp(16), 0, dp(5)); content.addView(count);
    for (int index = 0; index < devices.length(); index++) {
      JSONObject device = devices.optJSONObject(index);
      if (device == null) continue;
      String id = device.optString("device_id");
      String name = device.optString("device_name");
      // An empty name falls back to the device type, and then to the generic label.
      if (name.isEmpty()) name = device.optString("device_type", "Устройство");
      String type = device.optString("device_type", "unknown");
      String seen = device.optString("last_seen_at", "");
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12), dp(9), dp(12), dp(9));
      card.setBackground(Design.surface(this, Design.SURFACE, 16));
      TextView title = text(name + (id.equals(deviceId) ? " · это устройство" : ""), 15, true);
      card.addView(title);
      // `last_seen_at` is parsed as a decimal millisecond count for `DateFormat`; an empty value
      // shows "not recorded" instead.
      TextView meta = text((("browser".equals(type) ? "Браузер" : "Android") + " · " +
          (seen.isEmpty() ? "активность не записана" : "активность " +
              DateFormat.format("dd.MM.yy HH:mm", Long.parseLong(seen)))), 12, false);
      meta.setTextColor(Design.MUTED); card.addView(meta);
      // The current device's own card gets no key-check or revoke buttons.
      if (!id.equals(deviceId)) {
        card.addView(button("Сверить ключ устройства", () -> startActivity(
            new Intent(this, PeerSecurityActivity.class)
                .putExtra("user_id", Api.prefs(this).getString("user_id", ""))
                .putExtra("device_id", id))));
        // A final copy is needed because `name` may be reassigned above and lambdas capture only
        // effectively final values.
        String finalName = name;
        card.addView(button("Отозвать доступ", () -> confirmRevoke(id, finalName)));
      }
      LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
      parameters.topMargin = dp(6); content.addView(card, parameters);
    }
  }

  /**
   * Builds a full-width rounded button that runs `action` on click; the layout params give each
   * one a 9dp top gap.
   */
  private Button button(String label, Runnable action) {
    Button button = new Button(this); button.setText(label); button.setAllCaps(false);
    button.setTextColor(0xffffffff); button.setBackground(Design.surface(this, 0xff147847, 16));
    button.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
    parameters.topMargin = dp(9); button.setLayoutParams(parameters); return button;
  }

  /**
   * Reads local setup state on `io`. A setup in the "recovery" phase is handed to
   * `reviewOwnRootRecovery`; otherwise a review is fetched and shown with at most one confirming
   * action.
   */
  private void reviewDeviceSetup() {
    io.execute(() -> {
      try {
        E2eeStore store = E2eeStore.open(this);
        JSONObject recoverySetup = store.groupState("device-setup");
        if ("recovery".equals(recoverySetup.optString("phase"))) {
          // Passes whether a saved root-recovery intent exists, judged by a non-empty state
          // object, and so picks resume or a fresh review.
          reviewOwnRootRecovery(store.groupState("root-recovery-intent").length() > 0);
          return;
        }
        JSONObject setup = E2eeManager.deviceSetup(this, "review", null);
        main.post(() -> {
          if (finishing) return;
          AlertDialog.Builder dialog = new AlertDialog.Builder(this)
              .setTitle("Кто подтверждает ваши устройства?")
              .setMessage("Основной телефон подписывает состав ваших устройств. Сервер не может " +
                  "заменить этот ключ своим решением.\n\nЕсли это новый телефон после " +
                  "переустановки, привяжите его к прежнему основному и независимо сверьте его ключ " +
                  "в списке устройств. Восстановление входа администратором само по себе не " +
                  "заменяет ключ защиты.\n\nПосле включения собеседникам тоже потребуется " +
                  "подтвердить корень защиты; непроверенные устройства не получат новые " +
                  "сообщения.")
              .setNegativeButton("Позже", null);
          // `can_initialize` wins over `can_activate`; with neither flag the dialog offers only
          // "Later".
          if (setup.optBoolean("can_initialize")) dialog.setPositiveButton("Это основной телефон",
              (itemDialog, item) -> submitDeviceSetup("primary", setup));
          else if (setup.optBoolean("can_activate")) dialog.setPositiveButton(
              "Использовать подтверждённый состав",
              (itemDialog, item) -> submitDeviceSetup("activate", setup));
          dialog.show();
        });
      } catch (Exception exception) { main.post(() -> { if (!finishing && status != null)
          status.setText(exception.getMessage()); }); }
    });
  }

  /**
   * Runs on the `io` thread, as both callers invoke it there. With `canContinue` it resumes the
   * saved intent; otherwise it fetches a fresh review first, and the dialog itself is built on the
   * main thread.
   */
  private void reviewOwnRootRecovery(boolean canContinue) {
    try {
      JSONObject intent = E2eeStore.open(this).groupState("root-recovery-intent");
      // The "Заново" button appears only for a signed intent whose context `expires_at` is at or
      // before the current time; `getJSONObject` and `getLong` throw if those fields are missing.
      boolean canApply = canContinue && "signed".equals(intent.optString("phase"))
          && intent.getJSONObject("context").getLong("expires_at") <= System.currentTimeMillis();
      // Only a fresh review prepares a setup object to confirm; resume passes null.
      JSONObject preparedSetup = canContinue ? null :
          E2eeManager.ownRootRecovery(this, "review", null);
      main.post(() -> {
        if (finishing) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle(canContinue ? "Продолжить восстановление защиты?"
                : "Восстановить основное устройство?")
            .setMessage("Используем новые Signal-ключи этого телефона. Прежние устройства не " +
                "вернутся в доверенные автоматически. Аккаунт, контакты и диалоги сохранятся; " +
                "прежний журнал ключей останется в архиве сервера.\n\nСобеседникам нужно " +
                "отдельно сверить ваш новый код безопасности. Административное восстановление " +
                "входа само по себе этого не заменяет.")
            .setNegativeButton("Позже", null)
            .setPositiveButton(canContinue ? "Продолжить" : "Подтвердить",
                (itemDialog, item) -> io.execute(() -> {
                  try {
                    // The mode string follows `canContinue`: "resume" for a saved intent,
                    // "confirm" for the freshly prepared review.
                    E2eeManager.ownRootRecovery(this, canContinue ? "resume" : "confirm",
                        preparedSetup);
                    main.post(() -> { if (!finishing) {
                      Toast.makeText(this, "Основное устройство восстановлено. Сверьте новый код " +
                          "с собеседниками", Toast.LENGTH_LONG).show(); load(true); } });
                  } catch (Exception exception) {
                    main.post(() -> { if (!finishing && status != null)
                        status.setText("Восстановление не завершено: " + exception.getMessage()); });
                  }
                }));
        // Starting over runs this method again on `io` with `canContinue` false, which fetches a
        // new review.
        if (canApply) dialog.setNeutralButton("Заново",
            (itemDialog, item) -> io.execute(() -> reviewOwnRootRecovery(false)));
        dialog.show();
      });
    } catch (Exception exception) { main.post(() -> { if (!finishing && status != null)
        status.setText(exception.getMessage()); }); }
  }

  /**
   * Sends the chosen mode ("primary" or "activate") with the review object that produced the
   * dialog, then reloads on success.
   */
  private void submitDeviceSetup(String mode, JSONObject setup) {
    if (status != null) status.setText("Сохраняем подтверждённую настройку защиты…");
    io.execute(() -> {
      try {
        E2eeManager.deviceSetup(this, mode, setup);
        main.post(() -> { if (!finishing) {
          Toast.makeText(this, "Подписанный состав устройств включён", Toast.LENGTH_LONG).show();
          load(true);
        } });
      } catch (Exception exception) { main.post(() -> { if (!finishing && status != null)
          status.setText("Настройка не завершена: " + exception.getMessage()); }); }
    });
  }

  /**
   * On `io`, checks whether the server lists this device as revoked. If so it routes to profile
   * replacement; otherwise it files a recovery request, saves its id and reloads.
   */
  private void accountRecovery() {
    if (finishing || !recovering.compareAndSet(false, true)) return;
    status.setText("Создаём запрос администратору…");
    io.execute(() -> {
      try {
        String currentId = E2eeStore.open(this).deviceId();
        JSONObject response = Api.call(this, "GET", "/e2ee/devices", null);
        JSONArray devices = response.optJSONArray("devices");
        boolean revoked = false;
        // A device missing from the list counts as not revoked here; only a listed entry with a
        // non-null `revoked_at` sets the flag.
        for (int index = 0; devices != null && index < devices.length(); index++) {
          if (currentId.equals(devices.getJSONObject(index).optString("device_id")) &&
              !devices.getJSONObject(index).isNull("revoked_at")) { revoked = true; break; }
        }
        if (revoked) {
          // The server lists this device as revoked: offer to replace its local profile.
          String userId = Api.prefs(this).getString("user_id", "");
          String domain = Api.base(this);
          String token = Api.prefs(this).getString("token", "");
          // The guard is released before the dialog so that confirming it can call this method
          // again.
          main.post(() -> { recovering.set(false);
            confirmReplacementForRecovery(userId, domain, token, currentId); });
        } else {
          JSONObject request = E2eeManager.startAccountRecovery(this);
          // `getString` throws if the response has no `request_id`, which leads to the error
          // branch instead of saving an empty id.
          Api.prefs(this).edit().putString("recovery_request", request.getString("request_id"))
              .apply();
          main.post(() -> { recovering.set(false); load(true); });
        }
      } catch (Exception exception) {
        main.post(() -> { recovering.set(false); if (finishing) return;
          status.setText(exception.getMessage() +
              "\nПовторите при доступной сети: ключи сохраняются."); });
      }
    });
  }

  /**
   * Confirms replacing the local profile of a revoked device. After `prepareLocalRecovery`
   * succeeds, it re-runs `accountRecovery`, which repeats the revoked check against the current
   * local device id.
   */
  private void confirmReplacementForRecovery(String userId, String domain, String token,
      String oldId) {
    if (finishing) return;
    new AlertDialog.Builder(this)
        .setTitle("Подготовить новый профиль связи?")
        .setMessage("Сервер сообщил об отзыве этого устройства. Сам этот ответ не разрешает " +
            "менять ваши ключи. Если вы продолжите, прежний зашифрованный профиль останется в " +
            "резервной копии на телефоне, а для нового будут созданы другие ключи. Доверие " +
            "собеседников не переносится автоматически; его потребуется подтвердить отдельно.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Подготовить и запросить доступ", (dialog, item) -> io.execute(() -> {
          try {
            E2eeManager.prepareLocalRecovery(this, userId, domain, token, oldId);
            main.post(() -> { if (!finishing) accountRecovery(); });
          } catch (Exception exception) { main.post(() -> {
            if (!finishing && status != null) status.setText(exception.getMessage());
          }); }
        })).show();
  }

  /**
   * Shows one code-entry dialog at a time; a second call while it is visible does nothing.
   */
  private void showRecoveryCode(String requestId) {
    if (recoveryDialog != null && recoveryDialog.isShowing()) return;
    EditText code = new EditText(this); code.setSingleLine(true);
    code.setHint("Одноразовый код администратора");
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Запасной способ восстановления")
        .setMessage("Запрос: " + requestId + "\nОбычно администратор подтверждает доступ без кода. " +
            "Если он выдал код, введите его здесь.")
        .setView(code).setNegativeButton("Позже", null)
        .setPositiveButton("Восстановить", null).create();
    recoveryDialog = dialog;
    // Replaces the positive button's listener after show, so an empty code or a failed request
    // keeps the dialog open instead of the default dismiss.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String value = code.getText().toString().trim();
      if (value.isEmpty()) { code.setError("Введите код"); return; }
      Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      // Disabled while the request runs to prevent duplicate submissions; re-enabled only on
      // failure.
      accept.setEnabled(false);
      io.execute(() -> {
        try {
          Api.call(this, "POST", "/e2ee/recovery/complete",
              Api.obj("request_id", requestId, "code", value));
          main.post(() -> { if (!finishing) { dialog.dismiss(); load(true); } });
        } catch (Exception exception) { main.post(() -> { if (!finishing) {
          accept.setEnabled(true);
          code.setError(exception.getMessage()); } }); }
      });
    }));
    // Clears the field only if it still refers to this dialog, so a newer dialog is not forgotten.
    dialog.setOnDismissListener(item -> { if (recoveryDialog == dialog) recoveryDialog = null; });
    dialog.show();
  }

  /**
   * Starts provisioning on `io` and stores the session id there before posting, so `poll` and
   * `onResume` already see an active QR session.
   */
  private void startProvisioning() {
    status.setText("Готовим локальные Signal-ключи…");
    io.execute(() -> {
      try {
        JSONObject session = E2eeManager.startDeviceProvisioning(this);
        qrSession = session.optString("session_id");
        // 270dp fits the 290dp image view minus its 10dp padding on each side.
        Bitmap bitmap = QrCode.bitmap(session.getString("qr_payload"), dp(270));
        main.post(() -> showQr(bitmap, session));
      } catch (Exception exception) { main.post(() -> status.setText(
          exception.getMessage() == null ? "Не удалось создать QR-код" : exception.getMessage())); }
    });
  }

  /**
   * Replaces the list with the QR code and a cancel button. Approval is then detected by the
   * `poll` loop reloading until the device shows up as linked.
   */
  private void showQr(Bitmap bitmap, JSONObject session) {
    if (finishing) return;
    content.removeAllViews();
    content.addView(Design.header(this, "Подтвердите устройство",
        "QR действителен 10 минут"));
    ImageView image = new ImageView(this); image.setImageBitmap(bitmap);
    image.setBackgroundColor(0xffffffff); image.setPadding(dp(10), dp(10), dp(10), dp(10));
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(290), dp(290));
    imageParams.gravity = Gravity.CENTER_HORIZONTAL; imageParams.topMargin = dp(18);
    content.addView(image, imageParams);
    TextView instruction = text("На уже связанном устройстве откройте меню «Связанные " +
        "устройства» и отсканируйте этот код. В QR нет приватных ключей.", 14, false);
    instruction.setTextColor(Design.MUTED); content.addView(instruction);
    content.addView(button("Отменить привязку",
        () -> cancelProvisioning(session.optString("session_id"))));
    status = text("Ожидаем подтверждение…", 14, false);
    status.setGravity(Gravity.CENTER); content.addView(status);
    // Any earlier poll chain is removed first; if paused, `onResume` starts the chain instead.
    main.removeCallbacks(poll); if (isResumed) main.postDelayed(poll, 3_000);
  }

  /**
   * Cancels on the server; a failed call is ignored and the session is cleared anyway, so the next
   * load redraws the list.
   */
  private void cancelProvisioning(String sessionId) {
    io.execute(() -> {
      try { Api.call(this, "POST", "/e2ee/provisioning/cancel",
          Api.obj("session_id", sessionId)); } catch (Exception ignored) {}
      qrSession = ""; main.post(() -> load(true));
    });
  }

  /**
   * Without camera permission, asks for it and returns; a grant re-enters this method from
   * `onRequestPermissionsResult`.
   */
  private void startScan() {
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAMERA_REQUEST); return;
    }
    if (preview != null) return;
    content.removeAllViews();
    content.addView(Design.header(this, "Сканировать устройство",
        "Проверьте название устройства перед подтверждением"));
    // Registering this activity as the holder callback means the camera opens in `surfaceCreated`,
    // not here.
    preview = new SurfaceView(this); preview.getHolder().addCallback(this); scanViewport = new QrCameraPreview(this, preview);
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(scanHeight(), scanHeight());
    previewParams.gravity = Gravity.CENTER_HORIZONTAL; previewParams.topMargin = dp(12);
    content.addView(scanViewport, previewParams);
    status = text("Наведите камеру на QR-код нового устройства.", 14, false);
    status.setTextColor(Design.MUTED); content.addView(status);
    // Reset last, so frames start being accepted only after the new scanner screen is built.
    content.addView(button("Закрыть сканер", this::stopScan)); scanAccepted.set(false);
  }

  /**
   * `preview` is cleared before `load` so the reload is allowed to redraw the list.
   */
  private void stopScan() { releaseCamera(); preview = null; load(true); }

  /**
   * Opens the first back-facing camera, or camera 0 if none faces back, and starts the preview
   * with frames sent to `onPreviewFrame`; any failure is shown on the status line and the camera
   * is released.
   */
  @Override public void surfaceCreated(SurfaceHolder holder) {
    try {
      scanCameraId = 0;
      for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
        Camera.CameraInfo info = new Camera.CameraInfo(); Camera.getCameraInfo(index, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { scanCameraId = index; break; }
      }
      camera = Camera.open(scanCameraId);
      camera.setPreviewDisplay(holder);
      Camera.Parameters parameters = camera.getParameters();
      // Continuous picture focus is used only when the device lists it; otherwise the default
      // focus mode stays.
      if (parameters.getSupportedFocusModes() != null &&
          parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      camera.setParameters(parameters);
      // Records the preview size actually configured, which the decoder needs to read each buffer.
      Camera.Size size = parameters.getPreviewSize(); previewWidth = size.width; previewHeight = size.height;
      orientCamera(); camera.setPreviewCallback(this); camera.startPreview();
    } catch (Exception exception) {
      if (status != null) status.setText("Камера недоступна: " + exception.getMessage());
      releaseCamera();
    }
  }

  /**
   * Side of the square scanner in dp. For a 360x640dp screen: width 360-28=332, height 640-130=510
   * capped at 360, so the result is dp(332). In 640x360 landscape the height gives 230, so the
   * result is dp(230).
   */
  private int scanHeight() {
    int available = getResources().getConfiguration().screenWidthDp - 28;
    int height = getResources().getConfiguration().screenHeightDp - 130;
    return dp(Math.min(Math.max(120, available), Math.min(360, Math.max(140, height))));
  }

  /**
   * Computes the display rotation from the camera's mount angle and the screen rotation, then
   * passes it and the frame size to the viewport. Example: a back camera mounted at 90 with the
   * screen at 0 gives (90-0+360)%360 = 90.
   */
  private void orientCamera() {
    if (camera == null) return;
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(scanCameraId, info);
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    if (rotation == android.view.Surface.ROTATION_90) degrees = 90;
    else if (rotation == android.view.Surface.ROTATION_180) degrees = 180;
    else if (rotation == android.view.Surface.ROTATION_270) degrees = 270;
    // Front camera preview is mirrored, so its rotation is compensated the other way.
    int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (info.orientation +
        degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
    camera.setDisplayOrientation(result);
    // The viewport gets the raw frame size with the rotation so its own layout can match the
    // rotated preview.
    if (scanViewport != null) scanViewport.buffer(previewWidth, previewHeight, result);
  }

  /**
   * Resizes the square to the new screen size and recomputes the camera rotation.
   */
  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    if (scanViewport != null) {
      ViewGroup.LayoutParams params = scanViewport.getLayoutParams();
      params.width = scanHeight(); params.height = scanHeight(); scanViewport.setLayoutParams(params);
    }
    orientCamera();
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    orientCamera();
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    releaseCamera();
  }

  /**
   * Frames arrive on the thread that opened the camera, here the main thread. The buffer is cloned
   * because the camera may reuse it after return, and width and height are copied so the worker
   * uses a consistent size.
   */
  @Override public void onPreviewFrame(byte[] data, Camera cameraInstance) {
    if (data == null || previewWidth <= 0 || previewHeight <= 0 ||
        scanAccepted.get() || !decoding.compareAndSet(false, true)) return;
    byte[] frame = data.clone(); int width = previewWidth; int height = previewHeight;
    scanWorker.execute(() -> {
      try {
        // Decode only the centered square of the frame.
        int side = Math.min(width, height);
        LuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height,
            (width - side) / 2, (height - side) / 2, side, side, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
            Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints); Result result = reader.decodeWithState(bitmap);
        String value = result.getText();
        // Only the device-link and browser-login prefixes are accepted; any other QR is ignored
        // and scanning goes on. The compare-and-set lets a single payload through even when two
        // decodes finish close together.
        if (value != null && (value.startsWith("mayak://device-link/") ||
            value.startsWith("mayak://browser-login/")) && scanAccepted.compareAndSet(false, true))
          main.post(() -> approveScanned(value));
        reader.reset();
      } catch (Exception ignored) {
      } finally { Arrays.fill(frame, (byte) 0); decoding.set(false); }
    });
  }

  /**
   * Stops the camera but keeps `preview` set, so polls and reloads cannot replace the screen until
   * approval ends; each outcome clears it.
   */
  private void approveScanned(String payload) {
    releaseCamera();
    // Browser-login payloads go to `BrowserLoginApproval` with the `io` executor. Success reloads
    // the list; failure leaves a retry button under the error.
    if (payload.startsWith("mayak://browser-login/")) {
      BrowserLoginApproval.review(this, payload, io, () -> { preview = null; load(true); },
          error -> {
            preview = null;
            if (status != null) status.setText(error);
            content.addView(button("Сканировать ещё раз", this::startScan));
          });
      return;
    }
    if (status != null) status.setText("Проверяем код и сведения об устройстве…");
    io.execute(() -> {
      try {
        JSONObject device = E2eeManager.inspectDeviceProvisioning(this, payload);
        main.post(() -> reviewScanned(payload, device));
      } catch (Exception exception) { main.post(() -> {
        preview = null;
        if (status != null) status.setText("Не подтверждено: " + (exception.getMessage() == null
            ? "ошибка проверки" : exception.getMessage()));
        content.addView(button("Сканировать ещё раз", this::startScan));
      }); }
    });
  }

  /**
   * Shows the name and type that came from inspecting the payload. Any type other than "android"
   * is labelled as a browser.
   */
  private void reviewScanned(String payload, JSONObject device) {
    if (finishing) return;
    String name = device.optString("device_name", "Новое устройство");
    String type = "android".equals(device.optString("device_type")) ? "Android-устройство" : "Браузер";
    new AlertDialog.Builder(this)
        .setTitle("Привязать устройство?")
        .setMessage("Название: «" + name + "»\nТип: " + type + "\n\nПосле подтверждения " +
            "оно сможет получать новые E2EE-сообщения этого аккаунта. Продолжайте только если вы " +
            "сами начали привязку на этом устройстве.")
        .setNegativeButton("Отмена", (dialog, which) -> { preview = null; load(true); })
            .setPositiveButton("Подтвердить", (dialog, which) -> submitApproval(payload, device))
            .setOnCancelListener(dialog -> { preview = null; load(true); }).show();
  }

  /**
   * Approves on `io`. If the result has both a history transfer id and a device id, it starts
   * history sending, whose progress is posted to the status line, then reloads.
   */
  private void submitApproval(String payload, JSONObject device) {
    if (status != null) status.setText("Проверяем, что QR не изменился, и подписываем подтверждение…");
    io.execute(() -> {
      try {
        JSONObject result = E2eeManager.approveDeviceProvisioning(this, payload, device);
        String transferId = result.optString("history_transfer_id");
        // This local shadows the `deviceId` field, and the callback parameter `status` shadows the
        // view field, hence `this.status` below.
        String deviceId = result.optString("device_id");
        if (!transferId.isEmpty() && !deviceId.isEmpty()) {
          HistoryAutoTransfer.send(this, transferId, deviceId, status ->
              main.post(() -> { if (this.status != null && !finishing)
                this.status.setText(status); }));
        }
        main.post(() -> {
          preview = null;
          Toast.makeText(this, transferId.isEmpty() ? "Устройство добавлено." :
              "Устройство добавлено. История переносится автоматически.",
              Toast.LENGTH_LONG).show();
          load(true);
        });
      } catch (Exception exception) { main.post(() -> {
        preview = null;
        if (status != null) status.setText("Не подтверждено: " + (exception.getMessage() == null
            ? "ошибка проверки" : exception.getMessage()));
        content.addView(button("Сканировать ещё раз", this::startScan));
      }); }
    });
  }

  /**
   * Revokes after confirmation; success shows a toast and reloads, and failure shows the error as
   * a toast.
   */
  private void confirmRevoke(String deviceId, String name) {
    new AlertDialog.Builder(this).setTitle("Отозвать устройство?")
        .setMessage("«" + name + "» перестанет получать новые сообщения и ключи.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Отозвать", (dialog, which) -> io.execute(() -> {
          try { E2eeManager.revokeRegisteredDevice(this, deviceId);
            main.post(() -> { Toast.makeText(this, "Доступ отозван",
                Toast.LENGTH_SHORT).show(); load(true); });
          } catch (Exception exception) { main.post(() -> Toast.makeText(this,
              exception.getMessage(), Toast.LENGTH_LONG).show()); }
        })).show();
  }

  /**
   * The preview callback is cleared before stopping, so no frame is delivered to a released
   * camera. A second call finds `camera` null and does nothing.
   */
  private void releaseCamera() {
    if (camera != null) {
      try { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); }
      catch (Exception ignored) {}
    }
    camera = null;
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // A grant re-enters `startScan`; a denial or empty result only updates the status line.
    if (request == CAMERA_REQUEST && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
      startScan();
    else if (request == CAMERA_REQUEST && status != null)
      status.setText("Для сканирования QR нужна камера. Разрешение не выдано.");
  }

  /**
   * Reloads quietly unless a QR session is showing, then restarts the 3-second poll chain.
   */
  @Override protected void onResume() {
    super.onResume();
    isResumed = true;
    if (qrSession.isEmpty()) load(false);
    main.removeCallbacks(poll); main.postDelayed(poll, 3_000);
  }

  @Override protected void onPause() {
    // Stops polling and frees the camera while the screen is not visible.
    isResumed = false; main.removeCallbacks(poll); releaseCamera(); super.onPause();
  }

  @Override protected void onDestroy() {
    // `finishing` is set first so every pending post returns early. `io.shutdown` lets queued
    // tasks finish, `scanWorker.shutdownNow` interrupts decoding, and all main-thread callbacks
    // are dropped.
    finishing = true; releaseCamera(); io.shutdown(); scanWorker.shutdownNow();
    main.removeCallbacksAndMessages(null); super.onDestroy();
  }

  /**
   * Converts dp to pixels for this activity through `Design.dp`.
   */
  private int dp(int value) {
    return Design.dp(this, value);
  }

  private TextView text(String value, int size, boolean bold) {
    return Design.text(this, value, size, bold);
  }
}
