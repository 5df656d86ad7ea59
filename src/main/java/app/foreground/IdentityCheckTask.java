/*
 * Decides, from a physical snapshot and the shared timeout gate, whether an early cutoff still
 * needs a new timeout generation. It stores in cutoffFlag whether the gate is already closing or
 * blocked for early_cutoff, and compares the snapshot with the expected instance. A new generation
 * is opened only when the snapshot shows that instance pending destruction for early_cutoff and
 * the gate does not yet. If neither side shows the cutoff, a diagnostic line goes into reasonSink;
 * in every case except the open, invoke returns null.
 */
package app.foreground;

import java.util.Locale;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class IdentityCheckTask implements Function1 {
    public final BooleanRef cutoffFlag;
    public final PhysicalIdentity expectedInstance;
    public final ObjectRef reasonSink;

    public IdentityCheckTask(BooleanRef cutoffFlag, PhysicalIdentity expectedInstance, ObjectRef reasonSink) {
        this.cutoffFlag = cutoffFlag;
        this.expectedInstance = expectedInstance;
        this.reasonSink = reasonSink;
    }

    @Override
    public final Object invoke(Object o) {
        DownloadForegroundGuardSnapshot physical = (DownloadForegroundGuardSnapshot) o;
        Intrinsics.checkNotNullParameter(physical, "physical");
        String reason = physical.destroyReason;
        PhysicalIdentity identity = physical.identity;
        // If timeoutGate has not been set, reading it throws UninitializedPropertyAccessException;
        // the throw null after it is never reached.
        ForegroundSession gate = ForegroundTimeoutTracker.timeoutGate;
        if (gate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
            throw null;
        }
        GateSnapshot gateSnapshot = gate.snapshot();
        ForegroundState2 phase = gateSnapshot.phase;
        ForegroundState2 closing = ForegroundState2.CLOSING;
        int i = 0;
        boolean z;
        // The gate counts as already cut off only in CLOSING or BLOCKED with a pending event whose
        // reason is early_cutoff; any other phase, or no pending event, leaves the flag false.
        if (phase == closing || phase == ForegroundState2.BLOCKED) {
            TimeoutEvent pendingEvent = gateSnapshot.pendingEvent;
            if (Intrinsics.areEqual(pendingEvent != null ? pendingEvent.reason : null, "early_cutoff")) {
                z = true;
            } else {
                z = false;
            }
        } else {
            z = false;
        }
        this.cutoffFlag.element = z;
        PhysicalIdentity expected = this.expectedInstance;
        // 1 means the physical side shows the cutoff: same identity as expected, destroy pending,
        // and destroy reason early_cutoff; otherwise 0.
        int cutoff = Intrinsics.areEqual(identity, expected) && physical.destroyPending && Intrinsics.areEqual(reason, "early_cutoff") ? 1 : i;
        boolean cutoffSet = this.cutoffFlag.element;
        // Neither side shows the cutoff, so a description is left in reasonSink, e.g. "instance=7
        // phase=closing physicalInstance=null physicalState=..."; Locale.ROOT keeps the lowercased
        // enum names independent of the device language.
        if (!cutoffSet && cutoff == 0) {
            long instanceToken = expected.instanceToken;
            String phaseName = phase.name();
            Locale locale = Locale.ROOT;
            String phaseLower = phaseName.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(phaseLower, "toLowerCase(...)");
            Long identityInstance = identity != null ? Long.valueOf(identity.instanceToken) : null;
            String stateLower = physical.instanceState.name().toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(stateLower, "toLowerCase(...)");
            String message = new StringBuilder("instance=").append(instanceToken).append(" phase=").append(phaseLower)
                    .append(" physicalInstance=").append(identityInstance).append(" physicalState=").append(stateLower).append(" physicalReason=").append(reason).toString();
            this.reasonSink.element = message;
            return null;
        }
        if (cutoffSet) {
            return null;
        }
        ForegroundTimeoutTracker instance = ForegroundTimeoutTracker.instance;
        // Only the physical side shows the cutoff, so a generation is opened with reason
        // early_cutoff and no request tokens, and its result is returned.
        return ForegroundTimeoutTracker.openGeneration("early_cutoff", EmptyList.INSTANCE);
    }
}
