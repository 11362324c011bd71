/*
 * Exports a decrypted chat attachment, either through the share sheet or as a saved image or
 * video. A single background thread downloads the plaintext through SecureTransport and hands it
 * to a Sink, then zeroes it. Each Request snapshots the account (user, server, token) at creation.
 * It is rechecked before every step, so work is dropped once the activity closes or the account
 * changes. Below API 29, saving goes through the document picker: a pending Request keyed by
 * server and user waits until result() receives the chosen destination. From API 29, the file is
 * written straight into MediaStore as a pending entry and published afterwards.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Явная пользовательская выгрузка расшифрованного вложения из защищенного чата. */
final class MediaExport {

    /**
     * The host activity's onActivityResult must pass its results to result(), which only acts on
     * this request code.
     */
    static final int SAVE_DOCUMENT = 19781;
    /**
     * With a single worker thread, exports run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Holds at most one picker-based save per server and user pair, as built by Request.scope().
     */
    private static final Map<String, Request> pending = new ConcurrentHashMap<>();

    /**
     * Replaces path separators, reserved characters and control characters with underscores.
     * Leading dots are stripped and an empty result falls back to the default name. Names over 120
     * characters are cut, keeping the extension when the last dot is past position 0 and the
     * extension is at most 16 characters. For example, a 130-character name ending in ".jpeg"
     * becomes its first 115 characters plus ".jpeg".
     */
    static String safeName(String name) {
        String value = name == null ? "Вложение" : name;
        value = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^\\.+", "").trim();
        if (value.isEmpty()) value = "Вложение";
        if (value.length() > 120) {
            int dot = value.lastIndexOf('.');
            String ext = dot > 0 && value.length() - dot <= 16 ? value.substring(dot) : "";
            value = value.substring(0, 120 - ext.length()) + ext;
        }
        return value;
    }

    private static void toast(Activity activity, String text) {
        if (!activity.isDestroyed() && !activity.isFinishing())
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    static void share(Activity activity, String peer, JSONObject message) {
        try {
            Request request = new Request(activity, peer, message);
            export(activity, request, bytes -> {
                // The plaintext is cached as a file so the chooser can read it through a content
                // URI.
                File file = ChatMedia.cachePlain(activity, bytes, request.name);
                activity.runOnUiThread(() -> {
                    if (!request.current(activity)) {
                        // If the request went stale, the cached plaintext copy is removed instead
                        // of shared.
                        file.delete();
                        return;
                    }
                    try {
                        Uri uri = MayakFileProvider.uriFor(activity, file);
                        Intent send = new Intent(Intent.ACTION_SEND)
                            .setType(request.mime)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // ClipData carries the URI as well, so the read-permission flag also
                        // covers the ClipData entry.
                        send.setClipData(ClipData.newUri(activity.getContentResolver(), "Вложение", uri));
                        activity.startActivity(Intent.createChooser(send, "Поделиться вложением"));
                    } catch (Exception error) {
                        toast(activity, "Не найдено приложение для передачи файла");
                    }
                });
            });
        } catch (Exception error) {
            // This is reached when the Request constructor fails, for example when the message
            // lacks a valid "_secure_media_desc" JSON string.
            toast(activity, "Не удалось подготовить вложение");
        }
    }

    /**
     * The byte array is zeroed as soon as write returns or throws, so implementations must not
     * keep a reference to it.
     */
    interface Sink { void write(byte[] bytes) throws Exception; }

    private static void export(Activity activity, Request request, Sink sink) {
        toast(activity, "Подготавливаем вложение…");
        IO.execute(() -> {
            byte[] bytes = null;
            try {
                // The download can take long, so currency is checked both before it and again
                // before writing.
                if (!request.current(activity)) return;
                bytes = SecureTransport.downloadChatAttachment(activity, request.peer, request.message);
                if (!request.current(activity)) return;
                sink.write(bytes);
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (request.current(activity))
                        toast(activity, "Не удалось экспортировать вложение. Попробуйте ещё раз.");
                });
            } finally {
                // The plaintext is wiped whether the sink succeeded, failed or was skipped as
                // stale.
                if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
            }
        });
    }

    static void save(Activity activity, String peer, JSONObject message) {
        try {
            Request request = new Request(activity, peer, message);
            boolean image = request.mime.startsWith("image/");
            boolean video = request.mime.startsWith("video/");
            // Only images and videos have a gallery destination; every other MIME type is sent to
            // sharing.
            if (!image && !video) {
                toast(activity, "Этот тип файла можно сохранить через «Поделиться»");
                return;
            }
            // The RELATIVE_PATH and IS_PENDING columns used below exist only from API 29, so older
            // devices let the user pick a location instead.
            if (Build.VERSION.SDK_INT < 29) {
                String scope = request.scope();
                Request existing = pending.get(scope);
                // A pending save younger than ten minutes blocks a new one for the same account.
                // An older one is simply overwritten.
                if (existing != null && System.currentTimeMillis() - existing.created < 600_000) {
                    toast(activity, "Сначала завершите предыдущее сохранение");
                    return;
                }
                pending.put(scope, request);
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(request.mime)
                    .putExtra(Intent.EXTRA_TITLE, request.name);
                try { activity.startActivityForResult(create, SAVE_DOCUMENT); }
                catch (RuntimeException error) {
                    // Clearing the slot keeps a failed launch from blocking the next attempt for
                    // ten minutes.
                    pending.remove(scope);
                    throw error;
                }
                return;
            }
            export(activity, request, bytes -> {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, request.name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, request.mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? Environment.DIRECTORY_MOVIES :
                    Environment.DIRECTORY_PICTURES) + "/Маяк");
                // The entry stays hidden from other apps until IS_PENDING is reset to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri target = resolver.insert(video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (target == null) throw new java.io.IOException("No destination");
                boolean complete = false;
                // Неопубликованная запись удаляется из галереи
                try {
                    ParcelFileDescriptor descriptor = resolver.openFileDescriptor(target, "w");
                    if (descriptor == null) throw new java.io.IOException("No output");
                    try (ParcelFileDescriptor.AutoCloseOutputStream output =
                             new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                        output.write(bytes);
                        // Syncing the descriptor puts the bytes on storage before the entry is
                        // published.
                        output.getFD().sync();
                    }
                    // Returning with complete still false makes the finally block delete the
                    // hidden entry.
                    if (!request.current(activity)) return;
                    values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // Publication must update exactly one row; anything else is treated as
                    // failure.
                    if (resolver.update(target, values, null, null) != 1)
                        throw new java.io.IOException("Publication failed");
                    complete = true;
                } finally {
                    if (!complete) resolver.delete(target, null, null);
                }
                activity.runOnUiThread(() -> {
                    if (request.current(activity)) toast(activity, "Сохранено в галерею · Маяк");
                });
            });
        } catch (Exception error) {
            toast(activity, "Не удалось начать сохранение");
        }
    }

    /**
     * Returns false for other request codes, so the caller can handle them; true means the result
     * was consumed. The scope is rebuilt in the same "server\nuser" format as Request.scope().
     */
    static boolean result(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE_DOCUMENT) return false;
        String scope = Api.base(activity) + "\n"
            + Api.prefs(activity).getString("user_id", "");
        // Removing the entry before checking the outcome means a cancelled picker also frees the
        // slot.
        Request request = pending.remove(scope);
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        // The save is refused if the account changed, the activity is finishing, or the request is
        // more than ten minutes old.
        if (request == null || !request.current(activity)
            || System.currentTimeMillis() - request.created > 600_000) {
            toast(activity, "Повторите сохранение из просмотра вложения");
            return true;
        }
        Uri target = data.getData();
        export(activity, request, bytes -> {
            try (java.io.OutputStream output =
                     activity.getContentResolver().openOutputStream(target, "w")) {
                if (output == null) throw new java.io.IOException("No destination");
                output.write(bytes);
                output.flush();
            }
            activity.runOnUiThread(() -> {
                if (request.current(activity)) toast(activity, "Файл сохранён");
            });
        });
        return true;
    }

    private static final class Request {
        /**
         * This timestamp drives the ten-minute limit on picker-based saves.
         */
        final long created = System.currentTimeMillis();
        final String user, server, token, peer, name, mime;
        final JSONObject message;
        Request(Activity activity, String peer,
                JSONObject message) throws Exception {
            this.user = Api.prefs(activity).getString("user_id", "");
            this.server = Api.base(activity);
            this.token = Api.prefs(activity).getString("token", "");
            this.peer = peer;
            // Round-tripping through a JSON string gives the background task its own message
            // object.
            this.message = new JSONObject(message.toString());
            // The descriptor is itself a JSON string inside the message; getString throws when it
            // is missing.
            JSONObject desc = new JSONObject(message.getString("_secure_media_desc"));
            this.name = safeName(desc.optString("name", "Вложение"));
            this.mime = desc.optString("mime", "application/octet-stream");
        }
        /**
         * Holds only while the activity is alive and the stored user, server and token all equal
         * their current values.
         */
        boolean current(Activity activity) {
            return !activity.isDestroyed() && !activity.isFinishing()
                && user.equals(Api.prefs(activity).getString("user_id", ""))
                && server.equals(Api.base(activity))
                && token.equals(Api.prefs(activity).getString("token", ""));
        }
        String scope() { return server + "\n" + user; }
    }

    private MediaExport() {}
}
