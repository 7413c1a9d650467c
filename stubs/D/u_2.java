package D;

import java.util.ArrayDeque;

/** Stand-in for a task's listener queue: entries wait until the task is complete, then run once. */
public final class u_2 {
    private final ArrayDeque<U.k_2> queue = new ArrayDeque<>();

    public void b(U.k_2 entry) {
        synchronized (queue) {
            queue.add(entry);
        }
    }

    public void a(U.o_2 task) {
        while (true) {
            U.k_2 entry;
            synchronized (queue) {
                entry = queue.poll();
            }
            if (entry == null) {
                return;
            }
            entry.a(task);
        }
    }
}
