/*
 * Static helpers for the foreground method channel: lenient readers that turn loosely typed call
 * arguments into numbers, and a push of a background timeout event to the currently registered
 * channel. It also holds shared statics: the current registration, a counter and a lock object.
 */
package app.foreground;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.text.StringsKt;

public abstract class ForegroundState {

    /**
     * volatile, so a registration set on one thread is seen by sendBackgroundTimeout on another;
     * null means there is no one to notify.
     */
    public static volatile OwnerRegistration current;

    public static final AtomicLong counter = new AtomicLong(0L);

    public static final Object lock = new Object();

    /**
     * Numbers pass through longValue, so fractions are truncated, and strings must parse as whole
     * numbers. A missing, unparseable or other value gives 0, so callers cannot tell 0 from
     * absent. Example: "42" gives 42, "4.2" gives 0, 4.9 gives 4.
     */
    public static long readLong(MethodCall methodCall, String str) {
        Object argument = methodCall.argument(str);
        if (argument instanceof Number) {
            return ((Number) argument).longValue();
        }
        if (argument instanceof String) {
            Long parseLong = StringsKt.toLongOrNull((String) argument);
            return parseLong != null ? parseLong.longValue() : 0L;
        }
        return 0L;
    }

    /**
     * Like readLong, for fractional values such as a download's progress (0.0 to 1.0): numbers
     * keep their fraction and strings are parsed; anything else gives 0.
     */
    public static double readDouble(MethodCall methodCall, String str) {
        Object argument = methodCall.argument(str);
        if (argument instanceof Number) {
            return ((Number) argument).doubleValue();
        }
        if (argument instanceof String) {
            Double parsed = StringsKt.toDoubleOrNull((String) argument);
            return parsed != null ? parsed.doubleValue() : 0.0;
        }
        return 0.0;
    }

    public static void sendBackgroundTimeout(Map map) {
        // Read once into a local so the null check and the call see the same registration; with
        // none, the event is dropped.
        OwnerRegistration foregroundChannel = current;
        if (foregroundChannel != null) {
            ((MethodChannel) foregroundChannel.channel).invokeMethod("backgroundTimeout", map,
                    new ReplyHandler(1, foregroundChannel));
        }
    }
}
