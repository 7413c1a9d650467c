package messaging;

import android.os.Bundle;

/** Stand-in for Firebase's remote message: the intent's extras, its data map and notification part. */
public final class PushMessage {
    public final Bundle bundle;
    public collection.SimpleMap data;
    public PushNotification notification;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
