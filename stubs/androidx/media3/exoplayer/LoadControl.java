/*
 * Stand-in for media3's androidx.media3.exoplayer.LoadControl, written for this project (media3 is
 * not served here): the lifecycle calls the stand-in player makes; nothing else is called.
 */
package androidx.media3.exoplayer;

public interface LoadControl {
  default void onPrepared() {}

  default void onStopped() {}

  default void onReleased() {}
}
