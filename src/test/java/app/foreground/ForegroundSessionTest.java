/*
 * Drives a ForegroundSession directly, without Android, through one full close. The session starts
 * in FOREGROUND with a pending task, begins a close, is rearmed into BLOCKED, and is then
 * confirmed open. Each step is also tried with a wrong event id or generation to show that only
 * the matching pair is accepted.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The timeout gate: a close is issued once, blocks the gate, and is acknowledged once. */
public class ForegroundSessionTest {

    @Test
    public void aCloseBlocksTheGateAndOnlyItsOwnIdAndGenerationAcknowledgeIt() {
        // With 3L and 5L here, the first close gets generation 3 and event id 6, one past 5.
        ForegroundSession gate = new ForegroundSession(3L, false, "", 5L, Collections.emptyList(), false);
        gate.state = ForegroundState2.FOREGROUND;
        gate.pendingTasks.add("token-a");

        TimeoutEvent close = gate.beginClose("system_timeout");
        assertEquals(6L, close.eventId);
        assertEquals(3L, close.generation);
        assertSame(close, gate.beginClose("early_cutoff"));
        assertEquals(ForegroundState2.CLOSING, gate.state);
        // Confirming is refused while the session is still CLOSING, even with the right id and
        // generation.
        assertFalse(gate.confirmOpen(6L, 3L));

        // An unknown event id yields null and leaves the session CLOSING.
        assertNull(gate.rearm(7L, Collections.emptyList()));
        TimeoutEvent blocked = gate.rearm(6L, Arrays.asList("task-1", "task-1", "task-2"));
        // Duplicate task ids are dropped and the first-seen order is kept; rearming also empties
        // pendingTasks.
        assertEquals(Arrays.asList("task-1", "task-2"), blocked.taskIds);
        assertEquals(ForegroundState2.BLOCKED, gate.state);
        assertTrue(gate.pendingTasks.isEmpty());

        assertFalse(gate.confirmOpen(6L, 2L));
        assertFalse(gate.confirmOpen(5L, 3L));
        assertTrue(gate.confirmOpen(6L, 3L));
        assertNull(gate.snapshot().pendingEvent);
        // A second confirm of the same pair still returns true, so repeating an acknowledgement is
        // harmless.
        assertTrue(gate.confirmOpen(6L, 3L));
    }
}
