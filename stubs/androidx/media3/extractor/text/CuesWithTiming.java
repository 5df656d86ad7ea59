/*
 * Stand-in for media3's androidx.media3.extractor.text.CuesWithTiming, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;
import com.google.common.collect.ImmutableList;
import java.util.List;

public final class CuesWithTiming {
  public final ImmutableList<Cue> cues;
  public final long startTimeUs;
  public final long durationUs;
  public final long endTimeUs;

  public CuesWithTiming(List<Cue> cues, long startTimeUs, long durationUs) {
    this.cues = ImmutableList.copyOf(cues);
    this.startTimeUs = startTimeUs;
    this.durationUs = durationUs;
    this.endTimeUs = startTimeUs == Long.MIN_VALUE + 1 || durationUs == Long.MIN_VALUE + 1
        ? Long.MIN_VALUE + 1
        : startTimeUs + durationUs;
  }
}
