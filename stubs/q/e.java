package q;

import java.util.Arrays;

/** Stand-in for a factory over the application context: its product is its kind and the context. */
public final class e implements v0.a_2 {
    public final int kind;
    public final s0.c_2 holder;

    public e(int kind, s0.c_2 holder) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public Object get() {
        return Arrays.asList(kind, holder.get());
    }
}
