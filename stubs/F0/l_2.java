package F0;

/** Stand-in for a one-argument function. */
public interface l_2 {
    Object h(Object value);
}
