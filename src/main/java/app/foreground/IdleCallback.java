/*
 * Runs an action once on main-queue idle, only if its PendingDestroy is still EngineManager's
 * current one, clearing that owner's idleHandler first.
 */
package app.foreground;

import android.os.MessageQueue;

import app.sequence.SequenceSeedAction;

public final class IdleCallback implements MessageQueue.IdleHandler {
    public final PendingDestroy owner;
    public final SequenceSeedAction action;

    public IdleCallback(PendingDestroy owner, String name, SequenceSeedAction action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final boolean queueIdle() {
        if (EngineManager.pendingDestroy == this.owner) {
            this.owner.idleHandler = null;
            this.action.invoke();
        }
        // Returning false unregisters the handler after this call, whether or not the action ran.
        return false;
    }
}
