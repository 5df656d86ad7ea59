/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor, written for
 * this project with only the members the app's code calls. There is no Dart VM: running an
 * entrypoint records it (getDartEntrypoint) and marks the executor as executing Dart. Messages go
 * through the engine's in-process DartMessenger.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.FlutterInjector;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.List;

public class DartExecutor implements BinaryMessenger {
  private static final String TAG = "DartExecutor";

  private final DartMessenger dartMessenger = new DartMessenger();
  private boolean isApplicationRunning = false;
  private DartEntrypoint dartEntrypoint;
  private List<String> dartEntrypointArgs;

  public DartExecutor() {}

  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    executeDartEntrypoint(dartEntrypoint, null);
  }

  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
    if (isApplicationRunning) {
      Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
      return;
    }
    this.dartEntrypoint = dartEntrypoint;
    this.dartEntrypointArgs = dartEntrypointArgs;
    isApplicationRunning = true;
  }

  public boolean isExecutingDart() {
    return isApplicationRunning;
  }

  /** The entrypoint this executor runs, or null before it runs one (for the harness). */
  public DartEntrypoint getDartEntrypoint() {
    return dartEntrypoint;
  }

  public BinaryMessenger getBinaryMessenger() {
    return dartMessenger;
  }

  @Override
  public void send(String channel, Object message) {
    dartMessenger.send(channel, message);
  }

  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    dartMessenger.send(channel, message, callback);
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    dartMessenger.setMessageHandler(channel, handler);
  }

  /** The engine was destroyed. */
  public void onDetachedFromJNI() {
    dartMessenger.onDetachedFromJNI();
  }

  public static class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointLibrary;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointLibrary = null;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }

    public static DartEntrypoint createDefault() {
      return new DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main");
    }

    @Override
    public String toString() {
      return "DartEntrypoint( bundle path: " + pathToBundle + ", function: " + dartEntrypointFunctionName + " )";
    }
  }
}
