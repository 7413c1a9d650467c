package com.google.firebase.messaging;

import app.notification.NotifyUtils;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's token API, which needs Google's servers: a token is made
 * on the first getToken and kept until deleteToken.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized U.o_2 getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return NotifyUtils.forResult(token);
    }

    public synchronized U.o_2 deleteToken() {
        token = null;
        return NotifyUtils.forResult(null);
    }
}
