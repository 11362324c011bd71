/*
 * Walks the chats home and the dialog screen through ChatActivity as accounts take turns on one
 * device. Setup resets the host, locks the app and sets the PIN, and ready() signs an account in
 * with its first-run steps done. Each test opens screens through StartPathTest.Screens, taps by
 * label and waits with s.until on the texts shown or on the server's /chats. The first test
 * follows one message from sending to its read receipt and then through an emergency clear on the
 * sender's account.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.selvilor.app.SecureChatTest.ANNA;
import static ru.selvilor.app.SecureChatTest.BORIS;
import static ru.selvilor.app.SecureChatTest.VERA;
import static ru.selvilor.app.StartPathTest.shows;
import static ru.selvilor.app.StartPathTest.tap;
import static ru.selvilor.app.StartPathTest.views;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chats home and the dialog screen between two accounts of one device. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class ChatHomeTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Opens, tracks and closes the screens; until() waits on a condition or for a screen type.
     */
    private final StartPathTest.Screens s = new StartPathTest.Screens();

    /**
     * The app is locked before each test; ready() unlocks it once an account is signed in.
     */
    @Before public void server() throws Exception { Host.reset(); AppLockManager.lockNow(); AppLockManager.setPin(c, "2468"); }
    @After public void close() { s.close(); }

    @Test public void aTextTypedInTheDialogReachesTheOtherAccountsListAndDialog() throws Exception {
        ready(BORIS);
        ready(ANNA);
        ChatActivity home = (ChatActivity) s.open(new Intent(c, ChatActivity.class));
        tap(home, "Контакты");
        s.until(() -> shows(home, "Борис Ковалёв"));
        tap(home, "Борис Ковалёв");
        s.until(() -> shows(home, "Сообщений пока нет. Переписка защищена сквозным шифрованием."));
        views(home, EditText.class).get(0).setText("Привет, Борис");
        tap(home, "Отправить");
        // The send is done once the first thread on the server has a last_message_at.
        s.until(() -> Api.call(c, "GET", "/chats", null).getJSONArray("threads").getJSONObject(0).has("last_message_at"));
        // The open screens are closed before switching accounts.
        s.close();

        ready(BORIS);
        ChatActivity other = (ChatActivity) s.open(new Intent(c, ChatActivity.class));
        s.until(() -> shows(other, "Анна Соколова"));
        // A long press pins the dialog, which then shows with a pin prefix; its description
        // carries the unread count.
        named(other, "Анна Соколова, непрочитанных: 1").performLongClick();
        s.until(() -> shows(other, "📌 Анна Соколова"));
        tap(other, "Закреплённые");
        s.until(() -> shows(other, "Закреплённых: 1 · удерживайте диалог, чтобы закрепить"));
        tap(other, "📌 Анна Соколова, непрочитанных: 1");
        // Opening the dialog shows the text and brings the server's unread_count down to 0.
        s.until(() -> shows(other, "Привет, Борис") && Api.call(c, "GET", "/chats", null).getJSONArray("threads").getJSONObject(0).getInt("unread_count") == 0);
        s.close();

        // Boris's screen sent the read receipt: Anna's dialog marks her message read.
        ready(ANNA);
        ChatActivity back = (ChatActivity) s.open(new Intent(c, ChatActivity.class));
        s.until(() -> shows(back, "Борис Ковалёв"));
        tap(back, "Борис Ковалёв");
        s.until(() -> Start.texts(back).toString().contains("· прочитано"));
        // The thread id and ANNA's user id are kept for the clear request below.
        String thread = Api.call(c, "GET", "/chats", null).getJSONArray("threads").getJSONObject(0).getString("id"), anna = Api.prefs(c).getString("user_id", "");
        s.close();

        // Boris answers and keeps the dialog open; Anna's other phone clears what she wrote: it leaves his screen, his line stays.
        ready(BORIS);
        ChatActivity open = (ChatActivity) s.open(new Intent(c, ChatActivity.class).putExtra("thread_id", thread));
        s.until(() -> shows(open, "Привет, Борис"));
        views(open, EditText.class).get(0).setText("Я на связи");
        tap(open, "Отправить");
        s.until(() -> Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages").length() == 2 && shows(open, "Я на связи"));
        // The clear key is fetched under ANNA's token from SosTest, then posted with an empty
        // token, her user id and the current time.
        String key = Api.call(Host.BASE, SosTest.token(ANNA), "POST", "/account/emergency-clear", Api.obj()).getString("clear_key");
        Api.call(Host.BASE, "", "POST", "/emergency-clear", Api.obj("user_id", anna, "clear_key", key, "requested_at", System.currentTimeMillis()));
        // The broadcast names the changed thread, and the open dialog must drop the cleared line
        // and keep BORIS's.
        c.sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED").setPackage(c.getPackageName()).putExtra("thread_id", thread));
        s.until(() -> !shows(open, "Привет, Борис") && shows(open, "Я на связи"));
    }

    @Test public void aNewMessageNotificationOpensItsDialog() throws Exception {
        // annaWithBoris returns the thread, the text is sent as ANNA, and flush must deliver
        // exactly one message.
        String thread = SecureChatTest.annaWithBoris(c);
        SecureTransport.queueChatText(c, thread, "Ты где?");
        assertEquals(1, DialogDelivery.flush(c));
        ready(BORIS);
        ChatActivity home = (ChatActivity) s.open(new Intent(c, ChatActivity.class));
        s.until(() -> shows(home, "Анна Соколова"));
        // The sync must post exactly one notice, with the sender as title and the text as body.
        ChatNotifications.sync(c);
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(manager).getAllNotifications().size());
        Notification note = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Анна Соколова", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ты где?", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        s.until(() -> named(home, "Анна Соколова. Ты где?") != null);
        // Opening the notice's saved intent must clear all notices and make its thread the viewed
        // one.
        s.open(Shadows.shadowOf(note.contentIntent).getSavedIntent());
        s.until(() -> Shadows.shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(ChatActivity.isViewing(thread));
        assertTrue(shows(home, "Ты где?"));
    }

    @Test public void theMenuAndTheBottomBarReachTheirScreens() throws Exception {
        ready(ANNA);
        ChatActivity home = (ChatActivity) s.open(new Intent(c, ChatActivity.class));
        tap(home, "Меню");
        MenuActivity menu = s.until(MenuActivity.class);
        tap(menu, "Закреплённые чаты");
        // Pinned chats and Calls from the menu both return to the home screen showing that
        // section.
        s.until(() -> s.top() == home && shows(home, "Закреплённых: 0 · удерживайте диалог, чтобы закрепить"));
        tap(home, "Контакты");
        s.until(() -> shows(home, "Вера Лебедева"));
        tap(home, "Меню");
        tap(s.until(MenuActivity.class), "Звонки");
        s.until(() -> s.top() == home && shows(home, "Звонков пока не было."));
        tap(home, "Меню");
        tap(s.until(MenuActivity.class), "Имя и фото");
        s.until(ProfileActivity.class);
    }

    @Test public void aPrivateNameFromThePersonCardShowsInTheDialogTheChatsAndTheContacts() throws Exception {
        ready(VERA);
        ready(ANNA);
        // A direct chat with VERA's account is created through the API so it shows on the home
        // list.
        Api.call(c, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(Host.start().account(VERA).getString("id"))));
        ChatActivity home = (ChatActivity) s.open(new Intent(c, ChatActivity.class));
        s.until(() -> shows(home, "Вера Лебедева"));
        tap(home, "Вера Лебедева");
        s.until(() -> shows(home, "Сообщений пока нет. Переписка защищена сквозным шифрованием."));
        // Tapping the name in the open dialog opens the person card.
        tap(home, "Вера Лебедева");
        PersonActivity card = s.until(PersonActivity.class);
        tap(card, "Переименовать · только у меня");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) Shadows.shadowOf(ask).getView()).getChildAt(0)).setText("Вера с третьего этажа");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.until(() -> shows(card, "Вера с третьего этажа"));
        card.finish();
        s.until(() -> s.top() == home && shows(home, "Вера с третьего этажа"));
        tap(home, "К списку диалогов");
        s.until(() -> shows(home, "Вера с третьего этажа"));
        tap(home, "Контакты");
        s.until(() -> shows(home, "Вера с третьего этажа"));
    }

    /** Signs in as an account whose first run is done: keys set up, the PIN entered, the one-time offers seen. */
    private void ready(String login) throws Exception {
        Host.signIn(c, login);
        SecureTransport.ensureReady(c);
        AppLockManager.unlockSession(c);
        // commit writes synchronously, so the screens opened next see these flags.
        Api.prefs(c).edit().putBoolean("theme_intro_offered", true).putBoolean("link_profile_done", true).commit();
        UiScale.seen(c);
    }

    private static View named(ChatActivity a, String description) {
        // String.valueOf turns a null description into "null", which no label in these tests
        // matches.
        for (View v : views(a, View.class)) if (description.equals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }
}
