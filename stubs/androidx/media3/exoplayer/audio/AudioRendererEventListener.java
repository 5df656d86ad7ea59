/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioRendererEventListener, written for
 * this project: only the members the app's code reaches (media3 is not served here).
 */
package androidx.media3.exoplayer.audio;

import android.os.Handler;
import androidx.annotation.Nullable;

public interface AudioRendererEventListener {

  default void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

  default void onAudioTrackReleased(AudioSink.AudioTrackConfig audioTrackConfig) {}

  /** Dispatches a renderer's events to its listener on the listener's handler. */
  final class EventDispatcher {
    @Nullable public final Handler handler;
    @Nullable public final AudioRendererEventListener listener;

    public EventDispatcher(@Nullable Handler handler, @Nullable AudioRendererEventListener listener) {
      this.handler = listener != null ? handler : null;
      this.listener = listener;
    }
  }
}
