/*
 * Normalises and checks server addresses, and ties saved protected-profile data to one server.
 * server turns a URL into a canonical scheme, host, optional port and path, or throws
 * SecurityException. realm applies it to the current API base. require checks that the signed-in
 * user and the realm still match values a caller captured earlier. bind stamps or verifies a
 * profile's realm. cacheKey folds the realm into cache keys, so entries from different servers or
 * app directories never collide.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class ProfileScope {
    static String server(String url) {
        try {
            if (url == null || url.length() > 2048) throw new IllegalArgumentException();
            URI u = new URI(url);
            String scheme = u.getScheme(), host = u.getHost(), path = u.getRawPath();
            if (scheme == null || host == null || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) throw new IllegalArgumentException();
            scheme = scheme.toLowerCase(Locale.ROOT);
            host = host.toLowerCase(Locale.ROOT);
            // Plain http is accepted only for the three loopback host forms; every other host must
            // use https.
            if (!scheme.equals("https") && !(scheme.equals("http") && (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]")))) throw new IllegalArgumentException();
            if (path == null) path = "";
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (!path.matches("(?:/[A-Za-z0-9._~-]+)*")) throw new IllegalArgumentException();
            // The character class above admits "." and ".." as whole segments, so they are
            // rejected here. The empty first element that split produces from a leading slash
            // passes.
            for (String part : path.split("/")) if (part.equals(".") || part.equals("..")) throw new IllegalArgumentException();
            int port = u.getPort();
            if (port > 65535 || port == 0 || port < -1) throw new IllegalArgumentException();
            int defaultPort = scheme.equals("https") ? 443 : 80;
            // Dropping the scheme's default port makes an explicit ":443" and no port at all
            // compare equal.
            if (port == defaultPort) port = -1;
            return scheme + "://" + host + (port != -1 ? ":" + port : "") + path;
        } catch (Exception ignored) {
            throw new SecurityException("Некорректный адрес защищённого профиля");
        }
    }

    static String realm(Context c) { return server(Api.base(c)); }

    /**
     * Throws if either the stored user_id or the current realm differs from the values passed in,
     * so work begun under one account or server cannot finish under another.
     */
    static void require(Context c, String username, String scopedServer) {
        if (!username.equals(Api.prefs(c).getString("user_id", "")) || !scopedServer.equals(realm(c)))
            throw new SecurityException("Аккаунт или сервер изменился. Откройте защищённый профиль заново");
    }

    /**
     * Returns true only when it has just written profile_realm into p, which tells the caller the
     * profile changed and must be saved. False means an existing realm already matched.
     */
    static boolean bind(Context c, JSONObject p, String scopedServer) throws Exception {
        if (p.has("profile_realm")) {
            if (!(p.opt("profile_realm") instanceof String) || !scopedServer.equals(p.getString("profile_realm")))
                throw new SecurityException("Ключи сохранены для другого сервера. Вернитесь к прежнему серверу или явно восстановите устройство");
            return false;
        }
        // A profile without a realm may only be bound to the default server.
        if (!scopedServer.equals(server("https://relay.example/link")))
            throw new SecurityException("Прежние ключи не привязаны к этому серверу. Автоматический перенос запрещён");
        // The device-setup entry is a JSON string nested inside group_state. If it names a server,
        // that server must also normalise to scopedServer before binding is allowed.
        JSONObject gs = p.optJSONObject("group_state"), d = null;
        if (gs != null && gs.has("device-setup")) {
            Object sv = gs.get("device-setup");
            if (!(sv instanceof String)) throw new SecurityException("Повреждён способ привязки профиля");
            try { d = new JSONObject((String) sv); } catch (Exception bad) { throw new SecurityException("Повреждён способ привязки профиля"); }
        }
        if (d != null && d.has("server") && !scopedServer.equals(server(d.getString("server"))))
            throw new SecurityException("Способ привязки относится к другому серверу");
        p.put("profile_realm", scopedServer);
        return true;
    }

    /**
     * Newline separators keep the directory, realm and base from running together into an
     * ambiguous key.
     */
    static String cacheKey(Context c, String base) {
        return c.getFilesDir().getAbsolutePath() + "\n" + realm(c) + "\n" + base;
    }
}
