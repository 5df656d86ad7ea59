package app.tracking;

import app.fetch.ProbeEvent;
import app.fetch.ResultCallback;
import java.util.List;

/**
 * The node-probe claim of one request (O2.l_2.e): its race's samples arrive here as one batch
 * (RequestRacer, DispatchTask3), and a batch goes on to the callback only when at least one node
 * delivered a complete measurement; batches of failures, cancellations and partial reads alone
 * are dropped.
 */
public final class ResultSink {
    public final ResultCallback callback;

    public ResultSink(ResultCallback callback) {
        this.callback = callback;
    }

    public void deliver(List samples) {
        for (Object sample : samples) {
            if (((ProbeEvent) sample).committed) {
                callback.onResults(samples);
                return;
            }
        }
    }
}
