package g;

/** Stand-in for a resource owner: i is told of failures, k lazily holds its closeable resource. */
public final class L_2 {
    public R_2 i;
    public w0.e_2 k;
}
