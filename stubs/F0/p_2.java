package F0;

/** Stand-in for a two-argument function. */
public interface p_2 {
    Object m(Object first, Object second);
}
