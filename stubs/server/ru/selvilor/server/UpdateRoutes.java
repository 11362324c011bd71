package ru.selvilor.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Releases, on plain paths without sign-in: {@code <base>/version.json} describes the newest release,
 * {@code <base>/version-history.json} lists them all, and the published APKs and bsdiff patches are
 * served under /link/downloads/ (the app takes them from updates.example). Until a release is
 * published the installed 0.2.3 (116) is the newest.
 */
public final class UpdateRoutes {
    private static final String DOWNLOADS = "/link/downloads/";
    private UpdateRoutes() {}

    /** Publishes a release with its APK; with from and patch also a bsdiff patch from the APK `from` of the previous release. */
    public static void release(Server s, int code, String version, String notes, byte[] apk, byte[] from, byte[] patch) throws Exception {
        synchronized (s) {
            State st = s.state;
            String name = DOWNLOADS + "mayak-" + code + ".apk";
            JSONObject link = new JSONObject().put("url", "https://updates.example" + name).put("sha256", sha256(apk)).put("patches", new JSONArray());
            st.downloads.put(name, apk);
            int previous = st.releases.get(0).getInt("version_code");
            if (patch != null) {
                String delta = DOWNLOADS + "mayak-" + previous + "-" + code + ".bsdiff";
                st.downloads.put(delta, patch);
                link.getJSONArray("patches").put(new JSONObject().put("from_code", previous).put("from_sha256", sha256(from))
                        .put("url", "https://updates.example" + delta).put("sha256", sha256(patch)).put("bytes", patch.length));
            }
            JSONArray changes = new JSONArray();
            for (String line : notes.split("\n")) if (!line.trim().isEmpty()) changes.put(line.trim());
            st.releases.add(0, new JSONObject().put("version_code", code).put("version_name", version).put("notes", notes)
                    .put("required", false).put("link", link).put("title", "Маяк Связь " + version).put("changes", changes)
                    .put("date", new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(st.now()))));
        }
    }

    /** Answers the release documents and downloads; false when the path is none of them. */
    static boolean serve(Server s, HttpExchange x, String path) throws Exception {
        byte[] body;
        String type = "application/json; charset=utf-8";
        synchronized (s) {
            State st = s.state;
            if (path.endsWith("/version.json")) {
                body = State.pick(st.releases.get(0), "version_code", "version_name", "notes", "required", "link").toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/version-history.json")) {
                JSONArray releases = new JSONArray();
                for (JSONObject r : st.releases)
                    releases.put(State.pick(r, "date", "title", "changes").put("version", r.getString("version_name")));
                body = new JSONObject().put("releases", releases).toString().getBytes(StandardCharsets.UTF_8);
            } else if (st.downloads.containsKey(path)) {
                body = st.downloads.get(path);
                type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            } else return false;
        }
        try (HttpExchange closing = x) {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        }
        return true;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
