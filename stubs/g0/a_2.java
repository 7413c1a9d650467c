package g0;

/** Stand-in for a protobuf field property with a fixed tag. */
public final class a_2 implements e {
    public final int tag;

    public a_2(int tag) {
        this.tag = tag;
    }

    @Override
    public int a() {
        return tag;
    }
}
