/*
 * A Robolectric test of the emergency PIN from setup to wipe. A chat thread made by
 * SecureChatTest.annaWithBoris first gets a delivered message. An emergency PIN is then set
 * through EmergencySettings, and typing it on the lock screen starts EmergencyWipeActivity, which
 * leaves no token, no app lock and no files. A clear command scheduled afterwards empties the
 * thread on the server. started() and edits() follow started activities and find PIN boxes.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The emergency PIN. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class EmergencyWipeTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Runs Host.reset() before the test.
     */
    @Before public void server() throws Exception { Host.reset(); }

    @Test public void anArmedEmergencyPinWipesLocalDataAndBlocksServerCalls() throws Exception {
        String thread = SecureChatTest.annaWithBoris(c);
        SecureTransport.queueChatText(c, thread, "секрет");
        // Flushing delivers the message, so the server holds something the later clear must
        // remove.
        DialogDelivery.flush(c);
        // The app PIN must exist first; it is typed into the first box of the emergency setup.
        AppLockManager.setPin(c, "1234");
        EmergencySettings.show(Robolectric.buildActivity(Activity.class).setup().get(), () -> {});
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog setup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Box order is current PIN, new emergency PIN, then its confirmation.
        List<EditText> boxes = edits(setup.getWindow().getDecorView());
        boxes.get(0).setText("1234");
        boxes.get(1).setText("9876");
        boxes.get(2).setText("9876");
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SecureChatTest.await(() -> !setup.isShowing());
        assertTrue(AppLockManager.emergencyConfigured(c));

        ActivityController<AppLockActivity> lock = Robolectric.buildActivity(AppLockActivity.class).setup();
        // Only the emergency PIN is typed, and no button is pressed; that alone starts the wipe.
        edits(lock.get().getWindow().getDecorView()).get(0).setText("9876");
        Intent wipe = started(lock.get());
        lock.pause().stop().destroy();
        assertEquals(EmergencyWipeActivity.class.getName(), wipe.getComponent().getClassName());
        // Until the wipe finishes, Api calls throw SecurityException.
        assertThrows(SecurityException.class, () -> Api.call(c, "GET", "/state", null));

        Intent restart = started(Robolectric.buildActivity(EmergencyWipeActivity.class, wipe).setup().get());
        assertEquals(AccountRestartActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(EmergencyClear.blocked(c));
        assertEquals("", Api.prefs(c).getString("token", ""));
        assertFalse(AppLockManager.configured(c));
        assertEquals(0, c.getFilesDir().list().length);
        // The restarted app sends the queued clear command (MayakApplication.onCreate).
        EmergencyClear.schedule(c);
        SecureChatTest.await(() -> !EmergencyClear.pending(c));
        Host.signIn(c, SecureChatTest.BORIS);
        // Signed in as BORIS, the thread's messages on the server are gone.
        assertEquals(0, Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages").length());
    }

    /**
     * Polls until the activity has started another; the one-element array lets the lambda store
     * the intent.
     */
    private static Intent started(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        SecureChatTest.await(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Depth-first in child order, so boxes come back in layout order.
     */
    private static List<EditText> edits(View view) {
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(edits(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
