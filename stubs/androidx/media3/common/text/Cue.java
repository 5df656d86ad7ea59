/*
 * Stand-in for media3's androidx.media3.common.text.Cue, written for this project: only the members
 * the app's code calls (media3 is not served here).
 */
package androidx.media3.common.text;

import androidx.annotation.Nullable;

public final class Cue {
  @Nullable public final CharSequence text;

  /** The cue's image, or null for a text cue. */
  @Nullable public final android.graphics.Bitmap bitmap;

  public Cue(@Nullable CharSequence text) {
    this.text = text;
    this.bitmap = null;
  }

  /**
   * media3's full constructor (private there; the app's TTML code, merged into
   * foreground.ErrorRelay, calls it directly). Only the text and the image are kept here: nothing
   * in this host lays cues out.
   */
  public Cue(
      @Nullable CharSequence text,
      @Nullable android.text.Layout.Alignment textAlignment,
      @Nullable android.text.Layout.Alignment multiRowAlignment,
      @Nullable android.graphics.Bitmap bitmap,
      float line,
      int lineType,
      int lineAnchor,
      float position,
      int positionAnchor,
      int textSizeType,
      float textSize,
      float size,
      float bitmapHeight,
      boolean windowColorSet,
      int windowColor,
      int verticalType,
      float shearDegrees,
      int zIndex) {
    this.text = text;
    this.bitmap = bitmap;
  }

  /**
   * media3's Cue.Builder, with the fields that the app's TTML code (merged into
   * foreground.ErrorRelay) sets directly: private in media3, where setters write them.
   */
  public static final class Builder {
    @Nullable public CharSequence text;
    public float line = -Float.MAX_VALUE;
    public int lineType = Integer.MIN_VALUE;
    public int lineAnchor = Integer.MIN_VALUE;
    public float position = -Float.MAX_VALUE;
    public int textSizeType = Integer.MIN_VALUE;
    public float textSize = -Float.MAX_VALUE;
    public float size = -Float.MAX_VALUE;
    public int verticalType = Integer.MIN_VALUE;

    @Nullable
    public CharSequence getText() {
      return text;
    }

    public Cue build() {
      return new Cue(text, null, null, null, line, lineType, lineAnchor, position, Integer.MIN_VALUE,
          textSizeType, textSize, size, -Float.MAX_VALUE, false, 0xFF000000, verticalType, 0f, 0);
    }
  }
}
