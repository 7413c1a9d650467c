/*
 * Exposes native operations to the page's JavaScript: notification preferences in shared
 * preferences, a motion check, vibration, update checks, the notification permission, session and
 * token changes through PushManager, and proxied HTTP requests. Calls that need the UI thread post
 * PermissionTask or NativeResponseTask to it. request validates its arguments, captures the
 * current session epoch, and hands a SessionRequestTask to the host's workerPool. The epoch
 * travels with the task, so a reply for a session that was replaced becomes an error before it
 * reaches the page.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import com.talvelor.app.MailSyncJobService;
import com.talvelor.app.MainActivity;

import java.util.concurrent.RejectedExecutionException;

import util.StringUtils;

public final class NativeBridge {
    /**
     * Supplies workerPool for requests, and its webView receives replies in NativeResponseTask.
     */
    public final MainActivity host;
    /**
     * Used for runOnUiThread, permission checks and update checks.
     */
    public final MainActivity activity;
    public final Context appContext;
    public final Vibrator vibrator;

    public NativeBridge(MainActivity host, MainActivity activity) {
        this.host = host;
        this.activity = activity;
        // The application context, used for preferences, system settings and PushManager calls.
        appContext = activity.getApplicationContext();
        // May be null; vibrate checks for that before using it.
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @JavascriptInterface
    public String getNotificationPreferences() {
        SharedPreferences preferences =
            appContext.getSharedPreferences("synk_mail_preferences", Context.MODE_PRIVATE);
        // Built by concatenation, for example {"showPreview":true,"quietHours":false}; both values
        // default to false when they were never set.
        return "{\"showPreview\":"
            + preferences.getBoolean("show_preview", false)
            + ",\"quietHours\":"
            + preferences.getBoolean("quiet_hours", false)
            + "}";
    }

    @JavascriptInterface
    public boolean isMotionReduced() {
        boolean reduced = false;
        try {
            // Only an animator duration scale of exactly 0 counts as reduced; an unset value
            // defaults to 1.0, and a SecurityException leaves the result false.
            if (Settings.Global.getFloat(
                    appContext.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1.0f) == 0.0f) {
                reduced = true;
            }
        } catch (SecurityException ignored) {
        }
        return reduced;
    }

    @JavascriptInterface
    public void vibrate(String pattern) {
        // An empty pattern or one over 128 characters is ignored without vibrating.
        if (vibrator == null || !vibrator.hasVibrator()
                || StringUtils.isEmpty(pattern)
                || pattern.length() > 128) {
            return;
        }
        // Leading zero delay, then up to 16 durations clamped to 0..200 ms; bad entries become 8 ms.
        String[] parts = pattern.split(",");
        int count = Math.min(parts.length, 16);
        // The extra slot holds the leading delay; "30,x,500" gives {0, 30, 8, 200}, and "-5"
        // clamps to 0.
        long[] timings = new long[count + 1];
        timings[0] = 0;
        for (int index = 0; index < count; index++) {
            try {
                long duration = Long.parseLong(parts[index]);
                timings[index + 1] = Math.max(0L, Math.min(200L, duration));
            } catch (NumberFormatException ignored) {
                timings[index + 1] = 8;
            }
        }
        // A repeat index of -1 plays the waveform once.
        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
    }

    @JavascriptInterface
    public void setNotificationPreferences(boolean showPreview, boolean quietHours) {
        // Writes the same file and keys that getNotificationPreferences reads; apply() commits in
        // the background.
        appContext.getSharedPreferences("synk_mail_preferences", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("show_preview", showPreview)
            .putBoolean("quiet_hours", quietHours)
            .apply();
    }

    @JavascriptInterface
    public void checkForUpdates() {
        // PermissionTask mode 0 runs the update check with true on the UI thread.
        activity.runOnUiThread(new PermissionTask(this, 0));
    }

    @JavascriptInterface
    public void setSession(String accessToken, String refreshToken) {
        // A null or empty access token only unregisters and returns, acting as a sign-out.
        if (StringUtils.isEmpty(accessToken)) {
            PushManager.unregister(appContext.getApplicationContext(), 0L, false);
            return;
        }
        // The old registration is dropped before the new session begins, and registration and job
        // scheduling follow in that order.
        PushManager.unregister(appContext.getApplicationContext(), 0L, false);
        PushManager.beginSession(appContext, accessToken, refreshToken);
        PushManager.enableRegistration(appContext);
        MailSyncJobService.scheduleJobs(appContext, true);
    }

    @JavascriptInterface
    public boolean hasSession() {
        // Reads the stored access token instead of anything this bridge keeps itself.
        return !StringUtils.isEmpty(SessionTokenStore.getAccessToken(appContext));
    }

    @JavascriptInterface
    public void setToken(String token) {
        if (StringUtils.isEmpty(token)) {
            PushManager.unregister(appContext.getApplicationContext(), 0L, false);
        } else {
            PushManager.unregister(appContext.getApplicationContext(), 0L, false);
            // Same sequence as setSession, but with an empty refresh token.
            PushManager.beginSession(appContext, token, "");
            PushManager.enableRegistration(appContext);
            MailSyncJobService.scheduleJobs(appContext, true);
        }
    }

    @JavascriptInterface
    public void clearToken() {
        // Makes the same call that setSession and setToken make for an empty token.
        PushManager.unregister(appContext.getApplicationContext(), 0L, false);
    }

    @JavascriptInterface
    public boolean hasRefreshToken() {
        return !StringUtils.isEmpty(SessionTokenStore.getRefreshToken(appContext));
    }

    @JavascriptInterface
    public void request(String method, String path, String body, String callbackId) {
        // Without a usable callbackId no reply can be routed, so the request is dropped silently.
        if (StringUtils.isEmpty(callbackId) || callbackId.length() > 256) {
            return;
        }
        // Captured before validation so that error replies carry the stamp too; NativeResponseTask
        // compares it with the epoch at delivery.
        long sessionStamp = PushManager.getSessionEpoch(appContext);
        // Limits: method up to 16 chars, path up to 8192, body up to 2097152 chars. A null body
        // is accepted.
        if (StringUtils.isEmpty(method)
                || method.length() > 16
                || StringUtils.isEmpty(path)
                || path.length() > 8192
                || (body != null && body.length() > 2097152)) {
            // Code 0 with an empty message marks a failure on the native side, and the reply still
            // travels through NativeResponseTask on the UI thread.
            NativeResult invalid = new NativeResult(
                0,
                "",
                "Invalid native request."
            );
            activity.runOnUiThread(new NativeResponseTask(
                this, sessionStamp, invalid, callbackId
            ));
            return;
        }
        try {
            // execute throws RejectedExecutionException when the pool refuses the task, and the
            // page then gets a busy error instead of silence.
            host.workerPool.execute(
                new SessionRequestTask(this, sessionStamp, callbackId, method, path, body)
            );
        } catch (RejectedExecutionException busy) {
            NativeResult rejected = new NativeResult(
                0,
                "",
                "Too many mail requests are already in progress. Please try again."
            );
            activity.runOnUiThread(new NativeResponseTask(
                this, sessionStamp, rejected, callbackId
            ));
        }
    }

    @JavascriptInterface
    public void requestNotifications() {
        // The runtime request is made only on API 33 and later, and only while the permission is
        // not granted; otherwise nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new PermissionTask(this, 1));
        }
    }
}
