/*
 * Keeps one shared Flutter engine for the isolated player in static state and decides when to
 * create, reuse or tear it down. acquireEngine creates and caches the engine and bumps generation,
 * while hosts hold HostLease entries keyed by lease id, and countHosts tells whether any lease
 * still points at that engine. scheduleDestroy acts only once the engine is marked dirty. It
 * defers while an activity start or an open delivery is outstanding, then posts a delayed
 * PendingDestroy that acquireEngine or cancelPendingDestroy can revoke. Calls into Dart go through
 * invokeOnEngine, which retries through scheduleRetry and EngineResultCallback on the main
 * handler.
 */
package app.foreground;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class EngineManager {
	public static String engineMode;
	/**
	 * Incremented once for each engine that acquireEngine creates, and copied into each
	 * PendingDestroy when it is scheduled.
	 */
	public static long generation;
	/**
	 * Set by retainEngine for the current engine and cleared when a new engine is created;
	 * scheduleDestroy does nothing while it is false.
	 */
	public static boolean dirty;
	public static boolean destroyScheduled;
	/**
	 * Source of PendingDestroy tickets; it is pre-incremented, so the first ticket is 1.
	 */
	public static long destroySequence;
	public static PendingDestroy pendingDestroy;
	public static boolean activityStartPending;
	public static boolean openDeliveryScheduled;

	public static long lastLeaseId;
	/**
	 * Maps a Long lease id to its HostLease in insertion order; a lease counts toward an engine
	 * only while its engine field is that exact instance.
	 */
	public static final LinkedHashMap hosts = new LinkedHashMap();
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	public static FlutterEngine engine;
	public static Map pendingOpenArgs;


	public static int countHosts(FlutterEngine engine) {
		int n = 0;
		if (engine != null) {
			Collection collection = hosts.values();
			Intrinsics.checkNotNullExpressionValue(collection, "<get-values>(...)");
			if (!collection.isEmpty()) {
				Iterator iterator = collection.iterator();
				while (iterator.hasNext()) {
					// Matches by reference identity; the ++n < 0 guard throws only if the count
					// wraps past Integer.MAX_VALUE.
					if (((HostLease) iterator.next()).engine == engine && ++n < 0) {
						throw new ArithmeticException("Count overflow has happened.");
					}
				}
				return n;
			}
		}
		return 0;
	}

	public static void cancelPendingDestroy() {
		PendingDestroy pendingDestroy = EngineManager.pendingDestroy;
		if (pendingDestroy == null) {
			destroyScheduled = false;
			return;
		}
		// Both the delayed runnable and any idle handler are removed and dropped, and the flag is
		// cleared even when nothing was pending, so neither queued callback of the old
		// PendingDestroy can still run.
		DispatchRunnable dispatchRunnable = pendingDestroy.runnable;
		if (dispatchRunnable != null) {
			mainHandler.removeCallbacks(dispatchRunnable);
		}
		pendingDestroy.runnable = null;
		IdleCallback idleCallback = pendingDestroy.idleHandler;
		if (idleCallback != null) {
			MessageQueue mQueue = Looper.getMainLooper().getQueue();
			mQueue.removeIdleHandler(idleCallback);
		}
		pendingDestroy.idleHandler = null;
		EngineManager.pendingDestroy = null;
		destroyScheduled = false;
	}

	public static FlutterEngine acquireEngine(Context context, String reason, Map options) {
		Intrinsics.checkNotNullParameter(context, "context");
		Context applicationContext = context.getApplicationContext();
		Intrinsics.checkNotNull(applicationContext);
		String currentMode;
		// The theme picks which Dart entrypoint a newly created engine runs.
		if (isDarkMode(applicationContext, options)) {
			currentMode = "isolatedPlayerMainDark";
		} else {
			currentMode = "isolatedPlayerMainLight";
		}

		FlutterEngine current = engine;
		// An existing engine is returned even if it was started for the other theme; a scheduled
		// destroy is cancelled first, so the returned engine is not torn down under the caller.
		if (current != null) {
			if (!destroyScheduled && pendingDestroy == null) {
				Intrinsics.areEqual(engineMode, currentMode);
				return current;
			}
			"reuseWhileDestroyScheduled:".concat(reason);
			cancelPendingDestroy();
			return current;
		}
		if (destroyScheduled || pendingDestroy != null) {
			"currentOrCreateMissingEngine:".concat(reason);
			cancelPendingDestroy();
		}
		// A fresh engine is registered with the plugins, started on the theme entrypoint and
		// cached under a fixed key before it becomes the shared instance; generation then
		// advances, e.g. from 3 to 4, and dirty is reset, so the new engine stays until it is
		// retained.
		FlutterEngine created = new FlutterEngine(applicationContext, null, true, false);
		GeneratedPluginRegistrant.registerWith(created);
		FlutterLoader route = FlutterInjector.instance().flutterLoader();
		DartExecutor.DartEntrypoint themeArgs = new DartExecutor.DartEntrypoint(route.findAppBundlePath(), currentMode);
		created.getDartExecutor().executeDartEntrypoint(themeArgs, null);
		FlutterEngineCache.getInstance().put("xht_isolated_player_engine", created);
		engine = created;
		engineMode = currentMode;
		generation = (generation + 1L);
		dirty = false;
		destroyScheduled = false;
		return created;
	}

	public static String describeState() {
		FlutterEngine playerEngine = engine;
		long currentGeneration = generation;
		boolean isDirty = dirty;
		boolean isDestroyScheduled = destroyScheduled;
		PendingDestroy pending = pendingDestroy;
		// Reports the pending destroy by its ticket, or null when none is pending.
		Long pendingToken = pending != null ? Long.valueOf(pending.ticket) : null;
		boolean startPending = activityStartPending;
		boolean deliveryScheduled = openDeliveryScheduled;
		boolean hasPendingOpen = pendingOpenArgs != null;
		int hostCount = countHosts(playerEngine);
		String activeHosts;
		if (playerEngine == null) {
			activeHosts = "[]";
		} else {
			Iterable leases = hosts.values();
			Intrinsics.checkNotNullExpressionValue(leases, "<get-values>(...)");
			ArrayList list = new ArrayList();
			for (Object lease : leases) {
				if (((HostLease) lease).engine == playerEngine) {
					list.add(lease);
				}
			}
			// Only leases bound to the current engine are listed.
			activeHosts = CollectionsKt.joinToString(list, ", ", "[", "]", -1, "...", new app.sequence.MappingLambda(8));
		}
		return "generation=" + currentGeneration + " dirty=" + isDirty + " destroyScheduled=" + isDestroyScheduled + " pendingDestroy=" + pendingToken + " activityStartPending=" + startPending + " openDeliveryScheduled=" + deliveryScheduled + " pendingOpen=" + hasPendingOpen + " activeHostCount=" + hostCount + " activeHosts=" + activeHosts;
	}

	public static void releaseHost(long leaseId, String owner) {
		Intrinsics.checkNotNullParameter(owner, "owner");
		// Removal by id is idempotent: a second release of the same id finds nothing and changes
		// no state.
		HostLease lease = (HostLease) hosts.remove(Long.valueOf(leaseId));
		if (lease == null) {
			describeState();
			return;
		}
		SystemClock.uptimeMillis();
		countHosts(lease.engine);
		describeState();
	}

	public static void scheduleRetry(FlutterEngine engine, String methodName, Map arguments, int attempt, String errorName, Function1 successCallback, Function1 errorCallback) {
		// Once attempt reaches 200 it gives up and hands the last reason, such as error:busy or
		// notImplemented, to errorCallback; below that the same call and arguments are reposted
		// through RetryTask after 50 ms.
		if (attempt >= 200) {
			if (errorCallback != null) {
				errorCallback.invoke(errorName);
			}
			return;
		}
		RetryTask retryTask = new RetryTask(attempt, engine, methodName, arguments, successCallback, errorCallback);
		mainHandler.postDelayed(retryTask, 50L);
	}

	public static void runOnMain(Function0 action) {
		// On the main thread the action runs inline, so it may finish before runOnMain returns;
		// from any other thread it is posted and runs later.
		if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
			action.invoke();
			return;
		}
		InvokeRunnable invokeRunnable = new InvokeRunnable(action, 2);
		mainHandler.post(invokeRunnable);
	}

	public static void scheduleDestroy(Context context, String reason) {
		// Nothing is torn down for an engine that no host has used since it was created.
		if (dirty) {
			boolean hostActive = com.sytedor.tbg.wjapp.player.FlutterHostTracker.INSTANCE.isActive();
			Handler handler = mainHandler;
			// While the player host is active, the decision is deferred by posting a task after
			// 500 ms instead of scheduling a destroy.
			if (hostActive) {
				ForegroundTaskRunnable2 retryTask = new ForegroundTaskRunnable2(context, reason, 0);
				handler.postDelayed(retryTask, 500L);
				return;
			}
			// A destroy that is already scheduled is left alone, so repeated calls never stack
			// timers.
			if (!destroyScheduled) {
				FlutterEngine current = engine;
				// With no engine, the flags are reset and the cache entry under the shared key is
				// set to null.
				if (current == null) {
					dirty = false;
					destroyScheduled = false;
					pendingDestroy = null;
					FlutterEngineCache.getInstance().put("xht_isolated_player_engine", null);
					return;
				}
				// While any lease still holds the engine, the method returns and schedules
				// nothing.
				if (countHosts(current) > 0) {
					describeState();
					return;
				}
				// The destroy is posted only when no activity start, open delivery or pending open
				// arguments remain; it fires 1800 ms later with a fresh ticket and the generation
				// of this moment, and otherwise the decision is deferred by 500 ms.
				if (!activityStartPending && !openDeliveryScheduled && pendingOpenArgs == null) {
					destroyScheduled = true;
					long ticket = ++destroySequence;
					long currentGeneration = generation;
					Context applicationContext = context.getApplicationContext();
					Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
					PendingDestroy destroy = new PendingDestroy(ticket, current, currentGeneration, reason, applicationContext);
					DispatchRunnable runnable = new DispatchRunnable(2, destroy, reason);
					destroy.runnable = runnable;
					pendingDestroy = destroy;
					handler.postDelayed(runnable, 1800L);
					return;
				}
				describeState();
				ForegroundTaskRunnable2 retryTask2 = new ForegroundTaskRunnable2(context, reason, 1);
				handler.postDelayed(retryTask2, 500L);
				return;
			}
		}
	}

	public static void invokeOnEngine(int attempt, FlutterEngine engine, String methodName, Map arguments, Function1 successCallback, Function1 errorCallback) {
		// A call aimed at an engine that is no longer the shared one fails at once with
		// staleEngine and never reaches Dart.
		if (engine != EngineManager.engine) {
			if (errorCallback != null) {
				errorCallback.invoke("staleEngine");
			}
			return;
		}
		try {
			new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "x0.i1").invokeMethod(methodName, arguments, new EngineResultCallback(attempt, engine, methodName, arguments, successCallback, errorCallback));
		} catch (RuntimeException runtimeException) {
			scheduleRetry(engine, methodName, arguments, attempt, "invoke:".concat(runtimeException.getClass().getSimpleName()), successCallback, errorCallback);
		}
	}

	public static void invokeOnEngineDefault(FlutterEngine engine, String methodName, Map arguments, app.sequence.MappingLambda successCallback, app.sequence.MappingLambda errorCallback, int mask) {
		// Bit 0x10 drops the success callback and bit 0x20 drops the error callback; e.g. mask
		// 0x30 sends the call with neither, and attempts start at 0.
		invokeOnEngine(0, engine, methodName, arguments, (mask & 0x10) != 0 ? null : successCallback, (mask & 0x20) != 0 ? null : errorCallback);
	}

	public static boolean isDarkMode(Context context, Map options) {
		Object themeMode;
		String text;
		String trimmed;
		if (options != null && (themeMode = options.get("themeMode")) != null && (text = themeMode.toString()) != null) {
			trimmed = StringsKt.trim(text).toString();
		} else {
			trimmed = null;
		}
		// An explicit themeMode of dark or light wins; it is trimmed but compared
		// case-sensitively. Anything else, including a missing map, falls back to the system night
		// bits: uiMode & 0x30 equal to 0x20 means dark.
		return Intrinsics.areEqual(trimmed, "dark") || !Intrinsics.areEqual(trimmed, "light") && (context.getResources().getConfiguration().uiMode & 48) == 32;
	}

	/**
	 * Marks the current engine as used by a host, as the "open" delivery does, so that
	 * scheduleDestroy tears it down once no host holds it. A warmed engine that nothing used is
	 * kept.
	 */
	public static void retainEngine(FlutterEngine engine) {
		if (engine == EngineManager.engine) {
			dirty = true;
		}
	}
}
