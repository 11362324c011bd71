package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for FCM's FirebaseMessagingService (com.google.firebase:firebase-messaging): the
 * service the push service calls with a new token, a message, or news of dropped messages. The
 * host part or a test delivers a push by calling onMessageReceived on it.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    public void onDeletedMessages() {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
