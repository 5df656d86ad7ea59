/*
 * Runs one of five callback bodies, picked by kind, on the captured objects first and second plus
 * the invoke argument. Kind 0 only null-checks its three inputs. Kind 1 maps a fit-mode string to
 * a VideoScaleMode, applies it to a PlayerCore and replies to a MethodChannel result with a
 * snapshot. Kind 2 seeds an audio position tracker's last position and system time from a
 * PlaybackAnchor by reflection. Kind 3 settles a JavaScript prompt from a result object, and any
 * other kind reads the system brightness and may emit it to an event sink.
 */
package app.foreground;

import android.app.Activity;
import android.webkit.JsPromptResult;

import java.util.Locale;
import java.util.Objects;

import com.sytedor.tbg.wjapp.player.AudioTrackClockReflector;
import com.sytedor.tbg.wjapp.player.ClockCompatController;
import com.sytedor.tbg.wjapp.player.PlaybackAnchor;
import com.sytedor.tbg.wjapp.player.PlayerCore;
import com.sytedor.tbg.wjapp.player.VideoScaleMode;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.EventChannel.EventSink;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;
import io.flutter.plugins.webviewflutter.ResultCompat;
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;
import com.aaassseee.screen_brightness_android.ScreenBrightnessAndroidPlugin;
import foreground.ErrorRelay;

/**
 * One-argument callback whose body is selected by kind.
 */
public final class ActionDispatcher implements Function1 {
    /**
     * Selects the branch in invoke: 0 to 3 each have a case, and every other value runs the
     * brightness branch.
     */
    public final int kind;
    /**
     * Context captured at construction and cast to a different type per kind, so the caller must
     * pass the types that kind's branch expects or invoke throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    public ActionDispatcher(int n, Object obj, Object obj2) {
        this.kind = n;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public Object invoke(Object obj) {
        // Every throwable from any branch, checked or not, leaves through sneakyThrow unchanged
        // rather than wrapped.
        try {
            boolean hasStaleAnchor;
            switch (this.kind) {
                case 0:
                    String callName = (String) obj;
                    PhysicalIdentity identity = (PhysicalIdentity) this.second;
                    String name = (String) this.first;
                    // The branch does nothing beyond these checks and returns Unit, so a null
                    // input is its only way to fail.
                    Intrinsics.checkNotNullParameter(callName, "callName");
                    Intrinsics.checkNotNullParameter(name, "reason");
                    Intrinsics.checkNotNullParameter(identity, "identity");
                    return Unit.INSTANCE;
                case 1:
                    PlayerCore playerCore = (PlayerCore) obj;
                    Intrinsics.checkNotNullParameter(playerCore, "core");
                    MethodCall call = (MethodCall) this.first;
                    // The fit mode is read from the call argument "k14"; trimming and lower-casing
                    // with Locale.ROOT turns, for example, " COVER " into "cover" before it is
                    // compared with each mode's cssValue.
                    String fitModeName = (String) call.argument("k14");
                    String normalizedName;
                    if (fitModeName != null) {
                        normalizedName = StringsKt.trim((CharSequence) fitModeName).toString().toLowerCase(Locale.ROOT);
                    } else {
                        normalizedName = null;
                    }
                    VideoScaleMode fitMode = null;
                    // Linear search over all modes; a null name never matches, because
                    // equals(null) is false, so a missing argument also ends in the
                    // IllegalArgumentException below.
                    for (VideoScaleMode mode : VideoScaleMode.values()) {
                        if (mode.cssValue.equals(normalizedName)) {
                            fitMode = mode;
                            break;
                        }
                    }
                    if (fitMode == null) {
                        throw new IllegalArgumentException("Unsupported video fit mode: " + fitModeName);
                    }
                    // Both guards run before any mutation, so a core that fails them is left
                    // unchanged.
                    playerCore.ensureActive();
                    PlayerCore.checkMainThread();
                    // Decoder config and settings are applied only when the mode actually changes;
                    // the reply below is sent in both cases.
                    if (playerCore.scaleMode != fitMode) {
                        playerCore.scaleMode = fitMode;
                        playerCore.settings().setDecoderConfig(playerCore.scaleMode);
                        playerCore.settings();
                        playerCore.settings();
                        playerCore.applySettings(true);
                    }
                    ((MethodChannel.Result) this.second).success(playerCore.snapshot().toMap());
                    return Unit.INSTANCE;
                case 2:
                    ClockCompatController clockCompatController = (ClockCompatController) this.first;
                    PlaybackAnchor playbackAnchor = (PlaybackAnchor) this.second;
                    AudioTrackClockReflector audioTrackClockReflector = (AudioTrackClockReflector) obj;
                    Intrinsics.checkNotNullParameter(audioTrackClockReflector, "access");
                    // The anchor is only usable for the tracker that currently backs this clock's
                    // audio output; identity, not equality, is compared below.
                    Object tracker = audioTrackClockReflector.getPositionTracker(clockCompatController.audioOutput);
                    Object anchorTracker = playbackAnchor.tracker;
                    long systemTimeUs = playbackAnchor.systemTimeUs;
                    long positionUs = playbackAnchor.positionUs;
                    // The anchor is written only while both fields still hold the unset marker;
                    // a failed write restores the marker.
                    if (tracker != anchorTracker) {
                        // The anchor was taken from another tracker, so nothing is written and the
                        // result is false.
                        hasStaleAnchor = false;
                    } else if (audioTrackClockReflector.lastPositionField.getLong(tracker) != -9223372036854775807L ||
                            audioTrackClockReflector.lastSystemTimeField.getLong(tracker) != -9223372036854775807L) {
                        // The tracker already holds a position or system time, so it is left as it
                        // is and the result is false.
                        hasStaleAnchor = false;
                    } else {
                        try {
                            // Position is written before system time, so a failure can leave at
                            // most the position set; the catch below clears both.
                            audioTrackClockReflector.lastPositionField.setLong(tracker, positionUs);
                            audioTrackClockReflector.lastSystemTimeField.setLong(tracker, systemTimeUs);
                            hasStaleAnchor = true;
                        } catch (Exception e) {
                            // Each field is restored in its own try so a failure on one does not
                            // skip the other, and the original exception is then rethrown.
                            try {
                                audioTrackClockReflector.lastSystemTimeField.setLong(tracker, -9223372036854775807L);
                            } catch (Exception ignored) {
                            }
                            try {
                                audioTrackClockReflector.lastPositionField.setLong(tracker, -9223372036854775807L);
                            } catch (Exception ignored) {
                            }
                            throw e;
                        }
                    }
                    // True only when both fields were written in this call.
                    return Boolean.valueOf(hasStaleAnchor);
                case 3:
                    WebChromeClientProxyApi.WebChromeClientImpl promptRequest = (WebChromeClientProxyApi.WebChromeClientImpl) this.first;
                    JsPromptResult jsPromptResult = (JsPromptResult) this.second;
                    ResultCompat promptOutcome = (ResultCompat) obj;
                    // On failure the error is only logged; the prompt is neither confirmed nor
                    // cancelled here.
                    if (promptOutcome.isFailure()) {
                        ErrorRelay.logError((Throwable) Objects.requireNonNull(promptOutcome.exceptionOrNull()));
                    } else {
                        String answer = (String) promptOutcome.getOrNull();
                        // A non-null answer, even an empty one, confirms the prompt with that
                        // text; a null answer cancels it.
                        if (answer != null) {
                            jsPromptResult.confirm(answer);
                        } else {
                            jsPromptResult.cancel();
                        }
                    }
                    // This branch returns null, not Unit as the other branches do.
                    return null;
                default:
                    ScreenBrightnessAndroidPlugin progressIndicator = (ScreenBrightnessAndroidPlugin) this.first;
                    ActivityPluginBinding activityProvider = (ActivityPluginBinding) this.second;
                    EventSink eventSink = (EventSink) obj;
                    KProperty[] properties = ScreenBrightnessAndroidPlugin.$$delegatedProperties;
                    Intrinsics.checkNotNullParameter(eventSink, "eventSink");
                    Activity activity = activityProvider.getActivity();
                    Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
                    // The current system brightness is read from the bound activity and stored
                    // through the delegated property, properties[0].
                    progressIndicator.systemBrightness$delegate.setValue(progressIndicator, properties[0], Float.valueOf(progressIndicator.getSystemBrightness(activity)));
                    // The stored value is emitted only while changedBrightness is null.
                    if (progressIndicator.changedBrightness == null) {
                        eventSink.success(((Number) progressIndicator.systemBrightness$delegate.getValue(progressIndicator, properties[0])).floatValue());
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable t) {
            // The returned RuntimeException is never produced; sneakyThrow always throws first.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions through invoke(Object), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
