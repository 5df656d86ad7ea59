/*
 * Receives the reply to one invokeOnEngine method call and keeps everything needed to resend it. A
 * success hands the result to the optional success callback. An error or a missing Dart handler
 * goes back to EngineManager.scheduleRetry with the same attempt count and a reason such as
 * error:busy or notImplemented.
 */
package app.foreground;

import android.os.Handler;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Objects;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EngineResultCallback implements MethodChannel.Result {
	public final String methodName;
	public final Function1 successCallback;
	public final FlutterEngine engine;
	public final Map arguments;
	public final int attempt;
	public final Function1 errorCallback;

	public EngineResultCallback(int attempt, FlutterEngine engine, String methodName, Map arguments, Function1 successCallback, Function1 errorCallback) {
		this.methodName = methodName;
		this.successCallback = successCallback;
		this.engine = engine;
		this.arguments = arguments;
		this.attempt = attempt;
		this.errorCallback = errorCallback;
	}

	@Override
	public final void error(String errorCode, String errorMessage, Object errorDetails) {
		Intrinsics.checkNotNullParameter(errorCode, "errorCode");
		Handler handler = EngineManager.mainHandler;
		EngineManager.scheduleRetry(this.engine, this.methodName, this.arguments, this.attempt, "error:".concat(errorCode), this.successCallback, this.errorCallback);
	}

	@Override
	public final void notImplemented() {
		Handler handler = EngineManager.mainHandler;
		// A missing handler is retried like an error, so a Dart handler that registers late still
		// receives the call.
		EngineManager.scheduleRetry(this.engine, this.methodName, this.arguments, this.attempt, "notImplemented", this.successCallback, this.errorCallback);
	}

	@Override
	public final void success(Object result) {
		Objects.toString(result);
		Function1 consumer = this.successCallback;
		// Without a success callback the result is dropped.
		if (consumer != null) {
			consumer.invoke(result);
		}
	}
}
