/*
 * Keeps downloads running as an Android foreground service whose lifecycle is arbitrated by the
 * process-wide ForegroundStopCoordinator ledger. onCreate registers each instance's identity
 * (process epoch plus instance token) and records whether the ledger accepted it. onStartCommand
 * checks that acceptance and the intent's generation and token, settles the hub's pending start
 * callbacks, acquires wake and Wi-Fi locks, and then enters foreground or stops when idle. Stops
 * go through the coordinator or the error relay in a chosen StopOrder, while onTimeout and
 * onDestroy report events to ForegroundTimeoutTracker. physicalRegistration must be set in
 * onCreate before any other callback or refreshNotification reads it.
 */
package com.sytedor.tbg.wjapp

import servicecompat.ServiceForegroundCompat

import notificationcompat.ForegroundCompat

import startgate.StartAttempt
import startgate.StartEntry

import app.foreground.CallResult
import app.foreground.CallResultHandler
import download.CapturedCall
import download.DownloadDiagnostics
import app.foreground.DownloadForegroundHub
import app.foreground.DriverRegistration
import app.foreground.DispatchTask
import app.foreground.ForegroundTaskRunnable
import app.foreground.EmptyResult.INSTANCE as EmptyResult
import app.foreground.ForegroundState2 as ForegroundGatePhase
import app.foreground.ForegroundStopCoordinator
import app.foreground.ForegroundTimeoutTracker
import app.foreground.InstanceState
import app.foreground.PhysicalIdentity
import app.foreground.PhysicalRegistration
import app.foreground.PhysicalStartCheck
import app.foreground.Sentinel
import app.foreground.ServiceHolder
import foreground.ErrorRelay as ServicePhysicalStopAdapter
import app.foreground.StartAttempt as StartFailureReport
import app.foreground.StopOrder
import app.foreground.StopTransaction
import app.foreground.ThrownResult
import app.foreground.TimeoutEvent

import results.CallErrors

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import app.util.RoundingUtils

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlin.concurrent.withLock

/**
 * A newer instance's onCreate overwrites the static instance field, and onDestroy clears it only
 * while it still points at this object.
 */
class XhtDownloadForegroundService : Service() {

    companion object {
        /**
         * Volatile so that refreshNotification, which may run on any thread, sees the instance
         * most recently published from onCreate.
         */
        @JvmField @Volatile
        var instance: XhtDownloadForegroundService? = null

        /**
         * Process-wide counter, so the first instance gets id 1 and each later construction gets
         * the next value.
         */
        @JvmField val sequence = AtomicLong(0L)

        /**
         * A task's progress or title changed: the running instance re-enters foreground with a
         * fresh notification (runGuardedStart, on the main thread). Nothing happens without one.
         */
        @JvmStatic
        fun refreshNotification() {
            val service = instance ?: return
            Handler(Looper.getMainLooper()).post(ForegroundTaskRunnable(service, 1))
        }
    }

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned at construction and used as the instance token in PhysicalIdentity, in timeout-gate
     * ownership checks and in every log line.
     */
    val instanceId = sequence.incrementAndGet()

    val entryLock = Sentinel()
    /**
     * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var physicalRegistration: PhysicalRegistration

    /**
     * Java callers reach the setter as markForeground, and runGuardedStart does nothing while this
     * is false.
     */
    @set:JvmName("markForeground") @Volatile var foreground = false
    /**
     * Together with normalStop, decides in onDestroy whether an unexpected destruction is
     * recorded; it is set only after a start was accepted.
     */
    var started = false
    var normalStop = false
    /**
     * Set by the error relay's callback in requestPhysicalStop, after which runGuardedStart
     * refuses to start.
     */
    @Volatile var destroyRequested = false
    /**
     * Set first thing in onDestroy, so isCurrentRegistration answers false for the rest of
     * teardown.
     */
    @Volatile var destroyed = false
    /**
     * Both locks are created lazily in onStartCommand, kept for reuse and released by
     * releaseLocks.
     */
    var wakeLock: PowerManager.WakeLock? = null
    var wifiLock: WifiManager.WifiLock? = null

    /**
     * Start-only service, so binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val token = instanceId
        val holder = ServiceHolder(this)
        // Pairing the process epoch with the token means an instance token from an earlier process
        // can never match this identity.
        val identity = PhysicalIdentity(ForegroundStopCoordinator.processEpoch, token)
        val forcedRejectionRequested = runCatching { false }.getOrDefault(false)
        val lock = ForegroundStopCoordinator.lock
        var accepted = false
        var forcedRejectionApplied = false
        // Acceptance and publication as live driver happen under one coordinator lock, and
        // notifyAll wakes threads waiting on that lock for a driver to appear.
        synchronized(lock) {
            accepted = false
            if (forcedRejectionRequested &&
                ForegroundStopCoordinator.liveDriver == null &&
                ForegroundStopCoordinator.pendingDriver == null &&
                ForegroundStopCoordinator.ledger.snapshot().canOpenNextGeneration
            ) {
                forcedRejectionApplied = true
            } else {
                // The ledger decides from the identity and the current uptime whether this
                // instance may own the session.
                accepted = ForegroundStopCoordinator.ledger.startSession(identity, SystemClock.uptimeMillis())
                forcedRejectionApplied = false
            }
            if (accepted) {
                // The accepted instance becomes the live driver and clears the previous instance's
                // early-cutoff, fallback identity and deadline, so old deadlines cannot fire
                // against it.
                ForegroundStopCoordinator.liveDriver = DriverRegistration(identity, holder)
                ForegroundStopCoordinator.lastEarlyCutoffIdentity = null
                ForegroundStopCoordinator.lastFallbackIdentity = null
                ForegroundStopCoordinator.fallbackDeadlineMs = 0L
                (lock as java.lang.Object).notifyAll()
            }
        }
        val supervisorReady = ForegroundStopCoordinator.isDriverReady()
        DownloadDiagnostics.log(
            "processEpoch=${ForegroundStopCoordinator.processEpoch} instance=$token " +
                "accepted=$accepted supervisorReady=$supervisorReady " +
                "forcedRejectionRequested=$forcedRejectionRequested forcedRejectionApplied=$forcedRejectionApplied",
        )
        // Stores the acceptance result that onStartCommand reads before doing anything else.
        physicalRegistration = PhysicalRegistration(identity, accepted)
        // Published only after physicalRegistration is set, because refreshNotification leads to
        // runGuardedStart, which reads it.
        instance = this
        DownloadDiagnostics.log("instance=$instanceId physicalAccepted=${physicalRegistration.accepted}")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val identity = physicalRegistration.identity
        val gate = ForegroundStopCoordinator.startGate
        // Each entrant is counted before StartEntry wraps the gate, and a non-positive result
        // means the counter wrapped around.
        if (gate.entrantCount.incrementAndGet() <= 0) {
            throw IllegalStateException("start entrant count overflow")
        }
        val attempt = StartAttempt(identity, StartEntry(gate))
        val report = StartFailureReport()
        try {
            attempt.runStart {
                try {
                    // Records only the simple class name of the failure, then rethrows so the
                    // outer catch runs the failure path.
                    DispatchTask(3, report, this).invoke()
                } catch (e: RuntimeException) {
                    report.primaryError = e.javaClass.simpleName
                    throw e
                }
            }
        } catch (e: RuntimeException) {
            // The fallback outcome and its error are logged only when the report carries one, and
            // a logging failure is swallowed so the stop path still runs.
            val result = report.fallbackOutcome
            if (result != null) {
                try {
                    val resultName = result.name.lowercase(Locale.ROOT)
                    val recoveryErrorType = report.fallbackError
                    DownloadDiagnostics.log(
                        "instance=$instanceId result=$resultName originalErrorType=${report.primaryError} " +
                            "recoveryErrorType=${recoveryErrorType ?: "none"}",
                    )
                } catch (e2: RuntimeException) {
                    e2.message
                }
            }
            // The failure is recorded as a new generation carrying the currently active task ids,
            // and START_NOT_STICKY keeps the system from recreating the service.
            val event = ForegroundTimeoutTracker.openGeneration(
                "foreground_start_failed",
                DownloadForegroundHub.currentTaskStats().activeTaskIds,
            )
            // Only an instance the ledger rejected is stopped directly here, with stopSelf before
            // stopForeground.
            if (!physicalRegistration.accepted) {
                requestPhysicalStop("foreground_start_failed", StopOrder.STOP_SELF_THEN_STOP_FOREGROUND)
            }
            ForegroundTimeoutTracker.handleEvent(event)
            e.message
            return START_NOT_STICKY
        }
        val order = StopOrder.STOP_FOREGROUND_THEN_STOP_SELF
        if (!physicalRegistration.accepted) {
            val event = ForegroundTimeoutTracker.openGeneration(
                "physical_registration_failed",
                DownloadForegroundHub.currentTaskStats().activeTaskIds,
            )
            requestPhysicalStop("physical_registration_failed", order)
            ForegroundTimeoutTracker.handleEvent(event)
        } else {
            // A null intent or a missing extra yields 0 for both values, and resolveStart then
            // judges that start.
            val generation = intent?.getLongExtra("generation", 0L) ?: 0L
            val serviceToken = intent?.getLongExtra("serviceStartToken", 0L) ?: 0L
            val resolution = ForegroundStopCoordinator.resolveStart(
                PhysicalStartCheck(instanceId, generation, serviceToken),
            )
            val accepted = resolution.accepted
            if (accepted) {
                // Each pending start is removed before it is settled, so its callback runs once
                // and its timeout is cancelled. For example, if task 7 was registered under token
                // 4 and is now accepted under token 9, the tracker drops pending entry
                // (generation, 4) before task 7 is stored again.
                for (token in resolution.requestTokens) {
                    val pending = DownloadForegroundHub.pendingStarts.remove(token) ?: continue
                    val task = pending.task
                    DownloadForegroundHub.mainHandler.removeCallbacks(pending.timeoutRunnable)
                    val registry = DownloadForegroundHub.taskRegistry
                    val previous = registry.get(task.taskId)
                    if (previous != null) {
                        val previousToken = previous.requestToken
                        if (previousToken != token) {
                            ForegroundTimeoutTracker.removePending(previous.generation, previousToken)
                        }
                    }
                    registry.put(task)
                    pending.callback(DownloadForegroundHub.buildAcceptedInfo(task.generation, "accepted", true))
                }
            }
            DownloadDiagnostics.log(
                "startId=$startId flags=$flags generation=$generation serviceToken=$serviceToken " +
                    "accepted=$accepted ${describeState()}",
            )
            if (!accepted) {
                val reason = resolution.reason
                // A blank resolution reason is reported as stale_start, while the stop request
                // always uses stale_start.
                val event = ForegroundTimeoutTracker.openGeneration(
                    if (reason.isBlank()) "stale_start" else reason,
                    DownloadForegroundHub.currentTaskStats().activeTaskIds,
                )
                ForegroundStopCoordinator.requestStop(physicalRegistration.identity, "stale_start", order)
                ForegroundTimeoutTracker.handleEvent(event)
            } else {
                started = true
                // Ownership is checked again because the ledger can change between resolveStart
                // and this point.
                if (!isRegistrationCurrent()) {
                    ForegroundStopCoordinator.requestStop(physicalRegistration.identity, "stale_start", order)
                } else {
                    val gateState = ForegroundTimeoutTracker.currentState()
                    // The service stays foreground only while the gate is in the FOREGROUND phase
                    // and has active tasks, pending tasks or a queue lease; otherwise stopIfIdle
                    // decides.
                    if (gateState.phase == ForegroundGatePhase.FOREGROUND &&
                        (gateState.activeTaskCount > 0 ||
                            gateState.pendingTaskCount > 0 ||
                            gateState.queueLeaseActive)
                    ) {
                        try {
                            // The partial wake lock is created once and is not reference counted,
                            // so repeated starts need no matching releases, and the isHeld check
                            // avoids re-acquiring it.
                            val lock = wakeLock ?: (getSystemService(Context.POWER_SERVICE) as PowerManager)
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tgapp:download_fg")
                                .also {
                                    it.setReferenceCounted(false)
                                    wakeLock = it
                                }
                            if (!lock.isHeld) {
                                lock.acquire()
                            }
                        } catch (e: RuntimeException) {
                            // A failure to get the wake lock is swallowed, so the start continues
                            // without it.
                            e.message
                        }
                        try {
                            val lock = wifiLock ?: run {
                                // If the system returns no WifiManager, run yields null and no
                                // Wi-Fi lock is taken.
                                val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                                    ?: return@run null
                                @Suppress("DEPRECATION")
                                manager.createWifiLock(
                                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                    "tgapp:download_fg_wifi",
                                ).also {
                                    it.setReferenceCounted(false)
                                    wifiLock = it
                                }
                            }
                            if (lock != null && !lock.isHeld) {
                                lock.acquire()
                            }
                        } catch (e: RuntimeException) {
                            e.message
                        }
                        // If ownership was lost while the locks were being acquired, they are
                        // released instead of entering foreground.
                        if (!isRegistrationCurrent()) {
                            releaseLocks()
                        } else {
                            runGuardedStart()
                        }
                    } else {
                        stopIfIdle()
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Each step's outcome is captured in a CapturedCall, so a throw in one step never skips the
     * next. The order is: open the timeout event, stop through the coordinator, check the
     * transaction's stopForeground result, handle the event, release locks, then log.
     */
    override fun onTimeout(startId: Int, type: Int) {
        var transaction: StopTransaction? = null
        val stopStep = {
            transaction = ForegroundStopCoordinator.stopForTimeout(physicalRegistration.identity)
        }
        val latch: CapturedCall<TimeoutEvent> = try {
            CapturedCall(ForegroundTimeoutTracker.openGeneration("system_timeout", emptyList()), EmptyResult)
        } catch (e: Throwable) {
            CapturedCall(null, ThrownResult(e))
        }
        val stopSelfCapture: CapturedCall<Unit> = try {
            stopStep()
            CapturedCall(Unit, EmptyResult)
        } catch (e: Throwable) {
            CapturedCall(null, ThrownResult(e))
        }
        val stopForegroundCapture: CapturedCall<Unit> = try {
            // A missing transaction counts as a failed stopForeground, like a thrown call.
            val call = transaction?.stopForegroundCall
                ?: ThrownResult(IllegalStateException("system timeout stop transaction missing"))
            if (call is ThrownResult) {
                throw call.throwable
            }
            CapturedCall(Unit, EmptyResult)
        } catch (e: Throwable) {
            CapturedCall(null, ThrownResult(e))
        }
        val latched = latch.value
        val afterResult = if (latched != null) {
            val afterCapture: CapturedCall<Unit> = try {
                ForegroundTimeoutTracker.handleEvent(latched)
                CapturedCall(Unit, EmptyResult)
            } catch (e: Throwable) {
                CapturedCall(null, ThrownResult(e))
            }
            afterCapture.result
        } else {
            null
        }
        val latchResult = latch.result
        val stopSelfResult = stopSelfCapture.result
        releaseLocks()
        // When opening the first event failed, one more event is tried under another reason, and a
        // second failure is dropped.
        if (latched == null) {
            val fallbackEvent = runCatching {
                ForegroundTimeoutTracker.openGeneration("system_timeout_latch_failed", emptyList())
            }.getOrNull()
            if (fallbackEvent != null) {
                ForegroundTimeoutTracker.handleEvent(fallbackEvent)
            }
        }
        // Only whether each step failed is logged, not the error messages.
        DownloadDiagnostics.log(
            "startId=$startId type=$type event=${latched?.eventId ?: 0L} " +
                "latchError=${CallErrors.errorOf(latchResult) != null} " +
                "stopSelfError=${CallErrors.errorOf(stopSelfResult) != null} " +
                "stopForegroundError=${CallErrors.errorOf(stopForegroundCapture.result) != null} " +
                "afterError=${(if (afterResult != null) CallErrors.errorOf(afterResult) else null) != null}",
        )
    }

    override fun onDestroy() {
        destroyed = true
        releaseLocks()
        // Normal stops and never-started instances record nothing, and the service_destroyed event
        // is handled only after teardown below.
        val event = if (!normalStop && started) {
            val token = instanceId
            val snapshot = ForegroundTimeoutTracker.timeoutGate.snapshot()
            // Only the gate phase with ordinal 3, still owned by this instance, records the destruction.
            if (snapshot.phase.ordinal == 3 && snapshot.serviceInstanceToken == token) {
                ForegroundTimeoutTracker.openGeneration("service_destroyed", emptyList())
            } else {
                null
            }
        } else {
            null
        }
        val identity = physicalRegistration.identity
        var stopCall: CallResult? = null
        // Held under the start gate lock so no start entrant can run startForeground at the same
        // time. The submit returns whether the physical registration was confirmed and hands back
        // the stopForeground call result.
        val physicalConfirmed = ForegroundStopCoordinator.startGate.lock.withLock {
            ForegroundStopCoordinator.submitForegroundStopIfAccepted(identity, ::stopForegroundImmediately) {
                stopCall = it
            }
        }
        if (physicalConfirmed) {
            val fallback = ForegroundStopCoordinator.fallbackScheduler
            // The fallback timer is cancelled only if the lazy scheduler already exists, so
            // destruction never creates it.
            if (fallback.isInitialized()) {
                fallback.value.cancel(identity.instanceToken)
            }
        } else {
            DownloadDiagnostics.log("processEpoch=${identity.processEpoch} instance=${identity.instanceToken}")
        }
        // Stored for the whole process, and null when no stop call was made.
        ForegroundStopCoordinator.lastStopForegroundState = stopCall?.let { RoundingUtils.outcome(it) }
        runCatching {
            val stopState = ForegroundStopCoordinator.lastStopForegroundState?.name?.lowercase(Locale.ROOT)
            DownloadDiagnostics.log(
                "instance=${identity.instanceToken} accepted=$physicalConfirmed stopForeground=$stopState",
            )
        }
        foreground = false
        // Cleared only while still this object, since a newer instance may already have replaced
        // it.
        if (instance === this) {
            instance = null
        }
        if (normalStop) {
            val token = instanceId
            // A normal stop finishes on the tracker's executor, while an abnormal destruction's
            // event is handled inline.
            ForegroundTimeoutTracker.executor.execute {
                ForegroundTimeoutTracker.finishNormalStopOnCell(token)
            }
        } else if (event != null) {
            ForegroundTimeoutTracker.handleEvent(event)
        }
        DownloadDiagnostics.log(
            "instance=$instanceId normal=$normalStop physicalConfirmed=$physicalConfirmed ${describeState()}",
        )
        super.onDestroy()
    }

    /**
     * Counts entrants the same way as onStartCommand, and the coordinator runs startAction only
     * for an accepted identity. Any RuntimeException is swallowed, so callers posted on the main
     * thread continue.
     */
    fun runGuardedStart() {
        if (!foreground || destroyRequested) return
        try {
            val identity = physicalRegistration.identity
            // Built inside the action, so a notification is created only when the start is
            // actually submitted.
            val startAction: () -> Unit = { enterForeground(buildNotification()) }
            val gate = ForegroundStopCoordinator.startGate
            if (gate.entrantCount.incrementAndGet() <= 0) {
                throw IllegalStateException("start entrant count overflow")
            }
            StartEntry(gate).runEntered {
                ForegroundStopCoordinator.submitStartForegroundIfAccepted(identity, startAction)
            }
        } catch (e: RuntimeException) {
            e.message
        }
    }

    /**
     * On API 26 and later the notification channel is created once, when missing. API 29 and later
     * start through ServiceForegroundCompat and older versions pass the fixed id directly.
     * foreground becomes true only if starting did not throw.
     */
    fun enterForeground(notification: Notification) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            if (ForegroundCompat.getChannel(manager) == null) {
                ForegroundCompat.prepareChannel()
                val channel = ForegroundCompat.newChannel()
                ForegroundCompat.configureChannel(channel)
                // Throws if the NotificationManager could not be obtained.
                manager!!.createNotificationChannel(channel)
            }
        }
        if (sdk >= Build.VERSION_CODES.Q) {
            ServiceForegroundCompat.startForeground(this, notification)
        } else {
            startForeground(6301, notification)
        }
        foreground = true
    }

    /**
     * Ledger view of ownership, read under the coordinator lock: owned by this identity, still
     * CREATED and not stopping.
     */
    fun isRegistrationCurrent(): Boolean {
        val identity = physicalRegistration.identity
        return synchronized(ForegroundStopCoordinator.lock) {
            val ledger = ForegroundStopCoordinator.ledger
            ledger.isOwnedBy(identity) && ledger.state == InstanceState.CREATED && !ledger.isStopping()
        }
    }

    /**
     * Local view of ownership: not destroyed, still the published instance, same process epoch,
     * and the token equal to both the registration's token and instanceId.
     */
    fun isCurrentRegistration(identity: PhysicalIdentity): Boolean {
        if (!destroyed && instance === this) {
            val own = physicalRegistration.identity
            if (own.processEpoch == identity.processEpoch) {
                val token = identity.instanceToken
                if (own.instanceToken == token && instanceId == token) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Checks idleness first without a lock, then again under the gate's monitor, and only the
     * instance holding stopToken moves the gate to STOPPING_IDLE. For example, a busy gate with 2
     * active tasks re-enters foreground, while a busy gate with 0 active tasks just returns.
     */
    fun stopIfIdle() {
        val gate = ForegroundTimeoutTracker.timeoutGate
        if (!gate.isIdle()) {
            if (DownloadForegroundHub.currentTaskStats().activeCount > 0) runGuardedStart()
            return
        }
        val token = instanceId
        synchronized(gate) {
            if (!gate.isIdle()) return
            val owner = gate.stopToken
            if (owner == null || owner != token) return
            gate.state = ForegroundGatePhase.STOPPING_IDLE
        }
        // Set before the stop request so onDestroy treats the destruction as a normal stop.
        normalStop = true
        ForegroundStopCoordinator.requestStop(
            physicalRegistration.identity,
            "idle_stop",
            StopOrder.STOP_FOREGROUND_THEN_STOP_SELF,
        )
        releaseLocks()
        DownloadDiagnostics.log("instance=$instanceId")
    }

    fun requestPhysicalStop(
        reason: String,
        order: StopOrder,
    ) {
        val identity = physicalRegistration.identity
        // The relay gets both ownership checks, a callback that sets destroyRequested and a
        // message builder, and the order decides whether stopSelf or stopForeground runs first.
        ServicePhysicalStopAdapter(
            { isCurrentRegistration(identity) },
            { ForegroundStopCoordinator.ledger.isOwnedBy(identity) },
            { _: Any?, _: Any? -> destroyRequested = true },
            { _: Any? -> "reason=$reason processEpoch=${identity.processEpoch} instance=${identity.instanceToken}" },
            CallResultHandler(),
        ).stopService(
            order,
            ::requestPhysicalStopSelf,
            ::requestPhysicalStopForeground,
        )
    }

    fun requestPhysicalStopSelf() {
        stopSelf()
    }

    fun requestPhysicalStopForeground() {
        stopForegroundImmediately()
    }

    /**
     * Both branches remove the notification along with leaving foreground.
     */
    fun stopForegroundImmediately() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    /**
     * Safe to call repeatedly because of the isHeld checks, and each release has its own try so a
     * wake-lock failure cannot skip the Wi-Fi lock.
     */
    fun releaseLocks() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: RuntimeException) {
            e.message
        }
        try {
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (e: RuntimeException) {
            e.message
        }
    }

    /**
     * API 26 and later go through the compat builder, which can attach a channel.
     */
    fun createNotificationBuilder(): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundCompat.newBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

    /**
     * With 0 or 1 active task the text names the latest title, or a fixed fallback when there is
     * none; with 3 active tasks it shows the count. The fixed request code with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
     */
    fun buildNotification(): Notification {
        val stats = DownloadForegroundHub.currentTaskStats()
        val latest = stats.latestTitle ?: "正在下载"
        val count = stats.activeCount
        val text = if (count <= 1) "正在下载 $latest" else "$count 个下载任务正在进行"
        return createNotificationBuilder()
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle("正在下载")
            .setContentText(text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    6302,
                    Intent(this, LauncherActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setPriority(Notification.PRIORITY_LOW)
            .build()
    }

    /**
     * Task stats and gate state are read separately for logging, so together they are not one
     * atomic snapshot.
     */
    fun describeState(): String {
        val stats = DownloadForegroundHub.currentTaskStats()
        val gate = ForegroundTimeoutTracker.currentState()
        return "foreground=$foreground destroyRequested=$destroyRequested phase=${gate.phase.name} " +
            "generation=${gate.generation} wakeHeld=${wakeLock?.isHeld == true} " +
            "wifiHeld=${wifiLock?.isHeld == true} active=${stats.activeCount} pending=${stats.pendingStartCount}"
    }
}
