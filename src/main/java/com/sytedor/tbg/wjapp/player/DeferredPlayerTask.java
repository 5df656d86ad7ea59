/*
 * Runs deferred work on a captured target, chosen by kind. Kind 0 flushes an ExoPlayerBackend
 * pipeline for a generation. Kind 1 logs and publishes the first render of the current media
 * generation, and any other kind drives one tick of a TickScheduler. For the scheduler, the task
 * claims the scheduled tick under the lock and runs onRun outside it. It then takes the lock again
 * to pick the next tick, and posts that tick after releasing the lock. Kind 1 and scheduler tasks
 * whose generation or ticket is no longer current return without effect.
 */
package com.sytedor.tbg.wjapp.player;

import app.fetch.DiagnosticsLogger;
import app.foreground.RunningTick;
import app.foreground.PendingTick;
import app.foreground.TickScheduler;

/**
 * Deferred runnable for player and tick-scheduler work, selected by kind. Stale
 * generations and tickets are ignored.
 */
public final class DeferredPlayerTask implements Runnable {
  public final Object target;
  /**
   * Media generation for kinds 0 and 1; tick ticket for the scheduler kind.
   */
  public final long generation;

  public final int kind;

  /**
   * Always builds kind 0; only the player and generation are kept.
   */
  public DeferredPlayerTask(ExoPlayerBackend player, String logCoreId, long argC, long generation) {
      this.kind = 0;
    this.target = player;
    this.generation = generation;
  }

  public DeferredPlayerTask(Object target, long generation, int kind) {
    this.kind = kind;
    this.target = target;
    this.generation = generation;
  }

  @Override
  public void run() {
      switch(kind) {
          case 0: ((ExoPlayerBackend) this.target).flushPipeline(this.generation);
          break;
          case 1: {
              final ExoPlayerBackend player = (ExoPlayerBackend) this.target;
              final long renderedGenerationId = this.generation;
              // lastPositionMs holds the last generation handled here, so repeated posts log and
              // emit once. For example, with mediaGeneration 7 the first task for 7 proceeds and
              // later ones for 7 return.
              if (player.released || renderedGenerationId != player.mediaGeneration || player.lastPositionMs == renderedGenerationId) return;
              player.lastPositionMs = renderedGenerationId;
              DiagnosticsLogger diagnostics = player.diagnostics;
              final long coreId = player.coreId;
              final long playerInstanceId = player.playerInstanceId;
              final long backendInstanceId = player.backendInstanceId;
              final long sessionId = player.sessionId;
              final String s = "coreId=" + coreId
                      + " playerInstanceId="
                      + playerInstanceId
                      + " backendInstanceId="
                      + backendInstanceId
                      + " mediaSessionId="
                      + sessionId
                      + " mediaGen="
                      + renderedGenerationId
                      + " renderedGen="
                      + renderedGenerationId;
              diagnostics.logRedacted(s);
              player.emitStateUpdate();
          }
          break;
          default: {
              final TickScheduler scheduler = (TickScheduler) this.target;
              final long ticket = this.generation;
              PendingTick nextTick;
              long ownerToken;
              RunningTick runningTick;
              boolean finished;
              synchronized (scheduler.lock) {
                  PendingTick currentTick = scheduler.scheduled;
                  // A missing or different scheduled tick means this post was replaced or
                  // cancelled, so nothing runs.
                  if (currentTick == null || currentTick.ticket != ticket) {
                      return;
                  }
                  nextTick = null;
                  scheduler.scheduled = null;
                  ownerToken = currentTick.ownerToken;
                  // The running tick is recorded so the second locked block can tell whether it
                  // was cleared or replaced while onRun ran.
                  runningTick = scheduler.running = new RunningTick(ownerToken, currentTick.ticket);
                  finished = false;
              }
              // Callback failures are ignored; the tick is then rescheduled for its owner.
              try {
                  // The lock is not held here; a true result means the owner needs no further
                  // tick.
                  finished = (Boolean) scheduler.onRun.invoke(ownerToken);
              } catch (Throwable unused) {
              }
              synchronized (scheduler.lock) {
                  RunningTick currentRunningTick = scheduler.running;
                  if (currentRunningTick == null || currentRunningTick.ticket != ticket) {
                      return;
                  }
                  scheduler.running = null;
                  // A pending ticket set during the run takes priority over the owner. With none
                  // pending, finished false reschedules for ownerToken and finished true schedules
                  // nothing.
                  Long pending = scheduler.pendingTicket;
                  scheduler.pendingTicket = null;
                  if (pending == null) {
                      pending = runningTick.ownerToken;
                      if (finished) {
                          pending = null;
                      }
                  }
                  if (pending != null) {
                      nextTick = scheduler.createTick(pending);
                      scheduler.scheduled = nextTick;
                  }
              }
              if (nextTick != null) {
                  scheduler.postTick(nextTick);
              }
          }
      }
  }
}
