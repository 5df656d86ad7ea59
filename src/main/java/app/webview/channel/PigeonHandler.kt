/*
 * Combines many unrelated callback interfaces in one class and chooses each call's behaviour from
 * the integer kind fixed at construction. The Flutter method-channel entry runs a native probe
 * check. It builds a probe client with a kind-16 instance, claims a 4096-byte request and a
 * 262144-byte request through the probe scheduler, reports outcomes for the granted claims and
 * returns a map of boolean checks. The other entries switch on kind to build media extractors,
 * relay audio sink events to the renderer, map track groups to their types, or run one WebView
 * object's action and reply in the channel's list form. No state is shared between calls beyond
 * the kind field and the static counters they touch.
 */
package app.webview.channel

import android.net.Uri
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer.AudioSinkListener
import androidx.media3.exoplayer.audio.AudioSink.AudioTrackConfig as TrackConfig
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import app.foreground.ChannelHandler2
import androidx.media3.common.util.Assertions
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists
import androidx.media3.common.util.ListenerSet.Event as ListenerEvent
import androidx.media3.common.util.Util as MediaUtil
import androidx.media3.common.util.TimestampAdjuster as TimestampOffsetAdjuster
import androidx.media3.common.util.Consumer as ValueConsumer
import androidx.media3.extractor.mkv.MatroskaExtractor as ContainerExtractor
import androidx.media3.datasource.DataSpec as DataRequest
import diagnostics.CallTracker
import diagnostics.ProbeOutcome
import diagnostics.ProbeSample
import diagnostics.ProbeScheduler
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall
import engine.SharedDeadline
import androidx.media3.extractor.ExtractorsFactory as ExtractorSource
import androidx.media3.extractor.Extractor as MediaExtractor
import androidx.media3.extractor.ts.Ac3Extractor as FrameExtractor
import androidx.media3.extractor.ts.AdtsExtractor as FlaggedFrameExtractor
import androidx.media3.extractor.ts.PsExtractor as PacketExtractor
import androidx.media3.extractor.ts.TsExtractor as StreamExtractor
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory as PayloadReaderFactory
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.DefaultAudioSink.AudioOffloadSupportProvider
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.google.common.base.Function
import okhttp3.EventListener
import okhttp3.Call
import http.ProbeClient
import androidx.media3.common.AudioAttributes as AudioFormatParams
import androidx.media3.common.Format as TrackFormat
import androidx.media3.common.TrackGroup as ValueHolder
import io.flutter.plugin.common.BasicMessageChannel
import androidx.media3.extractor.text.SubtitleParser.Factory as ParserDefaults
import player.PlayerEvent
import androidx.media3.exoplayer.source.MediaPeriod as PlayerSnapshot
import androidx.media3.exoplayer.hls.HlsSampleStreamWrapper as TrackSession
import androidx.media3.exoplayer.source.chunk.ChunkSampleStream as TrackItem
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Objects

// One handler type for many small callbacks; the behaviour is chosen by kind.
class PigeonHandler :
    ExtractorSource, Function<Any?, Any?>, ListenerEvent<Any?>, AudioOffloadSupportProvider, EventListener.Factory, MethodChannel.MethodCallHandler,
    ValueConsumer<Any?>, BasicMessageChannel.MessageHandler<Any?>, BasicMessageChannel.Reply<Any?> {

    /**
     * Set once in a constructor and never changed. Every switch below reads it, and a value no
     * branch names falls to that method's else branch, so one instance can answer several
     * interfaces in different ways.
     */
    val kind: Int

    /**
     * The byte marker is neither stored nor read; only kind affects behaviour.
     */
    constructor(marker: Byte, kind: Int) {
        this.kind = kind
    }

    // The argument is ignored; this form always selects kind 13.
    constructor(ignored: Int) {
        this.kind = 13
    }

    /**
     * Keeps only kind; the second argument is dropped, giving the same result as the byte form.
     */
    constructor(kind: Int, ignored: Any?) {
        this.kind = kind
    }

    // Runs the native probe diagnostics and reports the result of each check.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method other than "run" is answered with notImplemented, and no map is sent.
        if ("run" != call.method as String?) {
            result.notImplemented()
            return
        }
        // 206 is the HTTP Partial Content status. It is passed to the incomplete and measured
        // outcomes, while the cancelled outcome gets null.
        val partialContent: Int? = 206
        // A linked map keeps insertion order, so the caller receives the checks in the order they
        // are put below, with native_ok last.
        val linkedHashMap = linkedMapOf<String?, Any?>()
        try {
            // Given to ChannelHandler2 and read again after the reports. The measured check
            // expects it to hold exactly one list containing one sample.
            val arrayList = ArrayList<Any?>()
            val handler = ChannelHandler2(26, arrayList)
            // On a kind-16 instance, selectProxies returns a single NO_PROXY entry.
            val proxies = PigeonHandler(0.toByte(), 16)
            val client = ProbeClient(handler, proxies)
            val uri = Uri.parse("https://node-probe-smoke.invalid/asset")
            val map = Collections.emptyMap<String?, String?>()
            // A failed check throws IllegalStateException, a RuntimeException, which the catch
            // below turns into native_ok false.
            Assertions.checkStateNotNull(uri, "The uri must be set.")
            // Both requests are GETs (method 1) from position 0 with no body, key or flags. They
            // differ only in length: 4096 bytes here and 262144 bytes (256 KiB) in the full
            // request.
            val shortRequest = DataRequest(uri, 1, null, map, 0L, 4096L, null, 0)
            val fullRequest = DataRequest(uri, 1, null, map, 0L, 262144L, null, 0)
            // Every claim passes the same trailing arguments, 1 and 262144. native_short_skipped
            // is true only when this short claim comes back null.
            val shortClaim = ProbeScheduler.claim(client, shortRequest, 1, 262144)
            val fullClaim = ProbeScheduler.claim(client, fullRequest, 1, 262144)
            // Only claims that were granted get a report, so a null claim adds nothing to
            // arrayList at this step.
            if (fullClaim != null) {
                // Neither outcome in this batch carries 262144 bytes. The first is an incomplete
                // 4096-byte sample and the second is cancelled with zero bytes and no status.
                fullClaim.report(
                    Arrays.asList(
                        ProbeOutcome("diag-incomplete", false, false, 4096, 8L, 4L, partialContent, "incomplete_sample"),
                        ProbeOutcome("diag-cancelled", false, true, 0, 0L, 0L, null, "cancelled")
                    )
                )
            }
            // The same full request is claimed a second time; a non-null result makes
            // native_mixed_deferred true.
            val mixedClaim = ProbeScheduler.claim(client, fullRequest, 1, 262144)
            if (mixedClaim != null) {
                // This is the only outcome reported with 262144 bytes and its first flag set.
                mixedClaim.report(
                    Collections.singletonList(
                        ProbeOutcome("diag-measured", true, false, 262144, 12L, 18L, partialContent, null)
                    )
                )
            }
            // Each cast assumes the collected entry is a list of ProbeSample; another type throws
            // ClassCastException and ends in the catch. The && chain stops early, so an empty list
            // or one with two entries yields false before any index is read.
            val measured = arrayList.size == 1 && (arrayList[0] as List<*>).size == 1 &&
                "measured" == ((arrayList[0] as List<*>)[0] as ProbeSample).label &&
                ((arrayList[0] as List<*>)[0] as ProbeSample).bytes == 262144
            linkedHashMap.put("native_short_skipped", shortClaim == null)
            linkedHashMap.put("native_full_claimed", fullClaim != null)
            linkedHashMap.put("native_mixed_deferred", mixedClaim != null)
            linkedHashMap.put("native_256k_measured", measured)
            linkedHashMap.put("native_shared_deadline_preserved", SharedDeadline.isPreserved())
            // Computed last so it sees every earlier check. For example, if shortClaim was
            // non-null, native_short_skipped is false and native_ok becomes false.
            linkedHashMap.put("native_ok", !linkedHashMap.containsValue(false))
        } catch (e: RuntimeException) {
            Log.e("XhtNodeDiag", "NodeProbeSmoke native FAIL errorType=" + e.javaClass.getSimpleName())
            linkedHashMap.put("native_ok", false)
        }
        // Sent both on the normal path and after a caught RuntimeException, so the caller must
        // read native_ok instead of expecting an error result.
        result.success(linkedHashMap)
    }

    /**
     * Gives each OkHttp call its own new CallTracker and bumps the static counter. createdCount
     * therefore counts listeners made by every instance together.
     */
    override fun create(call: Call): EventListener {
        val tracker = CallTracker()
        CallTracker.createdCount.incrementAndGet()
        return tracker
    }

    /**
     * Builds a fresh single-extractor array on each call, so extractor state is never shared
     * between calls. Kind 0 gives AC-3, 1 ADTS, 2 MPEG-PS, 3 MPEG-TS, and any other kind Matroska.
     */
    override fun createExtractors(): Array<MediaExtractor> {
        when ((this.kind)) {
            0 -> {
                return arrayOf<MediaExtractor>(FrameExtractor())
            }
            1 -> {
                // Flags 0 leaves every optional ADTS extractor behaviour off.
                return arrayOf<MediaExtractor>(FlaggedFrameExtractor(0))
            }
            2 -> {
                return arrayOf<MediaExtractor>(PacketExtractor())
            }
            3 -> {
                // A zero-offset adjuster, no extra formats for the payload readers and an
                // unsupported subtitle parser factory. Mode and flags are both passed as 1.
                val adjuster = TimestampOffsetAdjuster(0L)
                val empty = ImmutableList.of<TrackFormat>()
                val payloadReaderFactory = PayloadReaderFactory(0, empty)
                val parserFactory = ParserDefaults.UNSUPPORTED
                return arrayOf<MediaExtractor>(StreamExtractor(1, 1, parserFactory, adjuster, payloadReaderFactory))
            }
            else -> {
                return arrayOf<MediaExtractor>(ContainerExtractor())
            }
        }
    }

    /**
     * Kinds 7 to 10 take a DefaultAudioSink.AudioOutputListener and relay one audio output event.
     * Any other kind takes an AudioOutputProviderListener and reads the track selector parameters.
     */
    override fun invoke(value: Any?) {
        when ((this.kind)) {
            7 -> {
                val callback = value as DefaultAudioSink.AudioOutputListener
                val sink = callback.sink
                // Events from a listener that is no longer the sink's current one are dropped, so
                // an output that has been replaced cannot report an underrun.
                if (callback == sink.audioOutputListener && sink.listener != null) {
                    val config = sink.configuration
                    val frameSize = config.outputPcmFrameSize
                    val durationUs: Long
                    // -1 marks an unknown frame size. In that case the duration is the unset-time
                    // constant, Long.MIN_VALUE + 1.
                    if (frameSize != -1) {
                        // Buffer bytes divided by bytes per frame, with truncation. For example,
                        // 35280 bytes of 4-byte stereo 16-bit frames is 8820 frames, and at 44100
                        // Hz that is 200000 us, or 200 ms after usToMs.
                        val frames = (config.outputConfig.bufferSize / frameSize).toLong()
                        val track = sink.audioOutput
                        durationUs = MediaUtil.sampleCountToDurationUs(frames, track.sampleRate)
                    } else {
                        durationUs = -9223372036854775807L
                    }
                    // Milliseconds since the sink was last fed, reported as the underrun's elapsed
                    // time.
                    val elapsed = SystemClock.elapsedRealtime() - sink.lastFeedElapsedRealtimeMs
                    val owner = sink.listener
                    val bufferSize = sink.configuration.outputConfig.bufferSize
                    val durationMs = MediaUtil.usToMs(durationUs)
                    val dispatcher = (owner as AudioSinkListener).renderer.eventDispatcher
                    val handler = dispatcher.handler
                    // The event runs on the dispatcher handler's thread; with no handler it is
                    // dropped.
                    if (handler != null) {
                        handler.post { dispatcher.listener!!.onAudioUnderrun(bufferSize, durationMs, elapsed) }
                    }
                }
            }
            8 -> {
                val callback = value as DefaultAudioSink.AudioOutputListener
                // Decremented before the owner check, so the pending release count goes down even
                // when no listener is attached.
                DefaultAudioSink.pendingReleaseCount.getAndDecrement()
                val owner = callback.sink.listener
                if (owner != null) {
                    val format = callback.outputConfig
                    // Copies the released output's encoding, rate, channel mask, tunneling,
                    // offload and buffer size, in that order.
                    val config = TrackConfig(format.encoding, format.sampleRate, format.channelConfig, format.isTunneling, format.isOffload, format.bufferSize)
                    val dispatcher = (owner as AudioSinkListener).renderer.eventDispatcher
                    val handler = dispatcher.handler
                    if (handler != null) {
                        handler.post { dispatcher.listener!!.onAudioTrackReleased(config) }
                    }
                }
            }
            9 -> {
                val callback = value as DefaultAudioSink.AudioOutputListener
                val sink = callback.sink
                if (callback == sink.audioOutputListener) {
                    val owner = sink.listener
                    // A wakeup is requested only while the sink is playing, so a paused sink does
                    // not wake the renderer.
                    if (owner != null && sink.playing) {
                        val wakeup = (owner as AudioSinkListener).renderer.wakeupListener
                        if (wakeup != null) {
                            wakeup.onWakeup()
                        }
                    }
                }
            }
            10 -> {
                val callback = value as DefaultAudioSink.AudioOutputListener
                val sink = callback.sink
                if (callback == sink.audioOutputListener) {
                    // Only the current output can mark offloaded presentation end as handled.
                    sink.handledOffloadOnPresentationEnded = true
                }
            }
            else -> {
                val owner = (value as DefaultAudioSink.AudioOutputProviderListener).sink.listener
                if (owner != null) {
                    val renderer = (owner as AudioSinkListener).renderer
                    // The capabilities listener is read under the renderer's lock, and the
                    // parameters later under the selector's own lock. The first lock is released
                    // before the second is taken, so the two are never nested.
                    val controller = synchronized(renderer.lock) {
                        renderer.rendererCapabilitiesListener
                    }
                    if (controller != null) {
                        // Assumes the listener is a DefaultTrackSelector; any other type throws
                        // ClassCastException.
                        synchronized((controller as DefaultTrackSelector).lock) {
                            // Throws NullPointerException when the controller has no parameters.
                            Objects.requireNonNull(controller.parameters)
                        }
                    }
                }
            }
        }
        return
    }

    override fun getAudioOffloadSupport(
        format: TrackFormat,
        audioFormatParams: AudioFormatParams
    ): AudioOffloadSupport? {
        // Answers unsupported for every format and attribute set, whatever the kind.
        return AudioOffloadSupport.DEFAULT_UNSUPPORTED
    }

    override fun accept(value: Any?) {
        // Ignores kind. Throws ClassCastException when value is not a PlayerEvent and
        // NullPointerException when its payload is null.
        Objects.requireNonNull((value as PlayerEvent).payload)
    }

    /**
     * Kind 18 maps a chunk stream to a one-element list of its primary track type. Kind 19 maps an
     * extractor to its class's simple name. Kinds 20 and 4 map a media period or a prepared HLS
     * wrapper to its group types. Any other kind maps a track group to its type.
     */
    override fun apply(obj: Any?): Any? {
        var paramObject: Any? = null
        when ((this.kind)) {
            18 -> {
                paramObject = obj as TrackItem?
                paramObject = ImmutableList.of(paramObject!!.primaryTrackType)
            }
            19 -> {
                paramObject = obj as MediaExtractor?
                paramObject!!
                paramObject = paramObject.javaClass.simpleName
            }
            20 -> {
                // Lists.transform is a lazy view that calls a kind-22 instance per group. Kind 22
                // reaches the else branch and returns the group's type, and copyOf fixes those
                // values now.
                paramObject = ImmutableList.copyOf(
                    Lists.transform((obj as PlayerSnapshot).trackGroups.trackGroups, PigeonHandler(0.toByte(), 22)) as List<Any>
                )
            }
            4 -> {
                val session = obj as TrackSession
                // Track groups are read only after this assertion, which fails on a wrapper that
                // has not been prepared.
                session.assertIsPrepared()
                paramObject = ImmutableList.copyOf(
                    Lists.transform(session.trackGroups.trackGroups, PigeonHandler(0.toByte(), 22)) as List<Any>
                )
            }
            else -> {
                paramObject = obj as ValueHolder
                paramObject = paramObject.type
            }
        }
        return paramObject
    }

    /**
     * Kind 26 handles the download-listener channel and every other kind the JavaScript-channel
     * postMessage channel. A list reply longer than one element is read as code, message and
     * details. A non-list reply is treated as a connection that could not be made.
     */
    override fun reply(value: Any?) {
        when ((this.kind)) {
            26 -> {
                if (value is List<*>) {
                    if (value.size > 1) {
                        Result.failure<Unit>(
                            AndroidWebKitError(value[0] as String, value[1] as String, value[2] as String?)
                        )
                    }
                } else {
                    AndroidWebKitError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart'.",
                        ""
                    )
                }
            }
            else -> {
                if (value is List<*>) {
                    if (value.size > 1) {
                        Result.failure<Unit>(
                            AndroidWebKitError(value[0] as String, value[1] as String, value[2] as String?)
                        )
                    }
                } else {
                    AndroidWebKitError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage'.",
                        ""
                    )
                }
            }
        }
    }

    /**
     * Each kind unpacks list elements, makes one WebView call and replies with [null] on success
     * or a three-element error list. Kind 23 sends a Message, 24 returns a certificate's bytes, 25
     * hides a custom view, 27 answers a geolocation prompt, and any other kind grants permission
     * resources.
     */
    override fun onMessage(message: Any?, channelCall: BasicMessageChannel.Reply<Any?>) {
        var coll: List<Any?>
        when ((this.kind)) {
            23 -> {
                // The cast runs before the try, so a wrong argument type throws out of onMessage
                // and no reply is sent.
                val target = (message as List<*>)[0] as Message
                try {
                    target.sendToTarget()
                    coll = listOf(null)
                } catch (throwable: Throwable) {
                    // An AndroidWebKitError keeps its own code, message and details. Any other
                    // throwable is described by class name, its text, and its cause with the stack
                    // trace.
                    if (throwable is AndroidWebKitError) {
                        coll = listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        coll = listOf(
                            throwable.javaClass.getSimpleName(),
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + Log.getStackTraceString(throwable)
                        )
                    }
                }
                channelCall.reply(coll)
            }
            24 -> {
                val certificate = (message as List<*>)[0] as Certificate
                try {
                    val encoded: ByteArray
                    try {
                        encoded = certificate.getEncoded()
                    } catch (throwable: CertificateEncodingException) {
                        // The wrap sends the failure to the outer catch, so the reply names
                        // RuntimeException and shows the encoding error as its cause.
                        throw RuntimeException(throwable)
                    }
                    // The success reply is a one-element list holding the certificate's encoded
                    // bytes.
                    coll = listOf(encoded)
                } catch (throwable: Throwable) {
                    if (throwable is AndroidWebKitError) {
                        coll = listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        coll = listOf(
                            throwable.javaClass.getSimpleName(),
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + Log.getStackTraceString(throwable)
                        )
                    }
                }
                channelCall.reply(coll)
            }
            25 -> {
                val callback = (message as List<*>)[0] as WebChromeClient.CustomViewCallback
                try {
                    callback.onCustomViewHidden()
                    coll = listOf(null)
                } catch (throwable: Throwable) {
                    if (throwable is AndroidWebKitError) {
                        coll = listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        coll = listOf(
                            throwable.javaClass.getSimpleName(),
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + Log.getStackTraceString(throwable)
                        )
                    }
                }
                channelCall.reply(coll)
            }
            27 -> {
                val args = message as List<*>
                val callback = args[0] as GeolocationPermissions.Callback
                val origin = args[1] as String
                // Arguments are expected in the order callback, origin, allow, retain. These casts
                // sit outside the try, so a missing or wrongly typed element produces no reply.
                val allow = args[2] as Boolean
                val retain = args[3] as Boolean
                try {
                    callback.invoke(origin, allow, retain)
                    coll = listOf(null)
                } catch (throwable: Throwable) {
                    if (throwable is AndroidWebKitError) {
                        coll = listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        coll = listOf(
                            throwable.javaClass.getSimpleName(),
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + Log.getStackTraceString(throwable)
                        )
                    }
                }
                channelCall.reply(coll)
            }
            else -> {
                val args = message as List<*>
                val request = args[0] as PermissionRequest
                val resources = args[1] as List<*>
                try {
                    // The cast of each resource to String is inside the try, so a non-String
                    // element comes back as an error reply instead of escaping.
                    request.grant(resources.map { it as String }.toTypedArray())
                    coll = listOf(null)
                } catch (throwable: Throwable) {
                    if (throwable is AndroidWebKitError) {
                        coll = listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        coll = listOf(
                            throwable.javaClass.getSimpleName(),
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + Log.getStackTraceString(throwable)
                        )
                    }
                }
                channelCall.reply(coll)
            }
        }
        return
    }

    /**
     * Kind 14 asks the JVM default ProxySelector and returns null when none is installed.
     * URI.create throws IllegalArgumentException when the Uri text is not a valid java.net.URI.
     * Kind 16 and every other kind return one direct, no-proxy entry.
     */
    fun selectProxies(value: Uri): List<Proxy>? {
        return when ((this.kind)) {
            14 -> {
                val proxySelector = ProxySelector.getDefault()
                if (proxySelector == null) null else proxySelector.select(URI.create(value.toString()))
            }
            16 -> {
                Collections.singletonList(Proxy.NO_PROXY)
            }
            else -> {
                Collections.singletonList(Proxy.NO_PROXY)
            }
        }
    }
}
