/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioOffloadSupport, written for this
 * project: only the members the app's code reaches (media3 is not served here).
 */
package androidx.media3.exoplayer.audio;

public final class AudioOffloadSupport {
  public static final AudioOffloadSupport DEFAULT_UNSUPPORTED = new AudioOffloadSupport(false, false, false);

  public final boolean isFormatSupported;
  public final boolean isGaplessSupported;
  public final boolean isSpeedChangeSupported;

  private AudioOffloadSupport(boolean isFormatSupported, boolean isGaplessSupported, boolean isSpeedChangeSupported) {
    this.isFormatSupported = isFormatSupported;
    this.isGaplessSupported = isGaplessSupported;
    this.isSpeedChangeSupported = isSpeedChangeSupported;
  }
}
