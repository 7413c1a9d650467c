/*
 * Keeps session and push-notification state in one SharedPreferences file guarded by LOCK. That
 * state is a session_epoch counter that beginSession and unregister each increase, flags for
 * whether registration is allowed and push is on, and the FCM token last registered with the
 * server and the epoch it was registered under. Callers read the epoch before slow network or FCM
 * work and check it again afterwards, so a result from a session that ended in the meantime is
 * dropped rather than written. enableRegistration queues syncRegistration on a single-thread
 * executor. syncRegistration first retries any pending server-side token deletion, then fetches
 * the FCM token and posts it through ApiClient.requestWithRefresh.
 */
package app.bridge;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talvelor.app.MailSyncJobService;

import app.mail.net.MailTaskRunnable;
import util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class PushManager {
    /**
     * Serializes each read-check-write sequence on the push preferences and the token store, so an
     * epoch check and the write that follows it cannot be split by a sign-out.
     */
    public static final Object LOCK = new Object();
    /**
     * One worker thread, so registration and unregistration tasks run one at a time in the order
     * they were submitted.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Read under LOCK so the caller sees the value left by a completed beginSession or unregister;
     * it is 0 if neither has ever run.
     */
    public static long getSessionEpoch(Context context) {
        synchronized (LOCK) {
            return getPushPreferences(context.getApplicationContext())
                .getLong("session_epoch", 0L);
        }
    }

    public static void beginSession(Context context, String accessToken, String refreshToken) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences preferences = getPushPreferences(appContext);
            // The epoch is increased and push turned off before the new tokens are stored, so
            // in-flight work that captured the old epoch fails its later check. commit() is used
            // so this is on disk first; if it fails, the exception stops the tokens from being
            // saved. Registration stays off until enableRegistration is called.
            if (!preferences.edit()
                .putLong("session_epoch", preferences.getLong("session_epoch", 0L) + 1L)
                .putBoolean("push_enabled", false)
                .putBoolean("registration_allowed", false)
                .commit()) {
                throw new IllegalStateException("Could not begin the new session safely");
            }
            SessionTokenStore.saveTokens(appContext, accessToken, refreshToken);
        }
    }

    /**
     * Compare-and-set: stores the new pair only if the epoch is unchanged and both stored tokens
     * still equal the ones the refresh started from. A false result tells requestWithRefresh that
     * a sign-out or another refresh got there first.
     */
    public static boolean rotateTokens(Context context, long epoch, String expectedAccess, String expectedRefresh, String accessToken, String refreshToken) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            if (getPushPreferences(appContext).getLong("session_epoch", 0L) != epoch ||
                !expectedAccess.equals(SessionTokenStore.getAccessToken(appContext)) ||
                !expectedRefresh.equals(SessionTokenStore.getRefreshToken(appContext))) {
                return false;
            }
            SessionTokenStore.saveTokens(appContext, accessToken, refreshToken);
            return true;
        }
    }

    public static void enableRegistration(Context context) {
        Context appContext = context.getApplicationContext();
        // With no access token, both flags are switched off and no registration task is queued.
        if (StringUtils.isEmpty(SessionTokenStore.getAccessToken(appContext))) {
            synchronized (LOCK) {
                appContext.getSharedPreferences("synk_mail_push", Context.MODE_PRIVATE).edit()
                    .putBoolean("push_enabled", false)
                    .putBoolean("registration_allowed", false)
                    .apply();
            }
            return;
        }
        synchronized (LOCK) {
            SharedPreferences preferences = appContext.getSharedPreferences("synk_mail_push",
                Context.MODE_PRIVATE);
            long epoch = preferences.getLong("session_epoch", 0L);
            String registeredToken = preferences.getString("registered_token", "");
            String currentToken = preferences.getString("fcm_token", "");
            // Push counts as on at once only if no deletion is pending, and the registered token
            // is the current FCM token, and it was registered in this epoch. Otherwise push stays
            // off until syncRegistration succeeds. For example, registered_epoch 3 with
            // session_epoch 4 gives false.
            boolean enabled = StringUtils.isEmpty(preferences.getString("pending_deregistration", "")) &&
                !StringUtils.isEmpty(registeredToken) &&
                registeredToken.equals(currentToken) &&
                preferences.getLong("registered_epoch", -1L) == epoch;
            appContext.getSharedPreferences("synk_mail_push", Context.MODE_PRIVATE).edit()
                .putBoolean("registration_allowed", true)
                .putBoolean("push_enabled", enabled)
                .apply();
        }
        // Queued even when enabled is already true, so the server registration is sent again on
        // each call.
        EXECUTOR.execute(new PushRegistrationTask(appContext, 0));
    }

    /**
     * With requireCurrentEpoch set, the call returns false and changes nothing if a newer session
     * has begun since epoch was read. Otherwise it always returns true.
     */
    public static boolean unregister(Context context, long epoch, boolean requireCurrentEpoch) {
        synchronized (LOCK) {
            SharedPreferences preferences = getPushPreferences(context);
            if (requireCurrentEpoch && preferences.getLong("session_epoch", 0L) != epoch) {
                return false;
            }
            String accessToken = SessionTokenStore.getAccessToken(context);
            String pendingToken = preferences.getString("registered_token", "");
            String currentToken = preferences.getString("fcm_token", "");
            // Prefers the token the server was told about and falls back to the last fetched FCM
            // token when none was registered.
            if (StringUtils.isEmpty(pendingToken)) pendingToken = currentToken;
            // Increasing the epoch here makes every task still holding the old epoch stop at its
            // next check.
            SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("push_enabled", false)
                .putBoolean("registration_allowed", false)
                .putLong("session_epoch", preferences.getLong("session_epoch", 0L) + 1L)
                .remove("fcm_token")
                .remove("registered_token")
                .remove("registered_epoch");
            // syncRegistration later sends a DELETE for this token and removes the entry when that
            // succeeds.
            if (!StringUtils.isEmpty(pendingToken)) {
                editor.putString("pending_deregistration", pendingToken);
            }
            // Written synchronously so the cleared state is on disk before the token store is
            // wiped.
            editor.commit();
            SessionTokenStore.clear(context);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancelAll();
            }
            // Stop the mail sync jobs and forget their state.
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            scheduler.cancel(4101);
            scheduler.cancel(4102);
            context.getSharedPreferences("synk_mail_sync_state", Context.MODE_PRIVATE).edit().clear().apply();
            // accessToken was read before SessionTokenStore.clear, so the queued task receives the
            // old credentials together with the token to remove.
            EXECUTOR.execute(new MailTaskRunnable(context,
                pendingToken == null ? "" : pendingToken, accessToken, 3));
            return true;
        }
    }

    /**
     * True only while the epoch matches, registration is allowed and an access token exists. It
     * takes no lock, so code that writes afterwards calls it again inside LOCK.
     */
    public static boolean isSessionCurrent(Context context, long epoch) {
        return context.getSharedPreferences("synk_mail_push", Context.MODE_PRIVATE)
            .getLong("session_epoch", 0L) == epoch &&
            context.getSharedPreferences("synk_mail_push", Context.MODE_PRIVATE)
                .getBoolean("registration_allowed", false) &&
            !StringUtils.isEmpty(SessionTokenStore.getAccessToken(context));
    }

    /**
     * deleteToken invalidates the current FCM token, so the next getToken issues a new one.
     * Tasks.await blocks the calling thread, and any failure, including a timeout or an
     * interruption, returns false.
     */
    public static boolean refreshFcmToken() {
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            Tasks.await(messaging.deleteToken());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Best-effort and blocking, and it runs on EXECUTOR. It returns early if the session is not
     * current or has no access token.
     */
    public static void syncRegistration(Context context) {
        long epoch = getSessionEpoch(context);
        if (!isSessionCurrent(context, epoch)) return;
        String accessToken = SessionTokenStore.getAccessToken(context);
        if (StringUtils.isEmpty(accessToken)) return;
        boolean cleared;
        String pendingToken;
        synchronized (LOCK) {
            pendingToken = context.getSharedPreferences("synk_mail_push",
                Context.MODE_PRIVATE).getString("pending_deregistration", "");
        }
        if (StringUtils.isEmpty(pendingToken)) {
            cleared = true;
        } else {
            // Uri.encode keeps the token intact as the single token= pair that ApiClient accepts
            // for DELETE on /push/tokens.
            NativeResult pendingCleanup = ApiClient.request("DELETE", "/push/tokens?token=" +
                Uri.encode(pendingToken), "", accessToken);
            cleared = pendingCleanup.code >= 200 && pendingCleanup.code < 300;
            if (cleared) {
                clearPendingDeregistration(context, pendingToken);
            } else if (refreshFcmToken()) {
                clearPendingDeregistration(context, pendingToken);
                cleared = true;
            }
        }
        // Stops if the cleanup failed, leaving it for the next call, or if the session changed
        // during the network call.
        if (!cleared || !isSessionCurrent(context, epoch)) return;
        try {
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            if (StringUtils.isEmpty(token)) return;
            synchronized (LOCK) {
                // Checked again under LOCK so a sign-out during getToken does not leave a token
                // stored for a dead session.
                if (!isSessionCurrent(context, epoch)) return;
                context.getSharedPreferences("synk_mail_push", Context.MODE_PRIVATE).edit()
                    .putString("fcm_token", token)
                    .apply();
            }
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("app_kind", "mail");
            body.put("platform", "android");
            // requestWithRefresh refreshes an expired access token once and retries the request.
            NativeResult registration = ApiClient.requestWithRefresh(context, "POST", "/push/tokens",
                body.toString());
            if (registration.code >= 200 && registration.code < 300) {
                synchronized (LOCK) {
                    // The token is recorded as registered only if the epoch is still current, so a
                    // registration that finishes after sign-out leaves no trace.
                    if (isSessionCurrent(context, epoch)) {
                        context.getSharedPreferences("synk_mail_push",
                                Context.MODE_PRIVATE).edit()
                            .putString("registered_token", token)
                            .putLong("registered_epoch", epoch)
                            .putBoolean("push_enabled", true)
                            .apply();
                    }
                }
            } else if (registration.code == 401) {
                // A 401 that survives the refresh attempt means the session is no longer valid.
                // requireCurrentEpoch=true keeps this from tearing down a newer session.
                unregister(context.getApplicationContext(), epoch, true);
            }
        } catch (Exception e) {
            // Push registration is best-effort.
        }
    }

    /**
     * Stricter than isSessionCurrent: it also requires push to be on and a token registered under
     * this same epoch. The caller supplies the preferences to read.
     */
    public static boolean isEpochCurrent(Context context, SharedPreferences preferences,
            long epoch) {
        String registeredToken = preferences.getString("registered_token", "");
        return preferences.getLong("session_epoch", 0L) == epoch &&
            preferences.getBoolean("push_enabled", false) &&
            !StringUtils.isEmpty(registeredToken) &&
            preferences.getLong("registered_epoch", -1L) == epoch &&
            preferences.getBoolean("registration_allowed", false) &&
            !StringUtils.isEmpty(SessionTokenStore.getAccessToken(context));
    }

    /**
     * Removes the entry only if it still holds this token, so a newer pending token written by a
     * later unregister is kept. A null token removes nothing.
     */
    public static void clearPendingDeregistration(Context context, String token) {
        synchronized (LOCK) {
            SharedPreferences preferences = getPushPreferences(context);
            if (token != null && token.equals(
                    preferences.getString("pending_deregistration", ""))) {
                preferences.edit().remove("pending_deregistration").apply();
            }
        }
    }

    public static SharedPreferences getPushPreferences(Context context) {
        return context.getSharedPreferences("synk_mail_push", Context.MODE_PRIVATE);
    }

    /**
     * The action runs while LOCK is held, so a sign-out cannot slip in between the epoch check and
     * the action. The action also blocks every other locked PushManager call while it runs.
     */
    public static void runIfSessionCurrent(MailSyncJobService service, long epoch, Runnable action) {
        Context appContext = service.getApplicationContext();
        synchronized (LOCK) {
            if (getPushPreferences(appContext).getLong("session_epoch", 0L) == epoch &&
                !StringUtils.isEmpty(SessionTokenStore.getAccessToken(appContext))) {
                action.run();
            }
        }
    }
}
