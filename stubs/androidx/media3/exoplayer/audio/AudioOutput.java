/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioOutput, written for this project: only
 * the members the app's code calls so far (media3 is not served here).
 */
package androidx.media3.exoplayer.audio;

public interface AudioOutput {
  void release();
}
