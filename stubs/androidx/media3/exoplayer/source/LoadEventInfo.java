/*
 * Stand-in for media3's androidx.media3.exoplayer.source.LoadEventInfo, written for this project:
 * the app's code only passes it along (media3 is not served here).
 */
package androidx.media3.exoplayer.source;

import android.net.Uri;

public final class LoadEventInfo {
  public final Uri uri;

  public LoadEventInfo(Uri uri) {
    this.uri = uri;
  }
}
