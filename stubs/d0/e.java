package d0;

import java.io.IOException;

/** Stand-in for an encoder context: c writes a value under a field descriptor. */
public interface e {
    void c(c_2 descriptor, Object value) throws IOException;
}
