package g;

/** Stand-in for a closeable resource. */
public interface U_2 extends AutoCloseable {
    @Override
    void close();
}
