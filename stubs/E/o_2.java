package E;

import android.os.Looper;

/** Stand-in for the library's preconditions. */
public final class o_2 {
    /** The caller must not be on the main thread. */
    public static void d() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
    }

    public static Object f(Object value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }
}
