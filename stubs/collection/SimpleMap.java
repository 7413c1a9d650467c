package collection;

import java.util.HashMap;

/** Stand-in for the collection library's simple map: java.util's map does the work. */
public class SimpleMap extends HashMap<String, Object> {
    public SimpleMap(int capacity) {
        super(capacity);
    }
}
