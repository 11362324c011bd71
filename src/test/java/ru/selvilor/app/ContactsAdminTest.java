/*
 * UI tests of the contacts and admin screens, run against a test server that is reset before each
 * test. They cover matching phone-book contacts to accounts, inviting a contact who has no
 * account, the people list and person card, and archiving a user from the system status screen.
 * Each test signs accounts in through ready(), which also unlocks the app. It then drives screens
 * through the shared Screens helper and checks both the shown texts and the server state read back
 * through Api.call. A test that needs contacts first registers the PhoneBook provider.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selvilor.app.StartPathTest.shows;
import static ru.selvilor.app.StartPathTest.tap;
import static ru.selvilor.app.StartPathTest.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone-book contacts, invitations, the people list and person card, and the admin's system status. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class ContactsAdminTest {
    /**
     * Logins of the test accounts: ready() signs them in, and the tests compare them with the
     * phone numbers that screens show.
     */
    static final String OWNER = "+79990000000", ANNA = "+79990000001", BORIS = "+79990000002", VERA = "+79990000003";
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Tracks the screens the tests open; close() shuts them after each test so none leaks into the
     * next.
     */
    private final StartPathTest.Screens s = new StartPathTest.Screens();

    /**
     * Each test starts from a fresh server and a locked app with a PIN set, so ready() must unlock
     * the session before any screen is usable.
     */
    @Before public void server() throws Exception { Host.reset(); AppLockManager.lockNow(); AppLockManager.setPin(c, "2468"); }
    /** Dialogs left open are dismissed first, as their listeners clear static flags (AccountPassword's offer). */
    @After public void close() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        // Screens are closed only after their dialogs, so the dialog listeners still run against
        // live screens.
        s.close();
    }

    /** The phone's contacts as ContactsContract serves them: Boris under a nickname, and Galya, who has no account. */
    public static final class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns the same two rows, whatever the URI, selection or sort order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (String[] contact : new String[][]{{"Боря", "8 (999) 000-00-02"}, {"Галя", "+7 916 123-45-67"}}) {
                Object[] row = new Object[projection.length];
                // Each requested column gets the contact's display name or number, and null when
                // it is neither, so the cursor matches any projection the app asks for.
                for (int i = 0; i < projection.length; i++) row[i] = Phone.DISPLAY_NAME.equals(projection[i]) ? contact[0] : Phone.NUMBER.equals(projection[i]) ? contact[1] : null;
                rows.addRow(row);
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Signs the login in, prepares its secure transport and unlocks the app. It also sets two
     * preference flags and calls UiScale.seen, so those first-run offers count as done and don't
     * open over the screens under test. Returns the user id that Host.signIn gave.
     */
    private String ready(String login) throws Exception {
        String id = Host.signIn(c, login);
        SecureTransport.ensureReady(c);
        AppLockManager.unlockSession(c);
        Api.prefs(c).edit().putBoolean("theme_intro_offered", true).putBoolean("link_profile_done", true).commit();
        UiScale.seen(c);
        return id;
    }

    /** Opens the menu's contacts dialog and picks one of its items. */
    private <T extends Activity> T contactTools(int item, Class<T> screen) throws Exception {
        tap(s.open(new Intent(c, MenuActivity.class)), "Контакты и приглашения");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return s.until(screen);
    }

    /**
     * Routes the app's contact queries to PhoneBook and grants the read permission before the
     * contacts screen opens.
     */
    private LinkContactsActivity phoneBook() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        LinkContactsActivity contacts = contactTools(0, LinkContactsActivity.class);
        // Two contacts are read, and one matches an account: the BORIS account, whose number the
        // phone book stores as "8 (999) 000-00-02".
        s.until(() -> shows(contacts, "Готово · 2 контактов · 1 уже в Маяк Связь"));
        return contacts;
    }

    private static AlertDialog dialog() {
        // Runs pending main-thread work first, so a dialog that was just requested is already
        // shown when the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void aPhoneBookContactWithAnAccountIsMatchedAndOpensADialog() throws Exception {
        // BORIS is signed in first so that the account exists on the server; ANNA, signed in last,
        // is the one who sees the contacts.
        ready(BORIS);
        ready(ANNA);
        LinkContactsActivity contacts = phoneBook();
        assertTrue(shows(contacts, "Боря") && shows(contacts, "У вас в телефоне: Боря"));
        // The default list shows only contacts who already have an account.
        assertFalse(shows(contacts, "Галя"));
        tap(contacts, "Открыть диалог");
        ChatActivity chat = s.until(ChatActivity.class);
        s.until(() -> shows(chat, "Сообщений пока нет. Переписка защищена сквозным шифрованием."));
        // The thread is named with the account's name on the server, not with the phone-book
        // nickname.
        assertEquals("Борис Ковалёв", Api.call(c, "GET", "/chats", null).getJSONArray("threads").getJSONObject(0).getString("name"));
    }

    @Test public void anInvitationForAPhoneBookContactSignsInItsNewAccountAndGrowsTheOwnersTree() throws Exception {
        ready(OWNER);
        LinkContactsActivity contacts = phoneBook();
        // This switches the list to contacts without an account, so only the one who can be
        // invited remains.
        tap(contacts, "Пригласить");
        assertTrue(shows(contacts, "Галя") && !shows(contacts, "Боря"));
        tap(contacts, "Пригласить по SMS");
        LinkInviteActivity invite = s.until(LinkInviteActivity.class);
        // The second field is prefilled with the contact's number in international form: "+7 916
        // 123-45-67" becomes "+79161234567".
        assertEquals("+79161234567", views(invite, EditText.class).get(1).getText().toString());
        tap(invite, "Создать приглашение");
        s.until(() -> shows(invite, "Приглашение готово"));
        String said = "";
        // Of all the texts on the screen, the invitation message is the one that begins with the
        // invitation heading and the contact's name.
        for (String t : Start.texts(invite)) if (t.startsWith("Приглашение в «Маяк Связь»\nГаля")) said = t;
        Matcher link = Pattern.compile("https://app\\.example/link/i/\\S+").matcher(said), password = Pattern.compile("Пароль: (\\S+)").matcher(said);
        assertTrue(said.contains("Логин: +79161234567") && link.find() && password.find());
        s.close();

        // Galya installs the app and opens the link on her own phone.
        AccountLogout.reset(c, Host.BASE);
        s.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).setClass(c, SplashActivity.class));
        s.until(MainActivity.class);
        // Confirms the dialog that opens the invitation link.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first-run screen may sit anywhere on the stack, so the test checks the whole stack
        // rather than only the top screen.
        s.until(() -> s.stack.stream().anyMatch(screen -> screen.get() instanceof LinkFirstRunActivity));
        assertEquals("+79161234567", Api.call(c, "GET", "/session", null).getJSONObject("user").getString("phone"));
        // The password from the invitation must log in; a rejected login would throw, as the 401
        // cases further down show.
        Api.call(Host.BASE, "", "POST", "/login", Api.obj("username", "+79161234567", "password", password.group(1)));
        s.close();
        // Drops the activity starts left over from this phase, so they can't satisfy the waits of
        // the owner's phase.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        ready(OWNER);
        LinkGrowthActivity growth = contactTools(2, LinkGrowthActivity.class);
        // The counts come from the reset server with the newly activated invitee added.
        s.until(() -> shows(growth, "Пользователей: 5   ·   Активировали: 2"));
        assertTrue(shows(growth, "↳ +79161234567") && shows(growth, "Пригласил: Олег Маяков"));
    }

    @Test public void theTeamSectionListsPeopleAndAPersonCardGivesAnAdminANewPin() throws Exception {
        // A token for VERA is created, and a session request is made with it; the test later
        // checks that this token is revoked.
        String vera = SosTest.token(VERA);
        Api.call(Host.BASE, vera, "GET", "/session", null);
        ready(ANNA);
        MenuActivity menu = (MenuActivity) s.open(new Intent(c, MenuActivity.class));
        s.until(() -> shows(menu, "Администратор · тестирование"));
        List<String> texts = Start.texts(menu);
        // The team section must come before the admin section, and that before the version line.
        assertTrue(texts.indexOf("Работа команды") < texts.indexOf("Администратор · тестирование")
                && texts.indexOf("Администратор · тестирование") < texts.indexOf("Маяк Связь · 0.2.3"));
        tap(menu, "Люди");
        PeopleActivity people = s.until(PeopleActivity.class);
        // The header counts the reset server's participants, of whom one shows as online.
        s.until(() -> shows(people, "УЧАСТНИКИ  3     ● НА СВЯЗИ  1"));
        tap(people, "Вера Лебедева");
        PersonActivity card = s.until(PersonActivity.class);
        s.until(() -> shows(card, "Выдать новый PIN"));
        tap(card, "Выдать новый PIN");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.until(() -> "Новый доступ".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        // Issuing a new PIN ends VERA's existing session: the old token now gets 401.
        assertEquals(401, assertThrows(Api.ApiException.class, () -> Api.call(Host.BASE, vera, "GET", "/state", null)).code);
        // The JDK's HttpURLConnection hides a 401 body of a streamed POST, so only the status shows.
        assertTrue(assertThrows(IOException.class, () -> Api.call(Host.BASE, "", "POST", "/login", Api.obj("username", VERA, "password", "mayak-vera-3"))).getMessage().contains("HTTP 401"));
    }

    /**
     * An admin removes a user from the status list. The test then checks that the counts drop,
     * that the user is gone from /state, and that the user can no longer get a token.
     */
    @Test public void anAdminArchivesAUserFromTheSystemStatus() throws Exception {
        ready(ANNA);
        MenuActivity menu = (MenuActivity) s.open(new Intent(c, MenuActivity.class));
        s.until(() -> shows(menu, "Участники теста"));
        tap(menu, "Участники теста");
        SystemStatusActivity status = s.until(SystemStatusActivity.class);
        s.until(() -> shows(status, "Активных: 4 · онлайн: 1 · устаревших версий: 0 · без E2EE: 3"));
        for (Button b : views(status, Button.class))
            if ("Удалить из списка".contentEquals(b.getText()) && holds((ViewGroup) b.getParent(), "○ Вера Лебедева")) b.performClick();
        AlertDialog ask = dialog();
        assertEquals("Удалить пользователя?", String.valueOf(shadowOf(ask).getTitle()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.until(() -> "Пользователь удалён из списка".equals(ShadowToast.getTextOfLatestToast()));
        // Removing VERA lowers the active count by one and the count without E2EE by one, from 4
        // to 3 and from 3 to 2.
        s.until(() -> shows(status, "Активных: 3 · онлайн: 1 · устаревших версий: 0 · без E2EE: 2"));
        assertFalse(shows(status, "○ Вера Лебедева"));
        JSONArray users = Api.call(c, "GET", "/state", null).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) assertFalse("Вера Лебедева".equals(users.getJSONObject(i).getString("name")));
        // An archived user is refused a new token with 403, where a revoked session got 401.
        assertEquals(403, assertThrows(Api.ApiException.class, () -> SosTest.token(VERA)).code);
    }

    /**
     * Depth-first search of the card's subtree for a TextView with exactly this text, looking into
     * nested groups at every level.
     */
    private static boolean holds(ViewGroup card, String text) {
        for (int i = 0; i < card.getChildCount(); i++) {
            View v = card.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || v instanceof ViewGroup && holds((ViewGroup) v, text)) return true;
        }
        return false;
    }
}
