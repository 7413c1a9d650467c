package U;

/**
 * Stand-in for the Play services task: completed once with a result or an exception, after which
 * its queued listeners run.
 */
public final class o_2 {
    public final D.u_2 b = new D.u_2();
    public volatile boolean d;
    private boolean complete;
    private Object result;
    private Exception exception;

    public synchronized boolean g() {
        return complete;
    }

    public synchronized boolean h() {
        return complete && !d && exception == null;
    }

    public synchronized Exception e() {
        return exception;
    }

    public synchronized Object f() {
        return result;
    }

    public void k(Object value) {
        synchronized (this) {
            result = value;
            complete = true;
        }
        n();
    }

    public void i(Exception failure) {
        synchronized (this) {
            exception = failure;
            complete = true;
        }
        n();
    }

    /** Adds a success listener that runs on the executor. */
    public o_2 b(java.util.concurrent.Executor executor, e_2 listener) {
        b.b(new k_2(executor, listener, 0));
        n();
        return this;
    }

    /** Continues this task: the continuation's answer completes the returned task. */
    public o_2 c(java.util.concurrent.Executor executor, a_2 continuation) {
        o_2 next = new o_2();
        b.b(new k_2(executor, (Runnable) () -> {
            try {
                next.k(continuation.c(this));
            } catch (Exception failure) {
                next.i(failure);
            }
        }, 3));
        n();
        return next;
    }

    /** Runs the queued listeners once the task is complete. */
    public void n() {
        if (g()) {
            b.a(this);
        }
    }
}
