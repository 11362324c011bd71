/*
 * Relays Firebase Cloud Messaging events. New tokens go to PushBootstrap tagged "fcm", and each
 * received message triggers IncomingDelivery with its "kind" value, or "sync" when the message has
 * none.
 */
package ru.selvilor.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Forwards Firebase Cloud Messaging events to incoming delivery. */
public final class MayakFcmService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushBootstrap.newToken(this, "fcm", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String kind = message.getData().getOrDefault("kind", "sync");
        IncomingDelivery.push(this, kind, "fcm");
    }

    @Override
    public void onDeletedMessages() {
        // When messages were dropped before delivery, a plain sync is requested instead.
        IncomingDelivery.push(this, "sync", "fcm");
    }
}
