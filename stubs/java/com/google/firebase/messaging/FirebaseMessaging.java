package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for Firebase Cloud Messaging's registration (com.google.firebase:firebase-messaging), a
 * push service: one random token for this install (here: this process) until deleteToken, after
 * which getToken hands out a new one.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        return Tasks.call(() -> {
            synchronized (this) {
                if (token == null) { byte[] raw = new byte[96]; random.nextBytes(raw); token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw); }
                return token;
            }
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(() -> { synchronized (this) { token = null; } return null; });
    }
}
