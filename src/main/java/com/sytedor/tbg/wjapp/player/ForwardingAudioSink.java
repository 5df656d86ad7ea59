/*
 * Puts a DefaultAudioSink behind the AudioSink interface and forwards most calls, but narrows what
 * it accepts. Only raw PCM formats are reported as supported, offload is never offered and always
 * switched off, and a few members read or write the wrapped sink's fields directly instead of
 * calling its methods. Callers configure it, feed buffers through handleBuffer, and drive play,
 * pause, flush and reset as they would the wrapped sink.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.audio.AudioOffloadSupport;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ForwardingAudioSink implements AudioSink {
    /**
     * The wrapped sink owns all playback state, including the parameters and player id that this
     * class touches directly.
     */
    public final DefaultAudioSink sink;

    public ForwardingAudioSink(DefaultAudioSink sink, long seed, long offset, long tmx_speed_mult_bitmask) {
        this.sink = sink;
    }

    @Override
    public final void setSkipSilenceEnabled(boolean skipSilence) {
        this.sink.setSkipSilenceEnabled(skipSilence);
    }

    @Override
    public final void handleDiscontinuity() {
        // Sets the wrapped sink's flag that marks its start media time as needing resync, rather
        // than calling its discontinuity method.
        this.sink.startMediaTimeUsNeedsSync = true;
    }

    @Override
    public final void play() {
        this.sink.play();
    }

    @Override
    public final boolean isEnded() {
        return this.sink.isEnded();
    }

    @Override
    public final void pause() {
        this.sink.pause();
    }

    @Override
    public final void setPlaybackParameters(PlaybackParameters p) {
        this.sink.setPlaybackParameters(p);
    }

    @Override
    public final PlaybackParameters getPlaybackParameters() {
        DefaultAudioSink sink = this.sink;
        // Returns the parameters stored in the wrapped sink's field as they are.
        PlaybackParameters parameters = sink.playbackParameters;
        return parameters;
    }

    @Override
    public final void setVolume(float volume) {
        this.sink.setVolume(volume);
    }

    @Override
    public final boolean supportsFormat(Format format) {
        // Mirrors getFormatSupport: any MIME type other than raw gives false without asking the
        // sink, and a raw format is supported only if the sink's support level is non-zero.
        return "audio/raw".equals(format.sampleMimeType) ? this.sink.getFormatSupport(format) != 0 : false;
    }

    @Override
    public final AudioOffloadSupport getFormatOffloadSupport(Format format) {
        // Offload is never reported, which matches setOffloadMode always passing 0 on.
        AudioOffloadSupport result = AudioOffloadSupport.DEFAULT_UNSUPPORTED;
        return result;
    }

    @Override
    public final int getFormatSupport(Format format) {
        if ("audio/raw".equals(format.sampleMimeType)) {
            return this.sink.getFormatSupport(format);
        }
        // 0 is the unsupported level. It is returned for any MIME type other than raw PCM,
        // including a null one.
        return 0;
    }

    @Override
    public final void setListener(AudioSink.Listener listener) {
        this.sink.setListener(listener);
    }

    @Override
    public final void configure(Format format, int[] outputChannels) throws AudioSink.ConfigurationException {
        if (outputChannels != null) {
            String arrays = Arrays.toString(outputChannels);
        }
        this.sink.configure(format, outputChannels);
    }

    @Override
    public final void playToEndOfStream() throws AudioSink.WriteException {
        this.sink.playToEndOfStream();
    }

    @Override
    public final void enableTunnelingV21() {
        this.sink.enableTunnelingV21();
    }

    @Override
    public final boolean hasPendingData() {
        return this.sink.hasPendingData();
    }

    @Override
    public final void setAudioSessionId(int audioSessionId) {
        this.sink.setAudioSessionId(audioSessionId);
    }

    @Override
    public final long getAudioTrackBufferSizeUs() {
        return this.sink.getAudioTrackBufferSizeUs();
    }

    @Override
    public final void setAudioAttributes(AudioAttributes p) {
        this.sink.setAudioAttributes(p);
    }

    @Override
    public final boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws AudioSink.InitializationException, AudioSink.WriteException {
        // Under the AudioSink contract, false means the sink did not take the whole buffer, and
        // the caller must offer the same buffer again later.
        return this.sink.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
    }

    @Override
    public final void setOffloadMode(int effectId) {
        // The requested mode is ignored and 0 is always passed, which is Media3's disabled offload
        // mode, so offload stays off whatever the caller asks.
        this.sink.setOffloadMode(0);
    }

    @Override
    public final long getCurrentPositionUs(boolean sourceEnded) {
        return this.sink.getCurrentPositionUs(sourceEnded);
    }

    @Override
    public final void disableTunneling() {
        this.sink.disableTunneling();
    }

    @Override
    public final void setPlayerId(PlayerId lifecycleOwner) {
        // Stores the id straight into the wrapped sink's field rather than through its setter.
        this.sink.playerId = lifecycleOwner;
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
