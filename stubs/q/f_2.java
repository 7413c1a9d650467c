package q;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the transport's backend registry: backends by name. */
public final class f_2 {
    private final Map<String, g_2> backends = new ConcurrentHashMap<>();

    public g_2 a(String name) {
        return backends.get(name);
    }

    public void b(String name, g_2 backend) {
        backends.put(name, backend);
    }
}
