package r0;

/** Stand-in for the messaging event wrapper: a is the client event it passes on. */
public final class e {
    public final Object a;

    public e(Object event) {
        a = event;
    }
}
