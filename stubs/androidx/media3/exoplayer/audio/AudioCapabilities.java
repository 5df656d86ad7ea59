/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioCapabilities, written for this
 * project: only the members the app's code calls (media3 is not served here). Capabilities are PCM
 * stereo only; no HDMI or passthrough encodings are reported.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;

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
    return DEFAULT_AUDIO_CAPABILITIES;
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
}
