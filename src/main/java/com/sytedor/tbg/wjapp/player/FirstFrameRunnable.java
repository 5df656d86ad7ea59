/*
 * Runs a one-shot decoder fallback check for a player: when the shared playback state marks a
 * fallback active and the ready condition holds, it either reports failure or builds a new open
 * request for software-only decoding. Without a stored request it logs the player error and calls
 * failureHandler; with one it resumes from the current position and calls successHandler with the
 * rebuilt request. Both branches clear fallbackActive before calling the handler, so a later run
 * finds it false and does nothing.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayerImpl;
import app.foreground.PlaybackActiveCheck;
import decoder.DecoderPolicy;
import app.util.QueryBase;

public final class FirstFrameRunnable implements Runnable {
    public final DecoderPolicy playbackState;
    public final PlaybackActiveCheck readyCondition;
    public final long startMs;
    public final long endMs;
    public final long bufferMs;
    public final long durationMs;
    public final long lowerBoundUs;
    public final ExoPlayerImpl player;
    public final String sessionId;
    /**
     * Error passed to QueryBase.logPlayerError on the branch without a stored request.
     */
    public final PlaybackException clockSource;
    public final PlayerErrorHandler failureHandler;
    public final NativePlayerErrorInfo sessionDiagnostics;
    public final PlayerErrorHandler successHandler;
    /**
     * This value, secureDecoder and prefersHardware are fixed at construction and go into the
     * rebuilt request; the stored request's matching settings are not read.
     */
    public final float playbackRate;
    public final boolean secureDecoder;
    public final boolean prefersHardware;

    public FirstFrameRunnable(DecoderPolicy playbackState, PlaybackActiveCheck readyCondition, long startMs, long endMs, long bufferMs, long durationMs, long lowerBoundUs, ExoPlayerImpl player, String sessionId, PlaybackException clockSource, PlayerErrorHandler failureHandler, NativePlayerErrorInfo sessionDiagnostics, PlayerErrorHandler successHandler, float playbackRate, boolean secureDecoder, boolean prefersHardware) {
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
        // Both the flag and the condition must hold; otherwise the run is a no-op and the state is
        // left untouched.
        if (this.playbackState.fallbackActive && ((Boolean) this.readyCondition.invoke()).booleanValue()) {
            NativePlayerOpenRequest nativePlayerOpenRequest = (NativePlayerOpenRequest) this.playbackState.request;
            if (nativePlayerOpenRequest == null) {
                this.playbackState.fallbackActive = false;
                // The timing values, player and session id are only forwarded to the log call on
                // this branch.
                long startMs = this.startMs;
                long endMs = this.endMs;
                long bufferMs = this.bufferMs;
                long durationMs = this.durationMs;
                long lowerBoundUs = this.lowerBoundUs;
                ExoPlayerImpl audioSessionHolder = this.player;
                String sessionId = this.sessionId;
                QueryBase.logPlayerError(startMs, endMs, bufferMs, durationMs, lowerBoundUs, audioSessionHolder, sessionId, this.clockSource);
                this.failureHandler.invoke(sessionId, this.sessionDiagnostics);
                return;
            }
            // The live player position is preferred; an unset or negative value falls back to the
            // request's initial position, clamped at zero. Example: unset position with
            // initialPositionMs -1 gives 0, while a position of 42000 is kept.
            long currentPlaybackPosition = this.player.getCurrentPosition();
            // -9223372036854775807L marks an unset time.
            if (currentPlaybackPosition == -9223372036854775807L || currentPlaybackPosition < 0) {
                currentPlaybackPosition = nativePlayerOpenRequest.initialPositionMs;
                if (currentPlaybackPosition < 0) {
                    currentPlaybackPosition = 0;
                }
            }
            // fallbackAttempted and the software-only preference are recorded before the handler
            // runs, so anything it triggers sees the updated state.
            this.playbackState.fallbackActive = false;
            this.playbackState.fallbackAttempted = true;
            this.playbackState.preference = DecoderPreference.SOFTWARE_ONLY;
            this.playbackState.detectedType = DecoderType.UNKNOWN;
            boolean shouldPlay = this.player.getPlayWhenReady();
            // playbackInfo is read directly rather than through a getter, so the
            // application-thread check is made explicitly first.
            this.player.verifyApplicationThread();
            float playbackSpeed = this.player.playbackInfo.playbackParameters.speed;
            // url, backend, format, headers, user agent and the diagnostic and probe contexts are
            // copied; position, play-when-ready and speed reflect the player at this moment.
            NativePlayerOpenRequest resolvedRequest = new NativePlayerOpenRequest(nativePlayerOpenRequest.url, nativePlayerOpenRequest.backendKind, nativePlayerOpenRequest.streamingFormat, nativePlayerOpenRequest.headers, nativePlayerOpenRequest.userAgent, currentPlaybackPosition, shouldPlay, playbackSpeed, this.playbackRate, this.secureDecoder, this.prefersHardware, nativePlayerOpenRequest.firstFrameDiagnostics, nativePlayerOpenRequest.nodeProbeContext);
            this.successHandler.invoke(resolvedRequest, this.sessionDiagnostics);
        }
    }
}
