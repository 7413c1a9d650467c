package G0;

/** Stand-in for the language's null checks. */
public final class g_2 {
    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
