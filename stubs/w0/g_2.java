package w0;

/** Stand-in for the sentinel a lazy value holds before it is made. */
public final class g_2 {
    public static final g_2 a = new g_2();
}
