/*
 * Runs one of several deferred actions as a single Function0, choosing the branch by the integer
 * kind given at construction and reading first and second as that branch's two arguments. invoke
 * casts the two operands to the types the chosen branch needs, then does that branch's work:
 * warming an engine, running an action after a foreground-stop ownership check, stopping the
 * download service on a system timeout, entering the foreground with a fallback notification,
 * releasing video output resources, or forwarding an event to a player's sink. Any throwable from
 * a branch reaches the caller unchanged through sneakyThrow. Kind 1 returns a Boolean and every
 * other path returns Unit.INSTANCE.
 */
package app.foreground;

import android.app.Notification;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.Choreographer;
import android.view.Surface;

import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import com.sytedor.tbg.wjapp.player.NativeNodeProbeBatch;
import com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput;
import com.sytedor.tbg.wjapp.player.NativePlayerPlugin;
import com.sytedor.tbg.wjapp.player.SafeThreadQuitter;
import com.sytedor.tbg.wjapp.player.SinkEntry;
import com.sytedor.tbg.wjapp.player.VideoOutputCleanupTask;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.ExceptionsKt;
import io.flutter.plugin.common.EventChannel.EventSink;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import app.sequencing.FlowOperator;
import androidx.lifecycle.m_2;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The fields are final, so one instance always runs the same branch; first and second must have
 * the types that kind's branch casts them to, or invoke throws ClassCastException.
 */
public final class DispatchTask implements Function0 {
   /**
    * Values 0 to 8 select their own branches; any other value, including a negative one, falls
    * into the default event-forwarding branch.
    */
   public final int kind;
   public final Object first;
   public final Object second;

   public DispatchTask(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke() {
      try {
         switch (this.kind) {
            case 0: {
               Context context = (Context) this.first;
               Map extras = (Map) this.second;
               // Does nothing while an activity start or an open delivery is pending.
               if (!EngineManager.activityStartPending && !EngineManager.openDeliveryScheduled) {
                  // The same "warm" label and extras map go to both engine acquisition and
                  // invocation, and the two nulls and the trailing int are passed through
                  // unchanged.
                  EngineManager.invokeOnEngineDefault(EngineManager.acquireEngine(context, "warm", extras), "warm", extras, null, null, 56);
               }
               return Unit.INSTANCE;
            }
            case 1: {
               Function0 action = (Function0) this.first;
               PhysicalIdentity token = (PhysicalIdentity) this.second;
               boolean runnable;
               // Ownership, lifecycle state and the stopping flag are read together under
               // ForegroundStopCoordinator.lock, but the action itself runs only after that lock
               // is released.
               synchronized (ForegroundStopCoordinator.lock) {
                  ServiceSession state = ForegroundStopCoordinator.ledger;
                  runnable = state.isOwnedBy(token) && state.state == InstanceState.CREATED && !state.isStopping();
               }
               boolean invoked = false;
               if (runnable) {
                  action.invoke();
                  invoked = true;
               }
               // False means the token did not own the ledger, the state was not CREATED, or a
               // stop was in progress, so the action was skipped.
               return invoked;
            }
            case 2: {
               XhtDownloadForegroundService service = (XhtDownloadForegroundService) this.first;
               ObjectRef outcomeRef = (ObjectRef) this.second;
               PhysicalRegistration registration = service.physicalRegistration;
               // A lateinit-style check: the Intrinsics call throws
               // UninitializedPropertyAccessException, so the following throw null is never
               // reached.
               if (registration == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("physicalRegistration");
                  throw null;
               }
               PhysicalIdentity token = registration.identity;
               // The two method references wrap the service's stop requests so the coordinator can
               // call them while it prepares and performs the stop.
               MethodReference stopSelf = new MethodReference(0, service, XhtDownloadForegroundService.class,
                     "requestPhysicalStopSelf", "requestPhysicalStopSelf()V", 0, 0, 8);
               MethodReference stopForeground = new MethodReference(0, service, XhtDownloadForegroundService.class,
                     "requestPhysicalStopForeground", "requestPhysicalStopForeground()V", 0, 0, 9);
               FlowOperator stopLock = ForegroundStopCoordinator.startGate;
               ReentrantLock lock = (ReentrantLock) stopLock.lock;
               // Only prepareStop runs under the startGate lock; the finally block releases the
               // lock even if prepareStop throws, and the stop itself runs after unlocking.
               lock.lock();
               StopRequest request;
               try {
                  request = ForegroundStopCoordinator.prepareStop(token, "system_timeout", stopSelf, stopForeground);
               } finally {
                  lock.unlock();
               }
               StopTransaction outcome = ForegroundStopCoordinator.stop(token, "system_timeout", request);
               // The outcome is stored before its status is checked, so the caller holding
               // outcomeRef can inspect the transaction even when its error is rethrown below.
               outcomeRef.element = outcome;
               StopStatus status = outcome.status;
               if (status instanceof StopFailure) {
                  throw ((StopFailure) status).error;
               }
               return Unit.INSTANCE;
            }
            case 3: {
               StartAttempt attempt = (StartAttempt) this.first;
               XhtDownloadForegroundService service = (XhtDownloadForegroundService) this.second;
               try {
                  service.enterForeground(service.buildNotification());
               } catch (RuntimeException primary) {
                  // Only the exception's class name is recorded, not its message.
                  attempt.primaryError = primary.getClass().getName();
                  // Retry with a minimal placeholder notification before rethrowing the original failure
                  try {
                     // The fallback notification is ongoing, alerts only once, hides its timestamp
                     // and uses priority -1, the low priority level.
                     Notification notification = service.createNotificationBuilder().setSmallIcon(2131165286)
                           .setContentTitle("\u6b63\u5728\u4e0b\u8f7d")
                           .setContentText("\u6b63\u5728\u51c6\u5907\u4e0b\u8f7d").setOngoing(true)
                           .setOnlyAlertOnce(true).setShowWhen(false).setPriority(-1).build();
                     service.enterForeground(notification);
                     attempt.fallbackOutcome = CallOutcome.CALL_RETURNED;
                  } catch (RuntimeException fallback) {
                     attempt.fallbackOutcome = CallOutcome.CALL_THREW;
                     attempt.fallbackError = fallback.getClass().getName();
                     // Throwable.addSuppressed rejects self-suppression with
                     // IllegalArgumentException, so the same exception instance is never attached
                     // to itself.
                     if (fallback != primary) {
                        ExceptionsKt.addSuppressed(primary, fallback);
                     }
                  }
                  // The primary failure is rethrown even when the fallback succeeds, so the caller
                  // sees the error while the service runs in the foreground with the fallback
                  // notification.
                  throw primary;
               }
               return Unit.INSTANCE;
            }
            case 4: {
               SafeThreadQuitter lifecycle = (SafeThreadQuitter) this.first;
               VideoOutputCleanupTask cleanup = (VideoOutputCleanupTask) this.second;
               // Cleanup is skipped both before initialization and after release.
               if (lifecycle.initialized && !lifecycle.released) {
                  cleanup.invoke();
               }
               return Unit.INSTANCE;
            }
            case 5:
               ((Choreographer) this.first).removeFrameCallback(((ExoPlayerVideoOutput) this.second).frameCallback);
               break;
            case 6: {
               Surface surface = (Surface) this.first;
               ExoPlayerVideoOutput output = (ExoPlayerVideoOutput) this.second;
               try {
                  if (surface != null) {
                     surface.release();
                  }
                  if (surface != null) {
                     output.countEglCall();
                  }
               } finally {
                  // The field is cleared in finally, so a release that throws still leaves no
                  // reference behind; countEglCall runs only after a non-null surface was released
                  // without throwing.
                  output.surface = null;
               }
               break;
            }
            case 7: {
               SurfaceTexture surfaceTexture = (SurfaceTexture) this.first;
               ExoPlayerVideoOutput output = (ExoPlayerVideoOutput) this.second;
               try {
                  if (surfaceTexture != null) {
                     surfaceTexture.release();
                  }
                  if (surfaceTexture != null) {
                     output.countEglCall();
                  }
               } finally {
                  // Same pattern as the Surface branch: the field is nulled even if release
                  // throws.
                  output.surfaceTexture = null;
               }
               break;
            }
            case 8: {
               ExoPlayerVideoOutput output = (ExoPlayerVideoOutput) this.first;
               // With contextCurrent null and pbufferSurface equal to EGL_NO_SURFACE, the
               // condition is false, so the texture is kept and textureId stays unchanged.
               Boolean contextCurrent = (Boolean) this.second;
               // Without an explicit answer, the texture is only deleted if the EGL context can be made current
               if (output.textureId != 0 && (contextCurrent != null ? contextCurrent.booleanValue()
                     : !Intrinsics.areEqual(output.pbufferSurface, EGL14.EGL_NO_SURFACE)
                     && !Intrinsics.areEqual(output.eglDisplay, EGL14.EGL_NO_DISPLAY)
                     && !Intrinsics.areEqual(output.eglContext, EGL14.EGL_NO_CONTEXT)
                     && output.makeCurrent(output.pbufferSurface))) {
                  // Deletes exactly one texture name; resetting textureId to 0 makes a repeated
                  // call skip deletion.
                  GLES20.glDeleteTextures(1, new int[]{output.textureId}, 0);
                  output.countEglCall();
                  output.textureId = 0;
               }
               return Unit.INSTANCE;
            }
            default: {
               NativeNodeProbeBatch target = (NativeNodeProbeBatch) this.first;
               Object event = this.second;
               // The sink lookup is a linear scan under the map's monitor that keeps the first
               // entry whose ownerId equals the target's owner id; Intrinsics.areEqual also
               // matches two null ids.
               m_2 eventSinks = NativePlayerPlugin.engineStates;
               String playerId = target.context.ownerId;
               Object sink = null;
               synchronized (eventSinks) {
                  Iterable values = ((IdentityHashMap) eventSinks.b).values();
                  Iterator iterator = values.iterator();
                  Object candidate;
                  do {
                     if (!iterator.hasNext()) {
                        candidate = null;
                        break;
                     }
                     candidate = iterator.next();
                  } while (!Intrinsics.areEqual(((SinkEntry) candidate).ownerId, playerId));
                  SinkEntry entry = (SinkEntry) candidate;
                  if (entry != null) {
                     sink = entry.sink;
                  }
               }
               // The sink is taken under the lock, but success is called after the lock is
               // released.
               EventSink eventSink = (EventSink) sink;
               if (eventSink != null) {
                  try {
                     // RuntimeExceptions from delivery are swallowed, and when no entry matches,
                     // the event is dropped without error.
                     eventSink.success(event);
                  } catch (RuntimeException ignored) {}
               }
               return Unit.INSTANCE;
            }
         }
         // Reached only by cases 5, 6 and 7, which leave the switch with break.
         return Unit.INSTANCE;
      } catch (Throwable thrown) {
         // sneakyThrow never returns normally; the throw keyword here only satisfies Java's flow
         // rules, and the original throwable is what propagates.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so checked exceptions pass through unwrapped.
      throw (T) thrown;
   }
}
