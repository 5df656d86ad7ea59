/*
 * Feeds a BandwidthEstimator from an ExoPlayer through two callers of updateStats: a
 * self-reposting runnable on the player's looper and a player listener. updateStats reads formats,
 * position, buffer, speed and state. Under the estimator's monitor it then derives the wall-clock
 * buffer, the draining trend and a byte-rate demand into a new BufferingSnapshot. Setting stopped
 * ends the loop and turns later updates into no-ops.
 */
package com.sytedor.tbg.wjapp.player;

import android.os.Handler;
import androidx.media3.exoplayer.ExoPlayerImpl;
import app.fetch.BandwidthEstimator;
import app.fetch.BufferingSnapshot;
import java.util.concurrent.TimeUnit;
import app.log.ErrorLog;
import androidx.media3.common.Player;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;

/**
 * Samples player state every 250 ms and on player events, and turns it into the
 * bandwidth estimator's buffering snapshot.
 */
public final class PlaybackStatsUpdater implements Runnable, Player.Listener {
  public final ExoPlayerImpl player;
  public final Handler handler;
  public final BandwidthEstimator demand;
  public boolean stopped;

  public PlaybackStatsUpdater(ExoPlayerImpl player, BandwidthEstimator demand) {
    this.player = player;
    this.demand = demand;
    // The handler uses the player's application looper, so run and the listener execute on the
    // thread verifyApplicationThread expects.
    this.handler = new Handler(player.applicationLooper);
    // Cheap callback for state transitions.
    player.listeners.add(this);
    // Steady sampling for continuous bandwidth estimation.
    handler.post(this);
  }

  @Override
  public void run() {
    if (stopped) return;
    updateStats();
    handler.postDelayed(this, 250);
  }

  @Override
  public void onEvents(Player player, Player.Events events) {
    updateStats();
  }

  /**
   * Updates the estimator's buffering snapshot from the current player state.
   */
  public void updateStats() {
    if (stopped) return;

    ExoPlayerImpl player = this.player;
    player.verifyApplicationThread();
    Format audio = player.audioFormat;
    player = this.player;
    player.verifyApplicationThread();
    Format video = player.videoFormat;
    // Total bitrate; -1 when an audio track is present but its bitrate is unknown.
    long bitrate = 0;
    // For example, video 2_000_000 with audio 128_000 gives 2_128_000, and video with no audio
    // track keeps the video bitrate alone.
    if (video != null && video.bitrate >= 0) bitrate += video.bitrate;
    long audioBitrate = 0;
    if (audio != null && audio.bitrate > 0) {
      audioBitrate = audio.bitrate;
    } else if (audio != null) {
      audioBitrate = -1;
    }
    if (audioBitrate > 0) {
      bitrate += audioBitrate;
    } else if (audio != null) {
      bitrate = -1;
    }
    int state = this.player.getPlaybackState();
    long positionMs = Math.max(0L, this.player.getCurrentPosition());
    this.player.verifyApplicationThread();
    long bufferMs = Math.max(0L, Util.usToMs(this.player.playbackInfo.totalBufferedDurationUs));
    this.player.verifyApplicationThread();
    double speed = this.player.playbackInfo.playbackParameters.speed; // 1 = normal
    // States 3 and 2 are Player.STATE_READY and STATE_BUFFERING, and suppression reason 0 means
    // none.
    boolean active = this.player.getPlayWhenReady()
        && this.player.getPlaybackSuppressionReason() == 0
        && (state == 3 || state == 2);
    boolean buffering = state == 2;
    long nowNanos = System.nanoTime();
    BandwidthEstimator demand = this.demand;
    synchronized (demand) {
      if (demand.released) {
        return;
      }
      // NaN, infinite, zero or negative speeds fall back to 1.0. For example, 6000 ms of buffer at
      // speed 2.0 becomes 3000 wall-clock ms.
      double effectiveSpeed = !Double.isFinite(speed) || !(speed > 0.0) ? 1.0 : speed;
      // Buffered media expressed in wall-clock time at the current speed.
      long wallBufferMs = (long) (Math.max(0L, bufferMs) / effectiveSpeed);
      long lastSampleNanos = demand.lastSampleNanos;
      long elapsedMs = lastSampleNanos == 0L ? 0L : TimeUnit.NANOSECONDS.toMillis(nowNanos - lastSampleNanos);
      // The first sample, a change of activity or speed, or a position jump restarts the trend window.
      boolean reset = demand.lastSampleNanos == 0L
          || active != demand.lastActive
          || effectiveSpeed != demand.lastSpeed
          || Math.abs(positionMs - demand.lastPositionMs) > Math.max(2000.0, elapsedMs * effectiveSpeed + 1000.0);
      // For example, 250 ms after the last sample at speed 1.0 the allowed jump is max(2000, 1250)
      // = 2000 ms, so a 2500 ms position change resets.
      if (reset) {
        demand.trendStartNanos = nowNanos;
        demand.trendBufferMs = wallBufferMs;
        demand.bufferDraining = false;
      } else if (nowNanos - demand.trendStartNanos >= TimeUnit.SECONDS.toNanos(1L)) {
        // Checked once per second of an unbroken window. For example, a drop from 5000 to 4850
        // counts as draining, while 5000 to 4950 does not.
        demand.bufferDraining = wallBufferMs < demand.trendBufferMs - 100L;
        demand.trendStartNanos = nowNanos;
        demand.trendBufferMs = wallBufferMs;
      }
      // A non-positive bitrate, including -1, falls back to the stored estimate. Demand is bytes
      // per second at speed, e.g. 2_128_000 at 1.5 gives 399_000.
      double bitrateEstimate = bitrate > 0L ? bitrate : demand.bitrateEstimate;
      demand.snapshot = new BufferingSnapshot(
          nowNanos,
          active,
          buffering,
          wallBufferMs,
          bitrateEstimate * effectiveSpeed / 8.0,
          effectiveSpeed,
          demand.bufferDraining,
          !reset);
      demand.lastPositionMs = positionMs;
      demand.lastSampleNanos = nowNanos;
      demand.lastActive = active;
      demand.lastSpeed = effectiveSpeed;
      long lastLogNanos = demand.lastLogNanos;
      // Runs on the first sample, on a reset, or once two seconds have passed since the last call.
      if (lastLogNanos == 0L || nowNanos - lastLogNanos >= TimeUnit.SECONDS.toNanos(2L) || reset) {
        demand.lastLogNanos = nowNanos;
        ErrorLog.log();
      }
    }
  }
}
