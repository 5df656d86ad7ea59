/*
 * Stand-in for media3's androidx.media3.exoplayer.RendererCapabilities, written for this project:
 * only the members the app's code reaches (media3 is not served here).
 */
package androidx.media3.exoplayer;

public interface RendererCapabilities {

  /** Listener for changes of a renderer's capabilities (the track selector). */
  interface Listener {
    void onRendererCapabilitiesChanged(Renderer renderer);
  }
}
