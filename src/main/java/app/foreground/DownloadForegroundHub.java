/*
 * Static state and helpers shared by the download foreground service code. Pending starts wait in
 * an insertion-ordered map keyed by task key, each holding a timeout runnable posted on
 * mainHandler. failPendingStarts removes a start, cancels its timeout and answers its callback
 * with a rejected accepted-info map. Owner checks compare a caller's generation with
 * ownerState.end under that object's lock. currentTaskStats merges the task registry snapshot with
 * the number of starts still pending.
 */
package app.foreground;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;
import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import kotlin.jvm.functions.Function0;
import app.log.ErrorLog;
import kotlin.collections.SetsKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class DownloadForegroundHub {
  /**
   * removeCallbacks only cancels what was posted on this same handler, so pending-start timeouts
   * must be posted here for failPendingStarts to cancel them.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  public static final foreground.TaskRegistry taskRegistry = new foreground.TaskRegistry(0);
  public static final LinkedHashMap<String, PendingStart> pendingStarts = new LinkedHashMap<>();
  public static final LinkedHashMap startCallbacks = new LinkedHashMap();
  public static final LinkedHashMap taskStopTimes = new LinkedHashMap();
  /**
   * Its end field holds the current owner generation; ownerMismatchReason reads it while holding
   * this object's monitor.
   */
  public static final ByteRange ownerState = new ByteRange();
  public static final Set validCallNames = SetsKt.setOf(new String[] {"resume_one", "resume_all", "new_download"});

  /**
   * Builds the reply for a start request, with keys in insertion order; for example (7,
   * "stale_owner", false) gives {accepted=false, reason=stale_owner, generation=7}.
   */
  public static Map buildAcceptedInfo(long generation, String reason, boolean accepted) {
    Boolean bool = accepted;
    Pair[] pairArr = new Pair[3];
    pairArr[0] = new Pair("accepted", bool);
    pairArr[1] = new Pair("reason", reason);
    Long gen = generation;
    pairArr[2] = new Pair("generation", gen);
    return MapsKt.mapOf(pairArr);
  }

  /**
   * Same shape as buildAcceptedInfo, but the flag is keyed "opened" and generation comes before
   * reason.
   */
  public static Map buildOpenedInfo(long generation, String reason, boolean opened) {
    Boolean bool = opened;
    Pair[] pairArr = new Pair[3];
    pairArr[0] = new Pair("opened", bool);
    Long gen = generation;
    pairArr[1] = new Pair("generation", gen);
    pairArr[2] = new Pair("reason", reason);
    return MapsKt.mapOf(pairArr);
  }

  /**
   * Keys with no pending entry are skipped, so failing the same key twice invokes its callback
   * only once.
   */
  public static void failPendingStarts(String reason, List taskKeys) {
    for (String key : (List<String>) taskKeys) {
      PendingStart pending = (PendingStart) pendingStarts.remove(key);
      if (pending != null) {
        // Cancels the timeout first, so it cannot later fire for a start that has already been
        // answered here.
        mainHandler.removeCallbacks(pending.timeoutRunnable);
        pending.callback.invoke(buildAcceptedInfo(pending.task.generation, reason, false));
      }
    }
  }

  /**
   * Throws UninitializedPropertyAccessException if the tracker's timeoutGate was never set. When
   * the gate is idle and a service instance exists, it posts a ForegroundTaskRunnable to the main
   * thread. Otherwise it only refreshes the notification, and only while at least one task is
   * active.
   */
  public static void retryForegroundService() {
    ForegroundTimeoutTracker tracker = ForegroundTimeoutTracker.instance;
    ForegroundSession gate = ForegroundTimeoutTracker.timeoutGate;
    if (gate == null) {
      Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
      throw null;
    }
    if (gate.isIdle()) {
      AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
      XhtDownloadForegroundService service = XhtDownloadForegroundService.instance;
      if (service != null) {
        new Handler(Looper.getMainLooper())
            .post(new ForegroundTaskRunnable(service, 0));
      }
    } else if (currentTaskStats().activeCount > 0) {
      AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
      XhtDownloadForegroundService.refreshNotification();
    }
  }

  /**
   * On the main thread the action finishes before this returns. From any other thread it is queued
   * and runs later, so callers must not rely on its effects right away.
   */
  public static void runOnMainThread(Function0 action) {
    if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
      action.invoke();
    } else {
      mainHandler.post(new InvokeRunnable(action, 3));
    }
  }

  /**
   * Returns null when the generation matches the current owner. For example, with ownerState.end =
   * 5, generation 5 gives null, 4 gives "stale_owner", and 0 gives "missing_owner" without taking
   * the lock.
   */
  public static String ownerMismatchReason(long generation) {
    if (generation <= 0) return "missing_owner";
    ByteRange lockObj = ownerState;
    synchronized (lockObj) {
      return generation == lockObj.end ? null : "stale_owner";
    }
  }

  /**
   * Keeps the registry snapshot's task ids, active count and latest title, and replaces its last
   * field with the current number of pending starts.
   */
  public static ForegroundSnapshot currentTaskStats() {
    ForegroundSnapshot base = taskRegistry.snapshot();
    int newCount = pendingStarts.size();
    return new ForegroundSnapshot(
        base.activeTaskIds, base.activeCount, base.latestTitle, newCount);
  }
}
