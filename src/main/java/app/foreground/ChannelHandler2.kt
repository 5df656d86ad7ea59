package app.foreground

import X0.E_2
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

// One handler type for several callbacks; the kind selects the behaviour.
class ChannelHandler2 : MethodChannel.MethodCallHandler, O.g_2, O2.r, O.k, P.v, BasicMessageChannel.Reply<Any?>, app.fetch.W_2 {
    @JvmField
    val kind: Int

    @JvmField
    val payload: Any?

    constructor(kind: Int, payload: Any?) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * Only payload is kept; source, info, error and flag are ignored and kind is fixed at 15.
     */
    constructor(source: U.a_2?, info: i0.u_2?, payload: f0.g_2?, error: IOException?, flag: Boolean) {
        kind = 15
        this.payload = payload
    }

    constructor(source: U.a_2?, payload: Any?, kind: Int) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * Source and position are ignored; kind is fixed at 16.
     */
    constructor(source: U.a_2?, payload: Any?, position: Long) {
        kind = 16
        this.payload = payload
    }

    override fun reply(s: Any?) {
        when (this.kind) {
            // A missing or unparsable reply counts as not handled; d is called in every case.
            19 -> {
                val handler = this.payload as ChannelHandler2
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
                val identifier = (this.payload as InstanceReference).identifier
                // A list of two or more elements is an error reply read as code, message, details;
                // a shorter list is success and does nothing.
                if (s is List<*>) {
                    if (s.size > 1) {
                        val code = s[0] as String
                        val message = s[1] as String
                        Result.failure<Unit>(AndroidWebKitError(code, message, s[2] as String?))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    Result.failure<Unit>(AndroidWebKitError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            else -> {
                val identifier2 = (this.payload as i2.f_2).b
                if (s is List<*>) {
                    if (s.size > 1) {
                        val error = AndroidWebKitError(s[0] as String, s[1] as String, s[2] as String?)
                        androidx.datastore.preferences.protobuf.g_2.q(error, identifier2)
                    }
                } else {
                    androidx.datastore.preferences.protobuf.g_2.u("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.", "", identifier2)
                }
            }
        }
    }

    override fun a(l: Long, obj: O.s_2?) {
        when (this.kind) {
            // Kind 17 calls f, every other kind calls g, both with the c of payload.
            17 -> q0.b_2.f(l, obj, (this.payload as E_2).c)
            else -> q0.b_2.g(l, obj, (this.payload as E_2).c)
        }
    }

    override fun accept(value: Any?) {
        when (this.kind) {
            1 -> {
                val mediaCodecAudioRenderer = this.payload as N0.h_2
                val audioSink = value as N0.a_2
                val data = audioSink.b
                val bytes = A.o_2.l(audioSink.c, audioSink.a)
                val buildDataFromDiscontinuity = N0.g_2(data, bytes)
                mediaCodecAudioRenderer.c.add(buildDataFromDiscontinuity)
                val discontinuityProperties = audioSink.d
                val startOfNextSpeedSection = mediaCodecAudioRenderer.j
                // The sentinel -9223372036854775807 (Long.MIN_VALUE + 1), or a position at or past
                // j, applies the data at once; otherwise it is only queued in c.
                if (startOfNextSpeedSection == -9223372036854775807L || discontinuityProperties >= startOfNextSpeedSection) {
                    mediaCodecAudioRenderer.f(buildDataFromDiscontinuity)
                }
            }
            else -> (this.payload as z1.F_2).b(value as N0.a_2)
        }
    }

    /**
     * Ignores kind; payload must be an ArrayList.
     */
    override fun b(list: List<*>?) {
        (this.payload as ArrayList<Any?>).add(list)
    }

    /**
     * Returns payload whatever the argument.
     */
    override fun create(e: O2.e_2?): O2.s_2? {
        return this.payload as O2.s_2?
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
                    synchronized(engine) {
                        val engineCache = MainThreadHolder.pending as List<MethodChannel?>
                        if (!engineCache.isEmpty()) {
                            cachedEngine = engineCache[engineCache.size - 1]
                        }
                    }
                    if (cachedEngine == null) {
                        // With no registered channel the error is replied at once.
                        j.error("MAIN_ENGINE_UNAVAILABLE", "Main engine channel unavailable", null)
                    } else {
                        val runnable = CastStartAction(cachedEngine!!, methodName, arguments, j)
                        // Runs inline on the main thread, otherwise posted to the registry
                        // handler.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            runnable.invoke()
                        } else {
                            MainThreadHolder.mainHandler.post(DispatchTask2(0, runnable))
                        }
                    }
                }
                "finish" -> {
                    // Replies true only after finish() has been called.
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
        // Kinds other than 6–11 and 13–15 ignore value.
        when (this.kind) {
            6 -> (value as L.L_2).C(this.payload as L.C_2)
            7 -> (value as L.L_2).g(this.payload as L.d_2)
            8 -> (value as L.L_2).k(this.payload as N.c_2)
            9 -> (value as L.L_2).C((this.payload as T.z_2).a.R)
            10 -> (value as L.L_2).f(this.payload as L.E_2)
            11 -> (value as L.L_2).q(this.payload as List<Nothing>?)
            13 -> (value as U.b_2).b(this.payload as L.H)
            14 -> (value as U.b_2).e(this.payload as T.c_2)
            15 -> (value as U.b_2).m(this.payload as f0.g_2)
            else -> {}
        }
    }
}
