/*
 * Casts its three arguments to a call name, a CallResult and a Boolean, throws through Kotlin's
 * parameter checks when the name or result is null, and otherwise returns Unit.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;
import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public final class CallResultHandler implements Function3 {
  @Override
  public final Object invoke(Object obj, Object obj2, Object serializable) {
    String str = (String) obj;
    CallResult result = (CallResult) obj2;
    Boolean success = (Boolean) serializable;
    AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
    // These checks run after the casts, so an argument of the wrong type fails with
    // ClassCastException before any null check is made.
    Intrinsics.checkNotNullParameter(str, "callName");
    Intrinsics.checkNotNullParameter(result, "result");
    return Unit.INSTANCE;
  }
}
