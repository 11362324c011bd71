/*
 * Runs the app's location-sharing flows end to end under Robolectric against the Host backend.
 * setUp signs Boris in first and Anna second, so Anna is the current account and has a chat with
 * Boris. Each test acts as Anna, mostly through share(), then switches to Boris with Host.signIn
 * and reads notifications and MapActivity views. waitFor idles the main looper between probes so
 * that posted work and replies from other threads can land. Helpers queue the teardown of each
 * activity or service they open in cleanup, and tearDown runs these before
 * ForegroundEvents.reconcile.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Location sharing between two accounts on one device, the contacts map, routes and the watch service. */
@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {
    /**
     * Phone numbers used as user names for Host.signIn; the anna and boris fields hold the ids
     * that signIn returns, which are used as member and user ids in API bodies.
     */
    private static final String ANNA = "+79990000001", BORIS = "+79990000002";
    private Application app;
    private String anna, boris;
    /**
     * Runs in insertion order in tearDown, so components are torn down in the order they were
     * opened.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @Before public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // Boris signs in before Anna, so setUp leaves Anna as the current account; ensureReady
        // after each sign-in prepares the transport for that account.
        boris = Host.signIn(app, BORIS);
        SecureTransport.ensureReady(app);
        anna = Host.signIn(app, ANNA);
        SecureTransport.ensureReady(app);
        // The call runs in Anna's session, so the chat is hers with Boris as member; the sharing
        // screens are later expected to list Boris.
        Api.call(app, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(boris)));
    }

    @After public void tearDown() {
        for (Runnable r : cleanup) r.run();
        // Runs after every queued teardown, so it sees the components already destroyed.
        ForegroundEvents.reconcile(app);
    }

    @Test public void sharedLocationReachesTheContactsMapAndANotice() throws Exception {
        share();
        Host.signIn(app, BORIS);
        LocationEvents.sync(app);
        // The notice is looked up by prefix because its text goes on with the share's end time,
        // then only its closing sentence is checked.
        assertTrue(notice("Анна Соколова начал делиться с вами геопозицией · до ").contains("Посмотреть можно на карте."));
        MapActivity map = map();
        // The status is null until the row for Anna appears, so waitFor keeps polling; once found,
        // it must report an updating location.
        assertTrue(waitFor(() -> status(map, "Анна Соколова")).startsWith("Обновляется"));
    }

    @Test public void borisBuildsARouteToAnna() throws Exception {
        share();
        Host.signIn(app, BORIS);
        // Boris's own fix (55.17, 61.42) is set before the map opens, and Anna's shared fix from
        // share() is (55.16, 61.40); the route summary below is compared as an exact string.
        fix(55.1700, 61.4200);
        MapActivity map = map();
        waitFor(() -> status(map, "Анна Соколова"));
        row(map, "Анна Соколова").performClick();
        button(map, "Маршрут").performClick();
        String summary = waitFor(() -> text(map, t -> t.startsWith("Авто · ")));
        assertEquals("Авто · 3 мин · 1.7 км · без пробок", summary);
    }

    @Test public void sharingTurnedOffTakesEffectWhenItsScreenClosesAtOnce() throws Exception {
        ActivityController<LocationSharingActivity> settings = Robolectric.buildActivity(LocationSharingActivity.class).setup();
        waitFor(() -> find(settings.get(), "Борис Ковалёв"));
        // Broadcasts sent before this point are counted so the later search looks only at intents
        // sent by the save.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // The save waits on the device-side record until the screen has closed.
        synchronized (E2eeManager.LOCK) {
            button(settings.get(), "Применить общее правило").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the confirmation's work be posted and started while LOCK is still held, so the
            // save cannot finish before the screen is destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            settings.pause().stop().destroy();
        }
        // The save's reply comes back to the closed screen, which announces the change.
        waitFor(() -> {
            List<Intent> all = shadowOf(app).getBroadcastIntents();
            for (Intent i : all.subList(sent, all.size())) if ("ru.selvilor.app.LINK_LOCATION_CHANGED".equals(i.getAction())) return i;
            return null;
        });
        // Drains every started service and keeps the last LinkLocationService intent; if none was
        // started, stop stays null and the assertion fails with a NullPointerException.
        Intent stop = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (LinkLocationService.class.getName().equals(i.getComponent().getClassName())) stop = i;
        assertEquals("ru.selvilor.app.LINK_LOCATION_STOP", stop.getAction());
    }

    @Test public void stoppingTheShareReachesBoris() throws Exception {
        // share() returns the ongoing notification, whose first action is expected to stop
        // sharing.
        Notification.Action stop = share().actions[0];
        assertEquals("Остановить", stop.title.toString());
        // The stop action's PendingIntent carries the service intent; it is replayed into a fresh
        // service instance as start id 2, after the start id 1 used in share().
        ServiceController<LinkLocationService> stopping = Robolectric.buildService(LinkLocationService.class, shadowOf(stop.actionIntent).getSavedIntent())
                .create().startCommand(0, 2);
        waitFor(() -> shadowOf(stopping.get()).isStoppedBySelf());
        stopping.destroy();
        Host.signIn(app, BORIS);
        LocationEvents.sync(app);
        assertEquals("Анна Соколова прекратил доступ к геопозиции.", notice("Анна Соколова прекратил"));
        MapActivity map = map();
        // After the stop, Boris's map is expected to show its empty state instead of Anna's row.
        waitFor(() -> find(map, "Пока нет геопозиций"));
    }

    @Test public void aMessageEventOnTheWatchStreamShowsTheChatNotification() throws Exception {
        // Logs Anna in directly against Host.BASE with an empty token to get a second session
        // token, so she can post as herself after Boris becomes the app's account.
        JSONObject annaLogin = Api.call(Host.BASE, "", "POST", "/login", Api.obj("username", ANNA, "password", "mayak-anna-1"));
        // The device id is read while Anna is still the signed-in account; after the next line the
        // store would belong to Boris.
        String annaToken = annaLogin.getString("token"), annaDevice = E2eeStore.open(app).deviceId();
        Host.signIn(app, BORIS);
        // commit() writes synchronously, so the flag is set before the watch service reads prefs.
        Api.prefs(app).edit().putBoolean("background_delivery_forced", true).commit();
        ServiceController<WatchService> watch = Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
        cleanup.add(watch::destroy);
        // Waits until the service reports a realtime connection and a finished chat sync, so the
        // message posted next arrives as a live stream event.
        waitFor(() -> Api.prefs(app).getBoolean("realtime", false) && Api.prefs(app).getLong("last_chat_sync", 0) > 0);
        // Anna's phone posts a sealed message to Boris's device; its content stays opaque to this test.
        String thread = Api.call(Host.BASE, annaToken, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(boris))).getString("id");
        // Boris's first registered device is the target; its ids and identity key fill the
        // recipient entry.
        JSONObject device = Api.call(Host.BASE, annaToken, "GET", "/e2ee/targets?user_id=" + boris, null).getJSONArray("devices").getJSONObject(0);
        Api.call(Host.BASE, annaToken, "POST", "/chats/" + thread + "/e2ee-messages", Api.obj("id", "m1", "sender_device_id", annaDevice,
                "protocol_version", 2, "recipients", new JSONArray().put(Api.obj("user_id", boris, "device_id", device.getString("device_id"),
                        "recipient_signal_device_id", device.getInt("signal_device_id"), "recipient_identity_key", device.getString("identity_key"),
                        "ciphertext_type", "signal", "ciphertext", "AAAA"))));
        Notification note = waitFor(() -> {
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                if ("Анна Соколова".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
            return null;
        });
        // Only the generic text is checked, since the test never decrypts the message.
        assertEquals("Новое защищённое сообщение", note.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Anna picks Boris on the quick sharing screen (its default term is one hour), her location
     * service starts and sends one fix. Returns the service's notification; the service is gone after.
     */
    private Notification share() throws Exception {
        // Anna's sharing settings screen, from which the quick screen is started.
        ActivityController<LocationSharingActivity> settings = Robolectric.buildActivity(LocationSharingActivity.class).setup();
        cleanup.add(() -> settings.pause().stop().destroy());
        button(settings.get(), "Добавить получателей").performClick();
        // The quick screen is built from the intent the settings screen tried to start, since
        // Robolectric records but does not launch it.
        ActivityController<LocationSharingActivity> quick = Robolectric.buildActivity(LocationSharingActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        cleanup.add(() -> quick.pause().stop().destroy());
        // Clicking Boris's entry selects him before the add button is pressed.
        waitFor(() -> find(quick.get(), "Борис Ковалёв")).performClick();
        button(quick.get(), "Добавить выбранным").performClick();
        // Started services are drained until the LinkLocationService intent shows up; other
        // services are skipped.
        Intent started = waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (LinkLocationService.class.getName().equals(i.getComponent().getClassName())) return i;
            return null;
        });
        ServiceController<LinkLocationService> service = Robolectric.buildService(LinkLocationService.class, started).create().startCommand(0, 1);
        // The ongoing notification is read from id 8417 right after the start command, before the
        // fix is sent and the service destroyed.
        Notification ongoing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8417);
        fix(55.1600, 61.4000);
        // Succeeds once a send time is stored; if an error key appears first, fail() throws it so
        // the test stops at once instead of waiting 20 s.
        waitFor(() -> Api.prefs(app).getLong("link_location_last_sent", 0) > 0 || Api.prefs(app).contains("link_location_error") && fail());
        service.destroy();
        return ongoing;
    }

    /**
     * Declared boolean only so it can sit inside the && of a probe; it never returns.
     */
    private boolean fail() { throw new AssertionError(Api.prefs(app).getString("link_location_error", "")); }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Accuracy of 8 m and the current wall time make the fix look like a fresh GPS reading.
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(8); l.setTime(System.currentTimeMillis());
        // Sets the monotonic timestamp too, so code that measures a fix's age by elapsed realtime
        // also sees it as current.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    private MapActivity map() {
        // Every map in these tests opens with fleet_mode set to true.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtra("fleet_mode", true)).setup();
        cleanup.add(() -> map.pause().stop().destroy());
        return map.get();
    }

    /** The text of the first posted notification whose text starts with the prefix. */
    private String notice(String prefix) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null", so a missing text is
            // skipped instead of throwing.
            String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (text.startsWith(prefix)) return text;
        }
        throw new AssertionError("нет уведомления: " + prefix);
    }

    /** The status line under a contact's name in the map's list, or null. */
    private static String status(MapActivity map, String name) {
        View row = row(map, name);
        // Assumes the row layout: child 1 of the row is a group whose child 1 is the status
        // TextView.
        return row == null ? null : ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(1)).getText().toString();
    }

    private static View row(MapActivity map, String name) {
        TextView label = find(map, name);
        // The row is taken as the grandparent of the name label.
        return label == null ? null : (View) label.getParent().getParent();
    }

    private static TextView button(android.app.Activity a, String label) {
        TextView b = find(a, label);
        if (b == null) throw new AssertionError("нет кнопки " + label);
        return b;
    }

    private static TextView find(android.app.Activity a, String label) {
        // Exact match of the whole text; the first such view in a depth-first walk of the decor
        // view is returned, or null.
        return (TextView) first(a.getWindow().getDecorView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
    }

    private static String text(android.app.Activity a, java.util.function.Predicate<String> match) {
        View v = first(a.getWindow().getDecorView(), x -> x instanceof TextView && match.test(((TextView) x).getText().toString()));
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static View first(View v, java.util.function.Predicate<View> match) {
        // Tests the view before its children, so a matching parent wins over matching descendants;
        // for a view that is not a ViewGroup the loop body never runs.
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Idles the main looper until the probe gives a value (or true), for at most 20 s. */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            // Both null and Boolean.FALSE mean not ready, so probes may return either an object or
            // a boolean.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // The 20 s limit is wall time, and each round sleeps 50 ms so work on other threads
            // can progress.
            if (System.currentTimeMillis() > end) throw new AssertionError("не дождались");
            Thread.sleep(50);
        }
    }
}
