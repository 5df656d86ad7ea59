/*
 * Serves as one callback object for many interfaces: Flutter method calls and message replies,
 * media3 listener events and sample consumers, an okhttp listener factory and a result callback.
 * The kind field picks what each entry point does, and payload holds the object that branch casts
 * and acts on. A kind must therefore be paired with a payload of the type its branch expects.
 * Replies unpack JSON or error lists, listener events forward payload to the listener passed in,
 * and consumers write caption or subtitle data into a SeiReader or SubtitleExtractor.
 */
package app.foreground

import androidx.media3.extractor.ts.SeiReader
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import android.app.Activity
import android.os.Looper
import android.util.Log
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.text.CueEncoder
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import com.google.common.collect.ImmutableList

// One handler type for several callbacks; the kind selects the behaviour.
class ChannelHandler2 : MethodChannel.MethodCallHandler, ListenerSet.Event<Any?>, okhttp3.EventListener.Factory, Consumer<Any?>, ReorderingBufferQueue.OutputConsumer, BasicMessageChannel.Reply<Any?>, app.fetch.ResultCallback {
    /**
     * Set at construction; the analytics constructors fix it at 15 or 16, which selects the
     * matching invoke branch.
     */
    @JvmField
    val kind: Int

    @JvmField
    val payload: Any?

    constructor(kind: Int, payload: Any?) {
        this.kind = kind
        this.payload = payload
    }

    constructor(source: AnalyticsListener.EventTime?, info: LoadEventInfo?, payload: MediaLoadData?, error: IOException?, flag: Boolean) {
        kind = 15
        this.payload = payload
    }

    constructor(source: AnalyticsListener.EventTime?, payload: Any?, kind: Int) {
        this.kind = kind
        this.payload = payload
    }

    constructor(source: AnalyticsListener.EventTime?, payload: Any?, position: Long) {
        kind = 16
        this.payload = payload
    }

    override fun reply(s: Any?) {
        when (this.kind) {
            19 -> {
                // Here payload is another instance, and that instance's payload is the response
                // handler to notify.
                val handler = this.payload as ChannelHandler2
                // Defaults to false, so a null reply or malformed JSON reports the key event as
                // unhandled.
                var handled = false
                if (s != null) {
                    try {
                        handled = (s as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (handler.payload as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
            }
            28 -> {
                val identifier = (this.payload as IdentifierTask).identifier
                if (s is List<*>) {
                    // A list of two or more entries is read as the code, message and details of an
                    // error; a shorter list leaves nothing to report.
                    if (s.size > 1) {
                        val code = s[0] as String
                        val message = s[1] as String
                        Result.failure<Unit>(AndroidWebKitError(code, message, s[2] as String?))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    // Anything other than a list, null included, counts as the channel being
                    // unreachable, and the failure is logged with the identifier.
                    Result.failure<Unit>(AndroidWebKitError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            else -> {
                // Payload is the caller's completion, called here with a failure at most once; a
                // list shorter than two entries produces no call.
                val identifier2 = this.payload as (Result<Unit>) -> Unit
                if (s is List<*>) {
                    if (s.size > 1) {
                        val error = AndroidWebKitError(s[0] as String, s[1] as String, s[2] as String?)
                        identifier2(Result.failure(error))
                    }
                } else {
                    identifier2(Result.failure(AndroidWebKitError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.", "")))
                }
            }
        }
    }

    override fun consume(l: Long, obj: ParsableByteArray?) {
        when (this.kind) {
            // Kind 17 passes the bytes through CeaUtil.consume to the reader's outputs; any other
            // kind treats them as raw cc data through consumeCcData.
            17 -> CeaUtil.consume(l, obj, (this.payload as SeiReader).outputs)
            else -> CeaUtil.consumeCcData(l, obj, (this.payload as SeiReader).outputs)
        }
    }

    override fun accept(value: Any?) {
        // Kinds other than 1 append the value to the ImmutableList.Builder held in payload.
        when (this.kind) {
            1 -> {
                val mediaCodecAudioRenderer = this.payload as SubtitleExtractor
                val audioSink = value as CuesWithTiming
                val data = audioSink.startTimeUs
                val bytes = CueEncoder().encode(audioSink.cues, audioSink.durationUs)
                // Each cue batch is encoded and stored as a sample. It is also written out at once
                // when seekTimeUs holds the constant checked below or the batch ends at or after
                // seekTimeUs. For example, with seekTimeUs 5000, a batch ending at 4000 is only
                // stored, while one ending at 6000 is also written.
                val buildDataFromDiscontinuity = SubtitleExtractor.Sample(data, bytes)
                mediaCodecAudioRenderer.samples.add(buildDataFromDiscontinuity)
                val discontinuityProperties = audioSink.endTimeUs
                val startOfNextSpeedSection = mediaCodecAudioRenderer.seekTimeUs
                if (startOfNextSpeedSection == -9223372036854775807L || discontinuityProperties >= startOfNextSpeedSection) {
                    mediaCodecAudioRenderer.writeToOutput(buildDataFromDiscontinuity)
                }
            }
            else -> (this.payload as ImmutableList.Builder<CuesWithTiming>).add(value as CuesWithTiming)
        }
    }

    /**
     * Appends every result list, null included, to the ArrayList held in payload.
     */
    override fun onResults(list: List<app.fetch.ProbeEvent>?) {
        (this.payload as ArrayList<Any?>).add(list)
    }

    /**
     * Returns the same EventListener for every call, whichever call it is asked for.
     */
    override fun create(e: okhttp3.Call): okhttp3.EventListener {
        return this.payload as okhttp3.EventListener
    }

    override fun onMethodCall(q: MethodCall, j: MethodChannel.Result) {
        val activity: Activity = this.payload as IsolatedPlayerActivity
        val method = q.method as String?
        if (method != null) {
            when (method) {
                "downloadEnqueue", "downloadMarkDamaged", "downloadSnapshot", "downloadPause", "downloadCancel", "downloadResume", "downloadUpdateMetadata" -> {
                    val engine = MainThreadHolder.instance
                    val methodName = q.method as String
                    val arguments = q.arguments
                    var cachedEngine: MethodChannel? = null
                    // Under the lock on MainThreadHolder.instance, takes the most recently added
                    // channel from MainThreadHolder.pending; an empty list leaves it null.
                    synchronized(engine) {
                        val engineCache = MainThreadHolder.pending as List<MethodChannel?>
                        if (!engineCache.isEmpty()) {
                            cachedEngine = engineCache[engineCache.size - 1]
                        }
                    }
                    // Without a channel, the call is answered with an error at once rather than
                    // queued.
                    if (cachedEngine == null) {
                        j.error("MAIN_ENGINE_UNAVAILABLE", "Main engine channel unavailable", null)
                    } else {
                        val runnable = CastStartAction(cachedEngine!!, methodName, arguments, j)
                        // The forward runs inline when already on the main looper; otherwise it is
                        // wrapped in a DispatchTask2 and posted to MainThreadHolder.mainHandler.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            runnable.invoke()
                        } else {
                            MainThreadHolder.mainHandler.post(DispatchTask2(0, runnable))
                        }
                    }
                }
                "finish" -> {
                    // Finishes the hosting activity, then reports true to the caller.
                    activity.finish()
                    j.success(true)
                }
                else -> j.notImplemented()
            }
        } else {
            // A null method name gets the same j.notImplemented() reply as an unknown one.
            j.notImplemented()
        }
    }

    override fun invoke(value: Any?) {
        // Kinds other than 6–11 and 13–16 ignore value.
        when (this.kind) {
            6 -> (value as Player.Listener).onMediaMetadataChanged(this.payload as MediaMetadata)
            7 -> (value as Player.Listener).onAudioAttributesChanged(this.payload as AudioAttributes)
            8 -> (value as Player.Listener).onCues(this.payload as CueGroup)
            // Kind 9 reads the metadata from the player at dispatch time rather than from a stored
            // value.
            9 -> (value as Player.Listener).onMediaMetadataChanged((this.payload as ExoPlayerImpl.ComponentListener).player.mediaMetadata)
            10 -> (value as Player.Listener).onMetadata(this.payload as Metadata)
            11 -> (value as Player.Listener).onCues(this.payload as List<Nothing>?)
            // Event times and the other non-payload arguments are passed as null, false or zero in
            // these branches.
            13 -> (value as AnalyticsListener).onPlayerError(null, this.payload as PlaybackException)
            14 -> (value as AnalyticsListener).onVideoDisabled(null, this.payload as DecoderCounters)
            15 -> (value as AnalyticsListener).onLoadError(null, null, this.payload as MediaLoadData, null, false)
            16 -> (value as AnalyticsListener).onRenderedFirstFrame(null, this.payload, 0L)
            else -> {}
        }
    }
}
