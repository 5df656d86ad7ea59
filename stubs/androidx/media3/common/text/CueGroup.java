/*
 * Stand-in for media3's androidx.media3.common.text.CueGroup, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common.text;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class CueGroup {
  public static final CueGroup EMPTY_TIME_ZERO = new CueGroup(ImmutableList.of(), 0);

  public final ImmutableList<Object> cues;
  public final long presentationTimeUs;

  public CueGroup(List<?> cues, long presentationTimeUs) {
    this.cues = ImmutableList.copyOf(cues);
    this.presentationTimeUs = presentationTimeUs;
  }
}
