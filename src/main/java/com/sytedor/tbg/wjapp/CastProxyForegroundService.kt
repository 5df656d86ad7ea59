/*
 * Runs a foreground service that keeps a cast session alive while a request token is current,
 * using a media session, a near-silent audio stream, a timed wake lock and a Wi-Fi lock. Each
 * start first shows a connecting notification, then checks on the main looper whether the token
 * matches CastBridge.activeDeviceName and was not in CastBridge.finishedRequests. An accepted
 * start stores the token and name, posts the playback notification, starts resources and
 * reschedules the stop timeout. A rejected start goes to resumeOrStop, which restores an earlier
 * accepted request or tears everything down. Both stop actions and onDestroy end in stopCasting,
 * which releases every resource and can run more than once.
 */
package com.sytedor.tbg.wjapp

import compat.ForegroundServiceType
import notification.ForegroundCompat
import tasks.StopTimeoutTask
import app.foreground.AcceptResult
import app.foreground.CastBridge
import app.foreground.KeyedTask
import app.foreground.MediaSessionCallback
import app.foreground.StateAction

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

internal class CastProxyForegroundService : Service() {
    var wakeLock: PowerManager.WakeLock? = null
    var wifiLock: WifiManager.WifiLock? = null
    var mediaSession: MediaSession? = null
    var audioTrack: AudioTrack? = null
    var audioThread: Thread? = null
    /**
     * Set only after startForegroundCompat succeeds and cleared by stopCasting; resumeOrStop needs
     * it true to keep an earlier request running.
     */
    var foregroundStarted = false
    /**
     * Holds the token of the last accepted request and is cleared by stopCasting, so resumeOrStop
     * can tell an earlier live request from the rejected one.
     */
    var requestToken: String? = null
    var deviceName: String? = null
    /**
     * Written on the main thread and read by the audio thread's loop, so it is volatile; clearing
     * it ends that loop after its current write.
     */
    @JvmField @Volatile var audioRunning = false
    val handler = Handler(Looper.getMainLooper())
    /**
     * One reused instance, so removeCallbacks can cancel the pending timeout before a new one is
     * posted.
     */
    val stopTimeoutTask = StopTimeoutTask(2, this)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopCasting()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopCasting()
                stopSelf(startId)
                return START_NOT_STICKY
            }
            ACTION_USER_STOP -> {
                // A user stop from the notification also invokes CastBridge.channel, if set,
                // before the same teardown as ACTION_STOP.
                CastBridge.channel?.invoke()
                stopCasting()
                stopSelf(startId)
                return START_NOT_STICKY
            }
            else -> Unit
        }

        // A missing token becomes empty, and an empty token can never be accepted below.
        val token = intent?.getStringExtra(EXTRA_REQUEST_TOKEN).orEmpty()
        // A blank or missing device name falls back to a fixed default label.
        val requestedDeviceName = intent?.getStringExtra(EXTRA_DEVICE_NAME)?.trim().orEmpty()
            .ifEmpty { "投屏设备" }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = getSystemService(NotificationManager::class.java)
                // The channel is created only when ForegroundCompat.findChannel finds none, so
                // repeated starts reuse it.
                if (ForegroundCompat.findChannel(manager) == null) {
                    ForegroundCompat.prepareChannel()
                    val channel = ForegroundCompat.createChannel()
                    ForegroundCompat.configureChannel(channel)
                    manager!!.createNotificationChannel(channel)
                }
            }
            // Foreground must start before the accept check, so even rejected starts briefly show
            // the connecting notification.
            startForegroundCompat(buildConnectingNotification(requestedDeviceName))
        } catch (error: RuntimeException) {
            error.message

            stopCasting()
            // If going foreground fails, the service tears down and posts KeyedTask with the token
            // and 0 to the main thread before stopping.
            CastBridge.runOnMain(KeyedTask(token, 0))
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Only the request that is still current and was not cancelled is accepted
        val accept = if (Looper.myLooper() == Looper.getMainLooper()) {
            CastBridge.activeRequests.remove(token)
            val cancelled = CastBridge.finishedRequests.remove(token)
            // Accepted only if the token is non-empty, equals CastBridge.activeDeviceName and was
            // not in finishedRequests. For example, token "a" with activeDeviceName "b" and no
            // cancel gives REJECTED_STALE, while a cancelled token or a null activeDeviceName
            // gives REJECTED_ABANDONED.
            val accepted = token.isNotEmpty() && token == CastBridge.activeDeviceName && !cancelled
            val result = when {
                accepted -> AcceptResult.ACCEPTED
                !cancelled && token.isNotEmpty() && CastBridge.activeDeviceName != null ->
                    AcceptResult.REJECTED_STALE
                else -> AcceptResult.REJECTED_ABANDONED
            }.apply { toString() }

            CastBridge.runOnMain(StateAction(token, accepted))
            // An abandoned token that is still the active one is cleared, so a later start with
            // the same token is not accepted.
            if (result == AcceptResult.REJECTED_ABANDONED &&
                CastBridge.activeDeviceName == token
            ) {
                CastBridge.activeDeviceName = null
            }
            result
        } else {
            // Off the main looper, the shared CastBridge state is not touched and the start counts
            // as abandoned.
            AcceptResult.REJECTED_ABANDONED
        }

        when (accept) {
            AcceptResult.ACCEPTED -> Unit
            AcceptResult.REJECTED_STALE,
            AcceptResult.REJECTED_ABANDONED -> return resumeOrStop(startId, token)
        }

        requestToken = token
        deviceName = requestedDeviceName

        val mediaToken = try {
            // The session is created once and reused across accepted requests; only its metadata
            // and state change.
            val session = mediaSession ?: MediaSession(this, "tgapp_cast_proxy").also {
                mediaSession = it
            }
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            session.setCallback(MediaSessionCallback(this))
            session.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "正在投屏到 $requestedDeviceName")
                    .build()
            )
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP)
                    .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .build()
            )
            session.isActive = true
            session.sessionToken
        } catch (error: RuntimeException) {
            error.message

            // If the session cannot be set up, the token is null and the notification is built
            // without a media session.
            null
        }
        try {
            // Replaces the connecting notification under the same foreground slot; a failure here
            // leaves the connecting one shown.
            startForegroundCompat(buildPlaybackNotification(requestedDeviceName, mediaToken))
        } catch (error: RuntimeException) {
            error.message

        }
        // Each call is safe to repeat: audio returns early if a track exists, the Wi-Fi lock is
        // acquired only if not held, and the wake lock is renewed with a fresh timeout.
        startSilentAudio()
        acquirePlaybackResources()
        refreshWakeLock()
        handler.removeCallbacks(stopTimeoutTask)
        // Each accepted start pushes the timeout back by STOP_TIMEOUT_MS, so only a gap of 8 s
        // without a new start lets it fire.
        handler.postDelayed(stopTimeoutTask, STOP_TIMEOUT_MS)
        return START_STICKY
    }

    fun buildConnectingNotification(deviceName: String): Notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ForegroundCompat.newBuilder(this) else Notification.Builder(this))
            .setSmallIcon(2131165285)
            .setContentTitle("正在投屏到 $deviceName")
            .setContentText("正在建立投屏连接")
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setPriority(Notification.PRIORITY_LOW)
            .build()

    fun buildPlaybackNotification(
        deviceName: String,
        sessionToken: MediaSession.Token?
    ): Notification {
        val stopIntent = Intent(this, CastProxyForegroundService::class.java).apply {
            action = ACTION_USER_STOP
        }
        // The fixed request code with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent for the ACTION_USER_STOP intent.
        val stopPendingIntent = PendingIntent.getService(
            this,
            STOP_REQUEST_CODE,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Index 0 is the single stop action added below, so it stays visible in the compact view.
        val style = Notification.MediaStyle().setShowActionsInCompactView(0)
        if (sessionToken != null) {
            style.setMediaSession(sessionToken)
        }
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ForegroundCompat.newBuilder(this) else Notification.Builder(this))
            .setSmallIcon(2131165285)
            .setContentTitle("正在投屏到 $deviceName")
            .setContentText("正在投屏到 $deviceName")
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setStyle(style)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setPriority(Notification.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止投屏", stopPendingIntent)
            .build()
    }

    private fun startSilentAudio() {
        if (audioTrack != null) return
        try {
            val sampleRate = 8_000
            val minimum = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ).takeIf { it > 0 } ?: 1_600
            // The buffer is at least 1600 bytes; an error result (zero or negative) from
            // getMinBufferSize also falls back to 1600.
            val bufferBytes = maxOf(minimum, 1_600)
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(bufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // The track plays at near-zero volume rather than being muted.
            track.setVolume(0.0005f)
            track.play()
            audioTrack = track
            audioRunning = true
            audioThread = Thread({
                // Bytes are halved because each 16-bit sample is one Short.
                val silence = ShortArray(bufferBytes / 2)
                while (audioRunning) {
                    val result = track.write(silence, 0, silence.size)
                    // A negative write result is an error code, and it ends the loop.
                    if (result < 0) break
                    try {
                        // Sleeps for as long as one buffer plays at 8 kHz mono. For example, 1600
                        // bytes gives 800 samples, and 800 * 1000 / 8000 = 100 ms.
                        Thread.sleep(silence.size * 1_000L / 8_000L)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }, "xht-cast-proxy-audio").also { it.isDaemon = true; it.start() }
        } catch (error: RuntimeException) {
            error.message

            // A failure part way through still releases any track or thread already created.
            stopAudio()
        }
    }

    fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceType.startForegroundWithType(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Reached only if starting foreground did not throw, so the flag never claims a foreground
        // state that failed.
        foregroundStarted = true
    }

    /**
     * With reference counting off, one release drops the lock; releasing before acquire replaces
     * the old timeout. The 12 s timeout (8000 + 4000) lets the lock lapse by itself 4 s after the
     * stop timeout if no new start renews it.
     */
    fun refreshWakeLock() {
        try {
            val lock = wakeLock ?: (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "tgapp:cast_proxy"
                ).apply { setReferenceCounted(false); wakeLock = this }
            if (lock.isHeld) lock.release()
            lock.acquire(STOP_TIMEOUT_MS + 4_000L)
        } catch (error: RuntimeException) {
            error.message

        }
    }

    private fun acquirePlaybackResources() {
        try {
            val lock = wifiLock ?: run {
                val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
                    ?: return
                wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "tgapp:cast_proxy_wifi"
                ).apply { setReferenceCounted(false); wifiLock = this }
            }
            if (!lock.isHeld) lock.acquire()
        } catch (error: RuntimeException) {
            error.message

        }
    }

    /**
     * Keeps the service alive only if a different, earlier accepted request is still recorded and
     * foreground is running. It restores that request's playback notification, which the
     * connecting notification for the rejected token had replaced; otherwise it stops.
     */
    fun resumeOrStop(startId: Int, staleToken: String): Int {
        val activeToken = requestToken
        val activeName = deviceName
        if (activeToken != null &&
            activeToken != staleToken &&
            activeName != null &&
            foregroundStarted
        ) {
            try {
                startForegroundCompat(
                    buildPlaybackNotification(activeName, mediaSession?.sessionToken)
                )
                return START_STICKY
            } catch (error: RuntimeException) {
                error.message

            }
        }
        // Also reached when restoring the notification throws.
        stopCasting()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    fun stopCasting() {
        // Clearing the request fields first means a later resumeOrStop cannot resume this request.
        requestToken = null
        deviceName = null
        handler.removeCallbacks(stopTimeoutTask)
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (error: RuntimeException) {
            error.message

        }
        try {
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (error: RuntimeException) {
            error.message

        }
        stopAudio()
        val session = mediaSession
        if (session != null) {
            // The field is nulled before release, so a repeated stopCasting skips the session.
            mediaSession = null
            try {
                session.setPlaybackState(
                    PlaybackState.Builder()
                        .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                        .build()
                )
                session.isActive = false
                session.release()
            } catch (error: RuntimeException) {
                error.message

            }
        }
        if (foregroundStarted) {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (error: RuntimeException) {
                error.message

            } finally {
                // In finally, so the flag is reset even if stopForeground throws.
                foregroundStarted = false
            }
        }
    }

    fun stopAudio() {
        // The flag is cleared and the thread interrupted so the loop exits whether it is writing
        // or sleeping.
        audioRunning = false
        audioThread?.interrupt()
        audioThread = null
        val track = audioTrack ?: return
        audioTrack = null
        try {
            // Pause, flush and stop run only for a playing track; release in finally runs whatever
            // happens.
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                track.pause()
                track.flush()
                track.stop()
            }
        } catch (error: RuntimeException) {
            error.message

        } finally {
            track.release()
        }
    }

    companion object {
        const val ACTION_STOP = "com.sytedor.tbg.wjapp.cast_proxy.STOP"
        const val ACTION_USER_STOP = "com.sytedor.tbg.wjapp.cast_proxy.USER_STOP"
        const val EXTRA_DEVICE_NAME = "deviceName"
        const val EXTRA_REQUEST_TOKEN = "requestToken"
        private const val NOTIFICATION_ID = 6201
        private const val STOP_REQUEST_CODE = 6202
        /**
         * Used both as the handler delay for the stop timeout and, plus 4 s, as the wake-lock
         * timeout.
         */
        private const val STOP_TIMEOUT_MS = 8_000L
        // Read (and not used) by ForegroundStartTask before it stops the service.
        const val DEFAULT_FLAGS = 0
    }
}
