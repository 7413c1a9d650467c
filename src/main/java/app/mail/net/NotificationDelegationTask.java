package app.mail.net;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Applies the notification delegation decision: with it enabled, Play services may post this
 * app's notifications. The stored flag keeps it from running again.
 */
public final class NotificationDelegationTask implements Runnable {
    public static final String DELEGATE = "com.google.android.gms";
    public final Context context;
    public final boolean enabled;
    public final U.h completion;

    public NotificationDelegationTask(Context context, boolean enabled, U.h completion) {
        this.context = context;
        this.enabled = enabled;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.setNotificationDelegate(enabled ? DELEGATE : null);
            V.b_2.h(context).edit().putBoolean("proxy_notification_initialized", true).apply();
        } finally {
            completion.a(null);
        }
    }
}
