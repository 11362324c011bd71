/*
 * Tests of the opt-in diagnostics in settings, using a signed-in account on a reset server.
 * Consent is given in a dialog; a problem mark and the collected counters are then sent. The
 * sending is held back by the Wi-Fi-only rule until that rule is switched off. The results are
 * read both from the admin summary screen and from the server. The static helpers walk the
 * window's view tree to find, click and read views by their exact text.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        // A signed-in account is needed, because both sending and the summary go to the server as
        // this user.
        Host.signIn(app, "+79990000001");
    }

    @Test public void consentedMarkReachesTheAdminSummary() throws Exception {
        Activity settings = consent();
        click(settings, "Отметить проблему для диагностики");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Robolectric's network is mobile, so the default Wi-Fi-only rule holds the counters back.
        assertTrue(send(settings).startsWith("Включена отправка только по Wi"));
        // The held-back send leaves a scheduled job that runs the diagnostics job service.
        assertEquals(TestDiagnosticJob.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(TestTelemetry.JOB).getService().getClassName());
        click(settings, "Отправлять отчёты только по Wi\u2011Fi");
        // Switching off the Wi-Fi-only rule lets the same send go through at once.
        assertEquals("Отчёт отправлен. Получение подтверждено сервером.", send(settings));

        View summary = find(settings.getWindow().getDecorView(), "Сводка тестирования · устройства и ошибки");
        // The summary row shows only once the settings screen has loaded it, so the test waits
        // before clicking it.
        waitFor(summary::isShown);
        summary.performClick();
        // Robolectric records the start request without running the new screen, so the test builds
        // that screen from the intent that was recorded.
        Activity screen = Robolectric.buildActivity(TestDiagnosticsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        waitFor(() -> find(screen.getWindow().getDecorView(), "События и задержки") != null);
        click(screen, "События и задержки");
        View details = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The details dialog lists the marked problem as one event.
        assertTrue(text(details).contains("Участник: диалог завис · версия-код 116\nСобытий: 1"));
    }

    @Test public void withdrawnConsentDeletesTheReportsOnTheServer() throws Exception {
        Activity settings = consent();
        click(settings, "Отправлять отчёты только по Wi\u2011Fi");
        assertEquals("Отчёт отправлен. Получение подтверждено сервером.", send(settings));
        click(settings, "Тестовая диагностика включена · отключить");
        assertEquals("Сервер подтвердил удаление диагностических отчётов.", send(settings));
        // After consent is withdrawn, the server's summary has no devices left.
        assertEquals(0, Api.call(app, "GET", "/diagnostics/summary", null).getJSONArray("devices").length());
    }

    /** The diagnostics settings with consent given in its dialog. */
    private Activity consent() {
        // The "category" extra opens settings straight at the diagnostics section.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("category", "diagnostics")).setup().get();
        click(settings, "Тестовая диагностика · включить");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that the consent click queued, so the screen shows the enabled
        // state before the tests look for it.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps "send" and returns the outcome shown under it. */
    private static String send(Activity settings) throws Exception {
        View send = find(settings.getWindow().getDecorView(), "Отправить накопленные счётчики");
        ViewGroup group = (ViewGroup) send.getParent();
        send.performClick();
        // The button is taken to be disabled while the send runs, so waiting for it to be enabled
        // again waits for the outcome.
        waitFor(send::isEnabled);
        // The outcome is the view placed right after the button in the same parent.
        return ((TextView) group.getChildAt(group.indexOfChild(send) + 1)).getText().toString();
    }

    private static void click(Activity activity, String text) {
        // The view is found by exact text; if none matches, find returns null and the click
        // throws, which fails the test.
        find(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose whole text equals the
     * given text, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View view) {
        // Each TextView adds its text and a newline, in tree order, so a check for two lines can
        // match either across two TextViews or within one.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 300 rounds of 20 ms plus the looper idling, about 6 s in all, before the final
        // check fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
