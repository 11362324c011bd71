/*
 * Drives SettingsActivity, ReadabilityActivity and AppLockActivity through their real views. It
 * checks what each change leaves in preferences, the alarm audio stream, the Design theme constant
 * and AppLockManager. Views are found by walking the decor view tree and matching text prefixes.
 * click falls back to the parent row when the label has no listener, and every click is followed
 * by idling the main looper. Activities a screen starts are taken from the application's
 * started-activity queue and built with their intent. Each test begins with a reset Host and a
 * locked app; unlocked sets a PIN and opens the session so no gate covers the settings.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings sections, logout from the account section, and the app lock set from privacy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void fresh() throws Exception {
        Host.reset();
        AppLockManager.lockNow();
    }

    @Test public void settingsChangedOnTheirSectionsAreWhatTheirReadersSee() throws Exception {
        Host.signIn(c, "+79990000001");
        unlocked("2468");
        SettingsActivity sound = open("sound");
        // Progress 4 is expected to set the alarm stream to half its maximum, rounded: a maximum
        // of 7 gives Math.round(3.5f) = 4.
        views(sound, SeekBar.class).get(0).setProgress(4);
        click(sound, "Проверить сирену");
        AudioManager audio = c.getSystemService(AudioManager.class);
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.5f), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        SettingsActivity appearance = open("appearance");
        click(appearance, "Тема оформления");
        // Item 2 of the theme dialog must show "Тёмная" when the section is reopened, and must set
        // Design.PAGE to 0xff11161c.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(texts(open("appearance"), "Тёмная").isEmpty());
        assertEquals(0xff11161c, Design.PAGE);
    }

    @Test public void textSizeIsSavedAndPutBackToNormal() throws Exception {
        ReadabilityActivity size = Robolectric.buildActivity(ReadabilityActivity.class).setup().get();
        // Progress 4 must save 160 as the UI scale. In the second screen the slider is moved to 2,
        // yet "Вернуть обычный размер" must still restore 100, so the reset does not take the
        // slider's value.
        views(size, SeekBar.class).get(0).setProgress(4);
        click(size, "Сохранить и применить");
        assertEquals(160, UiScale.ui(c));

        ActivityController<ReadabilityActivity> again = Robolectric.buildActivity(ReadabilityActivity.class).setup();
        views(again.get(), SeekBar.class).get(0).setProgress(2);
        click(again.get(), "Вернуть обычный размер");
        assertEquals(100, UiScale.ui(c));
        assertFalse(texts(again.get(), "Текст интерфейса — 100%").isEmpty());
    }

    @Test public void logoutFromTheAccountSectionKeepsOnlyServerAndTheme() throws Exception {
        Host.signIn(c, "+79990000002");
        String token = Api.prefs(c).getString("token", "");
        // Adds keys beyond server and appearance_theme so logout has something to remove. The
        // token is kept in order to test it afterwards.
        Api.prefs(c).edit().putString("appearance_theme", "green").putBoolean("loud", false).putString("last_login", "+79990000002").commit();
        unlocked("2468");
        SettingsActivity account = open("account");
        click(account, "Выйти из аккаунта");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(account::isFinishing);
        // Exactly server and appearance_theme must survive; the token, loud and last_login are
        // gone.
        assertEquals(new HashSet<>(Arrays.asList("server", "appearance_theme")), c.getSharedPreferences("selvilor", Context.MODE_PRIVATE).getAll().keySet());
        assertEquals("green", Api.prefs(c).getString("appearance_theme", ""));
        assertEquals(AccountRestartActivity.class.getName(), started(AccountRestartActivity.class).getComponent().getClassName());
        // The old token must get 401, so logout also closed the session on the server. A success
        // throws AssertionError, which the catch does not take because it only catches
        // Api.ApiException.
        try { Api.call(Host.BASE, token, "GET", "/session", null); throw new AssertionError("session still open"); }
        catch (Api.ApiException e) { assertEquals(401, e.code); }
    }

    @Test public void pinChangedInPrivacyUnlocksTheLockedApp() throws Exception {
        Host.signIn(c, "+79990000003");
        unlocked("1234");
        SettingsActivity privacy = open("privacy");
        click(privacy, "Сменить PIN");
        // Changing the PIN opens AppLockActivity, and both boxes get the same new PIN.
        AppLockActivity change = build(started(AppLockActivity.class));
        List<EditText> boxes = views(change, EditText.class);
        boxes.get(0).setText("5678"); boxes.get(1).setText("5678");
        click(change, "Сохранить PIN");
        until(change::isFinishing);

        // After locking, the old PIN 1234 must show "PIN неверный", and only the new 5678 must
        // open the gate.
        click(privacy, "Заблокировать сейчас");
        assertTrue(AppLockManager.needsGate(c));
        AppLockActivity lock = build(started(AppLockActivity.class));
        EditText pin = views(lock, EditText.class).get(0);
        pin.setText("1234");
        click(lock, "Разблокировать");
        until(() -> !texts(lock, "PIN неверный").isEmpty());
        pin.setText("5678");
        click(lock, "Разблокировать");
        until(lock::isFinishing);
        assertFalse(AppLockManager.needsGate(c));
    }

    /** Switching protection on locks at once; then only the "at once" delay locks on screen-off, and changing the delay does not lock. */
    @Test public void lockModeChosenInPrivacyDecidesTheScreenOffLock() throws Exception {
        Host.signIn(c, "+79990000001");
        unlocked("1234");
        SettingsActivity privacy = open("privacy");
        click(privacy, "Когда запрашивать код");
        // Item 4 must lock at once. After unlockSession, a screen-off broadcast must leave that
        // mode unlocked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertTrue(AppLockManager.needsGate(c));
        AppLockManager.unlockSession(c);
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(AppLockManager.needsGate(c));
        click(privacy, "Когда запрашивать код");
        // Item 1 leaves the current session open, and only the following screen-off locks it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(AppLockManager.needsGate(c));
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(AppLockManager.needsGate(c));
    }

    /** Misses 1–4 wait nothing, 5–7 wait 30 s, 8–9 five minutes, then 15; a lockout refuses even the right PIN, and a match clears the count. */
    @Test public void wrongPinsBackOffAndTheLockoutHoldsUntilItEnds() throws Exception {
        AppLockManager.setPin(c, "2468");
        // Expected waits in seconds after each of 11 misses; the last two both give 900.
        long[] waits = {0, 0, 0, 0, 30, 30, 30, 300, 300, 900, 900};
        for (long wait : waits) {
            assertFalse(AppLockManager.verifyPin(c, "1357"));
            // retryAfter is in milliseconds, and adding 999 before dividing rounds up: 29 001 ms
            // reads as 30 and 0 stays 0.
            assertEquals(wait, (AppLockManager.retryAfter(c) + 999) / 1000);
            if (wait == 0) continue;
            assertFalse(AppLockManager.verifyPin(c, "2468"));
            // The wait is over.
            c.getSharedPreferences("mayak_app_lock_v1", Context.MODE_PRIVATE).edit().putLong("lock_until", 0).commit();
        }
        // Once the last lockout is cleared the right PIN opens. The miss that follows must carry
        // no wait, which shows the match reset the count.
        assertTrue(AppLockManager.verifyPin(c, "2468"));
        assertFalse(AppLockManager.verifyPin(c, "1357"));
        assertEquals(0, AppLockManager.retryAfter(c));
    }

    /** A PIN already set and this session unlocked, so no lock screen covers the settings. */
    private void unlocked(String pin) throws Exception {
        AppLockManager.setPin(c, pin);
        AppLockManager.unlockSession(c);
    }

    private SettingsActivity open(String section) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent(c, SettingsActivity.class).putExtra("category", section)).setup().get();
        idle();
        return a;
    }

    private static <T extends Activity> T build(Intent intent) throws Exception {
        // The class comes from the intent's component name, so the caller's T is not checked here.
        // A mismatch shows up as ClassCastException where the result is assigned.
        @SuppressWarnings("unchecked") Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** The next started activity of this class, skipping others started before it. */
    private Intent started(Class<?> type) {
        // Consumes the started-activity queue, so intents skipped here are gone for later calls.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) return next;
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Clicks the view that shows this text, or the settings row that holds it. */
    private static void click(Activity a, String text) {
        View v = texts(a, text).get(0);
        // Goes one level up only, to the parent row, when the label TextView itself has no
        // listener.
        if (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static List<TextView> texts(Activity a, String text) {
        List<TextView> out = new ArrayList<>();
        // Matches by prefix, so a view whose text continues past the label is found too.
        for (TextView v : views(a, TextView.class)) if (v.getText().toString().startsWith(text)) out.add(v);
        return out;
    }

    private static <T extends View> List<T> views(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    /**
     * Depth-first, with the parent before its children, so get(0) is the first matching view in
     * tree order.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void until(BooleanSupplier done) throws Exception {
        // Uses nanoTime with a 20 s deadline. The condition is checked before each idle and 20 ms
        // sleep.
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            idle();
        }
    }
}
