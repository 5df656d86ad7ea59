/*
 * Stand-in for media3's androidx.media3.exoplayer.DefaultRenderersFactory, written for this
 * project: only the members the app's code overrides or sets (media3 is not served here). The
 * stand-in player builds no renderers; buildVideoRenderers has the parameter list the app's build
 * overrides (media3's, less the extension mode and joining time).
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
  protected final Context context;
  public MediaCodecSelector mediaCodecSelector;

  public DefaultRenderersFactory(Context context) {
    this.context = context;
    this.mediaCodecSelector = MediaCodecSelector.DEFAULT;
  }

  public final DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
    this.mediaCodecSelector = mediaCodecSelector;
    return this;
  }

  @Nullable
  protected AudioSink buildAudioSink(Context context) {
    return null;
  }

  protected void buildVideoRenderers(Context context, MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
      ArrayList<Renderer> out) {}
}
