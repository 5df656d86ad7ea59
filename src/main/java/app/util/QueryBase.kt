/*
 * Provides an abstract database operation result that forwards success and error to a delegate,
 * plus a companion of standalone helpers for formatting, XML serialization, HTTP status and
 * version parsing, certificate pin hashing, media and codec checks, Flutter message channel setup,
 * display metrics and numeric ranges. Few helpers depend on each other: computeTimeouts combines
 * getMemoryClassBytes, isRecentlyStarted and computeTimeoutMs, and updateDisplayMetrics finds its
 * Activity through findActivity. The only shared mutable state is startTimeMs, a volatile start
 * time that isRecentlyStarted reads to decide whether the shorter load timeout applies.
 * serializeNode and toJsonValue recurse through their input, and serializeNode passes one set of
 * visible namespace prefixes down the tree.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")

package app.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint

import foreground.ErrorRelay as PlayerAdapter
import app.foreground.Sentinel
import app.foreground.SocketCloseResult

import io.flutter.plugin.common.BasicMessageChannel as MessageChannel

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo as CodecDescriptor
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil as CodecLookup
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil.DecoderQueryException as CodecQueryException

import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonCodec as DefaultCodec

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import okio.BASE64

import io.flutter.embedding.engine.FlutterEngine

import androidx.core.view.WindowInsetsCompat.BuilderImpl20 as DecoderInfo
import androidx.core.view.WindowInsetsCompat.BuilderImpl29 as InsetsBuilder29
import androidx.core.view.WindowInsetsCompat.BuilderImpl30 as InsetsBuilder30
import androidx.core.view.WindowInsetsCompat.BuilderImpl31 as InsetsBuilder31
import androidx.core.view.WindowInsetsCompat.BuilderImpl34 as InsetsBuilder34
import androidx.core.view.WindowInsetsCompat as InsetsSnapshot

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.unboxState

import app.fetch.AdaptiveLoadControl

import androidx.media3.common.PlaybackException as DiscoveryOwner
import androidx.media3.common.Format.Builder as FormatBuilder
import androidx.media3.common.MimeTypes as MimeTypeNames
import androidx.media3.common.Format as TrackFormat

import io.flutter.plugin.common.BinaryMessenger as Messenger

import okhttp3.internal.http.StatusLine
import com.tekartik.sqflite.SqlCommand as SqlStatement

import okhttp3.Protocol as HttpProtocol
import okhttp3.TlsVersion as TlsProtocolVersion

import com.google.common.primitives.Ints

import com.tekartik.sqflite.operation.OperationResult

import io.flutter.util.ViewUtils
import io.flutter.util.ViewUtils.ViewVisitor as ViewPredicate

import androidx.media3.exoplayer.ExoPlayerImpl as AudioSessionHolder

import kotlinx.coroutines.internal.ScopeCoroutine

import com.google.common.math.LongMath
import kotlin.text.appendElement

import com.google.common.util.concurrent.AbstractFutureState
import com.google.common.util.concurrent.AbstractFuture.Listener as ListenerNode
import com.google.common.util.concurrent.AbstractFutureState.Waiter as WaitNode

import androidx.media3.common.util.Util as Backoff

import androidx.window.core.Version as ParsedVersion

import webview.ClientCertRequestHandler
import io.flutter.plugins.webviewflutter.PigeonApiClientCertRequest
import io.flutter.plugins.webviewflutter.PigeonApiView
import webview.ViewApiHandler

import androidx.window.layout.util.ContextCompatHelperApi30 as InsetsReader

import java.lang.reflect.Array as ReflectArray
import java.math.RoundingMode
import java.net.MulticastSocket
import java.net.ProtocolException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Attr
import org.w3c.dom.Element
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/** Guava's future state, as the atomic-helper methods below take it. */
private typealias FutureState = AbstractFutureState<*>

/**
 * A database operation whose results are passed on to [delegate]; kind selects special behaviour,
 * and only kind 5 changes how the operation is printed.
 */
abstract class QueryBase(@JvmField val kind: Int) : OperationResult {
    // Does nothing by default; subclasses override it to react to an enabled flag.
    open fun onEnabledChanged(enabled: Boolean) {}

    // Results are not handled here; each call goes straight to [delegate].
    override fun success(value: Any?) {
        delegate.success(value)
    }

    // Errors go to the same delegate as success values, with the stack trace text passed through
    // as given.
    override fun error(exception: Any?, stackTrace: String?) {
        delegate.error(exception, stackTrace)
    }

    override fun toString(): String {
        return when (kind) {
            // For kind 5 the text is built from param lookups: a missing sql or arguments value
            // prints as null, and a value of another type makes the cast throw ClassCastException.
            5 -> "$operation ${param("sql") as String?} ${param("arguments") as List<*>?}"
            else -> super.toString()
        }
    }

    // Looks up a named operation parameter; the code here asks for sql, arguments and noResult,
    // and treats a null return as absent.
    abstract fun param(name: String): Any?

    abstract val operation: String?

    abstract val delegate: OperationResult

    // Subclasses implement these hooks; nothing in this class calls them.
    abstract fun onSessionChanged(oldSession: WaitNode?, newSession: WaitNode?)
    abstract fun setReadOnly(enabled: Boolean)
    abstract fun isTransactional(): Boolean
    abstract fun onThreadBound(previousSession: WaitNode?, thread: Thread?)
    abstract fun bindArgument(statement: FutureState, index: Any?, arg: Any?): Boolean
    abstract fun createValueBinding(statement: FutureState): WaitNode?
    abstract fun createResultPlan(statement: FutureState): ListenerNode?
    abstract fun updateRow(binding: FutureState, session: WaitNode?, variables: WaitNode?): Boolean

    // True only when the noResult parameter is exactly Boolean true; a missing parameter, false or
    // any non-Boolean value gives false.
    open val noResult: Boolean
        get() = true == param("noResult")

    // Pairs the sql text with its argument list; either may be null when the parameter is absent,
    // and the casts throw if a parameter has another type.
    open fun toStatement(): SqlStatement {
        val statement = param("sql") as String?
        val arguments = param("arguments") as List<*>?
        return SqlStatement(statement, arguments)
    }

    companion object {
        @JvmField
        @Volatile
        var startTimeMs: Long = -1L

        /** Whether [startTimeMs] is set and lies within the last five minutes. */
        @JvmStatic
        fun isRecentlyStarted(): Boolean {
            // Read once into a local so the unset check and the subtraction see the same value
            // even if another thread writes in between.
            val start = startTimeMs
            if (start == -1L) return false
            val uptime = SystemClock.elapsedRealtime() - start
            // The range is inclusive, so 299_999 ms counts and 300_000 does not; a negative
            // difference, meaning a start later than now, also gives false.
            return uptime in 0..299_999
        }

        /**
         * Returns the per-app heap limit in bytes; memoryClass is in megabytes, and the large
         * value is used when the app's flags request a large heap.
         */
        @JvmStatic
        fun getMemoryClassBytes(context: Context): Long {
            return try {
                // A missing or differently typed service gives 0, which computeTimeoutMs treats as
                // an unknown size.
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
                val large = (context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0
                val memoryClass = am.memoryClass
                val largeMemoryClass = am.largeMemoryClass
                val cls = if (large) largeMemoryClass else memoryClass
                // Example: a class of 256 gives 256 * 1024 * 1024 = 268_435_456 bytes; a
                // non-positive class maps to 0.
                if (cls <= 0) 0 else cls.toLong() * 1024L * 1024L
            } catch (e: RuntimeException) {
                // Any runtime failure while querying also gives 0 instead of propagating.
                0
            }
        }

        /**
         * Substitutes arguments into %s placeholders in order and never throws for bad arguments
         * or a count mismatch. Example: template "%s + %s" with (1) gives "1 + %s", and template
         * "sum" with (1, 2) gives "sum [1, 2]".
         */
        @JvmStatic
        fun lenientFormat(template: String?, vararg args: Any?): String {
            val template = template.toString() // null -> "null"

            // replace each argument by its string form, in place
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            // The args array itself is overwritten with strings, so the later appends read
            // strings; a caller that passes its own array sees it changed.
            for (index in values.indices) {
                val arg = values[index]
                values[index] = if (arg == null) {
                    "null"
                } else {
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        // The fallback text is built from the class name and identity hash, so the
                        // argument's own toString is not called a second time.
                        val objectToString =
                            arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        // The failure is logged and replaced by a marker of the form
                        // <ClassName@hash threw ExceptionName>, so formatting goes on.
                        Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
                        "<" + objectToString + " threw " + e.javaClass.name + ">"
                    }
                }
            }

            // start substituting the arguments into the '%s' placeholders
            var builder = StringBuilder(template.length + 16 * args.size)
            // templateStart marks the first template character not yet copied; i counts the
            // arguments used so far.
            var templateStart = 0
            var i = 0
            while (i < args.size) {
                // The search runs over the template, not the output, so a %s inside an argument's
                // text is copied literally.
                val placeholderStart = template.indexOf("%s", startIndex = templateStart)
                if (placeholderStart == -1) {
                    // With no placeholder left, the remaining arguments are handled as extras
                    // below.
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(args[i++])
                templateStart = placeholderStart + 2
            }
            // Copies the tail after the last used placeholder, including any surplus %s that had
            // no argument.
            builder.append(template, templateStart, template.length)

            // if we run out of placeholders, append the extra args in square braces
            if (i < args.size) {
                // The first extra gets no leading comma; later ones are separated by ", ".
                builder.append(" [")
                builder.append(args[i++])
                while (i < args.size) {
                    builder.append(", ")
                    builder.append(args[i++])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Logs the error together with a snapshot of the player's position, buffering, state and
         * timeline, so a single log line carries the context of the failure; the player is only
         * read, never changed.
         */
        @JvmStatic
        fun logPlayerError(
            coreId: Long,
            playerInstanceId: Long,
            backendInstanceId: Long,
            mediaSessionId: Long,
            mediaGen: Long,
            player: AudioSessionHolder,
            tag: String,
            error: DiscoveryOwner
        ) {
            val pos = player.currentPosition
            val dur = player.duration
            val buf = player.bufferedPosition
            // playbackInfo is read directly, so the application-thread check that the player's
            // public getters make is called here before each direct read.
            player.verifyApplicationThread()
            // The total buffered duration is held in microseconds and converted to milliseconds
            // for the log.
            val bufTotal = Backoff.usToMs(player.playbackInfo.totalBufferedDurationUs)
            player.verifyApplicationThread()
            // The percentage is computed only when bit 16 of the permanent available commands is
            // set; otherwise 0 is logged.
            val pct = if (!player.permanentAvailableCommands.flags.flags.get(16)) 0 else run {
                val bufPos = player.bufferedPosition
                val dur2 = player.duration
                // -9223372036854775807 marks an unset time
                if (bufPos == -9223372036854775807L || dur2 == -9223372036854775807L) 0 else run {
                    // A zero duration skips the division and reports 100.
                    var percent = 100
                    if (dur2 != 0L) {
                        // bufPos * 100 saturates instead of overflowing; when it does, dividing by
                        // duration / 100 gives nearly the same ratio without the large product.
                        // Example: bufPos 30_000 and duration 120_000 give 3_000_000 / 120_000 =
                        // 25.
                        val bufPosTimes100 = LongMath.saturatedMultiply(bufPos, 100L)
                        // The quotient is narrowed to Int with saturation and then clamped to
                        // 0..100, so a buffered position past the duration logs 100.
                        percent = Backoff.constrainValue(
                            Ints.saturatedCast(
                                if (bufPosTimes100 != Long.MAX_VALUE && bufPosTimes100 != Long.MIN_VALUE)
                                    bufPosTimes100 / dur2
                                else
                                    bufPos / (dur2 / 100L)
                            ),
                            0,
                            100
                        )
                    }
                    percent
                }
            }
            val state = player.playbackState
            val willPlay = player.playWhenReady
            val isPlaying = player.isPlaying
            player.verifyApplicationThread()
            val isLoading = player.playbackInfo.isLoading
            val itemIndex = player.currentMediaItemIndex
            val periodIndex = player.currentPeriodIndex
            val windows = player.currentTimeline.windowCount
            val periods = player.currentTimeline.periodCount

            // Everything goes into one error-level line with the exception attached, so its stack
            // trace is logged as well.
            Log.e(
                "NativePlayerCore",
                "ExoPlayerBackend error coreId=$coreId playerInstanceId=$playerInstanceId backendInstanceId=$backendInstanceId mediaSessionId=$mediaSessionId mediaGen=$mediaGen error=$tag positionMs=$pos durationMs=$dur bufferedPositionMs=$buf totalBufferedDurationMs=$bufTotal bufferedPercentage=$pct playbackState=$state playWhenReady=$willPlay isPlaying=$isPlaying isLoading=$isLoading currentMediaItemIndex=$itemIndex currentPeriodIndex=$periodIndex timelineWindows=$windows timelinePeriods=$periods",
                error
            )
        }

        /**
         * Treats this single element as a whole context: removing its own key leaves the empty
         * context, and any other key leaves it unchanged.
         */
        @JvmStatic
        fun CoroutineContext.Element.minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
            return if (this.key == key) EmptyCoroutineContext else this
        }

        /**
         * Returns this element only for its own key, so a lookup never looks past this one
         * element.
         */
        @JvmStatic
        fun CoroutineContext.Element.getElementForKey(key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            return if (this.key == key) this else null
        }

        /**
         * Writes a DOM node and its subtree as XML text, declaring a namespace prefix only where
         * it is not already in scope. visibleNamespaces is shared through the recursion: prefixes
         * declared on an element are added before its children are written and removed afterwards,
         * so descendants do not repeat them but siblings do.
         */
        @JvmStatic
        fun serializeNode(
            node: Node?,
            visibleNamespaces: HashSet<String>,
            ancestorNamespace: String?
        ): String {
            val sb = StringBuilder()
            if (node == null) {
                return ""
            }
            // Elements are written as tags with attributes and children; every other node writes
            // only its escaped value.
            if (node is Element) {
                val targetNamespaces: HashMap<String, String> =
                    HashMap<String, String>()
                sb.append("<").append(node.nodeName)

                // Example: an element a:item whose prefix a is not in scope gets xmlns:a="uri"
                // after its attributes.
                if (node.prefix != null && !visibleNamespaces.contains(node.prefix)) {
                    // need to add this namespace declaration
                    targetNamespaces.put(node.prefix, node.namespaceURI)
                }

                if (node.hasAttributes()) {
                    val nodeAttributes: NamedNodeMap = node.attributes
                    for (i in 0..<nodeAttributes.length) {
                        val curAttribute = nodeAttributes.item(i)
                        // Existing xmlns attributes are not copied; declarations are generated
                        // again from the prefixes actually used.
                        if (curAttribute.nodeName.startsWith("xmlns")) {
                            // we handle namespaces separately
                            continue
                        }

                        if (curAttribute.prefix != null && !visibleNamespaces.contains(curAttribute.prefix)) {
                            // need to add this namespace declaration
                            targetNamespaces.put(curAttribute.prefix, curAttribute.namespaceURI)
                        }

                        // Attribute values go through this same method, which also escapes quotes
                        // because the node is an Attr.
                        sb.append(" ").append(curAttribute.getNodeName()).append("=\"")
                            .append(
                                serializeNode(curAttribute, visibleNamespaces, null)
                            ).append("\"")
                    }
                }

                // A default namespace is declared only when the namespace passed in is not already
                // bound to a prefix here and differs from the parent's namespace, so nested
                // elements in the same namespace get no repeated declaration.
                if (ancestorNamespace != null
                    && !targetNamespaces.containsValue(ancestorNamespace)
                    && ancestorNamespace != node.parentNode.namespaceURI
                ) {
                    // need to add namespace attribute
                    sb.append(" xmlns=\"").append(ancestorNamespace).append("\"")
                }

                // The entries come from a HashMap, so when several prefixes are declared their
                // order in the output is not fixed.
                for (item in targetNamespaces.entries) {
                    // add specified namespaces to node
                    sb.append(" xmlns:").append(item.key).append("=\"").append(item.value)
                        .append("\"")
                    // Marks the prefix as in scope for this element's descendants.
                    visibleNamespaces.add(item.key)
                }

                val childNodes: NodeList = node.childNodes
                // search for non-attribute nodes
                var hasNonAttributes = false
                // An element with no child nodes at all is written self-closing.
                for (i in 0..<childNodes.length) {
                    if (childNodes.item(i).nodeType != Node.ATTRIBUTE_NODE) {
                        hasNonAttributes = true
                        break
                    }
                }

                if (hasNonAttributes) {
                    sb.append(">")

                    // Each child gets its own namespace URI as ancestorNamespace, which drives the
                    // default-namespace check above for that child.
                    for (i in 0..<childNodes.length) {
                        sb.append(
                            serializeNode(
                                childNodes.item(i), visibleNamespaces,
                                childNodes.item(i).namespaceURI
                            )
                        )
                    }
                    sb.append("</").append(node.nodeName).append(">")
                } else {
                    sb.append("/>")
                }

                // Drops this element's declarations from scope once its subtree is written. A
                // prefix that was already visible never enters targetNamespaces, so an ancestor's
                // declaration is not removed here.
                for (namespace in targetNamespaces.keys) {
                    visibleNamespaces.remove(namespace)
                }
            } else {
                // Nodes whose value is null write nothing.
                if (node.nodeValue != null) {
                    val value = node.nodeValue
                    val isAttributeNode = node is Attr

                    // & is replaced first so the ampersands of the later entities are not escaped
                    // twice. Example: a<b&c becomes a&lt;b&amp;c.
                    val escapedContent = value.replace("&", "&amp;")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")

                    if (isAttributeNode) {
                        // attributes must be escaped with single or double quote
                        sb.append(
                            escapedContent
                                .replace("'", "&apos;")
                                .replace("\"", "&quot;")
                        )
                    } else {
                        sb.append(escapedContent)
                    }
                }
            }
            return sb.toString()
        }

        /**
         * Splits a status line into protocol, three-digit code and optional message, and throws
         * ProtocolException for any other shape. Example: "HTTP/1.1 404 Not Found" gives HTTP_1_1,
         * 404 and "Not Found"; "ICY 200 OK" is treated as HTTP/1.0 with the code starting at index
         * 4.
         */
        @JvmStatic
        @Throws(ProtocolException::class)
        fun parseStatusLine(
            statusLine: String
        ): StatusLine {
            // H T T P / 1 . 1   2 0 0   T e m p o r a r y   R e d i r e c t
            // 0 1 2 3 4 5 6 7 8 9 10 11 12...
            // Parse protocol like "HTTP/1.1" followed by status code "200".
            var codeStart: Int
            val protocol: HttpProtocol
            if (statusLine.startsWith("HTTP/1.")) {
                var statusCode = 9
                // Index 8 must be the space after the version, so the line needs at least nine
                // characters before the digit at index 7 is read.
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                // Only the character after "HTTP/1." selects the version; 0 and 1 are accepted and
                // any other character throws.
                val httpMinorVersion = statusLine[7].code - '0'.code
                codeStart = statusCode
                when (httpMinorVersion) {
                    0 -> protocol = HttpProtocol.HTTP_1_0
                    1 -> protocol = HttpProtocol.HTTP_1_1
                    else -> throw ProtocolException("Unexpected status line: $statusLine")
                }
            } else if (statusLine.startsWith("ICY ")) {
                protocol = HttpProtocol.HTTP_1_0
                codeStart = 4
            } else {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            // The code needs three characters, so "HTTP/1.1 20" fails here.
            if (statusLine.length < codeStart + 3) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            val code: Int
            try {
                // Non-numeric text in the three code characters is reported as ProtocolException,
                // not NumberFormatException.
                code = statusLine.substring(codeStart, codeStart + 3).toInt()
            } catch (e: NumberFormatException) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            // Parse an optional status message like "OK" or "Not Modified".
            var message = ""
            // A bare "HTTP/1.1 200" leaves the message empty; otherwise a space must separate code
            // and message, so "HTTP/1.1 2000" throws.
            if (statusLine.length > codeStart + 3) {
                if (statusLine[codeStart + 3] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                message = statusLine.substring(codeStart + 4)
            }

            return StatusLine(protocol, code, message)
        }

        /**
         * Parse a version string into a [ParsedVersion] object.
         */
        @JvmStatic
        fun parseVersion(versionString: String?): ParsedVersion? {
            // Null, empty or whitespace-only input returns null before the pattern is tried.
            if (versionString == null || versionString.isBlank()) return null

            // All three numeric parts are required, because the dot groups are not optional; only
            // the -tag suffix may be left out. Example: "1.2.3-beta" gives 1, 2, 3 and "beta",
            // while "1.2" gives null.
            val pattern: Pattern = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")
            val matcher = pattern.matcher(versionString)

            // matches() requires the whole string to fit, so leading or trailing text returns
            // null.
            if (matcher.matches()) {
                val major: Int = matcher.group(1)?.toInt() ?: return null
                val minor: Int = matcher.group(2)?.toInt() ?: return null
                val patch: Int = matcher.group(3)?.toInt() ?: return null
                // A missing tag becomes the empty string.
                val tag: String = if (matcher.group(4) != null) matcher.group(4)!! else ""
                return ParsedVersion(major, minor, patch, tag)
            }

            return null
        }

        /** Returns "sha256/" followed by the Base64 SHA-256 digest of the certificate's public key. */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun pinSha256(certificate: X509Certificate): String {
            // The hash covers the public key's encoded form, not the whole certificate.
            val publicKeyInfo: ByteArray = certificate.publicKey.encoded
            val keyBytes = publicKeyInfo.copyOfRange(0, publicKeyInfo.size)

            // A missing SHA-256 implementation makes getInstance throw NoSuchAlgorithmException,
            // which this method declares.
            val sha256 = MessageDigest.getInstance("SHA-256")
            sha256.update(keyBytes, 0, keyBytes.size)
            val publicKeyInfoSha256 = sha256.digest()

            // Base64-encode the digest, padding with '='
            val map = BASE64
            // Every three input bytes become four output characters, rounded up: a 32-byte digest
            // needs (32 + 2) / 3 * 4 = 44 bytes.
            val encoded = ByteArray((publicKeyInfoSha256.size + 2) / 3 * 4)
            // end is where the complete three-byte groups stop: 32 - 32 % 3 = 30, leaving two
            // bytes for the tail.
            val end = publicKeyInfoSha256.size - publicKeyInfoSha256.size % 3
            var i = 0
            var index = 0
            while (i < end) {
                val b0 = publicKeyInfoSha256[i].toInt()
                val b1 = publicKeyInfoSha256[i + 1].toInt()
                val b2 = publicKeyInfoSha256[i + 2].toInt()
                i += 3
                // The 24 bits of each group split into four 6-bit indices into the table; masking
                // with 0xff undoes the sign extension of negative bytes.
                encoded[index++] = map[(b0 and 0xff) shr 2]
                encoded[index++] = map[(b0 and 0x03) shl 4 or ((b1 and 0xff) shr 4)]
                encoded[index++] = map[(b1 and 0x0f) shl 2 or ((b2 and 0xff) shr 6)]
                encoded[index++] = map[b2 and 0x3f]
            }
            // One leftover byte gives two characters and two '='; two leftover bytes give three
            // characters and one '='. For a SHA-256 digest the two-byte case always applies.
            when (publicKeyInfoSha256.size - end) {
                1 -> {
                    val b0 = publicKeyInfoSha256[i].toInt()
                    encoded[index++] = map[(b0 and 0xff) shr 2]
                    encoded[index++] = map[(b0 and 0x03) shl 4]
                    encoded[index++] = '='.code.toByte()
                    encoded[index] = '='.code.toByte()
                }
                2 -> {
                    val b0 = publicKeyInfoSha256[i].toInt()
                    val b1 = publicKeyInfoSha256[i + 1].toInt()
                    encoded[index++] = map[(b0 and 0xff) shr 2]
                    encoded[index++] = map[(b0 and 0x03) shl 4 or ((b1 and 0xff) shr 4)]
                    encoded[index++] = map[(b1 and 0x0f) shl 2]
                    encoded[index] = '='.code.toByte()
                }
            }

            // The encoded bytes are ASCII, so decoding them as UTF-8 leaves them unchanged.
            return "sha256/" + String(encoded, Charsets.UTF_8)
        }

        /**
         * Opaque URIs cannot be queried by parameter, and a URI without CMCD needs no change, so
         * both come back as the same object.
         */
        @JvmStatic
        fun removeCmcdQuery(uri: Uri): Uri {
            if (!uri.isHierarchical || uri.getQueryParameter("CMCD") == null) {
                return uri
            }

            // Rebuild the query without the CMCD parameter
            val builder = uri.buildUpon()
            // The query is cleared and rebuilt from the parsed parameters, keeping names in
            // first-seen order and repeated values in order. Values are read decoded and appended
            // encoded, so their escaping can differ from the input.
            builder.clearQuery()

            uri.queryParameterNames.forEach { name ->
                if (name != "CMCD") {
                    uri.getQueryParameters(name).forEach { value ->
                        builder.appendQueryParameter(name, value)
                    }
                }
            }
            return builder.build()
        }

        /**
         * Registers one message channel for each operation, in the order cancel, ignore, proceed;
         * the integer given to ClientCertRequestHandler tells it which operation its channel
         * serves. A null api clears the handlers on the same channel names.
         */
        @JvmStatic
        fun setUpClientCertRequestHandlers(binaryMessenger: Messenger, api: PigeonApiClientCertRequest?) {
            val registrar: PlayerAdapter? = api?.pigeonRegistrar
            // Without an api there is no registrar, so a new default codec is used just to build
            // the channels whose handlers are then cleared.
            val codec = if (registrar != null) registrar.getCodec() else DefaultCodec()

            val cancelChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.cancel",
                codec,
                null,
            )
            if (api != null) {
                cancelChannel.setMessageHandler(ClientCertRequestHandler(api, 0))
            } else {
                cancelChannel.setMessageHandler(null)
            }

            val ignoreChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.ignore",
                codec,
                null,
            )
            if (api != null) {
                ignoreChannel.setMessageHandler(ClientCertRequestHandler(api, 1))
            } else {
                ignoreChannel.setMessageHandler(null)
            }

            val proceedChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.proceed",
                codec,
                null,
            )
            if (api != null) {
                proceedChannel.setMessageHandler(ClientCertRequestHandler(api, 2))
                // Returning here skips the clearing call below; only the null path reaches it.
                return
            }
            proceedChannel.setMessageHandler(null)
        }

        /**
         * Follows the same pattern for seven view operations, numbered 0 to 6 in the order the
         * channels are created: scrollTo, scrollBy, getScrollPosition, the vertical and horizontal
         * scroll-bar switches, over-scroll mode and the inset listener.
         */
        @JvmStatic
        fun setUpViewHandlers(binaryMessenger: Messenger, api: PigeonApiView?) {
            val registrar: PlayerAdapter? = api?.pigeonRegistrar
            val codec = if (registrar != null) registrar.getCodec() else DefaultCodec()

            val scrollToChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollTo",
                codec,
                null,
            )
            if (api != null) {
                scrollToChannel.setMessageHandler(ViewApiHandler(api, 0))
            } else {
                scrollToChannel.setMessageHandler(null)
            }

            val scrollByChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollBy",
                codec,
                null,
            )
            if (api != null) {
                scrollByChannel.setMessageHandler(ViewApiHandler(api, 1))
            } else {
                scrollByChannel.setMessageHandler(null)
            }

            val scrollPositionChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.getScrollPosition",
                codec,
                null,
            )
            if (api != null) {
                scrollPositionChannel.setMessageHandler(ViewApiHandler(api, 2))
            } else {
                scrollPositionChannel.setMessageHandler(null)
            }

            val verticalScrollBarChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setVerticalScrollBarEnabled",
                codec,
                null,
            )
            if (api != null) {
                verticalScrollBarChannel.setMessageHandler(ViewApiHandler(api, 3))
            } else {
                verticalScrollBarChannel.setMessageHandler(null)
            }

            val horizontalScrollBarChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setHorizontalScrollBarEnabled",
                codec,
                null,
            )
            if (api != null) {
                horizontalScrollBarChannel.setMessageHandler(ViewApiHandler(api, 4))
            } else {
                horizontalScrollBarChannel.setMessageHandler(null)
            }

            val overScrollModeChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setOverScrollMode",
                codec,
                null,
            )
            if (api != null) {
                overScrollModeChannel.setMessageHandler(ViewApiHandler(api, 5))
            } else {
                overScrollModeChannel.setMessageHandler(null)
            }

            val insetListenerChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setInsetListenerToSetInsetsToZero",
                codec,
                null,
            )
            if (api != null) {
                insetListenerChannel.setMessageHandler(ViewApiHandler(api, 6))
                return
            }
            insetListenerChannel.setMessageHandler(null)
        }

        /**
         * Invokes [block] and, unless it suspended, completes [coroutine] with its result.
         */
        @JvmStatic
        fun startUndispatched(
            coroutine: ScopeCoroutine<Any?>,
            receiver: ScopeCoroutine<Any?>,
            block: (ScopeCoroutine<Any?>, ScopeCoroutine<Any?>) -> Any?
        ): Any? {
            // Runs block at once on the caller's thread; a thrown exception is not rethrown yet
            // but wrapped as a completed-exceptionally state, so it takes the same completion path
            // as a normal result.
            val result: Any? = try {
                block(receiver, coroutine)
            } catch (e: Throwable) {
                CompletedExceptionally(e, false)
            }
            // Defaults to COROUTINE_SUSPENDED, which is also returned when the coroutine must wait
            // for children, telling the caller the result comes later.
            var returned: Any? = COROUTINE_SUSPENDED
            if (result !== COROUTINE_SUSPENDED) {
                // makeCompletingOnce records the result as the coroutine's completion;
                // COMPLETING_WAITING_CHILDREN means children are still running.
                val state = coroutine.makeCompletingOnce(result)
                if (state !== COMPLETING_WAITING_CHILDREN) {
                    if (state is CompletedExceptionally) {
                        // A failed final state, whether from block or from children, is rethrown
                        // to the caller with its cause.
                        throw state.cause
                    }
                    // unboxState strips the internal wrapper so the caller gets the plain value.
                    returned = state.unboxState()
                }
            }
            return returned
        }

        @JvmStatic
        fun stepBy(range: IntProgression, step: Int): IntProgression {
            // Only positive steps are accepted; the direction comes from the range, not from step.
            val isPositive = step > 0
            if (!isPositive) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
            val first = range.first
            val last = range.last
            // A descending range keeps descending: (10 downTo 1) with step 3 becomes 10, 7, 4, 1,
            // and (1..10) with step 3 becomes 1, 4, 7, 10.
            val newStep = if (range.step <= 0) -step else step
            // fromClosedRange recomputes last so that it can be reached from first: 1..10 with
            // step 4 ends at 9.
            return IntProgression.fromClosedRange(first, last, newStep)
        }

        /**
         * Computes timeouts (in milliseconds) based on device memory.
         */
        @JvmStatic
        fun computeTimeouts(context: Context): AdaptiveLoadControl {
            // The heap size comes from getMemoryClassBytes, which already gives 0 on failure; live
            // memory figures are added when the service answers.
            val totalBytes = getMemoryClassBytes(context)

            val timeoutMs = try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                if (am == null) {
                    // Without the service only the heap size decides, because zero available and
                    // threshold bytes never count as pressure.
                    computeTimeoutMs(totalBytes, 0, 0, false, false)
                } else {
                    val mi = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(mi)
                    val isLowRam = am.isLowRamDevice
                    val availMem = mi.availMem.toLong()
                    val threshold = mi.threshold.toLong()
                    // availMem and threshold are system-wide figures from MemoryInfo, and
                    // lowMemory is the system's own low-memory flag.
                    computeTimeoutMs(totalBytes, availMem, threshold, isLowRam, mi.lowMemory)
                }
            } catch (e: RuntimeException) {
                // A failure while reading memory info falls back to the heap-size-only rule, as
                // when the service is missing.
                computeTimeoutMs(totalBytes, 0, 0, false, false)
            }
            // Use the short timeout while isRecentlyStarted() holds.
            val loadTimeoutMs = if (isRecentlyStarted()) 45_000 else timeoutMs
            // The first value is the load timeout, which drops to 45_000 ms early on; the second
            // is always the memory-based value.
            return AdaptiveLoadControl(loadTimeoutMs, timeoutMs)
        }

        @JvmStatic
        fun computeTimeoutMs(
            totalBytes: Long,
            availableBytes: Long,
            thresholdBytes: Long,
            isLowRam: Boolean,
            isLowMemory: Boolean
        ): Int {
            // Pressure means the system flag is set or available memory is at most twice the
            // threshold; the Long.MAX_VALUE / 2 bound keeps thresholdBytes * 2 from overflowing.
            // Example: 300 MB available with a 200 MB threshold counts, since 300 <= 400.
            val underPressure = isLowMemory || (
                    availableBytes > 0 &&
                            thresholdBytes > 0 &&
                            thresholdBytes <= Long.MAX_VALUE / 2 &&
                            availableBytes <= thresholdBytes * 2
                    )
            // The checks run in order, so pressure or a low-RAM device gives 45_000 ms before the
            // heap size is looked at. Example: a 512 MiB heap with no pressure gives 180_000 ms,
            // and exactly 256 MiB gives 45_000.
            return when {
                underPressure -> 45_000
                isLowRam -> 45_000
                totalBytes <= 0 -> 120_000 // Unknown; default
                totalBytes <= (256L * 1024L * 1024L) -> 45_000 // ≤256MiB: low-memory
                totalBytes <= (384L * 1024L * 1024L) -> 120_000 // ≤384MiB: moderate
                else -> 180_000 // >384MiB: high-memory
            }
        }

        /**
         * Returns 2 if an AVC decoder has a performance point covering the reference point,
         * 1 if the first decoder with performance points has none covering it, else 0.
         */
        @JvmStatic
        fun hasAvcPerformancePoint(secure: Boolean): Int {
            // Decoder lists for the normalized AVC MIME type and, where one exists, an alternative
            // MIME type are merged, primary decoders first.
            return try {
                val format = TrackFormat(FormatBuilder().apply { sampleMimeType = MimeTypeNames.normalizeMimeType("video/avc") })
                val mimeType = format.sampleMimeType ?: return 0
                val codecs: MutableList<CodecDescriptor> = ArrayList()
                CodecLookup.getDecoderInfos(mimeType, secure, false).let { codecs.addAll(it) }
                CodecLookup.getAlternativeCodecMimeType(format)?.let { CodecLookup.getDecoderInfos(it, secure, false) }
                    ?.let { codecs.addAll(it) }
                // No decoder at all gives 0.
                if (codecs.isEmpty()) return 0
                for (codec in codecs) {
                    // Decoders without video capabilities or without performance points are
                    // skipped, so the first decoder that lists points decides between 2 and 1.
                    val caps = codec.capabilities?.videoCapabilities ?: continue
                    val pps = caps.supportedPerformancePoints
                    if (pps.isNullOrEmpty()) continue
                    // The reference is 1280x720 at 60 frames per second.
                    val pp = PerformancePoint(1280, 720, 60)
                    for (p in pps) if (p.covers(pp)) return 2
                    return 1
                }
                0
            } catch (e: CodecQueryException) {
                0
            }
        }

        @JvmStatic
        fun tlsVersionForJavaName(javaName: String): TlsProtocolVersion {
            // Maps the JVM's protocol names to the enum; unknown names, including other casings,
            // throw IllegalArgumentException.
            return when (javaName) {
                "TLSv1.3" -> TlsProtocolVersion.TLS_1_3
                "TLSv1.2" -> TlsProtocolVersion.TLS_1_2
                "TLSv1.1" -> TlsProtocolVersion.TLS_1_1
                "TLSv1" -> TlsProtocolVersion.TLS_1_0
                "SSLv3" -> TlsProtocolVersion.SSL_3_0
                else -> throw IllegalArgumentException("Unexpected TLS version: $javaName")
            }
        }

        /**
         * Joins the parts with single hyphens and no leading or trailing one: ("a", "b", "c")
         * gives "a-b-c", a single part is returned as is, and no parts give an empty string.
         */
        @JvmStatic
        fun joinHyphenated(vararg parts: String): String {
            val builder = StringBuilder()
            builder.append("")
            var count = 0
            for (part in parts) {
                // count is incremented before the test, so a separator goes before every part
                // except the first.
                if (++count > 1) {
                    builder.append("-")
                }
                builder.append(part)
            }
            builder.append("")
            return builder.toString()
        }

        /** Concatenates the values of the direct text children of [node]. */
        @JvmStatic
        fun collectText(node: Node): String {
            // Only TEXT_NODE children count; text inside nested elements and CDATA sections, which
            // have their own node type, is left out. Example: <a>x<b>y</b>z</a> gives "xz".
            val buffer = StringBuffer()
            val childNodes = node.childNodes
            for (i in 0 until childNodes.length) {
                val child = childNodes.item(i)
                if (child.nodeType == Node.TEXT_NODE) {
                    buffer.append(child.nodeValue)
                }
            }
            return buffer.toString()
        }

        /**
         * Extension function to get the Activity from any Context.
         * Traverses the context wrapper chain to find the underlying Activity.
         */
        @JvmStatic
        fun Context?.findActivity(): Activity? {
            // A chain that ends in a context that is not a wrapper, or a null receiver, gives
            // null.
            return when (this) {
                is Activity -> this
                is ContextWrapper -> baseContext.findActivity()
                else -> null
            }
        }

        /**
         * Only the mirroring tags change the image; normal and the three rotation tags return the
         * input bitmap unchanged.
         */
        @JvmStatic
        fun applyExifOrientation(bitmap: Bitmap?, tag: Int): Bitmap? {
            if (bitmap == null) return null
            val matrix = Matrix()
            when (tag) {
                ExifInterface.ORIENTATION_NORMAL,
                ExifInterface.ORIENTATION_ROTATE_180,
                ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_ROTATE_270 -> return bitmap

                // Mirrors left to right around the centre so the image stays in place: x becomes
                // width - x.
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
                ExifInterface.ORIENTATION_TRANSVERSE -> matrix.setScale(
                    -1f,
                    1f,
                    bitmap.width / 2f,
                    bitmap.height / 2f
                )

                // Mirrors top to bottom around the centre in the same way.
                ExifInterface.ORIENTATION_FLIP_VERTICAL,
                ExifInterface.ORIENTATION_TRANSPOSE -> matrix.setScale(
                    1f,
                    -1f,
                    bitmap.width / 2f,
                    bitmap.height / 2f
                )

                else -> {
                    // Any other tag, including an undefined orientation, is logged and the input
                    // is returned as is.
                    Log.e("ImageUtils", "Unknown EXIF orientation: $tag")
                    return bitmap
                }
            }
            // filter = true smooths the transformed pixels.
            val newBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The input is recycled once a new bitmap exists, so callers must use only the
            // returned bitmap afterwards; if createBitmap hands back the same object, it is kept.
            if (newBitmap != bitmap) {
                bitmap.recycle()
            }
            return newBitmap
        }

        @JvmStatic
        fun Any?.toJsonValue(): Any? {
            // Converts a value into something org.json accepts: null becomes JSONObject.NULL, and
            // JSON containers pass through unchanged.
            return when (this) {
                null -> JSONObject.NULL
                is JSONArray, is JSONObject, JSONObject.NULL -> this
                else -> {
                    try {
                        when {
                            // Collections and arrays become a JSONArray with each element
                            // converted recursively; arrays are read reflectively, so primitive
                            // arrays work too.
                            this is Collection<*> -> JSONArray().apply {
                                forEach { put(it.toJsonValue()) }
                            }
                            javaClass.isArray -> {
                                val array = JSONArray()
                                val length = ReflectArray.getLength(this)
                                for (i in 0 until length) {
                                    array.put(ReflectArray.get(this, i).toJsonValue())
                                }
                                array
                            }
                            // Map keys must be Strings; any other key type throws inside the try
                            // and makes the whole result null.
                            this is Map<*, *> -> JSONObject().apply {
                                forEach { (k, v) ->
                                    put(k as String, v.toJsonValue())
                                }
                            }
                            // Primitive wrappers and strings are returned as they are, since
                            // JSONObject accepts them directly.
                            this is Boolean || this is Byte || this is Char || this is Double || this is Float ||
                                    this is Int || this is Long || this is Short || this is String ->
                                this
                            else ->
                                if (javaClass.getPackage().name.startsWith("java."))
                                    // Other java.* classes are turned into text with toString; a
                                    // class from any other package gives null.
                                    this.toString()
                                else
                                    null
                        }
                    } catch (e: Exception) {
                        // An exception during conversion gives null for this value; a nested
                        // failure is caught at its own level, so only that element becomes null.
                        null
                    }
                }
            }
        }

        /**
         * Adds to [acc] the 32-bit wrapped difference between [sampleEnd] and [sampleStart],
         * scaled by 1000000 / [tickRateHz].
         */
        @JvmStatic
        fun addElapsedMicros(
            acc: Long,
            sampleEnd: Long,
            sampleStart: Long,
            tickRateHz: Int
        ): Long {
            // Calculate the difference using 32-bit arithmetic to handle wrap-around
            val deltaTicks = sampleEnd - sampleStart and 0xFFFFFFFFL
            // scaleLargeValue computes delta * 1_000_000 / tickRateHz, rounding down, without
            // overflowing the product. Example: start 0xFFFFFFF0 and end 0x10 give 32 ticks, which
            // at 90_000 Hz add 355 µs (355.6 rounded down).
            return acc + Backoff.scaleLargeValue(deltaTicks, 1000000L, tickRateHz.toLong(), RoundingMode.DOWN)
        }

        /**
         * Searches depth-first in child order, testing the view itself before its children and
         * stopping at the first match; a null view never matches.
         */
        @JvmStatic
        fun View?.anyViewMatches(predicate: ViewPredicate): Boolean {
            if (this == null) return false

            // Check if current view matches
            if (predicate.run(this)) return true

            // Recursively check children if it's a ViewGroup
            if (this is ViewGroup) {
                for (i in 0 until childCount) {
                    if (getChildAt(i).anyViewMatches(predicate)) {
                        return true
                    }
                }
            }

            return false
        }

        @JvmStatic
        fun exclusiveRange(start: Int, end: Int): IntRange {
            // end - 1 would overflow for Int.MIN_VALUE, so that case returns the empty range
            // directly. Otherwise the result is start..end-1: (0, 3) gives 0..2, and start >= end
            // gives an empty range.
            if (end <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(start, end - 1)
        }

        @JvmStatic
        fun updateDisplayMetrics(context: Context, target: ViewUtils.DisplayUpdater) {
            // Without an Activity in the context chain, nothing is updated.
            val activity = context.findActivity()
            if (activity != null) {
                val sdkInt = Build.VERSION.SDK_INT
                // From API 30 the maximum window bounds are used; older versions use the display's
                // real size as a rectangle from the origin.
                val bounds: Rect = if (sdkInt >= 30) {
                    activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
                } else {
                    val windowManager = activity.getSystemService("window") as WindowManager
                    val display = windowManager.defaultDisplay
                    val point = Point()
                    display.getRealSize(point)
                    Rect(0, 0, point.x, point.y)
                }
                val insets: InsetsSnapshot = if (sdkInt >= 30) {
                    if (sdkInt < 30) {
                        throw Exception("Incompatible SDK version")
                    }
                    InsetsReader.INSTANCE.currentWindowInsets(activity)
                } else {
                    (if (sdkInt >= 34) InsetsBuilder34()
                    else if (sdkInt >= 31) InsetsBuilder31()
                    else if (sdkInt >= 30) InsetsBuilder30()
                    else if (sdkInt >= 29) InsetsBuilder29()
                    else DecoderInfo()).build()
                }
                val left = bounds.left
                val top = bounds.top
                val right = bounds.right
                val bottom = bounds.bottom
                // Bounds with inverted sides are rejected before width and height are taken, so a
                // negative size never reaches the engine.
                if (left > right) {
                    throw IllegalArgumentException(
                        "Left must be less than or equal to right, left: $left, right: $right"
                    )
                }
                if (top > bottom) {
                    throw IllegalArgumentException(
                        "top must be less than or equal to bottom, top: $top, bottom: $bottom"
                    )
                }
                val width = Rect(left, top, right, bottom).width().toFloat()
                val height = Rect(left, top, right, bottom).height().toFloat()
                // Width and height are in pixels and are passed with the display density to the
                // target cast as FlutterEngine; a DisplayUpdater of another type throws
                // ClassCastException.
                val density = context.resources.displayMetrics.density
                (target as FlutterEngine).updateDisplayMetrics(width, height, density)
            }
        }

        /**
         * Closes the multicast socket and returns a coded result.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun closeMulticastSocket(owner: Sentinel, socket: MulticastSocket, leaveFailed: Boolean): SocketCloseResult {
            // closeFailed starts true so an exception from close leaves it set; errors are
            // swallowed because the outcome is reported through the returned code.
            var socketClosed = false
            var closeFailed = true
            try {
                socket.close()
                closeFailed = false
            } catch (err: Throwable) {
            }
            try {
                // isClosed is read separately, so the result records the socket's actual state
                // even if close threw.
                socketClosed = socket.isClosed
            } catch (err: Throwable) {
            }
            // leaveFailed comes from the caller and combines with the close outcome into one code;
            // owner is not read.
            val code = when {
                leaveFailed && closeFailed -> "leave_and_close_failed"
                leaveFailed -> "leave_failed"
                closeFailed -> "close_failed"
                else -> "closed"
            }
            return SocketCloseResult(code, socketClosed)
        }

        @JvmStatic
        fun coerceIn(value: Float, minimumValue: Float, maximumValue: Float): Float {
            // Equal bounds are allowed and force the value to that bound; a NaN value fails both
            // comparisons and is returned as NaN.
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue."
                )
            }
            if (value < minimumValue) return minimumValue
            if (value > maximumValue) return maximumValue
            return value
        }

        @JvmStatic
        fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
            // Same inclusive clamping for Int: coerceIn(15, 0, 10) gives 10, and coerceIn(-3, 0,
            // 10) gives 0.
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue."
                )
            }
            if (value < minimumValue) return minimumValue
            if (value > maximumValue) return maximumValue
            return value
        }

        /** Last element reached from [start] towards [end] in steps of [step]. */
        @JvmStatic
        fun progressionLastElement(start: Int, end: Int, step: Int): Int {
            // For a positive step, the last element is end minus how far end lies past the
            // progression's residue class, with remainders made non-negative so negative inputs
            // work. Example: 0 to 10 by 3 gives 10 - (1 - 0) = 9.
            if (step > 0) {
                if (start < end) {
                    val endMod = end % step
                    val endRem = if (endMod < 0) endMod + step else endMod
                    val startMod = start % step
                    val diff = (endRem - (if (startMod < 0) startMod + step else startMod)) % step
                    return end - (if (diff < 0) diff + step else diff)
                }
            } else {
                // Only a zero step reaches this check, since positive steps took the first branch.
                if (step >= 0) {
                    throw IllegalArgumentException("Step is zero.")
                }
                // For a negative step the mirrored rule applies: 10 down to 0 by -3 has remainders
                // 1 and 0, so it returns 0 + 1 = 1, the last of 10, 7, 4, 1.
                if (start > end) {
                    val negStep = -step
                    val startMod = start % negStep
                    val startRem = if (startMod < 0) startMod + negStep else startMod
                    val endMod = end % negStep
                    val diff = (startRem - (if (endMod < 0) endMod + negStep else endMod)) % negStep
                    return (if (diff < 0) diff + negStep else diff) + end
                }
            }
            // A range that is empty in the step's direction, such as start >= end with a positive
            // step, returns end unchanged.
            return end
        }
    }
}
