/*
 * Robolectric tests that drive the dispatcher HUD and the screens it leads to against a local
 * server, checking both what each screen shows and what the server's /state holds afterwards.
 * Before each test, server() resets the host and has VERA raise a new alarm, so each test starts
 * from that alarm alone. The HUD's page is stood in for by calling its MayakNative bridge directly
 * once onPageFinished has been fired by hand. Background work is waited on by polling with
 * until(), or by scanning thread stacks for ScheduleActivity frames while the test holds the
 * Server's monitor, so a screen can act before a reply is handled.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selvilor.app.SosTest.alarm;
import static ru.selvilor.app.SosTest.click;
import static ru.selvilor.app.SosTest.shows;
import static ru.selvilor.app.SosTest.token;
import static ru.selvilor.app.SosTest.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ru.selvilor.server.Server;

/** The HUD and what is reached from it: incident actions, incident chat, duty schedule, phone readiness. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    /**
     * Sign-in identities and the crew group id used throughout: ANNA dispatches, BORIS reads what
     * is sent to the crew, VERA raises alarms.
     */
    static final String ANNA = "+79990000001", BORIS = "+79990000002", VERA = "+79990000003", GROUP = "5c1f7a2e-8d4b-4e6a-9f3c-2b7d1e0a6c41";
    /**
     * The Robolectric application, used as the Context for every Api call, intent and cache
     * lookup.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh UUID per test, set in server(), so server state from earlier tests never matches it.
     */
    private String alarmId;

    /**
     * Runs before every test: Host.reset() first, then a POST /alarms signed with VERA's token
     * creates the alarm under alarmId.
     */
    @Before public void server() throws Exception {
        Host.reset();
        alarmId = UUID.randomUUID().toString();
        Api.call(Host.BASE, token(VERA), "POST", "/alarms", Api.obj("id", alarmId));
    }

    /** The HUD as the dashboard's "ОТКРЫТЬ ВЫЗОВ" opens it, with hud.html loaded. */
    private HudActivity hud() {
        // setup() takes the activity through create, start and resume with the alarm id extra, as
        // the dashboard's button would.
        HudActivity hud = Robolectric.buildActivity(HudActivity.class, new Intent(app, HudActivity.class).putExtra("alarm", alarmId)).setup().get();
        WebView web = find(hud, WebView.class);
        assertEquals("https://appassets.androidplatform.net/assets/hud.html", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand;
        // after this the HUD pushes its state into the page by evaluating script.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return hud;
    }

    /**
     * Returns the first view of the given type in SosTest.views order, and fails with an
     * AssertionError instead of returning null when none exists.
     */
    private static <T> T find(Activity a, Class<T> type) {
        for (View v : SosTest.views(a)) if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static HudActivity.Bridge bridge(HudActivity hud) {
        // Fetches the object registered under "MayakNative", so a test can call what the page's
        // JavaScript would call.
        return (HudActivity.Bridge) shadowOf(find(hud, WebView.class)).getJavascriptInterface("MayakNative");
    }

    /** The bytes of each voice handed to the media player, read from its decrypted listen- file. */
    private List<byte[]> heard() {
        // The returned list fills as playback happens: each time the shadow media player asks for
        // a source's info, the provider copies the first listen- file in the cache dir and reports
        // 1000 ms of media.
        List<byte[]> heard = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // If no listen- file exists, index 0 throws, and the failure surfaces as an
            // AssertionError.
            try { heard.add(Files.readAllBytes(app.getCacheDir().listFiles((dir, name) -> name.startsWith("listen-"))[0].toPath())); } catch (Exception e) { throw new AssertionError(e); }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return heard;
    }

    /**
     * Reads the whole /state as the signed-in user and picks out this test's alarm.
     */
    private JSONObject serverAlarm() throws Exception { return alarm(Api.call(app, "GET", "/state", null), alarmId); }

    @Test public void hudShowsTheAlarmAndItsBridgeAssignsSetsStatusAndCloses() throws Exception {
        Host.signIn(app, ANNA);
        HudActivity hud = hud();
        WebView web = find(hud, WebView.class);
        // Polls until the HUD has pushed its state script; the next line then checks that the
        // script is about this alarm.
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("MayakHUD.setState"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(alarmId));

        HudActivity.Bridge page = bridge(hud);
        // Closing straight from the new alarm is refused and only shows this toast; the same close
        // succeeds later, after a crew is assigned and the status is enroute.
        page.setStatus("closed");
        until(() -> "Недопустимый статус".equals(ShadowToast.getTextOfLatestToast()));
        page.assignGroup(GROUP);
        page.setStatus("enroute");
        page.closeIncident("helped", "Клиент в безопасности");
        until(() -> "closed".equals(serverAlarm().getString("status")));
        JSONObject state = Api.call(app, "GET", "/state", null);
        assertEquals("helped", alarm(state, alarmId).getJSONObject("incident_result").getString("outcome"));
        assertEquals(GROUP, state.getJSONArray("assignments").getJSONObject(0).getString("group_id"));
        JSONArray events = state.getJSONArray("events");
        StringBuilder kinds = new StringBuilder();
        // Events are walked from the end back, which gives the creation-first order the expected
        // string uses; any body starting with the lock is compared by that prefix alone.
        for (int i = events.length() - 1; i >= 0; i--) kinds.append(events.getJSONObject(i).getString("kind")).append(':').append(events.getJSONObject(i).getString("body").startsWith("🔒") ? "🔒" : events.getJSONObject(i).getString("body")).append(' ');
        // The assignment alone produces status:accepted before the explicit enroute, and the
        // encrypted message event sits between enroute and the result.
        assertEquals("created: assignment:Дежурная смена status:accepted status:enroute message:🔒 result:helped status:closed ", kinds.toString());
    }

    @Test public void incidentChatMessageReachesTheResponderDecrypted() throws Exception {
        // The crew is assigned on the server with ANNA's token before anyone signs in, so BORIS's
        // group is on the incident when the chat opens.
        Api.call(Host.BASE, token(ANNA), "POST", "/alarms/" + alarmId + "/assign", Api.obj("group_ids", new JSONArray().put(GROUP)));
        Host.signIn(app, BORIS);
        // SecureTransport is readied while signed in as BORIS, and only then does ANNA sign in and
        // write.
        SecureTransport.ensureReady(app);
        Host.signIn(app, ANNA);
        HudActivity hud = hud();
        // The chat action needs the loaded alarm, so the test waits for hud.alarm before calling
        // it.
        until(() -> hud.alarm != null);
        bridge(hud).action("incidentChat");
        // The bridge call posts its work to the main looper; idling runs it so the started intent
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(hud).getNextStartedActivity();
        assertEquals(IncidentChatActivity.class.getName(), open.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(IncidentChatActivity.class, open).setup().get();
        until(() -> shows(chat, "Сообщений пока нет"));
        find(chat, EditText.class).setText("Нужна вторая машина");
        click(chat, "Отправить");
        until(() -> shows(chat, "Сообщений: 1"));
        find(chat, EditText.class).setText("Клиент у подъезда");
        click(chat, "Отправить");
        until(() -> shows(chat, "Сообщений: 2"));
        // A 1800-byte payload whose exact bytes are later compared with what playback reads.
        byte[] sound = "siren-".repeat(300).getBytes(StandardCharsets.UTF_8);
        SecureTransport.sendAlarmVoice(app, alarmId, sound, "audio/mp4", 2);

        // Each text and voice opens once per phone; reloads and other screens read what it opened.
        Host.signIn(app, BORIS);
        // A copy of ANNA's intent, so BORIS opens the same alarm's chat with the same extras.
        Activity other = Robolectric.buildActivity(IncidentChatActivity.class, new Intent(open)).setup().get();
        until(() -> shows(other, "Нужна вторая машина") && shows(other, "Клиент у подъезда"));
        assertTrue(shows(other, "Анна Соколова"));
        // Ten simulated seconds, each with a short real pause, let refreshes and background work
        // run; both texts must still be shown afterwards.
        for (int second = 0; second < 10; second++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(300); }
        assertTrue(shows(other, "Нужна вторая машина") && shows(other, "Клиент у подъезда"));
        // The same chat, reached the other way: alarm detail, then its "Чат" entry.
        StartPathTest.Screens s = new StartPathTest.Screens();
        Activity detail = s.open(new Intent(app, MainActivity.class).putExtra("open_alarm", alarmId));
        s.until(() -> shows(detail, "СВЯЗЬ И ДЕЙСТВИЯ"));
        StartPathTest.tap(detail, "Чат");
        Activity again = s.until(IncidentChatActivity.class);
        s.until(() -> shows(again, "Нужна вторая машина") && shows(again, "Клиент у подъезда"));
        // The provider is installed before any tap, so the first play is already captured.
        List<byte[]> heard = heard();
        for (int play = 1; play <= 2; play++) {
            StartPathTest.tap(again, "▶ Голосовое сообщение");
            // An effectively final copy of the loop counter for the lambda.
            int plays = play;
            s.until(() -> heard.size() == plays);
            // The player's dialog is dismissed so the next tap reaches the chat row again.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Both plays must yield the bytes ANNA sent, so the second play reads the same content as
        // the first.
        assertArrayEquals(sound, heard.get(0));
        assertArrayEquals(sound, heard.get(1));
        s.close();
    }

    @Test public void aVoiceInTheClientsProgressIsForwardedToHerOtherOpenAlarm() throws Exception {
        String other = UUID.randomUUID().toString();
        // A second open alarm of VERA's, the forwarding target.
        Api.call(Host.BASE, token(VERA), "POST", "/alarms", Api.obj("id", other));
        Host.signIn(app, VERA);
        // VERA's SecureTransport is readied before ANNA sends, as BORIS's is in the chat test.
        SecureTransport.ensureReady(app);
        Host.signIn(app, ANNA);
        byte[] sound = "siren-".repeat(300).getBytes(StandardCharsets.UTF_8);
        SecureTransport.sendAlarmVoice(app, alarmId, sound, "audio/mp4", 2);

        // Vera's help home: a long press on the voice in «Ход вызова» lists both open alarms; she picks the other.
        Host.signIn(app, VERA);
        // Marks alarmId as VERA's own delivered alarm, so her home screen shows its progress.
        Api.prefs(app).edit().putString("alarm", alarmId).putBoolean("delivered", true).commit();
        StartPathTest.Screens s = new StartPathTest.Screens();
        Activity home = s.open(new Intent(app, MainActivity.class).putExtra("show_home", true));
        s.until(() -> shows(home, "Ход вызова") && shows(home, "▶ Голосовое"));
        // The first TextView reading exactly "▶ Голосовое" is taken; the loop then climbs its
        // parents to the long-clickable row that holds it.
        View row = StartPathTest.views(home, View.class).stream().filter(v -> v instanceof android.widget.TextView && "▶ Голосовое".contentEquals(((android.widget.TextView) v).getText())).findFirst().get();
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(pick.getListView().isShown());
        // Both of VERA's open alarms are offered.
        assertEquals(2, pick.getListView().getAdapter().getCount());
        JSONArray alarms = Api.call(app, "GET", "/state", null).getJSONArray("alarms");
        // The list is taken to follow the order of alarms in /state, so the index of the other
        // alarm there is the one clicked.
        shadowOf(pick).clickOnItem(other.equals(alarms.getJSONObject(0).getString("id")) ? 0 : 1);
        s.until(() -> "🔒 Голосовое переслано E2EE".equals(ShadowToast.getTextOfLatestToast()));

        // The dispatcher plays it in the other alarm's chat: the bytes Anna recorded.
        Host.signIn(app, ANNA);
        // ANNA opens the other alarm's chat directly by its id.
        Activity chat = s.open(new Intent(app, IncidentChatActivity.class).putExtra("alarm", other));
        s.until(() -> shows(chat, "▶ Голосовое сообщение"));
        List<byte[]> heard = heard();
        StartPathTest.tap(chat, "▶ Голосовое сообщение");
        s.until(() -> heard.size() == 1);
        assertArrayEquals(sound, heard.get(0));
        s.close();
    }

    @Test public void assigningACrewInTheAlarmDetailAcceptsItAndTheDetailLeadsOnToTheClose() throws Exception {
        Host.signIn(app, ANNA);
        StartPathTest.Screens s = new StartPathTest.Screens();
        Activity home = s.open(new Intent(app, MainActivity.class).putExtra("open_alarm", alarmId));
        // The detail offers crew assignment while the alarm is still new.
        s.until(() -> shows(home, "НАЗНАЧИТЬ ГБР И ПРИНЯТЬ   ›"));
        StartPathTest.tap(home, "НАЗНАЧИТЬ ГБР И ПРИНЯТЬ   ›");
        Activity map = s.until(MapActivity.class);
        s.until(() -> shows(map, "Дежурная смена"));
        StartPathTest.tap(map, "Выбрать Дежурная смена");
        StartPathTest.tap(map, "✓  Назначить ГБР · 1");
        // Success means both the toast and the map having closed, leaving the detail on top again.
        s.until(() -> "Назначение ГБР сохранено.".equals(ShadowToast.getTextOfLatestToast()) && s.top() == home);
        assertEquals("accepted", serverAlarm().getString("status"));
        // Each step's button appears only after the previous status is stored: tap it, confirm the
        // dialog, then wait for the server to report the matching status.
        for (String[] step : new String[][]{{"ГБР ВЫЕХАЛА", "enroute"}, {"ГБР НА МЕСТЕ", "arrived"}, {"ЗАВЕРШИТЬ ВЫЗОВ", "closed"}}) {
            s.until(() -> shows(home, step[0] + "   ›"));
            StartPathTest.tap(home, step[0] + "   ›");
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            s.until(() -> step[1].equals(serverAlarm().getString("status")));
        }
        s.close();
    }

    @Test public void dutyScheduleFromTheHudPlansAShift() throws Exception {
        Host.signIn(app, ANNA);
        HudActivity hud = hud();
        // The bridge's schedule action starts ScheduleActivity; idling runs the posted start.
        bridge(hud).action("schedule");
        shadowOf(Looper.getMainLooper()).idle();
        Activity schedule = SosTest.startActivity(shadowOf(hud).getNextStartedActivity());
        assertTrue(schedule instanceof ScheduleActivity);
        until(() -> shows(schedule, "На эту неделю записей нет"));
        // Saves the form's defaults, which yield the BORIS duty entry from 09:00 to 17:00 in the
        // crew named in the next assertions.
        planShift(schedule);
        until(() -> shows(schedule, "Записей: 1 · нажмите запись для управления"));
        assertTrue(shows(schedule, "Борис Ковалёв · Дежурство"));
        assertTrue(shows(schedule, "09:00–17:00 · Дежурная смена"));
    }

    @Test public void scheduleShowsTheWeekItsLabelNames() throws Exception {
        Host.signIn(app, ANNA);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        until(() -> shows(schedule, "На эту неделю записей нет"));
        planShift(schedule);
        until(() -> shows(schedule, "Записей: 1 · нажмите запись для управления"));
        // The week's own arrows stand beside its label; the header's "‹" leaves the screen.
        TextView label = null;
        // The last TextView containing " — " is the week label; its parent holds the week arrows
        // at children 0 and 2.
        for (View view : SosTest.views(schedule))
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(" — ")) label = (TextView) view;
        ViewGroup arrows = (ViewGroup) label.getParent();
        // The previous week's answer has come but is not shown yet when "›" brings this week back.
        Server server = Host.start();
        synchronized (server) {
            // "‹" requests the previous week; the inner loop waits until that request is actually
            // running.
            arrows.getChildAt(0).performClick();
            while (!scheduleWorking()) Thread.sleep(5);
        }
        while (scheduleWorking()) Thread.sleep(5);
        // "›" returns to this week, and the next checks require this week's single entry, not the
        // empty previous week.
        arrows.getChildAt(2).performClick();
        until(() -> shows(schedule, "Записей: 1 · нажмите запись для управления"));
        assertTrue(shows(schedule, "Борис Ковалёв · Дежурство"));
    }

    @Test public void scheduleClosedWhileItsRequestsRunShowsAndLoadsNothing() throws Exception {
        Host.signIn(app, ANNA);
        ActivityController<ScheduleActivity> screen = Robolectric.buildActivity(ScheduleActivity.class).setup();
        ScheduleActivity schedule = screen.get();
        until(() -> shows(schedule, "На эту неделю записей нет"));
        planShift(schedule);
        until(() -> shows(schedule, "Записей: 1 · нажмите запись для управления"));
        // The change history and a second shift are asked for, and the screen closes before either answer.
        Server server = Host.start();
        synchronized (server) {
            StartPathTest.tap(schedule, "Борис Ковалёв · Дежурство");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            planShift(schedule);
            screen.pause().stop().destroy();
        }
        // Dialogs shown so far; a late answer must not add any.
        int shown = ShadowDialog.getShownDialogs().size();
        // Waits until the screen's threads have ended and the server holds both shifts, so the
        // save still completed after the screen closed.
        until(() -> !scheduleWorking() && Api.call(app, "GET", "/schedule", null).getJSONArray("entries").length() == 2);
        while (scheduleWorking()) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** "＋ Запланировать смену" saved as the form fills it. */
    private static void planShift(Activity schedule) {
        // Opens the plan form, idles so its dialog is shown, then saves it unchanged with the
        // positive button.
        click(schedule, "＋ Запланировать смену");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Whether a task of the schedule screen is still running on a thread of its own. */
    private static boolean scheduleWorking() {
        // Scans every live thread except the caller, true as soon as one frame's class name equals
        // ScheduleActivity's exactly.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread())
                for (StackTraceElement frame : thread.getValue()) if (frame.getClassName().equals(ScheduleActivity.class.getName())) return true;
        return false;
    }

    @Test public void phoneReadinessFromTheHudAndTheSetupWizardToItsEnd() throws Exception {
        Host.signIn(app, ANNA);
        HudActivity hud = hud();
        bridge(hud).action("phoneSetup");
        shadowOf(Looper.getMainLooper()).idle();
        Activity list = SosTest.startActivity(shadowOf(hud).getNextStartedActivity());
        assertTrue(shows(list, "Проверка звонков и уведомлений"));
        // The passed checks open once above the closing buttons, however often they are asked for.
        String passed = null;
        // Keeps the last text with the passed-checks prefix; its count is checked against the rows
        // below.
        for (String t : Start.texts(list)) if (t.startsWith("Пройденные проверки · ")) passed = t;
        // Three taps must still leave one copy of the passed rows on screen.
        for (int tap = 0; tap < 3; tap++) click(list, passed);
        List<String> texts = Start.texts(list);
        int rows = 0, last = -1;
        // Counts the passed rows and remembers the index of the last one.
        for (int i = 0; i < texts.size(); i++) if (texts.get(i).startsWith("Разрешено / подтверждено · ")) { rows++; last = i; }
        assertEquals("Пройденные проверки · " + rows, passed);
        // The passed rows end above the closing "Продолжить" button.
        assertTrue(last < texts.indexOf("Продолжить"));

        // The wizard mode is chosen by the setup_wizard extra and has eight steps.
        Activity wizard = Robolectric.buildActivity(PhoneSetupActivity.class, new Intent(app, PhoneSetupActivity.class).putExtra("setup_wizard", true)).setup().get();
        assertTrue(shows(wizard, "Настройка телефона · 1 из 8"));
        // At most eight advances: "Далее" where offered, otherwise skipping confirmation, stopping
        // once the end screen shows.
        for (int step = 0; step < 8 && !shows(wizard, "Проверка завершена"); step++)
            click(wizard, shows(wizard, "Далее") ? "Далее" : "Продолжить без подтверждения");
        assertTrue(shows(wizard, "Проверка завершена"));
        click(wizard, "Завершить проверку и открыть Маяк");
        // Finishing the wizard closes it with RESULT_OK.
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }
}
