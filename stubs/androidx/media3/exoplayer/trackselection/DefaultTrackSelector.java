/*
 * Stand-in for media3's androidx.media3.exoplayer.trackselection.DefaultTrackSelector, written for
 * this project: only the members the app's code reaches (media3 is not served here; the stand-in
 * player selects no tracks). media3 keeps these fields private.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

public class DefaultTrackSelector implements RendererCapabilities.Listener {

  /** The selector's parameters. */
  public static final class Parameters {}

  public final Object lock = new Object();
  public Parameters parameters = new Parameters();

  @Override
  public void onRendererCapabilitiesChanged(Renderer renderer) {}
}
