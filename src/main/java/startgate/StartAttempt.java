package startgate;

import app.foreground.GuardedInvocation;
import app.foreground.PhysicalIdentity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * The startForeground call of onStartCommand for one instance: it runs through the start gate and,
 * inside it, between the ledger's start obligation and its result (GuardedInvocation), so the
 * supervisor neither stops the instance during the call nor waits for it forever. A failure of the
 * call is rethrown after it was recorded.
 */
public final class StartAttempt {
    public final PhysicalIdentity identity;
    public final StartEntry entry;

    public StartAttempt(PhysicalIdentity identity, StartEntry entry) {
        this.identity = identity;
        this.entry = entry;
    }

    public void runStart(Function0<?> start) {
        entry.runEntered(new GuardedInvocation(new Ref.BooleanRef(), new Ref.ObjectRef(), start,
                new Ref.ObjectRef(), new Ref.BooleanRef(), identity));
    }
}
