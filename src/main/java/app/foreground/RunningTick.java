/*
 * Value object holding the owner token and ticket of TickScheduler's running tick. Equality
 * compares both longs; hashCode is the ticket's hash plus 31 times the owner token's hash, and
 * toString prints both fields.
 */
package app.foreground;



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
        return Long.hashCode(this.ticket) + (Long.hashCode(this.ownerToken) * 31);
    }

    public final String toString() {
        StringBuilder sbN = new StringBuilder("RunningTick(ownerToken=").append(this.ownerToken).append(", ticket=");
        return sbN.append(this.ticket).append(")").toString();
    }
}
