package app.mail.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.notification.NotifyUtils;

public final class RetryInterceptorFactory {
    /**
     * Hands the intent to this app's own service for it; the task holds the started component,
     * or null when none took it.
     */
    public static U.o_2 dispatch(Context context, Intent intent, boolean highPriority) {
        Intent explicit = new Intent(intent).setPackage(context.getPackageName());
        ComponentName started = context.startService(explicit);
        return NotifyUtils.forResult(started);
    }
}
