/*
 * Delivers a NativeResult to the page on the UI thread by calling window.talveLorNativeResponse
 * with the callbackId, code, message and detail. The session epoch captured when the request was
 * made is compared again here, so the reply becomes an error if the session changed since.
 */
package app.bridge;

import com.talvelor.app.MainActivity;

import org.json.JSONObject;

public final class NativeResponseTask implements Runnable {
    public final NativeBridge bridge;
    public final long sessionStamp;
    public final NativeResult result;
    public final String callbackId;

    public NativeResponseTask(NativeBridge bridge, long sessionStamp, NativeResult result, String callbackId) {
        this.bridge = bridge;
        this.sessionStamp = sessionStamp;
        this.result = result;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.host;
        // With no WebView the result is dropped.
        if (activity.webView == null) {
            return;
        }
        // A result from a session that was replaced meanwhile is not delivered.
        NativeResult delivered = PushManager.getSessionEpoch(bridge.appContext) == sessionStamp
            ? result
            : new NativeResult(
                0,
                "",
                "The session changed while the request was in progress."
            );
        // JSONObject.quote writes each string as a quoted, escaped JSON string literal, while code
        // is inserted as a bare int.
        String script = "window.talveLorNativeResponse && window.talveLorNativeResponse("
            + JSONObject.quote(callbackId)
            + "," + delivered.code
            + "," + JSONObject.quote(delivered.message)
            + "," + JSONObject.quote(delivered.detail)
            + ")";
        // No callback is passed, so the script's return value is ignored.
        activity.webView.evaluateJavascript(script, null);
    }
}
