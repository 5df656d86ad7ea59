/*
 * Ties one request to a CancelScope and to the thread running it, so cancellation can reach it by
 * cancelling its in-flight call through the StickyCallFactory or by interrupting the bound thread.
 * A reason may be set on the registration itself or inherited from the scope; currentReason and
 * throwIfCanceled check both. The bound thread must call unbind before unregister, which otherwise
 * throws; unregister then removes the entry from the scope's map.
 */
package app.fetch;

import app.log.ErrorLog;


import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicReference;

public final class RequestRegistration {
    /**
     * Guarded by lock; null while no thread is bound.
     */
    public Thread boundRunner;
    public final CancelScope scope;
    public final long key;
    public final StickyCallFactory canceler;
    public final AtomicReference<String> cancelReason = new AtomicReference<>();
    /**
     * Cleared only by unregister; once false, interruptRunner and cancelCall do nothing.
     */
    public volatile boolean registered = true;
    public final Object lock = new Object();

    public RequestRegistration(CancelScope cancelScope, long key, StickyCallFactory stickyCallFactory) {
        this.scope = cancelScope;
        this.key = key;
        this.canceler = stickyCallFactory;
    }

    public final String currentReason() {
        String str = this.cancelReason.get();
        // The registration's own reason takes precedence over the scope's.
        return str == null ? this.scope.cancelReason.get() : str;
    }

    public final void unbind() {
        Thread threadCurrentThread = Thread.currentThread();
        synchronized (this.lock) {
            // Unbinding with nothing bound does nothing; a thread other than the bound one gets
            // IllegalStateException.
            if (this.boundRunner == null) {
                return;
            }
            if (!(this.boundRunner == threadCurrentThread)) {
                throw new IllegalStateException("Only the bound runner can clear itself");
            }
            this.boundRunner = null;
        }
        String strCurrentReason = currentReason();
        CancelScope.logRegistration(this, "runnerObject=" + System.identityHashCode(threadCurrentThread));
    }

    public final void cancelInterrupting(String reason) {
        AtomicReference<String> atomicReference;
        do {
            atomicReference = this.cancelReason;
        } while (!atomicReference.compareAndSet(null, reason) && atomicReference.get() == null);
        String current = atomicReference.get();
        current.getClass();
        // Only interrupts the bound thread; the in-flight call is not cancelled here.
        interruptRunner("registration-interrupt-only");
    }

    public final void interruptRunner(String source) {
        Thread thread;
        RuntimeException e;
        synchronized (this.lock) {
            if (!this.registered) {
                return;
            }
            thread = this.boundRunner;
            if (thread == null) {
                return;
            }
            // Interrupting while holding lock keeps the runner from unbinding between being read
            // and being interrupted; a RuntimeException is kept and logged after the lock is
            // released.
            try {
                thread.interrupt();
                e = null;
            } catch (RuntimeException caught) {
                e = caught;
            }
        }
        if (e == null) {
            CancelScope.logRegistration(this, "source=" + source + " runnerObject=" + System.identityHashCode(thread));
            return;
        }
        StringBuilder sb = new StringBuilder("source=");
        sb.append(source);
        sb.append(" runnerObject=");
        sb.append(System.identityHashCode(thread));
        sb.append(" error=");
        sb.append(ErrorLog.describe(e));
        CancelScope.logRegistration(this, sb.toString());
    }

    public final void cancel(String reason) {
        AtomicReference<String> atomicReference;
        do {
            atomicReference = this.cancelReason;
        } while (!atomicReference.compareAndSet(null, reason) && atomicReference.get() == null);
        String current = atomicReference.get();
        current.getClass();
        // Cancels the call without interrupting the thread.
        cancelCall(current, "registration-call-only");
    }

    public final void cancelCall(String reason, String source) {
        if (this.registered) {
            CancelScope.logRegistration(this, "source=" + source);
            try {
                StickyCallFactory stickyCallFactory = this.canceler;
                AtomicReference<String> atomicReference = stickyCallFactory.stickyCancel;
                do {
                    // Same first-wins rule on the factory's stickyCancel, so a reason stored there
                    // earlier is kept.
                    if (atomicReference.compareAndSet(null, reason)) {
                        break;
                    }
                } while (atomicReference.get() == null);
                String current = atomicReference.get();
                current.getClass();
                CallState currentState = (CallState) stickyCallFactory.currentCall.get();
                StickyCallFactory.logState(currentState, "");
                // With no call in flight, only the sticky reason is recorded.
                if (currentState != null) {
                    StickyCallFactory.cancelCall(currentState, "direct");
                }
            } catch (RuntimeException e) {
                // Failures are logged rather than thrown, so a scope-wide cancel goes on to the
                // next registration.
                CancelScope.logRegistration(this, "source=" + source + " error=" + ErrorLog.describe(e));
            }
        }
    }

    public final void throwIfCanceled() throws InterruptedIOException {
        try {
            String strCurrentReason = currentReason();
            if (strCurrentReason != null) {
                CancelScope cancelScope = this.scope;
                throw new InterruptedIOException("Request canceled (scope=" + cancelScope.scopeId + ")");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void unregister() {
        CancelScope cancelScope = this.scope;
        synchronized (this.lock) {
            // Later calls return here, so repeating unregister is harmless.
            if (!this.registered) {
                return;
            }
            if (this.boundRunner == null) {
                this.registered = false;
            } else {
                throw new IllegalStateException("Cannot unregister while the runner is still bound");
            }
        }
        // The two-argument remove deletes the entry only while the key still maps to this
        // instance.
        cancelScope.registrations.remove(Long.valueOf(this.key), this);
        CancelScope.logRegistration(this, "registration=" + this.key + " active=" + cancelScope.registrations.size());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
