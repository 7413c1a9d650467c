package tasks;

import com.talvelor.app.MainActivity;

/** Runs a script in the activity's WebView; kind 6 is the inset push. */
public final class ScriptRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String script;

    public ScriptRunnable(int kind, MainActivity activity, String script) {
        this.kind = kind;
        this.activity = activity;
        this.script = script;
    }

    @Override
    public void run() {
        // The WebView is gone once the activity is destroyed.
        if (activity.webView != null) {
            activity.webView.evaluateJavascript(script, null);
        }
    }
}
