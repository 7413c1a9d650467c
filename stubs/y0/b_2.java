package y0;

/** Stand-in for a combined coroutine context; e_2 folds one context into another. */
public final class b_2 implements i_2 {
    public static final F0.p_2 e_2 = (accumulated, element) ->
            accumulated == j_2.b ? element : new b_2((i_2) accumulated, (i_2) element);

    public final i_2 left;
    public final i_2 element;

    public b_2(i_2 left, i_2 element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public Object i(Object initial, F0.p_2 operation) {
        return element.i(left.i(initial, operation), operation);
    }
}
