/*
 * Stand-in for media3's androidx.media3.exoplayer.Renderer, written for this project (media3 is not
 * served here). The stand-in player renders nothing, so no member is called.
 */
package androidx.media3.exoplayer;

public interface Renderer {

  /** Listener to wake up the player's playback thread (offloaded audio). */
  interface WakeupListener {
    void onWakeup();
  }
}
