/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.MediaCodecAudioRenderer, written for this
 * project: only the members the app's code reaches (media3 is not served here; the stand-in player
 * renders nothing). media3 keeps these fields private.
 */
package androidx.media3.exoplayer.audio;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.Renderer;

public class MediaCodecAudioRenderer extends BaseRenderer {

  /**
   * The renderer's listener on its AudioSink. media3 makes it an inner class; the app's code
   * reaches its renderer, so here it is a nested class holding the renderer in a public field.
   */
  public static final class AudioSinkListener implements AudioSink.Listener {
    public final MediaCodecAudioRenderer renderer;

    public AudioSinkListener(MediaCodecAudioRenderer renderer) {
      this.renderer = renderer;
    }
  }

  public final AudioRendererEventListener.EventDispatcher eventDispatcher;
  @Nullable public Renderer.WakeupListener wakeupListener;
  public boolean hasPendingReportedSkippedSilence;

  public MediaCodecAudioRenderer(AudioRendererEventListener.EventDispatcher eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }
}
