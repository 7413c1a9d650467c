/*
 * Runnable wrapper that, for kind 0, deletes the current FCM token through
 * PushManager.refreshFcmToken; any other kind does nothing.
 */
package app.bridge;

public final class FirebaseTokenTask implements Runnable {
    public final int kind;

    public FirebaseTokenTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PushManager.refreshFcmToken();
                return;
            default:
                return;
        }
    }
}
