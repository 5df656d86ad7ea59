package tasks;

import com.sytedor.tbg.wjapp.CastProxyForegroundService;

/**
 * A delayed task keyed by kind. Kind 2 (the only one built) is the cast proxy's stop timeout: the
 * service posts it 8 s after each accepted start and removes it on the next accepted start and on
 * every stop, so it runs only when no start has renewed the cast in time. It then tears the cast
 * down and stops the service, as ACTION_STOP does.
 */
public final class StopTimeoutTask implements Runnable {
    public final int kind;
    public final Object target;

    public StopTimeoutTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                {
                    CastProxyForegroundService service = (CastProxyForegroundService) this.target;
                    service.stopCasting();
                    service.stopSelf();
                    return;
                }
        }
    }
}
