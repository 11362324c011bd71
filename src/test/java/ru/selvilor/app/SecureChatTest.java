/*
 * Exercises end-to-end encrypted dialogs in which several test accounts take turns signing in on
 * one device. A received packet opens only under its own thread, author and device. A forwarded
 * batch arrives in creation order whatever order it was picked in. The outbox flush refuses to
 * send once the account changes under it. annaWithBoris is the common setup: both accounts publish
 * keys through ensureReady, then ANNA creates the dialog. asBoris switches to the recipient to
 * read it, and await polls the main looper for asynchronous work.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Encrypted dialog delivery between two accounts of one device. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class SecureChatTest {
    static final String ANNA = "+79990000001", BORIS = "+79990000002", VERA = "+79990000003";
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void server() throws Exception { Host.reset(); }

    @Test public void aPacketNamingAnotherThreadAuthorOrDeviceDoesNotOpen() throws Exception {
        String thread = annaWithBoris(c);
        SecureTransport.queueChatText(c, thread, "секрет");
        assertEquals(1, DialogDelivery.flush(c));
        JSONObject message = asBoris(thread).getJSONObject(0);
        assertEquals("секрет", E2eeManager.decryptForDisplay(c, message));
        // The author is forged under the old content format, which skips the sender key checks.
        for (JSONObject forged : new JSONObject[]{
                new JSONObject(message.toString()).put("thread_id", UUID.randomUUID().toString()),
                new JSONObject(message.toString()).put("user_id", Host.start().account(VERA).getString("id")).put("content_format", 1),
                new JSONObject(message.toString()).put("sender_device_id", "another-device")}) {
            // Each copy changes one field of the genuine packet: the thread id, the author (set to
            // VERA's account id with content_format 1), or the sender device. Each copy must fail
            // with the same context message instead of decrypting.
            SecurityException refused = assertThrows(SecurityException.class, () -> E2eeManager.decryptForDisplay(c, forged));
            assertEquals("Контекст сообщения не подтверждён", refused.getMessage());
        }
    }

    @Test public void aForwardedBatchKeepsChatOrder() throws Exception {
        String thread = annaWithBoris(c);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The rows are handed over in the order m3, m1, m2. Their created_at values 1000, 2000 and
        // 3000 fix the expected order.
        ShareBatchDispatcher.forwardMany(screen, Collections.singletonList(new JSONObject().put("id", thread).put("name", "Борис")), UUID.randomUUID().toString(),
                Arrays.asList(picked("m3", 3000, "три"), picked("m1", 1000, "один"), picked("m2", 2000, "два")));
        // Forwarding finishes asynchronously, so the test waits until the server thread holds
        // three messages.
        await(() -> Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages").length() == 3);
        JSONArray received = asBoris(thread);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < received.length(); i++) texts.add(E2eeManager.decryptForDisplay(c, received.getJSONObject(i)));
        // Decrypted bodies come back wrapped by ForwardedContent and ordered by created_at: one,
        // two, three.
        assertEquals(Arrays.asList(ForwardedContent.wrap("один"), ForwardedContent.wrap("два"), ForwardedContent.wrap("три")), texts);
    }

    @Test public void theOutboxDrainsAndAnAccountChangeStopsIt() throws Exception {
        String thread = annaWithBoris(c);
        SecureTransport.queueChatText(c, thread, "первое");
        SecureTransport.queueChatText(c, thread, "второе");
        AtomicReference<Exception> stopped = new AtomicReference<>();
        // The background pass stores its exception instead of throwing, so the test thread can
        // inspect it after join.
        Thread pass = new Thread(() -> { try { DialogDelivery.flush(c); } catch (Exception e) { stopped.set(e); } });
        // A pass that starts under Anna waits for the running one while Boris signs in.
        synchronized (SecureTransport.CHAT_FLUSH_LOCK) {
            pass.start();
            await(() -> pass.getState() == Thread.State.BLOCKED);
            Host.signIn(c, BORIS);
        }
        pass.join(10_000);
        // The blocked pass must fail with SecurityException and post nothing to the thread.
        assertTrue(stopped.get() instanceof SecurityException);
        assertEquals(0, Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages").length());
        Host.signIn(c, ANNA);
        // Back under ANNA, both texts are still queued, and a fresh flush sends the two of them,
        // leaving nothing pending.
        assertEquals(2, DialogDelivery.flush(c));
        assertFalse(SecureTransport.hasPendingChat(c));
        assertEquals(2, Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages").length());
    }

    /** Boris and then Anna sign in and set up their keys; Anna opens the dialog with Boris. */
    static String annaWithBoris(Context c) throws Exception {
        String boris = Host.signIn(c, BORIS);
        SecureTransport.ensureReady(c);
        Host.signIn(c, ANNA);
        SecureTransport.ensureReady(c);
        return Api.call(c, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(boris))).getString("id");
    }

    private JSONArray asBoris(String thread) throws Exception {
        Host.signIn(c, BORIS);
        SecureTransport.ensureReady(c);
        return Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages");
    }

    /** A decrypted text row of the dialog screen, as picked for forwarding. */
    private static JSONObject picked(String id, long at, String text) throws Exception {
        // crypto_version 1 and _display_body mark an already decrypted text row, and created_at
        // decides the forwarded order.
        return new JSONObject().put("id", id).put("created_at", at).put("crypto_version", 1).put("kind", "text").put("_display_body", text);
    }

    /** Idles the main looper until the condition holds, at most 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle, so one that already holds returns at once.
        // Each round idles the main looper, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Не дождались");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
