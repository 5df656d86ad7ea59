/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioOutput, written for this project: the
 * members the app's code implements and calls, in the form of the media3 release the app was built
 * against (media3 is not served here; the stand-in player drives no audio output).
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioDeviceInfo;
import androidx.annotation.Nullable;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.PlaybackParameters;
import java.nio.ByteBuffer;

public interface AudioOutput {

  /** Listener for AudioOutput events. */
  interface Listener {
    void onPositionAdvancing(long playoutStartSystemTimeMs);

    void onUnderrun();

    void onReleased();
  }

  /** Thrown when a failure occurs writing to the output. */
  final class WriteException extends Exception {
    public final int errorCode;
    public final boolean isRecoverable;

    public WriteException(int errorCode, boolean isRecoverable) {
      super("AudioOutput write failed: " + errorCode);
      this.errorCode = errorCode;
      this.isRecoverable = isRecoverable;
    }
  }

  void play();

  void pause();

  boolean write(ByteBuffer buffer, int encodedAccessUnitCount, long presentationTimeUs) throws WriteException;

  void flush();

  void stop();

  void release();

  void setVolume(float volume);

  boolean isOffloadedPlayback();

  int getAudioSessionId();

  int getSampleRate();

  long getBufferSizeInFrames();

  long getPositionUs();

  PlaybackParameters getPlaybackParameters();

  boolean isStalled();

  void addListener(Listener listener);

  void setPlaybackParameters(PlaybackParameters playbackParams);

  void setOffloadDelayPadding(int delayInFrames, int paddingInFrames);

  void setAuxEffectInfo(AuxEffectInfo auxEffectInfo);

  void setPreferredDevice(@Nullable AudioDeviceInfo preferredDevice);
}
