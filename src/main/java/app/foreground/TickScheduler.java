/*
 * Schedules ticks for owner tokens, each posted as a DeferredPlayerTask to a Handler taken lazily
 * from handlerHolder. Each post goes at the time from delayProvider plus one second. scheduled,
 * running, pendingTicket and nextTicket are changed under lock, and handler calls run after the
 * lock is released. cancel(owner) drops that owner's scheduled, running and waiting entries and
 * may hand a fresh tick to the waiting owner. If a post fails, the scheduled entry is cleared and
 * onCancel gets the owner token.
 */
package app.foreground;

import android.os.Handler;

import com.sytedor.tbg.wjapp.player.DeferredPlayerTask;
import kotlin.Lazy;

public final class TickScheduler {
    public final SharedLock handlerHolder;
    public final MethodReference delayProvider;
    public final F2.Z_2 onRun;
    public final F2.Z_2 onCancel;
    public final Object lock;
    public PendingTick scheduled;
    public RunningTick running;
    /**
     * Holds an owner token waiting behind the running tick, not a ticket number.
     */
    public Long pendingTicket;
    /**
     * Last ticket issued; starting at 0, the first ticket is 1.
     */
    public long nextTicket;

    public TickScheduler(SharedLock sharedLock, MethodReference methodReference, F2.Z_2 onRun, F2.Z_2 onCancel) {
        this.handlerHolder = sharedLock;
        this.delayProvider = methodReference;
        this.onRun = onRun;
        this.onCancel = onCancel;
        this.lock = new Object();
    }

    public final void cancel(long ownerToken) {
        DeferredPlayerTask deferredPlayerTask;
        PendingTick pendingTickCreateTick;
        synchronized (this.lock) {
            PendingTick pendingTick = this.scheduled;
            deferredPlayerTask = null;
            // The scheduled tick is dropped only if it belongs to this owner; its runnable is
            // removed from the handler after the lock is released.
            if ((pendingTick != null ? pendingTick.ownerToken == ownerToken ? pendingTick : null : null) != null) {
                deferredPlayerTask = this.scheduled.runnable;
                this.scheduled = null;
            }
            RunningTick runningTick = this.running;
            RunningTick runningTick2 = runningTick != null ? runningTick.ownerToken == ownerToken ? runningTick : null : null;
            if (runningTick2 != null) {
                this.running = null;
                Long waiting = this.pendingTicket;
                this.pendingTicket = null;
                // For example, cancelling running owner 5 while owner 8 waits creates and posts a
                // new tick for 8; if the waiting owner is 5 itself, nothing is rescheduled.
                pendingTickCreateTick = (waiting == null || waiting.longValue() == ownerToken) ? null : createTick(waiting.longValue());
                if (pendingTickCreateTick != null) {
                    this.scheduled = pendingTickCreateTick;
                }
            } else {
                pendingTickCreateTick = null;
            }
            // A waiting entry for this owner is dropped even when the owner was not running.
            Long remaining = this.pendingTicket;
            if (remaining != null && remaining.longValue() == ownerToken) {
                this.pendingTicket = null;
            }
        }
        if (deferredPlayerTask != null) {
            ((Handler) ((Lazy) this.handlerHolder.lock).getValue()).removeCallbacks(deferredPlayerTask);
        }
        if (pendingTickCreateTick != null) {
            postTick(pendingTickCreateTick);
        }
    }

    /**
     * cancel calls this inside the lock; the method advances nextTicket without locking, so
     * callers must hold the lock.
     */
    public final PendingTick createTick(long ownerToken) {
        long current = this.nextTicket;
        // Ticket numbers wrap from Long.MAX_VALUE back to 1.
        long ticket = current == Long.MAX_VALUE ? 1L : current + 1;
        this.nextTicket = ticket;
        DeferredPlayerTask deferredPlayerTask = new DeferredPlayerTask(this, ticket, 2);
        return new PendingTick(ownerToken, ticket, deferredPlayerTask);
    }

    public final boolean postTick(PendingTick pendingTick) {
        boolean zPostAtTime;
        try {
            SharedLock sharedLock = this.handlerHolder;
            DeferredPlayerTask deferredPlayerTask = pendingTick.runnable;
            long jLongValue = ((Number) this.delayProvider.invoke()).longValue();
            // A negative value throws, which the catch below turns into a failed post.
            if (jLongValue < 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Adds one second, saturating at Long.MAX_VALUE.
            zPostAtTime = ((Handler) ((Lazy) sharedLock.lock).getValue()).postAtTime(deferredPlayerTask, Long.MAX_VALUE - jLongValue >= 1000 ? jLongValue + 1000 : Long.MAX_VALUE);
        } catch (Throwable th) {
            zPostAtTime = false;
        }
        // On failure, whether postAtTime returned false or anything threw, the scheduled entry is
        // cleared only if it still holds this ticket, and onCancel runs outside the lock.
        if (zPostAtTime) {
            return true;
        }
        synchronized (this.lock) {
            PendingTick pendingTick2 = this.scheduled;
            if (pendingTick2 != null && pendingTick2.ticket == pendingTick.ticket) {
                this.scheduled = null;
            }
        }
        this.onCancel.invoke(Long.valueOf(pendingTick.ownerToken));
        return false;
    }
}
