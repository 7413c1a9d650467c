package messaging;

import android.os.Bundle;

import androidx.collection.SimpleArrayMap;

/** Stand-in for Firebase's remote message: the intent's extras, its data map and notification part. */
public final class PushMessage {
    public final Bundle bundle;
    public SimpleArrayMap<String, String> data;
    public PushNotification notification;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
