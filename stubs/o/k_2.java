package o;

import java.util.Arrays;

/** Stand-in for the uploader's factory: its bindings b to h; its product is their values. */
public final class k_2 implements v0.a_2 {
    public v0.a_2 b;
    public v0.a_2 c;
    public v0.a_2 d;
    public v0.a_2 e;
    public v0.a_2 f;
    public v0.a_2 g;
    public v0.a_2 h;

    @Override
    public Object get() {
        return Arrays.asList(b.get(), c.get(), d.get(), e.get(), f.get(), g.get(), h.get());
    }
}
