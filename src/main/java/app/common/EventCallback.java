package app.common;

import com.sytedor.tbg.wjapp.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Dart-to-native handler of MainActivity's two event channels: kind 4 serves "x0.u0" (one per
 * engine, kept in RequestCache.channels), and the activity constructor serves "x0.p0", on which
 * the activity sends memoryPressure, modeChanged and action to Dart. The app's code names no call
 * that Dart makes on either channel, so every call is answered notImplemented.
 */
public final class EventCallback implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public EventCallback(int kind) {
        this.kind = kind;
        this.activity = null;
    }

    public EventCallback(MainActivity activity) {
        this.kind = 0;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
