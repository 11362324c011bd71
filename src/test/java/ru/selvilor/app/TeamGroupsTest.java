/*
 * Tests group management on the groups screen using helper methods imported from other test
 * classes. Before each test, the host is reset, a fixed test account signs in, a new group is
 * created through the create dialog, and its card is opened. One test adds the first person
 * offered in the add dialog and then checks the count line on the group list. The other starts an
 * invitation from the group's menu and checks that the invited person appears when the group is
 * reopened by its id.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selvilor.app.ChatGroupsTest.field;
import static ru.selvilor.app.LinkedDevicesTest.all;
import static ru.selvilor.app.LinkedDevicesTest.click;
import static ru.selvilor.app.LinkedDevicesTest.dialog;
import static ru.selvilor.app.LinkedDevicesTest.has;
import static ru.selvilor.app.LinkedDevicesTest.until;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Team (ГБР) groups managed by an administrator on the groups screen. */
@RunWith(RobolectricTestRunner.class)
public class TeamGroupsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Set before each test; open clicks cards on this screen.
     */
    private GroupsActivity screen;

    @Before public void annaOpensTheGroups() throws Exception {
        Host.reset();
        Host.signIn(c, ChatGroupsTest.ANNA);
        screen = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        // The create button is awaited before it is clicked, because the screen fills in after it
        // is built.
        until(() -> has(screen, "＋ Создать группу"));
        click(screen, "＋ Создать группу");
        AlertDialog name = dialog("Новая группа");
        all(name.getWindow().getDecorView(), EditText.class).get(0).setText("Альфа");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the saved toast and the new card must appear. The card title carries a leading
        // symbol and two spaces and is matched exactly.
        until(() -> "Группа сохранена".equals(ShadowToast.getTextOfLatestToast()) && has(screen, "◈  Альфа"));
        open("◈  Альфа");
    }

    @Test public void anAdminAddsBorisToTheNewGroupAndSeesHim() throws Exception {
        click(screen, "＋ Добавить участника");
        // clickOnItem(0) picks the first candidate in the dialog's list, which the test expects to
        // be the member checked below.
        shadowOf(dialog("Добавить в Альфа")).clickOnItem(0);
        dialog("Добавить участника?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Участник добавлен".equals(ShadowToast.getTextOfLatestToast()) && has(screen, "Борис Ковалёв"));
        click(screen, "‹");
        // After the back control returns to the list, the group's count line must show one member
        // and nobody online.
        until(() -> has(screen, "1 сотрудников · 0 на связи"));
    }

    @Test public void anAdminInvitesANewResponderIntoTheGroup() throws Exception {
        click(screen, "⋯ Управление");
        shadowOf(dialog("Альфа")).clickOnItem(0);
        // The menu item starts the invite screen from this activity. The started intent is built
        // by hand, and its group_id extra is reused below.
        Intent next = shadowOf(screen).getNextStartedActivity();
        InvitePeopleActivity invite = Robolectric.buildActivity(InvitePeopleActivity.class, next).setup().get();
        until(() -> has(invite, "Создать приглашение"));
        field(invite, "Имя и фамилия").setText("Пётр Орлов");
        field(invite, "Телефон +7XXXXXXXXXX").setText("89001234567");
        click(invite, "Создать приглашение");
        until(() -> has(invite, "Приглашение готово"));
        // Exactly one shown view must carry the invitation heading together with the invitee's
        // name.
        assertTrue(LinkedDevicesTest.matching(invite, "Приглашение в «Маяк Команда»\nПётр Орлов").size() == 1);
        // The groups screen is reopened with the group_id that the invite intent carried, and the
        // invitee must be listed there with an offline status.
        GroupsActivity again = Robolectric.buildActivity(GroupsActivity.class, new Intent(c, GroupsActivity.class).putExtra("group_id", next.getStringExtra("group_id"))).setup().get();
        until(() -> has(again, "Пётр Орлов"));
        assertEquals(1, LinkedDevicesTest.matching(again, "Не в сети · ГБР").size());
    }

    /** Opens the group whose card carries this title. */
    private void open(String title) {
        // Titles are matched by exact content, and the click goes to the TextView's direct parent,
        // so the title must sit directly inside the clickable card.
        for (TextView view : all(screen.getWindow().getDecorView(), TextView.class))
            if (title.contentEquals(view.getText())) { ((View) view.getParent()).performClick(); return; }
        // Fails the test when no TextView on the screen carries the title.
        throw new AssertionError("Нет группы " + title);
    }
}
