/*
 * Wraps a SonicAudioProcessor that is used only to change the sample rate. configure caps input
 * above 48 kHz at 48 kHz and leaves other rates alone. Every other call is forwarded, so the
 * resampler's buffering and end-of-stream handling apply as they are.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.common.util.Assertions;

import java.nio.ByteBuffer;

public final class SampleRateAdjustingProcessor implements AudioProcessor {
    /**
     * The single resampler that holds all state; reset and flush act on it directly.
     */
    public final SonicAudioProcessor resampler = new SonicAudioProcessor();

    @Override
    public final boolean isActive() {
        return this.resampler.isActive();
    }

    @Override
    public final boolean isEnded() {
        return this.resampler.isEnded();
    }

    @Override
    public final ByteBuffer getOutput() {
        ByteBuffer output = this.resampler.getOutput();
        return output;
    }

    @Override
    public final void flush(AudioProcessor.StreamMetadata streamMetadata) {
        this.resampler.flush(streamMetadata);
    }

    @Override
    public final AudioProcessor.AudioFormat configure(AudioProcessor.AudioFormat inputAudioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        // Cap the output rate at 48 kHz for higher-rate input; -1 otherwise.
        int targetRate = inputAudioFormat.sampleRate > 48000 ? 48000 : -1;
        SonicAudioProcessor processor = this.resampler;
        // -1 is Sonic's no-change value. Input at 96000 Hz sets 48000, while input at 44100 Hz
        // sets -1, so the output stays at 44100. With speed and pitch at their defaults, the
        // processor then reports itself inactive and audio passes through.
        Assertions.checkArgument(targetRate == -1 || targetRate > 0);
        // The rate must be set before configure, which reads it when building the output format.
        processor.setOutputSampleRateHz(targetRate);
        return processor.configure(inputAudioFormat);
    }

    @Override
    public final void queueEndOfStream() {
        this.resampler.queueEndOfStream();
    }

    @Override
    public final void queueInput(ByteBuffer inputBuffer) {
        this.resampler.queueInput(inputBuffer);
    }

    @Override
    public final long getDurationAfterProcessorApplied(long durationUs) {
        return this.resampler.getDurationAfterProcessorApplied(durationUs);
    }

    @Override
    public final void reset() {
        this.resampler.reset();
    }
}
