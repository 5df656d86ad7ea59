/*
 * Process-level setup runs when the application is created. onCreate stores the application
 * context for diagnostics. Once per process, it then rebuilds the foreground session from
 * SharedPreferences through an AnimatedValue store, publishes the session to
 * ForegroundTimeoutTracker, initializes ForegroundStopCoordinator and registers the tracker for
 * activity lifecycle callbacks. CrashReporter is initialized on every onCreate, and memory
 * callbacks are passed to LogUtil before the superclass runs.
 */
package com.sytedor.tbg.wjapp;

import app.journal.AnimatedValue;

import kotlin.text.StringsKt;

import app.diagnostics.ThrowableUtils;

import app.foreground.CrashReporter;
import app.foreground.Defaults;
import app.foreground.EngineState;
import app.foreground.ForegroundSession;
import app.foreground.ForegroundStopCoordinator;
import app.foreground.ForegroundTimeoutTracker;
import app.foreground.LogUtil;
import app.foreground.RecoverySnapshot;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;

public final class XhtApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        ThrowableUtils.appContext = getApplicationContext();
        int logLevel = Defaults.logLevel;
        ForegroundTimeoutTracker tracker = ForegroundTimeoutTracker.instance;
        // Restore the persisted foreground session state once per process.
        if (ForegroundTimeoutTracker.initialized.compareAndSet(false, true)) {
            AnimatedValue store = ForegroundTimeoutTracker.journal = new AnimatedValue(this);
            String reason = "";
            SharedPreferences prefs = (SharedPreferences) store.store;
            RecoverySnapshot restore;
            try {
                // With no "state" key, the session starts from an unclean-shutdown snapshot at
                // generation 1 and event id 0.
                if (!prefs.contains("state")) {
                    restore = AnimatedValue.uncleanShutdown(1L, 0L);
                } else {
                    String stateName = prefs.getString("state", "");
                    // EngineState.valueOf throws IllegalArgumentException for an unknown or empty
                    // name; the RuntimeException catch below turns that into the default snapshot.
                    EngineState fromPersistedName = EngineState.valueOf(stateName == null ? "" : stateName);
                    int intExtra2 = prefs.getInt("version", 0);
                    long longExtra2 = prefs.getLong("generation", 0L);
                    long j = prefs.getLong("last_event_id", 0L);
                    // Stored values are used only for version 1, generation at least 1 and a
                    // non-negative event id. Example: version 0 with generation 7 gives
                    // uncleanShutdown(7, j) and keeps the stored numbers.
                    if (intExtra2 == 1 && longExtra2 >= 1L && j >= 0L) {
                        // Ordinal 0 gives an unclean-shutdown snapshot, 1 gives an unblocked
                        // snapshot with no tasks, and 2 gives a blocked snapshot rebuilt from the
                        // stored fields.
                        switch (fromPersistedName.ordinal()) {
                            case 0:
                                restore = AnimatedValue.uncleanShutdown(longExtra2, j);
                                break;
                            case 1:
                                restore = new RecoverySnapshot(longExtra2, false, "", j, EmptyList.INSTANCE, false);
                                break;
                            case 2:
                                // A missing "event_generation" defaults to the generation and
                                // passes; a stored mismatch falls back to unclean shutdown.
                                if (prefs.getLong("event_generation", longExtra2) != longExtra2) {
                                    restore = AnimatedValue.uncleanShutdown(longExtra2, j);
                                } else {
                                    String stringExtra = prefs.getString("reason", "unclean_shutdown");
                                    if (stringExtra != null) {
                                        reason = stringExtra;
                                    }
                                    // A missing or blank reason becomes "unclean_shutdown", and an
                                    // event id below 1 is raised to 1, so a stored 0 becomes 1.
                                    String finalReason = StringsKt.isBlank(reason) ? "unclean_shutdown" : reason;
                                    long eventId = j < 1L ? 1L : j;
                                    Set emptySet = EmptySet.INSTANCE;
                                    // Blank task ids are dropped, and two or more are sorted, so
                                    // the list order does not depend on set iteration; {"b", "a",
                                    // " "} becomes ["a", "b"].
                                    Set<String> arraySet = prefs.getStringSet("task_ids", emptySet);
                                    Set taskSet = arraySet != null ? arraySet : emptySet;
                                    ArrayList arrayList = new ArrayList();
                                    Iterator iterator = taskSet.iterator();
                                    while (iterator.hasNext()) {
                                        Object next = iterator.next();
                                        String str = (String) next;
                                        Intrinsics.checkNotNull(str);
                                        if (!StringsKt.isBlank(str)) {
                                            arrayList.add(next);
                                        }
                                    }
                                    List elements;
                                    if (arrayList.size() <= 1) {
                                        elements = CollectionsKt.toList(arrayList);
                                    } else {
                                        Object[] array = arrayList.toArray(new Comparable[0]);
                                        Comparable[] comparables = (Comparable[]) array;
                                        Intrinsics.checkNotNullParameter(comparables, "<this>");
                                        if (comparables.length > 1) {
                                            Arrays.sort(comparables);
                                        }
                                        elements = ArraysKt.asList(array);
                                    }
                                    // A missing "pending_event" counts as true.
                                    boolean pendingEvent = prefs.getBoolean("pending_event", true);
                                    restore = new RecoverySnapshot(longExtra2, true, finalReason, eventId, elements, pendingEvent);
                                }
                                break;
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                    } else {
                        restore = AnimatedValue.uncleanShutdown(longExtra2, j);
                    }
                }
            }
            catch (RuntimeException unused) {
                // Any RuntimeException while reading, such as a bad state name or a value of the
                // wrong type, restarts at generation 1 and event id 0.
                restore = AnimatedValue.uncleanShutdown(1L, 0L);
            }
            // The tracker's highestGeneration is seeded with the restored event id, and the
            // session takes the remaining snapshot fields unchanged.
            ForegroundTimeoutTracker.highestGeneration = restore.eventId;
            ForegroundTimeoutTracker.timeoutGate = new ForegroundSession(restore.generation, restore.blocked, restore.reason,
                    restore.eventId, restore.taskIds, restore.pendingEvent);
            ForegroundStopCoordinator coordinator = ForegroundStopCoordinator.INSTANCE;
            ForegroundStopCoordinator.initialize();
            // Registration stays inside the once-per-process guard, so the tracker is never added
            // as a lifecycle callback twice.
            registerActivityLifecycleCallbacks(tracker);
        }
        int level = LogUtil.DEFAULT_LEVEL;
        // Runs on every onCreate, outside the guard.
        CrashReporter.INSTANCE.initialize(this);
    }

    /**
     * The LogUtil entry uses level -1 for low memory, before the superclass callback.
     */
    public final void onLowMemory() {
        LogUtil.log(-1, "XhtApplication.onLowMemory");
        int logLevel = Defaults.logLevel;
        super.onLowMemory();
    }

    /**
     * The trim level is passed to LogUtil before the superclass callback.
     */
    public final void onTrimMemory(int i) {
        LogUtil.log(i, "XhtApplication.onTrimMemory");
        int logLevel = Defaults.logLevel;
        Intrinsics.checkNotNullParameter("level=" + i, "details");
        super.onTrimMemory(i);
    }
}
