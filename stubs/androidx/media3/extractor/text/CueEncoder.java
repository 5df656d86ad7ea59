/*
 * Stand-in for media3's androidx.media3.extractor.text.CueEncoder, written for this project: only
 * the members the app's code calls (media3 is not served here). Nothing is rendered here, so the
 * cues are not serialized: the encoded form is empty.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;
import java.util.List;

public final class CueEncoder {

  public byte[] encode(List<Cue> cues, long durationUs) {
    return new byte[0];
  }
}
