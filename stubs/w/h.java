package w;

import java.util.concurrent.Callable;

/** Stand-in for the synchronization guard: f runs a critical section under its lock. */
public final class h implements x.c_2 {
    public synchronized Object f(Callable section) {
        try {
            return section.call();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }
}
