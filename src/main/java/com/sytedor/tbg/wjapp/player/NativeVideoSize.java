package com.sytedor.tbg.wjapp.player;

/**
 * Immutable width and height pair with value equality. Both dimensions must match, so 1920x1080
 * and 1080x1920 are not equal.
 */
public final class NativeVideoSize {
  public final int width;
  public final int height;

  public NativeVideoSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof NativeVideoSize)) {
      return false;
    }
    NativeVideoSize that = (NativeVideoSize) o;
    return width == that.width && height == that.height;
  }

  @Override
  public int hashCode() {
    int result = Integer.hashCode(width);
    // Order matters in the hash: width 2 and height 3 give 2*31+3 = 65, while 3x2 gives 95.
    result = 31 * result + Integer.hashCode(height);
    return result;
  }

  @Override
  public String toString() {
    return "NativeVideoSize(width=" + width + ", height=" + height + ")";
  }
}
