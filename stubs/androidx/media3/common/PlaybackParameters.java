/*
 * Stand-in for media3's androidx.media3.common.PlaybackParameters, written for this project: only
 * the members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class PlaybackParameters {
  public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

  public final float speed;
  public final float pitch;

  public PlaybackParameters(float speed) {
    this(speed, 1f);
  }

  public PlaybackParameters(float speed, float pitch) {
    if (!(speed > 0) || !(pitch > 0)) {
      throw new IllegalArgumentException();
    }
    this.speed = speed;
    this.pitch = pitch;
  }

  public long getMediaTimeUsForPlayoutTimeMs(long timeMs) {
    // Media3 first rounds speed times 1000 to a whole number of microseconds per millisecond and
    // then multiplies. This stub multiplies in floating point and truncates, so its results can
    // differ.
    return (long) (timeMs * 1000 * speed);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof PlaybackParameters)) {
      return false;
    }
    PlaybackParameters other = (PlaybackParameters) obj;
    return speed == other.speed && pitch == other.pitch;
  }

  @Override
  public int hashCode() {
    return 31 * (527 + Float.floatToRawIntBits(speed)) + Float.floatToRawIntBits(pitch);
  }

  @Override
  public String toString() {
    return "PlaybackParameters(speed=" + speed + ", pitch=" + pitch + ")";
  }
}
