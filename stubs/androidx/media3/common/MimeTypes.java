/*
 * Stand-in for media3's androidx.media3.common.MimeTypes, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class MimeTypes {
  private MimeTypes() {}

  public static final String BASE_TYPE_VIDEO = "video";
  public static final String BASE_TYPE_AUDIO = "audio";
  public static final String VIDEO_H264 = "video/avc";
  public static final String VIDEO_H265 = "video/hevc";
  public static final String AUDIO_AAC = "audio/mp4a-latm";
  public static final String AUDIO_RAW = "audio/raw";
  public static final String APPLICATION_M3U8 = "application/x-mpegURL";
  public static final String APPLICATION_RTSP = "application/x-rtsp";
  public static final String APPLICATION_MPD = "application/dash+xml";
  public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";

  public static boolean isAudio(@Nullable String mimeType) {
    return BASE_TYPE_AUDIO.equals(getTopLevelType(mimeType));
  }

  public static boolean isVideo(@Nullable String mimeType) {
    return BASE_TYPE_VIDEO.equals(getTopLevelType(mimeType));
  }

  @Nullable
  public static String getTopLevelType(@Nullable String mimeType) {
    if (mimeType == null) {
      return null;
    }
    int indexOfSlash = mimeType.indexOf('/');
    if (indexOfSlash == -1) {
      return null;
    }
    return mimeType.substring(0, indexOfSlash);
  }

  public static String normalizeMimeType(String mimeType) {
    switch (mimeType) {
      case "audio/x-flac":
        return "audio/flac";
      case "audio/mp3":
        return "audio/mpeg";
      case "audio/x-wav":
        return "audio/wav";
      default:
        return mimeType;
    }
  }
}
