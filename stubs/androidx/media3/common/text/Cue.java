/*
 * Stand-in for media3's androidx.media3.common.text.Cue, written for this project: only the members
 * the app's code calls (media3 is not served here).
 */
package androidx.media3.common.text;

import androidx.annotation.Nullable;

public final class Cue {
  @Nullable public final CharSequence text;

  public Cue(@Nullable CharSequence text) {
    this.text = text;
  }
}
