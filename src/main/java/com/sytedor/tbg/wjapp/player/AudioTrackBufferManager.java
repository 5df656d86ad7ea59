/*
 * Shortens an AudioTrack's startup delay and later gives it back its full buffer. The constructor
 * reads the full buffer size. For sdkInt 31 or higher it lowers the start threshold; below 31 it
 * shrinks the buffer itself and sets growPending. checkBufferGrowth then restores the full buffer
 * once the track plays and its head has moved past the position saved at construction. Outcomes go
 * to logger, and only the first failure also goes to failureReporter through reportOnce.
 */
package com.sytedor.tbg.wjapp.player;

import android.media.AudioTrack;
import android.os.Build;

import app.sequence.MappingLambda;
import kotlin.ranges.RangesKt;

/**
 * Lowers an AudioTrack's start threshold (SDK 31+) or buffer size for startup,
 * restores the full buffer once playback advances, and reports the first failure.
 */
public final class AudioTrackBufferManager {
  public final int sdkInt;
  /**
   * Full buffer size in frames, read once at construction. It is 0 if the read threw or returned
   * 0, and then no resizing is attempted at all.
   */
  public final int bufferFrames;
  public final int startFrames;
  public final androidx.lifecycle.m_2 trackHolder;
  public final MappingLambda logger;
  public final MappingLambda failureReporter;
  /**
   * Becomes true only on the below-31 path, and only after the buffer was actually shrunk. It is
   * cleared before any grow attempt, so the grow is tried at most once.
   */
  public boolean growPending;
  public boolean disabled;
  public boolean errorReported;
  /**
   * Head position at construction, read as an unsigned 32-bit value. It is never updated
   * afterwards, so forward progress is always measured from that point.
   */
  public long lastHeadPosition;

  public AudioTrackBufferManager(
      int sdkInt,
      int startFrames,
      androidx.lifecycle.m_2 trackHolder,
      MappingLambda logger,
      MappingLambda failureReporter) {
    this.sdkInt = sdkInt;
    this.startFrames = startFrames;
    this.trackHolder = trackHolder;
    this.logger = logger;
    this.failureReporter = failureReporter;
    int full = 0;
    try {
      full = ((AudioTrack) trackHolder.b).getBufferSizeInFrames();
    } catch (RuntimeException init) {
      growPending = false;
      logger.invoke("init_failed=" + init.getClass().getSimpleName());
      reportOnce("init_failed=" + init.getClass().getSimpleName());
      // The full size is still unknown here, so no fallback resize happens.
      if (sdkInt < 31 && full > 0) {
        try {
          int l = ((AudioTrack) trackHolder.b).setBufferSizeInFrames(full);
          logger.invoke("fallback full=" + full
              + " result=" + l
              + " effective=" + ((AudioTrack) trackHolder.b).getBufferSizeInFrames());
        } catch (RuntimeException fallback) {
          logger.invoke("fallback_failed=" + fallback.getClass().getSimpleName());
        }
      }
    }
    bufferFrames = full;

    AudioTrack track = (AudioTrack) trackHolder.b;
    if (!disabled && bufferFrames > 0) {
      growPending = false;
      try {
        // The head position is an int that wraps. Masking with 0xffffffffL reads it as unsigned,
        // so -1 becomes 4294967295.
        lastHeadPosition = track.getPlaybackHeadPosition() & 0xffffffffL;
        // Clamp the start size into the range 1 to bufferFrames. For example, startFrames 0 gives
        // 1, and 10000 with a 4096-frame buffer gives 4096.
        int target = RangesKt.coerceIn(startFrames, 1, bufferFrames);
        if (sdkInt >= 31) {
          int platformSdk = Build.VERSION.SDK_INT;
          // If sdkInt is 31 or higher but the device runs an older platform, result and threshold
          // stay -1. That fails the success check below, so the attempt is reported.
          int result = platformSdk >= 31 ? track.setStartThresholdInFrames(target) : -1;
          int threshold = platformSdk >= 31 ? track.getStartThresholdInFrames() : -1;
          int effective = track.getBufferSizeInFrames();
          String message = "start sdk=" + sdkInt
              + " full=" + bufferFrames
              + " target=" + target
              + " result=" + result
              + " threshold=" + threshold
              + " effective=" + effective;
          logger.invoke(message);
          // Success needs three things: the call accepted, the threshold equal to the target, and
          // the buffer still at full size.
          if (result >= 0 && threshold == target && effective == bufferFrames) {
            return;
          }
          reportOnce(message);
        } else {
          growPending = true;
          int result = track.setBufferSizeInFrames(target);
          int effective = track.getBufferSizeInFrames();
          // The full buffer is restored later only if it was actually reduced.
          growPending = effective < bufferFrames;
          String message = "start sdk=" + sdkInt
              + " full=" + bufferFrames
              + " target=" + target
              + " result=" + result
              + " effective=" + effective;
          logger.invoke(message);
          if (result >= 0 && effective == target) {
            return;
          }
          reportOnce(message);
        }
      } catch (RuntimeException start) {
        growPending = false;
        logger.invoke("start_failed=" + start.getClass().getSimpleName());
        reportOnce("start_failed=" + start.getClass().getSimpleName());
        // After a failure below 31, try to put the full buffer back so the track is not left
        // reduced.
        if (sdkInt < 31 && bufferFrames > 0) {
          try {
            int l = track.setBufferSizeInFrames(bufferFrames);
            logger.invoke("fallback full=" + bufferFrames
                + " result=" + l
                + " effective=" + track.getBufferSizeInFrames());
          } catch (RuntimeException fallback) {
            logger.invoke("fallback_failed=" + fallback.getClass().getSimpleName());
          }
        }
      }
    }
  }

  public void checkBufferGrowth() {
    AudioTrack track = (AudioTrack) trackHolder.b;
    if (disabled || !growPending) {
      return;
    }

    try {
      long position = track.getPlaybackHeadPosition() & 0xffffffffL;
      // Forward distance is taken modulo 2^32, so a wrap still counts: last 0xFFFFFFF0 and now
      // 0x10 give 0x20, which is 32 frames. A value of 0x80000000 or more means the head moved
      // back, and no movement gives 0; both skip the grow.
      long advanced = (position - lastHeadPosition) & 0xffffffffL;
      if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
          || advanced < 1L
          || advanced >= 0x80000000L) {
        return;
      }

      // Clear the flag before resizing so a failed or partial grow is not retried on later calls.
      growPending = false;
      int result = track.setBufferSizeInFrames(bufferFrames);
      int effective = track.getBufferSizeInFrames();
      long finalPos = track.getPlaybackHeadPosition() & 0xffffffffL;
      String message = "grow full=" + bufferFrames
          + " result=" + result
          + " effective=" + effective
          + " head=" + finalPos
          + " restored=" + (effective == bufferFrames);
      logger.invoke(message);
      if (result >= 0 && effective == bufferFrames) {
        return;
      }
      reportOnce(message);
    } catch (RuntimeException growFailed) {
      growPending = false;
      logger.invoke("progress_failed=" + growFailed.getClass().getSimpleName());
      reportOnce("progress_failed=" + growFailed.getClass().getSimpleName());
      if (sdkInt < 31 && bufferFrames > 0) {
        try {
          int l = track.setBufferSizeInFrames(bufferFrames);
          logger.invoke("fallback full=" + bufferFrames
              + " result=" + l
              + " effective=" + track.getBufferSizeInFrames());
        } catch (RuntimeException fallback) {
          logger.invoke("fallback_failed=" + fallback.getClass().getSimpleName());
        }
      }
    }
  }

  /**
   * Only the first message reaches failureReporter. Later messages are dropped here, though
   * callers still pass them to logger.
   */
  public void reportOnce(String message) {
    if (errorReported) {
      return;
    }
    errorReported = true;
    failureReporter.invoke(message);
  }
}
