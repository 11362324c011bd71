/*
 * Covers the SOS flow against the test Host. The home-screen widget opens the confirm screen,
 * whose countdown saves an alarm that WatchService delivers and the widget tracks until the team
 * closes it. Further tests cover the confirm screen's no-account and cancel paths, a team phone
 * ringing and acknowledging through its notification action, and the staff dashboard in the help
 * tab. The static helpers, which other tests reuse, work on the Robolectric main looper and the
 * view tree. next turns the latest started-activity intent into a live activity. Each test starts
 * from Host.reset.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** SOS from the widget, its receipt on a team phone, and the help home. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class SosTest {
    static final String ANNA = "+79990000001", VERA = "+79990000003";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A check that may throw, so polled conditions can make API calls.
     */
    interface Check { boolean ok() throws Exception; }

    @Before public void server() throws Exception { Host.reset(); }

    /** Idles the main looper until the check holds (20 s at most). */
    static void until(Check check) throws Exception {
        // Fails after 20 s of wall time. The check runs before each idle and 50 ms sleep, so a
        // condition that already holds costs no idle.
        long end = System.currentTimeMillis() + 20_000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Another account's token, leaving this device's prefs alone. */
    static String token(String login) throws Exception {
        // Logs in through Host.BASE with an empty token, using the account's password from
        // Host.start(), and returns only the session token.
        return Api.call(Host.BASE, "", "POST", "/login", Api.obj("username", login, "password", Host.start().account(login).getString("password"))).getString("token");
    }

    static JSONObject alarm(JSONObject state, String id) {
        JSONArray alarms = state.optJSONArray("alarms");
        // Returns null when the state has no alarms array or no entry with this id.
        for (int i = 0; alarms != null && i < alarms.length(); i++) if (id.equals(alarms.optJSONObject(i).optString("id"))) return alarms.optJSONObject(i);
        return null;
    }

    static boolean shows(Activity a, String text) {
        for (String t : Start.texts(a)) if (t.contains(text)) return true;
        return false;
    }

    static List<View> views(Activity a) {
        List<View> out = new ArrayList<>();
        // Breadth-first walk of the decor view, so parents come before deeper views and click acts
        // on the shallowest match.
        ArrayDeque<View> todo = new ArrayDeque<>();
        todo.add(a.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            out.add(v);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    /** Clicks the first view showing this text or described by it. */
    static void click(Activity a, String label) {
        for (View v : views(a))
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) || label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) { v.performClick(); return; }
        fail("no view " + label);
    }

    private Activity next(Activity from) {
        // Checks the application queue first, then the given activity's own queue; one of the two
        // must hold an intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null && from != null) intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity startActivity(Intent intent) {
        // Builds the activity class named by the intent's component. An unknown class becomes an
        // AssertionError so the helper throws no checked exception.
        try { return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get(); }
        catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    @Test public void widgetCountdownRaisesTheAlarmAndTheWidgetFollowsIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Before sign-in the widget shows the sign-in prompt; refresh after sign-in switches it to
        // the ready text.
        int widget = widgets.createWidget(SosWidget.class, R.layout.widget_mayak);
        TextView status = widgets.getViewFor(widget).findViewById(R.id.widget_status);
        assertEquals("Войдите в Маяк", status.getText().toString());
        Host.signIn(app, VERA);
        SosWidget.refresh(app);
        assertEquals("Нажмите для помощи", status.getText().toString());

        widgets.getViewFor(widget).findViewById(R.id.widget_button).performClick();
        Activity confirm = next(null);
        assertTrue(confirm instanceof SosConfirmActivity);
        click(confirm, "SOS");
        // After 1.2 s the countdown text must read 3 s left. Three more seconds must finish the
        // screen with an alarm id saved under "alarm".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(shows(confirm, "Отправка через 3 сек · можно отменить"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(confirm.isFinishing());
        String id = Api.prefs(app).getString("alarm", "");
        assertFalse(id.isEmpty());
        // Until the alarm is delivered, the widget shows the waiting state.
        assertEquals("Тревога ожидает связи", status.getText().toString());

        Activity home = next(confirm);
        until(() -> shows(home, "Вера Лебедева"));
        assertTrue(shows(home, "Передаём тревогу…"));
        // Robolectric records the started service without running it, so the service is built with
        // that intent and startCommand drives the delivery.
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(WatchService.class.getName(), watch.getComponent().getClassName());
        ServiceController<WatchService> service = Robolectric.buildService(WatchService.class, watch).create().startCommand(0, 1);
        try {
            until(() -> Api.prefs(app).getBoolean("delivered", false));
            // After delivery the server still holds the alarm as "new", and the widget must then
            // report that the server accepted it.
            assertEquals("new", alarm(Api.call(app, "GET", "/state", null), id).getString("status"));
            until(() -> "Тревога принята сервером".contentEquals(status.getText()));

            // The team closes the alarm: the realtime event brings the client's phone back to the idle widget.
            String anna = token(ANNA);
            // Both calls use ANNA's token, not this device's prefs, so this phone stays signed in
            // as VERA and learns of the closure only through its realtime connection.
            Api.call(Host.BASE, anna, "POST", "/alarms/" + id + "/result", Api.obj("outcome", "helped"));
            Api.call(Host.BASE, anna, "POST", "/alarms/" + id + "/status", Api.obj("status", "closed"));
            until(() -> "Нажмите для помощи".contentEquals(status.getText()));
            // Closing clears the stored alarm id.
            assertEquals("", Api.prefs(app).getString("alarm", ""));
        } finally { service.destroy(); }
    }

    @Test public void confirmScreenSendsNothingWithoutAnAccountOrWhenCancelled() throws Exception {
        SosConfirmActivity confirm = Robolectric.buildActivity(SosConfirmActivity.class).setup().get();
        // Without an account, "send now" shows the sign-in notice and leaves the screen open.
        click(confirm, "Отправить сейчас");
        assertTrue(shows(confirm, "Войдите в Маяк для отправки тревоги"));
        assertFalse(confirm.isFinishing());
        // A countdown that ends with no account leaves the screen able to start the next one.
        click(confirm, "SOS");
        // Five seconds covers the whole countdown. It must end on the same notice, not finish the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shows(confirm, "Войдите в Маяк для отправки тревоги"));

        Host.signIn(app, VERA);
        click(confirm, "SOS");
        // After 2 s the countdown is still running. Cancel plus 5 more seconds must close the
        // screen with no alarm id stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shows(confirm, "Отправка через"));
        click(confirm, "Отмена");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(confirm.isFinishing());
        assertEquals("", Api.prefs(app).getString("alarm", ""));
    }

    @Test public void teamPhoneRingsForANewAlarmAndItsSilenceActionAcknowledges() throws Exception {
        // The siren is a process-wide singleton; an earlier test's application may have made it.
        Field siren = SosDelivery.class.getDeclaredField("audio");
        siren.setAccessible(true);
        // Nulling the static field makes the siren be built again, so its audio focus goes through
        // this test's AudioManager shadow.
        siren.set(null, null);
        Host.signIn(app, ANNA);
        ServiceController<WatchService> service = Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
        try {
            // Waits for the service to record its realtime connection before VERA posts the alarm,
            // so the alarm is posted while the connection is up.
            until(() -> Api.prefs(app).getBoolean("realtime", false));
            String id = UUID.randomUUID().toString();
            Api.call(Host.BASE, token(VERA), "POST", "/alarms", Api.obj("id", id));

            NotificationManager manager = app.getSystemService(NotificationManager.class);
            StatusBarNotification[] found = new StatusBarNotification[1];
            // Alarm notifications are tagged "sos:" plus the alarm id. The match is kept in a
            // one-slot array because a lambda cannot assign a local variable.
            until(() -> { for (StatusBarNotification n : manager.getActiveNotifications()) if (("sos:" + id).equals(n.getTag())) found[0] = n; return found[0] != null; });
            Notification note = found[0].getNotification();
            assertEquals("Вера Лебедева · нужна помощь", note.extras.getString(Notification.EXTRA_TEXT));
            shadowOf(Looper.getMainLooper()).idle();
            AudioManager audio = app.getSystemService(AudioManager.class);
            // The siren must request audio focus with alarm usage.
            assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());

            assertEquals("Выключить сирену", note.actions[0].title.toString());
            // Sending the first action's PendingIntent stands for the silence tap. The test then
            // polls /state for an ack event with this alarm id, and the focus request must be the
            // one abandoned.
            note.actions[0].actionIntent.send();
            until(() -> {
                JSONArray events = Api.call(app, "GET", "/state", null).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) if ("ack".equals(events.getJSONObject(i).getString("kind")) && id.equals(events.getJSONObject(i).getString("alarm_id"))) return true;
                return false;
            });
            assertEquals(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        } finally { service.destroy(); }
    }

    @Test public void helpHomeTabShowsTheStaffDashboardWithTheOpenAlarm() throws Exception {
        // VERA raises an alarm before ANNA signs in, so the dashboard has exactly one open call.
        Api.call(Host.BASE, token(VERA), "POST", "/alarms", Api.obj("id", UUID.randomUUID().toString()));
        Host.signIn(app, ANNA);
        Activity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // The help tab is reached from ScheduleActivity and must open MainActivity.
        click(schedule, "Помощь");
        Activity home = next(schedule);
        assertTrue(home instanceof MainActivity);
        // The header counts open calls, and with no closed alarms the recent section stays hidden.
        until(() -> shows(home, "ОПЕРАТИВНЫЕ ВЫЗОВЫ · 1"));
        assertTrue(shows(home, "Оперативный центр"));
        assertTrue(shows(home, "Вера Лебедева"));
        assertFalse(shows(home, "НЕДАВНО ЗАВЕРШЕНЫ"));
        // Opening the call must start HudActivity.
        click(home, "ОТКРЫТЬ ВЫЗОВ  →");
        assertEquals(HudActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
