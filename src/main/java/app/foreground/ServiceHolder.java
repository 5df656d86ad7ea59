package app.foreground;

import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;

/**
 * Holds one service reference, set once at construction.
 */
public final class ServiceHolder {

    public final XhtDownloadForegroundService service;

    public ServiceHolder(XhtDownloadForegroundService service) {
        this.service = service;
    }

    /** The physical stopSelf of the held service instance (a supervisor stop attempt). */
    public void requestStopSelf() {
        service.requestPhysicalStopSelf();
    }

    /** The physical stopForeground of the held service instance (a supervisor stop attempt). */
    public void requestStopForeground() {
        service.requestPhysicalStopForeground();
    }
}
