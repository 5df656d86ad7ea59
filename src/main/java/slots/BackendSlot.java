package slots;

import com.sytedor.tbg.wjapp.player.PlayerBackendType;
import com.sytedor.tbg.wjapp.player.PreparedBackend;
import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function1;

/**
 * PlayerCore's slot for its one backend: current is the PreparedBackend in use (null once a
 * switch has left the slot unusable) and factory creates a backend of a given kind. The first
 * backend is created here, of the core's initial kind.
 */
public final class BackendSlot {
    public Object current;
    public final Function1 factory;

    public BackendSlot(PlayerBackendType initialKind, Function1 factory) {
        this.factory = factory;
        this.current = new PreparedBackend(initialKind, factory.invoke(initialKind));
    }

    /**
     * A backend switch failed after entry's backend was created: the new backend is handed to
     * release (which releases it) and a failure of that release is added to failure as suppressed.
     */
    public static void reportFailure(PreparedBackend entry, Function1 release, Throwable failure) {
        try {
            release.invoke(entry.backend);
        } catch (Throwable releaseFailure) {
            ExceptionsKt.addSuppressed(failure, releaseFailure);
        }
    }
}
