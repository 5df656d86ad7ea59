/*
 * Answers, as a boxed Boolean, whether the stop coordinator's ledger shows the given identity as
 * alive, reading the snapshot while holding the coordinator's lock.
 */
package app.foreground;

import kotlin.jvm.functions.Function0;

public final class IdentityCheckCallable implements Function0 {
    public final PhysicalIdentity identity;
    public final int mode;

    public IdentityCheckCallable(PhysicalIdentity identity, int i) {
        this.mode = i;
        this.identity = identity;
    }

    @Override
    public final Object invoke() {
        boolean alive;
        switch (this.mode) {
            case 0:
                PhysicalIdentity physicalIdentity = this.identity;
                synchronized (ForegroundStopCoordinator.lock) {
                    DownloadForegroundGuardSnapshot snapshot = ForegroundStopCoordinator.ledger.snapshot();
                    // Mode 0 also requires that no start obligation is pending, so an identity
                    // still awaiting its start counts as not alive here.
                    alive = snapshot.isAliveFor(physicalIdentity) && snapshot.startObligationState != ForegroundPhase.START_OBLIGATION_PENDING;
                }
                return Boolean.valueOf(alive);
            // Any mode other than 0 checks liveness alone.
            default:
                PhysicalIdentity physicalIdentity2 = this.identity;
                synchronized (ForegroundStopCoordinator.lock) {
                    alive = ForegroundStopCoordinator.ledger.snapshot().isAliveFor(physicalIdentity2);
                }
                return Boolean.valueOf(alive);
        }
    }
}
