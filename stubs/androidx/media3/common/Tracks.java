/*
 * Stand-in for media3's androidx.media3.common.Tracks, written for this project: only the members
 * the app's code calls (media3 is not served here). The stand-in player reports Tracks.EMPTY.
 */
package androidx.media3.common;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class Tracks {
  public static final Tracks EMPTY = new Tracks(ImmutableList.of());

  public static final class Group {
    public final int length;
    public final TrackGroup mediaTrackGroup;
    public final boolean adaptiveSupported;
    public final int[] trackSupport;
    public final boolean[] trackSelected;

    /**
     * Unlike media3, this constructor doesn't check trackSupport and trackSelected lengths against
     * the group, and it keeps adaptiveSupported true even for a one-track group.
     */
    public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport,
        boolean[] trackSelected) {
      this.length = mediaTrackGroup.length;
      this.mediaTrackGroup = mediaTrackGroup;
      this.adaptiveSupported = adaptiveSupported;
      this.trackSupport = trackSupport.clone();
      this.trackSelected = trackSelected.clone();
    }

    public int getType() {
      return mediaTrackGroup.type;
    }

    public Format getTrackFormat(int trackIndex) {
      return mediaTrackGroup.getFormat(trackIndex);
    }

    public boolean isTrackSelected(int trackIndex) {
      return trackSelected[trackIndex];
    }
  }

  public final ImmutableList<Group> groups;

  public Tracks(List<Group> groups) {
    this.groups = ImmutableList.copyOf(groups);
  }

  public ImmutableList<Group> getGroups() {
    return groups;
  }

  public boolean isEmpty() {
    return groups.isEmpty();
  }
}
