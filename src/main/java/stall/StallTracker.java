package stall;

/**
 * What MpvPlayerBackend.buildSnapshot keeps between refreshes to find a stall: the last position,
 * when the current stall began, which stall was last reported, and the reported stalls' count, id
 * and reason. buildSnapshot works on it under its lock.
 */
public final class StallTracker {
    public Long lastPositionMs;
    public Long stallStartMs;
    public Long reportedStallStartMs;
    public long stallCount;
    public long lastStallId;
    public String lastStallReason;

    /**
     * Forgets the stall in progress (position and start); the last reported stall's id and reason
     * stay, so the reported sequence only grows.
     */
    public synchronized void reset() {
        this.lastPositionMs = null;
        this.stallStartMs = null;
        this.reportedStallStartMs = null;
    }
}
