package F2;

import app.foreground.ForegroundStopCoordinator;
import com.sytedor.tbg.wjapp.player.NativeNodeProbeBatch;
import com.sytedor.tbg.wjapp.player.PlayerBackendType;
import com.sytedor.tbg.wjapp.player.PlayerCore;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound one-argument method reference (Kotlin's FunctionReferenceImpl), one subclass for many
 * targets: id picks the method called on the receiver with the argument.
 *
 * Id 1: ForegroundStopCoordinator.runScheduledSupervisorRecovery(long) (the recovery tick, true
 * when no further tick is needed); id 2: ForegroundStopCoordinator.onRecoveryScheduleRejected(long).
 * Id 3: PlayerCore.createBackend(PlayerBackendType) (the core's backend factory); id 4:
 * PlayerCore.onNodeProbeBatch(NativeNodeProbeBatch) (the ExoPlayer backend's probe forwarder).
 */
public final class Z_2 extends FunctionReferenceImpl implements Function1 {
    public final int id;

    public Z_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused,
            int id) {
        super(arity, receiver, owner, name, signature, flags);
        this.id = id;
    }

    @Override
    public Object invoke(Object argument) {
        switch (id) {
            case 1:
                return ForegroundStopCoordinator.runScheduledSupervisorRecovery(((Number) argument).longValue());
            case 2:
                ForegroundStopCoordinator.onRecoveryScheduleRejected(((Number) argument).longValue());
                return kotlin.Unit.INSTANCE;
            case 3:
                return ((PlayerCore) this.receiver).createBackend((PlayerBackendType) argument);
            case 4:
                ((PlayerCore) this.receiver).onNodeProbeBatch((NativeNodeProbeBatch) argument);
                return kotlin.Unit.INSTANCE;
            default:
                throw new IllegalStateException("no method reference with id " + id);
        }
    }
}
