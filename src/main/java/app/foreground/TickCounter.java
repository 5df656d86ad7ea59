package app.foreground;

import app.tick.TickSnapshot;

/**
 * lastTick starts at Long.MIN_VALUE with the no-arg constructor and at 0 with the int one.
 */
public final class TickCounter {
    public long lastTick;

    public TickCounter() {
        this.lastTick = Long.MIN_VALUE;
    }

    public TickSnapshot snapshot() {
        return new TickSnapshot(this);
    }

    // Leaves lastTick at 0.
    public TickCounter(int unused) {}
}
