/*
 * A stateless singleton encoder: a() casts the context and the event, then writes the event's a
 * field through c() using the one static descriptor.
 */
package app.mail.net;

import app.support.PropertyMaps;

import java.io.IOException;

/**
 * Encodes the wrapped event as the single field "messagingClientEvent" (tag 1).
 */
public final class MessagingEventEncoder implements d0.d_2 {
    public static final MessagingEventEncoder INSTANCE =
            new MessagingEventEncoder();
    public static final d0.c_2 DESCRIPTOR;

    static {
        // The descriptor's property map is a frozen copy holding a single g0.e entry built with
        // tag 1.
        DESCRIPTOR = new d0.c_2("messagingClientEvent",
                PropertyMaps.frozenCopy(PropertyMaps.singleton(g0.e.class, new g0.a_2(1))));
    }

    @Override
    public final void a(Object event, Object encoderContext) throws IOException {
        ((d0.e) encoderContext).c(DESCRIPTOR, ((r0.e) event).a);
    }
}
