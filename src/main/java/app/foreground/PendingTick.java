/*
 * Value object for one tick scheduled by TickScheduler: the owner token it serves, its ticket
 * number, and the DeferredPlayerTask posted to the handler. Equality needs all three to match, so
 * equal owner and ticket with a different runnable compare unequal. hashCode folds ownerToken,
 * ticket and the runnable's hash with multiplier 31.
 */
package app.foreground;



import com.sytedor.tbg.wjapp.player.DeferredPlayerTask;

public final class PendingTick {
    public final long ownerToken;
    public final DeferredPlayerTask runnable;
    public final long ticket;

    public PendingTick(long ownerToken, long ticket, DeferredPlayerTask deferredPlayerTask) {
        this.ownerToken = ownerToken;
        this.ticket = ticket;
        this.runnable = deferredPlayerTask;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingTick)) {
            return false;
        }
        PendingTick pendingTick = (PendingTick) obj;
        return this.ownerToken == pendingTick.ownerToken && this.ticket == pendingTick.ticket && this.runnable.equals(pendingTick.runnable);
    }

    public final int hashCode() {
        return this.runnable.hashCode() + (Long.hashCode(this.ownerToken) * 31 + Long.hashCode(this.ticket)) * 31;
    }

    public final String toString() {
        StringBuilder sbN = new StringBuilder("PendingTick(ownerToken=").append(this.ownerToken).append(", ticket=");
        sbN.append(this.ticket);
        sbN.append(", runnable=");
        sbN.append(this.runnable);
        sbN.append(")");
        return sbN.toString();
    }
}
