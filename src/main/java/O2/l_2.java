package O2;

import android.net.Uri;
import app.fetch.ResultCallback;
import app.tracking.ResultSink;

/**
 * The app's merged class under this name (an R8 class merge; no OkHttp class). Kinds as the
 * callers use them:
 * - 0 (ResourceFetcher.lease): the permits one attempt holds from its RequestLimiter. a = the class
 *   permit is a bounded (rescue) one, b = released, c = the bounded lease this unbounded one took
 *   over in a handover (FetchContinuation.handOverBudget), d = the RequestLimiter, also the lock.
 * - 1 (RequestRacer.factory): where the node-probe samples of requests go (d, a ResultCallback);
 *   e() gives each foreground HLS open (purpose 1) its claim on it, none for prefetches and
 *   rescues.
 */
public final class l_2 {
    public final int kind;
    public boolean a;
    public boolean b;
    public Object c;
    public Object d;

    public l_2(int kind) {
        this.kind = kind;
    }

    public l_2(int kind, ResultCallback sink) {
        this.kind = kind;
        this.d = sink;
    }

    public ResultSink e(int purpose, Uri uri) {
        return kind == 1 && purpose == 1 ? new ResultSink((ResultCallback) d) : null;
    }
}
