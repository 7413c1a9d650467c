package w0;

/** Stand-in for the unit value. */
public final class h {
    public static final h a = new h();
}
