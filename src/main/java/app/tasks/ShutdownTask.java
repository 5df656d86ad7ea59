package app.tasks;

import org.fourthline.cling.UpnpServiceImpl;

/**
 * Shutdown runnables by kind. Kind 15 shuts down a UPnP service (XhtDlnaBrowserService.onDestroy
 * runs it on a thread of its own): registry first, then router, then configuration.
 */
public final class ShutdownTask implements Runnable {
    public final int kind;
    public final Object target;

    public ShutdownTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 15: {
                UpnpServiceImpl service = (UpnpServiceImpl) this.target;
                service.shutdownRegistry();
                service.shutdownRouter();
                service.shutdownConfiguration();
                return;
            }
            default:
                return;
        }
    }
}
