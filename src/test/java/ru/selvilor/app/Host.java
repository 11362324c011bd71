package ru.selvilor.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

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

    /**
     * The push service: hands each push that the server queued for this install's push device to
     * the app's FCM service on a thread of its own, as Firebase does. Returns how many it delivered.
     */
    public static int deliverPushes(Context context) throws Exception {
        MayakFcmService service = Robolectric.setupService(MayakFcmService.class);
        List<String> kinds = start().takePushes(Api.prefs(context).getString("push_device_id", ""));
        for (String kind : kinds) {
            Bundle data = new Bundle();
            data.putString("kind", kind);
            Thread push = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)), "Firebase-Messaging");
            push.start();
            while (push.isAlive()) { Shadows.shadowOf(Looper.getMainLooper()).idle(); push.join(20); }
        }
        return kinds.size();
    }

    /**
     * Signs in through Api.call as the login form does and leaves server, token and user_id in the
     * app's prefs; the in-memory key caches are dropped as a logout does, so the next
     * SecureTransport.ensureReady binds the new session to this account's device. Returns the user id.
     */
    public static String signIn(Context context, String login) throws Exception {
        JSONObject account = start().account(login);
        JSONObject reply = Api.call(BASE, "", "POST", "/login", Api.obj("username", login, "password", account.getString("password")));
        String userId = reply.getJSONObject("user").getString("id");
        Api.prefs(context).edit().putString("server", BASE).putString("token", reply.getString("token")).putString("user_id", userId).commit();
        E2eeStore.lockProfiles();
        E2eeManager.resetSession();
        SecureTransport.resetSession();
        return userId;
    }
}
