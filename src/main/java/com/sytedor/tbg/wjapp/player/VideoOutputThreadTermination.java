/*
 * Immutable record of four flags from one video-output thread shutdown: quitRequested, terminated,
 * joinTimedOut and skippedJoinOnCurrentThread. Equality and hashing cover all four flags.
 */
package com.sytedor.tbg.wjapp.player;

/**
 * Records whether a bounded video-output thread shutdown completed.
 */
public final class VideoOutputThreadTermination {
  public final boolean quitRequested;

  public final boolean terminated;

  public final boolean joinTimedOut;

  public final boolean skippedJoinOnCurrentThread;

  public VideoOutputThreadTermination(
      boolean quitRequested,
      boolean terminated,
      boolean joinTimedOut,
      boolean skippedJoinOnCurrentThread) {
    this.quitRequested = quitRequested;
    this.terminated = terminated;
    this.joinTimedOut = joinTimedOut;
    this.skippedJoinOnCurrentThread = skippedJoinOnCurrentThread;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof VideoOutputThreadTermination)) {
      return false;
    }
    VideoOutputThreadTermination that = (VideoOutputThreadTermination) o;
    return quitRequested == that.quitRequested
        && terminated == that.terminated
        && joinTimedOut == that.joinTimedOut
        && skippedJoinOnCurrentThread == that.skippedJoinOnCurrentThread;
  }

  @Override
  public int hashCode() {
    // The hash is a 31-chain over the flags in field order, with each false contributing 1237 and
    // each true 1231. With all four false it is 38079808.
    int result = Boolean.hashCode(quitRequested);
    result = 31 * result + Boolean.hashCode(terminated);
    result = 31 * result + Boolean.hashCode(joinTimedOut);
    result = 31 * result + Boolean.hashCode(skippedJoinOnCurrentThread);
    return result;
  }

  @Override
  public String toString() {
    // The text prefix differs from the class name, so logs show this record as
    // ExoPlayerVideoOutputThreadTermination.
    return "ExoPlayerVideoOutputThreadTermination(quitRequested=" + quitRequested
        + ", terminated=" + terminated
        + ", joinTimedOut=" + joinTimedOut
        + ", skippedJoinOnCurrentThread=" + skippedJoinOnCurrentThread
        + ")";
  }
}
