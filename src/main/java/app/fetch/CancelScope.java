/*
 * Lets callers cancel a group of requests at once: each RequestRegistration sits in registrations
 * under its key, and cancel or cancelInterrupting records one scope-wide reason, then forwards to
 * every registration present at that moment. The stored reason is first-wins, so later calls still
 * fan out but keep the original text. throwIfCanceled, here or on a registration, fails once that
 * reason is set.
 */
package app.fetch;

import app.log.ErrorLog;


import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class CancelScope {
    /**
     * Shared by all scopes; incrementAndGet gives the first scope id 1, the next 2, and so on.
     */
    public static final AtomicLong nextScopeId = new AtomicLong();
    public final AtomicReference<String> cancelReason = new AtomicReference<>();
    /**
     * Keyed by RequestRegistration.key; RequestRegistration.unregister removes its own entry.
     */
    public final ConcurrentHashMap<Long, RequestRegistration> registrations = new ConcurrentHashMap<>();
    public final AtomicLong registrationCount = new AtomicLong();
    public final long scopeId = nextScopeId.incrementAndGet();

    /**
     * The catch rethrows the InterruptedIOException unchanged, so callers get the declared checked
     * exception.
     */
    public final void throwIfCanceled() throws InterruptedIOException {
        try {
            if (this.cancelReason.get() != null) {
                throw new InterruptedIOException("Request canceled (scope=" + this.scopeId + ")");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void cancelInterrupting(String reason) {
        AtomicReference<String> atomicReference;
        // Stores the reason only while none is set; if another thread won the race, the loop ends
        // with that thread's reason in place.
        do {
            atomicReference = this.cancelReason;
        } while (!atomicReference.compareAndSet(null, reason) && atomicReference.get() == null);
        // A null reason passes the compare-and-set, so this dereference throws
        // NullPointerException before any registration is touched.
        atomicReference.get().getClass();
        Collection<RequestRegistration> collectionValues = this.registrations.values();
        // The array copy fixes the targets, so registrations added or removed during the loop do
        // not change it.
        RequestRegistration[] requestRegistrationArr = (RequestRegistration[]) collectionValues.toArray(new RequestRegistration[0]);
        logRegistration(null, "registrations=" + requestRegistrationArr.length);
        for (RequestRegistration requestRegistration : requestRegistrationArr) {
            requestRegistration.interruptRunner("scope");
        }
    }

    public final void cancel(String reason) {
        AtomicReference<String> atomicReference;
        do {
            atomicReference = this.cancelReason;
        } while (!atomicReference.compareAndSet(null, reason) && atomicReference.get() == null);
        String current = atomicReference.get();
        current.getClass();
        Collection<RequestRegistration> collectionValues = this.registrations.values();
        RequestRegistration[] requestRegistrationArr = (RequestRegistration[]) collectionValues.toArray(new RequestRegistration[0]);
        logRegistration(null, "registrations=" + requestRegistrationArr.length);
        for (RequestRegistration requestRegistration : requestRegistrationArr) {
            // Forwards the stored reason, which differs from the argument when an earlier cancel
            // won.
            requestRegistration.cancelCall(current, "scope");
        }
    }

    public static void logRegistration(RequestRegistration requestRegistration, String message) {
        // The values below are evaluated but not passed on; only the bare log call remains.
        if (requestRegistration != null) {
            int retryCount = requestRegistration.canceler.retryCount;
        }
        if (requestRegistration != null) {
            long timeout = requestRegistration.canceler.timeout;
        }
        if (message.length() != 0) {
            " ".concat(message);
        }
        System.identityHashCode(Thread.currentThread());
        Thread.currentThread().getName();
        ErrorLog.log();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
