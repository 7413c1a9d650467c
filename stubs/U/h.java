package U;

/** Stand-in for a task completion source: a(result) completes its task. */
public final class h {
    public final o_2 b = new o_2();

    public void a(Object result) {
        b.k(result);
    }
}
