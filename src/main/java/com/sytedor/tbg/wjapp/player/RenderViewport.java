package com.sytedor.tbg.wjapp.player;

/**
 * Rectangle given by an origin and a size, with value equality over all four ints. toString writes
 * the origin as x and y.
 */
public final class RenderViewport {
  public final int originX;
  public final int originY;
  public final int width;
  public final int height;

  public RenderViewport(int originX, int originY, int width, int height) {
    this.originX = originX;
    this.originY = originY;
    this.width = width;
    this.height = height;
  }

  @Override
  public int hashCode() {
    // The hash is a 31-chain over originX, originY, width and height, in that order. For example,
    // (0,0,2,3) hashes to 2*31+3 = 65.
    int result = Integer.hashCode(originX);
    result = 31 * result + Integer.hashCode(originY);
    result = 31 * result + Integer.hashCode(width);
    result = 31 * result + Integer.hashCode(height);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RenderViewport)) {
      return false;
    }
    RenderViewport that = (RenderViewport) o;
    if (originX != that.originX) {
      return false;
    }
    if (originY != that.originY) {
      return false;
    }
    if (width != that.width) {
      return false;
    }
    if (height != that.height) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "RenderViewport(x=" + originX + ", y=" + originY + ", width=" + width + ", height=" + height + ")";
  }
}
