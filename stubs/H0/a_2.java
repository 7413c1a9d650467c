package H0;

/** Stand-in for an int progression: first b, last c, step d. */
public class a_2 {
    public final int b;
    public final int c;
    public final int d;

    public a_2(int first, int last, int step) {
        b = first;
        c = last;
        d = step;
    }
}
