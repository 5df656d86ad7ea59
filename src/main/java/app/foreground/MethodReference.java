package app.foreground;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound no-argument method reference (Kotlin's FunctionReferenceImpl), one subclass for many
 * targets: id picks the method called on the receiver.
 *
 * Ids 0 and 2: ServiceHolder.requestStopSelf(); 1 and 3: ServiceHolder.requestStopForeground()
 * (the download service's physical stop calls); 4: ForegroundStopCoordinator.now(); 8 and 9: the
 * same two calls bound to XhtDownloadForegroundService itself; 10 and 13:
 * ExoPlayerVideoOutput.releaseOnRenderThread(output); 11, 12 and 14: the video output's
 * destroyTargetOnRenderThread(), initializeOnRenderThread() (a Boolean) and cancelFrameScheduler().
 */
public final class MethodReference extends FunctionReferenceImpl implements Function0 {
    public final int id;

    public MethodReference(int arity, Object receiver, Class owner, String name, String signature, int flags,
            int unused, int id) {
        super(arity, receiver, owner, name, signature, flags);
        this.id = id;
    }

    @Override
    public Object invoke() {
        switch (id) {
            case 0:
            case 2:
                ((ServiceHolder) this.receiver).requestStopSelf();
                return kotlin.Unit.INSTANCE;
            case 1:
            case 3:
                ((ServiceHolder) this.receiver).requestStopForeground();
                return kotlin.Unit.INSTANCE;
            case 4:
                return ForegroundStopCoordinator.now();
            case 8:
                ((com.sytedor.tbg.wjapp.XhtDownloadForegroundService) this.receiver).requestPhysicalStopSelf();
                return kotlin.Unit.INSTANCE;
            case 9:
                ((com.sytedor.tbg.wjapp.XhtDownloadForegroundService) this.receiver).requestPhysicalStopForeground();
                return kotlin.Unit.INSTANCE;
            case 10:
            case 13:
                com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput.releaseOnRenderThread(
                        (com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput) this.receiver);
                return kotlin.Unit.INSTANCE;
            case 11:
                ((com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput) this.receiver).destroyTargetOnRenderThread();
                return kotlin.Unit.INSTANCE;
            case 12:
                return ((com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput) this.receiver).initializeOnRenderThread();
            case 14:
                ((com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput) this.receiver).cancelFrameScheduler();
                return kotlin.Unit.INSTANCE;
            default:
                throw new IllegalStateException("no method reference with id " + id);
        }
    }
}
