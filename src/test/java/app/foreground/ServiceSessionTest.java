/*
 * Tests the stop ledger of a foreground service session: one owner starts a session,
 * foreground-call outcomes and stop requests are reported to it, and nextAction is polled at
 * rising uptimes to see whether a physical stop attempt goes out. Every call carries the same
 * OWNER identity, built from the ledger's EPOCH. A request from any other identity is refused.
 * Each test uses its own fresh ledger, so no state is shared between them.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The physical-stop ledger: when a stop attempt goes out, in which order, and for which reason. */
public class ServiceSessionTest {
    private static final long EPOCH = 7L;
    /**
     * The identity's first field is EPOCH, the same value the ledger is built with in startedAt.
     */
    private static final PhysicalIdentity OWNER = new PhysicalIdentity(EPOCH, 1L);

    /**
     * Starts a fresh ledger and asserts that startSession accepted OWNER, so each test begins with
     * a live session.
     */
    private static ServiceSession startedAt(long now) {
        ServiceSession ledger = new ServiceSession(EPOCH);
        assertTrue(ledger.startSession(OWNER, now));
        return ledger;
    }

    @Test
    public void aStopWaitsForTheStartCallAndThenGoesOutInTheRequestedOrder() {
        ServiceSession ledger = startedAt(1_000L);
        // No foreground-call result has been reported yet, which is what holds this stop back in
        // the polls below.
        assertTrue(ledger.requestStop(2_000L, OWNER, StopOrder.STOP_FOREGROUND_THEN_STOP_SELF, "idle_stop"));

        // The foreground call has not reported yet: no attempt, and the ack timeout is re-armed.
        PollResult waiting = ledger.nextAction(62_000L);
        assertNull(waiting.stopAttempt);
        assertTrue(waiting.waitingForStartObligation);
        // The poll at 62_000 pushes the next check a further 60_000 ms out, to 122_000.
        assertEquals(Long.valueOf(122_000L), waiting.nextCheckUptimeMs);

        // Reporting CALL_RETURNED for the start call releases the pending stop on the very next
        // poll, at the same uptime.
        assertTrue(ledger.onForegroundCallResult(OWNER, CallOutcome.CALL_RETURNED, 63_000L));
        PhysicalStopAttempt attempt = ledger.nextAction(63_000L).stopAttempt;
        assertEquals(StopOrder.STOP_FOREGROUND_THEN_STOP_SELF, attempt.order);
        assertEquals("idle_stop", attempt.reason);
        assertEquals(OWNER, attempt.identity);
        // One attempt at a time; its result re-polls 5 s later.
        assertNull(ledger.nextAction(63_000L).stopAttempt);
        assertTrue(ledger.recordAttemptResult(attempt, CallOutcome.CALL_RETURNED, CallOutcome.CALL_RETURNED, 64_000L));
        // The result is recorded at 64_000, so the next deadline is 64_000 + 5_000 = 69_000.
        assertEquals(Long.valueOf(69_000L), ledger.nextDeadline);
    }

    @Test
    public void aFailedStartStopsSelfFirstUnderItsOwnReason() {
        ServiceSession ledger = startedAt(1_000L);
        // No stop was requested, yet a start call that threw on its own produces an attempt.
        assertTrue(ledger.onForegroundCallResult(OWNER, CallOutcome.CALL_THREW, 2_000L));

        PhysicalStopAttempt attempt = ledger.nextAction(2_000L).stopAttempt;
        assertEquals(StopOrder.STOP_SELF_THEN_STOP_FOREGROUND, attempt.order);
        assertEquals("foreground_start_failed", attempt.reason);
    }

    @Test
    public void onlyAHigherPriorityReasonReplacesTheStopReasonAndOrder() {
        ServiceSession ledger = startedAt(1_000L);
        // The start call is reported first, so the stop requests below are not held waiting on it.
        ledger.onForegroundCallResult(OWNER, CallOutcome.CALL_RETURNED, 1_500L);
        ledger.requestStop(2_000L, OWNER, StopOrder.STOP_FOREGROUND_THEN_STOP_SELF, "idle_stop");
        ledger.requestStop(2_001L, OWNER, StopOrder.STOP_SELF_THEN_STOP_FOREGROUND, "system_timeout");
        ledger.requestStop(2_002L, OWNER, StopOrder.STOP_FOREGROUND_THEN_STOP_SELF, "early_cutoff");
        // Both later requests rank below system_timeout and leave its reason and order in place,
        // even though they ask for the other order.
        ledger.requestStop(2_003L, OWNER, StopOrder.STOP_FOREGROUND_THEN_STOP_SELF, "system_timeout_latch_failed");

        PhysicalStopAttempt attempt = ledger.nextAction(3_000L).stopAttempt;
        assertEquals("system_timeout", attempt.reason);
        assertEquals(StopOrder.STOP_SELF_THEN_STOP_FOREGROUND, attempt.order);
        // A stranger's request changes nothing.
        assertFalse(ledger.requestStop(3_000L, new PhysicalIdentity(EPOCH, 2L), StopOrder.STOP_FOREGROUND_THEN_STOP_SELF,
                "idle_stop"));
    }
}
