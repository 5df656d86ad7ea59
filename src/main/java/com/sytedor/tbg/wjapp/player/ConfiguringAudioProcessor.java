package com.sytedor.tbg.wjapp.player;

import java.nio.ByteBuffer;

/**
 * Wraps one audio processor and forwards each call to it unchanged.
 */
public final class ConfiguringAudioProcessor implements M.o_2 {

    public final M.o_2 delegate;

    public ConfiguringAudioProcessor(String name, M.o_2 audioProcessor, long seed, long offset, long tmx_speed_mult_bitmask) {
        this.delegate = audioProcessor;
    }

    @Override
    public final boolean a() {
        return this.delegate.a();
    }

    @Override
    public final boolean b() {
        return this.delegate.b();
    }

    @Override
    public final ByteBuffer c() {
        ByteBuffer output = this.delegate.c();
        return output;
    }

    @Override
    public final void d(M.m_2 streamMetadata) {
        this.delegate.d(streamMetadata);
    }

    @Override
    public final M.l_2 e(M.l_2 inputAudioFormat) throws M.n_2 {
        M.o_2 audioProcessor = this.delegate;
        // The delegate's output format is returned as is. The later call to a() does not change
        // the result.
        M.l_2 outputAudioFormat = audioProcessor.e(inputAudioFormat);
        audioProcessor.a();
        return outputAudioFormat;
    }

    @Override
    public final void f() {
        this.delegate.f();
    }

    @Override
    public final void g(ByteBuffer inputBuffer) {
        this.delegate.g(inputBuffer);
    }

    @Override
    public final void reset() {
        this.delegate.reset();
    }
}
