package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class SosRequest {
    private SosRequest() {}

    /**
     * Callers treat an empty returned id as no signed-in account. An alarm already stored is kept,
     * so a second request never replaces one the server may hold.
     */
    public static synchronized String begin(Context context) {
        SharedPreferences prefs = Api.prefs(context);
        if (prefs.getString("token", "").isEmpty()) return "";
        String id = prefs.getString("alarm", "");
        if (id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("alarm", id).putBoolean("delivered", false)
                .putLong("sos_started_at", System.currentTimeMillis()).commit();
            SosWidget.refresh(context);
        }
        return id;
    }
}
