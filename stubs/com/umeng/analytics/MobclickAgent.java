/*
 * Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent, written for this project
 * with only the members the app's code calls (the Umeng SDK is not served here).
 */
package com.umeng.analytics;

public class MobclickAgent {
  public enum PageMode {
    AUTO,
    MANUAL
  }

  public static volatile PageMode pageMode = PageMode.AUTO;

  public static void setPageCollectionMode(PageMode mode) {
    pageMode = mode;
  }
}
