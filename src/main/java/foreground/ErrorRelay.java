/*
 * Bundles several unrelated roles behind five untyped fields, and the constructor used decides
 * which role an instance plays. As a TTML subtitle it builds image and text cues for a time from a
 * parsed node tree. As an audio output it forwards calls to an AudioTrackAudioOutput and bumps a
 * ClockCompatController generation counter so a speed-change clock anchor is dropped once the
 * output is flushed, stopped or released. As a request builder, setUrl, setMethod and header fill
 * fields that buildRequest turns into an OkHttp Request. It also runs guarded foreground-service
 * stop steps, wraps data sources, reads an identifier over Binder and lazily caches a codec.
 */
package foreground;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.ttml.DeleteTextSpan;
import androidx.media3.extractor.text.ttml.TtmlNode;
import androidx.media3.extractor.text.ttml.TtmlRegion;
import app.foreground.ActionDispatcher;

import com.heytap.openid.IOpenID;

import com.sytedor.tbg.wjapp.player.AudioTrackBufferManager;
import com.sytedor.tbg.wjapp.player.AudioTrackClockReflector;
import com.sytedor.tbg.wjapp.player.ClockCompatController;
import com.sytedor.tbg.wjapp.player.PlaybackAnchor;

import app.fetch.DiagnosticsLogger;
import app.fetch.HlsPlaylistParser;
import app.fetch.NormalizingDataSource;
import app.fetch.SegmentBufferMonitor;
import app.foreground.CallResult;
import app.foreground.EmptyResult;
import app.foreground.ForegroundActiveOrRetryStopOutcome;
import app.foreground.ServiceConnector;
import app.foreground.StopOrder;
import app.foreground.ThrownResult;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class ErrorRelay implements androidx.media3.extractor.text.Subtitle, AudioOutput, DataSource.Factory {
    /**
     * Each field holds a different object depending on the constructor, and methods cast them to
     * what their role expects, so calling a method meant for another role can throw
     * ClassCastException.
     */
    public Object audioOutput;
    public Object sampleTimes;
    public Object cueMap;
    public Object player;
    public Object listener;

    public ErrorRelay(Object audioOutput, Object sampleTimes, Object cueMap, Object player, Object listener) {
        this.audioOutput = audioOutput;
        this.sampleTimes = sampleTimes;
        this.cueMap = cueMap;
        this.player = player;
        this.listener = listener;
    }

    // Runs one stop step only while the physical check passes; later steps are skipped once a step reports failure.
    public static final CallResult runOrderedStep(Ref.BooleanRef stopped, ErrorRelay relay, String step, Function0 action) {
        Object obj;
        // Once an earlier step in the same sequence has set the shared flag, this step is not run
        // and control falls through to the IllegalStateException result.
        if (!stopped.element) {
            // audioOutput holds the precondition check; an exception is turned into a Result
            // failure and then read as false, so a crashing check counts as a failed one.
            Function0 physicalCheck = (Function0) relay.audioOutput;
            try {
                obj = physicalCheck.invoke();
            } catch (Throwable e) {
                obj = ResultKt.createFailure(e);
            }
            if (obj instanceof Result.Failure) {
                obj = Boolean.FALSE;
            }
            if (((Boolean) obj).booleanValue()) {
                Object obj2;
                
                // Exceptions from the before-step hook, the after-step hook and the reporter are
                // all swallowed, so a faulty callback never changes the returned result or skips
                // the action.
                try {
                    Function1 beforeStep = (Function1) (relay.player);
                    beforeStep.invoke(step);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                CallResult result;
                // The action's outcome is captured instead of thrown: EmptyResult on success, or a
                // ThrownResult holding the exception.
                try {
                    action.invoke();
                    result = EmptyResult.INSTANCE;
                } catch (Throwable e) {
                    result = new ThrownResult(e);
                }
                // sampleTimes holds the check run after the action; if it is false or throws, the
                // shared flag is set and every later step of the same stop sequence is refused.
                Function0 continueCheck = (Function0) relay.sampleTimes;
                try {
                    obj2 = continueCheck.invoke();
                } catch (Throwable e) {
                    obj2 = ResultKt.createFailure(e);
                }
                if (obj2 instanceof Result.Failure) {
                    obj2 = Boolean.FALSE;
                }
                boolean booleanValue = ((Boolean) obj2).booleanValue();
                if (!booleanValue) {
                    stopped.element = true;
                }
                // The after-step hook gets the step name, result and continuation flag, while the
                // reporter in cueMap gets only the name and flag.
                try {
                    Function3 afterStep = (Function3) (relay.listener);
                    afterStep.invoke(step, result, booleanValue);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    Function2 stepReporter = (Function2) (relay.cueMap);
                    stepReporter.invoke(step, booleanValue);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                return result;
            }
        }
        // Reached both when the flag was already set and when the precondition failed, for example
        // "physical identity unavailable before stop_self".
        return new ThrownResult(new IllegalStateException("physical identity unavailable before ".concat(step)));
    }

    /**
     * Writes the exception's simple class name, message and full stack trace as one error-level
     * log line.
     */
    public static void logError(Throwable e) {
        Log.e("WebChromeClientImpl", e.getClass().getSimpleName() + ", Message: " + e.getMessage() + ", Stacktrace: " + Log.getStackTraceString(e));
    }

    @Override
    public List getCues(long j) {
        // For the TTML role, audioOutput holds the root node, cueMap the style map, player the
        // regions by id and listener the Base64 images by id.
        TtmlNode root = (TtmlNode) this.audioOutput;
        Map styles = (Map) this.cueMap;
        HashMap regions = (HashMap) this.player;
        HashMap images = (HashMap) this.listener;
        ArrayList imageEvents = new ArrayList();
        // Image events come back as (region id, image id) pairs; text goes into a TreeMap keyed by
        // region, so text cues follow image cues in key order.
        root.traverseForImage(j, root.regionId, imageEvents);
        TreeMap regionOutput = new TreeMap();
        root.traverseForText(j, false, root.regionId, regionOutput);
        // Styles are applied after the text traversal because they work on the builders that
        // traversal put into regionOutput.
        root.traverseForStyle(j, styles, regions, root.regionId, regionOutput);
        List cues = new ArrayList();
        int size = imageEvents.size();
        int i = 0;
        while (i < size) {
            Pair event = (Pair) imageEvents.get(i);
            Object obj = event.second;
            i++;
            // An image id with no stored data is skipped without producing a cue.
            String encodedImage = (String) images.get(obj);
            if (encodedImage == null) {
                continue;
            }
            byte[] decode = Base64.decode(encodedImage, 0);
            // BitmapFactory returns null for bytes it cannot decode, and the cue is still added
            // with that bitmap.
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            TtmlRegion region = (TtmlRegion) regions.get(event.first);
            // Every region referenced by an event must be in the regions map, otherwise this
            // throws NullPointerException.
            Objects.requireNonNull(region);
            float f = region.position;
            float f2 = region.line;
            int i2 = region.lineAnchor;
            float f3 = region.width;
            float f4 = region.height;
            int i3 = region.verticalType;
            // Position, line, line anchor, width, height and vertical type of the image cue all
            // come from its region.
            cues.add(new Cue(null, null, null, decodeByteArray, f2, 0, i2, f, 0, Integer.MIN_VALUE, -3.4028235E38f, f3, f4,
                    false, -16777216, i3, 0.0f, 0));
        }
        for (Map.Entry entry : (Set<Map.Entry>) regionOutput.entrySet()) {
            TtmlRegion value = (TtmlRegion) regions.get(entry.getKey());
            Objects.requireNonNull(value);
            Cue.Builder cueBuilder = (Cue.Builder) entry.getValue();
            CharSequence text = cueBuilder.getText();
            Objects.requireNonNull(text);
            // The text traversal leaves a SpannableStringBuilder as the builder's text, which the
            // in-place edits below depend on.
            SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) text;
            // Spans marked for deletion are cut out before whitespace is tidied, so spaces left
            // around removed text are collapsed too.
            for (DeleteTextSpan span : spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), DeleteTextSpan.class)) {
                spannableStringBuilder.replace(spannableStringBuilder.getSpanStart(span), spannableStringBuilder.getSpanEnd(span), "");
            }
            // Whitespace cleanup runs in a fixed order; for " Hello   world \n next " runs
            // collapse to one space, then the leading space goes, then "\n " becomes "\n", then
            // the trailing space goes, then " \n" becomes "\n", giving "Hello world\nnext".
            for (int i4 = 0; i4 < spannableStringBuilder.length(); i4++) {
                // Each run of spaces is cut down to its first space: "a   b" has spaces at 1..3,
                // so i7 is 2 and delete(1, 3) leaves "a b".
                if (spannableStringBuilder.charAt(i4) == ' ') {
                    int i5 = i4 + 1;
                    int i6 = i5;
                    while (i6 < spannableStringBuilder.length() && spannableStringBuilder.charAt(i6) == ' ') {
                        i6++;
                    }
                    int i7 = i6 - i5;
                    if (i7 > 0) {
                        spannableStringBuilder.delete(i4, i7 + i4);
                    }
                }
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(0) == ' ') {
                spannableStringBuilder.delete(0, 1);
            }
            int i8 = 0;
            // Stopping one short of the end keeps the charAt(i9) lookahead inside the text.
            while (i8 < spannableStringBuilder.length() - 1) {
                if (spannableStringBuilder.charAt(i8) == '\n') {
                    int i9 = i8 + 1;
                    if (spannableStringBuilder.charAt(i9) == ' ') {
                        spannableStringBuilder.delete(i9, i8 + 2);
                    }
                }
                i8++;
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == ' ') {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            for (int i10 = 0; i10 < spannableStringBuilder.length() - 1; i10++) {
                if (spannableStringBuilder.charAt(i10) == ' ') {
                    int i11 = i10 + 1;
                    if (spannableStringBuilder.charAt(i11) == '\n') {
                        spannableStringBuilder.delete(i10, i11);
                    }
                }
            }
            // A single trailing newline is dropped last, after the space-before-newline pass could
            // have exposed it.
            if (spannableStringBuilder.length() > 0) {
                if (spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == '\n') {
                    spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
                }
            }
            // Line, anchor, position, size, text size and vertical type from the region overwrite
            // whatever the builder held before build.
            float f5 = value.line;
            int i12 = value.lineType;
            cueBuilder.line = f5;
            cueBuilder.lineType = i12;
            int i13 = value.lineAnchor;
            cueBuilder.lineAnchor = i13;
            float f6 = value.position;
            cueBuilder.position = f6;
            float f7 = value.width;
            cueBuilder.size = f7;
            float f8 = value.textSize;
            int i14 = value.textSizeType;
            cueBuilder.textSize = f8;
            cueBuilder.textSizeType = i14;
            int i15 = value.verticalType;
            cueBuilder.verticalType = i15;
            cues.add(cueBuilder.build());
        }
        return cues;
    }

    /**
     * Kind 2 sets up the request-builder role with an empty tag map, method GET and an empty
     * header builder; any other kind sets up the service-connector role, with a fresh lock object
     * in player.
     */
    public ErrorRelay(int kind) {
        switch (kind) {
            case 2:
                this.listener = new LinkedHashMap();
                this.sampleTimes = "GET";
                this.cueMap = new Headers.Builder();
                break;
            default:
                this.audioOutput = null;
                this.sampleTimes = null;
                this.cueMap = null;
                this.player = new Object();
                this.listener = new ServiceConnector(1, this);
                break;
        }
    }

    public void setUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        if (StringsKt.startsWith(str, "ws:", true)) {
            String substring = str.substring(3);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
            str = "http:".concat(substring);
        } else if (StringsKt.startsWith(str, "wss:", true)) {
            String substring2 = str.substring(4);
            Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
            str = "https:".concat(substring2);
        }
        Intrinsics.checkNotNullParameter(str, "<this>");
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.parse$okhttp(null, str);
        this.audioOutput = urlBuilder.build();
    }

    public void setMethod(String str, RequestBody body) {
        Intrinsics.checkNotNullParameter(str, "method");
        // An empty method name is rejected before any body check.
        if (str.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true".toString());
        }
        if (body == null) {
            // These five methods require a body; with a non-null body, any method OkHttp does not
            // permit a body for, such as GET, is rejected instead.
            if (str.equals("POST") || str.equals("PUT") || str.equals("PATCH") || str.equals("PROPPATCH") || str.equals("REPORT")) {
                String message = "method " + str + " must have a request body.";
                throw new IllegalArgumentException(message.toString());
            }
        } else if (!HttpMethod.permitsRequestBody(str)) {
            String x2 = "method " + str + " must not have a request body.";
            throw new IllegalArgumentException(x2.toString());
        }
        // Method and body are stored only after both checks pass, so a rejected call leaves the
        // earlier values in place.
        this.sampleTimes = str;
        this.player = body;
    }

    public void runOnMainThread(Runnable runnable) {
        // An Activity runs the task right away when already on its UI thread; any other context
        // always posts it to the main looper to run later.
        Context context = (Context) this.player;
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
            return;
        }
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public int getEventTimeCount() {
        // Event times were deduplicated and sorted in the TTML constructor, so this counts
        // distinct times.
        return ((long[]) this.sampleTimes).length;
    }

    @Override
    public void flush() {
        ((AudioTrackAudioOutput) this.audioOutput).flush();
        ((ClockCompatController) this.player).fallbackCount++;
    }

    public String getOpenId(Context context) throws RemoteException {
        // Package name and signature hash are cached in fields, so they are worked out only on the
        // first call where they are empty.
        if (TextUtils.isEmpty((String) this.sampleTimes)) {
            this.sampleTimes = context.getPackageName();
        }
        if (TextUtils.isEmpty((String) this.cueMap)) {
            String packageName = (String) this.sampleTimes;
            String signatureHash = null;
            Signature[] signaturesArray;
            try {
                // Flag 64 is PackageManager.GET_SIGNATURES; an unknown package leaves the array
                // null, and the hash then stays null.
                signaturesArray = context.getPackageManager().getPackageInfo(packageName, 64).signatures;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                signaturesArray = null;
            }
            if (signaturesArray != null && signaturesArray.length > 0) {
                byte[] byteArray = signaturesArray[0].toByteArray();
                try {
                    MessageDigest instance = MessageDigest.getInstance("SHA1");
                    if (instance != null) {
                        byte[] digestBytes = instance.digest(byteArray);
                        StringBuilder sb = new StringBuilder();
                        for (byte b : digestBytes) {
                            // OR-ing with 256 forces three hex digits, and substring(1, 3) keeps
                            // the last two, so byte 0x0a gives "10a" and then "0a", keeping
                            // leading zeros.
                            sb.append(Integer.toHexString(b & 255 | 256).substring(1, 3));
                        }
                        signatureHash = sb.toString();
                    }
                } catch (NoSuchAlgorithmException e2) {
                    e2.printStackTrace();
                }
            }
            // A null hash is stored as-is, so the next call tries to compute it again.
            this.cueMap = signatureHash;
        }
        IOpenID openId = (IOpenID) this.audioOutput;
        String packageName = (String) this.sampleTimes;
        String signature = (String) this.cueMap;
        IOpenID.Stub.Proxy proxy = (IOpenID.Stub.Proxy) openId;
        // audioOutput must hold the Binder proxy; its remote object receives the call.
        Objects.requireNonNull(proxy);
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        String readString;
        try {
            // The request parcel holds the interface token, package name, signature hash and a
            // fixed type string, in the order the remote side reads them.
            obtain.writeInterfaceToken("com.heytap.openid.IOpenID");
            obtain.writeString(packageName);
            obtain.writeString(signature);
            obtain.writeString("OUID");
            proxy.mRemote.transact(1, obtain, obtain2, 0);
            // readException rethrows any error reported by the remote side before the reply string
            // is read.
            obtain2.readException();
            readString = obtain2.readString();
        } finally {
            // Both parcels are recycled in finally, so they go back to the pool even when transact
            // or readException throws.
            obtain2.recycle();
            obtain.recycle();
        }
        // An empty or null reply is returned as "", so callers never get null.
        return TextUtils.isEmpty(readString) ? "" : readString;
    }

    @Override
    public void pause() {
        ((AudioTrackAudioOutput) this.audioOutput).pause();
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParams) {
        // For this role cueMap holds the platform AudioTrack, player the clock controller, and
        // sampleTimes the output whose speed is read before and after the change.
        AudioTrack audioTrack = (AudioTrack) this.cueMap;
        ClockCompatController controller = (ClockCompatController) this.player;
        Intrinsics.checkNotNullParameter(playbackParams, "playbackParams");
        AudioTrackAudioOutput output = (AudioTrackAudioOutput) this.sampleTimes;
        float f = output.getPlaybackParameters().speed;
        PlaybackAnchor anchor = null;
        // The anchor is only taken when going from faster than 1x back to exactly 1x while the
        // track is playing (play state 3 is PLAYSTATE_PLAYING).
        if (f > 1.0f && playbackParams.speed == 1.0f && audioTrack.getPlayState() == 3) {
            controller.applyPlaybackSpeed(f);
            output.getPositionUs();
            AudioTrackClockReflector reflector = controller.clockReflector;
            if (reflector != null && !controller.fallbackDisabled) {
                try {
                    Object obj = reflector.getPositionTracker(controller.audioOutput);
                    long position = reflector.lastPositionField.getLong(obj);
                    long time = reflector.lastSystemTimeField.getLong(obj);
                    // Only a non-negative position with a positive system time is kept; the
                    // pre-incremented counter becomes the anchor's generation.
                    if (position >= 0 && time > 0) {
                        anchor = new PlaybackAnchor(position, time, obj, ++controller.fallbackCount);
                    }
                } catch (Exception e) {
                    // A reflection failure switches the compatibility path off, with the
                    // exception's class name as the reason.
                    controller.disableClockCompat(e.getClass().getSimpleName());
                }
            }
        }
        ((AudioTrackAudioOutput) this.audioOutput).setPlaybackParameters(playbackParams);
        float f2 = output.getPlaybackParameters().speed;
        if (anchor != null) {
            boolean isPlaying = audioTrack.getPlayState() == 3;
            Objects.requireNonNull(controller);
            // If flush, stop or release ran during the parameter change, the counter moved and the
            // anchor is dropped without being used.
            if (anchor.generation == controller.fallbackCount) {
                controller.fallbackCount++;
                // The anchor is restored only if the track still plays at 1x; the counter was
                // already bumped, so the same anchor cannot be applied twice.
                if (isPlaying && f2 == 1.0f) {
                    ActionDispatcher actionDispatcher = new ActionDispatcher(2, controller, anchor);
                    AudioTrackClockReflector currentReflector = controller.clockReflector;
                    if (currentReflector != null && !controller.fallbackDisabled) {
                        try {
                            actionDispatcher.invoke(currentReflector);
                        } catch (Exception e2) {
                            controller.disableClockCompat(e2.getClass().getSimpleName());
                        }
                    }
                }
            }
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return ((AudioTrackAudioOutput) this.audioOutput).getPlaybackParameters();
    }

    @Override
    public void setVolume(float f) {
        ((AudioTrackAudioOutput) this.audioOutput).setVolume(f);
    }

    @Override
    public long getPositionUs() {
        AudioTrackAudioOutput audioTrackAudioOutput = (AudioTrackAudioOutput) this.sampleTimes;
        AudioTrackBufferManager bufferManager = (AudioTrackBufferManager) this.listener;
        // The buffer manager is optional; when present it is checked before each position read,
        // just as before each write.
        if (bufferManager != null) {
            bufferManager.checkBufferGrowth();
        }
        ((ClockCompatController) this.player).applyPlaybackSpeed(audioTrackAudioOutput.getPlaybackParameters().speed);
        return audioTrackAudioOutput.getPositionUs();
    }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
        ((AudioTrackAudioOutput) this.audioOutput).setAuxEffectInfo(auxEffectInfo);
    }

    @Override
    public void setOffloadDelayPadding(int i, int i2) {
        ((AudioTrackAudioOutput) this.audioOutput).setOffloadDelayPadding(i, i2);
    }

    @Override
    public int getNextEventTimeIndex(long j) {
        long[] times = (long[]) this.sampleTimes;
        // This finds the first event time strictly after j; for times {0, 1000, 2000}, j = 1000
        // gives 2, and j = 2000 gives 3, which is past the end, so -1 is returned.
        int index = androidx.media3.common.util.Util.binarySearchCeil(times, j, false, false);
        if (index < times.length) {
            return index;
        }
        return -1;
    }

    @Override
    public void addListener(AudioOutput.Listener h) {
        ((AudioTrackAudioOutput) this.audioOutput).addListener(h);
    }

    @Override
    public long getEventTime(int i) {
        // There is no bounds check; an index outside 0..getEventTimeCount()-1 throws
        // ArrayIndexOutOfBoundsException.
        return ((long[]) this.sampleTimes)[i];
    }

    @Override
    public boolean isOffloadedPlayback() {
        return ((AudioTrackAudioOutput) this.audioOutput).isOffloadedPlayback();
    }

    @Override
    public boolean isStalled() {
        return ((AudioTrackAudioOutput) this.audioOutput).isStalled();
    }

    @Override
    public int getAudioSessionId() {
        return ((AudioTrackAudioOutput) this.audioOutput).audioTrack.getAudioSessionId();
    }

    @Override
    public boolean write(ByteBuffer byteBuffer, int i, long j) throws AudioOutput.WriteException {
        Intrinsics.checkNotNullParameter(byteBuffer, "buffer");
        AudioTrackBufferManager audioTrackBufferManager = (AudioTrackBufferManager) this.listener;
        if (audioTrackBufferManager != null) {
            audioTrackBufferManager.checkBufferGrowth();
        }
        return ((AudioTrackAudioOutput) this.audioOutput).write(byteBuffer, i, j);
    }

    @Override
    public void play() {
        ((AudioTrackAudioOutput) this.audioOutput).play();
    }

    @Override
    public int getSampleRate() {
        return ((AudioTrackAudioOutput) this.audioOutput).audioTrack.getSampleRate();
    }

    @Override
    public void release() {
        // Disabling the buffer manager and clearing its pending grow stops further buffer changes
        // once the output is gone.
        AudioTrackBufferManager bufferManager = (AudioTrackBufferManager) this.listener;
        if (bufferManager != null) {
            bufferManager.disabled = true;
            bufferManager.growPending = false;
        }
        ((ClockCompatController) this.player).fallbackCount++;
        ((AudioTrackAudioOutput) this.audioOutput).release();
    }

    @Override
    public long getBufferSizeInFrames() {
        return ((AudioTrackAudioOutput) this.audioOutput).getBufferSizeInFrames();
    }

    @Override
    public void setPreferredDevice(AudioDeviceInfo audioDeviceInfo) {
        ((AudioTrackAudioOutput) this.audioOutput).setPreferredDevice(audioDeviceInfo);
    }

    @Override
    public void stop() {
        ((AudioTrackAudioOutput) this.audioOutput).stop();
        ((ClockCompatController) this.player).fallbackCount++;
    }

    public Request buildRequest() {
        HttpUrl url = (HttpUrl) this.audioOutput;
        // setUrl must be called first; method, headers and body may keep their defaults.
        if (url == null) {
            throw new IllegalStateException("url == null");
        }
        String method = (String) this.sampleTimes;
        // Headers are built at this point, so later header calls do not change a request already
        // built.
        Headers headers = ((Headers.Builder) this.cueMap).build();
        RequestBody body = (RequestBody) this.player;
        Map tags = (LinkedHashMap) this.listener;
        byte[] emptyBytes = Util.EMPTY_BYTE_ARRAY;
        Intrinsics.checkNotNullParameter(tags, "<this>");
        Map immutableTags;
        if (tags.isEmpty()) {
            immutableTags = MapsKt.emptyMap();
        } else {
            // Tags are copied into an unmodifiable map, so later changes to the builder's map do
            // not reach the Request.
            immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
            Intrinsics.checkNotNullExpressionValue(immutableTags, "{\n    Collections.unmodi\u2026(LinkedHashMap(this))\n  }");
        }
        return new Request(url, method, headers, body, immutableTags);
    }

    public ForegroundActiveOrRetryStopOutcome stopService(StopOrder stopOrder, Function0 producer, Function0 producer2) {
        Intrinsics.checkNotNullParameter(stopOrder, "order");
        // Both steps share this flag, so a failed continuation check after the first step makes
        // the second step return an IllegalStateException result without running.
        Ref.BooleanRef stopped = new Ref.BooleanRef();
        int ordinal = stopOrder.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                // Order 1 stops self first, but the outcome is still built as (foreground result,
                // self result), the same as for order 0.
                CallResult selfResult = runOrderedStep(stopped, this, "stop_self", producer);
                return new ForegroundActiveOrRetryStopOutcome(runOrderedStep(stopped, this, "stop_foreground", producer2), selfResult);
            }
            throw new NoWhenBranchMatchedException();
        }
        // Order 0 stops foreground first; Java evaluates the arguments left to right, which gives
        // that order.
        return new ForegroundActiveOrRetryStopOutcome(runOrderedStep(stopped, this, "stop_foreground", producer2), runOrderedStep(stopped, this, "stop_self", producer));
    }

    @Override
    public DataSource createDataSource() {
        // Each call wraps a fresh upstream data source in a NormalizingDataSource that shares the
        // same URI, parser, logger and monitor.
        return new NormalizingDataSource(((DataSource.Factory) this.audioOutput).createDataSource(), (Uri) this.sampleTimes, (HlsPlaylistParser) this.cueMap, (DiagnosticsLogger) this.player, (SegmentBufferMonitor) this.listener);
    }

    public io.flutter.plugin.common.MessageCodec<Object> getCodec() {
        // The codec is created on first use and reused after that.
        if (this.cueMap == null) {
            this.cueMap = new io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonCodec(this);
        }
        io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonCodec instance = (io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonCodec) this.cueMap;
        Intrinsics.checkNotNull(instance);
        return instance;
    }

    public void header(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        Headers.Builder headersBuilder = (Headers.Builder) this.cueMap;
        Objects.requireNonNull(headersBuilder);
        // set replaces every existing value for the name instead of adding a second one.
        headersBuilder.set(name, value);
    }

    public ErrorRelay(TtmlNode root, HashMap hashMap, HashMap hashMap2, HashMap hashMap3) {
        this.audioOutput = root;
        this.player = hashMap2;
        this.listener = hashMap3;
        // Styles are wrapped read-only, while the region and image maps are kept as given.
        this.cueMap = Collections.unmodifiableMap(hashMap);
        TreeSet eventTimes = new TreeSet();
        // A TreeSet gathers the node tree's event times sorted and without duplicates, which the
        // binary search in getNextEventTimeIndex relies on.
        root.getEventTimes(eventTimes, false);
        long[] jArr = new long[eventTimes.size()];
        Iterator it = eventTimes.iterator();
        int i = 0;
        while (it.hasNext()) {
            jArr[i] = ((Long) it.next()).longValue();
            i++;
        }
        this.sampleTimes = jArr;
    }

    /**
     * Leaves all five fields null, so each role method fails until the fields it casts are filled.
     */
    public ErrorRelay() {}
}
