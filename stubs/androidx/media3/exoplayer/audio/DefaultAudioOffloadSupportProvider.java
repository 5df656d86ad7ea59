/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.DefaultAudioOffloadSupportProvider, written
 * for this project: only the members the app's code reaches (media3 is not served here). There is
 * no offload here, so every format is reported unsupported.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;

public final class DefaultAudioOffloadSupportProvider implements DefaultAudioSink.AudioOffloadSupportProvider {

  public DefaultAudioOffloadSupportProvider() {}

  @Override
  public AudioOffloadSupport getAudioOffloadSupport(Format format, AudioAttributes audioAttributes) {
    return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
  }
}
