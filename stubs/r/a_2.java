package r;

/** Stand-in for a scoped provider: it asks the wrapped provider once and keeps the value. */
public final class a_2 implements v0.a_2 {
    private static final Object UNSET = new Object();
    private final v0.a_2 provider;
    private volatile Object value = UNSET;

    private a_2(v0.a_2 provider) {
        this.provider = provider;
    }

    public static v0.a_2 a(v0.a_2 provider) {
        return new a_2(provider);
    }

    @Override
    public synchronized Object get() {
        if (value == UNSET) {
            value = provider.get();
        }
        return value;
    }
}
