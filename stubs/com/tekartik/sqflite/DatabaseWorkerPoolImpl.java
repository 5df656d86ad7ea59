/*
 * Stand-in for the sqflite plugin's com.tekartik.sqflite.DatabaseWorkerPoolImpl, written for this
 * project with only the members that the app's code uses (its onWorkerIdle callback is merged into
 * an app class, so the stand-in is public and shows the members the plugin keeps private). No
 * worker thread is started here.
 */
package com.tekartik.sqflite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DatabaseWorkerPoolImpl {
    public final Set<DatabaseWorker> idleWorkers = new HashSet<>();
    public final Set<DatabaseWorker> busyWorkers = new HashSet<>();
    public final Map<Integer, DatabaseWorker> onlyEligibleWorkers = new HashMap<>();

    /** The plugin hands the worker its next waiting task; nothing waits in this stand-in. */
    public synchronized void tryPostingTaskToWorker(DatabaseWorker worker) {
    }
}
