/*
 * Stand-in for media3's androidx.media3.exoplayer.mediacodec.MediaCodecInfo, written for this
 * project: only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer.mediacodec;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import androidx.media3.common.Format;
import androidx.annotation.Nullable;

public final class MediaCodecInfo {
  public final String name;
  public final String mimeType;
  public final String codecMimeType;
  @Nullable public final CodecCapabilities capabilities;
  public final boolean hardwareAccelerated;
  public final boolean softwareOnly;
  public final boolean vendor;

  public MediaCodecInfo(String name, String mimeType, String codecMimeType, @Nullable CodecCapabilities capabilities,
      boolean hardwareAccelerated, boolean softwareOnly, boolean vendor) {
    this.name = name;
    this.mimeType = mimeType;
    this.codecMimeType = codecMimeType;
    this.capabilities = capabilities;
    this.hardwareAccelerated = hardwareAccelerated;
    this.softwareOnly = softwareOnly;
    this.vendor = vendor;
  }

  // media3 keeps these two private. Profile, level and bit depth are not checked here: every listed
  // decoder is taken to play the format.
  public boolean isCodecProfileAndLevelSupported(Context context, Format format, boolean checkPerformanceCapabilities) {
    return true;
  }

  public boolean isCompressedAudioBitDepthSupported(Format format) {
    return true;
  }
}
