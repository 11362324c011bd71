package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for HMS Push Kit's HmsMessageService (com.huawei.hms:push): the service the push
 * service calls with a new token or a message; the host part or a test calls it to deliver one.
 */
public abstract class HmsMessageService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
