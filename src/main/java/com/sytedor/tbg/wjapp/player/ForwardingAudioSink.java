package com.sytedor.tbg.wjapp.player;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Audio sink that passes most calls straight to the wrapped sink but accepts only "audio/raw"
 * input. A few calls write fields of the wrapped sink directly instead of calling it.
 */
public final class ForwardingAudioSink implements androidx.media3.exoplayer.audio.y_2 {
    public final androidx.media3.exoplayer.audio.N_2 sink;

    public ForwardingAudioSink(androidx.media3.exoplayer.audio.N_2 sink, long seed, long offset, long tmx_speed_mult_bitmask) {
        this.sink = sink;
    }

    @Override
    public final void B(boolean skipSilence) {
        this.sink.B(skipSilence);
    }

    @Override
    public final void C() {
        // Sets the wrapped sink's F flag directly rather than forwarding the call.
        this.sink.F = true;
    }

    @Override
    public final void a() {
        this.sink.a();
    }

    @Override
    public final boolean b() {
        return this.sink.b();
    }

    @Override
    public final void c() {
        this.sink.c();
    }

    @Override
    public final void d(L.I_2 p) {
        this.sink.d(p);
    }

    @Override
    public final L.I_2 e() {
        androidx.media3.exoplayer.audio.N_2 sink = this.sink;
        // Returns the wrapped sink's y field directly instead of asking the sink.
        L.I_2 parameters = sink.y;
        return parameters;
    }

    @Override
    public final void f(float volume) {
        this.sink.f(volume);
    }

    @Override
    public final boolean g(L.q format) {
        // Only raw PCM can be supported, and only when the wrapped sink reports a nonzero level
        // for it.
        return "audio/raw".equals(format.n) ? this.sink.l(format) != 0 : false;
    }

    @Override
    public final androidx.media3.exoplayer.audio.f_2 k(L.q format) {
        // The same constant is returned for every format, so the wrapped sink is never consulted
        // here.
        androidx.media3.exoplayer.audio.f_2 result = androidx.media3.exoplayer.audio.f_2.d;
        return result;
    }

    @Override
    public final int l(L.q format) {
        // Any non-raw format reports 0, so encoded or passthrough audio is never offered to the
        // wrapped sink.
        if ("audio/raw".equals(format.n)) {
            return this.sink.l(format);
        }
        return 0;
    }

    @Override
    public final void m(L.e_2 listener) {
        this.sink.m(listener);
    }

    @Override
    public final void n(L.q format, int[] outputChannels) throws androidx.media3.exoplayer.audio.v {
        if (outputChannels != null) {
            String arrays = Arrays.toString(outputChannels);
        }
        this.sink.n(format, outputChannels);
    }

    @Override
    public final void o() {
        this.sink.o();
    }

    @Override
    public final void p() {
        this.sink.p();
    }

    @Override
    public final boolean q() {
        return this.sink.q();
    }

    @Override
    public final void s(int audioSessionId) {
        this.sink.s(audioSessionId);
    }

    @Override
    public final long t() {
        return this.sink.t();
    }

    @Override
    public final void u(L.d_2 p) {
        this.sink.u(p);
    }

    @Override
    public final boolean v(long presentationTimeUs, ByteBuffer buffer, int encodedAccessUnitCount) throws androidx.media3.exoplayer.audio.w_2 {
        return this.sink.v(presentationTimeUs, buffer, encodedAccessUnitCount);
    }

    @Override
    public final void w(int effectId) {
        this.sink.w(0);
    }

    @Override
    public final long x(boolean sourceEnded) {
        return this.sink.x(sourceEnded);
    }

    @Override
    public final void y() {
        this.sink.y();
    }

    @Override
    public final void z(androidx.lifecycle.m_2 lifecycleOwner) {
        // Stores the owner on the wrapped sink's field without calling into it.
        this.sink.o = lifecycleOwner;
    }

    @Override
    public final void flush() {
        this.sink.flush();
    }

    @Override
    public final void reset() {
        this.sink.reset();
    }
}
