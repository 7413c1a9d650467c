package y0;

/** Stand-in for the empty coroutine context: it has no elements to fold. */
public final class j_2 implements i_2 {
    public static final j_2 b = new j_2();

    @Override
    public Object i(Object initial, F0.p_2 operation) {
        return initial;
    }
}
