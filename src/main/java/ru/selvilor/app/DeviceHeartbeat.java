package ru.selvilor.app;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public final class DeviceHeartbeat {
    /**
     * volatile because the worker thread clears it while callers read it under the class lock.
     */
    private static volatile boolean sending = false;

    private DeviceHeartbeat() {}

    /**
     * synchronized makes checking and setting sending one step for callers. The reset happens
     * later on the worker thread.
     */
    public static synchronized void send(Context context) {
        if (context == null) return;
        Context application = context.getApplicationContext();
        // heartbeat не уходит без сохранённого токена и пока идёт предыдущая отправка.
        if (application == null || sending || Api.prefs(application).getString("token", "").isEmpty()) return;
        long now = System.currentTimeMillis();
        // Код версии, отправляемый вместе с version_name 0.2.3.
        final int CODE = 116;
        long lastAt = Api.prefs(application).getLong("device_heartbeat_at", 0L);
        int lastCode = Api.prefs(application).getInt("device_heartbeat_code", 0);
        // Сменились аккаунт, сервер или версия — отправляем сразу, не дожидаясь 15-минутной паузы.
        String lastUser = Api.prefs(application).getString("device_heartbeat_owner", "");
        String lastBaseUrl = Api.prefs(application).getString("device_heartbeat_server", "");
        String boundUser = Api.prefs(application).getString("user_id", "");
        String authToken = Api.prefs(application).getString("token", "");
        String base = Api.base(application);
        // An empty user_id sends nothing, even when a token is present.
        if (boundUser.isEmpty()) return;
        // Skips only when every value matches the last success and that success is under 15
        // minutes (900000 ms) old. A lastAt in the future forces a send, and the default lastAt of
        // 0 never skips.
        if (lastCode == CODE
                && "0.2.3".equals(Api.prefs(application).getString("device_heartbeat_version", ""))
                && boundUser.equals(lastUser)
                && base.equals(lastBaseUrl)
                && now >= lastAt && now - lastAt < 15L * 60L * 1000L) return;
        String installId = Api.prefs(application).getString("install_id", "");
        // Generated once and stored, so every later heartbeat from this install reports the same
        // id.
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString();
            Api.prefs(application).edit().putString("install_id", installId).apply();
        }
        // Флаг не даёт запустить второй запрос, пока идёт первый.
        sending = true;
        // Token, user and base are captured now. Both the request and the later comparison use
        // these values.
        String boundAccount = boundUser;
        String install = installId;
        new Thread(() -> {
            try {
                Api.call(base, authToken, "POST", "/devices/heartbeat", Api.obj("install_id", install, "app_kind", "link",
                        "version_name", "0.2.3", "version_code", CODE,
                        "manufacturer", Build.MANUFACTURER, "model", Build.MODEL,
                        "android_version", Build.VERSION.RELEASE));
                // Успех отмечаем, только если за время запроса не сменились вход и сервер —
                // иначе другой аккаунт унаследовал бы отметку прежнего владельца.
                if (authToken.equals(Api.prefs(application).getString("token", ""))
                        && boundAccount.equals(Api.prefs(application).getString("user_id", ""))
                        && base.equals(Api.base(application))) {
                    Api.prefs(application).edit()
                            .putString("device_heartbeat_owner", boundAccount)
                            .putString("device_heartbeat_server", base)
                            .putString("device_heartbeat_version", "0.2.3")
                            .putLong("device_heartbeat_at", System.currentTimeMillis())
                            .putInt("device_heartbeat_code", CODE).apply();
                }
            } catch (Exception ignored) {
                // Ошибка отправки не показывается пользователю; успех не отмечен, поэтому следующий вызов повторит запрос.
            } finally {
                // Clearing this in finally means a failed or thrown request still frees the flag
                // for the next call.
                sending = false;
            }
        }, "mayak-heartbeat").start();
    }
}
