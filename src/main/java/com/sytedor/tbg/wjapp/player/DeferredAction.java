/*
 * Runs one Kotlin callback argument against the captured target, with the behaviour picked by
 * kind. Kind 0 posts a generation's render follow-up onto the player's handler. Kind 1 releases a
 * backend after a failed switch, and kind 2 tests whether an attachment is in a list. Any other
 * kind caps a reflected audio timestamp poller's sample interval. Callers must pair kind and
 * target correctly, since a mismatch fails on the casts with ClassCastException.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Single-argument player callbacks, selected by kind.
 */
public final class DeferredAction implements Function1 {

  /**
   * Its type depends on kind: ExoPlayerBackend, PlayerBackendType, an ArrayList of attachments, or
   * ClockCompatController.
   */
  public final Object target;

  public final int kind;

  public DeferredAction(int kind, Object target) {
    this.target = target;
    this.kind = kind;
  }

  @Override
  public Object invoke(Object o) {
    switch(kind) {
      case 0:  {
              final ExoPlayerBackend player = (ExoPlayerBackend) target;
              final long generation = (Long) o;
              // Hands the generation to DeferredPlayerTask kind 1, which then runs on the player's
              // handler thread instead of inline in this call.
              player.handler.post(new DeferredPlayerTask(player, generation, 1));
          return Unit.INSTANCE;
      }
      case 1: {
              final PlayerBackendType targetBackend = (PlayerBackendType) target;
              final PlaybackBackend backendToRelease = (PlaybackBackend) o;
              Intrinsics.checkNotNullParameter(backendToRelease, "backendToRelease");
              // The reason names the backend that failed to take over, e.g.
              // "switchBackendReplacementFailed:mpv" for PlayerBackendType.MPV.
              backendToRelease.releaseWithReason("switchBackendReplacementFailed:".concat(targetBackend.label));
              return Unit.INSTANCE;
      }
      case 2: {
              final ArrayList<Object> attachments  = (ArrayList<Object>) target;
              final PlayerAttachment attachment = (PlayerAttachment) o;
              Intrinsics.checkNotNullParameter(attachment, "attachment");
              // Matching is by identity, not equals, and the result is a boxed Boolean; an empty
              // list yields false.
              boolean z = false;
              if (!attachments.isEmpty()) {
                  for (final Object a : attachments) {
                      if (a == attachment) {
                          z = true;
                          break;
                      }
                  }
              }
              return z;
      }
      default: {
          final ClockCompatController controller = (ClockCompatController) target;
          AudioTrackClockReflector access = (AudioTrackClockReflector) o;
          Intrinsics.checkNotNullParameter(access, "access");
          try {
              Field sampleIntervalField = access.sampleIntervalField;
              // Any reflection failure, including IllegalAccessException, escapes unwrapped
              // through sneakyThrow.
              Object positionTracker = access.getPositionTracker(controller.audioOutput);
              Object tracker = access.timestampPollerField.get(positionTracker);
              if (tracker == null){
                  throw new IllegalStateException("Required value was null.");
              }
              Object poller = tracker;
              // The interval is lowered to 100_000 only when the poller state reads 2 and the
              // current interval is larger; otherwise the poller is left untouched.
              if (access.pollerStateField.getInt(poller) == 2 && sampleIntervalField.getLong(poller) > 100_000L) {
                  sampleIntervalField.setLong(poller, 100_000L);
                  sampleIntervalField.getLong(poller);
              }
          } catch (Throwable error) {
              throw sneakyThrow(error);
          }
          return Unit.INSTANCE;
      }
    }
  }

  /** Rethrows reflection failures unchanged without declaring them. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so any Throwable, checked or not, leaves unchanged; the RuntimeException
    // return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

}
