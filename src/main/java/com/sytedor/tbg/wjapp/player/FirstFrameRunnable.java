package com.sytedor.tbg.wjapp.player;

import clock.ClockSource;
import engine.AudioSessionHolder;
import foreground.ReadyCheck;
import state.DecoderState;
import app.util.QueryBase;

/**
 * One-shot check for the first frame after an open: reports failure when no open request remains,
 * otherwise hands a request rebuilt from live player state to successHandler.
 */
public final class FirstFrameRunnable implements Runnable {
    public final DecoderState playbackState;
    public final ReadyCheck readyCondition;
    public final long startMs;
    public final long endMs;
    public final long bufferMs;
    public final long durationMs;
    public final long lowerBoundUs;
    public final AudioSessionHolder player;
    public final String sessionId;
    public final ClockSource clockSource;
    public final PlayerErrorHandler failureHandler;
    public final NativePlayerErrorInfo sessionDiagnostics;
    public final PlayerErrorHandler successHandler;
    public final float playbackRate;
    public final boolean secureDecoder;
    public final boolean prefersHardware;

    public FirstFrameRunnable(DecoderState playbackState, ReadyCheck readyCondition, long startMs, long endMs, long bufferMs, long durationMs, long lowerBoundUs, AudioSessionHolder player, String sessionId, ClockSource clockSource, PlayerErrorHandler failureHandler, NativePlayerErrorInfo sessionDiagnostics, PlayerErrorHandler successHandler, float playbackRate, boolean secureDecoder, boolean prefersHardware) {
        this.playbackState = playbackState;
        this.readyCondition = readyCondition;
        this.startMs = startMs;
        this.endMs = endMs;
        this.bufferMs = bufferMs;
        this.durationMs = durationMs;
        this.lowerBoundUs = lowerBoundUs;
        this.player = player;
        this.sessionId = sessionId;
        this.clockSource = clockSource;
        this.failureHandler = failureHandler;
        this.sessionDiagnostics = sessionDiagnostics;
        this.successHandler = successHandler;
        this.playbackRate = playbackRate;
        this.secureDecoder = secureDecoder;
        this.prefersHardware = prefersHardware;
    }

    @Override
    public final void run() {
        // Does nothing unless still awaiting the first frame and the ready check passes; both
        // outcomes below clear awaitingFirstFrame, so later runs are no-ops.
        if (this.playbackState.awaitingFirstFrame && ((Boolean) this.readyCondition.invoke()).booleanValue()) {
            NativePlayerOpenRequest nativePlayerOpenRequest = (NativePlayerOpenRequest) this.playbackState.openRequest;
            // With no open request, the stored timings are logged and failureHandler gets the
            // session id and diagnostics.
            if (nativePlayerOpenRequest == null) {
                this.playbackState.awaitingFirstFrame = false;
                long startMs = this.startMs;
                long endMs = this.endMs;
                long bufferMs = this.bufferMs;
                long durationMs = this.durationMs;
                long lowerBoundUs = this.lowerBoundUs;
                AudioSessionHolder audioSessionHolder = this.player;
                String sessionId = this.sessionId;
                QueryBase.logPlayerError(startMs, endMs, bufferMs, durationMs, lowerBoundUs, audioSessionHolder, sessionId, this.clockSource);
                this.failureHandler.invoke(sessionId, this.sessionDiagnostics);
                return;
            }
            long currentPlaybackPosition = this.player.currentPosition();
            // -9223372036854775807L marks an unset time.
            if (currentPlaybackPosition == -9223372036854775807L || currentPlaybackPosition < 0) {
                // Falls back to the requested start position, clamped to 0 if that is negative
                // too.
                currentPlaybackPosition = nativePlayerOpenRequest.startPositionMs;
                if (currentPlaybackPosition < 0) {
                    currentPlaybackPosition = 0;
                }
            }
            // Flags are updated before successHandler runs, so it already sees firstFrameSeen as
            // true.
            this.playbackState.awaitingFirstFrame = false;
            this.playbackState.firstFrameSeen = true;
            this.playbackState.decoderPreference = DecoderPreference.SOFTWARE_ONLY;
            this.playbackState.decoderType = DecoderType.UNKNOWN;
            boolean shouldPlay = this.player.isPlayRequested();
            this.player.syncState();
            float playbackSpeed = this.player.playbackInfo.parameters.speed;
            // Keeps the original request's source fields but replaces position, play intent and
            // speed with current values, and adds this runnable's rate and decoder flags.
            NativePlayerOpenRequest resolvedRequest = new NativePlayerOpenRequest(nativePlayerOpenRequest.url, nativePlayerOpenRequest.source, nativePlayerOpenRequest.options, nativePlayerOpenRequest.headers, nativePlayerOpenRequest.label, currentPlaybackPosition, shouldPlay, playbackSpeed, this.playbackRate, this.secureDecoder, this.prefersHardware, nativePlayerOpenRequest.firstFrameDiagnostics, nativePlayerOpenRequest.probeContext);
            this.successHandler.invoke(resolvedRequest, this.sessionDiagnostics);
        }
    }
}
