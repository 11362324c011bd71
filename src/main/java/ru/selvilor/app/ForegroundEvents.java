/*
 * Keeps one server-sent event stream open while the app has a foreground activity and a stored
 * token, and WatchService is not running. reconcile starts or stops a single Session whose daemon
 * thread connects, marks the realtime preference, broadcasts presence, pulls incoming messages and
 * flushes outgoing ones. It then reads event/data lines and turns each into a broadcast, a flush
 * or an incoming fetch. Failed attempts retry with a doubling delay, and background() stops the
 * session once no activity is foreground after a short wait.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ForegroundEvents {
    /**
     * Written under the class lock in reconcile, but also by background() on the main thread
     * without it, hence volatile.
     */
    private static volatile Session session;
    private static final Handler main = new Handler(Looper.getMainLooper());

    static synchronized void reconcile(Context context) {
        Context app = context.getApplicationContext();
        if (MayakApplication.foreground() == null || WatchService.running()
            || Api.prefs(app).getString("token", "").isEmpty()) {
            if (ForegroundEvents.session != null) ForegroundEvents.session.stop();
            ForegroundEvents.session = null;
            return;
        }
        // A live session is kept, so repeated reconcile calls never open a second stream.
        if (ForegroundEvents.session != null && !ForegroundEvents.session.stopped) return;
        Session session = new Session();
        ForegroundEvents.session = session;
        session.thread = new Thread(() -> {
            long delay = 1000;
            while (!session.stopped) {
                try {
                    try {
                        HttpURLConnection connection = Api.openRealtime(app);
                        session.connection = connection;
                        // connection is published before this test, so a stop() at any point
                        // either disconnects it there or is seen here.
                        if (session.stopped) { connection.disconnect(); return; }
                        Api.prefs(app).edit().putBoolean("realtime", true).apply();
                        app.sendBroadcast(new Intent("ru.selvilor.app.PRESENCE_CHANGED").setPackage(app.getPackageName()));
                        IncomingDelivery.receive(app, "reconnect");
                        OutgoingWork.flush(app);
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                            String line, event = "";
                            while (!session.stopped && (line = reader.readLine()) != null) {
                                // The prefixes are 7 and 6 characters long, so the substrings keep
                                // only the value after "event: " or "data: ".
                                if (line.startsWith("event: ")) event = line.substring(7).trim();
                                if (line.startsWith("data: ")) {
                                    try {
                                        // A non-empty "kind" in JSON data overrides the event
                                        // line; data that is not JSON keeps the event name as is.
                                        String kind = new JSONObject(line.substring(6)).optString("kind");
                                        if (!kind.isEmpty()) event = kind;
                                    } catch (Exception ignored) {}
                                    if ("chat_ready".equals(event)) OutgoingWork.flush(app);
                                    else if ("link_position".equals(event))
                                        app.sendBroadcast(new Intent("ru.selvilor.app.LINK_LOCATION_CHANGED").setPackage(app.getPackageName()));
                                    else if ("presence".equals(event))
                                        app.sendBroadcast(new Intent("ru.selvilor.app.PRESENCE_CHANGED").setPackage(app.getPackageName()));
                                    else if ("chat_activity".equals(event))
                                        app.sendBroadcast(new Intent("ru.selvilor.app.CHAT_ACTIVITY_CHANGED").setPackage(app.getPackageName()));
                                    else if (!event.isEmpty() && !"ping".equals(event))
                                        IncomingDelivery.receive(app, event);
                                    // each data line ends the current event
                                    event = "";
                                }
                            }
                        } catch (Exception e) {
                            // a stream that fails after connecting retries from the shortest delay
                            delay = 1000;
                            throw e;
                        }
                        // The stream ended normally: the delay resets and the loop reconnects
                        // without sleeping; the finally block still runs first.
                        delay = 1000;
                        continue;
                    } catch (Exception ignored) {
                        // Backoff after a failure goes 1000, 2000, 4000, 8000, then stays at 15000
                        // ms. The interrupt from stop() ends the thread while it sleeps.
                        try { if (!session.stopped) Thread.sleep(delay); } catch (InterruptedException e) { return; }
                        delay = Math.min(15000, delay * 2);
                    }
                } finally {
                    // Runs after every attempt, so each connection is disconnected before the next
                    // one opens.
                    HttpURLConnection connection = session.connection;
                    session.connection = null;
                    if (connection != null) connection.disconnect();
                    // Only the current session, or a stopped one with no successor, clears realtime,
                    // so a replaced thread that finishes late cannot turn off the flag its successor set.
                    Session current = ForegroundEvents.session;
                    if ((current == session || current == null) && !WatchService.running())
                        Api.prefs(app).edit().putBoolean("realtime", false).apply();
                }
            }
        }, "Mayak-VisibleEvents");
        session.thread.setDaemon(true);
        session.thread.start();
    }

    /**
     * Waits 700 ms and checks again, so an activity that reaches the foreground within that time
     * keeps the stream open.
     */
    static void background() {
        main.postDelayed(() -> {
            if (MayakApplication.foreground() == null) {
                Session current = session;
                if (current != null) {
                    current.stop();
                    session = null;
                }
            }
        }, 700);
    }

    private static final class Session {
        Thread thread;
        volatile HttpURLConnection connection;
        volatile boolean stopped;
        /**
         * Disconnecting unblocks a pending readLine, and the interrupt wakes a backoff sleep, so
         * the thread notices stopped promptly.
         */
        void stop() {
            stopped = true;
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
            if (thread != null) thread.interrupt();
        }
    }

    private ForegroundEvents() {}
}
