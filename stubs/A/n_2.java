package A;

import java.util.concurrent.Callable;

/** Stand-in for the call runnable: runs the callable and completes the task with its outcome. */
public final class n_2 implements Runnable {
    public final int kind;
    public final U.o_2 task;
    public final Callable callable;

    public n_2(int kind, U.o_2 task, Callable callable) {
        this.kind = kind;
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            task.k(callable.call());
        } catch (Exception failure) {
            task.i(failure);
        } catch (Throwable error) {
            task.i(new RuntimeException(error));
        }
    }
}
