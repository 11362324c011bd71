/*
 * Runs the linked-device flows of one account against the in-process server, with a single
 * Robolectric app acting as several phones in turn. device() moves the app's prefs and its files,
 * no-backup and cache directories into a folder for each device and back, so every phone keeps its
 * own local state. The test helpers (pair, revokeTheOther, borisAsksForRecovery,
 * annaRestoresAccess, primary) chain these switches with screen steps. After each step until()
 * idles the main looper and waits for a screen text, toast or server reply. Server-side checks use
 * Api.call with the token of the account signed in on the current device.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Linked devices of one account: pairing by QR through the camera, a browser login by QR, revoking a
 * device, admin recovery and history moving to a new device. The account's devices take turns in
 * this one app: each keeps its own files and prefs (see {@link #device}). Loads libsignal (x86-64 only).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedDevicesTest {
    static final String ANNA = "+79990000001", BORIS = "+79990000002";
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Maps a device name to the folder that holds its directories while it is away. The folder is
     * created the first time the app switches away from that device.
     */
    private final Map<String, File> files = new HashMap<>();
    /**
     * Prefs snapshots taken by device name whenever the app switches away from that device.
     */
    private final Map<String, Map<String, ?>> prefs = new HashMap<>();
    /**
     * The device whose state is live in the app. It starts as "one", so the first switch files the
     * initial state under that name.
     */
    private String current = "one";

    @Before public void server() throws Exception {
        Host.reset();
    }

    @Test public void aSecondDeviceShowsItsQrAndTheFirstApprovesIt() throws Exception {
        Host.signIn(c, ANNA);
        ActivityController<LinkedDevicesActivity> two = pair();
        assertEquals(Collections.singletonList("Связанные устройства · 2"), matching(two.get(), "Связанные устройства · "));
        assertEquals(1, matching(two.get(), "· это устройство").size());
        // Device two is paused before the switch so that its screen does no work on device one's
        // state.
        two.pause();
        device("one");
        LinkedDevicesActivity one = Robolectric.buildActivity(LinkedDevicesActivity.class).setup().get();
        // Device one's own list must also catch up with the second device.
        until(() -> has(one, "Связанные устройства · 2"));
        assertEquals(1, matching(one, "· это устройство").size());
    }

    @Test public void aBrowserLoginQrIsApprovedAndOneOfAnotherServerIsNot() throws Exception {
        String anna = Host.signIn(c, ANNA);
        JSONObject login = Api.call(Host.BASE, "", "POST", "/web/qr/start", Api.obj("browser_name", "Firefox · Linux", "realm", Host.BASE));
        // The QR is built from the id and challenge that the server returned; the realm parameter
        // r is left open and URL-encoded for each scan.
        String qr = "mayak://browser-login/v1/" + login.getString("id") + "?c=" + login.getString("challenge") + "&r=";
        LinkedDevicesActivity screen = enrolled();
        // A realm of another server has to be rejected before any confirmation dialog appears.
        scan(screen, "Сканировать QR нового устройства", QrCode.bitmap(qr + URLEncoder.encode("https://other.example/link", "UTF-8"), 300));
        until(() -> has(screen, "QR относится к другому приложению или серверу"));
        scan(screen, "Сканировать ещё раз", QrCode.bitmap(qr + URLEncoder.encode(Host.BASE, "UTF-8"), 300));
        confirm("Разрешить вход на компьютере?");
        String poll = "/web/qr/" + login.getString("id") + "?challenge=" + login.getString("challenge");
        AtomicReference<JSONObject> browser = new AtomicReference<>(new JSONObject());
        // Polls the way the browser does, without a token. call() turns a failing request into
        // null, which fails the check for that round and is replaced on the next round, until the
        // reply carries a token.
        until(() -> browser.updateAndGet(last -> call(() -> Api.call(Host.BASE, "", "GET", poll, null))) != null && browser.get().has("token"));
        // The browser's new token must resolve to Anna's session.
        assertEquals(anna, Api.call(Host.BASE, browser.get().getString("token"), "GET", "/session", null).getJSONObject("user").getString("id"));
    }

    @Test public void aLinkedDeviceIsRevoked() throws Exception {
        Host.signIn(c, ANNA);
        pair().pause();
        revokeTheOther();
        assertEquals(1, active());
    }

    @Test public void underTheSignedRosterTheNewDeviceIsAddedAndRevokedByNewVersions() throws Exception {
        Host.signIn(c, ANNA);
        ActivityController<LinkedDevicesActivity> setup = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
        primary(setup.get());
        // The primary's screen is destroyed completely before pairing starts on another device.
        setup.pause().stop().destroy();
        pair().pause();
        revokeTheOther();
        // The roster holds three versions: the first signed one, one adding the paired device (two
        // devices), and one after the revoke (one device, one revoked).
        JSONArray entries = Api.call(c, "GET", "/e2ee/device-roster?after=-1&limit=64", null).getJSONArray("entries");
        assertEquals(3, entries.length());
        assertEquals(2, entries.getJSONObject(1).getJSONObject("document").getJSONArray("devices").length());
        JSONObject last = entries.getJSONObject(2).getJSONObject("document");
        assertEquals(1, last.getJSONArray("devices").length());
        assertEquals(1, last.getJSONArray("revoked").length());
        assertEquals(1, active());
    }

    @Test public void anAdminApprovesARecoveryRequestAndTheDeviceLinks() throws Exception {
        ActivityController<LinkedDevicesActivity> two = borisAsksForRecovery(false);
        annaRestoresAccess(two);
        // The app is on device two here, so the pending recovery request in its prefs must be
        // cleared once it is linked.
        assertEquals("", Api.prefs(c).getString("recovery_request", ""));
        assertEquals(1, active());
    }

    @Test public void aRecoveredDeviceReplacesTheSignedRosterAsTheNewPrimary() throws Exception {
        ActivityController<LinkedDevicesActivity> two = borisAsksForRecovery(true);
        annaRestoresAccess(two);
        // The recovered device takes over as primary. The roster is replaced by a single new root
        // that this device controls, and the old primary is revoked.
        click(two.get(), "Защита · основное устройство");
        confirm("Восстановить основное устройство?");
        until(() -> "Основное устройство восстановлено. Сверьте новый код с собеседниками".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray entries = Api.call(c, "GET", "/e2ee/device-roster?after=-1&limit=64", null).getJSONArray("entries");
        JSONObject root = entries.getJSONObject(0).getJSONObject("document");
        assertEquals(1, entries.length());
        // E2eeStore reads device two's state, because the app is still switched to it.
        assertEquals(E2eeStore.open(c).deviceId(), root.getString("controller_device_id"));
        assertEquals(1, root.getJSONArray("revoked").length());
    }

    @Test public void aOneTimeCodeFromTheAdminLinksTheDeviceAndAWrongCodeDoesNot() throws Exception {
        ActivityController<LinkedDevicesActivity> two = borisAsksForRecovery(false);
        ActivityController<DeviceRecoveryAdminActivity> admin = annaOpensRecoveryRequests();
        click(admin.get(), "Выдать одноразовый код");
        confirm("Выдать код восстановления?");
        String code = "";
        // The code is the dialog text made of exactly eight digits. If there is none, code stays
        // empty and the steps below fail.
        for (TextView view : all(dialog("Код действует 15 минут").getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().matches("[0-9]{8}")) code = view.getText().toString();
        admin.pause().stop().destroy();
        device("two");
        two.resume();
        until(() -> has(two.get(), "Есть одноразовый код · ввести"));
        click(two.get(), "Есть одноразовый код · ввести");
        AlertDialog entry = dialog("Запасной способ восстановления");
        EditText field = all(entry.getWindow().getDecorView(), EditText.class).get(0);
        // The code with a digit appended has nine digits, so the server always rejects it.
        field.setText(code + "1");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> field.getError() != null);
        assertEquals("Код неверен или истёк", field.getError().toString());
        field.setText(code);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A 3 000 ms step moves the looper clock on, so the waiting screen's delayed polls run.
        until(3_000, () -> has(two.get(), "Это доверенное устройство · можно подтвердить новое"));
    }

    @Test public void historyReachesTheNewDevice() throws Exception {
        String boris = Host.signIn(c, BORIS);
        // Boris's device is set up on the server first, so it exists when Anna's message to him is
        // encrypted and sent.
        SecureTransport.ensureReady(c);
        Host.signIn(c, ANNA);
        SecureTransport.ensureReady(c);
        String thread = Api.call(c, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(boris))).getString("id");
        SecureTransport.queueChatText(c, thread, "Встреча в 9:00 у северного входа");
        // Exactly one queued message must be delivered.
        assertEquals(1, DialogDelivery.flush(c));
        pair().pause();
        device("one");
        LinkedDevicesActivity one = Robolectric.buildActivity(LinkedDevicesActivity.class).setup().get();
        until(() -> has(one, "История зашифрована и передана новому устройству"));
        device("two");
        LinkedDevicesActivity two = Robolectric.buildActivity(LinkedDevicesActivity.class).setup().get();
        until(() -> has(two, "Защищённая история перенесена: 1 сообщений"));
        // The search finds the text only if device two decrypted the moved history into its own
        // local cache.
        assertEquals(1, E2eeStore.open(c).searchCachedMessages("северного", 10).length());
    }

    /**
     * Anna's device one lists itself; her device two signs in,
     * shows its one-time QR, device one scans it with the camera and approves, and device two's waiting
     * screen notices. Returns device two's screen, resumed, with the app switched to device two.
     */
    ActivityController<LinkedDevicesActivity> pair() throws Exception {
        ActivityController<LinkedDevicesActivity> first = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
        until(() -> has(first.get(), "Связанные устройства · 1"));
        // Device one's Signal device id is noted before the switch, so device two can be given a
        // different one.
        int taken = E2eeStore.open(c).signalDeviceId();
        first.pause().stop().destroy();
        device("two");
        Host.signIn(c, ANNA);
        fresh(taken);
        ActivityController<LinkedDevicesActivity> two = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
        until(() -> has(two.get(), "Создать одноразовый QR-код"));
        click(two.get(), "Создать одноразовый QR-код");
        until(() -> has(two.get(), "Ожидаем подтверждение…"));
        List<ImageView> images = all(two.get().getWindow().getDecorView(), ImageView.class);
        // The QR is the last ImageView on the screen.
        Bitmap qr = ((BitmapDrawable) images.get(images.size() - 1).getDrawable()).getBitmap();
        two.pause();
        device("one");
        ActivityController<LinkedDevicesActivity> one = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
        until(() -> has(one.get(), "Сканировать QR нового устройства"));
        scan(one.get(), "Сканировать QR нового устройства", qr);
        confirm("Привязать устройство?");
        until(() -> has(one.get(), "Связанные устройства · 2"));
        one.pause().stop().destroy();
        device("two");
        // After the switch back, resuming device two lets its waiting screen notice the approval.
        two.resume();
        until(3_000, () -> has(two.get(), "Это доверенное устройство · можно подтвердить новое"));
        return two;
    }

    /** On device one, the list shows both devices; the other one's access is revoked. */
    private void revokeTheOther() throws Exception {
        device("one");
        LinkedDevicesActivity one = Robolectric.buildActivity(LinkedDevicesActivity.class).setup().get();
        until(() -> has(one, "Связанные устройства · 2"));
        click(one, "Отозвать доступ");
        confirm("Отозвать устройство?");
        // Both the toast and the updated count are required, so the wait does not end on the toast
        // alone.
        until(() -> "Доступ отозван".equals(ShadowToast.getTextOfLatestToast()) && has(one, "Связанные устройства · 1"));
    }

    /** Active devices of the signed-in account as the server lists them. */
    private int active() throws Exception {
        JSONArray devices = Api.call(c, "GET", "/e2ee/devices", null).getJSONArray("devices");
        int count = 0;
        // isNull is also true for a missing key, so a device without revoked_at counts as active.
        for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).isNull("revoked_at")) count++;
        return count;
    }

    /** This screen's device becomes the primary one and publishes the first signed roster. */
    static void primary(LinkedDevicesActivity screen) throws Exception {
        until(() -> has(screen, "Сканировать QR нового устройства"));
        click(screen, "Защита · основное устройство");
        confirm("Кто подтверждает ваши устройства?");
        until(() -> "Подписанный состав устройств включён".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> has(screen, "Основное устройство · передать управление"));
    }

    /**
     * Boris has a device (his primary one with a signed roster, if asked); on a second phone he asks an
     * administrator to restore access. Returns that phone's screen, paused.
     */
    private ActivityController<LinkedDevicesActivity> borisAsksForRecovery(boolean roster) throws Exception {
        Host.signIn(c, BORIS);
        E2eeManager.ensureReady(c);
        if (roster) {
            ActivityController<LinkedDevicesActivity> first = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
            primary(first.get());
            first.pause().stop().destroy();
        }
        device("two");
        // After device("two") the app starts empty, so this is a fresh phone of the same account.
        Host.signIn(c, BORIS);
        ActivityController<LinkedDevicesActivity> two = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
        until(() -> has(two.get(), "Другого устройства нет · восстановить"));
        click(two.get(), "Другого устройства нет · восстановить");
        // Only the start of the text is matched, because the rest of the message can vary.
        until(() -> texts(two.get()).stream().anyMatch(t -> t.startsWith("Запрос отправлен администратору")));
        return two.pause();
    }

    /** Anna, an administrator, on her own phone opens the device recovery requests. */
    private ActivityController<DeviceRecoveryAdminActivity> annaOpensRecoveryRequests() throws Exception {
        // The administrator's phone gets a third folder of its own.
        device("admin");
        Host.signIn(c, ANNA);
        ActivityController<DeviceRecoveryAdminActivity> admin = Robolectric.buildActivity(DeviceRecoveryAdminActivity.class).setup();
        // Exactly one request has to be pending.
        until(() -> has(admin.get(), "Запросов: 1"));
        return admin;
    }

    /** Anna confirms the request and restores access; Boris's waiting screen notices and his second phone is linked. */
    private void annaRestoresAccess(ActivityController<LinkedDevicesActivity> two) throws Exception {
        ActivityController<DeviceRecoveryAdminActivity> admin = annaOpensRecoveryRequests();
        click(admin.get(), "Подтвердить и восстановить");
        confirm("Восстановить это устройство?");
        until(() -> has(admin.get(), "Ожидающих запросов нет"));
        admin.pause().stop().destroy();
        device("two");
        two.resume();
        until(3_000, () -> has(two.get(), "Это доверенное устройство · можно подтвердить новое"));
    }

    /** Anna's first device, its keys registered by the screen itself. */
    private LinkedDevicesActivity enrolled() throws Exception {
        LinkedDevicesActivity screen = Robolectric.buildActivity(LinkedDevicesActivity.class).setup().get();
        until(() -> has(screen, "Сканировать QR нового устройства"));
        return screen;
    }

    /**
     * Opens the scanner with this button and holds the code before the camera stand-in: a few 640×480
     * NV21 preview frames with the code in the middle at slightly different sizes, as a hand-held
     * phone gives; the scanner drops frames while it decodes one and all after it accepts a code.
     */
    private void scan(LinkedDevicesActivity screen, String button, Bitmap code) throws Exception {
        // Camera 0 is registered as a back camera with orientation 90, so the scanner finds a
        // camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK; back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        click(screen, button);
        SurfaceView view = find(screen, SurfaceView.class);
        // The surface callbacks are fired by hand, because Robolectric creates no real surface.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(view.getHolder());
        int width = 640, height = 480;
        for (int side : new int[]{440, 400, 460, 380, 420}) {
            // This centres the code: for side 440, left = (640 − 440) / 2 = 100 and top = (480 −
            // 440) / 2 = 20.
            int left = (width - side) / 2, top = (height - side) / 2;
            // An NV21 frame is a full-size luma plane followed by a half-size interleaved chroma
            // plane: 640 × 480 × 3 / 2 = 460 800 bytes. Filling it with 128 leaves the chroma
            // neutral.
            byte[] frame = new byte[width * height * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                boolean inside = x >= left && x < left + side && y >= top && y < top + side;
                // Nearest-neighbour scaling maps the side × side square onto the code bitmap; for
                // example, with side 400 and a 300-pixel code, x − left = 200 samples column 150.
                int pixel = inside ? code.getPixel((x - left) * code.getWidth() / side, (y - top) * code.getHeight() / side) : Color.WHITE;
                // Only luma is written, with 235 for light and 16 for dark, depending on the red
                // channel.
                frame[y * width + x] = (byte) (Color.red(pixel) > 127 ? 235 : 16);
            }
            screen.onPreviewFrame(frame, null);
            // The sleep gives the decoder time on each frame; the idle then delivers its result to
            // the screen.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the latest dialog to be this one, showing. */
    static AlertDialog dialog(String title) throws Exception {
        // String.valueOf turns a null title into "null", so a dialog without a title never
        // matches.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm(String title) throws Exception { dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    /**
     * Switches the app to another device of the test: the current device's files and prefs are set
     * aside and the named device's put back (a new device starts empty); the key caches are dropped as
     * a logout does. Background crypto work is let finish first.
     */
    @SuppressWarnings("unchecked")
    void device(String name) throws Exception {
        // Background workers finish first, so none of them writes into the directories while they
        // move.
        settle();
        SharedPreferences raw = c.getSharedPreferences("selvilor", Context.MODE_PRIVATE);
        // A copy is stored, because the live prefs are cleared on the next line.
        prefs.put(current, new HashMap<>(raw.getAll()));
        SharedPreferences.Editor edit = raw.edit().clear();
        // An unknown device name gives an empty map, which leaves the prefs cleared, as on a new
        // device.
        for (Map.Entry<String, ?> e : prefs.getOrDefault(name, new HashMap<>()).entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) edit.putString(e.getKey(), (String) v);
            else if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
            else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
            else edit.putStringSet(e.getKey(), (Set<String>) v);
        }
        // commit writes the prefs synchronously, so the new values are in place before the keys
        // are dropped.
        edit.commit();
        File[] dirs = {c.getFilesDir(), c.getNoBackupFilesDir(), c.getCacheDir()};
        // For a new device back is null, so after moving out its directories stay empty.
        File away = files.computeIfAbsent(current, k -> new File(c.getDataDir(), "device-" + k)), back = files.get(name);
        // The current device's directories are moved out before the named device's are moved in,
        // so the two never mix.
        for (File dir : dirs) move(dir, new File(away, dir.getName()));
        for (File dir : dirs) if (back != null) move(new File(back, dir.getName()), dir);
        E2eeStore.lockProfiles(); E2eeManager.resetSession(); SecureTransport.resetSession();
        current = name;
    }

    /** Lets the app's shared background workers (history transfer, transient cleanup) finish what they were given. */
    static void settle() throws Exception {
        // Reads each private static executor by reflection and blocks on an empty task submitted
        // to it.
        for (Object[] worker : new Object[][]{{HistoryAutoTransfer.class, "IO"}, {TransientCleanup.class, "io"}}) {
            Field field = ((Class<?>) worker[0]).getDeclaredField((String) worker[1]);
            field.setAccessible(true);
            ((ExecutorService) field.get(null)).submit(() -> {}).get();
        }
    }

    /**
     * Moves every entry of from into to by renaming and asserts that each rename succeeds. A
     * missing from directory lists as null, so nothing is moved.
     */
    private static void move(File from, File to) {
        to.mkdirs();
        File[] list = from.listFiles();
        for (int i = 0; list != null && i < list.length; i++) assertTrue(list[i].renameTo(new File(to, list[i].getName())));
    }

    /** New local keys while their random Signal device id is the one the account's other device holds. */
    private void fresh(int taken) throws Exception {
        while (E2eeStore.open(c).signalDeviceId() == taken) E2eeStore.prepareReplacement(c);
    }

    interface Value<T> { T get() throws Exception; }

    /**
     * Any exception becomes null, so a failing poll simply counts as not yet done.
     */
    static <T> T call(Value<T> value) {
        try { return value.get(); } catch (Exception e) { return null; }
    }

    /**
     * A step of 0 only idles the looper, without moving its clock on.
     */
    static void until(BooleanSupplier ok) throws Exception { until(0, ok); }

    /** Runs the main looper (advancing its clock by stepMs a round, for screens that poll) until the condition holds, at most about 30 s. */
    static void until(long stepMs, BooleanSupplier ok) throws Exception {
        // 1500 rounds with a 20 ms sleep each come to about 30 s, plus the time spent idling.
        for (int round = 0; round < 1500; round++) {
            if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); else shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Throwing AssertionError rather than returning fails the test at the step that timed out.
        throw new AssertionError("Не дождались");
    }

    static List<String> texts(Activity screen) { return Start.texts(screen); }

    static boolean has(Activity screen, String text) { return texts(screen).contains(text); }

    /**
     * Returns every screen text that contains part, in the order texts() gives them.
     */
    static List<String> matching(Activity screen, String part) {
        List<String> out = new ArrayList<>();
        for (String t : texts(screen)) if (t.contains(part)) out.add(t);
        return out;
    }

    /**
     * Clicks the first shown TextView, buttons included, whose text equals the label exactly;
     * contentEquals compares the characters, whatever the CharSequence type. Throws if there is
     * none.
     */
    static void click(Activity screen, String label) {
        for (TextView view : all(screen.getWindow().getDecorView(), TextView.class))
            if (view.isShown() && label.contentEquals(view.getText())) { view.performClick(); return; }
        throw new AssertionError("Нет кнопки " + label);
    }

    /**
     * Returns the first match in depth-first order; get(0) throws when the screen has no view of
     * that type.
     */
    static <T extends View> T find(Activity screen, Class<T> type) { return all(screen.getWindow().getDecorView(), type).get(0); }

    /**
     * Walks the tree depth first with the root before its children, so a matching parent comes
     * before any matching child.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
