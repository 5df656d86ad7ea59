package app.foreground;

import androidx.datastore.preferences.protobuf.g_2;

import app.util.HashUtils;

/**
 * Identifies the tick that is currently running, by owner and ticket only, with no runnable.
 */
public final class RunningTick {
    public final long ownerToken;
    public final long ticket;

    public RunningTick(long ownerToken, long ticket) {
        this.ownerToken = ownerToken;
        this.ticket = ticket;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RunningTick)) {
            return false;
        }
        RunningTick runningTick = (RunningTick) obj;
        return this.ownerToken == runningTick.ownerToken && this.ticket == runningTick.ticket;
    }

    public final int hashCode() {
        // Both fields feed the hash, so equal ticks hash alike; overflow in the multiply just
        // wraps.
        return Long.hashCode(this.ticket) + (Long.hashCode(this.ownerToken) * 31);
    }

    public final String toString() {
        StringBuilder sbN = g_2.n("RunningTick(ownerToken=", this.ownerToken, ", ticket=");
        return HashUtils.finishWithLong(sbN, ")", this.ticket);
    }
}
