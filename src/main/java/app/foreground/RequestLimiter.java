package app.foreground;

import java.util.concurrent.Semaphore;

/**
 * The request permits of one RequestRacer. Every attempt holds a class permit and a global one:
 * rescue and handover attempts ("bounded") draw on a reserve of rescueReserve permits, all other
 * attempts ("unbounded") on the rest, so racing can never use up the room a rescue needs. The
 * instance is the lock under which leases (O2.l_2 kind 0) are released and handed over.
 */
public final class RequestLimiter {
    public final Semaphore bounded;
    public final Semaphore unbounded;
    public final Semaphore global;
    /** The global semaphore, read by the racer to count requests in flight. */
    public final Semaphore permits;
    public final int globalMax;

    public RequestLimiter(int globalMax, int rescueReserve) {
        this.globalMax = globalMax;
        this.bounded = new Semaphore(rescueReserve, true);
        this.unbounded = new Semaphore(globalMax - rescueReserve, true);
        this.global = new Semaphore(globalMax, true);
        this.permits = global;
    }

    /** Global permits taken now. */
    public int permits() {
        return globalMax - global.availablePermits();
    }

    /**
     * Called before each race. Leases hold no idle state of their own: permits come back when the
     * attempt closes, so there is nothing to prune.
     */
    public void pruneIdle() {
    }
}
