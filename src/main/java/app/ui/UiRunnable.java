/*
 * Ends a failed update download on the UI thread: closes the progress dialog and, if the activity
 * still lives, says the download failed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import app.bridge.UpdateManager;

/** A UI step of the update; kind 7: the download failed. */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final AlertDialog dialog;
    public final Activity activity;

    public UiRunnable(int kind, AlertDialog dialog, Activity activity) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void run() {
        dialog.dismiss();
        // The dialog is dismissed either way; only the toast needs a live activity.
        if (UpdateManager.isAlive(activity)) {
            Toast.makeText(activity, "The update could not be downloaded.", Toast.LENGTH_LONG).show();
        }
    }
}
