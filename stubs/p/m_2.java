package p;

import java.util.concurrent.Executors;

/** Stand-in for the transport's executor module: a provides a new single-thread executor. */
public final class m_2 {
    public static final v0.a_2 a = Executors::newSingleThreadExecutor;
}
