/*
 * Stand-in for media3's androidx.media3.common.audio.AudioBecomingNoisyManager, written for this
 * project: only the members the app's code reaches (media3 is not served here). The app's code holds
 * the bodies of the receiver's unregistration and of its noisy callback, so isEnabled, private in
 * media3, is public here, and the receiver, a private inner class in media3, is a nested class
 * holding its manager and its listener in public fields.
 */
package androidx.media3.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public final class AudioBecomingNoisyManager {

  /** Listener for becoming noisy events. */
  public interface Listener {
    void onAudioBecomingNoisy();
  }

  /** Tells the listener, while the manager is enabled, that audio is becoming noisy. */
  public static final class AudioBecomingNoisyReceiver extends BroadcastReceiver {
    public final AudioBecomingNoisyManager manager;
    public final Listener listener;

    public AudioBecomingNoisyReceiver(AudioBecomingNoisyManager manager, Listener listener) {
      this.manager = manager;
      this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && manager.isEnabled) {
        listener.onAudioBecomingNoisy();
      }
    }
  }

  public boolean isEnabled;
}
