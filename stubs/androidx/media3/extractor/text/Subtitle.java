/*
 * Stand-in for media3's androidx.media3.extractor.text.Subtitle, written for this project: only the
 * members the app's code implements (media3 is not served here).
 */
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;
import java.util.List;

public interface Subtitle {
  int getNextEventTimeIndex(long timeUs);

  int getEventTimeCount();

  long getEventTime(int index);

  List<Cue> getCues(long timeUs);
}
