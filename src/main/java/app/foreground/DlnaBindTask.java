/*
 * Binds to or unbinds from a DLNA browser service through a controller's application context, then
 * updates the controller's shared flags. The flags binder, bound, connecting and requested are
 * changed only while holding controller.lock, and each reset ends with notifyAll so threads
 * waiting on that lock re-check them. A successful bind leaves the flags to the service
 * connection.
 */
package app.foreground;

import android.content.Context;
import android.content.Intent;

import com.sytedor.tbg.wjapp.XhtDlnaBrowserService;

/**
 * Binds to the DLNA browser service (mode 0) or unbinds from it (any other
 * mode), resetting the controller's state and waking its waiters on failure
 * or release.
 */
public final class DlnaBindTask implements Runnable {
    public final int mode;
    public final DlnaController controller;

    public DlnaBindTask(DlnaController dlnaController, int n) {
        this.mode = n;
        this.controller = dlnaController;
    }

    @Override
    public void run() {
        switch (this.mode) {
            default:
                DlnaController dlnaController = this.controller;
                try {
                    // Unbind errors are swallowed so the state below is reset even when the
                    // service was never bound.
                    dlnaController.context.getApplicationContext().unbindService(dlnaController.connection);
                } catch (Throwable t) {
                }
                synchronized (dlnaController.lock) {
                    dlnaController.binder = null;
                    dlnaController.bound = false;
                    dlnaController.connecting = false;
                    // Only the unbind path clears requested; the bind failure path leaves it as it
                    // was.
                    dlnaController.requested = false;
                    dlnaController.lock.notifyAll();
                }
                break;
            case 0:
                DlnaController dlnaController2 = this.controller;
                boolean ok = false;
                try {
                    Context context = dlnaController2.context.getApplicationContext();
                    Intent intent =
                                    new Intent(dlnaController2.context.getApplicationContext(),
                                            XhtDlnaBrowserService.class);
                    // Flag 1 is Context.BIND_AUTO_CREATE; a true result leaves the state unchanged
                    // here.
                    ok = context.bindService(intent, dlnaController2.connection, 1);
                } catch (Throwable t2) {
                    // The exception's message is read and discarded; ok stays false, so the
                    // failure reset below runs.
                    t2.getMessage();
                }
                // Failure resets connecting, bound and binder and wakes the lock's waiters.
                if (!ok) {
                    synchronized (dlnaController2.lock) {
                        dlnaController2.connecting = false;
                        dlnaController2.bound = false;
                        dlnaController2.binder = null;
                        dlnaController2.lock.notifyAll();
                    }
                }
                break;
        }
    }
}
