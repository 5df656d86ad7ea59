/*
 * Zero-argument function that asks the captured service whether the captured session is its
 * current registration, and returns the answer as a boxed Boolean. Both mode values take the same
 * path, so mode does not change the result.
 */
package app.foreground;

import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicLong;

public final class ServiceCallAction implements Function0 {
  public final int mode;
  public final XhtDownloadForegroundService service;
  public final PhysicalIdentity session;

  /**
   * The arguments come in the order service, session, mode, which differs from the field order.
   */
  public ServiceCallAction(
      XhtDownloadForegroundService xhtDownloadForegroundService, PhysicalIdentity physicalIdentity, int mode) {
    this.mode = mode;
    this.service = xhtDownloadForegroundService;
    this.session = physicalIdentity;
  }

  @Override
  public final Object invoke() {
    boolean handled;
    int mode = this.mode;
    PhysicalIdentity session = this.session;
    XhtDownloadForegroundService service = this.service;
    switch (mode) {
      case 0:
        AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
        handled = service.isCurrentRegistration(session);
        break;
      default:
        AtomicLong atomicLong2 = XhtDownloadForegroundService.sequence;
        handled = service.isCurrentRegistration(session);
        break;
    }
    return Boolean.valueOf(handled);
  }
}
