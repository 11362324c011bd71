/*
 * End-to-end tests of the dialog screen, where several accounts take turns on one device through
 * Host.signIn against a reset server. Outgoing messages are queued and pushed by
 * DialogDelivery.flush. Tests read the thread back from /chats as the signed-in account and
 * decrypt it with E2eeManager where the content matters. Screens are built with Robolectric and
 * searched with the static view helpers. until() pumps the main looper and its clock until a
 * condition holds. The Gallery provider stands in for MediaStore in the photo test.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The dialog screen's attachments, reactions, forwarding, sharing and search, between two
 * accounts of one device. Loads libsignal (x86-64 only).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogMediaTest {
    /**
     * The same logins as SecureChatTest, so its helpers such as annaWithBoris set up these
     * accounts.
     */
    static final String ANNA = SecureChatTest.ANNA, BORIS = SecureChatTest.BORIS, VERA = SecureChatTest.VERA;
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void server() throws Exception { Host.reset(); }

    @Test public void borisReactsAndAnnaSeesTheReaction() throws Exception {
        // annaWithBoris leaves ANNA signed in; the text is queued as ANNA and pushed to the server
        // by flush.
        String thread = SecureChatTest.annaWithBoris(c);
        SecureTransport.queueChatText(c, thread, "Привет");
        DialogDelivery.flush(c);
        Host.signIn(c, BORIS);
        ChatActivity boris = open(thread);
        until(() -> text(boris.getWindow().getDecorView(), "Привет") != null);
        ((View) text(boris.getWindow().getDecorView(), "Привет").getParent()).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "👍").performClick();
        // A reaction is sent as a message of its own, so the thread grows from one message to two.
        until(() -> messages(thread).length() == 2);
        Host.signIn(c, ANNA);
        ChatActivity anna = open(thread);
        until(() -> text(anna.getWindow().getDecorView(), "👍 1") != null);
        // On ANNA's side the reaction shows only as a count on the message, not as a separate
        // bubble.
        assertNull(text(anna.getWindow().getDecorView(), "👍 Реакция на сообщение"));
    }

    @Test public void aVoiceMessageRecordedByAnnaPlaysOnBoris() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String thread = SecureChatTest.annaWithBoris(c);
        ChatActivity anna = open(thread);
        HoldRecordButton hold = views(anna.getWindow().getDecorView(), HoldRecordButton.class).get(0);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the looper clock by 300 ms lets the hold start recording and create its file
        // in the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The microphone: what the recorder would have written into its file.
        byte[] sound = "voice-sample-".repeat(200).getBytes(StandardCharsets.UTF_8);
        File[] recording = c.getCacheDir().listFiles((dir, name) -> name.startsWith("chat-hold-voice-"));
        // The test writes the sound into the recording file itself, as the recorder would have.
        Files.write(recording[0].toPath(), sound);
        // The real-time sleep matches the 1200 ms event time of the release, so the recording has
        // a real duration when the hold ends.
        Thread.sleep(1200);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flushing inside the wait retries delivery until the server holds the voice message.
        until(() -> { DialogDelivery.flush(c); return messages(thread).length() == 1; });

        Host.signIn(c, BORIS);
        // The player: what it is handed is the decrypted temporary file.
        byte[][] heard = {null};
        // The media info provider runs when the player is given its source, which is when the
        // decrypted temporary file has to exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try { heard[0] = Files.readAllBytes(c.getCacheDir().listFiles((dir, name) -> name.startsWith("chatvoice-play-"))[0].toPath()); } catch (Exception e) { throw new AssertionError(e); }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ChatActivity boris = open(thread);
        until(() -> !views(boris.getWindow().getDecorView(), VoiceMessageView.class).isEmpty());
        VoiceMessageView voice = views(boris.getWindow().getDecorView(), VoiceMessageView.class).get(0);
        text(voice, "▶").performClick();
        until(() -> text(voice, "❚❚") != null);
        // The bytes handed to the player equal the recorded ones, so the voice came through
        // encryption unchanged.
        assertArrayEquals(sound, heard[0]);
        text(voice, "1×").performClick();
        // Tapping the speed label moves playback from 1× to 1.5×.
        assertTrue(text(voice, "1.5×") != null);
    }

    @Test public void aGalleryPhotoOpensZoomableOnBorisAndIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 300 by 200 PNG serves as the gallery photo.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        Gallery.photo = png.toByteArray();
        // Registering Gallery under the MediaStore authority routes the app's image queries and
        // reads to it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        String thread = SecureChatTest.annaWithBoris(c);
        ChatActivity anna = open(thread);
        described(anna.getWindow().getDecorView(), "Фото, файл, кружок").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        GridView grid = views(sheet, GridView.class).get(0);
        // The grid is filled in the background; it ends up with a single item, the one image the
        // provider lists.
        until(() -> grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).performClick();
        text(sheet, "Отправить · 1").performClick();
        until(() -> { DialogDelivery.flush(c); return messages(thread).length() == 1; });

        Host.signIn(c, BORIS);
        ChatActivity boris = open(thread);
        until(() -> described(boris.getWindow().getDecorView(), "Фото. Нажмите, чтобы открыть") != null);
        described(boris.getWindow().getDecorView(), "Фото. Нажмите, чтобы открыть").performClick();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ZoomImageView photo = views(viewer, ZoomImageView.class).get(0);
        until(() -> photo.getDrawable() != null);
        // The viewer decoded the image at its full 300-pixel width.
        assertEquals(300, photo.getDrawable().getIntrinsicWidth());
        text(viewer, "Сохранить").performClick();
        until(() -> "Сохранено в галерею · Маяк".equals(ShadowToast.getTextOfLatestToast()));
        // Saving inserts into the provider, which always answers with id 2, so the saved bytes
        // land in the media-2 file.
        assertArrayEquals(Gallery.photo, Files.readAllBytes(Gallery.file(c, 2).toPath()));
    }

    @Test public void aRoundVideoReachesBorisAndPlaysFromTheStream() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Registers a front-facing camera with id "1".
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(c.getSystemService(CameraManager.class)).addCamera("1", front);
        // Registers storage stats for the capture directory: 1 << 20 blocks in all, of which 1 <<
        // 19 are free and available.
        ShadowStatFs.registerStats(new File(c.getCacheDir(), "capture"), 1 << 20, 1 << 19, 1 << 19);
        String thread = SecureChatTest.annaWithBoris(c);
        ChatActivity anna = open(thread);
        HoldRecordButton hold = views(anna.getWindow().getDecorView(), HoldRecordButton.class).get(0);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A quick tap comes before the hold, as the test's own sequence of touches needs.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The hold lasts 3300 ms on the looper clock, from event time 100 to 3400, which gives the
        // 0:03 length checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 3400, MotionEvent.ACTION_UP, 10, 10, 0));
        until(() -> ShadowDialog.getLatestDialog() != null);
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Отправить ↑").performClick();
        until(() -> { DialogDelivery.flush(c); return messages(thread).length() == 1; });
        // Anna plays her own circle and Boris reads it meanwhile: the circle plays to its end, then the receipt shows.
        c.sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED").setPackage(c.getPackageName()).putExtra("thread_id", thread));
        until(() -> !views(anna.getWindow().getDecorView(), Media3RoundVideoPocView.class).isEmpty());
        Media3RoundVideoPocView own = views(anna.getWindow().getDecorView(), Media3RoundVideoPocView.class).get(0);
        own.performClick();
        until(() -> text(own, "0:00 / 0:03") != null || text(own, "0:01 / 0:03") != null);
        long sent = messages(thread).getJSONObject(0).getLong("created_at");
        // BORIS marks the circle as delivered and read at its own send time, posting with BORIS's
        // own token while ANNA stays signed in.
        Api.call(Host.BASE, SosTest.token(BORIS), "POST", "/chats/" + thread + "/receipt", Api.obj("delivered_at", sent, "read_at", sent));
        c.sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED").setPackage(c.getPackageName()).putExtra("thread_id", thread));
        // Playback goes on past the reload that the receipt causes, reaching 0:02, and the circle
        // is still on screen.
        until(() -> text(own, "0:02 / 0:03") != null);
        assertTrue(own.isShown());
        until(() -> Start.texts(anna).toString().contains("· прочитано"));

        Host.signIn(c, BORIS);
        ChatActivity boris = open(thread);
        until(() -> !views(boris.getWindow().getDecorView(), Media3RoundVideoPocView.class).isEmpty());
        Media3RoundVideoPocView circle = views(boris.getWindow().getDecorView(), Media3RoundVideoPocView.class).get(0);
        circle.performClick();
        until(() -> text(circle, "0:00 / 0:03") != null || text(circle, "0:01 / 0:03") != null);
        // Boris's own read receipt comes back as a chat change: the dialog reloads and the playing circle stays.
        c.sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED").setPackage(c.getPackageName()).putExtra("thread_id", thread));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms of looper time, the main looper is idled for 2 s of real time, so that the
        // reload and the playback updates both run.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        // The circle is still shown and still reports a position between 0:00 and 0:02, so the
        // reload neither reset nor removed it.
        assertTrue(circle.isShown() && views(circle, TextView.class).stream().anyMatch(t -> t.getText().toString().matches("0:0[0-2] / 0:03")));
        // The decrypted content of the circle carries a "stream" field.
        assertTrue(new JSONObject(E2eeManager.decryptForDisplay(c, messages(thread).getJSONObject(0))).has("stream"));
    }

    @Test public void annaForwardsAMessageToTwoChats() throws Exception {
        // VERA signs in first so that the account has keys and a user id before the dialog with
        // VERA is created.
        as(VERA);
        String vera = Api.prefs(c).getString("user_id", ""), withBoris = SecureChatTest.annaWithBoris(c);
        SecureTransport.queueChatText(c, withBoris, "Встреча в 10");
        DialogDelivery.flush(c);
        // The home has its list before the dialog with Vera exists; the picker lists what exists when it opens.
        ChatActivity anna = Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class)).setup().get();
        until(() -> StartPathTest.shows(anna, "Диалогов: 1 · удерживайте диалог, чтобы закрепить"));
        // The dialog with VERA is created after the list has loaded. The picker still offers it,
        // because the picker reads the dialogs when it opens.
        String withVera = Api.call(c, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(vera))).getString("id");
        StartPathTest.tap(anna, "Борис Ковалёв");
        until(() -> text(anna.getWindow().getDecorView(), "Встреча в 10") != null);
        ((View) text(anna.getWindow().getDecorView(), "Встреча в 10").getParent()).performLongClick();
        // The second menu item opens the forward picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        choose("Переслать в…", 2);
        // The dialog with BORIS holds the original and the forwarded copy, and the dialog with
        // VERA holds the forwarded copy alone.
        until(() -> { DialogDelivery.flush(c); return messages(withVera).length() == 1 && messages(withBoris).length() == 2; });
        as(VERA);
        // Each recipient decrypts the forwarded text in its forwarded wrapping.
        assertEquals(ForwardedContent.wrap("Встреча в 10"), E2eeManager.decryptForDisplay(c, messages(withVera).getJSONObject(0)));
        as(BORIS);
        assertEquals(ForwardedContent.wrap("Встреча в 10"), E2eeManager.decryptForDisplay(c, messages(withBoris).getJSONObject(1)));
    }

    @Test public void aTextSharedFromAnotherAppLandsInTheChosenChat() throws Exception {
        String thread = SecureChatTest.annaWithBoris(c);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Ссылка из браузера");
        // The share intent is aimed at the activity that the manifest resolves for plain-text
        // sends, as a share from another app would be.
        share.setClassName(c, c.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Robolectric.buildActivity(ChatActivity.class, share).setup();
        // The only dialog is offered in the picker, and the shared text goes there.
        choose("Отправить в Маяк", 1);
        until(() -> { DialogDelivery.flush(c); return messages(thread).length() == 1; });
        as(BORIS);
        assertEquals("Ссылка из браузера", E2eeManager.decryptForDisplay(c, messages(thread).getJSONObject(0)));
    }

    @Test public void searchFindsAWordInOneDialog() throws Exception {
        String[] chats = annaWithBorisAndVera();
        String withBoris = chats[0], withVera = chats[1];
        SecureTransport.queueChatText(c, withBoris, "Встречаемся у маяка");
        SecureTransport.queueChatText(c, withVera, "Маяк сегодня закрыт");
        DialogDelivery.flush(c);
        ChatActivity anna = open(withBoris);
        // The search query is typed into the first text field before the search button is tapped.
        views(anna.getWindow().getDecorView(), EditText.class).get(0).setText("маяк");
        described(anna.getWindow().getDecorView(), "Поиск в диалоге").performClick();
        // Robolectric records the start of the search screen without running it, so the test
        // builds that screen from the recorded intent.
        Intent opened = shadowOf(anna).getNextStartedActivity();
        assertEquals("маяк", opened.getStringExtra("query"));
        ChatSearchActivity search = Robolectric.buildActivity(ChatSearchActivity.class, opened).setup().get();
        text(search.getWindow().getDecorView(), "Искать в этом диалоге").performClick();
        until(() -> text(search.getWindow().getDecorView(), "Искать во всей переписке") != null && text(search.getWindow().getDecorView(), "Встречаемся у маяка") != null);
        // Scoped to this dialog, the search finds "маяка" in the dialog with BORIS and skips
        // "Маяк" in the dialog with VERA.
        assertNull(text(search.getWindow().getDecorView(), "Маяк сегодня закрыт"));
    }

    @Test public void aQueuedRemovalShowsAtOnceButOneThatFailedToSendLeavesTheReaction() throws Exception {
        String me = Host.signIn(c, ANNA);
        // A message that already carries a 👍 reaction of the signed-in user.
        JSONObject target = new JSONObject().put("id", "u2-m1").put("created_at", 1000).put("crypto_version", 1).put("kind", "text").put("_decrypt_ok", true)
                .put("_reactions", new JSONObject().put(me, new JSONObject().put("emoji", "👍").put("at", 900).put("id", "r0")));
        // A queued message encoding a reaction change on that message: the same message id, time
        // and emoji, with the flag this test treats as removal.
        JSONArray queued = new JSONArray().put(new JSONObject().put("id", "q1").put("created_at", 2000).put("text", MessageReactionProtocol.encode("u2-m1", 1000, "👍", true)));
        JSONObject page = new JSONObject().put("messages", new JSONArray().put(target));
        // While the removal is queued, the preview already drops the user's reaction.
        MessageReactions.previewPending(c, page, queued);
        assertEquals("", MessageReactions.own(target, me));
        // Once the queued removal is marked as failed to send, the preview keeps the reaction and
        // records the pending message's id on the target.
        OutgoingProgress.set(c, "q1", OutgoingProgress.FAILED, -1);
        MessageReactions.previewPending(c, page, queued);
        assertEquals("👍", MessageReactions.own(target, me));
        assertEquals("q1", target.getString("_reaction_pending_id"));
    }

    /** Picks every dialog the recipient picker titled so offers, then sends. */
    private void choose(String title, int count) throws Exception {
        until(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title) != null);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = views(picker, ListView.class).get(0);
        // The picker must list exactly the expected number of dialogs before each of them is
        // selected by its position.
        assertEquals(count, list.getAdapter().getCount());
        for (int i = 0; i < count; i++) list.performItemClick(null, i, i);
        // The send button's label carries the number of dialogs selected.
        text(picker, "Отправить · " + count).performClick();
    }

    /** The phone's media store: photo 1 in the gallery; an inserted item is written to its own file. */
    public static class Gallery extends ContentProvider {
        /**
         * Image bytes shared by the test and the provider; the test must set them before the
         * provider is queried or opened.
         */
        static byte[] photo;
        static File file(Context c, long id) { return new File(c.getFilesDir(), "media-" + id); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            // A query on the images collection returns a single row, id 1. Any other URI gets a
            // name and a size, given in the order of the columns the app asks for.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) rows.addRow(new Object[]{1L});
            else rows.addRow(new Object[]{"photo.png", (long) photo.length});
            return rows;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(getContext(), ContentUris.parseId(uri));
            // Only item 1 is filled with the photo on opening; any other id opens its own file, so
            // writes to an inserted item go to that item's file.
            try { if (ContentUris.parseId(uri) == 1) Files.write(file.toPath(), photo); } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Every insert gets id 2, which the photo test relies on to find the saved file.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 2); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    /** Anna's dialogs with Boris and with Vera, all three with their keys; Anna signed in. */
    private String[] annaWithBorisAndVera() throws Exception {
        as(VERA);
        // VERA signs in first so that the account has keys and an id; annaWithBoris then leaves
        // ANNA signed in, and ANNA creates the dialog with VERA.
        String vera = Api.prefs(c).getString("user_id", ""), withBoris = SecureChatTest.annaWithBoris(c);
        return new String[]{withBoris, Api.call(c, "POST", "/chats", Api.obj("member_ids", new JSONArray().put(vera))).getString("id")};
    }

    /** Signs in and binds this session to the account's device, as the dialog screen does before reading. */
    private void as(String login) throws Exception {
        Host.signIn(c, login);
        SecureTransport.ensureReady(c);
    }

    private ChatActivity open(String thread) {
        // Builds and shows the dialog screen for one thread, as the currently signed-in account.
        return Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class).putExtra("thread_id", thread)).setup().get();
    }

    private JSONArray messages(String thread) throws Exception {
        // The thread's messages as the server returns them to the signed-in account, still
        // encrypted; tests decrypt them where the content matters.
        return Api.call(c, "GET", "/chats/" + thread, null).getJSONArray("messages");
    }

    /** The first shown TextView with exactly this text, or null. */
    static TextView text(View root, String value) {
        for (TextView t : views(root, TextView.class)) if (t.isShown() && value.contentEquals(t.getText())) return t;
        return null;
    }

    static View described(View root, String description) {
        // Matches the first shown view whose content description equals the given one; a view with
        // no description is compared as "null".
        for (View v : views(root, View.class)) if (v.isShown() && description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    /**
     * Collects every view of the given type in pre-order, the root itself included, so the first
     * match is the topmost and earliest one.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Lets the main looper and its clock run until the condition holds, at most 30 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            // When the time runs out, the latest toast is added to the error, since the app
            // reports failures that way.
            if (System.currentTimeMillis() > end) throw new AssertionError("Не дождались · " + ShadowToast.getTextOfLatestToast());
            // Each round advances the looper clock by 50 ms and also sleeps 20 ms, so both delayed
            // main-thread work and background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
