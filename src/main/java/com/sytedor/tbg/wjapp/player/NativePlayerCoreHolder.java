/*
 * Keeps the process-wide current PlayerCore and decides how to park it. current() hides a core
 * that has been released. park first checks that the stored core is live and matches the ids the
 * caller expects. It then either defers the core's release while picture-in-picture or a host
 * transition is active, or pauses the core and arms a stall refresh. Both methods lock the
 * holder's INSTANCE, so their reads and their clearing of the static field don't interleave with
 * each other.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.concurrent.atomic.AtomicLong;

public final class NativePlayerCoreHolder {

    public static PlayerCore current;

    public static final NativePlayerCoreHolder INSTANCE = new NativePlayerCoreHolder();

    public static final AtomicLong nextId = new AtomicLong(1L);

    public final synchronized PlayerCore current() {
        PlayerCore coreCandidate = current;
        // A released core is reported as absent, but the field still holds it until park clears
        // it.
        if (coreCandidate == null || coreCandidate.released) {
            coreCandidate = null;
        }
        return coreCandidate;
    }

    /** The name NativePlayerPlugin uses for current(). */
    public final PlayerCore core() {
        return current();
    }

    public final synchronized NativePlayerParkOutcome park(String reason, boolean deferDuringPip, Long expectedCoreId, Long expectedPlayerInstanceId) {
        PlayerCore coreCandidate = current;
        if (coreCandidate == null) {
            return new NativePlayerParkOutcome(false, false, null, null, "current_null", expectedCoreId, expectedPlayerInstanceId);
        }
        if (coreCandidate.released) {
            // Drops the stale reference, so later park calls report current_null instead.
            current = null;
            return new NativePlayerParkOutcome(false, false, coreCandidate, null, "current_released", expectedCoreId, expectedPlayerInstanceId);
        }
        // A null expected id skips its check. If either given id differs from the core's, the
        // result is identity_mismatch and the core is left untouched.
        if (expectedCoreId != null && coreCandidate.coreId != expectedCoreId.longValue()
                || expectedPlayerInstanceId != null && coreCandidate.playerInstanceId != expectedPlayerInstanceId.longValue()) {
            NativePlayerState state = coreCandidate.buildState();
            return new NativePlayerParkOutcome(false, false, coreCandidate, state, "identity_mismatch", expectedCoreId, expectedPlayerInstanceId);
        }
        NativePlayerState state = coreCandidate.buildState();
        // PiP counts as blocking when the core reports it active or when FlutterHostTracker is
        // active. The second case is reported as pip_transition.
        boolean pipBlocked = state.isPictureInPictureActive || FlutterHostTracker.INSTANCE.isActive();
        if (deferDuringPip && pipBlocked) {
            // releaseOrDeferForPip sees the same conditions, so it records a deferred release
            // rather than releasing now.
            coreCandidate.releaseOrDeferForPip(reason);
            return new NativePlayerParkOutcome(false, true, coreCandidate, state, state.isPictureInPictureActive ? "pip_active" : "pip_transition", expectedCoreId, expectedPlayerInstanceId);
        }
        coreCandidate.armStallRefresh(reason);
        // The state is rebuilt after arming, so the outcome reflects the paused backend.
        return new NativePlayerParkOutcome(true, false, coreCandidate, coreCandidate.buildState(), null, expectedCoreId, expectedPlayerInstanceId);
    }
}
