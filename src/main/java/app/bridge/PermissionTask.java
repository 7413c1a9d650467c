/*
 * A UI-thread task posted by NativeBridge: mode 0 runs an update check with true, and any other
 * mode asks for POST_NOTIFICATIONS.
 */
package app.bridge;

import android.Manifest;

public final class PermissionTask implements Runnable {
    public final int mode;
    public final NativeBridge bridge;

    public PermissionTask(NativeBridge bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                UpdateChecker.checkForUpdate(bridge.activity, true);
                break;
            default:
                // Request code 9041 comes back with the permission result to the activity, marking
                // the answer to this request.
                bridge.activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    9041
                );
        }
    }
}
