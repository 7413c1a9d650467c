package w0;

/** Stand-in for the language's pair. */
public final class c_2 {
    public final Object b;
    public final Object c;

    public c_2(Object first, Object second) {
        b = first;
        c = second;
    }
}
