/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioTrackAudioOutput, written for this
 * project: only the members the app's code reaches (media3 is not served here). It holds the
 * AudioTrack; nothing drives it. The shared release executor and its counter are public because the
 * app's code releases them itself.
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioTrack;
import androidx.annotation.Nullable;
import java.util.concurrent.ExecutorService;

public final class AudioTrackAudioOutput implements AudioOutput {
  public static final Object releaseExecutorLock = new Object();
  @Nullable public static ExecutorService releaseExecutor;
  public static int pendingReleaseCount;

  public final AudioTrack audioTrack;
  private final AudioTrackPositionTracker audioTrackPositionTracker;

  public AudioTrackAudioOutput(AudioTrack audioTrack) {
    this.audioTrack = audioTrack;
    this.audioTrackPositionTracker = new AudioTrackPositionTracker();
  }

  @Override
  public void release() {
    audioTrack.release();
  }
}
