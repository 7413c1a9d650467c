/*
 * Runs one bridged request on the worker pool through ApiClient.requestWithRefresh and posts the
 * result back to the UI thread as a NativeResponseTask on every path. The session epoch is checked
 * here before the call and again at delivery, so a session change before or during the request
 * yields the error reply.
 */
package app.bridge;

import android.app.Activity;

public final class SessionRequestTask implements Runnable {
    public final NativeBridge bridge;
    public final long sessionStamp;
    public final String callbackId;

    public final String method;
    public final String path;
    public final String body;

    public SessionRequestTask(NativeBridge bridge, long sessionStamp, String callbackId,
                       String method, String path, String body) {
        this.bridge = bridge;
        this.sessionStamp = sessionStamp;
        this.callbackId = callbackId;
        this.method = method;
        this.path = path;
        this.body = body;
    }

    @Override
    public void run() {
        Activity activity = bridge.activity;
        NativeResult result;
        // Skip the request if the session was replaced before it started.
        if (PushManager.getSessionEpoch(bridge.appContext) != sessionStamp) {
            result = new NativeResult(0, "",
                "The session changed while the request was in progress.");
        } else {
            // Runs on the pool thread, so the request stays off the UI thread.
            result = ApiClient.requestWithRefresh(
                bridge.appContext, method, path, body
            );
        }
        // sessionStamp is passed on unchanged so NativeResponseTask can repeat the session check.
        activity.runOnUiThread(new NativeResponseTask(
            bridge, sessionStamp, result, callbackId
        ));
    }
}
