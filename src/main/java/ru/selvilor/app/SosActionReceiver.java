/*
 * Handles SOS notification actions by silencing alarm playback. When the intent asks for
 * acknowledgement with a non-empty alarm id, it posts the acknowledgement on a background thread
 * and refreshes alarm delivery, saving an error message to preferences on failure.
 */
package ru.selvilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SosActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        SosDelivery.silence();
        String id = i.getStringExtra("alarm");
        boolean ack = i.getBooleanExtra("ack", false);
        if (ack && id != null && !id.isEmpty()) {
            // goAsync keeps the broadcast alive until the thread calls finish.
            PendingResult pending = goAsync();
            new Thread(() -> {
                try {
                    Api.call(c, "POST", "/alarms/" + id + "/ack", Api.obj());
                    IncomingDelivery.receive(c, "alarm");
                } catch (Exception e) {
                    Api.prefs(c).edit().putString("sos_ack_error",
                            "Нет подтверждения сервера · откройте вызов").apply();
                } finally { pending.finish(); }
            }, "Mayak-SOS-Acknowledge").start();
        }
    }
}
