package app.mail.net;

import android.content.Context;
import android.content.Intent;

import app.util.ResponseCode;

/**
 * When the task result is 402, hands the intent to {@link RetryInterceptorFactory};
 * otherwise returns the task unchanged.
 */
public final class PaymentRequiredInterceptor implements U.a_2 {
    public final Context context;
    public final Intent intent;
    public final boolean dispatchFlag;

    public PaymentRequiredInterceptor(Context context, Intent intent, boolean dispatchFlag) {
        this.context = context;
        this.intent = intent;
        this.dispatchFlag = dispatchFlag;
    }

    @Override
    public final Object c(U.o_2 task) {
        // f() is read as an Integer status code. Any code other than 402 returns the task
        // unchanged.
        int httpCode = ((Integer) task.f()).intValue();
        Object result;
        if (httpCode == 402) {
            // On 402 the returned value comes from the dispatched chain, with a fresh RetryPolicy
            // and ResponseCode 14, and is returned in place of the task.
            result = RetryInterceptorFactory.dispatch(context, intent, dispatchFlag).c(new RetryPolicy(), new ResponseCode(14));
        } else {
            result = task;
        }
        return result;
    }
}
