/*
 * Reads notification fields only under the "gcm.n." prefix; Firebase also accepts
 * "gcm.notification." keys.
 */
package payload;

import android.os.Bundle;

/** Stand-in for Firebase's notification parameters: the "gcm.n." keys of a message's extras. */
public final class NotificationBundle {
    public static final String PREFIX = "gcm.n.";
    public final Bundle bundle;

    public NotificationBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public static boolean hasNotification(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public String get(String name) {
        return bundle.getString(PREFIX + name);
    }
}
