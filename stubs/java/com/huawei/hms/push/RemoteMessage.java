package com.huawei.hms.push;

/** Stand-in for HMS Push Kit's RemoteMessage (com.huawei.hms:push): a push whose data is a JSON string. */
public final class RemoteMessage {
    private final String data;
    public RemoteMessage(String data) { this.data = data; }
    public String getData() { return data; }
}
