/*
 * Serves map tiles and a tile summary to the caller's own app id, or to a package listed in
 * TRUSTED whose signature matches this app; query, openFile and delete each call
 * enforceMayakCaller before touching any file. openFile maps a tiles/z/x/y.mvt URI to a file under
 * the app's files directory. A read that finds no file asks MapRegionPacks for the bytes and
 * streams them through a pipe filled on the PACK_READERS pool.
 */
package ru.selvilor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import java.io.File;

/** Shares cached vector map tiles and region packs with signed sibling apps. */
public final class MapPackProvider extends ContentProvider {
    private static final String[] TRUSTED = {"ru.mayak.pilot.client", "ru.mayak.pilot.team", "ru.mayak.pilot.link"};
    /**
     * Two fixed threads with a 64-task queue. With both threads busy and 64 tasks queued, execute
     * throws RejectedExecutionException, which openFile turns into FileNotFoundException after
     * closing both pipe ends.
     */
    private static final java.util.concurrent.ExecutorService PACK_READERS = new java.util.concurrent.ThreadPoolExecutor(
            2,
            2,
            0L,
            java.util.concurrent.TimeUnit.SECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(64));

    @Override public boolean onCreate() { return true; }

    /**
     * A uid may map to several packages. The check passes if any of them is in TRUSTED and its
     * signature matches this package. Every other case throws SecurityException, including a null
     * package list.
     */
    private void enforceMayakCaller() {
        int caller = Binder.getCallingUid();
        if (caller == android.os.Process.myUid()) return;
        PackageManager packages = getContext().getPackageManager();
        String[] names = packages.getPackagesForUid(caller);
        if (names != null) for (String name : names) for (String trusted : TRUSTED) if (trusted.equals(name)
                && packages.checkSignatures(getContext().getPackageName(), name) == PackageManager.SIGNATURE_MATCH) return;
        throw new SecurityException("Only signed Mayak apps can access the shared map cache");
    }

    private File root() { return new File(getContext().getFilesDir(), "offline-map/tiles"); }

    /**
     * Accepts exactly four segments: tiles, then z, x and y.mvt. For tiles/3/5/2.mvt, z is 3, so x
     * and y must lie in 0..7, and the result is root/3/5/2.mvt. The path is rebuilt from the
     * parsed integers, not from the raw segments. Any parse or range failure becomes
     * FileNotFoundException.
     */
    private File tile(Uri uri) throws java.io.FileNotFoundException {
        if (uri.getPathSegments().size() != 4 || !"tiles".equals(uri.getPathSegments().get(0)))
            throw new java.io.FileNotFoundException("Invalid map tile path");
        try {
            int z = Integer.parseInt(uri.getPathSegments().get(1));
            int x = Integer.parseInt(uri.getPathSegments().get(2));
            String leaf = uri.getPathSegments().get(3);
            if (!leaf.endsWith(".mvt")) throw new NumberFormatException();
            int y = Integer.parseInt(leaf.substring(0, leaf.length() - 4));
            if (z < 0 || z > 14 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z))
                throw new NumberFormatException();
            return new File(new File(new File(root(), Integer.toString(z)), Integer.toString(x)), y + ".mvt");
        } catch (RuntimeException exception) {
            throw new java.io.FileNotFoundException("Invalid map tile coordinates");
        }
    }

    /**
     * Returns {number of .mvt files, sum of their lengths} for the whole subtree. A directory that
     * cannot be listed adds zeros.
     */
    private long[] stats(File node) {
        long[] total = new long[2];
        File[] children = node.listFiles();
        if (children == null) return total;
        for (File child : children) {
            if (child.isDirectory()) {
                long[] nested = stats(child);
                total[0] += nested[0]; total[1] += nested[1];
            } else if (child.isFile() && child.getName().endsWith(".mvt")) {
                total[0]++; total[1] += child.length();
            }
        }
        return total;
    }

    /**
     * Projection, selection and sort are ignored. The result is always one row: tiles, then bytes,
     * read by position in MapTileCache.stores.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        enforceMayakCaller();
        long[] total = stats(root());
        long[] regions = MapRegionPacks.stats(getContext());
        total[0] += regions[0];
        total[1] += regions[1];
        MatrixCursor cursor = new MatrixCursor(new String[]{"tiles", "bytes"}, 1);
        cursor.addRow(new Object[]{total[0], total[1]});
        return cursor;
    }

    @Override public String getType(Uri uri) { return "application/vnd.mapbox-vector-tile"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        enforceMayakCaller();
        File destination = tile(uri);
        // Any mode containing w truncates or creates the tile and first creates its parent
        // directories. Reads never create directories.
        if (mode != null && mode.contains("w")) {
            File directory = destination.getParentFile();
            if (directory == null || !directory.isDirectory() && !directory.mkdirs())
                throw new java.io.FileNotFoundException("Cannot create map tile directory");
            return ParcelFileDescriptor.open(destination, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE);
        }
        if (destination.isFile()) return ParcelFileDescriptor.open(destination, ParcelFileDescriptor.MODE_READ_ONLY);
        // tile already validated these segments, so the parses here succeed. Any exception in this
        // block, including a rejected pool task, becomes FileNotFoundException.
        try {
            byte[] packed = MapRegionPacks.tile(getContext(), Integer.parseInt(uri.getPathSegments().get(1)),
                    Integer.parseInt(uri.getPathSegments().get(2)),
                    Integer.parseInt(uri.getPathSegments().get(3).replace(".mvt", "")));
            if (packed == null) throw new java.io.FileNotFoundException("Map tile is not cached");
            // pipe[0] goes back at once while a pool thread writes into pipe[1], so openFile does
            // not wait for the copy. A write IOException, such as from a reader that closed early,
            // is dropped.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            try {
                PACK_READERS.execute(() -> {
                    // Streams the packed tile into the pipe; closing the stream ends the reader's input.
                    try (java.io.OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                        output.write(packed);
                    } catch (java.io.IOException ignored) {
                    }
                });
            } catch (RuntimeException exception) {
                pipe[0].close(); pipe[1].close();
                throw exception;
            }
            return pipe[0];
        } catch (Exception exception) {
            throw new java.io.FileNotFoundException("Map tile is not cached");
        }
    }

    /**
     * The count covers only loose .mvt files, measured before removal and capped at
     * Integer.MAX_VALUE. If the tile directory is absent the result is 0, whatever the packs held.
     */
    @Override public int delete(Uri uri, String selection, String[] args) {
        enforceMayakCaller();
        File directory = root();
        // Removes every region pack first, then the loose tile directory.
        for (String id : MapRegionPacks.IDS) try { MapRegionPacks.remove(getContext(), id); } catch (java.io.IOException ignored) {}
        if (!directory.exists()) return 0;
        long[] before = stats(directory);
        remove(directory);
        return (int) Math.min(Integer.MAX_VALUE, before[0]);
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * It returns false at the first entry it cannot delete.
     */
    private boolean remove(File node) {
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children != null) for (File child : children) if (!remove(child)) return false;
        }
        return node.delete();
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
