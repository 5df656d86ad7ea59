/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity, written for
 * this project with only the members the app's code overrides or calls. onCreate takes the engine
 * from provideFlutterEngine, else from FlutterEngineCache by getCachedEngineId, else makes one, and
 * calls configureFlutterEngine; onStart runs the default Dart entrypoint on an engine that runs
 * none yet; onDestroy calls cleanUpFlutterEngine and destroys the engine when
 * shouldDestroyEngineWithHost says so. Every other lifecycle call passes through to Activity.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
  static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";
  static final String EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity";
  static final String EXTRA_ENABLE_STATE_RESTORATION = "enable_state_restoration";

  private FlutterEngine flutterEngine;
  private boolean isFlutterEngineFromHost;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUpFlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  private void setUpFlutterEngine() {
    String cachedEngineId = getCachedEngineId();
    if (cachedEngineId != null) {
      flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
      isFlutterEngineFromHost = true;
      if (flutterEngine == null) {
        throw new IllegalStateException(
            "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '"
                + cachedEngineId
                + "'");
      }
      return;
    }
    flutterEngine = provideFlutterEngine(this);
    if (flutterEngine != null) {
      isFlutterEngineFromHost = true;
      return;
    }
    isFlutterEngineFromHost = false;
    flutterEngine = new FlutterEngine(this, null, false, shouldRestoreAndSaveState());
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (flutterEngine != null && !flutterEngine.getDartExecutor().isExecutingDart()) {
      flutterEngine
          .getDartExecutor()
          .executeDartEntrypoint(
              new DartExecutor.DartEntrypoint(
                  FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (flutterEngine != null) {
      cleanUpFlutterEngine(flutterEngine);
      if (shouldDestroyEngineWithHost()) {
        flutterEngine.destroy();
      }
      flutterEngine = null;
    }
  }

  /** The engine this activity shows, or null before onCreate and after onDestroy. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public FlutterEngine provideFlutterEngine(Context context) {
    return null;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

  public String getCachedEngineId() {
    return getIntent() == null ? null : getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
  }

  public boolean shouldDestroyEngineWithHost() {
    boolean explicitDestructionRequested =
        getIntent() != null
            && getIntent().getBooleanExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false);
    if (getCachedEngineId() != null || isFlutterEngineFromHost) {
      return explicitDestructionRequested;
    }
    return getIntent() == null
        || getIntent().getBooleanExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, true);
  }

  public boolean shouldRestoreAndSaveState() {
    if (getIntent() != null && getIntent().hasExtra(EXTRA_ENABLE_STATE_RESTORATION)) {
      return getIntent().getBooleanExtra(EXTRA_ENABLE_STATE_RESTORATION, false);
    }
    return getCachedEngineId() == null;
  }
}
