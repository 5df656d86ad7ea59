/*
 * Runnable that calls one method on a held download foreground service: mode 0 calls stopIfIdle
 * and any other mode calls runGuardedStart.
 */
package app.foreground;

import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;

public final class ForegroundTaskRunnable implements Runnable {

    public final int mode;
    public final XhtDownloadForegroundService service;

    public ForegroundTaskRunnable(XhtDownloadForegroundService xhtDownloadForegroundService, int i3) {
        this.mode = i3;
        this.service = xhtDownloadForegroundService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i3 = this.mode;
        XhtDownloadForegroundService xhtDownloadForegroundService = this.service;
        switch (i3) {
            case 0:
                xhtDownloadForegroundService.stopIfIdle();
                return;
            // Any mode other than 0 lands here, not just 1.
            default:
                xhtDownloadForegroundService.runGuardedStart();
                return;
        }
    }
}
