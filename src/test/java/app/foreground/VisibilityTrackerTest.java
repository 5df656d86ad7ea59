package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** When the app counts as foreground, and when its background is confirmed. */
public class VisibilityTrackerTest {

    @Test
    public void leavingIsConfirmedOnlyForTheLatestEpochAndComingBackResetsTheBudget() {
        VisibilityTracker tracker = new VisibilityTracker();
        VisibilityReduction resumed = tracker.applyEvent(new ResumeState("activity-1", true));
        assertEquals(ForegroundState4.FOREGROUND, resumed.snapshot.phase);
        assertNull(resumed.epoch);
        assertFalse(resumed.shouldResetBackgroundBudget);

        // Pause, come back, pause again: the first epoch is stale by the time its confirm runs.
        assertEquals(Long.valueOf(1L), tracker.applyEvent(new PauseEvent("activity-1", true)).epoch);
        tracker.applyEvent(new ResumeState("activity-1", true));
        VisibilityReduction paused = tracker.applyEvent(new PauseEvent("activity-1", true));
        assertEquals(ForegroundState4.BACKGROUND_CANDIDATE, paused.snapshot.phase);
        assertEquals(Long.valueOf(2L), paused.epoch);
        assertFalse(tracker.applyEvent(new ConfirmBackgroundCommand(1L)).didConfirmBackground);
        assertEquals(ForegroundState4.BACKGROUND_CANDIDATE, tracker.state);

        VisibilityReduction confirmed = tracker.applyEvent(new ConfirmBackgroundCommand(2L));
        assertTrue(confirmed.didConfirmBackground);
        assertEquals(ForegroundState4.CONFIRMED_BACKGROUND, confirmed.snapshot.phase);
        // A second pause while confirmed issues no new epoch.
        assertNull(tracker.applyEvent(new DestroyRequest("activity-1", true)).epoch);

        VisibilityReduction back = tracker.applyEvent(new ResumeState("activity-2", true));
        assertEquals(ForegroundState4.FOREGROUND, back.snapshot.phase);
        assertTrue(back.shouldResetBackgroundBudget);
    }

    @Test
    public void anActivityInPictureInPictureDoesNotKeepTheAppInTheForeground() {
        VisibilityTracker tracker = new VisibilityTracker();
        tracker.applyEvent(new ResumeState("activity-1", true));
        // Eligibility of an activity that never resumed is ignored.
        assertNull(tracker.applyEvent(new EligibilityChanged("activity-9", false)).epoch);
        assertEquals(ForegroundState4.FOREGROUND, tracker.state);

        VisibilityReduction pip = tracker.applyEvent(new EligibilityChanged("activity-1", false));
        assertEquals(ForegroundState4.BACKGROUND_CANDIDATE, pip.snapshot.phase);
        assertEquals(Long.valueOf(1L), pip.epoch);
        assertTrue(pip.snapshot.resumedActivityKeys.contains("activity-1"));
        assertTrue(pip.snapshot.eligibleResumedActivityKeys.isEmpty());

        // Another activity resumed in the foreground keeps the app there whatever the first does.
        tracker.applyEvent(new ResumeState("activity-2", true));
        assertEquals(ForegroundState4.FOREGROUND, tracker.applyEvent(new PauseEvent("activity-1", false)).snapshot.phase);
        assertFalse(tracker.applyEvent(new ConfirmBackgroundCommand(1L)).didConfirmBackground);
    }
}
