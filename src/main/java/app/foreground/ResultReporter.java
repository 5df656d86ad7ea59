/*
 * A three-argument callback that returns Unit for any arguments. It keeps a reason string and a
 * PhysicalIdentity supplied at construction.
 */
package app.foreground;

import java.io.Serializable;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ResultReporter implements Function3 {
    public final String reason;
    public final PhysicalIdentity identity;

    public ResultReporter(String str, PhysicalIdentity physicalIdentity) {
        this.reason = str;
        this.identity = physicalIdentity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object serializable) {
        return Unit.INSTANCE;
    }
}
