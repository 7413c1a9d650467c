package g;

/** Stand-in for a failure that wraps its cause. */
public final class X_2 extends RuntimeException {
    public X_2(Throwable cause) {
        super(cause);
    }
}
