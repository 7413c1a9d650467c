package messaging;

import payload.NotificationBundle;

/** Stand-in for Firebase's remote message notification: its title and body. */
public final class PushNotification {
    public final String title;
    public final String body;

    public PushNotification(NotificationBundle source) {
        title = source.get("title");
        body = source.get("body");
    }
}
