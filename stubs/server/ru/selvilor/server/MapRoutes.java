package ru.selvilor.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map service. Under /api/v1: straight-line routes with distance and time. On tiles.example
 * (plain paths, no sign-in): vector tiles made on request (a "land" square and the outline of the
 * Chelyabinsk region), the region catalog, and the region pack, a ZIP of the same tiles up to z8.
 */
final class MapRoutes {
    private MapRoutes() {}

    /** West, south, east, north of the Chelyabinsk region in degrees. */
    private static final double[] REGION = {59.0, 51.9, 63.4, 56.4};
    private static final Pattern TILE = Pattern.compile("/map/tiles/(\\d+)/(\\d+)/(\\d+)\\.mvt");
    private static byte[] pack;

    static void register(Server s) {
        s.route("POST", "/map/route", c -> route(c.body.getJSONObject("from"), c.body.getJSONObject("to"), c.body.optString("profile", "auto")));
        s.route("POST", "/map/routes", c -> {
            JSONArray from = c.body.getJSONArray("from"), out = new JSONArray();
            for (int i = 0; i < from.length(); i++) out.put(route(from.getJSONObject(i), c.body.getJSONObject("to"), c.body.optString("profile", "auto")));
            return new JSONObject().put("routes", out);
        });
    }

    /** The straight line between the points, driven at 40 km/h or walked at 5 km/h. */
    private static JSONObject route(JSONObject from, JSONObject to, String profile) throws Exception {
        if (!profile.equals("auto") && !profile.equals("foot")) throw new Server.Fail(400, "Неизвестный профиль маршрута");
        double lat1 = from.getDouble("lat"), lon1 = from.getDouble("lon"), lat2 = to.getDouble("lat"), lon2 = to.getDouble("lon");
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        double km = 2 * 6371.0088 * Math.asin(Math.sqrt(h));
        return new JSONObject().put("profile", profile).put("distance_km", km)
                .put("duration_seconds", Math.round(km / (profile.equals("foot") ? 5 : 40) * 3600))
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates",
                        new JSONArray().put(new JSONArray().put(lon1).put(lat1)).put(new JSONArray().put(lon2).put(lat2))));
    }

    /** Answers a tiles.example path; false when the path is not one of them. */
    static boolean serve(HttpExchange x, String path) throws Exception {
        Matcher m = TILE.matcher(path);
        byte[] body;
        String type;
        if (m.matches()) {
            int z = Integer.parseInt(m.group(1)), tx = Integer.parseInt(m.group(2)), ty = Integer.parseInt(m.group(3));
            if (z > 14 || tx >= 1 << z || ty >= 1 << z) { send(x, 404, "text/plain", new byte[0]); return true; }
            body = tile(z, tx, ty);
            type = "application/vnd.mapbox-vector-tile";
        } else if (path.equals("/map/regions/catalog.json")) {
            byte[] zip = pack();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) hex.append(String.format("%02x", b & 0xff));
            body = new JSONObject().put("chelyabinsk", new JSONObject().put("url", "https://tiles.example/map/regions/chelyabinsk.zip")
                    .put("bytes", zip.length).put("sha256", hex)).toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.equals("/map/regions/chelyabinsk.zip")) {
            body = pack();
            type = "application/zip";
        } else return false;
        send(x, 200, type, body);
        return true;
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws Exception {
        try (HttpExchange closing = x) {
            x.getResponseHeaders().set("Content-Type", type);
            x.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) x.getResponseBody().write(body);
        }
    }

    /** The region pack: every tile from z0 to z8 that covers the region, as z/x/y.mvt entries. */
    static synchronized byte[] pack() throws Exception {
        if (pack != null) return pack;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int z = 0; z <= 8; z++)
                for (int tx = (int) tileX(REGION[0], z); tx <= (int) tileX(REGION[2], z); tx++)
                    for (int ty = (int) tileY(REGION[3], z); ty <= (int) tileY(REGION[1], z); ty++) {
                        ZipEntry entry = new ZipEntry(z + "/" + tx + "/" + ty + ".mvt");
                        entry.setTime(315532800000L);
                        zip.putNextEntry(entry);
                        zip.write(tile(z, tx, ty));
                        zip.closeEntry();
                    }
        }
        return pack = bytes.toByteArray();
    }

    private static double tileX(double lon, int z) { return (lon + 180) / 360 * (1 << z); }

    private static double tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z);
    }

    /** A Mapbox Vector Tile (extent 4096): layer "land" fills the tile, layer "region" holds the region box clipped to it. */
    static byte[] tile(int z, int tx, int ty) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 3, layer("land", 0, 0, 4096, 4096));
        int x0 = clip((tileX(REGION[0], z) - tx) * 4096), x1 = clip((tileX(REGION[2], z) - tx) * 4096);
        int y0 = clip((tileY(REGION[3], z) - ty) * 4096), y1 = clip((tileY(REGION[1], z) - ty) * 4096);
        if (x1 > x0 && y1 > y0) field(out, 3, layer("region", x0, y0, x1, y1));
        return out.toByteArray();
    }

    private static int clip(double v) { return (int) Math.max(0, Math.min(4096, Math.round(v))); }

    /** One layer with one rectangle polygon, ring clockwise as the format asks. */
    private static byte[] layer(String name, int x0, int y0, int x1, int y1) {
        ByteArrayOutputStream geometry = new ByteArrayOutputStream(), feature = new ByteArrayOutputStream(), layer = new ByteArrayOutputStream();
        for (int v : new int[]{9, zig(x0), zig(y0), 26, zig(x1 - x0), 0, 0, zig(y1 - y0), zig(x0 - x1), 0, 15}) varint(geometry, v);
        varint(feature, 3 << 3); varint(feature, 3);
        field(feature, 4, geometry.toByteArray());
        varint(layer, 15 << 3); varint(layer, 2);
        field(layer, 1, name.getBytes(StandardCharsets.UTF_8));
        field(layer, 2, feature.toByteArray());
        varint(layer, 5 << 3); varint(layer, 4096);
        return layer.toByteArray();
    }

    private static int zig(int v) { return (v << 1) ^ (v >> 31); }

    private static void field(ByteArrayOutputStream out, int number, byte[] value) {
        varint(out, number << 3 | 2);
        varint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) { out.write(value & 0x7f | 0x80); value >>>= 7; }
        out.write(value);
    }
}
