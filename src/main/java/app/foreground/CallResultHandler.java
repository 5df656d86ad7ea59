package app.foreground;

import checks.Checks;
import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import core.NoResult;
import functions.Function3Type;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Checks that callName and result are non-null, then ignores all three arguments. success may be
 * null.
 */
public final class CallResultHandler implements Function3Type {
  @Override
  public final Object invoke(Object obj, Object obj2, Serializable serializable) {
    String str = (String) obj;
    CallResult result = (CallResult) obj2;
    Boolean success = (Boolean) serializable;
    AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
    Checks.checkNotNullParameter(str, "callName");
    Checks.checkNotNullParameter(result, "result");
    return NoResult.INSTANCE;
  }
}
