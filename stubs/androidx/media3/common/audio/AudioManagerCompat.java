/*
 * Stand-in for media3's androidx.media3.common.audio.AudioManagerCompat, written for this project:
 * only the members the app's code reaches (media3 is not served here). The app's code stores the
 * AudioManager that media3 looks up on its background executor, so the field media3 keeps private
 * is public here.
 */
package androidx.media3.common.audio;

import android.content.Context;
import android.media.AudioManager;
import androidx.annotation.Nullable;

public final class AudioManagerCompat {
  @Nullable public static AudioManager audioManager;

  /** The AudioManager, looked up once (media3 looks it up on its background executor). */
  public static synchronized AudioManager getAudioManager(Context context) {
    if (audioManager == null) {
      audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
    return audioManager;
  }

  private AudioManagerCompat() {}
}
