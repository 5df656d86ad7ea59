/*
 * Stand-in for media3's androidx.media3.extractor.text.ttml.TtmlNode, written for this project:
 * only the members the app's TTML code (merged into foreground.ErrorRelay) calls (media3 is not
 * served here; package-private there, as are these methods). No TTML parser runs in this host, so a
 * node here is a childless node with no text and no image, a region id and its times: the
 * traversals find no image and no text, and only a p node has event times.
 */
package androidx.media3.extractor.text.ttml;

import android.util.Pair;
import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class TtmlNode {
  public static final String TAG_P = "p";

  public final String tag;
  public final long startTimeUs;
  public final long endTimeUs;
  public final String regionId;

  public TtmlNode(String tag, long startTimeUs, long endTimeUs, String regionId) {
    this.tag = tag;
    this.startTimeUs = startTimeUs;
    this.endTimeUs = endTimeUs;
    this.regionId = regionId;
  }

  public void getEventTimes(TreeSet<Long> out, boolean descendsPNode) {
    if (descendsPNode || TAG_P.equals(tag)) {
      if (startTimeUs != C.TIME_UNSET) {
        out.add(startTimeUs);
      }
      if (endTimeUs != C.TIME_UNSET) {
        out.add(endTimeUs);
      }
    }
  }

  public void traverseForImage(long timeUs, String inheritedRegion, List<Pair<String, String>> regionImageList) {}

  public void traverseForText(long timeUs, boolean descendsPNode, String inheritedRegion,
      Map<String, Cue.Builder> regionOutputs) {}

  public void traverseForStyle(long timeUs, Map<String, ?> globalStyles, Map<String, TtmlRegion> regionMaps,
      String inheritedRegion, Map<String, Cue.Builder> regionOutputs) {}
}
