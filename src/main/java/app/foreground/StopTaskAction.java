/*
 * Deferred update for one download task. When run, it does nothing unless its generation matches
 * the current owner. It then updates the registry entry, under the registry's lock, only if that
 * entry's generation equals eventId, and refreshes the service notification either way.
 */
package app.foreground;

import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.log.ErrorLog;

import java.util.concurrent.atomic.AtomicLong;

public final class StopTaskAction implements Function0 {
  public final long generation;
  public final String taskKey;
  public final long eventId;
  public final String reasonText;
  public final double progress;
  public final long timestampMs;

  public StopTaskAction(long generation, String taskKey, long eventId, String reasonText, double progress, long timestampMs) {
    this.generation = generation;
    this.taskKey = taskKey;
    this.eventId = eventId;
    this.reasonText = reasonText;
    this.progress = progress;
    this.timestampMs = timestampMs;
  }

  @Override
  public final Object invoke() {
    long gen = this.generation;
    String keyTask = this.taskKey;
    long eventId = this.eventId;
    String reasonText = this.reasonText;
    double progress = this.progress;
    long timestampMs = this.timestampMs;
    // A missing or stale owner skips both the registry update and the notification refresh.
    if (DownloadForegroundHub.ownerMismatchReason(gen) == null) {
      foreground.TaskRegistry taskRegistry = DownloadForegroundHub.taskRegistry;
      synchronized (taskRegistry) {
        DownloadForegroundTask existing = (DownloadForegroundTask) taskRegistry.entries.get(keyTask);
        // Compares the entry's generation with eventId rather than with the owner generation, so
        // an update for a replaced task entry leaves the registry unchanged.
        if (existing != null && existing.generation == eventId) {
          taskRegistry.updateEntry(keyTask, reasonText, progress, timestampMs);
        } else {
          taskRegistry.snapshot();
        }
      }
      // The refresh runs after the lock is released, and it runs even when no entry was updated.
      AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
      XhtDownloadForegroundService.refreshNotification();
    }
    return Unit.INSTANCE;
  }
}
