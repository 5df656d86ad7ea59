/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioCapabilities, written for this
 * project: only the members the app's code calls (media3 is not served here). An HDMI audio plug
 * intent (AudioManager.ACTION_HDMI_AUDIO_PLUG) that reports a plugged device with its encodings gives
 * those encodings and the device's maximum channel count; otherwise, and without an intent, the
 * capabilities are PCM stereo only.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import java.util.Arrays;

public final class AudioCapabilities {
  public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES = new AudioCapabilities(new int[] {
      C.ENCODING_PCM_16BIT}, 2);

  private final int[] supportedEncodings;
  private final int maxChannelCount;

  public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
    this.supportedEncodings = supportedEncodings.clone();
    this.maxChannelCount = maxChannelCount;
  }

  public static AudioCapabilities getCapabilities(Context context, AudioAttributes audioAttributes,
      @Nullable AudioDeviceInfo routedDevice) {
    return getCapabilitiesInternal(context, null, audioAttributes, routedDevice);
  }

  public static AudioCapabilities getCapabilitiesInternal(Context context, AudioAttributes audioAttributes,
      @Nullable AudioDeviceInfo routedDevice) {
    return getCapabilitiesInternal(context, null, audioAttributes, routedDevice);
  }

  public static AudioCapabilities getCapabilitiesInternal(Context context, @Nullable Intent intent,
      AudioAttributes audioAttributes, @Nullable AudioDeviceInfo routedDevice) {
    if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) != 1) {
      return DEFAULT_AUDIO_CAPABILITIES;
    }
    int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
    if (encodings == null) {
      return DEFAULT_AUDIO_CAPABILITIES;
    }
    return new AudioCapabilities(encodings, intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT,
        DEFAULT_AUDIO_CAPABILITIES.maxChannelCount));
  }

  public boolean supportsEncoding(int encoding) {
    for (int supported : supportedEncodings) {
      if (supported == encoding) {
        return true;
      }
    }
    return false;
  }

  public int getMaxChannelCount() {
    return maxChannelCount;
  }

  // AudioCapabilitiesReceiver tells its listener only of capabilities that differ from the last.
  @Override
  public boolean equals(@Nullable Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AudioCapabilities)) {
      return false;
    }
    AudioCapabilities that = (AudioCapabilities) other;
    return maxChannelCount == that.maxChannelCount
        && Arrays.equals(supportedEncodings, that.supportedEncodings);
  }

  @Override
  public int hashCode() {
    return maxChannelCount + 31 * Arrays.hashCode(supportedEncodings);
  }
}
