/*
 * Profile photos. The owner's JPEG is sealed with a fresh key (AvatarCipher); only the ciphertext
 * goes to the server. The key travels in an AvatarPacket encrypted over Signal for every device of
 * the owner's contacts and the owner's other devices. A viewer opens its envelope once and keeps
 * the packet in its E2eeStore, since a Signal message decrypts only once.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

/**
 * All state is static. One background thread runs every load, publish and trust refresh, and
 * results come back to the UI through MAIN.
 */
final class LinkAvatar {
    /**
     * Request codes for startActivityForResult: the picker answers with PICK and the crop screen
     * with CROP.
     */
    static final int PICK = 2834, CROP = 2835;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> new Thread(r, "MayakAvatar"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Decoded photos keyed by viewer scope, owner and revision. */
    private static final LruCache<String, Bitmap> BITMAPS = new LruCache<>(12);

    interface CropRetry { void resumePhoto(); void retryPhoto(); }

    /** Tag of the image view that view() fills, so resume() can find and reload it. */
    private static final class Slot { final String user; Slot(String user) { this.user = user; } }

    private LinkAvatar() {}

    /**
     * Asks any app for an openable image; when none is installed, a toast is shown instead.
     */
    static void pick(Activity activity) {
        try { activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK); }
        catch (ActivityNotFoundException e) { Toast.makeText(activity, "Нет приложения для выбора фото", Toast.LENGTH_LONG).show(); }
    }

    /**
     * A null uri (picker cancelled) does nothing. The crop screen gets the current user id and
     * server base, plus read permission for the picked uri.
     */
    static void result(Activity activity, Uri uri) {
        if (uri == null) return;
        activity.startActivityForResult(new Intent(activity, AvatarCropActivity.class).setData(uri)
                .putExtra("profile_owner", Api.prefs(activity).getString("user_id", "")).putExtra("profile_server", Api.base(activity))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), CROP);
    }

    /** Reloads every photo view() placed in the activity, e.g. after a new photo was published. */
    static void resume(Activity activity) { reload(activity, activity.getWindow().getDecorView()); }

    /**
     * Walks the whole view tree depth first and refills each ImageView tagged with a Slot, which
     * fetches its photo again.
     */
    private static void reload(Activity activity, View view) {
        if (view.getTag() instanceof Slot) fill(activity, ((Slot) view.getTag()).user, (ImageView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) reload(activity, ((ViewGroup) view).getChildAt(i));
    }

    /** Downsamples to at most 2048 px on the longer side. */
    static Bitmap decodeForCrop(Context context, Uri uri) throws Exception {
        // The first pass reads only the size and allocates no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, options); }
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Не удалось открыть фото");
        options.inJustDecodeBounds = false; options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
        // Opened a second time because the first stream was used up by the bounds pass.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) throw new IOException("Не удалось открыть фото");
            return bitmap;
        }
    }

    static void publishCropped(AvatarCropActivity crop, byte[] jpeg) {
        // The worker gets the application context; the crop activity is touched only in posted
        // callbacks that first check it is still alive.
        Context app = crop.getApplicationContext();
        IO.execute(() -> {
            try {
                publish(app, jpeg);
                MAIN.post(() -> { if (crop.isFinishing() || crop.isDestroyed()) return;
                    Toast.makeText(crop, "Фото профиля сохранено", Toast.LENGTH_SHORT).show(); crop.setResult(Activity.RESULT_OK); crop.finish(); });
            } catch (Exception e) {
                MAIN.post(() -> { if (crop.isFinishing() || crop.isDestroyed()) return;
                    // IOExceptions and messageless errors get a generic network hint; anything
                    // else shows its own message, such as the account-change error from publish.
                    new AlertDialog.Builder(crop).setTitle("Фото не сохранено").setMessage(e instanceof IOException || e.getMessage() == null ? "Проверьте интернет и повторите." : e.getMessage())
                            .setCancelable(false).setPositiveButton("Повторить", (d, w) -> crop.retryPhoto()).setNegativeButton("Изменить кадр", (d, w) -> crop.resumePhoto()).show(); });
            } finally { Arrays.fill(jpeg, (byte) 0); }
        });
    }

    static View view(Activity activity, String id, String name, int dp) {
        // The corner radius is half the size, and clipping to the outline makes both the letter
        // and the photo round.
        FrameLayout frame = new FrameLayout(activity); frame.setBackground(Design.surface(activity, 0xff123b27, dp / 2)); frame.setClipToOutline(true);
        // The letter's size is max(12, dp·2/7); for a 48 dp button that is 13.
        TextView letter = Design.text(activity, name == null || name.trim().isEmpty() ? "?" : name.trim().substring(0, 1).toUpperCase(), Math.max(12, dp * 2 / 7), true);
        letter.setGravity(Gravity.CENTER); letter.setTextColor(Design.BLUE); frame.addView(letter, new FrameLayout.LayoutParams(-1, -1));
        // The photo lies over the letter. While it is empty, or when the load yields null, the
        // letter stays visible.
        ImageView photo = new ImageView(activity); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setTag(new Slot(id));
        frame.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        fill(activity, id, photo);
        return frame;
    }

    static View profileButton(Activity activity, String userId, String label) {
        View button = view(activity, userId, label, 48); button.setContentDescription("Имя и фото");
        button.setOnClickListener(v -> AppNavigation.open(activity, ProfileActivity.class));
        return button;
    }

    static void showLarge(Activity activity, String id, String label) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            // Any failure is treated as having no photo and ends in the toast.
            Bitmap bitmap; try { bitmap = load(app, id); } catch (Exception e) { bitmap = null; }
            Bitmap shown = bitmap;
            MAIN.post(() -> { if (activity.isFinishing() || activity.isDestroyed()) return;
                if (shown == null) { Toast.makeText(activity, "Фото профиля не добавлено или недоступно", Toast.LENGTH_SHORT).show(); return; }
                ImageView big = new ImageView(activity); big.setImageBitmap(shown); big.setAdjustViewBounds(true);
                new AlertDialog.Builder(activity).setTitle(label).setView(big).setPositiveButton("Закрыть", null).show(); });
        });
    }

    /** Shares the current own photo again, so devices trusted only now get its key. Runs on a worker. */
    static void refreshAfterTrust(Context context) {
        try {
            E2eeManager.ensureReady(context);
            E2eeStore store = E2eeStore.open(context); String owner = store.owner();
            // With no published photo there is nothing to share.
            JSONObject avatar = fetch(context, store, owner); if (avatar == null) return;
            String packet = packet(context, store, row(owner, avatar), avatar.optJSONObject("envelope")); if (packet == null) return;
            JSONArray recipients = share(context, store, packet);
            // The new recipient list is posted only if the account is still current.
            if (E2eeStore.avatarCurrent(context, store)) Api.call(context, "POST", "/link/avatar/keys", Api.obj("revision", avatar.getString("revision"), "recipients", recipients));
        } catch (Exception ignored) {}
    }

    private static void fill(Activity activity, String id, ImageView photo) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            // Errors become null, and setImageBitmap(null) clears the view so the letter shows
            // through.
            Bitmap bitmap; try { bitmap = load(app, id); } catch (Exception e) { bitmap = null; }
            Bitmap shown = bitmap;
            MAIN.post(() -> { if (!activity.isDestroyed()) photo.setImageBitmap(shown); });
        });
    }

    private static JSONObject fetch(Context c, E2eeStore store, String user) throws Exception {
        // Both ids are URL-encoded; the result is null when the reply has no avatar.
        return Api.call(c, "GET", "/link/avatar?user_id=" + URLEncoder.encode(user, "UTF-8") + "&device_id=" + URLEncoder.encode(store.deviceId(), "UTF-8"), null).optJSONObject("avatar");
    }

    private static JSONObject row(String owner, JSONObject avatar) throws Exception {
        String revision = avatar.getString("revision");
        // The id owner-revision and the thread avatar:owner match what publish seals and caches,
        // so packet() finds the owner's own packet in the store.
        return Api.obj("user_id", owner, "revision", revision, "thread_id", "avatar:" + owner, "id", owner + "-" + revision, "kind", "avatar",
                "sender_device_id", avatar.getString("sender_device_id"), "sender_signal_device_id", avatar.getInt("sender_signal_device_id"), "content_format", ChatPacket.format());
    }

    /**
     * For example, viewer scope S, owner u and revision r give "S\nu-r"; a new revision gets a new
     * entry.
     */
    private static String cacheKey(Context c, String owner, String revision) { return ProfileScope.cacheKey(c, Api.prefs(c).getString("user_id", "")) + "\n" + owner + "-" + revision; }

    private static Bitmap load(Context c, String user) throws Exception {
        E2eeManager.ensureReady(c);
        E2eeStore store = E2eeStore.open(c);
        JSONObject avatar = fetch(c, store, user); if (avatar == null) return null;
        JSONObject row = row(user, avatar); String revision = row.getString("revision");
        // The cache is checked only after the fetch, so every load still asks the server for the
        // current revision.
        Bitmap cached = BITMAPS.get(cacheKey(c, user, revision)); if (cached != null) return cached;
        String packet = packet(c, store, row, avatar.optJSONObject("envelope")); if (packet == null) return null;
        // AvatarPacket.open checks the packet against the row and yields the key, nonce and digest
        // for AvatarCipher.
        JSONObject keys = new JSONObject(AvatarPacket.open(packet, row));
        byte[] jpeg = AvatarCipher.open(avatar.getString("ciphertext"), keys.getString("key"), keys.getString("nonce"), keys.getString("digest"), "avatar", revision);
        // A JPEG that will not decode returns null and is not cached; the plaintext is zeroed
        // either way.
        try { Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length); if (bitmap != null) BITMAPS.put(cacheKey(c, user, revision), bitmap); return bitmap; }
        finally { Arrays.fill(jpeg, (byte) 0); }
    }

    /** The key packet: kept from an earlier opening or publish, else decrypted from this device's envelope. */
    private static String packet(Context c, E2eeStore store, JSONObject row, JSONObject envelope) throws Exception {
        // Holding the lock across check, decrypt and cache stops two loads from both decrypting
        // the same envelope, since a Signal message decrypts only once.
        synchronized (E2eeManager.LOCK) {
            String id = row.getString("id"), packet = store.cachedMessage(id);
            // A kept packet wins. With no kept packet and no envelope, the result is null and no
            // photo is shown.
            if (packet != null || envelope == null) return packet;
            E2eeManager.requireVerifiedSender(c, store, row);
            SessionCipher cipher = new SessionCipher(store, new SignalProtocolAddress(row.getString("user_id"), row.getInt("sender_signal_device_id")));
            byte[] sealed = Base64.getDecoder().decode(envelope.getString("ciphertext"));
            // A "prekey" envelope starts a session and needs PreKeySignalMessage; any other type
            // is read as a SignalMessage.
            byte[] plain = "prekey".equals(envelope.optString("ciphertext_type")) ? cipher.decrypt(new PreKeySignalMessage(sealed)) : cipher.decrypt(new SignalMessage(sealed));
            try { packet = new String(plain, StandardCharsets.UTF_8); } finally { Arrays.fill(plain, (byte) 0); }
            // Only checks the packet against the row before it is kept; the result is discarded.
            AvatarPacket.open(packet, row);
            // The packet is kept only while the account is current; otherwise it is returned this
            // once but not stored.
            if (E2eeStore.avatarCurrent(c, store)) store.cacheMessage(id, packet);
            return packet;
        }
    }

    private static void publish(Context c, byte[] jpeg) throws Exception {
        E2eeManager.ensureReady(c);
        E2eeStore store = E2eeStore.open(c); String owner = store.owner();
        // The 16 random bytes become a 32-character hex revision; & 0xff keeps a negative byte
        // such as -1 as "ff".
        byte[] random = new byte[16]; new SecureRandom().nextBytes(random);
        StringBuilder revision = new StringBuilder(); for (byte b : random) revision.append(String.format("%02x", b & 0xff));
        // The label "avatar" and the revision are sealed in and must match in the open call inside
        // load.
        AvatarCipher.Sealed sealed = AvatarCipher.seal(jpeg, "avatar", revision.toString());
        String packet = AvatarPacket.seal("avatar:" + owner, owner + "-" + revision, owner, store.deviceId(), store.signalDeviceId(), "avatar",
                Api.obj("key", sealed.key, "nonce", sealed.nonce, "digest", sealed.digest).toString());
        // Sharing runs before caching and uploading, so a connection failure here posts nothing.
        JSONArray recipients = share(c, store, packet);
        synchronized (E2eeManager.LOCK) {
            // The owner's own device gets no envelope, so it keeps the packet locally to open its
            // own photo.
            if (!E2eeStore.avatarCurrent(c, store)) throw new SecurityException("Аккаунт изменился");
            store.cacheMessage(owner + "-" + revision, packet);
        }
        Api.call(c, "POST", "/link/avatar", Api.obj("revision", revision.toString(), "ciphertext", sealed.ciphertext, "digest", sealed.digest,
                "sender_device_id", store.deviceId(), "sender_signal_device_id", store.signalDeviceId(), "recipients", recipients));
        // Primes the cache from the plaintext, so the owner's views show the photo without
        // decrypting; publishCropped zeroes jpeg afterwards.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap != null) BITMAPS.put(cacheKey(c, owner, revision.toString()), bitmap);
    }

    /**
     * Encrypts the packet for every device of the contacts in /state's directory and for the
     * owner's other devices. A person whose keys are not trusted now or whom the server refuses
     * is skipped until refreshAfterTrust; a connection failure stops the whole share.
     */
    private static JSONArray share(Context c, E2eeStore store, String packet) throws Exception {
        String owner = store.owner();
        // The owner comes first, and the set drops duplicate ids from the directory.
        Set<String> users = new LinkedHashSet<>(); users.add(owner);
        JSONArray directory = Api.call(c, "GET", "/state", null).optJSONArray("directory");
        for (int i = 0; directory != null && i < directory.length(); i++) { String id = directory.getJSONObject(i).optString("id"); if (!id.isEmpty()) users.add(id); }
        JSONArray sent = new JSONArray(); byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
        try {
            for (String user : users) {
                // An Api.ApiException (a server refusal) or any non-IO error skips only this
                // person; any other IOException ends the whole share.
                try {
                    JSONArray all = E2eeManager.avatarTargets(c, user), devices = new JSONArray();
                    // Only this device is dropped, and only from the owner's own device list;
                    // every device of other users is kept.
                    for (int i = 0; all != null && i < all.length(); i++) if (!owner.equals(user) || !store.deviceId().equals(all.getJSONObject(i).optString("device_id"))) devices.put(all.getJSONObject(i));
                    if (devices.length() == 0) continue;
                    // Sessions are set up and each device's ciphertext is added to sent while the
                    // lock is held.
                    synchronized (E2eeManager.LOCK) { E2eeManager.ensureSessions(c, store, user, devices); E2eeManager.encryptAvatarForDevices(store, user, devices, bytes, sent); }
                } catch (IOException network) { if (!(network instanceof Api.ApiException)) throw network; } catch (Exception untrusted) { /* shared after refreshAfterTrust */ }
            }
        } finally { Arrays.fill(bytes, (byte) 0); }
        // sent may be empty when no device could be reached; the plaintext bytes have already been
        // zeroed.
        return sent;
    }
}
