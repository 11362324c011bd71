/*
 * Serves files under the app's cache directory through content URIs. uriFor turns a cache file
 * into a URI, and file maps a URI back to a file on every provider call, canonicalizing the path
 * and rejecting anything outside the cache root. query reports the name and size, getType picks a
 * MIME type, delete removes the file and openFile opens it in the requested mode.
 */
package ru.selvilor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/** URI-based local file access restricted to the application's cache. */
public final class MayakFileProvider extends ContentProvider {
    public static Uri uriFor(Context context, File file) throws IOException {
        File root = context.getCacheDir().getCanonicalFile();
        File target = file.getCanonicalFile();
        // Appending the separator makes both the cache root itself and a sibling such as "cache2"
        // fail the prefix test.
        String prefix = root.getPath() + File.separator;
        String path = target.getPath();
        if (!path.startsWith(prefix)) {
            throw new SecurityException("Файл вне cacheDir");
        }
        // Segments are encoded with "/" kept, so Uri.decode in file restores the same relative
        // path.
        String relative = path.substring(prefix.length()).replace(File.separatorChar, '/');
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files")
                .encodedPath("/" + Uri.encode(relative, "/")).build();
    }

    private File file(Uri uri) throws IOException {
        File root = getContext().getCacheDir().getCanonicalFile();
        // Canonicalizing after the join resolves ".." and symbolic links before the check, so a
        // path such as "/../x" falls outside the root and throws SecurityException.
        File file = new File(root, Uri.decode(uri.getEncodedPath().replaceFirst("^/", "")))
                .getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("Недопустимый путь");
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // A null projection gets the two default columns. Any other requested column stays
            // null in the single row.
            String[] columns = projection == null ? new String[]{"_display_name", "_size"} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if ("_display_name".equals(columns[index])) values[index] = file.getName();
                else if ("_size".equals(columns[index])) values[index] = file.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (Exception ignored) {
            return new MatrixCursor(new String[]{"_display_name", "_size"});
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            // APK names get the package-archive type explicitly. Other names are guessed, with
            // octet-stream as the fallback.
            if (file(uri).getName().endsWith(".apk")) return "application/vnd.android.package-archive";
            String guessed = URLConnection.guessContentTypeFromName(file(uri).getName());
            return guessed == null ? "application/octet-stream" : guessed;
        } catch (Exception ignored) {
            return "application/octet-stream";
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try {
            // Returns 1 only when the file was actually deleted; errors and rejected paths give 0.
            return file(uri).delete() ? 1 : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = file(uri);
            // The mode string maps to the platform's open flags ("r", "w", "wt", "wa", "rw", "rwt").
            int flags = ParcelFileDescriptor.parseMode(mode);
            File parent = file.getParentFile();
            // Parents are created first, so a write mode can create a file in a new subdirectory.
            // Only an IOException becomes FileNotFoundException.
            if (parent != null) parent.mkdirs();
            return ParcelFileDescriptor.open(file, flags);
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }
}
