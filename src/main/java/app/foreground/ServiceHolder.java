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
}
