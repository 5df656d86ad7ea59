/*
 * Finds UPnP/DLNA media renderers on the local network over SSDP and turns their device
 * descriptions into maps keyed by device id. start cancels any earlier run, then runs a
 * DlnaDiscoveryTask on a daemon thread with a fresh generation number. discover opens search
 * sockets and multicast listeners per IPv4 interface, sends M-SEARCH bursts on a retry schedule
 * and gathers replies by LOCATION. It also fetches descriptions in parallel into the caller's
 * renderer map. The shared generation counter is the cancellation signal: start and stop bump it,
 * and discover's loop stops once isCurrent no longer matches.
 */
package app.foreground

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory

class DlnaDiscovery(val context: Context) {
    val logger: (String) -> Unit = { message -> Log.d("DlnaDiscovery", message) }
    /**
     * Lazy, so the SSDP socket factory is built on the first discover call and then reused by
     * later runs of the same instance.
     */
    val client = lazy { SsdpSocketFactory(Sentinel(), CounterSingleton.instance) }
    /**
     * Returns a Long that discover treats as milliseconds when it measures elapsed time against
     * its budgets and retry delays.
     */
    val clock = { ServiceFactory(1).invoke() as Long }
    /**
     * Wraps a main-looper Handler so that callers can post a Runnable onto the UI thread.
     */
    val dispatcher: (Runnable) -> Unit = Handler(Looper.getMainLooper()).let { handler ->
        { runnable -> handler.post(runnable) }
    }

    /**
     * Volatile so the discovery thread sees increments made by start and stop on other threads;
     * writes happen under synchronized(this), so two concurrent increments cannot collapse into
     * one.
     */
    @Volatile var generation = 0
    var discoveryThread: Thread? = null
    var multicastLock: WifiManager.MulticastLock? = null
    var wifiLock: WifiManager.WifiLock? = null

    /**
     * Calls stop first, so an earlier run's generation is already stale and its locks are released
     * before the new thread starts. The new thread captures the value after this second increment.
     */
    fun start(timeoutMs: Int, completer: MethodChannel.Result) {
        stop()
        val currentGeneration = synchronized(this) { ++generation }
        discoveryThread = Thread(DlnaDiscoveryTask(this, timeoutMs, currentGeneration, completer)).apply {
            name = "xht-dlna-discovery"
            isDaemon = true
            start()
        }
    }

    /**
     * Blocks the calling thread until the search budget runs out, the generation changes, or
     * enough renderers are found. Results are written into renderers, which the caller owns.
     */
    fun discover(timeoutMs: Int, renderers: LinkedHashMap<String, Map<String, Any?>>, generation: Int) {
        val statusClock = clock
        // The standard SSDP IPv4 multicast group; searches are sent to it on port 1900.
        val targetAddress = InetAddress.getByName("239.255.255.250")
        val sockets = ArrayList<DlnaDiscoverySocket>()
        // Keeps only interfaces that are up, non-loopback, multicast-capable and have a
        // non-loopback IPv4 address. If enumeration throws, the list is empty and the unbound
        // fallback sockets below are used instead.
        val interfaces = try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).filter { networkInterface ->
                networkInterface.isUp && networkInterface.supportsMulticast() && !networkInterface.isLoopback &&
                    Collections.list(networkInterface.inetAddresses).any { it is Inet4Address && !it.isLoopbackAddress }
            }
        } catch (throwable: Throwable) {
            emptyList()
        }
        logger("multicast interfaces=${interfaces.joinToString { it.displayName + ":" + it.name }}")
        val ssdpClient = client.value
        val streams = ArrayList<DlnaDiscoverySocket>()
        // One search socket per IPv4 address (or one unbound), plus a multicast listener per interface
        for (networkInterface in interfaces) {
            val addresses = getIpv4Addresses(networkInterface)
            if (addresses.isEmpty()) {
                // A null socket from openSocket is skipped, so a failed open reduces coverage but
                // does not abort discovery.
                ssdpClient.openSocket(MessageKind.SEARCH, null, null, MulticastSocketSetup(ssdpClient, networkInterface, null, 0))
                    .socket?.let { streams += it }
            } else {
                for (address in addresses) {
                    ssdpClient.openSocket(MessageKind.SEARCH, null, null, MulticastSocketSetup(ssdpClient, networkInterface, address, 0))
                        .socket?.let { streams += it }
                }
            }
            // Listener joined to the multicast group on this interface, so it can receive
            // unsolicited announcements as well as replies.
            ssdpClient.openSocket(MessageKind.NOTIFY, targetAddress, networkInterface, MulticastSocketSetup(ssdpClient, networkInterface, targetAddress, 1))
                .socket?.let { streams += it }
        }
        // Fall back to sockets without a bound interface
        if (streams.isEmpty()) {
            ssdpClient.openSocket(MessageKind.SEARCH, null, null, MulticastSocketSetup(ssdpClient, null, null, 0))
                .socket?.let { streams += it }
            ssdpClient.openSocket(MessageKind.NOTIFY, targetAddress, null, MulticastSocketSetup(ssdpClient, null, targetAddress, 1))
                .socket?.let { streams += it }
        }
        sockets += streams
        logger("created ${streams.size} DLNA discovery sockets")
        // Keyed by LOCATION URL, so repeated replies from the same device merge into one
        // candidate. descriptionSeen records locations whose descriptions have already been
        // requested.
        val seen = ConcurrentHashMap<String, SsdpCandidate>()
        val descriptionSeen = LinkedHashSet<String>()
        try {
            // Reserves about 4.5 s of the caller's timeout for the final description fetch, with
            // at least 2 s of searching. For example, timeoutMs 8000 gives 3500 ms, and timeoutMs
            // 5000 gives 500, which is raised to 2000.
            val searchBudgetMs = (timeoutMs - 4500).coerceAtLeast(2000)
            val discoveryStartedAt = statusClock().toLong()
            var searchIndex = 0
            var nextDescriptionAt = 0L
            do {
                // Both exits (a stale generation or an exhausted budget) still fetch every
                // candidate with a 4 s limit, so replies collected so far are not lost.
                if (!isCurrent(generation) || statusClock().toLong() >= discoveryStartedAt + searchBudgetMs) {
                    fetchDescriptions(seen.values.toList(), renderers, generation, 4000, "final")
                    return
                }
                val elapsed = statusClock().toLong() - discoveryStartedAt
                // Sends at most one burst per loop pass, at the first pass at or after each
                // offset. If a pass is slow and crosses two offsets, the second burst waits for
                // the next pass.
                if (searchIndex < retryDelaysMs.size && elapsed >= retryDelaysMs[searchIndex]) {
                    sockets.forEach { stream -> sendSearch(stream.socket, targetAddress) }
                    searchIndex++
                }
                sockets.forEach { stream -> receiveResponses(stream.socket, seen) }
                val descriptionElapsed = statusClock().toLong() - discoveryStartedAt
                // Fast fetches start 300 ms in and run at most once per 300 ms. For example, a
                // fetch at 320 ms sets nextDescriptionAt to 320, so the next one needs 620 ms or
                // more.
                if (descriptionElapsed >= 300 && descriptionElapsed - nextDescriptionAt >= 300) {
                    val newCandidates = seen.values.takeUnseen(descriptionSeen)
                    if (newCandidates.isNotEmpty()) {
                        newCandidates.forEach { candidate -> descriptionSeen += candidate.location }
                        fetchDescriptions(newCandidates, renderers, generation, 1000, "fast")
                        val fetchedElapsed = statusClock().toLong() - discoveryStartedAt
                        // Ends early, without the final fetch, using the same thresholds as the
                        // loop condition. Elapsed time counts from discovery start, so a lone
                        // renderer found at 400 ms ends the run once 1000 ms have passed.
                        if (renderers.size > 0 && if (renderers.size >= 2) fetchedElapsed >= 300 else fetchedElapsed >= 1000) return
                        nextDescriptionAt = descriptionElapsed
                    }
                }
                val loopElapsed = statusClock().toLong() - discoveryStartedAt
                // Done once one renderer is known for 1 s, or several for 300 ms
            } while (!(renderers.size > 0 && if (renderers.size >= 2) loopElapsed >= 300 else loopElapsed >= 1000))
        } finally {
            // Runs on every exit, including both early returns and exceptions, so sockets never
            // outlive this call.
            sockets.forEach { it.close(SocketStage.ROUND_FINALLY) }
        }
    }

    fun fetchDescriptions(
        candidates: List<SsdpCandidate>,
        renderers: LinkedHashMap<String, Map<String, Any?>>,
        generation: Int,
        timeoutMs: Long,
        phase: String,
    ) {
        // Guards the pool creation below, since a fixed pool of zero threads cannot be created.
        if (candidates.isEmpty()) {
            logger("DLNA discovery found no SSDP candidates")
            return
        }
        val urls = candidates.sortedWith(SsdpCandidateComparator(1) as Comparator<SsdpCandidate>)
        // One thread per candidate, up to 8.
        val executor = Executors.newFixedThreadPool(minOf(8, urls.size))
        try {
            // invokeAll cancels any task still running when timeoutMs expires. get() on a
            // cancelled or failed future throws, and runCatching drops that candidate.
            val futures = executor.invokeAll(urls.map { url -> ThreadTerminationResult(this, generation, url) }, timeoutMs, TimeUnit.MILLISECONDS)
            futures.forEach { future ->
                runCatching { future.get()?.let { renderers[it["id"].toString()] = it } }
            }
        } finally {
            // Interrupts any task still running so the pool threads do not outlive the call.
            executor.shutdownNow()
        }
    }

    fun isCurrent(generation: Int): Boolean = generation == this.generation

    /**
     * Releases only a held lock, and clears the field only if it still refers to this same
     * instance, so a lock stored in the meantime stays put. Any exception yields false.
     */
    fun releaseMulticastLock(lock: WifiManager.MulticastLock?): Boolean =
        runCatching {
            if (lock?.isHeld == true) lock.release()
            synchronized(this) {
                if (multicastLock === lock) multicastLock = null
            }
            true
        }.getOrElse { false }

    fun releaseWifiLock(lock: WifiManager.WifiLock?): Boolean =
        runCatching {
            if (lock?.isHeld == true) lock.release()
            synchronized(this) {
                if (wifiLock === lock) wifiLock = null
            }
            true
        }.getOrElse { false }

    fun stop() {
        // Bumping the generation makes a running discover see isCurrent as false on its next loop
        // pass. The interrupt is an additional signal to that thread.
        synchronized(this) { generation++ }
        discoveryThread?.interrupt()
        discoveryThread = null
        // Swapping the field to null under the monitor means each lock is handed to the release
        // helper by only one caller.
        val multicastLockToRelease = synchronized(this) {
            multicastLock.also { multicastLock = null }
        }
        releaseMulticastLock(multicastLockToRelease)
        val wifiLockToRelease = synchronized(this) {
            wifiLock.also { wifiLock = null }
        }
        releaseWifiLock(wifiLockToRelease)
    }

    companion object {
        /**
         * Offsets in ms from discovery start for each M-SEARCH burst, giving at most seven bursts
         * per run.
         */
        @JvmField val retryDelaysMs = intArrayOf(0, 150, 350, 700, 1200, 2000, 3500)
        /**
         * Each burst sends one datagram per search target on every socket, four per socket.
         */
        val searchTargets = listOf(
            "ssdp:all",
            "upnp:rootdevice",
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:schemas-upnp-org:service:AVTransport:1",
        )

        /**
         * Returns candidates that have a non-blank uniqueServiceName and whose location has not
         * yet been fetched, in comparator order.
         */
        fun Collection<SsdpCandidate>.takeUnseen(seen: LinkedHashSet<String>): List<SsdpCandidate> =
            asSequence()
                .filter { it.uniqueServiceName.isNotBlank() }
                .filterNot { candidate -> candidate.location in seen }
                .sortedWith(SsdpCandidateComparator(0) as Comparator<SsdpCandidate>)
                .toList()

        fun fetchUrl(url: String): String =
            runCatching { httpGet(url) }.getOrElse {
                // Fall back to a raw HTTP/1.1 request over a plain socket
                val uri = URI(url)
                val host = uri.host ?: throw IllegalArgumentException("Missing host in $url")
                val port = when {
                    uri.port > 0 -> uri.port
                    uri.scheme == "https" -> 443
                    else -> 80
                }
                val path = buildString {
                    append(uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/")
                    if (!uri.rawQuery.isNullOrEmpty()) append("?").append(uri.rawQuery)
                }
                Socket().use { socket ->
                    socket.soTimeout = 1_500
                    socket.connect(InetSocketAddress(host, port), 1_500)
                    socket.getOutputStream().write(
                        (
                            "GET $path HTTP/1.1\r\n" +
                                "Host: $host:$port\r\n" +
                                "User-Agent: Android UPnP/1.1 XHTRebuild/1.0\r\n" +
                                "Connection: close\r\n\r\n"
                            ).toByteArray(),
                    )
                    socket.getOutputStream().flush()
                    // Connection: close lets readBytes run until the device closes the stream,
                    // with the 1.5 s soTimeout bounding each read.
                    val responseBytes = socket.getInputStream().readBytes()
                    val response = responseBytes.toString(Charsets.UTF_8)
                    val headerEnd = response.indexOf("\r\n\r\n")
                    if (headerEnd < 0) throw IllegalStateException("Missing HTTP response headers")
                    val statusLine = response.lineSequence().firstOrNull().orEmpty()
                    // Any status line without " 200 " throws, so redirects and errors fail the
                    // fetch.
                    if (!statusLine.contains(" 200 ")) throw IllegalStateException(statusLine.ifEmpty { "Missing HTTP status" })
                    // Byte offset of the body, needed because chunked decoding works on the raw
                    // bytes rather than on the decoded string.
                    val bodyStart = response.substring(0, headerEnd + 4).toByteArray(Charsets.UTF_8).size
                    if (Regex("(?im)^transfer-encoding:.*\\bchunked").containsMatchIn(response.substring(0, headerEnd))) {
                        decodeChunked(responseBytes, bodyStart).toString(Charsets.UTF_8)
                    } else {
                        response.substring(headerEnd + 4)
                    }
                }
            }

        private fun decodeChunked(bytes: ByteArray, start: Int): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var pos = start
            while (pos < bytes.size) {
                var lineEnd = pos
                // Scans for the CRLF that ends the chunk-size line. If none is found before the
                // end, decoding stops with what was collected so far.
                while (lineEnd + 1 < bytes.size && !(bytes[lineEnd] == '\r'.code.toByte() && bytes[lineEnd + 1] == '\n'.code.toByte())) lineEnd++
                if (lineEnd + 1 >= bytes.size) break
                // Chunk extensions after ';' are ignored. For example, "1a;x=y" gives 26 bytes. A
                // non-hex size throws NumberFormatException out of fetchUrl.
                val size = String(bytes, pos, lineEnd - pos, Charsets.US_ASCII).substringBefore(';').trim().toInt(16)
                if (size == 0) break
                val dataStart = lineEnd + 2
                // Clipped to the array end, so a truncated last chunk yields its partial data.
                val dataEnd = minOf(dataStart + size, bytes.size)
                out.write(bytes, dataStart, dataEnd - dataStart)
                // Skips the CRLF that follows each chunk's data.
                pos = dataEnd + 2
            }
            return out.toByteArray()
        }

        fun sendSearch(socket: MulticastSocket, target: InetAddress) {
            searchTargets.forEach { searchTarget ->
                val message =
                    "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 3\r\n" +
                        "ST: $searchTarget\r\n" +
                        "USER-AGENT: Android UPnP/1.1 XHTRebuild/1.0\r\n\r\n"
                val bytes = message.toByteArray()
                // Send failures are ignored per datagram, so one failing target does not stop the
                // remaining ones.
                runCatching { socket.send(DatagramPacket(bytes, bytes.size, target, 1900)) }
            }
        }

        fun receiveResponses(socket: MulticastSocket, seen: ConcurrentHashMap<String, SsdpCandidate>) {
            // Reads at most 16 datagrams per socket per loop pass, so one busy socket cannot
            // starve the others.
            repeat(16) {
                // Datagrams longer than 8192 bytes are truncated to the buffer.
                val payload = DatagramPacket(ByteArray(8192), 8192)
                try {
                    socket.receive(payload)
                } catch (throwable: Throwable) {
                    // A timeout or closed socket ends this read burst
                    return
                }
                val text = payload.data.decodeToString(payload.offset, payload.offset + payload.length)
                // Drops the request or status line. Each header is split at its first colon, so a
                // LOCATION value keeps the colons of its URL. Names are lowercased for
                // case-insensitive lookup, and a repeated header keeps its last value.
                val headers = text.lines()
                    .drop(1)
                    .mapNotNull { line ->
                        val separator = line.indexOf(':')
                        if (separator <= 0) {
                            null
                        } else {
                            line.substring(0, separator).trim().lowercase(Locale.US) to line.substring(separator + 1).trim()
                        }
                    }.toMap()
                val location = headers["location"].orEmpty().trim()
                // Messages without LOCATION, such as bye-bye notifications, are ignored. The
                // candidate falls back to the location as its name when USN is absent.
                if (location.isNotEmpty()) {
                    val usn = headers["usn"]
                    seen.merge(location, SsdpCandidate(location, usn?.substringBefore("::") ?: location, headers["st"].orEmpty(), usn.orEmpty())) { old, new -> ReduceOperation(0).invoke(old, new) as SsdpCandidate }
                }
            }
        }

        /**
         * A non-2xx reply makes inputStream throw, which sends fetchUrl to its raw-socket
         * fallback.
         */
        fun httpGet(url: String): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 1_500
            connection.readTimeout = 1_500
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "Android UPnP/1.1 XHTRebuild/1.0")
            try {
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }

        fun parseDeviceDescription(xml: String, location: String, usn: String): Map<String, Any?>? {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            factory.isExpandEntityReferences = false
            runCatching {
                // Rejects DOCTYPE declarations when the parser supports this feature; otherwise
                // the failure is ignored and parsing continues.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
            // getChildText searches all descendants, so these values come from the first matching
            // element anywhere in the document, which may be an embedded device.
            val friendlyName = getChildText(document.documentElement, "friendlyName") ?: "Unknown"
            val manufacturer = getChildText(document.documentElement, "manufacturer")
            val modelName = getChildText(document.documentElement, "modelName")
            val udn = getChildText(document.documentElement, "UDN") ?: usn
            val baseUrl = getChildText(document.documentElement, "URLBase") ?: location
            var avTransportControlUrl: String? = null
            var renderingControlUrl: String? = null
            var connectionManagerControlUrl: String? = null
            val services = document.getElementsByTagName("service")
            for (index in 0 until services.length) {
                val service = (services.item(index) as? org.w3c.dom.Element) ?: continue
                val serviceType = getChildText(service, "serviceType") ?: continue
                val controlPath = getChildText(service, "controlURL") ?: continue
                val controlUrl = runCatching { URL(URL(baseUrl), controlPath).toString() }.getOrElse { URI(baseUrl).resolve(controlPath).toString() }
                when {
                    // Checked in this order against a case-insensitive substring. A later service
                    // of the same kind overwrites an earlier one.
                    serviceType.contains("AVTransport", true) -> avTransportControlUrl = controlUrl
                    serviceType.contains("RenderingControl", true) -> renderingControlUrl = controlUrl
                    serviceType.contains("ConnectionManager", true) -> connectionManagerControlUrl = controlUrl
                }
            }
            // Devices without an AVTransport control URL are not reported at all.
            if (avTransportControlUrl == null) {
                return null
            }
            // Address and port come from the location the reply advertised, not from URLBase. A
            // location with no explicit port gets 80, or 443 for https.
            val uri = URI(location)
            return mapOf(
                "id" to udn,
                "name" to friendlyName,
                "address" to uri.host,
                "port" to when {
                    uri.port > 0 -> uri.port
                    uri.scheme == "https" -> 443
                    else -> 80
                },
                "metadata" to buildMap {
                    put("descriptionLocation", location)
                    put("avTransportControlUrl", avTransportControlUrl)
                    renderingControlUrl?.let { put("renderingControlUrl", it) }
                    connectionManagerControlUrl?.let { put("connectionManagerControlUrl", it) }
                    manufacturer?.let { put("manufacturer", it) }
                    modelName?.let { put("modelName", it) }
                },
            )
        }

        /**
         * Returns the trimmed text of the first descendant with this tag, or null when it is
         * missing or blank.
         */
        fun getChildText(element: org.w3c.dom.Element, tagName: String): String? =
            element.getElementsByTagName(tagName).takeIf { it.length > 0 }?.item(0)
                ?.textContent
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

        fun getIpv4Addresses(networkInterface: NetworkInterface): List<Inet4Address> =
            Collections.list(networkInterface.inetAddresses)
                .filterIsInstance<Inet4Address>()
                .filterNot { it.isLoopbackAddress }
    }
}
