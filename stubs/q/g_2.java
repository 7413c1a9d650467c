package q;

/** Stand-in for a transport backend: a(event) decorates an event before it is stored. */
public interface g_2 {
    p.i_2 a(p.i_2 event);
}
