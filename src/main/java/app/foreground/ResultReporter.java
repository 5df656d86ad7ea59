package app.foreground;

import java.io.Serializable;

public final class ResultReporter implements w2.q {
    public final String reason;
    public final PhysicalIdentity identity;

    public ResultReporter(String str, PhysicalIdentity physicalIdentity) {
        this.reason = str;
        this.identity = physicalIdentity;
    }

    /**
     * Ignores all three arguments and always returns k2.i_2.a; reason and identity are only held.
     */
    @Override
    public final Object a(Object obj, Object obj2, Serializable serializable) {
        return k2.i_2.a;
    }
}
