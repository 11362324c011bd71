/*
 * Follows the app's start path end to end under Robolectric through Screens, a small model of the
 * activity back stack. open builds an activity or hands a single-top intent to the running
 * instance, and pump runs the main looper, opens each start it finds and drops finished
 * activities. until repeats pump for up to 20 s, stopping when the top activity or a condition
 * matches. tap and views find controls through the decor view by their visible text, so each step
 * names what a person sees. Account and preference results are then checked through Api and
 * Api.prefs.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start path as a person follows it: launch, login form, first-run guide, PIN, profile form, theme, chats home. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty stack.
     */
    private final Screens s = new Screens();

    @Before public void server() throws Exception { Host.reset(); AppLockManager.lockNow(); }
    /**
     * Every activity still on the stack is torn down, so none stays resumed into the next test.
     */
    @After public void close() { s.close(); }

    @Test public void aFreshLaunchShowsTheLoginForm() throws Exception {
        s.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(c, SplashActivity.class));
        // The intro plays on the first launch of the process only.
        if (shows(s.top(), "Пропустить")) tap(s.top(), "Пропустить");
        MainActivity login = s.until(MainActivity.class);
        // The login form must hold exactly two EditText fields. The next test fills them in the
        // order they appear in the view tree.
        assertEquals(2, views(login, EditText.class).size());
        assertTrue(shows(login, "Войти") && shows(login, "Забыли PIN?"));
    }

    @Test public void signingInThroughTheFormLeadsThroughTheGuideToTheChatsHome() throws Exception {
        s.open(new Intent(c, SplashActivity.class));
        MainActivity login = s.until(MainActivity.class);
        List<EditText> fields = views(login, EditText.class);
        // Fields are chosen by their order in the view tree, so reordering the form's inputs
        // changes which value goes where.
        fields.get(0).setText("+79990000002"); fields.get(1).setText("mayak-boris-2");
        tap(login, "Войти");
        AppLockActivity lock = s.until(AppLockActivity.class);
        fields = views(lock, EditText.class);
        // The same PIN goes into both fields of the lock screen.
        fields.get(0).setText("2468"); fields.get(1).setText("2468");
        tap(lock, "Сохранить PIN");
        LinkFirstRunActivity guide = s.until(LinkFirstRunActivity.class);
        tap(guide, "Начать настройку");
        fields = views(guide, EditText.class);
        fields.get(0).setText("Борислав"); fields.get(1).setText("Ковалёв");
        tap(guide, "Сохранить имя и фамилию");
        // until polls for up to 20 s for each label before tapping it, so a label that appears
        // only after earlier work finishes is still found. A label that repeats is tapped once for
        // each time it appears.
        for (String step : new String[]{"Продолжить без фотографии", "Продолжить или настроить позже", "Продолжить", "Настроить позже", "Настроить позже", "Проверю позже", "Оставить обычный размер", "Открыть чаты"}) {
            s.until(() -> shows(guide, step));
            tap(guide, step);
        }
        LinkProfileSetupActivity profile = s.until(LinkProfileSetupActivity.class);
        s.until(() -> shows(profile, "Продолжить без аналитики"));
        tap(profile, "Продолжить без аналитики");
        tap(s.until(ThemeIntroActivity.class), "Продолжить");
        ChatActivity home = s.until(ChatActivity.class);
        s.until(() -> shows(home, "Диалогов: 0 · удерживайте диалог, чтобы закрепить"));
        // After the flow, the server state is read back: the name entered in the guide, and an
        // analytics consent of 0 after the step that continues without analytics.
        assertEquals("Борислав Ковалёв", Api.call(c, "GET", "/account/profile", null).getJSONObject("user").getString("name"));
        assertEquals(0, Api.call(c, "GET", "/link/profile", null).getJSONObject("profile").getInt("analytics_consent"));
        // The next launch goes behind the splash's prefetch straight to the chats home.
        s.close();
        // The splash is opened again on the emptied stack, and it must hold exactly one splash
        // view.
        s.open(new Intent(c, SplashActivity.class));
        assertEquals(1, views(s.top(), GriffinSplashView.class).size());
        s.until(ChatActivity.class);
        // A single entry means every screen before the chats home has finished, because drop
        // removes finishing activities on each pump.
        assertEquals(1, s.stack.size());
    }

    @Test public void anInvitationLinkSignsInItsPersonAndStartsTheGuide() throws Exception {
        // The view intent carries an invitation path. Once the login screen shows, the latest
        // dialog must be the invitation sign-in confirmation.
        s.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/link/i/vera-invite-2b7d1e0a6c41")).setClass(c, SplashActivity.class));
        s.until(MainActivity.class);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Вход по приглашению", Shadows.shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.until(AppLockActivity.class);
        // The entry second from the top is the guide, so the lock screen covers the guide.
        assertEquals(LinkFirstRunActivity.class, s.stack.get(s.stack.size() - 2).get().getClass());
        assertEquals(Host.start().account("vera").getString("id"), Api.prefs(c).getString("user_id", ""));
        assertEquals("https://app.example/link", Api.prefs(c).getString("server", ""));
    }

    @Test public void anInvitationLinkPastedAtTheLoginFormSignsItsPersonIn() throws Exception {
        s.open(new Intent(c, SplashActivity.class));
        MainActivity login = s.until(MainActivity.class);
        // The unknown token goes first to check the error dialog, then the valid link. The loop
        // breaks after the valid link, and the lock screen is awaited below it.
        for (String link : new String[]{"https://app.example/link/i/made-up-token", "https://app.example/link/i/vera-invite-2b7d1e0a6c41"}) {
            tap(login, "Войти по ссылке / старому коду");
            AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) Shadows.shadowOf(paste).getView()).setText(link);
            paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (link.contains("vera")) break;
            // Waits until a newer dialog takes the place of the paste dialog as the latest one,
            // then checks that its message is the rejection text.
            s.until(() -> ShadowAlertDialog.getLatestAlertDialog() != paste);
            assertEquals("Приглашение недействительно или уже использовано", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // Both dialogs are dismissed before the next link opens a fresh paste dialog.
            paste.dismiss();
        }
        s.until(AppLockActivity.class);
        assertEquals(Host.start().account("vera").getString("id"), Api.prefs(c).getString("user_id", ""));
    }

    /**
     * The activity stack as the system keeps it: a start covers the top (a single-top start reaches
     * the running instance through onNewIntent, clearing what is above it), a finish uncovers the one below.
     */
    static final class Screens {
        /**
         * Index 0 is the bottom and the last entry is the top. A finishing activity stays listed
         * until drop removes it.
         */
        final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

        @SuppressWarnings("unchecked")
        Activity open(Intent intent) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // Single-top comes either from the intent's flag or from the launchMode that the
            // target activity declares in its manifest.
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            int at = -1;
            // The highest index among live instances of the target class is kept.
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName()) && !stack.get(i).get().isFinishing()) at = i;
            // The running instance is reused only when it is single-top and is either already on
            // top or asked for with CLEAR_TOP. Otherwise a new instance is built, even if one
            // already exists. For example, with a stack of [A, B, C] and a single-top B started
            // with CLEAR_TOP, C is finished and dropped and B gets the intent.
            if (at >= 0 && singleTop && (at == stack.size() - 1 || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                for (int i = stack.size() - 1; i > at; i--) stack.get(i).get().finish();
                // drop removes what was just finished and restarts and resumes the uncovered
                // instance before newIntent delivers the intent to it.
                drop();
                stack.get(at).newIntent(intent);
                return stack.get(at).get();
            }
            // The covered top is paused and stopped unless it is already finishing, in which case
            // drop handles it.
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            stack.add(c);
            return c.get();
        }

        /**
         * Throws IndexOutOfBoundsException on an empty stack, so callers check isEmpty first where
         * the stack can be empty.
         */
        Activity top() { return stack.get(stack.size() - 1).get(); }

        /** Lets the main looper run a moment, opens what was started and drops what finished. */
        void pump() throws Exception {
            // 20 ms of looper time lets delayed posts run before the application's start queue is
            // drained.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each open can post further starts, and the idle after it runs them before the queue
            // is polled again. This way a chain of starts is followed within one pump, and starts
            // with no component are skipped.
            for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) open(next);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            drop();
        }

        private void drop() {
            boolean uncovered = false;
            // The walk goes from the top down, so removing index i leaves every lower index valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().isFinishing()) continue;
                ActivityController<? extends Activity> gone = stack.remove(i);
                // After removal, i equals the size only when the removed entry was the top. That
                // entry is still resumed, so it is paused and stopped, and the entry below it is
                // uncovered. This also holds when several finished entries are stacked on top.
                if (i == stack.size()) { gone.pause().stop(); uncovered = true; }
                gone.destroy();
            }
            // The new top goes through restart and resume, as the system does when the activity
            // above it finishes.
            if (uncovered && !stack.isEmpty()) { stack.get(stack.size() - 1).restart().resume(); Shadows.shadowOf(Looper.getMainLooper()).idle(); }
        }

        <T extends Activity> T until(Class<T> type) throws Exception { until(() -> type.isInstance(top())); return type.cast(top()); }

        void until(Callable<Boolean> condition) throws Exception {
            // The limit is 20 s of wall-clock time, with pump run before each check and a 20 ms
            // pause between rounds.
            for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(20)) {
                pump();
                // The condition is asked only while something is on the stack, because conditions
                // usually read top().
                if (!stack.isEmpty() && condition.call()) return;
                // The failure names the top activity and its shown texts, or says nothing is on
                // screen when the stack is empty.
                if (System.currentTimeMillis() > end) throw new AssertionError("Не дождались; на экране " + (stack.isEmpty() ? "ничего" : top().getClass().getSimpleName() + " " + Start.texts(top())));
            }
        }

        /** The person leaves: every screen goes, top first, once what was already sent to them has arrived. */
        void close() {
            // Idling first lets pending messages reach the activities before they are torn down.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Entries leave from the top, and each one is paused, stopped and destroyed in that
            // order.
            for (int i = stack.size() - 1; i >= 0; i--) { ActivityController<? extends Activity> gone = stack.remove(i); if (i == stack.size()) gone.pause(); gone.stop().destroy(); }
            // A second idle runs whatever the teardown posted.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The match is exact against the shown texts, so a partial label is not found.
     */
    static boolean shows(Activity a, String text) { return Start.texts(a).contains(text); }

    /** Taps the shown view with this text or description, or the clickable row that holds it. */
    static void tap(Activity a, String label) {
        for (View v : views(a, View.class)) {
            // A view matches on the exact text of a TextView or on its exact content description.
            boolean named = v instanceof TextView && label.equals(((TextView) v).getText().toString()) || label.equals(String.valueOf(v.getContentDescription()));
            // Hidden matches are skipped, and views lists the tree depth-first, so the first shown
            // match in that order is the one tapped.
            if (!named || !v.isShown()) continue;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            // The loop above has already climbed to the nearest ancestor with a click listener, so
            // a label inside a clickable row taps the row. If no ancestor has a listener, the
            // topmost view reached is clicked.
            v.performClick();
            // Idling runs what the click posted before the next step reads the screen.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("Нет «" + label + "» на " + a.getClass().getSimpleName() + " " + Start.texts(a));
    }

    /**
     * Unlike Start.texts, views includes hidden views and the root itself, walked from the decor
     * view depth-first in child order.
     */
    static <T extends View> List<T> views(Activity a, Class<T> type) { List<T> out = new ArrayList<>(); walk(a.getWindow().getDecorView(), type, out); return out; }
    private static <T extends View> void walk(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), type, out);
    }
}
