/*
 * Answers the system back gesture by asking the page whether it handles the press.
 * BackResultCallback finishes the activity unless the page returns true, and with no WebView the
 * activity finishes at once.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

import com.talvelor.app.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        if (activity.webView == null) {
            activity.finish();
            return;
        }
        activity.webView.evaluateJavascript(
            "window.talveLorHandleBack ? window.talveLorHandleBack() : false",
            new BackResultCallback(activity)
        );
    }
}
