package app.fetch;

import app.log.EventLog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Call listener that only traces lifecycle events and never changes the call or connection.
 */
public final class EventLogger extends O2.s_2 {
    public static final AtomicInteger nextId = new AtomicInteger();

    @Override
    public final void callStart(O2.e_2 call) {
        System.identityHashCode(call);
        String host = ((S2.j_2) call).b.a.h;
        EventLog.trace();
    }

    @Override
    public final void connectionAcquired(O2.e_2 call, O2.k connection) {
        System.identityHashCode(call);
        System.identityHashCode(connection);
        x2.g_2.b(((S2.l_2) connection).f);
        EventLog.trace();
    }

    @Override
    public final void connectionReleased(O2.e_2 call, O2.k connection) {
        System.identityHashCode(call);
        System.identityHashCode(connection);
        EventLog.trace();
    }

    @Override
    public final void callFailed(O2.e_2 call, IOException ioException) {
        System.identityHashCode(call);
        EventLog.trace();
    }

    @Override
    public final void callEnd(O2.e_2 call) {
        System.identityHashCode(call);
        EventLog.trace();
    }
}
