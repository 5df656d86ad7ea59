/*
 * Extends media3's DefaultRenderersFactory so the audio sink comes from a supplied factory
 * function and video renderers are built with decoder fallback on. The codec selector passed to
 * the constructor replaces the inherited mediaCodecSelector field, which the superclass reads when
 * it builds its renderers.
 */
package com.sytedor.tbg.wjapp.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Builds renderers with an audio sink taken from a supplied factory and with
 * decoder fallback always enabled.
 */
public final class AudioSinkRenderersFactory extends DefaultRenderersFactory {
  public final AudioSinkFactoryFunction factory;

  public AudioSinkRenderersFactory(
      @NonNull Context context,
      @NonNull MediaCodecSelector subtitleDecoder,
      AudioSinkFactoryFunction factory) {
    super(context);
    this.factory = factory;
    this.mediaCodecSelector = subtitleDecoder;
  }

  @NonNull
  @Override
  public AudioSink buildAudioSink(@NonNull Context context) {
    AudioSinkFactoryFunction factory = this.factory;
    // The factory is called with the context and two false flags. Its result is cast to AudioSink,
    // so a factory that returns anything else causes a ClassCastException here.
    return (AudioSink) factory.invoke(context, Boolean.FALSE, Boolean.FALSE);
  }

  @Override
  public void buildVideoRenderers(
      @NonNull Context context,
      @NonNull MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback,
      Handler handler,
      VideoRendererEventListener eventListener,
      @NonNull ArrayList arrayList) {
    // Decoder fallback is always turned on, whatever the caller passed.
    super.buildVideoRenderers(
        context,
        mediaCodecSelector,
        true,
        handler,
        eventListener,
        arrayList
    );
  }
}
