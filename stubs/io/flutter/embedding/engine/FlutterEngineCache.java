/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngineCache, written for
 * this project with only the members the app's code and the stand-in call.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
  private static volatile FlutterEngineCache instance;

  public static FlutterEngineCache getInstance() {
    if (instance == null) {
      synchronized (FlutterEngineCache.class) {
        if (instance == null) {
          instance = new FlutterEngineCache();
        }
      }
    }
    return instance;
  }

  private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

  public boolean contains(String engineId) {
    return cachedEngines.containsKey(engineId);
  }

  public FlutterEngine get(String engineId) {
    return cachedEngines.get(engineId);
  }

  /** A null engine removes the entry. */
  public void put(String engineId, FlutterEngine engine) {
    if (engine != null) {
      cachedEngines.put(engineId, engine);
    } else {
      cachedEngines.remove(engineId);
    }
  }

  public void remove(String engineId) {
    put(engineId, null);
  }
}
