package p;

import java.util.Map;

/** Stand-in for a transport event: its payload a and its metadata b. */
public final class i_2 {
    public final Object a;
    public final Map<String, String> b;

    public i_2(Object payload, Map<String, String> metadata) {
        a = payload;
        b = metadata;
    }
}
