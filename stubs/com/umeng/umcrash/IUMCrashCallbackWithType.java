/*
 * Stand-in for the Umeng crash SDK's com.umeng.umcrash.IUMCrashCallbackWithType, written for this
 * project (the Umeng SDK is not served here): the callback that adds text to a crash report.
 */
package com.umeng.umcrash;

public interface IUMCrashCallbackWithType {
  enum CrashType {
    CRASH_TYPE_NATIVE,
    CRASH_TYPE_JAVA,
    CRASH_TYPE_ANR,
    CRASH_TYPE_BLOCK,
    CRASH_TYPE_CUSTOM_LOG
  }

  String onCallback(CrashType type);
}
