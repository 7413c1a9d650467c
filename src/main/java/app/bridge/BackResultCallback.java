package app.bridge;

import android.webkit.ValueCallback;

import com.talvelor.app.MainActivity;

public final class BackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String handled) {
        // The page returns "true" when it consumed the back press itself.
        if (!"true".equals(handled)) {
            // Anything but the exact string "true", including null or "false", closes the
            // activity.
            activity.finish();
        }
    }
}
