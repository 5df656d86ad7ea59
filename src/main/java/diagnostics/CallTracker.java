package diagnostics;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.EventListener;

/**
 * The OkHttp event listener that PigeonHandler's listener factory (kind 13, set on the fetch
 * layer's client by FetchConfig) gives every call. It counts the calls it was created for and
 * observes nothing else.
 */
public final class CallTracker extends EventListener {
    /** How many listeners, one per call, the factory has handed out. */
    public static final AtomicInteger createdCount = new AtomicInteger();

    public CallTracker() {}
}
