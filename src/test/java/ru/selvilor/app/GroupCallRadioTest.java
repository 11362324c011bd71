/*
 * Runs group calls and the radio room end to end against the in-process server, which is reset
 * before each test. The app plays one account's phone, and the other accounts act through
 * CallsTest.as over the server's HTTP routes. Host.signIn switches the app to another account.
 * Each screen is built from the intent that the previous screen or notification left. Session
 * services are started by hand from the intents the app asked for, because Robolectric records
 * service starts without running them. Services started this way go into services so stop()
 * destroys them, and CallsTest.await polls until server state or screen text catches up.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selvilor.app.CallsTest.ANNA;
import static ru.selvilor.app.CallsTest.BORIS;
import static ru.selvilor.app.CallsTest.VERA;
import static ru.selvilor.app.CallsTest.as;
import static ru.selvilor.app.CallsTest.await;
import static ru.selvilor.app.CallsTest.click;
import static ru.selvilor.app.CallsTest.find;
import static ru.selvilor.app.CallsTest.login;
import static ru.selvilor.app.CallsTest.started;
import static ru.selvilor.app.CallsTest.texts;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The group call grown out of a 1:1 call, and the radio room. The app is one phone at a time;
 * another account's phone is played by test code over the server's HTTP routes. Robolectric runs
 * no JavaScript: where the radio page would report back, the test calls the MayakNative bridge as
 * the page (stubs/server/radio.html) does. Loads libsignal (x86-64 only).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCallRadioTest {
    /**
     * The Robolectric application that every screen and service here shares; its prefs hold
     * whichever account is signed in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service controller a test built and did not destroy itself, so stop() can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * The server is reset before the app so accounts are reloaded first. The microphone
     * permission, a PIN and an unlocked session are set up front so the call screens open without
     * a permission request or the lock screen.
     */
    @Before public void server() throws Exception {
        Host.reset();
        CallsTest.fresh(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppLockManager.setPin(app, "2580");
        AppLockManager.unlockSession(app);
    }

    /**
     * Services are destroyed before CallsTest.fresh(null) runs, so none of them is still running
     * while the app-wide state is cleared.
     */
    @After public void stop() throws Exception {
        for (ServiceController<?> s : services) s.destroy();
        CallsTest.fresh(null);
    }

    @Test public void aGroupCallStartedFromACallInvitesAThirdAccountWhoJoins() throws Exception {
        Host.signIn(app, ANNA);
        // anna and boris are session tokens that as() uses to act for those phones. For the third
        // account only its id is kept, because it later acts through the app itself.
        String anna = login(ANNA), boris = login(BORIS), vera = Host.start().account(VERA).getString("id");
        // Anna calls Boris as the people screens do, and Boris's phone answers.
        String call = Api.call(app, "POST", "/calls", Api.obj("callee_id", Host.start().account(BORIS).getString("id"))).getString("id");
        // Boris accepts over HTTP, so the call is already live when Anna's call screen opens.
        as(boris, "POST", "/calls/" + call + "/accept", Api.obj());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class).putExtra("call", call).putExtra("name", "Борис")).setup().get();
        services.add(Robolectric.buildService(CallSessionService.class, started(CallSessionService.class)).create().startCommand(0, 1));
        // The button appears once the first group-call sync says group calls are on.
        await(() -> texts(screen).contains("Добавить участника"), "the add-participant button");
        click(screen, "Добавить участника");
        // The picker is built from the intent that the click on the call screen started.
        Activity picker = Robolectric.buildActivity(ConferencePickerActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        await(() -> find(picker.getWindow().getDecorView(), CheckBox.class) != null, "the people to pick");
        CheckBox pick = find(picker.getWindow().getDecorView(), CheckBox.class);
        assertEquals("Вера Лебедева", pick.getText().toString());
        pick.setChecked(true);
        // The button label counts the checked people: with one box checked it reads "· 1".
        click(picker, "Позвонить · 1");
        // The picker only asks for the conference service. Starting it here makes it create the
        // room on the server, which gives ConferenceSessionService.current() its id.
        ServiceController<ConferenceSessionService> group = Robolectric.buildService(ConferenceSessionService.class, started(ConferenceSessionService.class)).create().startCommand(0, 1);
        services.add(group);
        String room = ConferenceSessionService.current().id();
        // room() returns an empty object until the room is listed for Anna. The wait holds until
        // the server reports the first key revision and the first room revision.
        await(() -> room(anna, room).getInt("key_revision") == 1 && room(anna, room).getInt("revision") == 1, "the leader's key");
        JSONObject created = room(anna, room);
        assertEquals(call, created.getString("source_call_id"));
        // The group call keeps the 1:1 call's dialog and stands among its messages.
        String direct = Api.call(app, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(Host.start().account(BORIS).getString("id")))).getString("id");
        ChatActivity dialog = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("thread_id", direct)).setup().get();
        // Three participants: Anna, Boris from the 1:1 call, and the invited third account.
        await(() -> texts(dialog).contains("📞 Групповой звонок · участников: 3 · идёт"), "the group call in Anna's dialog with Boris");
        assertEquals("invited", member(created, vera).getString("state"));
        Activity talk = Robolectric.buildActivity(ConferenceActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        await(() -> texts(talk).contains("Подготавливаем групповой разговор…") && texts(talk).contains("Вера Лебедева"), "Anna's group-call screen");
        // The service is taken out of the list before it is destroyed, so stop() does not destroy
        // it a second time. Anna's session ends before the app becomes the third account's phone.
        services.remove(group);
        group.destroy();

        // Vera's phone: the group-call sync (push, realtime or the foreground poll) brings the invitation.
        Host.signIn(app, VERA);
        // A direct sync stands in for whichever push, realtime event or poll would bring the
        // invitation.
        ConferenceManager.sync(app);
        await(() -> invitation(room) != null, "the group-call invitation");
        // The join screen is built from the intent saved in the invitation notification's
        // PendingIntent, which is what a tap would open.
        Activity joining = Robolectric.buildActivity(ConferenceActivity.class, shadowOf(invitation(room).contentIntent).getSavedIntent()).setup().get();
        services.add(Robolectric.buildService(ConferenceSessionService.class, started(ConferenceSessionService.class)).create().startCommand(0, 1));
        // The join is checked from Anna's side of the server, which also shows the room turning
        // active.
        await(() -> "joined".equals(member(room(anna, room), vera).getString("state")), "Vera in the room");
        assertEquals("active", room(anna, room).getString("status"));
        await(() -> texts(joining).contains("Вера Лебедева (вы)") && texts(joining).contains("Анна Соколова"), "the participants on Vera's screen");
    }

    @Test public void aGroupCallStartedFromAGroupChatInvitesItsMembersAndStandsInTheChat() throws Exception {
        String boris = login(BORIS), vera = login(VERA), anna = login(ANNA);
        JSONArray others = new JSONArray().put(Host.start().account(BORIS).getString("id")).put(Host.start().account(VERA).getString("id"));
        // The group's id is chosen on the client. Both other members accept, so all three belong
        // to the chat.
        String thread = as(anna, "POST", "/chat-groups", Api.obj("id", UUID.randomUUID().toString(), "name", "Смена", "member_ids", others)).getString("id");
        for (String token : new String[]{boris, vera}) as(token, "POST", "/chat-groups/" + thread + "/respond", Api.obj("response", "accept"));
        Host.signIn(app, ANNA);
        ConferenceManager.sync(app);
        // The test waits for the sync to turn group calls on before it opens the chat, so
        // "Позвонить" leads to the group-call picker.
        await(ConferenceManager::enabled, "group calls on");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("thread_id", thread)).setup().get();
        await(() -> texts(chat).contains("Группа · участников: 3"), "the group chat");
        click(chat, "Позвонить");
        Activity picker = Robolectric.buildActivity(ConferencePickerActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        await(() -> texts(picker).contains("Вера Лебедева"), "the chat's members to pick");
        // Every checkbox is checked, which gives both other members and the label "Позвонить · 2".
        for (View box : CallsTest.all(picker.getWindow().getDecorView())) if (box instanceof CheckBox) ((CheckBox) box).setChecked(true);
        click(picker, "Позвонить · 2");
        await(() -> texts(chat).contains("📞 Групповой звонок · участников: 3 · идёт"), "the group call in the chat");
        // The thread has only this one call, so the first history entry is the room just created.
        JSONObject room = as(anna, "GET", "/conference-calls/history?thread_id=" + thread, null).getJSONArray("calls").getJSONObject(0);
        for (int i = 0; i < others.length(); i++) assertEquals("invited", member(room, others.getString(i)).getString("state"));

        // Vera's phone shows the invitation; everyone leaves before she taps it: she is told, and nothing joins.
        String id = room.getString("id");
        Host.signIn(app, VERA);
        ConferenceManager.sync(app);
        await(() -> invitation(id) != null, "Vera's invitation");
        Intent answer = shadowOf(invitation(id).contentIntent).getSavedIntent();
        // Anna is the room's only joined member, so her leaving is expected to end it while the
        // other members are still only invited.
        as(anna, "POST", "/conference-calls/" + id + "/leave", Api.obj());
        // Each round syncs again until Vera's local copy of the room carries an ended_at time.
        await(() -> { ConferenceManager.sync(app); return ConferenceManager.find(id) != null && ConferenceManager.find(id).optLong("ended_at") > 0; }, "the ended room in Vera's list");
        while (shadowOf(app).getNextStartedService() != null) continue;
        Activity stale = Robolectric.buildActivity(ConferenceActivity.class, answer).setup().get();
        assertEquals("Разговор уже завершён", ShadowToast.getTextOfLatestToast());
        assertTrue(stale.isFinishing());
        // Goes through every service started after the stale tap and checks that none of them is
        // the conference session.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) assertNotEquals(ConferenceSessionService.class.getName(), started.getComponent().getClassName());
    }

    @Test public void aRadioRoomInviteReachesAnotherAccountWhoListensThenTalks() throws Exception {
        // The app is Boris's phone, and Anna acts through her token.
        String boris = Host.signIn(app, BORIS), anna = login(ANNA);
        // WatchService keeps the realtime stream open. The test waits until the app marks it
        // connected, so the invitation arrives live.
        services.add(Robolectric.buildService(WatchService.class).create().startCommand(0, 1));
        await(() -> Api.prefs(app).getBoolean("realtime", false), "the realtime stream");
        String room = as(anna, "POST", "/radio-rooms", Api.obj("group_ids", new JSONArray(), "member_ids", new JSONArray().put(boris))).getString("id");
        // The notification id is the room's hashCode XORed with a fixed mask. It has to match the
        // id the app posts the radio invitation under.
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0x735100 ^ room.hashCode()) != null, "the radio invitation");
        Notification invite = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0x735100 ^ room.hashCode());
        // The invitation has already asked for RadioOverlayService in listen mode; the test then
        // starts that service from this intent.
        Intent listen = started(RadioOverlayService.class);
        assertEquals(RadioOverlayService.LISTEN, listen.getAction());
        ServiceController<RadioOverlayService> radio = Robolectric.buildService(RadioOverlayService.class, listen).create().startCommand(0, 1);
        services.add(radio);
        String base = Host.BASE + "/console/radio.html?room=" + room;
        // In listen mode the page URL carries listen=1.
        assertEquals(base + "&listen=1&v=0.20.7", page(radio).getLastLoadedUrl());
        RadioOverlayService.Bridge listening = load(radio, room, "if(window.joinListenOnly)window.joinListenOnly();");
        // Robolectric runs no page script, so the bridge event is sent by hand after the load.
        listening.event("joined", ""); // as radio.html's joinListenOnly() does
        // The idle lets the app handle the event, set radio_status and report the acceptance to
        // the server.
        CallsTest.idle(50);
        assertEquals("Рация на приёме · слушаем эфир", Api.prefs(app).getString("radio_status", ""));
        assertEquals("accepted", Api.call(app, "GET", "/state", null).getJSONArray("radio_rooms").getJSONObject(0).getString("member_status"));

        Activity screen = Robolectric.buildActivity(RadioActivity.class, shadowOf(invite.contentIntent).getSavedIntent()).setup().get();
        await(() -> texts(screen).contains("Пока работать только внутри Маяка"), "the radio screen");
        click(screen, "Пока работать только внутри Маяка");
        // The button sends a new start to the same service. Its second start id switches the page
        // to talk mode, and the URL loses listen=1.
        radio.withIntent(started(RadioOverlayService.class)).startCommand(0, 2);
        assertEquals(base + "&v=0.20.7", page(radio).getLastLoadedUrl());
        RadioOverlayService.Bridge talking = load(radio, room, "b.click()");
        talking.event("joined", ""); // as the page's #join button does
        await(() -> texts(screen).contains("Эфир подключён · PTT готов"), "the transmit-ready radio");
        View ptt = find(screen.getWindow().getDecorView(), PttOrbView.class);
        // A touch at (10, 10) inside the PTT orb is enough to make the screen ask the service for
        // DOWN.
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent down = started(RadioOverlayService.class);
        assertEquals(RadioOverlayService.DOWN, down.getAction());
        radio.withIntent(down).startCommand(0, 3);
        CallsTest.idle(50);
        // The service passes the press to the page through a guarded call, so a page without
        // pttDown does not throw.
        assertEquals("if(typeof pttDown==='function')pttDown()", page(radio).getLastEvaluatedJavascript());
        talking.event("floor", "talk"); // as the page's pttDown() does
        await(() -> texts(screen).contains("Вы говорите"), "the talking radio");
    }

    /**
     * Lists the calls visible to the token and picks the one with this id. If the room is absent
     * it returns an empty JSONObject, so getInt or getString on the result throws JSONException.
     */
    private static JSONObject room(String token, String id) throws Exception {
        JSONArray rooms = as(token, "GET", "/conference-calls?client_code=116&device_id=test", null).getJSONArray("calls");
        for (int i = 0; i < rooms.length(); i++) if (id.equals(rooms.getJSONObject(i).getString("id"))) return rooms.getJSONObject(i);
        return new JSONObject();
    }

    /**
     * Picks the member whose user_id matches, or returns an empty object when there is none.
     */
    private static JSONObject member(JSONObject room, String userId) throws Exception {
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (userId.equals(members.getJSONObject(i).getString("user_id"))) return members.getJSONObject(i);
        return new JSONObject();
    }

    private Notification invitation(String room) {
        // The id is 780000 plus the low 16 bits of the room's hashCode, so it stays between 780000
        // and 845535; for example, a hashCode of -1 gives 780000 + 65535 = 845535. The result is
        // null while nothing is posted under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(780000 + (room.hashCode() & 0xFFFF));
    }

    /** The radio service's engine page (the service keeps it off screen, in a field). */
    private static WebView web(ServiceController<RadioOverlayService> radio) throws Exception {
        // Reads the service's private field "web" by reflection, so renaming that field breaks
        // these tests.
        Field web = RadioOverlayService.class.getDeclaredField("web");
        web.setAccessible(true);
        return (WebView) web.get(radio.get());
    }

    private static ShadowWebView page(ServiceController<RadioOverlayService> radio) throws Exception { return shadowOf(web(radio)); }

    /** Finishes the page load as the WebView would; the app then connects the page and joins. Returns the bridge the page talks to. */
    private RadioOverlayService.Bridge load(ServiceController<RadioOverlayService> radio, String room, String join) throws Exception {
        WebView web = web(radio);
        ShadowWebView page = shadowOf(web);
        // Calls onPageFinished with the last loaded URL, as the WebView would when the load ends;
        // the app answers by evaluating its policy, connect and join script.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        String script = page.getLastEvaluatedJavascript();
        // The script itself is the assertion message, so a failure prints what the app injected.
        // The token and room are quoted with JSONObject.quote, as they appear inside the script.
        assertTrue(script, script.contains("window.mayakRadioPolicy = function")
                && script.contains(";window.connect(" + JSONObject.quote(Api.prefs(app).getString("token", "")) + "," + JSONObject.quote(room) + ");")
                && script.contains(join));
        // This is the object the app registered under "MayakNative", which the page calls to
        // report events.
        return (RadioOverlayService.Bridge) page.getJavascriptInterface("MayakNative");
    }
}
