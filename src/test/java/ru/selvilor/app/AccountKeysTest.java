/*
 * Robolectric tests that drive the app's screens against Host, switching between the ANNA and
 * BORIS accounts and reading outcomes from the visible views. Each key test opens
 * PeerSecurityActivity for one account while signed in as the other and reads a code from that
 * screen. It then signs in as the other account, enters a wrong code first and the right one
 * second, and waits for the matching messages. The password test waits for the account password
 * dialog over ChatActivity and confirms the new password with a real login through Api. The
 * helpers at the end find views by their exact label or hint text.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static ru.selvilor.app.LinkedDevicesTest.ANNA;
import static ru.selvilor.app.LinkedDevicesTest.BORIS;
import static ru.selvilor.app.LinkedDevicesTest.all;
import static ru.selvilor.app.LinkedDevicesTest.click;
import static ru.selvilor.app.LinkedDevicesTest.has;
import static ru.selvilor.app.LinkedDevicesTest.primary;
import static ru.selvilor.app.LinkedDevicesTest.settle;
import static ru.selvilor.app.LinkedDevicesTest.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Key checks between two accounts of one phone (the signed device roster, a device's key code) and the account password. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
public class AccountKeysTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void server() throws Exception {
        Host.reset();
        // An offer left open by an earlier test's screen would hold the static flag for the process.
        java.lang.reflect.Field showing = AccountPassword.class.getDeclaredField("showing");
        // null is the target object because the field is static.
        showing.setAccessible(true);
        showing.set(null, false);
    }

    @Test public void borisConfirmsTheRosterAnnasPrimaryDevicePublished() throws Exception {
        // Anna is the signed-in account. Boris's account is only created so that its screen can be
        // opened, and that screen then shows Anna's own roster code and roster data.
        String anna = Host.signIn(c, ANNA), boris = Host.start().account(BORIS).getString("id");
        ActivityController<LinkedDevicesActivity> devices = Robolectric.buildActivity(LinkedDevicesActivity.class).setup();
        primary(devices.get());
        devices.pause().stop().destroy();
        ActivityController<PeerSecurityActivity> own = keys(boris);
        click(own.get(), "Состав устройств аккаунта");
        String code = after(own.get(), "Мой код состава (основное устройство)");
        click(own.get(), "Скопировать данные состава");
        // The roster data is read back from the clipboard where the copy button put it, and is
        // pasted into Boris's field later.
        String token = c.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        own.pause().stop().destroy();
        settle();
        // After this sign-in, the confirmation runs on Boris's account against Anna's id.
        Host.signIn(c, BORIS);
        PeerSecurityActivity peer = keys(anna).get();
        click(peer, "Состав устройств аккаунта");
        field(peer, "Данные mayak://verify-roster/…").setText(token);
        // A wrong code goes in first, so the mismatch message must appear before the right code is
        // accepted on the same screen. other changes only the first digit, for example 7421 to
        // 0421 and 0421 to 1421.
        field(peer, "Код состава с основного устройства").setText(other(code));
        click(peer, "Сверил код вне этого диалога");
        click(peer, "Подтвердить состав");
        until(() -> has(peer, "Коды состава не совпадают"));
        field(peer, "Код состава с основного устройства").setText(code);
        click(peer, "Подтвердить состав");
        until(() -> has(peer, "Код состава совпал. Подтверждение сохранено."));
    }

    @Test public void borisVerifiesAnnasKeyCode() throws Exception {
        // Here Anna signs in last, so the phone code read below belongs to her session.
        String boris = Host.start().account(BORIS).getString("id"), anna = Host.signIn(c, ANNA);
        ActivityController<PeerSecurityActivity> own = keys(boris);
        String code = after(own.get(), "Код этого телефона");
        own.pause().stop().destroy();
        settle();
        Host.signIn(c, BORIS);
        PeerSecurityActivity peer = keys(anna).get();
        // The same order applies: a wrong code with its rejection message first, then the correct
        // code and the success message.
        field(peer, "Введите или вставьте код с телефона собеседника").setText(other(code));
        click(peer, "Сверить код лично · проверено");
        until(() -> has(peer, "Коды не совпадают. Ключ не принят."));
        field(peer, "Введите или вставьте код с телефона собеседника").setText(code);
        click(peer, "Сверить код лично · проверено");
        until(() -> has(peer, "Код совпал. Ключ этого устройства проверен и сохранён. Изменение ключа снова остановит отправку."));
    }

    @Test public void theHomeOffersAnnaHerOwnPasswordAndSheSetsIt() throws Exception {
        String anna = Host.signIn(c, ANNA);
        AppLockManager.setPin(c, "2468");
        AppLockManager.unlockSession(c);
        Robolectric.buildActivity(ChatActivity.class).setup();
        // The wait polls until the latest dialog is showing and carries the password title, so an
        // earlier dialog cannot satisfy it.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Пароль вашего аккаунта".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = all(offer.getWindow().getDecorView(), EditText.class);
        // Two different passwords are entered first. The assertion expects the error on the second
        // field, and the same field objects are then corrected and submitted again.
        fields.get(0).setText("северный-маяк-42");
        fields.get(1).setText("северный-маяк-24");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Пароли не совпадают", String.valueOf(fields.get(1).getError()));
        fields.get(1).setText("северный-маяк-42");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Пароль аккаунта сохранён".equals(ShadowToast.getTextOfLatestToast()));
        // A login through the server with the new password must return Anna's id. This proves the
        // password was stored, not only accepted by the dialog.
        assertEquals(anna, Api.call(Host.BASE, "", "POST", "/login", Api.obj("username", ANNA, "password", "северный-маяк-42"))
                .getJSONObject("user").getString("id"));
    }

    /** The key check screen for this contact, loaded. */
    private ActivityController<PeerSecurityActivity> keys(String userId) throws Exception {
        // setup takes the activity through create and resume. The wait below covers the screen's
        // asynchronous load, which ends when the verification button text appears.
        ActivityController<PeerSecurityActivity> screen = Robolectric.buildActivity(PeerSecurityActivity.class,
                new Intent(c, PeerSecurityActivity.class).putExtra("user_id", userId)).setup();
        until(() -> has(screen.get(), "Проверить телефон собеседника"));
        return screen;
    }

    /** The code with its first digit changed. */
    private static String other(String code) { return (code.charAt(0) == '0' ? "1" : "0") + code.substring(1); }

    /** The text shown right under this label. */
    private static String after(Activity screen, String label) {
        // Only shown views whose text equals the label exactly count, and the first match wins.
        for (TextView view : all(screen.getWindow().getDecorView(), TextView.class))
            if (view.isShown() && label.contentEquals(view.getText())) {
                ViewGroup parent = (ViewGroup) view.getParent();
                // The label must be followed in its parent by a TextView, whose text is returned.
                return ((TextView) parent.getChildAt(parent.indexOfChild(view) + 1)).getText().toString();
            }
        throw new AssertionError("Нет надписи " + label);
    }

    private static EditText field(Activity screen, String hint) {
        List<EditText> fields = all(screen.getWindow().getDecorView(), EditText.class);
        // Fields are matched by their exact hint text, and the first match is returned.
        for (EditText field : fields) if (hint.contentEquals(field.getHint())) return field;
        throw new AssertionError("Нет поля " + hint);
    }
}
