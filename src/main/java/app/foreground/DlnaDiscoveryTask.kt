/*
 * Runs one discovery pass. It takes a multicast lock and a Wi-Fi lock when a context is available,
 * then asks the discovery to fill a map for at least one second. It then hands either the
 * collected entries or the thrown error to the dispatcher, but only while this attempt is still
 * current. Both locks are released on success and on failure.
 */
package app.foreground

import android.net.wifi.WifiManager
import android.os.Build
import kotlin.math.max

class DlnaDiscoveryTask(
    @JvmField val discovery: DlnaDiscovery,
    @JvmField val timeoutMs: Int,
    @JvmField val attempt: Int,
    @JvmField val completion: io.flutter.plugin.common.MethodChannel.Result
) : Runnable {

    override fun run() {
        val discovery = this.discovery
        val timeoutMs = this.timeoutMs
        val attempt = this.attempt

        // Insertion-ordered, so the delivered list keeps the order in which discover added the
        // entries.
        val byLocation = LinkedHashMap<String, Map<String, Any?>>()

        var multicastLock: WifiManager.MulticastLock? = null
        val app = discovery.context?.applicationContext
        if (app != null) {
            try {
                val cm = app.getSystemService("wifi") as WifiManager
                multicastLock = cm.createMulticastLock("tgapp_dlna_discovery")
                // Not reference counted, so a single release drops the lock however many times
                // acquire ran.
                multicastLock.setReferenceCounted(false)
                multicastLock.acquire()
                synchronized(discovery) {
                    discovery.multicastLock = multicastLock
                }
                multicastLock.isHeld
            } catch (error: Throwable) {
                // Failing to take a lock is not fatal; discovery goes on without it, and null is
                // passed to the matching release call.
                error.message
                multicastLock = null
            }
        }

        var wifiLock: WifiManager.WifiLock? = null
        val wifiApp = discovery.context?.applicationContext
        if (wifiApp != null) {
            try {
                val cm = wifiApp.getSystemService("wifi") as WifiManager
                val lockType = if (Build.VERSION.SDK_INT >= 29) 4 else 3
                val lock = cm.createWifiLock(lockType, "tgapp_dlna_wifi")
                lock.setReferenceCounted(false)
                lock.acquire()
                synchronized(discovery) {
                    discovery.wifiLock = lock
                }
                lock.isHeld
                wifiLock = lock
            } catch (error: Throwable) {
                error.message
            }
        }

        try {
            // Timeouts below 1000 ms are raised to 1000; for example, 300 becomes 1000 while 2500
            // stays 2500.
            discovery.discover(max(1000, timeoutMs), byLocation, attempt)
            // A newer attempt makes this one stale, and its results are then dropped without a
            // reply.
            if (discovery.isCurrent(attempt)) {
                val list = byLocation.values.toList()
                val delivery = DlnaDiscoveryTaskResult(discovery, attempt, completion, list, 1)
                discovery.dispatcher.invoke(delivery)
            }
        } catch (error: Throwable) {
            try {
                if (discovery.isCurrent(attempt)) {
                    val delivery = DlnaDiscoveryTaskResult(discovery, attempt, completion, error, 0)
                    discovery.dispatcher.invoke(delivery)
                }
            } finally {
                // The releases sit in finally, so they still run if delivering the error throws.
                discovery.releaseMulticastLock(multicastLock)
                discovery.releaseWifiLock(wifiLock)
            }
            return
        }

        discovery.releaseMulticastLock(multicastLock)
        discovery.releaseWifiLock(wifiLock)
    }
}
