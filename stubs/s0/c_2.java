package s0;

/** Stand-in for a value holder: a provider of its value, and a scope that runs blocks with it. */
public final class c_2 implements v0.a_2 {
    public final int kind;
    public final Object b;

    public c_2(int kind, Object value) {
        this.kind = kind;
        this.b = value;
    }

    @Override
    public Object get() {
        return b;
    }

    public Object a(F0.p_2 block, A0.g_2 continuation) {
        return block.m(b, continuation);
    }
}
