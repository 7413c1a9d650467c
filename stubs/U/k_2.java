package U;

import java.util.concurrent.Executor;

/** Stand-in for a queued task listener: runs its listener on its executor for the matching outcome. */
public final class k_2 {
    public final Executor executor;
    public final Object listener;
    public final int kind;

    public k_2(Executor executor, d_2 listener) {
        this(executor, listener, 1);
    }

    public k_2(Executor executor, b_2 listener) {
        this(executor, listener, 2);
    }

    k_2(Executor executor, Object listener, int kind) {
        this.executor = executor;
        this.listener = listener;
        this.kind = kind;
    }

    public void a(o_2 task) {
        executor.execute(() -> {
            if (kind == 0 && task.h()) {
                ((e_2) listener).a(task.f());
            } else if (kind == 1 && !task.h() && !task.d) {
                ((d_2) listener).c(task.e());
            } else if (kind == 2 && task.d) {
                ((b_2) listener).b();
            } else if (kind == 3) {
                ((Runnable) listener).run();
            }
        });
    }
}
