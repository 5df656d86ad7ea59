/*
 * Stand-in for media3's androidx.media3.common.C, written for this project: only the constants
 * the app's code and the stand-in use (media3 is not served here).
 */
package androidx.media3.common;

public final class C {
  private C() {}

  public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  public static final int RATE_UNSET_INT = Integer.MIN_VALUE + 1;
  public static final int INDEX_UNSET = -1;
  public static final int LENGTH_UNSET = -1;
  public static final int RESULT_END_OF_INPUT = -1;
  public static final long MICROS_PER_SECOND = 1000000L;
  public static final int TRACK_TYPE_UNKNOWN = -1;
  public static final int TRACK_TYPE_DEFAULT = 0;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;
  public static final int TRACK_TYPE_TEXT = 3;
  public static final int DATA_TYPE_UNKNOWN = 0;
  public static final int DATA_TYPE_MEDIA = 1;
  public static final int DATA_TYPE_MANIFEST = 4;
  public static final int ENCODING_INVALID = 0;
  public static final int ENCODING_PCM_16BIT = 2;
  public static final int ENCODING_PCM_8BIT = 3;
  public static final int ENCODING_PCM_FLOAT = 4;
  public static final int ENCODING_PCM_24BIT = 0x15;
  public static final int ENCODING_PCM_32BIT = 0x16;
  public static final int NETWORK_TYPE_UNKNOWN = 0;
  public static final int NETWORK_TYPE_OFFLINE = 1;
  public static final int NETWORK_TYPE_WIFI = 2;
  public static final int NETWORK_TYPE_4G = 5;
  public static final int NETWORK_TYPE_5G_NSA = 10;
  public static final int NETWORK_TYPE_OTHER = 8;
  public static final int AUDIO_SESSION_ID_UNSET = 0;
  public static final int USAGE_MEDIA = 1;
  public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;
}
