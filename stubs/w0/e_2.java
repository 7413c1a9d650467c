package w0;

import java.util.function.Supplier;

/** Stand-in for a lazy value: c holds the sentinel g_2.a until a() makes the value. */
public final class e_2 {
    public final Supplier initializer;
    public volatile Object c = g_2.a;

    public e_2(Supplier initializer) {
        this.initializer = initializer;
    }

    public synchronized Object a() {
        if (c == g_2.a) {
            c = initializer.get();
        }
        return c;
    }
}
