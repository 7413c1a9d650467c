/*
 * Builds a mutable one-entry HashMap, or a read-only view over a fresh copy that later source
 * changes don't reach.
 */
package app.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PropertyMaps {
    public static HashMap singleton(Object key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    public static Map frozenCopy(Map map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }
}
