/*
 * Immutable record of one start request still waiting for acknowledgement: the task, the callback
 * that will receive the result map, and the timeout runnable that fires if no answer comes.
 * Equality and hashing cover all three fields.
 */
package app.foreground;

public final class PendingStart {
  public final DownloadForegroundTask task;
  public final ResultCallback callback;
  /**
   * DownloadForegroundHub.failPendingStarts removes this runnable from the main handler before
   * invoking the callback.
   */
  public final AckTimeoutTask timeoutRunnable;

  public PendingStart(DownloadForegroundTask downloadForegroundTask, ResultCallback resultCallback, AckTimeoutTask ackTimeoutTask) {
    this.task = downloadForegroundTask;
    this.callback = resultCallback;
    this.timeoutRunnable = ackTimeoutTask;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof PendingStart)) {
      return false;
    }
    PendingStart pendingStart = (PendingStart) obj;
    return this.task.equals(pendingStart.task) && this.callback.equals(pendingStart.callback) && this.timeoutRunnable.equals(pendingStart.timeoutRunnable);
  }

  public final int hashCode() {
    // Works out to (task * 31 + callback) * 31 + timeoutRunnable, matching the field order that
    // equals compares.
    return this.timeoutRunnable.hashCode() + ((this.callback.hashCode() + (this.task.hashCode() * 31)) * 31);
  }

  @Override
  public final String toString() {
    return "PendingStart(task=" + this.task + ", callback=" + this.callback + ", timeoutRunnable=" + this.timeoutRunnable + ")";
  }
}
