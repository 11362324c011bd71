/*
 * Exercises chat groups across three accounts that take turns on this device, with ANNA's account
 * signed in when each test starts. Tests switch accounts with Host.signIn, drive GroupActivity
 * screens built by screen() with the shared view helpers from LinkedDevicesTest, and check the
 * server through Api.call. Messages go out through write, which queues and flushes them, and come
 * back decrypted through read. The signed-invitation test steps the history protocol by hand:
 * relay sends queued control events, receive takes them in, and work runs the history worker's
 * steps on its own executor until a phase is reached.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static ru.selvilor.app.LinkedDevicesTest.all;
import static ru.selvilor.app.LinkedDevicesTest.click;
import static ru.selvilor.app.LinkedDevicesTest.dialog;
import static ru.selvilor.app.LinkedDevicesTest.has;
import static ru.selvilor.app.LinkedDevicesTest.until;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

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

/**
 * Chat groups between three accounts of one phone (the app lock set up and open): creating one,
 * answering invitations, removal, a join link, blocked groups, and a signed invitation that hands
 * the group's history to the new member. Loads libsignal (x86-64 only).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupsTest {
    static final String ANNA = "+79990000001", BORIS = "+79990000002", VERA = "+79990000003";
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * User ids returned by ready(), filled in during setup and used as member ids.
     */
    private String anna, boris, vera;

    /**
     * ANNA is readied last, so each test starts signed in as her.
     */
    @Before public void server() throws Exception {
        Host.reset();
        AppLockManager.setPin(c, "2468");
        AppLockManager.unlockSession(c);
        boris = ready(BORIS);
        vera = ready(VERA);
        anna = ready(ANNA);
    }

    /**
     * Relocks so the unlocked session does not carry over into the next test.
     */
    @After public void lock() { AppLockManager.lockNow(); }

    @Test public void annaCreatesAGroupWithBorisAndBothWriteAndRead() throws Exception {
        // The mode extra selects the screen's flow: create, invitations or invite; a bare
        // thread_id opens a group's details.
        GroupActivity create = screen(new Intent().putExtra("mode", "create"));
        until(() -> has(create, "Борис Ковалёв"));
        click(create, "Борис Ковалёв");
        click(create, "Далее · название группы");
        field(create, "Название группы").setText("Дружина");
        click(create, "Создать группу");
        until(create::isFinishing);
        // After creation the screen starts the group's chat and finishes; its thread_id is the
        // group id used from here on.
        Intent chat = shadowOf(create).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        String thread = chat.getStringExtra("thread_id");
        Host.signIn(c, BORIS);
        GroupActivity invitations = screen(new Intent().putExtra("mode", "invitations"));
        until(() -> has(invitations, "Вступить"));
        click(invitations, "Вступить");
        // The empty-list text confirms the invitation was taken off the list.
        until(() -> has(invitations, "Приглашений нет"));
        write(thread, "Привет от Бориса");
        Host.signIn(c, ANNA);
        // read's index counts from the thread's first message, so 0 is BORIS's line and 1 is the
        // reply.
        assertEquals("Привет от Бориса", read(thread, 0));
        write(thread, "Привет, Борис");
        Host.signIn(c, BORIS);
        assertEquals("Привет, Борис", read(thread, 1));
    }

    @Test public void veraRemovedNoLongerReceivesTheGroup() throws Exception {
        // group() creates it as ANNA with both invitees, who then accept through the API.
        String thread = group("Дружина", boris, vera);
        join(BORIS, thread);
        join(VERA, thread);
        Host.signIn(c, ANNA);
        GroupActivity details = screen(new Intent().putExtra("thread_id", thread));
        until(() -> has(details, "Вера Лебедева · участник"));
        // The periodic reload finds nothing new and puts the group's status line back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        until(() -> has(details, "Новые участники получают всю историю"));
        click(details, "Вера Лебедева · участник");
        // Item 2 of the member's action list leads to the removal confirmation, which is accepted
        // with its positive button.
        shadowOf(dialog("Вера Лебедева")).clickOnItem(2);
        dialog("Исключить участника?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !has(details, "Вера Лебедева · участник"));
        write(thread, "уже без Веры");
        // BORIS is readied again so he can fetch and decrypt the message sent after the removal.
        ready(BORIS);
        JSONObject seen = Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages").getJSONObject(0);
        assertEquals("уже без Веры", E2eeManager.decryptForDisplay(c, seen));
        Host.signIn(c, VERA);
        // The removed account now gets 404 for the thread.
        assertEquals(404, assertThrows(Api.ApiException.class, () -> Api.call(c, "GET", "/chats/" + thread, null)).code);
        // The message fetched as BORIS cannot be decrypted on the removed account, and
        // decryptForDisplay returns placeholder text instead of throwing.
        assertEquals("🔒 Сообщение было зашифровано для другого устройства", E2eeManager.decryptForDisplay(c, seen));
    }

    @Test public void aJoinLinkBringsVeraInOnceAnnaApproves() throws Exception {
        String thread = group("Клуб");
        GroupActivity details = screen(new Intent().putExtra("thread_id", thread));
        until(() -> has(details, "Ссылка и QR для приглашения"));
        click(details, "Ссылка и QR для приглашения");
        // The join URL is the dialog text with the link prefix; it stays empty if none is found.
        String url = "";
        for (TextView text : all(dialog("Приглашение в группу").getWindow().getDecorView(), TextView.class))
            if (text.getText().toString().startsWith("https://app.example/link/g/")) url = text.getText().toString();
        Host.signIn(c, VERA);
        StartPathTest.Screens screens = new StartPathTest.Screens();
        // The link goes through SplashActivity as a VIEW intent, and the route must land on
        // GroupActivity's preview.
        screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(c, SplashActivity.class));
        Activity preview = screens.until(GroupActivity.class);
        // The creator line ends with a newline, which is matched exactly.
        until(() -> has(preview, "Клуб") && has(preview, "Создатель: Анна Соколова\n"));
        click(preview, "Отправить запрос на вступление");
        until(() -> has(preview, "Ожидается одобрение и подготовка защищённой истории"));
        Host.signIn(c, ANNA);
        GroupActivity manager = screen(new Intent().putExtra("thread_id", thread));
        until(() -> has(manager, "Вера Лебедева · ждёт доступа"));
        click(manager, "Одобрить вступление");
        until(() -> has(manager, "Вера Лебедева · участник"));
        Host.signIn(c, VERA);
        // Success means VERA's account can now fetch the group itself.
        assertEquals("Клуб", Api.call(c, "GET", "/chat-groups/" + thread, null).getJSONObject("group").getString("name"));
    }

    @Test public void aBlockedGroupIsListedAndUnblocked() throws Exception {
        String thread = group("Дружина", vera);
        Host.signIn(c, VERA);
        GroupActivity invitations = screen(new Intent().putExtra("mode", "invitations"));
        until(() -> has(invitations, "Больше не приглашать в эту группу"));
        click(invitations, "Больше не приглашать в эту группу");
        until(() -> has(invitations, "Приглашений нет"));
        Host.signIn(c, ANNA);
        // While VERA's account has the group blocked, an invite for her fails with 403; after
        // unblocking, the same call at the end must not throw.
        assertEquals(403, assertThrows(Api.ApiException.class, () -> invite(thread, vera)).code);
        Host.signIn(c, VERA);
        click(invitations, "Заблокированные группы");
        // The blocked list opens as a new GroupActivity from the intent the invitations screen
        // started.
        GroupActivity blocked = screen(shadowOf(invitations).getNextStartedActivity());
        until(() -> has(blocked, "Дружина · Разрешить приглашения"));
        click(blocked, "Дружина · Разрешить приглашения");
        until(() -> has(blocked, "Заблокированных групп нет"));
        Host.signIn(c, ANNA);
        invite(thread, vera);
    }

    @Test public void annaInvitesVeraBySignedInvitationAndVeraGetsTheHistoryAndWrites() throws Exception {
        // Both accounts become primary devices and keep their roster token and code; each account
        // then accepts the other's.
        JSONObject veraRoster = primary(VERA), annaRoster = primary(ANNA);
        E2eeManager.acceptRosterVerification(c, vera, veraRoster.getString("token"), veraRoster.getString("code"));
        String thread = group("Штаб");
        // Written before the invitation so there is history to hand over; it must read back at
        // index 0 once VERA is activated.
        write(thread, "до приглашения");
        Host.signIn(c, VERA);
        E2eeManager.acceptRosterVerification(c, anna, annaRoster.getString("token"), annaRoster.getString("code"));
        Host.signIn(c, ANNA);
        GroupActivity invite = screen(new Intent().putExtra("mode", "invite").putExtra("thread_id", thread));
        until(() -> has(invite, "Вера Лебедева"));
        click(invite, "Вера Лебедева");
        click(invite, "Отправить приглашения");
        until(() -> has(invite, "Открыть переписку"));
        // ANNA's queued invitation goes out; VERA receives it, confirms, and her consent is
        // relayed back.
        relay();
        Host.signIn(c, VERA);
        shadowOf((android.app.Application) c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive();
        // The invitation posts a notification titled with the group's name.
        assertEquals("Штаб", shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        GroupActivity invitations = screen(new Intent().putExtra("mode", "invitations"));
        until(() -> has(invitations, "Подтвердить участие"));
        click(invitations, "Подтвердить участие");
        until(() -> has(invitations, "Повторить отправку согласия"));
        relay();
        Host.signIn(c, ANNA);
        // ANNA takes the consent and steps to awaiting-recipient, VERA steps to
        // awaiting-confirmation, and the final commit and activation alternate in the same way.
        receive();
        work("awaiting-recipient");
        relay();
        Host.signIn(c, VERA);
        receive();
        work("awaiting-confirmation");
        Host.signIn(c, ANNA);
        work("committed");
        Host.signIn(c, VERA);
        work("activated");
        assertEquals("до приглашения", read(thread, 0));
        write(thread, "Вера на связи");
        Host.signIn(c, ANNA);
        assertEquals("Вера на связи", read(thread, 1));
        // The group's key exchange left their own Signal session alone.
        String direct = Api.call(c, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(vera))).getString("id");
        write(direct, "лично");
        Host.signIn(c, VERA);
        assertEquals("лично", read(direct, 0));
    }

    /** This account's phone becomes its primary device with a signed roster; returns the roster code it shows. */
    private JSONObject primary(String login) throws Exception {
        Host.signIn(c, login);
        // Builds the linked-devices screen and lets LinkedDevicesTest make this phone primary; the
        // activity is torn down before the roster verification is read.
        ActivityController<LinkedDevicesActivity> devices = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
        LinkedDevicesTest.primary(devices.get());
        devices.pause().stop().destroy();
        return E2eeManager.ownRosterVerification(c);
    }

    /** Sends the queued control events of this account, as the outbox worker does. */
    private void relay() throws Exception {
        JSONObject sent = SignalControlClient.flush(c);
        // Remaining plus failed must be zero: every queued event went out.
        assertEquals(0, sent.getInt("remaining") + sent.getInt("failed"));
    }

    /** Takes in this account's control events, as the sync after a realtime event does. */
    private void receive() throws Exception {
        // Keys are made ready before the sync, as read() also does before decrypting.
        SecureTransport.ensureReady(c);
        SignalControlClient.sync(c);
    }

    /**
     * Runs this account's group history steps, as the history worker does and on its thread (so
     * never beside a pass it started itself), until one reaches the phase; a finished task may
     * already have been taken off by such a pass.
     */
    private void work(String phase) throws Exception {
        String user = Api.prefs(c).getString("user_id", ""), base = Api.base(c);
        // IO is the worker's private static executor, reached by reflection so the steps run on
        // it.
        Field field = GroupHistoryWorker.class.getDeclaredField("IO");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(null);
        // Up to 24 rounds, each taking the items due at the current time.
        for (int round = 0; round < 24; round++) {
            JSONArray items = E2eeStore.open(c).historyWorkItems(System.currentTimeMillis());
            // For committed and activated an empty list also ends the wait.
            if (items.length() == 0 && (phase.equals("committed") || phase.equals("activated"))) return;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Runs the publisher or the recipient action by the item's direction and blocks on
                // the result; the first step that reports the phase ends the wait.
                JSONObject step = worker.submit(() -> "publisher".equals(item.getString("direction"))
                        ? GroupHistoryActions.publisher(c, item.getString("invitation_id"), user, base)
                        : GroupHistoryActions.recipient(c, item.getString("invitation_id"), user, base)).get();
                if (phase.equals(step.getString("phase"))) return;
            }
        }
        throw new AssertionError("Нет шага " + phase);
    }

    /** Signs in and sets up this account's keys on the phone; returns its user id. */
    private String ready(String login) throws Exception {
        String id = Host.signIn(c, login);
        SecureTransport.ensureReady(c);
        return id;
    }

    /** Anna creates a compatible group inviting these people, as the create screen does. */
    private String group(String name, String... members) throws Exception {
        // Passes a fresh random UUID, the members as a JSON array and ANNA's user id; returns the
        // new thread id.
        return GroupCreation.create(c, UUID.randomUUID().toString(), name, "", new JSONArray(members), true, anna, Api.base(c)).getString("id");
    }

    /** The invitee accepts Anna's invitation. */
    private void join(String login, String thread) throws Exception {
        Host.signIn(c, login);
        Api.call(c, "POST", "/chat-groups/" + thread + "/respond", Api.obj("response", "accept"));
    }

    private void invite(String thread, String user) throws Exception {
        // The current membership_revision is read first and sent with the invite.
        long revision = Api.call(c, "GET", "/chat-groups/" + thread, null).getJSONObject("group").getLong("membership_revision");
        Api.call(c, "POST", "/chat-groups/" + thread + "/invite", Api.obj("membership_revision", revision, "member_ids", new JSONArray().put(user)));
    }

    private GroupActivity screen(Intent intent) {
        // setClass points the given intent at GroupActivity, so callers pass only extras or an
        // intent another screen started.
        return Robolectric.buildActivity(GroupActivity.class, intent.setClass(c, GroupActivity.class)).setup().get();
    }

    /** Sends a text as the dialog screen does and waits for its delivery. */
    private void write(String thread, String text) throws Exception {
        SecureTransport.queueChatText(c, thread, text);
        // flush must report exactly one delivery.
        assertEquals(1, DialogDelivery.flush(c));
    }

    private String read(String thread, int index) throws Exception {
        SecureTransport.ensureReady(c);
        return E2eeManager.decryptForDisplay(c, Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages").getJSONObject(index));
    }

    static EditText field(Activity screen, String hint) {
        // Only a shown EditText whose hint equals the text counts; hidden fields with the same
        // hint are passed over. Throws if none matches.
        for (EditText field : all(screen.getWindow().getDecorView(), EditText.class)) if (field.isShown() && hint.contentEquals(field.getHint())) return field;
        throw new AssertionError("Нет поля " + hint);
    }
}
