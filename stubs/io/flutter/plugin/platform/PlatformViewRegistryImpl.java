/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewRegistryImpl, written
 * for this project: it keeps the factories by view type, so a harness can create a view
 * (((PlatformViewRegistryImpl) controller.getRegistry()).getFactory(type).create(...)).
 */
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistryImpl implements PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();

  @Override
  public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    if (viewFactories.containsKey(viewTypeId)) {
      return false;
    }
    viewFactories.put(viewTypeId, factory);
    return true;
  }

  public synchronized PlatformViewFactory getFactory(String viewTypeId) {
    return viewFactories.get(viewTypeId);
  }
}
