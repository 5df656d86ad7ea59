/*
 * Stops the video output's render thread and gathers failures from cleanup steps. terminate calls
 * quitSafely on the render thread and waits up to one second for it to end; runAndRecordFirstError
 * runs one step, reports success, and keeps the first error thrown.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function0;
import java.util.concurrent.atomic.AtomicReference;

public final class SafeThreadQuitter {
  public volatile boolean initialized;
  public volatile boolean released;
  public ExoVideoOutputLifecycleResult releaseResult;
  public final androidx.lifecycle.m_2 holder;

  public SafeThreadQuitter(androidx.lifecycle.m_2 m2) {
    this.holder = m2;
  }

  public static boolean runAndRecordFirstError(Function0 producer, AtomicReference atomicReference) {
    try {
      producer.invoke();
      return true;
    } catch (Throwable th) {
      // The first failure is stored; any later, different throwable is attached to it as
      // suppressed, so one reference carries all errors.
      Throwable th2 = (Throwable) atomicReference.get();
      if (th2 == null) {
        atomicReference.set(th);
      } else if (th != th2) {
        ExceptionsKt.addSuppressed(th2, th);
      }
      return false;
    }
  }

  public final VideoOutputThreadTermination terminate() {
    boolean stopped;
    ExoPlayerVideoOutput exoPlayerVideoOutput = (ExoPlayerVideoOutput) this.holder.b;
    boolean quitSafely = exoPlayerVideoOutput.renderThread.quitSafely();
    if (!exoPlayerVideoOutput.renderThread.isAlive()) {
      return new VideoOutputThreadTermination(quitSafely, true, false, false);
    }
    // Joining from the render thread itself could never see it end, so this case returns at once
    // with the last flag set.
    if (Thread.currentThread() == exoPlayerVideoOutput.renderThread) {
      return new VideoOutputThreadTermination(quitSafely, false, false, true);
    }
    try {
      exoPlayerVideoOutput.renderThread.join(1000L);
      stopped = !exoPlayerVideoOutput.renderThread.isAlive();
    } catch (InterruptedException unused) {
      // Restores the interrupt flag so callers can still observe it.
      Thread.currentThread().interrupt();
      stopped = false;
    }
    boolean terminated = stopped || !exoPlayerVideoOutput.renderThread.isAlive();
    return new VideoOutputThreadTermination(quitSafely, terminated, !terminated, false);
  }
}
