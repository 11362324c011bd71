/*
 * Checks, against the test Host, that a registered push token lets a delivered push run a sync
 * that posts a chat notification. It also checks that the watchdog broadcast starts WatchService
 * while push is not ready and stops it once it is. Each test starts from a reset Host with the app
 * locked and a PIN set. The After hook puts GoogleApiAvailabilityLight.status back to 1, so a test
 * that switched Play services on does not carry that into the next. registerPush is the shared
 * step: it forces the push bootstrap and waits for the prefs to record the fcm SDK.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selvilor.app.SosTest.until;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration, a push that wakes the background sync, and the watchdog fallback. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest {
    static final String ANNA = "+79990000001", BORIS = "+79990000002";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resets server state, then locks the app and sets the PIN, so every test begins with the same
     * app-lock state.
     */
    @Before public void server() throws Exception { Host.reset(); AppLockManager.lockNow(); AppLockManager.setPin(app, "2468"); }
    @After public void noPlayServices() { GoogleApiAvailabilityLight.status = 1; }

    /** This phone registers its FCM token, as the app does after sign-in. */
    private void registerPush() throws Exception {
        PushBootstrap.forceSync(app);
        // Polls through SosTest.until, idling the main looper for up to 20 s, until push_sdk reads
        // "fcm". push_configured is only checked after that.
        until(() -> "fcm".equals(Api.prefs(app).getString("push_sdk", "")));
        assertTrue(Api.prefs(app).getBoolean("push_configured", false));
    }

    @Test public void aPushMessageWakesASyncThatShowsAChatNotification() throws Exception {
        String boris = Host.signIn(app, BORIS);
        SecureTransport.ensureReady(app);
        // The token is registered while BORIS is signed in, so the later pushes reach this device
        // as the recipient's phone.
        registerPush();
        // Anna writes to Boris from her phone while his app is not running.
        Host.signIn(app, ANNA);
        SecureTransport.ensureReady(app);
        String thread = Api.call(app, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(boris))).getString("id");
        SecureTransport.queueChatText(app, thread, "Ты где?");
        // One queued text must give exactly one delivered packet from flush.
        assertEquals(1, DialogDelivery.flush(app));
        // Switching back to BORIS makes the woken sync read as the recipient. No notification may
        // exist before the push, so the one counted afterwards comes from the push alone.
        Host.signIn(app, BORIS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // deliverPushes returns how many pushes reached the app; at least one is needed for the
        // sync to run.
        assertTrue(Host.deliverPushes(app) > 0);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The title is the sender's display name and the text is the decrypted body, so this also
        // proves decryption on the receiving side.
        assertEquals("Анна Соколова", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ты где?", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void theWatchdogStartsTheWatchServiceOnlyWhilePushIsNotReady() throws Exception {
        Host.signIn(app, BORIS);
        // Drops services started during sign-in, so the next started service can only be the
        // watchdog's.
        shadowOf(app).clearStartedServices();
        new ResumeReceiver().onReceive(app, new Intent("ru.mayak.WATCHDOG"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WatchService.class.getName(), started.getComponent().getClassName());
        assertEquals("WATCHDOG_START", started.getAction());
        // The watchdog must re-arm an alarm about 600 000 ms (ten minutes) ahead. The 5 000 ms
        // tolerance absorbs clock movement during onReceive.
        long rearmed = SystemClock.elapsedRealtime() + 600_000;
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(a -> Math.abs(a.getTriggerAtMs() - rearmed) < 5_000));

        // With Play services, a registered token and the server's probe push delivered, push is ready.
        GoogleApiAvailabilityLight.status = 0;
        registerPush();
        assertTrue(Host.deliverPushes(app) > 0);
        // Runs pending main-looper work, then empties both the started and stopped service queues,
        // so only the watchdog's second reaction is seen.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) { }
        new ResumeReceiver().onReceive(app, new Intent("ru.mayak.WATCHDOG"));
        shadowOf(Looper.getMainLooper()).idle();
        // With push ready, the watchdog starts nothing and stops WatchService instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(WatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
