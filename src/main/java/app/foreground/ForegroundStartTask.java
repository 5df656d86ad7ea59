/*
 * A Function0 whose invoke branches on kind. Kind 0 stops the cast proxy foreground service, or
 * only marks pending requests finished when requests are still active. Kind 1 starts one of two
 * activities at most once while a start is pending, then schedules delivery of the open arguments.
 * Any other kind runs an action for a physical identity only if that identity is the live driver,
 * then destroys its session under the stop coordinator's lock. All three kinds work on static
 * state in CastBridge, EngineManager and ForegroundStopCoordinator.
 */
package app.foreground;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.sytedor.tbg.wjapp.CastProxyForegroundService;
import com.sytedor.tbg.wjapp.X3;
import com.sytedor.tbg.wjapp.X4;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ForegroundStartTask implements Function0 {
   public final int kind;
   public final Object context;
   public final Object extras;
   public final Function callback;

   /**
    * This constructor always builds kind 1. The other constructor takes the kind as a parameter.
    */
   public ForegroundStartTask(Context context, Map extras, Function1 callback) {
      this.kind = 1;
      this.context = context;
      this.extras = extras;
      this.callback = callback;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      int runAction = 1;
      boolean released = false;
      switch (kind) {
         case 0: {
            String sessionKey = (String) this.extras;
            Function0 onDone = (Function0) this.callback;
            Context context = (Context) this.context;
            CastBridge.deliverResult(false);
            Collection pending = CastBridge.activeRequests;
            // With starts still pending, the service is not stopped here. They are marked finished
            // (the service then rejects them), the latest token is cleared, and onDone still runs once.
            if (!pending.isEmpty()) {
               CastBridge.finishedRequests.addAll(pending);
               CastBridge.activeDeviceName = null;
               onDone.invoke();
            } else {
               // An empty sessionKey leaves activeDeviceName untouched.
               if (sessionKey.length() > 0) {
                  CastBridge.activeDeviceName = null;
               }

               // Any runtime failure while stopping the service is swallowed, and finally makes
               // onDone run exactly once either way.
               try {
                  int flags = CastProxyForegroundService.DEFAULT_FLAGS;
                  Intent intent = new Intent(context, CastProxyForegroundService.class);
                  intent.setAction("com.sytedor.tbg.wjapp.cast_proxy.STOP");
                  context.stopService(intent);
               } catch (RuntimeException e) {
                  e.getMessage();
               } finally {
                  onDone.invoke();
               }
            }

            return Unit.INSTANCE;
         }
         case 1: {
            Context context = (Context) this.context;
            Map extras = (Map) this.extras;
            Function1 config = (Function1) this.callback;
            Handler handler = EngineManager.mainHandler;
            Handler sameHandler = EngineManager.mainHandler;
            // activityStartPending stops repeated starts. It is cleared again if startActivity throws.
            if (!EngineManager.activityStartPending) {
               EngineManager.activityStartPending = true;
               // isDarkMode decides which of the two activity classes is launched.
               Class activityClass = EngineManager.isDarkMode(context, extras) ? X4.class : X3.class;
               Intent intent = new Intent(context, activityClass);
               intent.addFlags(536870912);
               // A context that is not an Activity needs Intent.FLAG_ACTIVITY_NEW_TASK (268435456)
               // to start an activity.
               if (!(context instanceof Activity)) {
                  intent.addFlags(268435456);
               }

               try {
                  context.startActivity(intent);
               } catch (RuntimeException e) {
                  EngineManager.activityStartPending = false;
                  config.invoke(Boolean.FALSE);
                  return Unit.INSTANCE;
               }

               handler.postDelayed(new ResetTask(0), 700L);
            }

            // This runs whether or not a start was already pending, so the most recent extras
            // replace earlier ones, and config is told TRUE.
            EngineManager.pendingOpenArgs = extras;
            config.invoke(Boolean.TRUE);
            // The open delivery is posted at most once while openDeliveryScheduled stays set.
            if (!EngineManager.openDeliveryScheduled) {
               EngineManager.openDeliveryScheduled = true;
               // Even with a delay of 0, the task runs on a later pass of the main looper, after
               // this invoke has returned.
               handler.postDelayed(new ProfileInstallTask(context, 0), 0L);
            }

            return Unit.INSTANCE;
         }
         default: {
            Ref.ObjectRef resultRef = (Ref.ObjectRef) this.extras;
            Function0 action = (Function0) this.callback;
            PhysicalIdentity identity = (PhysicalIdentity) this.context;
            boolean alive;
            // Liveness and the driver match are read together under the lock. runAction becomes 0
            // unless the snapshot is alive for this identity and the live driver carries that same
            // identity.
            synchronized (ForegroundStopCoordinator.lock) {
               DownloadForegroundGuardSnapshot snapshot = ForegroundStopCoordinator.ledger.snapshot();
               alive = snapshot.isAliveFor(identity);
               DriverRegistration driver = ForegroundStopCoordinator.liveDriver;
               PhysicalIdentity driverIdentity = driver != null ? driver.identity : null;
               if (!snapshot.isAliveFor(identity) || !Intrinsics.areEqual(driverIdentity, identity)) {
                  runAction = 0;
               }
            }

            // When the identity is not alive, no action runs, no session is destroyed, and the
            // result is false.
            if (alive) {
               // Only the registered driver of a live instance runs the action.
               if (runAction != 0) {
                  CallResult result;
                  // Any Throwable from the action is stored as a ThrownResult rather than
                  // propagated, so the destroy step below still runs.
                  try {
                     action.invoke();
                     result = EmptyResult.INSTANCE;
                  } catch (Throwable e) {
                     result = new ThrownResult(e);
                  }
                  resultRef.element = result;
               }

               Object lock = ForegroundStopCoordinator.lock;
               synchronized (lock) {
                  // When destroySession reports a release, the live driver is cleared if it
                  // belongs to this identity. The fallback identity and its deadline are also
                  // reset if they pointed at this identity.
                  released = ForegroundStopCoordinator.ledger.destroySession(identity, SystemClock.uptimeMillis());
                  if (released) {
                     DriverRegistration driver = ForegroundStopCoordinator.liveDriver;
                     if (Intrinsics.areEqual(driver != null ? driver.identity : null, identity)) {
                        ForegroundStopCoordinator.liveDriver = null;
                     }
                  }

                  if (released && Intrinsics.areEqual(ForegroundStopCoordinator.lastFallbackIdentity, identity)) {
                     ForegroundStopCoordinator.lastFallbackIdentity = null;
                     ForegroundStopCoordinator.fallbackDeadlineMs = 0L;
                  }

                  // Wakes every thread waiting on the coordinator lock, whether or not a release
                  // happened.
                  lock.notifyAll();
               }
            }

            // Returns the release flag, boxed as a Boolean.
            return released;
         }
      }
   }

   /**
    * Used for kind 0, where context is a Context and extras a session key string, and for other
    * kinds, where context is a PhysicalIdentity and extras a Ref.ObjectRef.
    */
   public ForegroundStartTask(Serializable extras, Function0 callback, Object context, int kind) {
      this.kind = kind;
      this.extras = extras;
      this.callback = callback;
      this.context = context;
   }
}
