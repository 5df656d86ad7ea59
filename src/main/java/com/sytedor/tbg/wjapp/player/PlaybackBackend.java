package com.sytedor.tbg.wjapp.player;

import android.view.Surface;

/**
 * Backend contract for the native player.
 */
public interface PlaybackBackend {
  // Lifecycle.
  void play();
  String getBackendName();
  void pause();
  void releaseWithReason(String reason);
  void reportError(int errorCode, String errorMessage, boolean mpvFallbackEligible);

  /**
   * Defaults to false; a backend reports true only by overriding this.
   */
  default boolean supportsSurfaceReplacement() {
    return false;
  }

  // Media input and runtime controls.
  void openWithRetry(NativePlayerOpenRequest request);
  void seekTo(long positionMs);
  void setSpeed(float speed);
  void setVolume(float volume);
  void setMuted(boolean muted);
  void setDecoderConfig(VideoScaleMode mode);

  // Surface and state readback.
  void attachSurface(int width, int height, Surface surface, String platformSessionId);
  void detachSurface(Surface surface, String owner);
  NativePlayerBackendSnapshot getPlaybackInfo();

  // Build identity, loop flag, and dropping the media (PlayerCore's memory-pressure fallback and
  // idle park pass their reason).
  long getBackendInstanceId();
  void setLooping(boolean looping);
  void clearMedia(String reason);
}
