/*
 * Stand-in for the Umeng common SDK's com.umeng.commonsdk.UMConfigure, written for this project with
 * only the members the app's code calls (the Umeng SDK is not served here). It keeps what it is
 * given and sends nothing anywhere.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
  public static final int DEVICE_TYPE_PHONE = 1;

  public static volatile boolean logEnabled;
  public static volatile String appKey;
  public static volatile String channel;
  public static volatile boolean initialized;

  public static void setLogEnabled(boolean enabled) {
    logEnabled = enabled;
  }

  public static void enableInstallReferrerCollection(boolean enabled) {}

  public static void preInit(Context context, String appkey, String channel) {
    UMConfigure.appKey = appkey;
    UMConfigure.channel = channel;
  }

  public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    UMConfigure.appKey = appkey;
    UMConfigure.channel = channel;
    initialized = true;
  }
}
