/*
 * Fetches a JSON catalog of offline map packs, queues a Wi-Fi-only DownloadManager job for a pack,
 * then verifies and installs the finished file, and later serves vector tiles straight out of the
 * installed ZIPs. start() stores the job id and the expected SHA-256 in the map_regions
 * preferences. complete() reads them back, copies the download into a .tmp file while hashing it,
 * and renames it over the installed pack only when the hashes match. Installed ZIPs are opened on
 * first use and cached in OPEN, so any step that replaces or deletes a pack file closes its cached
 * ZipFile first. start, cancel, complete and remove are synchronized on the class, while tile
 * lookups lock OPEN instead.
 */
package ru.selvilor.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Offline region map packs. The catalog maps a pack id to {url, bytes, sha256}; a pack is a ZIP of
 * vector tiles named z/x/y.mvt. It is downloaded by DownloadManager over Wi-Fi, checked against the
 * catalog's SHA-256 and installed into files/offline-map/regions/<id>.zip.
 */
final class MapRegionPacks {
    /**
     * The packs this class knows. catalog(), complete(), tile() and stats() each loop over this
     * list, so a pack missing from it is never finished by complete() or read by tile(), even when
     * the catalog lists it.
     */
    static final String[] IDS = {"chelyabinsk"};
    private static final String CATALOG = "https://tiles.example/map/regions/catalog.json";
    /** Open installed packs by id; guarded by itself. */
    private static final Map<String, ZipFile> OPEN = new HashMap<>();

    private MapRegionPacks() {}

    /**
     * Label used in the notification title and in error messages; an id without a label falls back
     * to the id itself.
     */
    static String name(String id) { return "chelyabinsk".equals(id) ? "Челябинская область" : id; }

    /**
     * Holds the per-pack keys map_region_download_, map_region_sha256_, map_region_installed_ and
     * map_region_error_, each followed by the pack id.
     */
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("map_regions", Context.MODE_PRIVATE); }

    /**
     * The installed pack lives in internal storage. complete() stages the new copy beside it as
     * <id>.zip.tmp, so the final rename stays within one directory.
     */
    static File file(Context context, String id) { return new File(context.getFilesDir(), "offline-map/regions/" + id + ".zip"); }

    /**
     * This is the same path that start() passes to setDestinationInExternalFilesDir, so complete()
     * reads the exact file that DownloadManager wrote.
     */
    private static File download(Context context, String id) { return new File(context.getExternalFilesDir("map-regions"), id + ".download"); }

    private static DownloadManager manager(Context context) { return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE); }

    /** The DownloadManager id of this pack's download, 0 when none is pending. */
    static long pending(Context context, String id) { return prefs(context).getLong("map_region_download_" + id, 0L); }

    /**
     * Makes a blocking HTTP request, so it must run off the Android main thread. A status other
     * than 200 becomes an IOException carrying the code, and a malformed body surfaces as a
     * JSONException.
     */
    static JSONObject catalog() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CATALOG).openConnection();
        // Ten seconds to connect and twenty per read, so a stalled server ends in a timeout
        // instead of hanging the caller.
        connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Каталог карт недоступен · HTTP " + connection.getResponseCode());
            JSONObject catalog;
            // The whole body is buffered and decoded as UTF-8 before it is parsed.
            try (InputStream in = connection.getInputStream()) { catalog = new JSONObject(new String(read(in), StandardCharsets.UTF_8)); }
            // Each item carries its own id, so start() needs only the item.
            for (String id : IDS) { JSONObject item = catalog.optJSONObject(id); if (item != null) item.put("id", id); }
            return catalog;
        } finally { connection.disconnect(); }
    }

    /**
     * Replaces any earlier job for this pack. cancel() drops the old DownloadManager entry and its
     * stored hash, and a leftover file at the destination is deleted. If that delete fails, the
     * call throws before anything is queued.
     */
    static synchronized void start(Context context, JSONObject item) throws Exception {
        String id = item.getString("id");
        cancel(context, id);
        File target = download(context, id);
        if (target.exists() && !target.delete()) throw new IOException("Не удалось подготовить загрузку карты");
        // The job is limited to Wi-Fi that is neither metered nor roaming, so it can sit pending
        // or paused for a long time; progress() shows that state as waiting for Wi-Fi.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getString("url")))
                .setTitle("Маяк · карта: " + name(id))
                .setDescription("Офлайн-карта региона · загрузка по Wi-Fi")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverMetered(false).setAllowedOverRoaming(false)
                .setDestinationInExternalFilesDir(context, "map-regions", target.getName());
        // commit() is synchronous, so the job id and hash are stored before start() returns.
        // Clearing the old error lets the row show progress instead of the last failure.
        long download = manager(context).enqueue(request);
        // The expected hash is kept with the job, since complete() runs without the catalog.
        prefs(context).edit().putLong("map_region_download_" + id, download)
                .putString("map_region_sha256_" + id, item.getString("sha256"))
                .remove("map_region_error_" + id).commit();
    }

    /**
     * With nothing pending, only the preference keys are cleared. The installed pack and any
     * recorded error stay as they are. A failure inside DownloadManager.remove is swallowed, so
     * the keys are still cleared.
     */
    static synchronized void cancel(Context context, String id) {
        long download = pending(context, id);
        // remove() also deletes the partly downloaded file.
        if (download != 0) try { manager(context).remove(download); } catch (RuntimeException ignored) {}
        prefs(context).edit().remove("map_region_download_" + id).remove("map_region_sha256_" + id).commit();
    }

    /**
     * Reads one job's status. When bytes is given, it receives {downloaded so far, total size},
     * and DownloadManager reports the total as -1 while it is unknown. The method returns 0 for an
     * unknown id, an empty cursor or any runtime error. Since 0 matches none of the STATUS_
     * constants, callers handle it like a vanished job.
     */
    private static int status(Context context, long download, long[] bytes) {
        try (Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(download))) {
            if (cursor == null || !cursor.moveToFirst()) return 0;
            if (bytes != null) {
                bytes[0] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytes[1] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }
            return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        } catch (RuntimeException error) { return 0; }
    }

    /** A finished, failed or vanished download reads "Проверяем…" until complete() has handled it. */
    static String progress(Context context, String id) {
        // With no pending job, pending() gives 0, status() finds no row, and the text falls
        // through to the last line.
        long[] bytes = new long[2];
        int status = status(context, pending(context, id), bytes);
        // A total of 0 or -1 is left out, so the text shows only the downloaded size.
        if (status == DownloadManager.STATUS_RUNNING)
            return "Загружается · " + MapTileCache.formatSize(bytes[0]) + (bytes[1] > 0 ? " из " + MapTileCache.formatSize(bytes[1]) : "");
        if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED)
            return "Ждём Wi-Fi · загрузка продолжится сама";
        return "Проверяем и устанавливаем карту…";
    }

    /** Verifies and installs every finished download; failed ones leave an error for the row. */
    static synchronized void complete(Context context) throws Exception {
        for (String id : IDS) {
            long download = pending(context, id);
            // Packs without a stored job id are skipped, so calling this repeatedly leaves
            // installed packs alone.
            if (download == 0) continue;
            int status = status(context, download, null);
            // Jobs that are queued, running or paused are left for a later call. Anything else,
            // including status 0 for a job DownloadManager no longer knows, is settled here and
            // its keys are removed.
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED) continue;
            String expected = prefs(context).getString("map_region_sha256_" + id, "");
            // The staged copy sits in the same directory as the target, so renameTo does not cross
            // storage volumes.
            File target = file(context, id), staged = new File(target.getPath() + ".tmp");
            String error = null;
            if (status != DownloadManager.STATUS_SUCCESSFUL) error = "Загрузка не завершена · повторите по Wi-Fi";
            else try {
                // The copy that gets installed is the one hashed.
                File directory = target.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("нет места для карты");
                // The hash comparison ignores case. copy() writes and fsyncs the whole staged file
                // before it returns the digest.
                if (!expected.equalsIgnoreCase(copy(download(context, id), staged))) error = "Пакет повреждён · контрольная сумма не совпала";
                else {
                    // The old pack's cached ZipFile is closed before the rename, so the next
                    // tile() call reopens the new file instead of reading the replaced one.
                    close(id);
                    if (!staged.renameTo(target)) throw new IOException("файл не перемещён");
                }
            } catch (IOException failure) { error = "Не удалось установить карту: " + failure.getMessage(); }
            // On success the rename has already moved the staged file and this delete does
            // nothing. After a mismatch or a failure, it removes the partial copy.
            staged.delete();
            // The DownloadManager entry and its file are dropped whatever the outcome, so a failed
            // pack has to be started again from the catalog.
            try { manager(context).remove(download); } catch (RuntimeException ignored) {}
            SharedPreferences.Editor edit = prefs(context).edit().remove("map_region_download_" + id).remove("map_region_sha256_" + id);
            // Success stores the verified hash as the installed marker and clears the old error.
            // Failure leaves any earlier installed marker and file in place, so a previously
            // installed pack keeps serving tiles.
            if (error == null) edit.putString("map_region_installed_" + id, expected).remove("map_region_error_" + id);
            else edit.putString("map_region_error_" + id, error);
            edit.commit();
        }
    }

    /**
     * Closes the cached ZipFile first so the file can be deleted and no later tile() call reads
     * it. A missing file is not an error, and a pending download for this id is left running.
     */
    static synchronized void remove(Context context, String id) throws IOException {
        close(id);
        File target = file(context, id);
        if (target.exists() && !target.delete()) throw new IOException("Не удалось удалить карту: " + name(id));
        prefs(context).edit().remove("map_region_installed_" + id).remove("map_region_error_" + id).commit();
    }

    /** Raw MVT bytes of a tile from the installed packs, or null when none holds it. */
    static byte[] tile(Context context, int z, int x, int y) throws IOException {
        // For example, z=10, x=700, y=330 looks up the entry "10/700/330.mvt".
        String name = z + "/" + x + "/" + y + ".mvt";
        // Packs are tried in IDS order and the first one that holds the entry wins. OPEN stays
        // locked while the entry is read, so close() cannot close the ZipFile in the middle of a
        // read.
        for (String id : IDS) synchronized (OPEN) {
            ZipFile zip = open(context, id);
            ZipEntry entry = zip == null ? null : zip.getEntry(name);
            if (entry == null) continue;
            try (InputStream in = zip.getInputStream(entry)) { return read(in); }
        }
        return null;
    }

    /** {tiles, bytes} over the installed packs; bytes are the packs' file sizes. */
    static long[] stats(Context context) {
        // total[0] counts .mvt entries and total[1] sums the pack file sizes. A pack that fails to
        // open is skipped, and the others are still counted.
        long[] total = new long[2];
        for (String id : IDS) try {
            ZipFile zip = open(context, id);
            if (zip == null) continue;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
                if (entries.nextElement().getName().endsWith(".mvt")) total[0]++;
            total[1] += file(context, id).length();
        } catch (IOException ignored) {}
        return total;
    }

    /**
     * Opens the pack on first use and keeps the ZipFile cached until close(id). Returns null when
     * no pack file is installed. A file that is not a valid ZIP throws, and nothing is cached for
     * it.
     */
    private static ZipFile open(Context context, String id) throws IOException {
        synchronized (OPEN) {
            ZipFile zip = OPEN.get(id);
            if (zip == null && file(context, id).isFile()) OPEN.put(id, zip = new ZipFile(file(context, id)));
            return zip;
        }
    }

    /**
     * The entry is removed from the map before it is closed, so the next open() creates a fresh
     * ZipFile. Close errors are ignored.
     */
    private static void close(String id) {
        synchronized (OPEN) {
            ZipFile zip = OPEN.remove(id);
            if (zip != null) try { zip.close(); } catch (IOException ignored) {}
        }
    }

    /** Copies source to target and returns the SHA-256 of the bytes written, in lowercase hex. */
    private static String copy(File source, File target) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) { digest.update(buffer, 0, read); out.write(buffer, 0, read); }
            // sync() forces the bytes to storage before the rename in complete() turns this file
            // into the installed pack.
            out.getFD().sync();
        }
        StringBuilder hex = new StringBuilder();
        // value & 255 turns the signed byte into 0–255, so the byte -1 prints as "ff" and not as a
        // sign-extended value. Locale.ROOT keeps the hex digits ASCII.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hex.toString();
    }

    /**
     * Reads the stream to its end into memory. It is used for the catalog body and for single tile
     * entries.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
