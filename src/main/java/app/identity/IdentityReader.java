package app.identity;

import app.foreground.PhysicalIdentity;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * The per-step report hook of a physical stop (the third hook of the stop adapter): it receives the
 * step name and whether the identity was still current after the step. Kind 1 only checks its
 * arguments; the report is not emitted anywhere.
 */
public final class IdentityReader implements Function2 {
    public final int kind;
    public final PhysicalIdentity identity;

    public IdentityReader(int kind, PhysicalIdentity identity) {
        this.kind = kind;
        this.identity = identity;
    }

    @Override
    public Object invoke(Object step, Object current) {
        Intrinsics.checkNotNullParameter(step, "callName");
        Intrinsics.checkNotNullParameter(identity, "identity");
        return Unit.INSTANCE;
    }
}
