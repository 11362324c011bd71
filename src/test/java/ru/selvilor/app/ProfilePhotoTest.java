/*
 * Sets up two accounts, then as Anna saves a new name and sets a photo: a generated 900×600 solid
 * PNG is served through a registered content URI, picked via a result intent, cropped in
 * AvatarCropActivity and handed back to the profile. As Boris, the test reads Anna's name from the
 * directory state and checks her person card's avatar, its centre colour and the full-size dialog.
 * The result intents are delivered by hand because Robolectric only records started activities.
 * Native graphics mode gives real bitmap encoding and pixels, and until polls with the main looper
 * idled for up to 30 s.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The own name and photo: save the name, pick, crop and publish the photo encrypted, see both on another account. Loads libsignal (x86-64 only). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void fresh() throws Exception {
        Host.reset();
        // Each test starts from a reset Host and with the app lock engaged.
        AppLockManager.lockNow();
    }

    @Test public void nameAndPhotoFromTheProfileReachAnotherAccountsPersonCard() throws Exception {
        // Boris signs in first so Anna is the current account while editing; her id is kept for
        // the person card.
        Host.signIn(c, "+79990000002");
        E2eeManager.ensureReady(c);
        String anna = Host.signIn(c, "+79990000001");
        E2eeManager.ensureReady(c);

        // A 900×600 bitmap of one colour, so any centre pixel after crop and scaling should keep
        // that colour.
        Bitmap picked = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xff2266cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media.example/images/1");
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        until(() -> find(profile.getWindow().getDecorView(), "Анна Соколова") != null);
        EditText name = (EditText) find(profile, "Анна Соколова");
        // Leading, trailing and doubled spaces are added; the directory is later expected to hold
        // "Анна Петрова", so the saved name is trimmed and collapsed.
        name.setText("  Анна   Петрова ");
        click(profile, "Сохранить имя");
        until(() -> "Имя сохранено".equals(ShadowToast.getTextOfLatestToast()));
        click(profile, "Выбрать фото");
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returns the registered URI as the picker's result, which makes the profile start the
        // crop activity.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        AvatarCropActivity cropper = Robolectric.buildActivity(AvatarCropActivity.class, crop.intent).setup().visible().get();
        View save = find(cropper, "Сохранить фото");
        // The save button is awaited until enabled, which happens once the cropper is ready.
        until(save::isEnabled);
        save.performClick();
        until(cropper::isFinishing);
        // Passes the cropper's result code back to the profile with no data intent.
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
        until(() -> bitmap((FrameLayout) find(profile, "Открыть моё фото")) != null);

        Host.signIn(c, "+79990000002");
        // Anna is taken to be the first entry of Boris's directory.
        assertEquals("Анна Петрова", Api.call(c, "GET", "/state", null).getJSONArray("directory").getJSONObject(0).getString("name"));
        PersonActivity card = Robolectric.buildActivity(PersonActivity.class, new Intent(c, PersonActivity.class)
                .putExtra("person", Api.obj("id", anna, "name", "Анна").toString()).putExtra("contactable", true)).setup().get();
        FrameLayout avatar = (FrameLayout) find(card, "Открыть фото профиля");
        until(() -> bitmap(avatar) != null);
        Bitmap shown = bitmap(avatar);
        // The shown photo is 512 px wide, not the picked 900 px.
        assertEquals(512, shown.getWidth());
        int pixel = shown.getPixel(256, 256);
        // Each channel may differ from 0x22, 0x66, 0xcc by less than 12, allowing for encoding and
        // scaling; the message shows the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x22) < 12 && Math.abs(Color.green(pixel) - 0x66) < 12 && Math.abs(Color.blue(pixel) - 0xcc) < 12);
        avatar.performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(512, ((BitmapDrawable) ((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDrawable()).getBitmap().getWidth());
    }

    /** The photo LinkAvatar.view placed over the letter, once loaded. */
    private static Bitmap bitmap(FrameLayout avatar) {
        // Child 1 of the avatar frame is the photo ImageView; until a BitmapDrawable is set, null
        // is returned.
        Object d = ((ImageView) avatar.getChildAt(1)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The view that shows this text or has this description. */
    private static View find(Activity a, String text) {
        View found = find(a.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no view " + text);
        return found;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // Content descriptions match by prefix, while texts must match in full.
        if (v.getContentDescription() != null && v.getContentDescription().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Idles the main looper so the click's posted work runs before the caller goes on.
     */
    private static void click(Activity a, String text) { find(a, text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private static void until(BooleanSupplier done) throws Exception {
        // The condition is checked before the first idle; the loop sleeps 20 ms per round and
        // gives up after 30 s of nanoTime.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
