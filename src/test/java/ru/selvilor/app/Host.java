package ru.selvilor.app;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import ru.selvilor.host.AndroidKeyStoreProvider;
import ru.selvilor.server.Server;

/**
 * The host part for the tests and the start: registers the AndroidKeyStore stand-in, runs the
 * replacement server (once per JVM, state reset between tests) and signs in an account of
 * stubs/server/accounts.json the way the login form leaves it in the app's prefs.
 */
public final class Host {
    public static final String BASE = "https://messenger.example/link";

    private Host() {}

    public static Server start() throws Exception {
        AndroidKeyStoreProvider.install();
        return Server.start();
    }

    /** A fresh server: no sessions, devices or chats; accounts reloaded from the data file. */
    public static Server reset() throws Exception {
        Server server = start();
        server.reset();
        return server;
    }

    public static void stop() { Server.stop(); }

    /** POST /login with the data file's password, then server, token and user_id into the app's prefs. Returns the user id. */
    public static String signIn(Context context, String login) throws Exception {
        JSONObject account = start().account(login);
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/v1/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("username", login).put("password", account.getString("password")).toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply;
        try (InputStream in = c.getInputStream()) { reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        String userId = reply.getJSONObject("user").getString("id");
        SecurePrefs.wrap(context, context.getSharedPreferences("selvilor", Context.MODE_PRIVATE)).edit()
                .putString("server", BASE).putString("token", reply.getString("token")).putString("user_id", userId).commit();
        return userId;
    }
}
