package collection;

/** Stand-in for the collection library's growable map: java.util's map does the work. */
public final class GrowableMap extends SimpleMap {
    public GrowableMap(int capacity) {
        super(capacity);
    }
}
