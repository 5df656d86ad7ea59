package app.foreground

import java.util.concurrent.Callable

/**
 * One description fetch of a raw SSDP discovery pass: reads the candidate's description and parses
 * it into a device map. Null when the pass is superseded or the device is no renderer; a failed
 * fetch throws.
 */
class ThreadTerminationResult(
    @JvmField val discovery: DlnaDiscovery,
    @JvmField val generation: Int,
    @JvmField val candidate: SsdpCandidate,
) : Callable<Map<String, Any?>?> {

    override fun call(): Map<String, Any?>? {
        if (!discovery.isCurrent(generation)) return null
        val xml = DlnaDiscovery.fetchUrl(candidate.location)
        if (!discovery.isCurrent(generation)) return null
        return DlnaDiscovery.parseDeviceDescription(xml, candidate.location, candidate.fallbackId)
    }
}
