/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioTrackAudioOutput, written for this
 * project: only the members the app's code reaches (media3 is not served here). It hands each call
 * to its AudioTrack; the position comes from the track's playback head. The shared release
 * executor and its counter are public because the app's code releases them itself.
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.PlaybackParameters;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public final class AudioTrackAudioOutput implements AudioOutput {

  /** Told of changes that affect the audio capabilities. */
  public interface CapabilityChangeListener {
    void onRecoverableWriteError();

    void onRoutedDeviceChanged(AudioDeviceInfo routedDevice);
  }

  /**
   * Follows the routing of an AudioTrack (API 24+). Private in media3; public here with its fields,
   * because the app's code carries its routing callbacks and reads them. The stand-in registers no
   * routing listener itself: {@code listener} stays null until one is set.
   */
  public static final class OnRoutingChangedListenerApi24 {
    public final AudioTrack audioTrack;
    public final CapabilityChangeListener capabilityChangeListener;
    public final Handler playbackThreadHandler;
    @Nullable public AudioRouting.OnRoutingChangedListener listener;

    public OnRoutingChangedListenerApi24(AudioTrack audioTrack, CapabilityChangeListener capabilityChangeListener,
        Handler playbackThreadHandler) {
      this.audioTrack = audioTrack;
      this.capabilityChangeListener = capabilityChangeListener;
      this.playbackThreadHandler = playbackThreadHandler;
    }
  }
  public static final Object releaseExecutorLock = new Object();
  @Nullable public static ExecutorService releaseExecutor;
  public static int pendingReleaseCount;

  public final AudioTrack audioTrack;
  private final AudioTrackPositionTracker audioTrackPositionTracker;
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;

  public AudioTrackAudioOutput(AudioTrack audioTrack) {
    this.audioTrack = audioTrack;
    this.audioTrackPositionTracker = new AudioTrackPositionTracker();
  }

  @Override
  public void play() {
    audioTrack.play();
  }

  @Override
  public void pause() {
    audioTrack.pause();
  }

  @Override
  public boolean write(ByteBuffer buffer, int encodedAccessUnitCount, long presentationTimeUs) throws WriteException {
    int bytes = buffer.remaining();
    int written = audioTrack.write(buffer, bytes, AudioTrack.WRITE_NON_BLOCKING);
    if (written < 0) {
      throw new WriteException(written, false);
    }
    return written == bytes;
  }

  @Override
  public void flush() {
    audioTrack.flush();
  }

  @Override
  public void stop() {
    audioTrack.stop();
  }

  @Override
  public void release() {
    audioTrack.release();
    for (Listener listener : listeners) {
      listener.onReleased();
    }
  }

  @Override
  public void setVolume(float volume) {
    audioTrack.setVolume(volume);
  }

  @Override
  public boolean isOffloadedPlayback() {
    return false;
  }

  @Override
  public int getAudioSessionId() {
    return audioTrack.getAudioSessionId();
  }

  @Override
  public int getSampleRate() {
    return audioTrack.getSampleRate();
  }

  @Override
  public long getBufferSizeInFrames() {
    return audioTrack.getBufferSizeInFrames();
  }

  @Override
  public long getPositionUs() {
    int sampleRate = audioTrack.getSampleRate();
    long frames = audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
    return sampleRate <= 0 ? 0 : frames * 1_000_000L / sampleRate;
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    return playbackParameters;
  }

  @Override
  public boolean isStalled() {
    return false;
  }

  @Override
  public void addListener(Listener listener) {
    listeners.addIfAbsent(listener);
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParams) {
    this.playbackParameters = playbackParams;
  }

  @Override
  public void setOffloadDelayPadding(int delayInFrames, int paddingInFrames) {}

  @Override
  public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
    audioTrack.attachAuxEffect(auxEffectInfo.effectId);
    audioTrack.setAuxEffectSendLevel(auxEffectInfo.sendLevel);
  }

  @Override
  public void setPreferredDevice(@Nullable AudioDeviceInfo preferredDevice) {
    audioTrack.setPreferredDevice(preferredDevice);
  }
}
