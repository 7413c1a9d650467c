/*
 * Runs one of several small jobs, chosen by kind, with target, first and second cast to whatever
 * that branch expects. The jobs are: passing an intent to MailController, scheduling a transport
 * event, posting a mail-domain disconnection notification, deregistering a push token, downloading
 * and verifying an app update, and finishing that update. The download branch (kind 4) ends by
 * posting a new instance of kind 5 to the UI thread, and the default branch handles it, so the two
 * run as one sequence. Arguments of the wrong runtime type fail with ClassCastException inside
 * run().
 */
package app.mail.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.bridge.ApiClient;
import app.bridge.PushManager;
import app.bridge.UnknownSourcesClickListener;
import app.bridge.UpdateInfo;
import app.bridge.UpdateManager;
import app.notification.NotifyUtils;
import app.ui.UiRunnable;
import app.util.ResponseCode;
import com.talvelor.app.MailSyncJobService;

import java.io.File;
import java.util.logging.Logger;

import util.StringUtils;

/** Runs one of several small background or UI tasks, selected by {@code kind}. */
public final class MailTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 4 pick their own case, and any other value,
     * including 5, reaches the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public MailTaskRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds a kind 1 task, placing its arguments in the fields that the kind 1 branch of run()
     * casts.
     */
    public MailTaskRunnable(u.a_2 targetState, p.j_2 transportContext, ResponseCode backend, p.i_2 event) {
        kind = 1;
        target = targetState;
        first = transportContext;
        second = event;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                    Intent intent = (Intent) first;
                    U.h callback = (U.h) second;
                    MailController handler = (MailController) target;

                    try {
                        handler.handleIntent(intent);
                    } finally {
                        // Runs in finally, so the callback's a(null) is still invoked when
                        // handleIntent throws.
                        callback.a(null);
                    }
                }
            case 1 -> {
                    p.j_2 transportContext = (p.j_2) first;
                    String backendName = transportContext.a;
                    p.i_2 encodedPayload = (p.i_2) second;
                    u.a_2 scheduler = (u.a_2) target;
                    Logger logger = u.a_2.f;
                    try {
                        // Looks up the backend by the name taken from the first argument; when the
                        // lookup returns null, the branch only logs a warning and schedules
                        // nothing.
                        q.g_2 backend = scheduler.c.a(backendName);
                        if (backend == null) {
                            String message = "Transport backend '" + backendName + "' is not registered";
                            logger.warning(message);
                            new IllegalArgumentException(message);
                        } else {
                            // The payload passes through the backend's a() before it is wrapped in
                            // a GuardedTask of kind 1 and submitted through the scheduler's e
                            // field.
                            p.i_2 decorated = backend.a(encodedPayload);
                            GuardedTask task = new GuardedTask(scheduler, transportContext, decorated, 1);
                            ((w.h) scheduler.e).f(task);
                        }
                    } catch (Exception ex) {
                        // Any exception from the lookup, the backend call or the submission is
                        // logged and swallowed, so run() returns normally.
                        logger.warning("Error scheduling event " + ex.getMessage());
                    }
                    return;
                }
            // The domain text in second goes through limitText with 160 and the fallback "Mail
            // domain", and then " disconnected" is appended to form the fourth argument.
            case 2 -> NotifyUtils.showNotification(
                            (MailSyncJobService) target,
                            "synk_mail_domains",
                            (String) first,
                            NotifyUtils.limitText(160, (String) second, "Mail domain") + " disconnected",
                            "Mail routing needs attention. Open Postbridge to review DNS health.",
                            android.R.drawable.ic_dialog_alert,
                            false
                    );
            case 3 -> {
                    var token = (String) first;
                    var removed = false;
                    // Unless both the token and the access token are non-empty, no DELETE is sent
                    // and removed stays false.
                    if (!StringUtils.isEmpty(token)) {
                        var accessToken = (String) second;
                        if (!StringUtils.isEmpty(accessToken)) {
                            int status = ApiClient.request("DELETE", "/push/tokens?token=" + Uri.encode(token), "", accessToken).code;
                            // A 404 counts as removed as well as any 2xx status; for example, 204
                            // or 404 sets removed, while 500 leaves it false.
                            if (status >= 200 && status < 300 || status == 404) {
                                removed = true;
                            }
                        }
                    }
                    // The token is refreshed in every case. The pending deregistration is cleared
                    // when either the delete succeeded or the refresh returned true, so it stays
                    // pending only when both fail.
                    var refreshed = PushManager.refreshFcmToken();
                    if (removed || refreshed) {
                        PushManager.clearPendingDeregistration((Context) target, token);
                    }
                }
            case 4 -> {
                    Activity activity = (Activity) target;
                    UpdateInfo update = (UpdateInfo) first;
                    AlertDialog dialog = (AlertDialog) second;
                    File partFile = null;
                    try {
                        File updateDir = new File(activity.getCacheDir(), "updates");
                        if (!updateDir.exists() && !updateDir.mkdirs()) {
                            throw new IllegalStateException("Update directory unavailable");
                        }
                        int versionCode = update.versionCode;
                        // The download goes to a .part file first. For versionCode 42, it is
                        // written to talvelor-42.apk.part and renamed to talvelor-42.apk only
                        // after the checksum and package checks pass.
                        partFile = new File(updateDir, "talvelor-" + versionCode + ".apk.part");
                        File apkFile = new File(updateDir, "talvelor-" + versionCode + ".apk");
                        // Files left by an earlier attempt at the same version are deleted, so the
                        // download starts from nothing and renameTo does not meet an existing
                        // target.
                        if (partFile.exists()) {
                            partFile.delete();
                        }
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        UpdateManager.download(update, partFile);
                        UpdateManager.verifyChecksum(partFile, update.checksum);
                        UpdateManager.verifyPackage(activity, partFile, versionCode);
                        if (!partFile.renameTo(apkFile)) {
                            throw new IllegalStateException("Could not finalize update");
                        }
                        // The final APK path is stored under pending_apk in the synk_mail_updates
                        // preferences before the UI step is posted.
                        activity.getSharedPreferences("synk_mail_updates", Context.MODE_PRIVATE).edit()
                                .putString("pending_apk", apkFile.getAbsolutePath()).apply();
                        // The kind 5 task gets the dialog as target, the activity as first and the
                        // APK as second, matching the casts in the default branch.
                        activity.runOnUiThread(new MailTaskRunnable(dialog, activity, apkFile, 5));
                    } catch (Exception ex) {
                        Log.w("PostbridgeUpdate", "Update download or verification failed", ex);
                        // partFile is still null when the failure happens before it is named, for
                        // example when the updates directory cannot be created.
                        if (partFile != null) {
                            partFile.delete();
                        }
                        // The failure is reported on the UI thread through a UiRunnable of kind 7
                        // with the same dialog and activity.
                        activity.runOnUiThread(new UiRunnable(7, dialog, activity));
                    }
                }
            // The dialog is dismissed first, so it closes even when the activity is no longer
            // alive and the branch returns early.
            default -> {
                    ((AlertDialog) target).dismiss();
                    var activity = (Activity) this.first;
                    if (!UpdateManager.isAlive(activity)) {
                        return;
                    }

                    // Without permission to request package installs, the user is shown a dialog
                    // that leads to settings, and no install is attempted.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Allow Postbridge updates")
                                .setMessage("Android needs one-time permission for Postbridge to open downloaded updates. You will still confirm every installation.")
                                .setNegativeButton("Not now", null)
                                .setPositiveButton("Open settings", new UnknownSourcesClickListener(activity))
                                .show();
                    } else {
                        UpdateManager.installApk(activity, (File) second);
                    }
                }
        }
    }
}
