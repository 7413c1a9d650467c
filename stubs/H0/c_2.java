package H0;

/** Stand-in for an int range. */
public final class c_2 extends a_2 {
    public c_2(int first, int last, int step) {
        super(first, last, step);
    }
}
