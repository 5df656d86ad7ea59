package com.sytedor.tbg.wjapp.player;

import java.nio.ByteBuffer;

/**
 * Wraps one resampler and sets its output rate before each configure.
 */
public final class SampleRateAdjustingProcessor implements M.o_2 {
    public final M.w_2 resampler = new M.w_2();

    @Override
    public final boolean a() {
        return this.resampler.a();
    }

    @Override
    public final boolean b() {
        return this.resampler.b();
    }

    @Override
    public final ByteBuffer c() {
        ByteBuffer output = this.resampler.c();
        return output;
    }

    @Override
    public final void d(M.m_2 streamMetadata) {
        this.resampler.d(streamMetadata);
    }

    @Override
    public final M.l_2 e(M.l_2 inputAudioFormat) throws M.n_2 {
        // Cap the output rate at 48 kHz for higher-rate input; -1 otherwise.
        int targetRate = inputAudioFormat.a > 48000 ? 48000 : -1;
        M.w_2 processor = this.resampler;
        // Guards the resampler's rule: its rate must be -1 or positive, which always holds for -1
        // and 48000.
        W2.d_2.h(targetRate == -1 || targetRate > 0);
        // The rate must be set before configuring, because configure reads it. For example, 96000
        // input gives 48000 and 44100 input gives -1. Exactly 48000 also gives -1.
        processor.b = targetRate;
        return processor.e(inputAudioFormat);
    }

    @Override
    public final void f() {
        this.resampler.f();
    }

    @Override
    public final void g(ByteBuffer inputBuffer) {
        this.resampler.g(inputBuffer);
    }

    @Override
    public final long h(long durationUs) {
        return this.resampler.h(durationUs);
    }

    @Override
    public final void reset() {
        this.resampler.reset();
    }
}
