/*
 * Stand-in for media3's androidx.media3.common.VideoSize, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class VideoSize {
  public static final VideoSize UNKNOWN = new VideoSize(0, 0);

  public final int width;
  public final int height;
  public final float pixelWidthHeightRatio;

  public VideoSize(int width, int height) {
    this(width, height, 1f);
  }

  public VideoSize(int width, int height, float pixelWidthHeightRatio) {
    this.width = width;
    this.height = height;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (!(obj instanceof VideoSize)) {
      return false;
    }
    VideoSize other = (VideoSize) obj;
    return width == other.width && height == other.height && pixelWidthHeightRatio == other.pixelWidthHeightRatio;
  }

  @Override
  public int hashCode() {
    return (217 + width) * 31 * 31 + height * 31 + Float.floatToRawIntBits(pixelWidthHeightRatio);
  }
}
