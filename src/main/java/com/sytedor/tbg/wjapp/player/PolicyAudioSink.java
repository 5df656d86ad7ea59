package com.sytedor.tbg.wjapp.player;

import audio.AudioSessionConfig;
import audio.Backoff;
import buffer.BufferConfig;
import foreground.PolicyAudioOutput;
import kotlin.Result.Failure;
import app.sequence.MappingLambda;

import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;

/**
 * Audio output provider that wraps the default Media3 output and, for eligible PCM output,
 * attaches clock-compat and buffer policy helpers.
 */
public final class PolicyAudioSink implements androidx.media3.exoplayer.audio.p_2 {
    public final androidx.media3.exoplayer.audio.D_2 delegate;
    public final BufferConfig bufferEstimator;

    public PolicyAudioSink(androidx.media3.exoplayer.audio.D_2 delegate, BufferConfig bufferEstimator, long minBufferUs, long maxBufferUs, long bufferForPlaybackUs) {
        this.delegate = delegate;
        this.bufferEstimator = bufferEstimator;
    }

    @Override
    public final void j(AudioSessionConfig audioSessionId) {
        this.delegate.f = audioSessionId;
    }

    @Override
    public final androidx.media3.exoplayer.audio.o_2 k(androidx.media3.exoplayer.audio.j_2 format)
            throws androidx.media3.exoplayer.audio.i_2 {
        androidx.media3.exoplayer.audio.o_2 outputConfig = this.delegate.k(format);
        // Hex form of the channel mask; the result is not used.
        Integer.toString(outputConfig.c, 16);
        return outputConfig;
    }

    @Override
    public final androidx.media3.exoplayer.audio.l_2 l(androidx.media3.exoplayer.audio.j_2 format) {
        return this.delegate.l(format);
    }

    @Override
    public final void m(androidx.media3.exoplayer.audio.F_2 listener) {
        this.delegate.m(listener);
    }

    @Override
    public final androidx.media3.exoplayer.audio.h_2 n(androidx.media3.exoplayer.audio.o_2 config) {
        int outputEncoding = config.c;
        int format = config.a;
        androidx.media3.exoplayer.audio.h_2 baseOutput = this.delegate.n(config);
        // Policy helpers attach only when config.e and config.d are false, config.j is true and
        // config.a equals 2; anything else gets the delegate's output unchanged.
        boolean supportedForPolicy = (config.e || config.d || format != 2 || !config.j) ? false : true;
        if (!supportedForPolicy) {
            return baseOutput;
        }
        MappingLambda policyReporter = new MappingLambda(18);
        Number bufferFrames = null;
        try {
            // config.c is used as the channel mask, so its set-bit count gives the channel count;
            // config.b is passed as the sample rate.
            int channelCount = Integer.bitCount(outputEncoding);
            int bytesPerFrame = Backoff.bytesPerSample(format) * channelCount;
            int byteBufferMs = AudioTrack.getMinBufferSize(config.b, outputEncoding, format);
            // getMinBufferSize returns a negative error code for unsupported parameters; a
            // non-positive value on either side skips buffer sizing. Example: bytesPerFrame 4 and
            // an estimate of 8192 give bufferFrames 2048.
            if (byteBufferMs > 0 && bytesPerFrame > 0) {
                int minBufferUs = this.bufferEstimator.computeBufferSize(byteBufferMs, config.a, 0, bytesPerFrame, config.b, -2147483647, 1.0d);
                bufferFrames = Integer.valueOf(minBufferUs / bytesPerFrame);
            }
        } catch (RuntimeException e) {
            Log.e("XhtAudioPolicy", "base_failed=" + e.getClass().getSimpleName());
            policyReporter.invoke("base_failed=" + e.getClass().getSimpleName());
        }
        // Assumes the delegate returns an AudioTrackAudioOutput here; any other type throws
        // ClassCastException.
        AudioTrackAudioOutput audioOutput = (AudioTrackAudioOutput) baseOutput;
        PolicyAudioOutput player = new PolicyAudioOutput();
        AudioTrackAudioOutput output = audioOutput;
        player.audioOutput = output;
        player.sampleTimes = output;
        AudioTrack track = output.a;
        player.cueMap = track;
        Object bindingValue = ClockCompatController.bindingHolder.getValue();
        boolean isSuccess = !(bindingValue instanceof Failure);
        // A failed binding yields a null reflector, which makes applyPlaybackSpeed return early.
        AudioTrackClockReflector reflector = (AudioTrackClockReflector) (isSuccess ? bindingValue : null);
        MappingLambda controllerReporter = new MappingLambda(17);
        ClockCompatController controller = new ClockCompatController(audioOutput, reflector, policyReporter, controllerReporter);
        Throwable bindingError = bindingValue instanceof Failure ? ((Failure) bindingValue).exception : null;
        // Disabling at creation records the binding failure once, before the controller is
        // attached.
        if (bindingError != null) {
            String namespace = bindingError.getClass().getSimpleName();
            controller.disableClockCompat("binding_".concat(namespace));
        }
        player.player = controller;
        AudioTrackBufferManager bufferManager = null;
        if (bufferFrames != null) {
            int bufferedDurationMs = bufferFrames.intValue();
            int sdkInt = Build.VERSION.SDK_INT;
            androidx.lifecycle.m_2 trackAccess = new androidx.lifecycle.m_2(6, track);
            MappingLambda bufferReporter = new MappingLambda(19);
            bufferManager = new AudioTrackBufferManager(sdkInt, bufferedDurationMs, trackAccess, policyReporter, bufferReporter);
        }
        // Left null when buffer sizing was skipped or failed.
        player.listener = bufferManager;
        return player;
    }

    @Override
    public final void release() {
        this.delegate.release();
    }
}
