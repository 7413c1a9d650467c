/*
 * Runnable that carries a context onto PushManager's executor and runs syncRegistration there.
 * Every kind value, 0 or any other, leads to that same blocking call.
 */
package app.bridge;

import android.content.Context;

public final class PushRegistrationTask implements Runnable {
    public final int kind;
    public final Context context;

    public PushRegistrationTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PushManager.syncRegistration(context);
                return;
            default:
                PushManager.syncRegistration(context);
                return;
        }
    }
}
