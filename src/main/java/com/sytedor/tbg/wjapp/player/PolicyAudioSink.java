/*
 * Media3 audio output provider that forwards each provider call to a wrapped provider and, when
 * the output config qualifies, wraps the returned output in an ErrorRelay together with a clock
 * compatibility controller and an optional buffer manager. The qualifying test, the frame count
 * from the platform minimum buffer size and the shared reflector binding are read on each
 * getAudioOutput call. A failed binding still yields a controller, disabled at once with a
 * binding_ reason.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider;
import foreground.ErrorRelay;
import kotlin.Result.Failure;
import app.sequence.MappingLambda;

import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioOutputProvider;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;

/**
 * Audio output provider that wraps the default Media3 output and, for eligible PCM output,
 * attaches clock-compat and buffer policy helpers.
 */
public final class PolicyAudioSink implements AudioOutputProvider {
    public final AudioTrackAudioOutputProvider delegate;
    public final DefaultAudioTrackBufferSizeProvider bufferEstimator;

    public PolicyAudioSink(AudioTrackAudioOutputProvider delegate, DefaultAudioTrackBufferSizeProvider bufferEstimator, long minBufferUs, long maxBufferUs, long bufferForPlaybackUs) {
        this.delegate = delegate;
        this.bufferEstimator = bufferEstimator;
    }

    @Override
    public final void setClock(Clock audioSessionId) {
        this.delegate.setClock(audioSessionId);
    }

    @Override
    public final AudioOutputProvider.OutputConfig getOutputConfig(AudioOutputProvider.FormatConfig format)
            throws AudioOutputProvider.ConfigurationException {
        AudioOutputProvider.OutputConfig outputConfig = this.delegate.getOutputConfig(format);
        // Hex form of the channel mask; the result is not used.
        Integer.toString(outputConfig.channelConfig, 16);
        return outputConfig;
    }

    @Override
    public final AudioOutputProvider.FormatSupport getFormatSupport(AudioOutputProvider.FormatConfig format) {
        return this.delegate.getFormatSupport(format);
    }

    @Override
    public final void addListener(AudioOutputProvider.Listener listener) {
        this.delegate.addListener(listener);
    }

    @Override
    public final AudioOutput getAudioOutput(AudioOutputProvider.OutputConfig config) throws AudioOutputProvider.InitializationException {
        // channelConfig is a channel mask and encoding the sample format; the local names are
        // reused below with those meanings.
        int outputEncoding = config.channelConfig;
        int format = config.encoding;
        AudioOutput baseOutput = this.delegate.getAudioOutput(config);
        // Only non-offload, non-tunneling output with encoding 2 that uses playback parameters
        // gets the policy; anything else is returned unwrapped.
        boolean supportedForPolicy = (config.isOffload || config.isTunneling || format != 2 || !config.usePlaybackParameters) ? false : true;
        if (!supportedForPolicy) {
            return baseOutput;
        }
        MappingLambda policyReporter = new MappingLambda(18);
        Number bufferFrames = null;
        try {
            // Example: a mask with two set bits and a byte depth of 2 gives 4 bytes per frame; a
            // 16000-byte size from the estimator then gives 4000 frames.
            int channelCount = Integer.bitCount(outputEncoding);
            int bytesPerFrame = Util.getByteDepth(format) * channelCount;
            int byteBufferMs = AudioTrack.getMinBufferSize(config.sampleRate, outputEncoding, format);
            // getMinBufferSize returns a negative error code on failure, so non-positive values
            // leave bufferFrames null and no buffer manager is built.
            if (byteBufferMs > 0 && bytesPerFrame > 0) {
                int minBufferUs = this.bufferEstimator.getBufferSizeInBytes(byteBufferMs, config.encoding, 0, bytesPerFrame, config.sampleRate, -2147483647, 1.0d);
                bufferFrames = Integer.valueOf(minBufferUs / bytesPerFrame);
            }
        } catch (RuntimeException e) {
            Log.e("XhtAudioPolicy", "base_failed=" + e.getClass().getSimpleName());
            // A runtime failure here is logged and reported but does not stop output creation;
            // only the buffer manager is dropped.
            policyReporter.invoke("base_failed=" + e.getClass().getSimpleName());
        }
        // The delegate must return an AudioTrackAudioOutput for qualifying configs, or this cast
        // throws ClassCastException.
        AudioTrackAudioOutput audioOutput = (AudioTrackAudioOutput) baseOutput;
        ErrorRelay player = new ErrorRelay();
        AudioTrackAudioOutput output = audioOutput;
        player.audioOutput = output;
        player.sampleTimes = output;
        AudioTrack track = output.audioTrack;
        player.cueMap = track;
        Object bindingValue = ClockCompatController.bindingHolder.getValue();
        // The lazy binding holds either the reflector or a Result Failure; on failure the
        // controller gets a null reflector.
        boolean isSuccess = !(bindingValue instanceof Failure);
        AudioTrackClockReflector reflector = (AudioTrackClockReflector) (isSuccess ? bindingValue : null);
        MappingLambda controllerReporter = new MappingLambda(17);
        ClockCompatController controller = new ClockCompatController(audioOutput, reflector, policyReporter, controllerReporter);
        Throwable bindingError = bindingValue instanceof Failure ? ((Failure) bindingValue).exception : null;
        if (bindingError != null) {
            String namespace = bindingError.getClass().getSimpleName();
            // Example: a NoSuchFieldException from the reflector constructor gives the reason
            // binding_NoSuchFieldException.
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
        // listener is null when no frame count was computed.
        player.listener = bufferManager;
        return player;
    }

    @Override
    public final void release() {
        this.delegate.release();
    }
}
