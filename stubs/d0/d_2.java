package d0;

import java.io.IOException;

/** Stand-in for an object encoder. */
public interface d_2 {
    void a(Object value, Object context) throws IOException;
}
