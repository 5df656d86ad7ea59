/*
 * Builds a frame-fence diagnostics line from the player's swap mode, the process id, and the core,
 * player and backend ids. Each of the three listener callbacks returns unless player.s() is true,
 * then goes through the shared five-second throttle in logIfDue.
 */
package com.sytedor.tbg.wjapp.player;

import android.os.SystemClock;
import androidx.lifecycle.m_2;

/** Rate-limits frame-fence breadcrumbs for long-running playback diagnostics. */
public final class PlaybackFrameFenceLogger {
  public final m_2 player;
  public final long coreId;
  public final long playerInstanceId;
  public final long backendInstanceId;
  /**
   * Elapsed-realtime of the last breadcrumb. It is seeded at construction, so the first one comes
   * no sooner than five seconds later.
   */
  public long lastLogTimeMs;

  public PlaybackFrameFenceLogger(
      m_2 player, long coreId, long playerInstanceId, long backendInstanceId) {
    this.player = player;
    this.coreId = coreId;
    this.playerInstanceId = playerInstanceId;
    this.backendInstanceId = backendInstanceId;
    lastLogTimeMs = SystemClock.elapsedRealtime();
  }

  public void onPlaybackEvent(int reason) {
    if (!player.s()) {
      return;
    }
    logIfDue();
  }

  public void onPlayingChanged(boolean playing) {
    if (!player.s()) {
      return;
    }
    logIfDue();
  }

  public void onLoadingChanged(boolean loading) {
    if (!player.s()) {
      return;
    }
    logIfDue();
  }

  /** Builds the breadcrumb at most once every five seconds. */
  public void logIfDue() {
    long nowElapsed = SystemClock.elapsedRealtime();
    // For example, with the last breadcrumb at 10_000, a call at 14_999 is skipped, while 15_000
    // proceeds and moves lastLogTimeMs.
    if (nowElapsed - lastLogTimeMs < 5_000L) {
      return;
    }
    lastLogTimeMs = nowElapsed;
    toLogString();
  }

  /** Formats active frame-fence wiring for diagnostics and capture analysis. */
  public String toLogString() {
    // player.b must hold a GlSwapMode, or this cast throws ClassCastException.
    String modeName = ((GlSwapMode) player.b).wireName;
    long elapsedMs = SystemClock.elapsedRealtime();
    int pid = android.os.Process.myPid();
    StringBuilder sb = new StringBuilder();
    sb.append("eventSource=exo_frame_fence")
        .append(" mode=")
        .append(modeName)
        .append(" elapsedMs=")
        .append(elapsedMs)
        .append(" pid=")
        .append(pid)
        .append(" coreId=")
        .append(coreId)
        .append(" playerInstanceId=")
        .append(playerInstanceId)
        .append(" backendInstanceId=")
        .append(backendInstanceId);
    return sb.toString();
  }
}
