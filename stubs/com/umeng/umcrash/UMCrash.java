/*
 * Stand-in for the Umeng crash SDK's com.umeng.umcrash.UMCrash, written for this project with only
 * the members the app's code calls (the Umeng SDK is not served here). It keeps what it is given,
 * catches no crash and sends nothing anywhere.
 */
package com.umeng.umcrash;

import android.os.Bundle;
import java.util.LinkedHashMap;
import java.util.Map;

public class UMCrash {
  public static volatile IUMCrashCallbackWithType callback;
  public static volatile Bundle config;
  public static final Map<String, String> customInfo = new LinkedHashMap<>();

  public static void setDebug(boolean debug) {}

  public static void enableMemoryMonitor(boolean enabled) {}

  public static void setAppVersion(String version, String subVersion, String buildId) {}

  public static void initConfig(Bundle bundle) {
    config = bundle;
  }

  public static void registerUMCrashCallback(IUMCrashCallbackWithType crashCallback) {
    callback = crashCallback;
  }

  public static void addCustomInfo(String key, String value) {
    synchronized (customInfo) {
      customInfo.put(key, value);
    }
  }
}
