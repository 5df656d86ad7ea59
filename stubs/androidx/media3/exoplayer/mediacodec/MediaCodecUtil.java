/*
 * Stand-in for media3's androidx.media3.exoplayer.mediacodec.MediaCodecUtil, written for this
 * project: only the members the app's code calls (media3 is not served here). The decoders are the
 * host's (android.media.MediaCodecList), in its order: every decoder that supports the MIME type and
 * offers, or does not require, secure and tunneled playback as asked.
 */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.os.Build;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
  private MediaCodecUtil() {}

  /** Scores a decoder; MediaCodecUtil sorts decoders by score. */
  public interface ScoreProvider<T> {
    int getScore(T t);
  }

  public static class DecoderQueryException extends Exception {
    public DecoderQueryException(Throwable cause) {
      super("Failed to query underlying media codecs", cause);
    }
  }

  public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
      throws DecoderQueryException {
    ArrayList<MediaCodecInfo> decoders = new ArrayList<>();
    try {
      for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
        if (codec.isEncoder()) {
          continue;
        }
        for (String codecMimeType : codec.getSupportedTypes()) {
          if (!codecMimeType.equalsIgnoreCase(mimeType)) {
            continue;
          }
          CodecCapabilities capabilities = codec.getCapabilitiesForType(codecMimeType);
          if (offers(capabilities, CodecCapabilities.FEATURE_SecurePlayback, secure)
              && offers(capabilities, CodecCapabilities.FEATURE_TunneledPlayback, tunneling)) {
            boolean api29 = Build.VERSION.SDK_INT >= 29;
            decoders.add(new MediaCodecInfo(codec.getName(), mimeType, codecMimeType, capabilities,
                api29 && codec.isHardwareAccelerated(), api29 && codec.isSoftwareOnly(), api29 && codec.isVendor()));
          }
          break;
        }
      }
    } catch (RuntimeException e) {
      throw new DecoderQueryException(e);
    }
    return decoders;
  }

  /** Whether the decoder can play as asked: with the feature when wanted, without it when not. */
  private static boolean offers(CodecCapabilities capabilities, String feature, boolean wanted) {
    return wanted ? capabilities.isFeatureSupported(feature) : !capabilities.isFeatureRequired(feature);
  }

  /** The alternative codec MIME type to try for a format (Dolby Vision's base layer), or null. */
  @Nullable
  public static String getAlternativeCodecMimeType(Format format) {
    return null;
  }
}
