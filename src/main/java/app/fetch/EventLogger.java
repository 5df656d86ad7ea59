/*
 * Acts as an OkHttp event listener that records a trace entry at call start, connection acquire
 * and release, call failure and call end. The hooks cast to OkHttp's internal RealCall and
 * RealConnection to read the request host and the connection protocol.
 */
package app.fetch;

import app.log.EventLog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.internal.connection.RealCall;
import okhttp3.internal.connection.RealConnection;

public final class EventLogger extends EventListener {
    public static final AtomicInteger nextId = new AtomicInteger();

    @Override
    public final void callStart(Call call) {
        System.identityHashCode(call);
        // The cast requires a RealCall, which OkHttpClient and StickyCallFactory create.
        String host = ((RealCall) call).getOriginalRequest().url().host();
        EventLog.trace();
    }

    @Override
    public final void connectionAcquired(Call call, Connection connection) {
        System.identityHashCode(call);
        System.identityHashCode(connection);
        ((RealConnection) connection).protocol();
        EventLog.trace();
    }

    @Override
    public final void connectionReleased(Call call, Connection connection) {
        System.identityHashCode(call);
        System.identityHashCode(connection);
        EventLog.trace();
    }

    @Override
    public final void callFailed(Call call, IOException ioException) {
        System.identityHashCode(call);
        EventLog.trace();
    }

    @Override
    public final void callEnd(Call call) {
        System.identityHashCode(call);
        EventLog.trace();
    }
}
