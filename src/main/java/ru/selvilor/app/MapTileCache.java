/*
 * Answers WebView requests for tile URLs under CARTO_TILES. It looks first in an in-memory
 * access-ordered map, then in the offline-map providers of the APPS packages and this app. A
 * provider is used only if "<package>.offline-map" resolves, is exported and carries a signature
 * matching this app. readers keeps that list for five minutes for intercept. stores also queries
 * each provider's counts, sorts by them and keeps its list fifteen seconds for preferred and
 * clearAll. A streamed tile enters memory only once read to its end.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

public final class MapTileCache {
    private static final String CARTO_TILES = "https://tiles.example/map/tiles/";
    private static final String[] APPS = {"ru.mayak.pilot.client", "ru.mayak.pilot.team", "ru.mayak.pilot.link"};
    private static final int HOT_LIMIT_BYTES = 8 * 1024 * 1024;
    private static final int HOT_LIMIT_ITEMS = 128;
    /**
     * stores owns cachedStores and storesCheckedAt and measures time on the wall clock. readers
     * owns readStores and readStoresAt and uses elapsedRealtime. The two lists refresh
     * independently.
     */
    private static volatile java.util.List<Store> cachedStores = java.util.Collections.emptyList();
    private static volatile java.util.List<Store> readStores = java.util.Collections.emptyList();
    private static volatile long storesCheckedAt;
    private static volatile long readStoresAt;
    /**
     * Access order (third argument true) makes get move an entry to the tail, so iteration starts
     * at the least recently used tile. hotTiles and hotBytes change only under the class lock.
     */
    private static final java.util.LinkedHashMap<String, byte[]> hotTiles = new java.util.LinkedHashMap<>(128, .75f, true);
    private static int hotBytes;

    /**
     * The check outside the lock lets intercept avoid locking while the list is fresh. An empty
     * list never counts as fresh, so while no provider is found every call rediscovers. Stores
     * built here carry zero counts and keep the order of packages.
     */
    private static java.util.List<Store> readers(Context context) {
        long now = android.os.SystemClock.elapsedRealtime();
        if (now - readStoresAt < 300_000L && !readStores.isEmpty()) return readStores;
        synchronized (MapTileCache.class) {
            java.util.ArrayList<Store> discovered = new java.util.ArrayList<>();
            for (String packageName : packages(context)) {
                try {
                    String authority = packageName + ".offline-map";
                    ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority,
                            PackageManager.GET_META_DATA);
                    if (provider == null || !provider.exported
                            || context.getPackageManager().checkSignatures(context.getPackageName(), packageName)
                            != PackageManager.SIGNATURE_MATCH) continue;
                    discovered.add(new Store(packageName, Uri.parse("content://" + authority), 0, 0));
                } catch (RuntimeException ignored) {}
            }
            readStores = java.util.Collections.unmodifiableList(discovered);
            readStoresAt = now;
            return readStores;
        }
    }

    /** The sibling apps, then this app itself, whose MapPackProvider serves its region packs. */
    private static String[] packages(Context context) {
        String[] all = java.util.Arrays.copyOf(APPS, APPS.length + 1);
        all[APPS.length] = context.getPackageName();
        return all;
    }

    private static synchronized byte[] hot(String url) { return hotTiles.get(url); }

    /**
     * Keeps hotBytes equal to the total length of the stored arrays, subtracting a replaced value
     * first. It then evicts from the least recently used end until at most 8 MiB and 128 entries
     * remain, so a 129th tile evicts exactly one.
     */
    private static synchronized void remember(String url, byte[] bytes) {
        byte[] old = hotTiles.put(url, bytes);
        if (old != null) hotBytes -= old.length;
        hotBytes += bytes.length;
        while (hotBytes > HOT_LIMIT_BYTES || hotTiles.size() > HOT_LIMIT_ITEMS) {
            java.util.Iterator<String> iterator = hotTiles.keySet().iterator();
            String key = iterator.next();
            byte[] removed = hotTiles.remove(key);
            hotBytes -= removed.length;
        }
    }

    /**
     * Copies bytes as the WebView reads them and stores the copy under url at the first
     * end-of-stream. Once the copy would pass HOT_LIMIT_BYTES / 16, which is 524288 bytes, it is
     * dropped and that tile is not remembered. A stream closed before its end leaves nothing in
     * memory.
     */
    private static java.io.InputStream cacheRead(String url, java.io.InputStream delegate) {
        return new java.io.FilterInputStream(delegate) {
            private java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
            private boolean ended;
            private void accept(byte[] bytes, int offset, int read) {
                if (read < 0) {
                    if (!ended && copy != null) remember(url, copy.toByteArray());
                    ended = true; return;
                }
                if (copy == null) return;
                if (copy.size() + read > HOT_LIMIT_BYTES / 16) { copy = null; return; }
                copy.write(bytes, offset, read);
            }
            @Override public int read() throws java.io.IOException {
                int value = in.read();
                if (value < 0) accept(null, 0, -1); else accept(new byte[]{(byte) value}, 0, 1);
                return value;
            }
            @Override public int read(byte[] bytes, int offset, int length) throws java.io.IOException {
                int read = in.read(bytes, offset, length);
                accept(bytes, offset, read);
                return read;
            }
        };
    }

    private MapTileCache() {}

    /**
     * Only stores fills tiles and bytes, from the provider's one-row query, and clear resets them
     * to zero.
     */
    public static final class Store {
        public final String packageName; public final Uri root; public long tiles; public long bytes;
        Store(String packageName, Uri root, long tiles, long bytes) {
            this.packageName = packageName; this.root = root; this.tiles = tiles; this.bytes = bytes;
        }
        private Uri tile(int z, int x, int y) {
            return root.buildUpon().appendPath("tiles").appendPath(Integer.toString(z))
                    .appendPath(Integer.toString(x)).appendPath(y + ".mvt").build();
        }
        public InputStream open(int z, int x, int y, Context context) throws Exception {
            return context.getContentResolver().openInputStream(tile(z, x, y));
        }
        public OutputStream create(int z, int x, int y, Context context) throws Exception {
            return context.getContentResolver().openOutputStream(tile(z, x, y), "w");
        }
        public void clear(Context context) {
            context.getContentResolver().delete(root, null, null); tiles = 0; bytes = 0;
        }
        /**
         * Opening the tile is the probe, and the stream is closed straight away. Any failure, such
         * as the provider's FileNotFoundException, reads as false.
         */
        public boolean has(int z, int x, int y, Context context) {
            try { InputStream in = open(z, x, y, context); boolean ok = in != null; if (in != null) in.close(); return ok; }
            catch (Exception ignored) { return false; }
        }
    }

    public static synchronized java.util.List<Store> stores(Context context, boolean refresh) {
        long now = System.currentTimeMillis();
        if (!refresh && now - storesCheckedAt < 15_000L && !cachedStores.isEmpty()) return cachedStores;
        java.util.ArrayList<Store> discovered = new java.util.ArrayList<>();
        PackageManager packages = context.getPackageManager();
        for (String packageName : packages(context)) {
            String authority = packageName + ".offline-map";
            try {
                ProviderInfo provider = packages.resolveContentProvider(authority, PackageManager.GET_META_DATA);
                if (provider == null || !provider.exported
                        || packages.checkSignatures(context.getPackageName(), packageName)
                        != PackageManager.SIGNATURE_MATCH) continue;
                Uri uri = Uri.parse("content://" + authority);
                long tiles = 0; long bytes = 0;
                // A null cursor or an empty result leaves both counts at zero. Any exception, such
                // as the provider's SecurityException, skips only that package.
                try (Cursor cursor = context.getContentResolver()
                        .query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        tiles = cursor.getLong(0); bytes = cursor.getLong(1);
                    }
                }
                discovered.add(new Store(packageName, uri, tiles, bytes));
            } catch (Exception ignored) {}
        }
        // Most tiles come first, and ties fall back to position in APPS. This app's package gets
        // APPS.length, so it sorts after the siblings. With 0, 40 and 40 tiles for client, team
        // and this app, the order is team, this app, client.
        discovered.sort((a, other) -> {
            int byCoverage = Long.compare(other.tiles, a.tiles);
            return byCoverage != 0 ? byCoverage : Integer.compare(index(a.packageName), index(other.packageName));
        });
        cachedStores = java.util.Collections.unmodifiableList(discovered);
        storesCheckedAt = now;
        return cachedStores;
    }
    private static int index(String packageName) {
        for (int i = 0; i < APPS.length; i++) if (APPS[i].equals(packageName)) return i;
        return APPS.length;
    }
    public static Store preferred(Context context) {
        java.util.List<Store> all = stores(context, false);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Empties memory, builds a fresh list, clears each store and then rediscovers, so the cached
     * counts show the cleared providers. A failure in one clear does not stop the rest.
     */
    public static void clearAll(Context context) {
        synchronized (MapTileCache.class) { hotTiles.clear(); hotBytes = 0; }
        for (Store store : stores(context, true)) {
            try { store.clear(context); } catch (Exception ignored) {}
        }
        stores(context, true);
    }

    public static void refresh(Context context) {
        // Resets readStoresAt, the start of the five-minute window in readers, together with the
        // memory cache. The stores list is rebuilt right away.
        synchronized (MapTileCache.class) { hotTiles.clear(); hotBytes = 0; readStoresAt = 0; }
        stores(context, true);
    }

    /**
     * Returning null lets the WebView load the URL itself. That happens for a foreign URL, a path
     * other than z/x/y.mvt, coordinates out of range, or no store able to serve the tile. For
     * CARTO_TILES + "3/5/2.mvt" the parts are 3, 5 and 2.mvt, and x and y must be below 1 << 3 =
     * 8.
     */
    public static android.webkit.WebResourceResponse intercept(Context context, String url) {
        if (url == null || !url.startsWith(CARTO_TILES)) return null;
        String[] parts = url.substring(CARTO_TILES.length()).split("/");
        if (parts.length != 3 || !parts[2].endsWith(".mvt")) return null;
        try {
            int z = Integer.parseInt(parts[0]);
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2].substring(0, parts[2].length() - 4));
            if (z < 0 || z > 14 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) return null;
            byte[] hot = hot(url);
            if (hot != null) {
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                return new android.webkit.WebResourceResponse("application/vnd.mapbox-vector-tile",
                        null, 200, "OK", headers, new java.io.ByteArrayInputStream(hot));
            }
            // Stores are tried in readers order, and the first non-null stream wins. An exception
            // from one store moves on to the next. Provider responses add a one-week Cache-Control
            // of 604800 seconds, which memory hits lack.
            for (Store store : readers(context)) {
                try {
                    InputStream stream = store.open(z, x, y, context);
                    if (stream == null) continue;
                    java.util.Map<String, String> headers = new java.util.HashMap<>();
                    headers.put("Access-Control-Allow-Origin", "*");
                    headers.put("Cache-Control", "public, max-age=604800, immutable");
                    return new android.webkit.WebResourceResponse("application/vnd.mapbox-vector-tile",
                            null, 200, "OK", headers, cacheRead(url, stream));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Uses 1024-based steps with one decimal. Locale.ROOT keeps the separator a dot, so 1536 gives
     * "1.5 КБ" and 1023 gives "1023 Б".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return java.lang.String.format(java.util.Locale.ROOT, "%.1f КБ", bytes / 1024.0);
        return java.lang.String.format(java.util.Locale.ROOT, "%.1f МБ", bytes / (1024.0 * 1024));
    }
}
