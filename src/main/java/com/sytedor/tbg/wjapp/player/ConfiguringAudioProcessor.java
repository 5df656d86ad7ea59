/*
 * Wraps one AudioProcessor and hands each overridden call to it unchanged. The caller's usual
 * sequence (configure, flush, queueInput and getOutput, then queueEndOfStream until isEnded)
 * reaches the wrapped processor in the same order. Interface methods not overridden here keep
 * their default behaviour and do not reach the delegate.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

public final class ConfiguringAudioProcessor implements AudioProcessor {

    /**
     * Set once in the constructor, so all processing state lives in this wrapped processor.
     */
    public final AudioProcessor delegate;

    public ConfiguringAudioProcessor(String name, AudioProcessor audioProcessor, long seed, long offset, long tmx_speed_mult_bitmask) {
        this.delegate = audioProcessor;
    }

    @Override
    public final boolean isActive() {
        return this.delegate.isActive();
    }

    @Override
    public final boolean isEnded() {
        return this.delegate.isEnded();
    }

    @Override
    public final ByteBuffer getOutput() {
        ByteBuffer output = this.delegate.getOutput();
        return output;
    }

    @Override
    public final void flush(AudioProcessor.StreamMetadata streamMetadata) {
        this.delegate.flush(streamMetadata);
    }

    @Override
    public final AudioProcessor.AudioFormat configure(AudioProcessor.AudioFormat inputAudioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        AudioProcessor audioProcessor = this.delegate;
        // The delegate's own output format is returned, so any rate or channel change it makes is
        // what the next stage sees.
        AudioProcessor.AudioFormat outputAudioFormat = audioProcessor.configure(inputAudioFormat);
        audioProcessor.isActive();
        return outputAudioFormat;
    }

    @Override
    public final void queueEndOfStream() {
        this.delegate.queueEndOfStream();
    }

    @Override
    public final void queueInput(ByteBuffer inputBuffer) {
        this.delegate.queueInput(inputBuffer);
    }

    @Override
    public final void reset() {
        this.delegate.reset();
    }
}
