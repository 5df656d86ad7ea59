/*
 * Stand-in for media3's androidx.media3.common.TrackGroup, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

public final class TrackGroup {
  public final int length;
  public final String id;
  public final int type;
  private final Format[] formats;

  public TrackGroup(String id, Format... formats) {
    this.id = id;
    this.formats = formats;
    this.length = formats.length;
    String mime = formats.length > 0 ? formats[0].sampleMimeType : null;
    this.type = MimeTypes.isAudio(mime) ? C.TRACK_TYPE_AUDIO : MimeTypes.isVideo(mime) ? C.TRACK_TYPE_VIDEO
        : C.TRACK_TYPE_UNKNOWN;
  }

  public Format getFormat(int index) {
    return formats[index];
  }
}
