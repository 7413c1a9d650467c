package i0;

/** Stand-in for the transport's clock: it provides the current time in milliseconds. */
public final class e implements v0.a_2 {
    @Override
    public Object get() {
        return System.currentTimeMillis();
    }
}
