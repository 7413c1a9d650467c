package G0;

/** Stand-in for the language's function base: it knows its arity. */
public abstract class h {
    public final int arity;

    public h(int arity) {
        this.arity = arity;
    }
}
