/*
 * Routes broadcasts for several unrelated owners through one receiver, chosen by eventKind:
 * media-control actions forwarded to MainActivity's Flutter method channel, charging status pushed
 * to an event sink, work queued on NetworkTypeObserver's background executor, audio capability
 * refreshes, picture-in-picture actions, a web-view close action and, for any other kind,
 * connectivity changes that may re-route a Cling AndroidRouter. The owner is stored as Object and
 * cast per branch, so the kind given to the constructor must match the owner's type.
 */
package app.foreground;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.net.NetworkInfo;

import com.sytedor.tbg.wjapp.MainActivity;
import com.sytedor.tbg.wjapp.player.PipPlayerActivity;

import io.flutter.plugins.urllauncher.WebViewActivity;

import dev.fluttercommunity.plus.battery.BatteryPlusPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.NetworkUtils;
import org.fourthline.cling.transport.RouterException;
import org.seamless.util.Exceptions;

// Broadcast receiver shared by several owners; eventKind selects the handling.
public final class ReceiverDispatch extends BroadcastReceiver {
    public final int eventKind;
    public final Object owner;

    public ReceiverDispatch(int eventKind, Object owner) {
        this.eventKind = eventKind;
        this.owner = owner;
    }

    /**
     * Selects branch 1 with the sink as its owner.
     */
    public ReceiverDispatch(BatteryPlusPlugin batteryStatus, EventChannel.EventSink sink) {
        eventKind = 1;
        this.owner = sink;
    }

    @Override public final void onReceive(Context context, Intent intent) {
        int eventKind = this.eventKind;
        Object owner = this.owner;
        switch (eventKind) {
            case 0: {
                String action = intent != null ? intent.getAction() : null;
                MainActivity activity = (MainActivity) owner;
                // A null intent or action, or an action outside the three mapped ones, sends
                // nothing; a matched action is also dropped while eventChannel is null.
                if (action != null) {
                    String event;
                    switch (action) {
                        case "com.sytedor.tbg.wjapp.x1.a0":
                            event = "rewind";
                            break;
                        case "com.sytedor.tbg.wjapp.x1.a2":
                            event = "forward";
                            break;
                        case "com.sytedor.tbg.wjapp.x1.a1":
                            event = "togglePlayPause";
                            break;
                        default:
                            return;
                    }
                    MethodChannel channel = activity.eventChannel;
                    if (channel != null) {
                        // Sends a one-entry map such as {action: rewind} under the method name
                        // action, with no result callback.
                        channel.invokeMethod("action", MapsKt.mapOf(new Pair<>("action", event)), null);
                    }
                }
                return;
            }
            case 1: {
                // A missing status extra reads as -1; whenever convertBatteryStatus returns null
                // the sink receives an UNAVAILABLE error instead of a value.
                int status = intent.getIntExtra("status", -1);
                EventChannel.EventSink sink = (EventChannel.EventSink) owner;
                String description = BatteryPlusPlugin.convertBatteryStatus(status);
                if (description != null) sink.success(description);
                else sink.error("UNAVAILABLE", "Charging status unavailable", null);
                return;
            }
            case 2: {
                ((NetworkTypeObserver) owner).backgroundExecutor.execute(new DispatchRunnable(11, this, context));
                return;
            }
            case 3: {
                // Skips the sticky broadcast Android replays at registration, reacting only to
                // later changes; capabilities are then recomputed with the receiver's stored audio
                // attributes and routed device.
                if (isInitialStickyBroadcast()) return;
                AudioCapabilitiesReceiver receiver = (AudioCapabilitiesReceiver) owner;
                receiver.onNewAudioCapabilities(AudioCapabilities.getCapabilitiesInternal(
                    context, intent,
                    (AudioAttributes) receiver.audioAttributes,
                    (AudioDeviceInfo) receiver.routedDevice));
                return;
            }
            case 4: {
                // A null intent passes a null action on to handleAction.
                String action = intent == null ? null : intent.getAction();
                ((PipPlayerActivity) owner).handleAction(action);
                return;
            }
            case 5: {
                // Any other action leaves the web view open.
                if ("close action".equals(intent.getAction())) ((WebViewActivity) owner).finish();
                return;
            }
            default: {
                AndroidRouter router = (AndroidRouter) owner;
                // Only the connectivity-change action is handled; its extras are logged before any
                // routing decision.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // Get connectivity information
                    boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
                    String reason = intent.getStringExtra("reason");
                    boolean isFailover = intent.getBooleanExtra("isFailover", false);
                    NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                    NetworkInfo otherNetwork = intent.getParcelableExtra("otherNetwork");

                    Logger logger = AndroidRouter.log;
                    logger.info("Connectivity change detected...");

                    logger.info("EXTRA_NO_CONNECTIVITY: " + noConnectivity);
                    logger.info("EXTRA_REASON: " + reason);
                    logger.info("EXTRA_IS_FAILOVER: " + isFailover);
                    logger.info("EXTRA_NETWORK_INFO: " + (networkInfo == null ? "none" : networkInfo));
                    logger.info("EXTRA_OTHER_NETWORK_INFO: " + (otherNetwork == null ? "none" : otherNetwork));
                    logger.info("EXTRA_EXTRA_INFO: " + intent.getStringExtra("extraInfo"));

                    // Handle connectivity change
                    NetworkInfo newNetworkInfo = NetworkUtils.getConnectedNetworkInfo(context);

                    // Retry a few times when the network drops to none.
                    if (router.networkInfo != null && newNetworkInfo == null) {
                        // Up to three one-second polls, stopping at the first connected network,
                        // so a drop can hold the delivering thread for about three seconds; an
                        // interrupt ends onReceive without notifying the router.
                        for (int i = 1; i <= 3; i++) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ignored) {
                                return;
                            }

                            AndroidRouter.log.warning(String.format(
                                "%s => NONE network transition, waiting for new network... retry #%d",
                                router.networkInfo.getTypeName(),
                                Integer.valueOf(i)
                            ));

                            newNetworkInfo = NetworkUtils.getConnectedNetworkInfo(context);

                            if (newNetworkInfo != null)
                                break;
                        }
                    }

                    // Perform network change routing logic
                    NetworkInfo currentNetwork = router.networkInfo;
                    // A change is reported only when connectivity appears or disappears, or both
                    // networks exist with different getType values: wifi to wifi is ignored, while
                    // wifi to none after the three retries calls onNetworkTypeChange(wifi, null).
                    if (!((currentNetwork == null && newNetworkInfo == null) || (currentNetwork != null && newNetworkInfo != null && currentNetwork.getType() == newNetworkInfo.getType()))) {
                        try {
                            router.onNetworkTypeChange(router.networkInfo, newNetworkInfo);
                        } catch (RouterException e) {
                            Logger errorLogger = AndroidRouter.log;
                            // Unwraps the RouterException so an interrupted router is logged at
                            // INFO and any other cause at WARNING; neither is rethrown.
                            Throwable causeThrowable = Exceptions.unwrap(e);

                            if (causeThrowable instanceof InterruptedException) {
                                errorLogger.log(Level.INFO, "Router was interrupted: " + e, causeThrowable);
                            } else {
                                errorLogger.log(Level.WARNING, "Router error on network change: " + e, e);
                            }
                        }
                    } else {
                        AndroidRouter.log.info("No actual network change... ignoring event!");
                    }
                }
            }
        }
    }
}
