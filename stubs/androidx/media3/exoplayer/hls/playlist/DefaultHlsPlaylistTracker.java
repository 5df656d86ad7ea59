/*
 * Stand-in for media3's androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker, written
 * for this project: only the members the app's code reaches, public here (media3 is not served
 * here; the stand-in player tracks no HLS playlists, so a bundle's load fetches nothing).
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;
import java.util.HashMap;

public final class DefaultHlsPlaylistTracker {

  /** Holds and loads one media playlist. */
  public final class MediaPlaylistBundle {
    public final Uri playlistUrl;
    public boolean loadPending;

    public MediaPlaylistBundle(Uri playlistUrl) {
      this.playlistUrl = playlistUrl;
    }

    public void loadPlaylist(boolean allowDeliveryDirectives) {
      loadPlaylistImmediately(playlistUrl);
    }

    public void loadPlaylistImmediately(Uri playlistRequestUri) {}
  }

  public final HashMap<Uri, MediaPlaylistBundle> playlistBundles = new HashMap<>();
}
