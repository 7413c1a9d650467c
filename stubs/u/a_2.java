package u;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stand-in for the transport's default scheduler: its backend registry c, its guard e and its event
 * store d, the events kept per transport context.
 */
public final class a_2 {
    public static final Logger f = Logger.getLogger("TransportScheduler");
    public final q.f_2 c;
    public final x.c_2 e;
    public final Map<p.j_2, List<p.i_2>> d = new ConcurrentHashMap<>();

    public a_2(q.f_2 registry, x.c_2 guard) {
        c = registry;
        e = guard;
    }
}
