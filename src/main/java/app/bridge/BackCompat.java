/*
 * Wraps two Android 13 calls: registering a back callback at default priority, and reading the
 * nested Intent extra by its type.
 */
package app.bridge;

import android.content.Intent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Calls that exist only from Android 13 on. */
public final class BackCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static Intent getIntentExtra(Intent intent) {
        // Returns null when the intent has no EXTRA_INTENT of type Intent.
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
