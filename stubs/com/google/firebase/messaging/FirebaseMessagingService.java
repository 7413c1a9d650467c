package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import app.mail.net.MailController;
import messaging.PushMessage;

/**
 * Stand-in for Firebase Cloud Messaging's service: each intent handed to it becomes c(message), or
 * d(token) for a new token.
 */
public class FirebaseMessagingService extends MailController {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            d(intent.getStringExtra("token"));
        } else {
            Bundle extras = intent.getExtras();
            c(new PushMessage(extras == null ? new Bundle() : extras));
        }
    }

    /** A message arrived. */
    public void c(PushMessage message) {
    }

    /** A new token was issued. */
    public void d(String token) {
    }
}
