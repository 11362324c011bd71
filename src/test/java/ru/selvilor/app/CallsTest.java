/*
 * Drives 1:1 calls end to end under Robolectric, with one account signed in on this device and the
 * other played by raw HTTP requests under a token from login. Each test moves the call forward on
 * the server, nudges the app with CallCoordinator.requestSync where needed, then waits in await,
 * which runs the main looper until a check holds. The check may look at notifications, screen
 * texts or the server's /state. The engine service is built by hand from the start intent the
 * screen issued, and page plays the web page's load and join so media can report readiness. Setup
 * resets the host and rebinds the call singletons, and teardown destroys any engine and unbinds
 * them, so no test sees another's state.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * 1:1 calls between two accounts. The app is one phone; the other account's phone is played by
 * test code over the server's HTTP routes, as that phone's app would post them. Robolectric runs
 * no JavaScript, so where the call page would report back, the test calls the MayakNative bridge
 * as the page's connect() does. The quick-reply test loads libsignal (x86-64 only).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Logins the test host knows; ANNA and BORIS place and take the calls.
     */
    static final String ANNA = "+79990000001", BORIS = "+79990000002", VERA = "+79990000003";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by engine(); stays null in tests where no engine was started, which stop() checks
     * before destroying it.
     */
    private ServiceController<CallSessionService> engine;

    /**
     * Order matters: the host is reset and the singletons are bound to this test's application
     * before any test code touches them.
     */
    @Before public void server() throws Exception {
        Host.reset();
        fresh(app);
        // Robolectric's shadow application denies permissions that were not granted, so the
        // microphone permission is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This phone's owner has set the app-lock PIN and unlocked the app.
        AppLockManager.setPin(app, "2580");
        AppLockManager.unlockSession(app);
    }

    /**
     * The engine is destroyed while the singletons still exist; fresh(null) then only clears them.
     */
    @After public void stop() throws Exception {
        if (engine != null) engine.destroy();
        fresh(null);
    }

    @Test public void incomingCallRingsIsAnsweredAndEndsWhenTheCallerHangsUp() throws Exception {
        String boris = Host.signIn(app, BORIS), anna = login(ANNA);
        // The caller's side creates the call with BORIS's id as callee; the returned id names the
        // ringing notice as call:<id>.
        String id = as(anna, "POST", "/calls", Api.obj("callee_id", boris)).getString("id");
        // What the realtime "call" event and a push both do on this phone.
        CallCoordinator.get(app).requestSync();
        // await throws an AssertionError if no notice with that tag appears in time.
        await(() -> notice("call:" + id) != null, "the ringing notice");
        Notification ringing = notice("call:" + id);
        // optLong gives 0 while the call is missing or unmarked, so a value above zero means the
        // phone reported the ring back to the server.
        await(() -> call(anna, id).optLong("delivered_at") > 0, "the delivery mark");
        // The screen is built from the very intent the ringing notice would launch, so it gets the
        // same extras a user's tap would.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(ringing.contentIntent).getSavedIntent()).setup().get();
        assertNotNull(find(screen.getWindow().getDecorView(), IncomingCallView.class));
        click(screen, "Ответить");
        await(() -> "active".equals(call(anna, id).optString("status")), "the accepted call");
        // false: the screen must have asked for an incoming engine, which engine() asserts through
        // the outgoing extra.
        engine(false);
        media(page(screen, id));
        await(() -> texts(screen).contains("Разговор идёт"), "the running call");
        // The hang-up comes from the other side over HTTP, and the phone closes the screen and
        // stops the engine in response.
        as(anna, "POST", "/calls/" + id + "/end", Api.obj("reason", "ended"));
        await(screen::isFinishing, "the call screen closing");
        // getNextStoppedService pops the first stopped service, which must be the engine.
        assertEquals(CallSessionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(CallCoordinator.get(app).terminal(id));
        assertEquals("ended", call(anna, id).getString("reason"));
    }

    @Test public void outgoingCallFromThePersonCardIsHungUpAndTheEndReachesTheServer() throws Exception {
        // The BORIS account record supplies the id, name and phone that person() puts on the card.
        JSONObject borisAccount = Host.start().account(BORIS);
        Host.signIn(app, ANNA);
        String boris = login(BORIS);
        // The card is opened as contactable, with the person extra holding the JSON built by
        // person().
        PersonActivity card = Robolectric.buildActivity(PersonActivity.class, new Intent(app, PersonActivity.class).putExtra("contactable", true)
                .putExtra("person", person(borisAccount).toString())).setup().get();
        click(card, "Позвонить");
        // peek leaves the intent queued for getNextStartedActivity on the next line.
        await(() -> shadowOf(card).peekNextStartedActivity() != null, "the call screen");
        Intent placed = shadowOf(card).getNextStartedActivity();
        // The call id travels in the started screen's "call" extra.
        String id = placed.getStringExtra("call");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, placed).setup().get();
        // true: the card placed an outgoing call, so the engine must have been started as
        // outgoing.
        engine(true);
        CallSessionService.Bridge page = page(screen, id);
        // The callee's phone first marks delivery, then accepts, and each step is checked through
        // the screen's status text.
        as(boris, "POST", "/calls/" + id + "/received", Api.obj());
        await(() -> texts(screen).contains("Вызов доставлен · ждём ответа"), "the delivered status");
        as(boris, "POST", "/calls/" + id + "/accept", Api.obj());
        await(() -> texts(screen).contains("Собеседник ответил · подключаем звук…"), "the answered status");
        media(page);
        await(() -> texts(screen).contains("Разговор идёт"), "the running call");
        // Hanging up from this phone must reach the server as status ended with reason ended.
        click(screen, "Завершить вызов");
        await(() -> "ended".equals(call(boris, id).optString("status")), "the end on the server");
        assertEquals("ended", call(boris, id).getString("reason"));
        assertTrue(screen.isFinishing());
    }

    @Test public void declineWithAQuickReplyArrivesAsAChatMessage() throws Exception {
        Host.signIn(app, ANNA);
        SecureTransport.ensureReady(app);
        // The caller's token is read from prefs before BORIS signs in and replaces it; both
        // accounts get keys from ensureReady.
        String anna = Api.prefs(app).getString("token", ""), boris = Host.signIn(app, BORIS);
        SecureTransport.ensureReady(app);
        JSONObject placed = as(anna, "POST", "/calls", Api.obj("callee_id", boris));
        String id = placed.getString("id");
        CallCoordinator.get(app).requestSync();
        await(() -> notice("call:" + id) != null, "the ringing notice");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(notice("call:" + id).contentIntent).getSavedIntent()).setup().get();
        click(screen, "Ответить сообщением");
        // Tapping the quick-reply button opens a list dialog; item 0 is the reply whose decrypted
        // text is checked at the end.
        AlertDialog replies = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(replies).clickOnItem(0);
        await(() -> "declined".equals(call(anna, id).optString("reason")), "the decline on the server");
        String thread = placed.getString("thread_id");
        // Exactly one message in the call's thread means the reply reached the server and nothing
        // else was posted.
        await(() -> as(anna, "GET", "/chats/" + thread, null).getJSONArray("messages").length() == 1, "the reply on the server");
        // Switching back to the caller's account lets the message be fetched and decrypted with
        // that account's own keys.
        Host.signIn(app, ANNA);
        SecureTransport.ensureReady(app);
        JSONObject message = Api.call(app, "GET", "/chats/" + thread, null).getJSONArray("messages").getJSONObject(0);
        assertEquals("Я занят. Перезвоню.", E2eeManager.decryptForDisplay(app, message));
    }

    @Test public void aCallTheCallerGaveUpOnLeavesAMissedCallNoticeThatOpensTheDialog() throws Exception {
        String boris = Host.signIn(app, BORIS), anna = login(ANNA);
        JSONObject placed = as(anna, "POST", "/calls", Api.obj("callee_id", boris));
        String id = placed.getString("id"), thread = placed.getString("thread_id");
        CallCoordinator.get(app).requestSync();
        await(() -> notice("call:" + id) != null, "the ringing notice");
        // The caller gives up while the phone still rings; the second requestSync lets the phone
        // learn of it.
        as(anna, "POST", "/calls/" + id + "/end", Api.obj("reason", "ended"));
        CallCoordinator.get(app).requestSync();
        await(() -> missed(thread) != null, "the missed-call notice");
        // Once the missed-call notice exists, the ringing notice must be gone.
        assertNull(notice("call:" + id));
        Notification missed = missed(thread);
        // The notice is titled with the caller's display name.
        assertEquals("Анна Соколова", missed.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        // Opening the chat from the notice's saved intent makes that thread the one being viewed.
        assertTrue(ChatActivity.isViewing(thread));
    }

    @Test public void answeringACallTheCallerHasJustEndedClosesTheScreenWithoutAnEngine() throws Exception {
        String boris = Host.signIn(app, BORIS), anna = login(ANNA);
        String id = as(anna, "POST", "/calls", Api.obj("callee_id", boris)).getString("id");
        CallCoordinator.get(app).requestSync();
        await(() -> notice("call:" + id) != null, "the ringing notice");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(notice("call:" + id).contentIntent).getSavedIntent()).setup().get();
        // The end is posted after the screen opens but before Answer is tapped, so the tap meets a
        // call that is already over.
        as(anna, "POST", "/calls/" + id + "/end", Api.obj("reason", "ended"));
        click(screen, "Ответить");
        await(screen::isFinishing, "the call screen closing");
        // Drains every queued service start; none of them may be the engine.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            assertFalse(CallSessionService.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(CallCoordinator.get(app).terminal(id));
    }

    // --- the other phone, the screens and the waits

    static String login(String phone) throws Exception {
        JSONObject account = Host.start().account(phone);
        // Logs the other phone in straight against the host with an empty token and the password
        // the host holds for the account; returns the new session token.
        return Api.call(Host.BASE, "", "POST", "/login", Api.obj("username", phone, "password", account.getString("password"))).getString("token");
    }

    static JSONObject as(String token, String method, String path, JSONObject body) throws Exception {
        // Every request of the other phone goes through here under its own token, apart from this
        // device's stored session.
        return Api.call(Host.BASE, token, method, path, body);
    }

    private static JSONObject call(String token, String id) throws Exception {
        // Finds the call by id in /state's calls list; returns an empty object when it is absent,
        // so opt* reads give defaults instead of throwing.
        JSONArray calls = as(token, "GET", "/state", null).getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) if (id.equals(calls.getJSONObject(i).getString("id"))) return calls.getJSONObject(i);
        return new JSONObject();
    }

    private static JSONObject person(JSONObject account) throws Exception {
        // The shape of the person extra PersonActivity is opened with; active is always 1.
        return new JSONObject().put("id", account.getString("id")).put("name", account.getString("name")).put("phone", account.getString("phone")).put("active", 1);
    }

    /** Starts the call engine the screen asked for, as Android would. */
    private void engine(boolean outgoing) throws Exception {
        Intent start = started(CallSessionService.class);
        // The default is the opposite of the expected value, so a missing extra fails the check as
        // well as a wrong one.
        assertEquals(outgoing, start.getBooleanExtra("outgoing", !outgoing));
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1.
        engine = Robolectric.buildService(CallSessionService.class, start).create().startCommand(0, 1);
    }

    /** The next service start for this class, passing over the app's other background services. */
    static Intent started(Class<?> service) throws Exception {
        // A one-slot array lets the lambda keep the match. Each round pops started services until
        // a match turns up or the queue is empty, and intents of other services are dropped for
        // good.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (service.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        }, service.getSimpleName());
        return found[0];
    }

    /** Finishes the engine's page load and plays the page's connect(): it joins and reports to the returned bridge. */
    private CallSessionService.Bridge page(CallActivity screen, String id) throws Exception {
        // The screen hosts the engine's WebView; the wait ends once one is in its view tree.
        await(() -> find(screen.getWindow().getDecorView(), WebView.class) != null, "the engine page");
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        ShadowWebView shadow = shadowOf(web);
        String base = shadow.getLastLoadDataWithBaseURL().baseUrl;
        // The base URL must name call mode and this call id; the assertion message is the actual
        // URL.
        assertTrue(base, base.startsWith(Host.BASE + "/console/call.html?mode=call&call=" + id));
        // Robolectric loads no page, so the client's onPageFinished is called by hand; the client
        // then evaluates window.connect with the stored token quoted as a JavaScript string.
        shadow.getWebViewClient().onPageFinished(web, base);
        assertTrue(shadow.getLastEvaluatedJavascript().startsWith("window.connect(" + JSONObject.quote(Api.prefs(app).getString("token", ""))));
        // The object registered under the MayakNative name; "joined" is what connect() reports
        // first.
        CallSessionService.Bridge bridge = (CallSessionService.Bridge) shadow.getJavascriptInterface("MayakNative");
        bridge.event("joined", "");
        return bridge;
    }

    /** What the page reports once the call is active and media flows. */
    private static void media(CallSessionService.Bridge page) {
        // media-ready and a status line are what the page sends once audio flows; the 100 ms idle
        // lets the posted updates reach the screen.
        page.event("media-ready", "");
        page.status("На связи");
        idle(100);
    }

    static void click(android.app.Activity screen, String label) {
        // Prefers a clickable view, or the clickable parent of a view, whose content description
        // equals the label. Otherwise it takes the last TextView whose text equals it; idle(50)
        // then runs the work the click posted.
        View view = described(screen.getWindow().getDecorView(), label);
        if (view == null) for (View text : all(screen.getWindow().getDecorView()))
            if (text instanceof TextView && label.contentEquals(((TextView) text).getText())) view = text;
        assertNotNull(label, view);
        view.performClick();
        idle(50);
    }

    private static View described(View view, String label) {
        // A null description is compared as the empty string, so any non-empty label skips such
        // views.
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()) && view.hasOnClickListeners()) return view;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()) && view.getParent() instanceof View
                && ((View) view.getParent()).hasOnClickListeners()) return (View) view.getParent();
        // Depth-first: the first match in child order wins.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static java.util.List<View> all(View view) {
        java.util.List<View> out = new java.util.ArrayList<>();
        // A preorder list that includes the root itself.
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static <T> T find(View root, Class<T> type) {
        // Returns the first view of the type in preorder, or null.
        for (View view : all(root)) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    static java.util.List<String> texts(android.app.Activity screen) {
        // Idles 10 ms first so UI updates already posted show up in the texts.
        idle(10);
        return Start.texts(screen);
    }

    private Notification notice(String tag) {
        // Only active notifications are searched, matched by tag; the ringing notice is tagged
        // call:<id>.
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (tag.equals(n.getTag())) return n.getNotification();
        return null;
    }

    private Notification missed(String thread) {
        // The missed-call notice is looked up by an id made from the thread's hashCode XORed with
        // a fixed constant; null while none is posted under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(thread.hashCode() ^ 0x4d495353);
    }

    /**
     * Advances the main looper's clock by ms, running whatever falls due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * A check that may throw, so checks can make HTTP requests.
     */
    interface Check { boolean ok() throws Exception; }

    /** Runs the main looper (100 ms of its clock a round) until the check holds, for at most 30 s of real time. */
    static boolean await(Check check, String what) throws Exception {
        // Instant.now(), not System.currentTimeMillis(): Robolectric answers the latter from the looper's clock.
        Instant end = Instant.now().plusSeconds(30);
        // Each round advances the looper by 100 ms, checks, then sleeps 20 ms of real time so
        // background threads can progress. Success returns true, and failure throws rather than
        // returning false.
        while (Instant.now().isBefore(end)) {
            idle(100);
            if (check.ok()) return true;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Drops the process-wide call singletons bound to an earlier test's app, and binds them to this test's app (none: after a test). */
    static void fresh(Application app) throws Exception {
        for (Class<?> type : new Class<?>[]{CallCoordinator.class, CommsAudio.class}) {
            // Reflection clears each class's private static instance field; get(app) then creates
            // fresh singletons bound to the given app.
            Field f = type.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        if (app == null) return;
        CallCoordinator.get(app);
        CommsAudio.get(app);
    }
}
