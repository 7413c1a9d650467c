package app.mail.net;

import java.util.Arrays;

/** The work initializer's factory: its bindings b to e; its product is their values. */
public final class WorkInitializerFactory implements v0.a_2 {
    public v0.a_2 b;
    public v0.a_2 c;
    public v0.a_2 d;
    public v0.a_2 e;

    @Override
    public Object get() {
        return Arrays.asList(b.get(), c.get(), d.get(), e.get());
    }
}
