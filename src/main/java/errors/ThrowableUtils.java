package errors;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function0;

/**
 * Ordered teardown: every step runs even when an earlier one fails; the first failure is rethrown
 * at the end with the later ones attached as suppressed.
 */
public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    public static void runAll(Function0... steps) {
        Throwable first = null;
        for (Function0 step : steps) {
            try {
                step.invoke();
            } catch (Throwable t) {
                if (first == null) {
                    first = t;
                } else if (t != first) {
                    ExceptionsKt.addSuppressed(first, t);
                }
            }
        }
        if (first != null) {
            throw ThrowableUtils.<RuntimeException>sneakyThrow(first);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
