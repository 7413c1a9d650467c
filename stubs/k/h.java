package k;

/** Stand-in for a scoped block: it hands the scope and continuation on to the wrapped block. */
public final class h implements F0.p_2 {
    public final F0.p_2 block;
    public final A0.g_2 continuation;

    public h(F0.p_2 block, A0.g_2 continuation) {
        this.block = block;
        this.continuation = continuation;
    }

    @Override
    public Object m(Object scope, Object next) {
        return block.m(scope, next);
    }
}
