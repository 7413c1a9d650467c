package A;

import java.util.Arrays;

/** Stand-in for a two-input factory: its product is its kind and both inputs' values. */
public final class r_2 implements v0.a_2 {
    public final int kind;
    public final v0.a_2 a;
    public final v0.a_2 b;

    public r_2(int kind, v0.a_2 a, v0.a_2 b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public Object get() {
        return Arrays.asList(kind, a.get(), b.get());
    }
}
