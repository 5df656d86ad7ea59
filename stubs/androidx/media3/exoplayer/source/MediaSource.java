/*
 * Stand-in for media3's androidx.media3.exoplayer.source.MediaSource, written for this project:
 * only the members the app's code and the stand-in player use (media3 is not served here).
 */
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;

public interface MediaSource {

  interface Factory {
    MediaSource createMediaSource(MediaItem mediaItem);
  }

  final class MediaPeriodId {
    public final Object periodUid;
    public final int adGroupIndex;
    public final int adIndexInAdGroup;
    public final long windowSequenceNumber;
    public final int nextAdGroupIndex;

    public MediaPeriodId(Object periodUid) {
      this(periodUid, -1, -1, -1, -1);
    }

    public MediaPeriodId(Object periodUid, long windowSequenceNumber) {
      this(periodUid, -1, -1, windowSequenceNumber, -1);
    }

    private MediaPeriodId(Object periodUid, int adGroupIndex, int adIndexInAdGroup, long windowSequenceNumber,
        int nextAdGroupIndex) {
      this.periodUid = periodUid;
      this.adGroupIndex = adGroupIndex;
      this.adIndexInAdGroup = adIndexInAdGroup;
      this.windowSequenceNumber = windowSequenceNumber;
      this.nextAdGroupIndex = nextAdGroupIndex;
    }

    public MediaPeriodId copyWithPeriodUid(Object newPeriodUid) {
      return periodUid.equals(newPeriodUid) ? this
          : new MediaPeriodId(newPeriodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber, nextAdGroupIndex);
    }

    /**
     * Only the non-ad constructors are public in this stub, so an id built outside this class has
     * adGroupIndex -1 and isAd gives false; media3 also has a public constructor that takes an ad
     * group and an ad index.
     */
    public boolean isAd() {
      return adGroupIndex != -1;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof MediaPeriodId)) {
        return false;
      }
      MediaPeriodId other = (MediaPeriodId) obj;
      return periodUid.equals(other.periodUid) && adGroupIndex == other.adGroupIndex
          && adIndexInAdGroup == other.adIndexInAdGroup && windowSequenceNumber == other.windowSequenceNumber
          && nextAdGroupIndex == other.nextAdGroupIndex;
    }

    @Override
    public int hashCode() {
      int result = 17;
      result = 31 * result + periodUid.hashCode();
      result = 31 * result + adGroupIndex;
      result = 31 * result + adIndexInAdGroup;
      result = 31 * result + (int) windowSequenceNumber;
      return 31 * result + nextAdGroupIndex;
    }
  }

  MediaItem getMediaItem();
}
