package p;

/** Stand-in for a transport context: a is its backend's name. */
public final class j_2 {
    public final String a;

    public j_2(String backendName) {
        a = backendName;
    }
}
