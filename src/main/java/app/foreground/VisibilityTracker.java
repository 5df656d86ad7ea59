/*
 * Tracks which activity scopes exist and which are eligible to count as foreground, and reduces
 * each lifecycle event to a new state plus a VisibilityReduction. Losing the last foreground scope
 * does not mark background at once: it moves to BACKGROUND_CANDIDATE with a fresh epoch, and only
 * a ConfirmBackgroundCommand carrying that same epoch, arriving while no scope has become
 * foreground again, moves it to CONFIRMED_BACKGROUND.
 */
package app.foreground;

import java.util.LinkedHashSet;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class VisibilityTracker {
    public final LinkedHashSet allScopes = new LinkedHashSet<>();
    public final LinkedHashSet foregroundScopes = new LinkedHashSet<>();
    public ForegroundState4 state = ForegroundState4.UNKNOWN;
    public Long backgroundEpoch;
    /**
     * Starts at 0, so the first scheduled epoch is 1; it only increases, so an epoch is never
     * reused.
     */
    public long epochCounter;

    public final Long scheduleBackgroundConfirmation() {
        if (!foregroundScopes.isEmpty()) {
            state = ForegroundState4.FOREGROUND;
            backgroundEpoch = null;
            return null;
        }
        // Already waiting or confirmed: no new epoch is issued, so the pending one stays valid.
        if (state == ForegroundState4.BACKGROUND_CANDIDATE ||
            state == ForegroundState4.CONFIRMED_BACKGROUND) return null;
        epochCounter++;
        Long epoch = epochCounter;
        backgroundEpoch = epoch;
        state = ForegroundState4.BACKGROUND_CANDIDATE;
        return epoch;
    }

    public final VisibilityReduction applyEvent(EngineCommand event) {
        Long scheduleEpoch = null;
        boolean didConfirmBackground = false;
        boolean shouldResetBackgroundBudget = false;
        if (event instanceof ResumeState) {
            ResumeState resume = (ResumeState) event;
            String key = resume.activityKey;
            allScopes.add(key);
            // An ineligible resume still registers the key in allScopes, so a later
            // EligibilityChanged can promote it.
            if (!resume.eligibleForeground) {
                foregroundScopes.remove(key);
                scheduleEpoch = scheduleBackgroundConfirmation();
            } else {
                // True only when an eligible scope ends a confirmed background, not when it
                // interrupts a mere candidate.
                shouldResetBackgroundBudget = state == ForegroundState4.CONFIRMED_BACKGROUND;
                foregroundScopes.add(key);
                state = ForegroundState4.FOREGROUND;
                backgroundEpoch = null;
            }
        } else if (event instanceof PauseEvent) {
            String key = ((PauseEvent) event).activityKey;
            allScopes.remove(key);
            foregroundScopes.remove(key);
            scheduleEpoch = scheduleBackgroundConfirmation();
        } else if (event instanceof DestroyRequest) {
            String key = ((DestroyRequest) event).activityKey;
            allScopes.remove(key);
            foregroundScopes.remove(key);
            scheduleEpoch = scheduleBackgroundConfirmation();
        } else if (event instanceof EligibilityChanged) {
            EligibilityChanged changed = (EligibilityChanged) event;
            String key = changed.activityKey;
            // Keys not registered by a resume, or already paused or destroyed, are ignored.
            if (allScopes.contains(key)) {
                if (changed.eligibleForeground) {
                    shouldResetBackgroundBudget = state == ForegroundState4.CONFIRMED_BACKGROUND;
                    foregroundScopes.add(key);
                    state = ForegroundState4.FOREGROUND;
                    backgroundEpoch = null;
                } else {
                    foregroundScopes.remove(key);
                    scheduleEpoch = scheduleBackgroundConfirmation();
                }
            }
        } else if (event instanceof ConfirmBackgroundCommand) {
            long confirmEpoch = ((ConfirmBackgroundCommand) event).epoch;
            // Stale epochs are ignored: a pause issues 1, an eligible resume clears it, another
            // pause issues 2; confirming 1 then changes nothing, confirming 2 confirms.
            if (state == ForegroundState4.BACKGROUND_CANDIDATE &&
                backgroundEpoch != null && backgroundEpoch.longValue() == confirmEpoch &&
                foregroundScopes.isEmpty()) {
                state = ForegroundState4.CONFIRMED_BACKGROUND;
                didConfirmBackground = true;
                backgroundEpoch = null;
            }
        } else {
            // Any other EngineCommand subtype throws.
            throw new NoWhenBranchMatchedException();
        }
        ForegroundVisibilitySnapshot snapshot = new ForegroundVisibilitySnapshot(
            state, CollectionsKt.toSet(allScopes),
            CollectionsKt.toSet(foregroundScopes), backgroundEpoch);
        return new VisibilityReduction(snapshot, scheduleEpoch,
            didConfirmBackground, shouldResetBackgroundBudget);
    }
}
