package app.mail.net;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** A critical section for the transport's guard; kind 1 stores an event for its context. */
public final class GuardedTask implements Callable<Object> {
    public final u.a_2 scheduler;
    public final p.j_2 context;
    public final p.i_2 event;
    public final int kind;

    public GuardedTask(u.a_2 scheduler, p.j_2 context, p.i_2 event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public Object call() {
        scheduler.d.computeIfAbsent(context, key -> new ArrayList<>()).add(event);
        return null;
    }
}
