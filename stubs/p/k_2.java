package p;

/** Stand-in for the transport runtime component: the graph's bindings. */
public final class k_2 {
    public v0.a_2 b;
    public s0.c_2 c;
    public v0.a_2 d;
    public q.e e;
    public v0.a_2 f;
    public v0.a_2 g;
}
