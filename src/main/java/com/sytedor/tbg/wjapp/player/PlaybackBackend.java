package com.sytedor.tbg.wjapp.player;

import android.view.Surface;

/**
 * Backend contract for the native player.
 */
public interface PlaybackBackend {
  // Lifecycle.
  void prepare();
  String getBackendName();
  void release();
  void releaseWithReason(String reason);
  void reportError(int errorCode, String errorMessage, boolean mpvFallbackEligible);

  /**
   * Defaults to false; a backend reports true only by overriding this.
   */
  default boolean supportsSurfaceReplacement() {
    return false;
  }

  // Media input and runtime controls.
  void setMediaUrl(String mediaUrl);
  void openWithRetry(NativePlayerOpenRequest request);
  void seekTo(long positionMs);
  void setPlaybackSpeed(float speed);
  void setVolume(float volume);
  void setMuted(boolean muted);
  void setDecoderConfig(VideoScaleMode mode);

  // Surface and state readback.
  void attachSurface(int width, int height, Surface surface, String platformSessionId);
  void replaceSurface(Surface surface, String reason);
  NativePlayerBackendSnapshot getPlaybackInfo();
  long getPositionMs();

  void setPlayWhenReady(boolean playWhenReady);
}
