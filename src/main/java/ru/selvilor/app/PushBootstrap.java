/*
 * Registers this device for push delivery with the app's server using a Google (FCM) or Huawei
 * (HMS) token, and records the outcome in shared preferences. sync is the main entry: it throttles
 * attempts, then on a background thread either unregisters (when push_selected is off) or tries
 * FCM and then HMS as selected, storing the SDK that worked in push_sdk. register posts the token,
 * tracks a fingerprint of provider and token, and occasionally requests a probe.
 * BackgroundDelivery.reconcile runs after each outcome. The syncing and retry flags allow one sync
 * at a time, and a forceSync that arrives meanwhile runs once the current sync ends.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PushBootstrap {
    /**
     * True while a sync thread runs; compareAndSet lets only one caller start it.
     */
    private static final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * Set when forceSync arrives during a sync, so the running thread starts another sync on exit.
     */
    private static final AtomicBoolean retry = new AtomicBoolean();
    /**
     * Creates a random id on first use and persists it, so later registrations and removals refer
     * to the same device.
     */
    static String deviceId(Context c) {
        String id = Api.prefs(c).getString("push_device_id", "");
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); Api.prefs(c).edit().putString("push_device_id", id).apply(); }
        return id;
    }
    static boolean register(Context c, String p, String t) { return register(c, p, t, false); }
    /**
     * A null token or one shorter than 16 characters is rejected without a network call.
     * canRefresh permits one token rotation, and the recursive call passes false, so at most two
     * registrations happen.
     */
    private static boolean register(Context c, String p, String t, boolean canRefresh) {
        if (t == null || t.length() < 16) return false;
        try {
            JSONObject r = Api.call(c, "POST", "/devices/push", Api.obj("provider", p, "device_id", deviceId(c), "token", t));
            if (r.optBoolean("refresh_required", false)) {
                if (canRefresh && "fcm".equals(p)) {
                    // Each await blocks for up to 10 seconds. A timeout throws and is recorded
                    // below as push_error.
                    com.google.android.gms.tasks.Tasks.await(com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken(), 10, TimeUnit.SECONDS);
                    String fresh = com.google.android.gms.tasks.Tasks.await(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken(), 10, TimeUnit.SECONDS);
                    if (fresh != null && !fresh.equals(t)) return register(c, p, fresh, false);
                    Api.prefs(c).edit().putString("push_error", "FCM отклонил старый токен; не удалось получить новый").apply();
                }
                return false;
            }
            // A Base64 SHA-256 of "provider:token" identifies the registered token. When it
            // changes, push_verified_at is reset to 0 so the probe below runs.
            String fp = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((p + ":" + t).getBytes(StandardCharsets.UTF_8)));
            if (!fp.equals(Api.prefs(c).getString("push_fingerprint", ""))) {
                Api.prefs(c).edit().putLong("push_verified_at", 0).putString("push_fingerprint", fp).apply();
            }
            Api.prefs(c).edit().putBoolean("push_configured", r.optBoolean("configured", false)).apply();
            Api.prefs(c).edit().putString("push_provider", p).putLong("push_sync_at", System.currentTimeMillis()).remove("push_error").apply();
            // Probes at most once every six hours for a configured token. Probe failures are
            // ignored so they cannot fail the registration.
            if (r.optBoolean("configured", false) && (System.currentTimeMillis() - Api.prefs(c).getLong("push_verified_at", 0)) > 6 * 60 * 60 * 1000L) try { Api.call(c, "POST", "/devices/push/probe", Api.obj("device_id", deviceId(c), "provider", p)); } catch (Exception ignored) {}
            BackgroundDelivery.reconcile(c);
            return r.optBoolean("configured", false);
        } catch (Exception e) { Api.prefs(c).edit().putString("push_error", e.getMessage()).apply(); return false; }
    }
    private static boolean fcm(Context c) throws Exception {
        // google_app_id is looked up by name at runtime; an id of 0 means the resource is absent
        // from the build.
        int id = c.getResources().getIdentifier("google_app_id", "string", c.getPackageName());
        if (id == 0 || c.getString(id).isEmpty()) {
            Api.prefs(c).edit().putString("push_error", "В этой сборке нет настроек Firebase для Маяк Связь. Google push недоступен; нужна новая подписанная сборка с google-services.json.").apply();
            return false;
        }
        String token = com.google.android.gms.tasks.Tasks.await(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken(), 10, TimeUnit.SECONDS);
        return register(c, "fcm", token, true);
    }
    private static boolean hms(Context c) throws Exception {
        // HMS classes are reached by reflection, so the code runs without them on the classpath.
        // ClassNotFoundException propagates to sync, which ignores it.
        Class<?> config = Class.forName("com.huawei.agconnect.config.AGConnectServicesConfig");
        Object cfg = config.getMethod("fromContext", Context.class).invoke(null, c);
        String app = (String) config.getMethod("getString", String.class).invoke(cfg, "client/app_id");
        if (app == null || app.isEmpty()) return false;
        Class<?> hmsId = Class.forName("com.huawei.hms.aaid.HmsInstanceId");
        Object id = hmsId.getMethod("getInstance", Context.class).invoke(null, c);
        String token = (String) hmsId.getMethod("getToken", String.class, String.class).invoke(id, app, "HCM");
        return token != null && token.length() > 15 && register(c, "hms", token);
    }
    /**
     * Does nothing without a stored API token. It also skips a new attempt within 15 minutes of
     * the last one when push_attempt_build already holds 116.
     */
    public static void sync(Context c) {
        if (Api.prefs(c).getString("token", "").isEmpty()) return;
        long last = Api.prefs(c).getLong("push_attempt_at", 0);
        if (Api.prefs(c).getInt("push_attempt_build", 0) == 116 && System.currentTimeMillis() - last < 15 * 60 * 1000L) return;
        if (!syncing.compareAndSet(false, true)) return;
        // The timestamp is written before the thread starts, so repeated calls inside the window
        // return early even if this attempt fails.
        Api.prefs(c).edit().putLong("push_attempt_at", System.currentTimeMillis()).putInt("push_attempt_build", 116).apply();
        String selected = Api.prefs(c).getString("push_selected", "auto");
        new Thread(() -> {
            try {
                if ("off".equals(selected)) {
                    try { Api.call(c, "POST", "/devices/push/remove", Api.obj("device_id", deviceId(c))); } catch (Exception ignored) {}
                    Api.prefs(c).edit().putString("push_sdk", "off").putBoolean("push_configured", false).apply();
                    BackgroundDelivery.reconcile(c);
                    return;
                }
                // If Google push fails, the class name of the underlying cause is saved and HMS is
                // still tried.
                try { if (("auto".equals(selected) || "fcm".equals(selected)) && fcm(c)) { Api.prefs(c).edit().putString("push_sdk", "fcm").apply(); return; } } catch (Throwable t) { Throwable cause = t.getCause() != null ? t.getCause() : t; Api.prefs(c).edit().putString("push_error", "Не удалось запустить Google push: " + cause.getClass().getSimpleName()).apply(); }
                try { if (("auto".equals(selected) || "hms".equals(selected)) && hms(c)) { Api.prefs(c).edit().putString("push_sdk", "hms").apply(); return; } } catch (Throwable ignored) {}
                // Reached only when neither provider registered and reported configured as true.
                Api.prefs(c).edit().putString("push_sdk", "none").putBoolean("push_configured", false).apply();
                BackgroundDelivery.reconcile(c);
            } finally {
                BackgroundDelivery.reconcile(c);
                syncing.set(false);
                if (retry.getAndSet(false)) forceSync(c);
            }
        }, "Mayak-PushBootstrap").start();
    }
    /**
     * Removing push_attempt_at resets the 15-minute window so that sync proceeds.
     */
    public static void forceSync(Context c) {
        if (syncing.get()) { retry.set(true); if (syncing.get() || !retry.getAndSet(false)) return; }
        Api.prefs(c).edit().remove("push_attempt_at").apply(); sync(c);
    }
    /**
     * Handles a token-refresh callback. It is ignored unless the provider is the selected one or
     * the selection is auto, and it registers on a new thread without the FCM refresh retry.
     */
    static void newToken(Context c, String p, String t) { String s = Api.prefs(c).getString("push_selected", "auto"); if (!("auto".equals(s) || p.equals(s))) return; new Thread(() -> register(c, p, t), "Mayak-Push-Token").start(); }
    private PushBootstrap() {}
}
