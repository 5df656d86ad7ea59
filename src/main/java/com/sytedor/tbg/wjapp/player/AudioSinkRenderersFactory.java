package com.sytedor.tbg.wjapp.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import app.subtitle.decode.SubtitleDecoder;
import mediacodec.CodecSelector;
import renderer.BaseRenderersFactory;
import renderer.PlayerHolder;

import java.util.ArrayList;

/**
 * Builds renderers with an audio sink taken from a supplied factory and with
 * decoder fallback always enabled.
 */
public final class AudioSinkRenderersFactory extends BaseRenderersFactory {
  /**
   * Supplies every audio sink. It receives the context and two Boolean flags.
   */
  public final AudioSinkFactoryFunction factory;

  public AudioSinkRenderersFactory(
      @NonNull Context context,
      @NonNull SubtitleDecoder subtitleDecoder,
      AudioSinkFactoryFunction factory) {
    super(context);
    this.factory = factory;
    this.subtitleDecoder = subtitleDecoder;
  }

  @NonNull
  @Override
  public androidx.media3.exoplayer.audio.y_2 buildAudioSink(@NonNull Context context) {
    AudioSinkFactoryFunction factory = this.factory;
    // Both flags are passed as FALSE. The result is cast, so the function must return this sink
    // type or a ClassCastException is thrown.
    return (androidx.media3.exoplayer.audio.y_2) factory.invoke(context, Boolean.FALSE, Boolean.FALSE);
  }

  @Override
  public void buildVideoRenderers(
      @NonNull Context context,
      @NonNull CodecSelector mediaCodecSelector,
      boolean enableDecoderFallback,
      Handler handler,
      PlayerHolder eventListener,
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
