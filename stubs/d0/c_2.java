package d0;

import java.util.Map;

/** Stand-in for a field descriptor: a name and its properties keyed by property type. */
public final class c_2 {
    public final String a;
    public final Map b;

    public c_2(String name, Map properties) {
        a = name;
        b = properties;
    }
}
