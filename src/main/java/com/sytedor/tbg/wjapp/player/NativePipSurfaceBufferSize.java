/*
 * Immutable width and height pair with value equality, so two sizes with the same dimensions
 * compare equal and hash alike.
 */
package com.sytedor.tbg.wjapp.player;

/**
 * Native PiP buffer dimensions.
 */
public final class NativePipSurfaceBufferSize {
  public final int width;
  public final int height;

  public NativePipSurfaceBufferSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof NativePipSurfaceBufferSize)) {
      return false;
    }
    NativePipSurfaceBufferSize that = (NativePipSurfaceBufferSize) other;
    return this.width == that.width && this.height == that.height;
  }

  @Override
  public int hashCode() {
    int result = Integer.hashCode(width);
      // For example, 1920 by 1080 gives 31 * 1920 + 1080 = 60600, while 1080 by 1920 gives 35400.
      return 31 * result + Integer.hashCode(height);
  }

  @Override
  public String toString() {
    return "NativePipSurfaceBufferSize(width=" + width + ", height=" + height + ")";
  }
}
