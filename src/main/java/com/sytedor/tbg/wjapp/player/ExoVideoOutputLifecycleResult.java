/*
 * Immutable value describing how one run of the video output's lifecycle ended: readiness, the
 * failure stage, whether a task was posted, waited for and cleaned up, any scheduler or work
 * error, and how the render thread terminated. Equality and hashing cover all nine fields, so two
 * results with the same flags and the same Throwable instances compare equal.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

public final class ExoVideoOutputLifecycleResult {
  public final boolean ready;
  public final VideoOutputFailureStage failureStage;
  public final boolean taskPosted;
  public final boolean waitCompleted;
  public final boolean cleanupCompleted;
  public final boolean cleanupTimedOut;
  public final Throwable schedulerError;
  public final Throwable workError;
  public final VideoOutputThreadTermination termination;

  /**
   * The last argument is a bit mask that overrides arguments: bit 1 set makes ready false (clear
   * gives true), bit 2 nulls the stage, bit 32 forces cleanupTimedOut false, and bits 64, 128 and
   * 256 null the scheduler error, work error and termination. taskPosted, waitCompleted and
   * cleanupCompleted always come straight from their arguments. Example: i = 0 gives ready true
   * with every argument kept; i = 3 gives ready false and a null stage.
   */
  public ExoVideoOutputLifecycleResult(VideoOutputFailureStage initStage, boolean taskPosted, boolean waitCompleted, boolean cleanupCompleted, boolean cleanupTimedOut, Throwable schedulerError, Throwable workError, VideoOutputThreadTermination termination, int i) {
    boolean ready = (i & 1) == 0;
    VideoOutputFailureStage stage = (i & 2) != 0 ? null : initStage;
    boolean timedOut = (i & 32) != 0 ? false : cleanupTimedOut;
    Throwable scheduler = (i & 64) != 0 ? null : schedulerError;
    Throwable work = (i & 128) != 0 ? null : workError;
    VideoOutputThreadTermination threadTermination = (i & 256) != 0 ? null : termination;
    this.ready = ready;
    this.failureStage = stage;
    this.taskPosted = taskPosted;
    this.waitCompleted = waitCompleted;
    this.cleanupCompleted = cleanupCompleted;
    this.cleanupTimedOut = timedOut;
    this.schedulerError = scheduler;
    this.workError = work;
    this.termination = threadTermination;
  }

  @Override
  public final int hashCode() {
    int i = Boolean.hashCode(this.ready) * 31;
    VideoOutputFailureStage initStage = this.failureStage;
    // Standard fold with multiplier 31 over the fields in declaration order, where a null
    // reference contributes 0.
    int iD = (((((i + (initStage == null ? 0 : initStage.hashCode())) * 31 + Boolean.hashCode(this.taskPosted)) * 31 + Boolean.hashCode(this.waitCompleted)) * 31 + Boolean.hashCode(this.cleanupCompleted)) * 31 + Boolean.hashCode(this.cleanupTimedOut)) * 31;
    Throwable th = this.schedulerError;
    int iHashCode = (iD + (th == null ? 0 : th.hashCode())) * 31;
    Throwable th2 = this.workError;
    int iHashCode2 = (iHashCode + (th2 == null ? 0 : th2.hashCode())) * 31;
    VideoOutputThreadTermination videoOutputThreadTermination = this.termination;
    return iHashCode2 + (videoOutputThreadTermination != null ? videoOutputThreadTermination.hashCode() : 0);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ExoVideoOutputLifecycleResult)) {
      return false;
    }
    ExoVideoOutputLifecycleResult exoVideoOutputLifecycleResult = (ExoVideoOutputLifecycleResult) obj;
    // Throwable does not override equals, so the two error fields match only when they hold the
    // same instance or are both null.
    return this.ready == exoVideoOutputLifecycleResult.ready && this.failureStage == exoVideoOutputLifecycleResult.failureStage && this.taskPosted == exoVideoOutputLifecycleResult.taskPosted && this.waitCompleted == exoVideoOutputLifecycleResult.waitCompleted && this.cleanupCompleted == exoVideoOutputLifecycleResult.cleanupCompleted && this.cleanupTimedOut == exoVideoOutputLifecycleResult.cleanupTimedOut && Intrinsics.areEqual(this.schedulerError, exoVideoOutputLifecycleResult.schedulerError) && Intrinsics.areEqual(this.workError, exoVideoOutputLifecycleResult.workError) && Intrinsics.areEqual(this.termination, exoVideoOutputLifecycleResult.termination);
  }

  @Override
  public final String toString() {
    return "ExoPlayerVideoOutputLifecycleResult(ready=" + this.ready + ", failureStage=" + this.failureStage + ", taskPosted=" + this.taskPosted + ", waitCompleted=" + this.waitCompleted + ", cleanupCompleted=" + this.cleanupCompleted + ", cleanupTimedOut=" + this.cleanupTimedOut + ", schedulerError=" + this.schedulerError + ", workError=" + this.workError + ", termination=" + this.termination + ")";
  }
}
