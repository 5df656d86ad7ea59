package app.foreground

import io.flutter.plugin.common.MethodChannel

/**
 * Hands a raw SSDP discovery result to the completer on the main thread: the device list (kind 1)
 * or the failure (kind 0). A result of an attempt that is no longer current is dropped.
 */
class DlnaDiscoveryTaskResult(
    @JvmField val discovery: DlnaDiscovery,
    @JvmField val attempt: Int,
    @JvmField val completion: MethodChannel.Result,
    @JvmField val payload: Any?,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        if (!discovery.isCurrent(attempt)) return
        if (kind == 1) {
            completion.success(payload)
        } else {
            val error = payload as Throwable
            completion.error("DLNA_DISCOVERY_FAILED", error.message ?: error.toString(), null)
        }
    }
}
