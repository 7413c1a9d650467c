package x;

/** Stand-in for the transport's synchronization guard type. */
public interface c_2 {
}
