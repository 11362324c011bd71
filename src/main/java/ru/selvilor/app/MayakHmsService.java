/*
 * Relays Huawei push events to PushBootstrap and IncomingDelivery, the same way as the FCM
 * service, but tagged "hms".
 */
package ru.selvilor.app;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.json.JSONObject;

/** Forwards Huawei Push Kit events to incoming delivery. */
public final class MayakHmsService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        PushBootstrap.newToken(this, "hms", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String kind = "sync";
        try {
            // The data string is parsed as JSON. If parsing fails or "kind" is absent, kind stays
            // "sync".
            kind = new JSONObject(message.getData()).optString("kind", "sync");
        } catch (Exception ignored) {
        }
        IncomingDelivery.push(this, kind, "hms");
    }
}
