/*
 * Holds clock compatibility state for one AudioTrackAudioOutput: speed changes above 1x run a
 * deferred action against the reflector, and an exception from it, or a binding failure reported
 * by the caller, disables the controller. Disabling sets fallbackDisabled, increments
 * fallbackCount and sends one report line through reporter. The reflector binding is shared by all
 * instances through a lazy holder.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;

import app.foreground.ServiceFactory;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.sequence.MappingLambda;

/**
 * Applies the runtime clock compatibility policy.
 */
public final class ClockCompatController {
    // Lazily resolved reflector binding; its value is a Result that may hold a Failure.
    public static final Lazy bindingHolder;

    public final MappingLambda reporter;
    public final AudioTrackAudioOutput audioOutput;
    public final AudioTrackClockReflector clockReflector;
    /**
     * Once true, applyPlaybackSpeed returns before running the action and disableClockCompat
     * returns without reporting again.
     */
    public boolean fallbackDisabled;
    public long fallbackCount;

    static {
        // kotlin lazy runs the factory at most once, on the first getValue call, and caches its
        // result for every later caller.
        ServiceFactory factory = new ServiceFactory(10);
        bindingHolder = LazyKt.lazy(factory);
    }

    public ClockCompatController(
        AudioTrackAudioOutput audioTrackAudioOutput,
        AudioTrackClockReflector clockReflector,
        MappingLambda failureReporter,
        MappingLambda reporter
    ) {
        this.audioOutput = audioTrackAudioOutput;
        this.clockReflector = clockReflector;
        this.reporter = reporter;
    }

    // Only finite speeds above 1x are handled.
    public final void applyPlaybackSpeed(float speed) {
        if (!(Math.abs(speed) <= Float.MAX_VALUE) || speed <= 1.0f) {
            return;
        }
        // The action is built before the reflector and disabled checks, so it is created even when
        // those checks return early.
        DeferredAction action = new DeferredAction(3, this);
        AudioTrackClockReflector reflector = this.clockReflector;
        // A null reflector means the binding did not succeed, so speed changes are skipped.
        if (reflector == null || this.fallbackDisabled) {
            return;
        }
        try {
            action.invoke(reflector);
        } catch (Exception exception) {
            // Example: an IllegalAccessException from the action disables the controller and
            // reports clock_compat_disabled reason=IllegalAccessException.
            this.disableClockCompat(exception.getClass().getSimpleName());
        }
    }

    // Disables clock compat once and reports the reason.
    public final void disableClockCompat(String reason) {
        if (this.fallbackDisabled) {
            return;
        }
        this.fallbackDisabled = true;
        // The guard above makes repeat calls return early, so the count and the report change only
        // on the call that sets fallbackDisabled.
        long fallbackCount = this.fallbackCount + 1L;
        this.fallbackCount = fallbackCount;
        this.reporter.invoke("clock_compat_disabled reason=" + reason);
    }
}
