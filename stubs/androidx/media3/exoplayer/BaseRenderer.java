/*
 * Stand-in for media3's androidx.media3.exoplayer.BaseRenderer, written for this project: only the
 * members the app's code reaches (media3 is not served here; the stand-in player renders nothing).
 * media3 keeps these fields private.
 */
package androidx.media3.exoplayer;

import androidx.annotation.Nullable;

public abstract class BaseRenderer implements Renderer {
  public final Object lock = new Object();
  @Nullable public RendererCapabilities.Listener rendererCapabilitiesListener;
}
