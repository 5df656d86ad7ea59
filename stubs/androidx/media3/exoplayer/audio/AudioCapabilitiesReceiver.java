/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver, written for this
 * project: only the members the app's code reaches (media3 is not served here).
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;

/**
 * Unlike media3, nothing registers for system broadcasts; listener calls come only from
 * onNewAudioCapabilities, with no registered-state check.
 */
public final class AudioCapabilitiesReceiver {

  public interface Listener {
    void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
  }

  public final Context context;
  private final Listener listener;
  public AudioAttributes audioAttributes;
  @Nullable public AudioDeviceInfo routedDevice;
  @Nullable private AudioCapabilities audioCapabilities;

  public AudioCapabilitiesReceiver(Context context, Listener listener, AudioAttributes audioAttributes,
      @Nullable AudioDeviceInfo routedDevice) {
    this.context = context.getApplicationContext();
    this.listener = listener;
    this.audioAttributes = audioAttributes;
    this.routedDevice = routedDevice;
  }

  public void onNewAudioCapabilities(AudioCapabilities newAudioCapabilities) {
    if (!newAudioCapabilities.equals(audioCapabilities)) {
      audioCapabilities = newAudioCapabilities;
      listener.onAudioCapabilitiesChanged(newAudioCapabilities);
    }
  }
}
