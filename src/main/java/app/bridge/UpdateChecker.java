/*
 * Checks a JSON feed for a newer app version and offers it. checkForUpdate reads the feed on the
 * activity's worker pool, drops any version not above the installed versionCode, and then moves to
 * the UI thread. There it shows the offer, or a toast, but the toast only for a user-requested
 * check. Accepting the offer shows a blocking progress dialog and hands the update and that dialog
 * to a worker task of kind 4.
 */
package app.bridge;

import android.app.AlertDialog;
import android.widget.Toast;

import com.talvelor.app.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.mail.net.MailTaskRunnable;

public final class UpdateChecker {
    /**
     * Reads the update feed on a worker, then offers a newer version on the UI thread. Only a
     * check the user asked for says that there is none or that the feed could not be read.
     */
    public static void checkForUpdate(MainActivity activity, boolean userInitiated) {
        // The launch check can fire after the activity is gone and its worker pool stopped.
        if (!UpdateManager.isAlive(activity)) {
            return;
        }
        activity.workerPool.execute(() -> {
            UpdateInfo update = null;
            String failure = null;
            try {
                update = readFeed();
                long installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                // Equal counts as current: installed 12 and feed 12 clears update, so a user check
                // reports up to date.
                if (update.versionCode <= installed) {
                    update = null;
                }
            } catch (Exception e) {
                // A failed feed read leaves update null and picks this text; the exception is
                // dropped.
                failure = "Could not check for updates.";
            }
            // Effectively final copies, which the UI lambda needs in order to capture them.
            UpdateInfo found = update;
            String message = failure == null ? "Postbox is up to date." : failure;
            activity.runOnUiThread(() -> {
                // Checked again because the activity can finish while the feed is read.
                if (!UpdateManager.isAlive(activity)) {
                    return;
                }
                if (found != null) {
                    offer(activity, found);
                } else if (userInitiated) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    public static UpdateInfo readFeed() throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(ApiClient.baseUrl() + "/app/update").openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(35000);
            connection.setRequestProperty("Accept", "application/json");
            // Any other status throws and ends as the could-not-check message.
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Update feed answered " + connection.getResponseCode());
            }
            JSONObject feed = new JSONObject(ApiClient.readBody(connection.getInputStream(),
                connection.getContentLengthLong()));
            // A missing or mistyped field throws JSONException, which is handled the same way.
            return new UpdateInfo(feed.getInt("version_code"), feed.getString("sha256"), feed.getString("url"));
        } finally {
            connection.disconnect();
        }
    }

    public static void offer(MainActivity activity, UpdateInfo update) {
        new AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage("A new version of Postbox is ready to download.")
            .setNegativeButton("Later", null)
            .setPositiveButton("Update", (dialog, which) -> {
                // Not cancelable, so back and outside taps can't close it while the task runs.
                AlertDialog progress = new AlertDialog.Builder(activity)
                    .setMessage("Downloading the update…")
                    .setCancelable(false)
                    .show();
                activity.workerPool.execute(new MailTaskRunnable(activity, update, progress, 4));
            })
            .show();
    }
}
