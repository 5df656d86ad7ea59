/*
 * Wraps one of two deferred actions as a Kotlin Function0 so CastBridge.runOnMain can run it on
 * the main thread. The constructor used picks the kind and fills the five generic fields with
 * different meanings. A cast start updates CastBridge's shared token, callback and request sets
 * before launching the service, then arms a four-second acknowledgement timer.
 */
package app.foreground;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sytedor.tbg.wjapp.CastProxyForegroundService;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.AbstractCollection;
import java.util.Set;

/**
 * Kind 0 starts the cast proxy foreground service for a request token;
 * kind 1 forwards a method call over a channel.
 */
public final class CastStartAction implements Function0 {
    public final int kind;
    /**
     * For kind 0, key is the request token, payload the callback, subject the device name and
     * target the Context; for kind 1, subject is the channel, key the method, payload the
     * arguments and target the Result.
     */
    public final Object subject;
    public final String key;
    public final Object payload;
    public final Object target;

    public CastStartAction(String token, ResultCallback resultCallback, String deviceName, Context context) {
        this.kind = 0;
        this.key = token;
        this.payload = resultCallback;
        this.subject = deviceName;
        this.target = context;
    }

    public CastStartAction(MethodChannel channel, String method, Object arguments, MethodChannel.Result result) {
        this.kind = 1;
        this.subject = channel;
        this.key = method;
        this.payload = arguments;
        this.target = result;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object target = this.target;
        Object payload = this.payload;
        String key = this.key;
        Object subject = this.subject;
        switch (kind) {
            case 0:
                {
                    ResultCallback resultCallback = (ResultCallback) payload;
                    String deviceName = (String) subject;
                    Context context = (Context) target;
                    Set finishedRequests = CastBridge.finishedRequests;
                    AbstractCollection activeRequests = CastBridge.activeRequests;
                    // An empty token fails at once with false and leaves CastBridge untouched.
                    if (key.length() == 0) {
                        resultCallback.invoke(Boolean.FALSE);
                    } else {
                        CastBridge.activeDeviceName = key;
                        // Any earlier pending callback is answered false before the new one is
                        // installed; doing this after the assignment would fail the new request
                        // instead.
                        CastBridge.deliverResult(false);
                        CastBridge.activeRequestToken = key;
                        CastBridge.pendingCallback = resultCallback;
                        // The token joins the active set and leaves the finished set, so a token
                        // reused from an earlier request starts out unfinished.
                        activeRequests.add(key);
                        finishedRequests.remove(key);
                        try {
                            Intent intent = new Intent(context, CastProxyForegroundService.class);
                            intent.setAction("com.sytedor.tbg.wjapp.cast_proxy.START");
                            intent.putExtra("deviceName", deviceName);
                            intent.putExtra("requestToken", key);
                            // From API 26 a service started while the app may be in the background
                            // must be started with startForegroundService.
                            if (Build.VERSION.SDK_INT >= 26) {
                                context.startForegroundService(intent);
                            } else {
                                context.startService(intent);
                            }
                            // After 4000 ms an AckTimeoutTask of kind 0 fires for this token.
                            CastBridge.handler.postDelayed(new AckTimeoutTask(key, 0), 4000L);
                        } catch (RuntimeException e) {
                            // A failed start undoes both set changes and runs StateAction for the
                            // token with false; the pending callback stays installed.
                            activeRequests.remove(key);
                            finishedRequests.remove(key);
                            e.getMessage();
                            CastBridge.runOnMain(new StateAction(key, false));
                        }
                    }
                    return unit;
                }
            default:
                {
                    MethodChannel channel = (MethodChannel) subject;
                    MethodChannel.Result result = (MethodChannel.Result) target;
                    // The Result is wrapped in a ResultCallbackAdapter of kind 0 and passed as the
                    // invokeMethod callback.
                    channel.invokeMethod(key, payload, new ResultCallbackAdapter(0, result));
                    return unit;
                }
        }
    }
}
