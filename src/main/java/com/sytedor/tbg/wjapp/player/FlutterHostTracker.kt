/*
 * Tracks the Flutter host activity and the pip restore state in one process-wide object. saveState
 * opens a restore, and registerFlutterHost or registerHostTask then mark the host task as resumed.
 * markFinished closes the restore and publishes a player snapshot, but only once restoring,
 * hostResumed and restoreDone all hold. bringHostToFront and launchRestoreActivity pull the
 * recorded task forward, or start PlayerLaunchActivity while the host has not resumed. The fields
 * are public and shared; most methods touch them under this object's monitor, and prepareCacheDir
 * with trimCache separately manage the mpv disk cache directory.
 */
package com.sytedor.tbg.wjapp.player

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import com.sytedor.tbg.wjapp.MainActivity
import common.SharedLambda
import java.io.File
import java.lang.ref.WeakReference

object FlutterHostTracker {
    /**
     * Held weakly so a finished activity is not kept alive; currentActivity also filters out
     * finishing or destroyed ones.
     */
    @JvmField var activityRef: WeakReference<Activity>? = null
    @JvmField var pipFlutterHost: WeakReference<PlayerBackendMarker>? = null
    @JvmField var enterInFlight = false
    @JvmField var pipActive = false
    @JvmField var restoring = false
    /**
     * Recorded when a restore begins; null lets registerHost accept any task id.
     */
    @JvmField var hostTaskId: Int? = null
    @JvmField var hostResumed = false
    @JvmField var restoreDone = false
    /**
     * Holds the values from the first saveState of a restore; later calls only fill slots that are
     * still null.
     */
    @JvmField var savedFirst: Long? = null
    @JvmField var savedSecond: Long? = null
    @JvmField var savedThird: Long? = null
    @JvmField var hostState: NativePipRestoreState = NativePipRestoreState.IDLE
    @JvmField var lastTransitionAt: Long = Long.MIN_VALUE
    @JvmField val clock = SharedLambda(9)

    @JvmStatic
    fun defaultSnapshot(): NativePlayerBackendSnapshot {
        // Builds a new snapshot on each call, mostly from null, zero and false values, with a 0 by
        // 0 video size and error kind NONE.
        return NativePlayerBackendSnapshot(
            null, 0L, 0L, 0L, false, true, false, false, 1,
            0, 1.0f, 1.0f, false, false, NativeVideoSize(0, 0), null,
            NativePlayerErrorKind.NONE, false, null, null, null, 0L, null, 0L, 0L, 0L,
        )
    }

    @JvmStatic
    fun formatBytes(bytes: Long): String {
        // 1048576 bytes is one MiB, and only exact multiples print with the unit: 3145728 gives
        // "3MiB", while 1500000 and 0 print as plain numbers.
        val mib = bytes / 1048576L
        if (mib > 0L && bytes % 1048576L == 0L) {
            return "${mib}MiB"
        }
        return bytes.toString()
    }

    @JvmStatic
    fun markFinished(reason: String) {
        // All three flags must hold; otherwise the call does nothing and the restore stays open.
        if (!restoring || !hostResumed || !restoreDone) return
        restoring = false
        hostState = NativePipRestoreState.FINISHED
        // The state is already FINISHED at this point, so a missing or released core only skips
        // the snapshot, not the state change.
        val core = NativePlayerCoreHolder.INSTANCE.current() ?: return
        if (core.released) return
        core.pipRestoreSequence += 1L
        core.pipRestoreReason = reason
        core.publishSnapshot(true)
    }

    @JvmStatic
    fun currentActivity(): Activity? {
        val activity = activityRef?.get() ?: return null
        return if (activity.isFinishing || activity.isDestroyed) null else activity
    }

    /**
     * Takes no lock itself; registerHostTask and registerFlutterHost call it while holding this
     * object's monitor.
     */
    fun registerHost(taskId: Int, reason: String): NativePipHostForegroundRestoreRequest? {
        if (restoring && (hostTaskId == null || hostTaskId == taskId)) {
            hostResumed = true
            // Only states whose ordinal is below 2 are replaced, so a later state is never moved
            // back.
            if (hostState.ordinal < 2) {
                hostState = NativePipRestoreState.FLUTTER_HOST_RESUMED
            }
            markFinished(reason)
        }
        // If markFinished just cleared restoring and pipActive is still set, this same call
        // returns a request.
        if (!pipActive || enterInFlight || restoring) return null
        return NativePipHostForegroundRestoreRequest(
            taskId,
            reason,
        )
    }

    @JvmStatic
    fun moveTaskToFront(context: Context, taskId: Int): Boolean {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // appTasks lists only this app's tasks, so an id from any other task yields false.
            val matching = activityManager.appTasks.firstOrNull { it.taskInfo.id == taskId }
            if (matching == null) {
                false
            } else {
                matching.moveToFront()
                true
            }
        } catch (_: RuntimeException) {
            false
        }
    }

    @JvmStatic
    fun reset() {
        // Clears the restore bookkeeping but leaves restoring, pipActive, enterInFlight and
        // activityRef as they are.
        hostState = NativePipRestoreState.IDLE
        hostTaskId = null
        hostResumed = false
        restoreDone = false
        savedFirst = null
        savedSecond = null
        savedThird = null
    }

    @JvmStatic
    fun prepareCacheDir(policy: BufferPolicy, baseDir: File, trim: Boolean): NativeMpvDiskCacheDecision {
        if (!policy.diskCacheEnabled) {
            return NativeMpvDiskCacheDecision(false, null, "policy_disabled", 0L)
        }
        val cacheDir = File(baseDir, "xht-mpv-cache")
        return try {
            // A plain file occupying the cache path is reported, not removed.
            if (cacheDir.exists() && !cacheDir.isDirectory) {
                return NativeMpvDiskCacheDecision("cache_path_not_directory:" + cacheDir.absolutePath)
            }
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                return NativeMpvDiskCacheDecision("cache_dir_create_failed:" + cacheDir.absolutePath)
            }
            var freed = 0L
            if (trim) {
                // A failed trim is swallowed: freed stays 0 and the cache remains enabled.
                try {
                    freed = trimCache(cacheDir)
                } catch (_: RuntimeException) {
                }
            }
            NativeMpvDiskCacheDecision(true, cacheDir, "enabled", freed)
        } catch (e: SecurityException) {
            NativeMpvDiskCacheDecision("cache_dir_security_exception:" + (e.message ?: ""))
        }
    }

    /** Deletes cache files until the total size is at most 200 MiB; returns the bytes freed. */
    fun trimCache(dir: File): Long {
        // Walks nested folders too, recording each file's size and timestamp once, before anything
        // is deleted.
        val entries = dir.walk()
            .filter { it.isFile }
            .map { CacheFile(it, it.length(), it.lastModified()) }
            .toList()
        var freed = 0L
        var total = 0L
        for (entry in entries) {
            total += entry.sizeBytes
        }
        // 209715200 bytes is 200 MiB; a cache at or below that size is left untouched.
        if (total <= 209715200L) {
            return 0L
        }
        // Deletes files in CacheFileOrderComparator order until the total is under the limit. For
        // example, 250 MiB made of 30 MiB files loses two files, ending at 190 MiB with 60 MiB
        // freed.
        for (entry in entries.sortedWith(CacheFileOrderComparator(CacheFileTimeComparator()))) {
            if (total <= 209715200L) {
                break
            }
            // A file that fails to delete is skipped, and its size is neither freed nor subtracted
            // from the total.
            if (entry.file.delete()) {
                val size = entry.sizeBytes
                total -= size
                freed += size
            }
        }
        return freed
    }

    fun runOnMainThread(reason: String) {
        val activity = synchronized(this) { currentActivity() } ?: return
        val task = HostActivityTask(activity, reason)
        // On the main thread the task runs synchronously; on any other thread it is posted through
        // runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.invoke()
            return
        }
        activity.runOnUiThread { task.invoke() }
    }

    @Synchronized
    fun isActive(): Boolean = enterInFlight || pipActive || restoring

    @Synchronized
    fun registerHostTask(taskId: Int, reason: String) {
        registerHost(taskId, reason)
    }

    fun bringHostToFront(context: Context, reason: String): Boolean {
        // Prefers the task recorded when the restore began and falls back to the current
        // activity's task; if neither exists, returns false.
        val taskId = synchronized(this) {
            hostTaskId ?: currentActivity()?.taskId
        } ?: return false
        return moveTaskToFront(context, taskId)
    }

    fun registerFlutterHost(activity: MainActivity) {
        val request = synchronized(this) {
            // During a restore with a recorded task, an activity from another task is ignored. The
            // return exits the whole method, not just the inline block.
            if (restoring) {
                val taskId = hostTaskId
                if (taskId != null && activity.taskId != taskId) {
                    return
                }
            }
            activityRef = WeakReference(activity)
            registerHost(activity.taskId, "registerFlutterHost")
        }
        // The listener is called outside the lock, so its callback can re-enter this object.
        if (request != null) {
            val listener = synchronized(this) { pipFlutterHost?.get() }
            if (listener != null) {
                listener.requestResume(request.taskId, request.reason)
            }
        }
    }

    fun launchRestoreActivity(context: Context, reason: String): Boolean {
        val movedToFront = bringHostToFront(context, reason)
        // Read after the move attempt, so a launch happens only while the restore is still waiting
        // on the host.
        val needsLaunch = synchronized(this) { restoring && !hostResumed }
        var launched = false
        if (needsLaunch) {
            val intent = Intent(context, PlayerLaunchActivity::class.java)
            intent.putExtra("x0", reason)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            // The fixed request code 2101 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // refreshes its reason extra.
            val pendingIntent = PendingIntent.getActivity(
                context,
                2101,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            launched = try {
                // From API 34 the sender must explicitly allow the background activity start;
                // earlier versions pass no options.
                val options = if (Build.VERSION.SDK_INT >= 34) {
                    ActivityOptions.makeBasic()
                        .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle()
                } else {
                    null
                }
                pendingIntent.send(context, 0, null, null, null, null, options)
                true
            } catch (_: PendingIntent.CanceledException) {
                false
            } catch (_: RuntimeException) {
                false
            }
        }
        return movedToFront || launched
    }

    fun saveState(first: Long?, second: Long?, third: Long?) {
        synchronized(this) {
            // restoring is set on every call, even when a restore is already running.
            restoring = true
            // A new restore starts only from IDLE or FINISHED; otherwise saved values only fill
            // null slots. For example, saveState(5, null, 7) followed by saveState(9, 3, 1) keeps
            // 5, 3 and 7.
            if (hostState == NativePipRestoreState.IDLE || hostState == NativePipRestoreState.FINISHED) {
                hostState = NativePipRestoreState.RESTORING_TO_FLUTTER_HOST
                hostTaskId = currentActivity()?.taskId
                hostResumed = false
                restoreDone = false
                savedFirst = first
                savedSecond = second
                savedThird = third
            } else {
                if (savedFirst == null) savedFirst = first
                if (savedSecond == null) savedSecond = second
                if (savedThird == null) savedThird = third
            }
        }
    }
}
