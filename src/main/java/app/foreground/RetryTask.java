/*
 * Calls EngineManager.invokeOnEngine again with the same engine, tag, extras and callbacks and the
 * attempt count raised by one; a task built with attempt 2 calls it with 3. Any limit on attempts
 * lies in invokeOnEngine.
 */
package app.foreground;

import android.os.Handler;

import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import kotlin.jvm.functions.Function1;

public final class RetryTask implements Runnable {
    public final FlutterEngine target;
    public final String tag;
    public final Map extras;
    public final int attempt;
    public final Function1 onSuccess;
    public final Function1 onFailure;

    public RetryTask(int attempt, FlutterEngine playerEngine, String tag, Map extras, Function1 onSuccess, Function1 onFailure) {
        this.target = playerEngine;
        this.tag = tag;
        this.extras = extras;
        this.attempt = attempt;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Handler handler = EngineManager.mainHandler;
        EngineManager.invokeOnEngine(this.attempt + 1, this.target, this.tag, this.extras, this.onSuccess, this.onFailure);
    }
}
