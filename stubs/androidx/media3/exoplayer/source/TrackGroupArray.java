/*
 * Stand-in for media3's androidx.media3.exoplayer.source.TrackGroupArray, written for this project:
 * only the members the app's code reaches (media3 is not served here). media3 keeps trackGroups
 * private.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.TrackGroup;
import com.google.common.collect.ImmutableList;

public final class TrackGroupArray {
  public final ImmutableList<TrackGroup> trackGroups;

  public TrackGroupArray(TrackGroup... trackGroups) {
    this.trackGroups = ImmutableList.copyOf(trackGroups);
  }
}
