package startgate;

import app.sequencing.FlowOperator;
import kotlin.jvm.functions.Function0;

/**
 * One pass of a service start through the start gate. The caller has already counted itself in
 * gate.entrantCount; runEntered runs the block under the gate's lock and counts the entrant out
 * afterwards, however the block ends.
 */
public final class StartEntry {
    public final FlowOperator gate;

    public StartEntry(FlowOperator gate) {
        this.gate = gate;
    }

    public Object runEntered(Function0<?> block) {
        try {
            gate.lock.lock();
            try {
                return block.invoke();
            } finally {
                gate.lock.unlock();
            }
        } finally {
            gate.entrantCount.decrementAndGet();
        }
    }
}
