/*
 * Decides whether the foreground WatchService must run, then starts or stops it. pushReady checks
 * that a push provider (FCM or HMS) is configured, verified for the current profile, recently
 * confirmed and available on the device. required demands the service when a token exists and an
 * alarm is active, delivery is forced, or push is not ready. reconcile applies that verdict on the
 * main thread, then lets ForegroundEvents reconcile too.
 */
package ru.selvilor.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

final class BackgroundDelivery {
    static boolean pushReady(Context context) {
        SharedPreferences prefs = Api.prefs(context);
        long now = System.currentTimeMillis();
        // Both the verification and sync timestamps must be under 48 hours old (172800000 ms). The
        // verified scope must also equal the current profile's cache key, so a check made under
        // another user id does not count.
        if (!"off".equals(prefs.getString("push_selected", "auto"))
                && prefs.getBoolean("push_configured", false)
                && PhoneReadinessPolicy.fresh(prefs.getLong("push_verified_at", 0), now, 172800000L)
                && PhoneReadinessPolicy.fresh(prefs.getLong("push_sync_at", 0), now, 172800000L)
                && ProfileScope.cacheKey(context, prefs.getString("user_id", ""))
                .equals(prefs.getString("push_verified_scope", ""))) {
            String provider = prefs.getString("push_provider", "");
            if (!provider.equals(prefs.getString("push_verified_provider", ""))) return false;
            try {
                if ("fcm".equals(provider)) {
                    // The service classes are reached by reflection, so a build without them lands
                    // in the catch and reports not ready. An availability code of 0 means the
                    // services are available.
                    Class<?> g = Class.forName("com.google.android.gms.common.GoogleApiAvailabilityLight");
                    Object api = g.getMethod("getInstance").invoke(null);
                    int code = (int) g.getMethod("isGooglePlayServicesAvailable", Context.class)
                            .invoke(api, context);
                    return code == 0;
                } else if ("hms".equals(provider)) {
                    Class<?> h = Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
                    Object api = h.getMethod("getInstance").invoke(null);
                    int code = (int) h.getMethod("isHuaweiMobileServicesAvailable", Context.class)
                            .invoke(api, context);
                    return code == 0;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    static boolean required(Context context) {
        SharedPreferences prefs = Api.prefs(context);
        if (!prefs.getBoolean("idle_icon_defaults_v4", false)) prefs.edit()
                .putBoolean("idle_icon_defaults_v4", true).apply();
        // Without a token there is nothing to keep alive. An active alarm or the forced flag
        // requires the service even when push is ready.
        if (prefs.getString("token", "").isEmpty()) return false;
        if (!prefs.getString("alarm", "").isEmpty()) return true;
        if (prefs.getBoolean("background_delivery_forced", false)) return true;
        return !pushReady(context);
    }

    static void reconcile(Context context) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!required(app)) {
                app.stopService(new Intent(app, WatchService.class));
                app.getSystemService(NotificationManager.class).cancel(1);
                app.getSystemService(NotificationManager.class).cancel(80);
            } else if (!WatchService.running() && MayakApplication.foreground() != null) {
                try {
                    app.startForegroundService(new Intent(app, WatchService.class));
                    Api.prefs(app).edit().remove("link_background_error").apply();
                } catch (RuntimeException e) {
                    Api.prefs(app).edit().putString("link_background_error", e.getClass().getSimpleName()).apply();
                }
            }
            ForegroundEvents.reconcile(app);
        });
    }

    private BackgroundDelivery() {}
}
