/*
 * Immutable request made of a URL, a play-when-ready flag and a start position in milliseconds. It
 * has a copy helper and value equality over all three fields.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

public final class OpenRequest {
  public final String url;
  public final boolean playWhenReady;
  public final long positionMs;

  /**
   * positionMs comes first in the parameter list, ahead of url.
   */
  public OpenRequest(long positionMs, String url, boolean playWhenReady) {
    this.url = url;
    this.playWhenReady = playWhenReady;
    this.positionMs = positionMs;
  }

  /**
   * Builds a copy that always keeps the source url. Mask bit 2 keeps the source playWhenReady and
   * bit 4 keeps the source positionMs, in place of the passed values. With mask 6 the result
   * equals the source; with mask 4 only playWhenReady comes from the argument.
   */
  public static OpenRequest copy(OpenRequest source, boolean playWhenReady, long positionMs, int mask) {
    String url = source.url;
    if ((mask & 2) != 0) {
      playWhenReady = source.playWhenReady;
    }
    if ((mask & 4) != 0) {
      positionMs = source.positionMs;
    }
    return new OpenRequest(positionMs, url, playWhenReady);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(positionMs) + (url.hashCode() * 31 + Boolean.hashCode(playWhenReady)) * 31;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Open(url=");
    sb.append(url);
    sb.append(", playWhenReady=");
    sb.append(playWhenReady);
    sb.append(", positionMs=");
    return sb.append(positionMs).append(")").toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OpenRequest)) {
      return false;
    }
    OpenRequest that = (OpenRequest) o;
    if (!Intrinsics.areEqual(url, that.url)) {
      return false;
    }
    if (playWhenReady != that.playWhenReady) {
      return false;
    }

    return positionMs == that.positionMs;
  }
}
