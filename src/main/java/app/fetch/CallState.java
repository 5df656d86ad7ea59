/*
 * Pairs an OkHttp Call with a flag that lets only the first cancel request act on it.
 */
package app.fetch;

import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Call;

public final class CallState {
    public final Call call;
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public CallState(Call c) {
        this.call = c;
    }
}
