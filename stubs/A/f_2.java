package A;

import java.util.Arrays;

/** Stand-in for a three-input factory: its product is its kind and the inputs' values. */
public final class f_2 implements v0.a_2 {
    public final v0.a_2 a;
    public final v0.a_2 b;
    public final v0.a_2 c;
    public final int kind;

    public f_2(v0.a_2 a, v0.a_2 b, v0.a_2 c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return Arrays.asList(kind, a.get(), b.get(), c.get());
    }
}
