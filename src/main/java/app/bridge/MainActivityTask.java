/*
 * Runs one of two activity actions on whichever thread executes it: mode 0 checks for updates with
 * false, and any other mode dispatches the activity's pending message.
 */
package app.bridge;

import com.talvelor.app.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                UpdateChecker.checkForUpdate(activity, false);
                break;
            default:
                activity.dispatchPendingMessage();
        }
    }
}
