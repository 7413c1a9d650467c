package y0;

/** Stand-in for a coroutine context: i folds its elements into an initial value. */
public interface i_2 {
    Object i(Object initial, F0.p_2 operation);
}
