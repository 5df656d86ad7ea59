/*
 * Stand-in for media3's androidx.media3.exoplayer.mediacodec.MediaCodecUtil, written for this
 * project: only the members the app's code calls (media3 is not served here). No decoders are
 * reported: the stand-in decodes nothing.
 */
package androidx.media3.exoplayer.mediacodec;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import java.util.Collections;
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
    return Collections.emptyList();
  }

  /** The alternative codec MIME type to try for a format (Dolby Vision's base layer), or null. */
  @Nullable
  public static String getAlternativeCodecMimeType(Format format) {
    return null;
  }
}
