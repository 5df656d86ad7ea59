/*
 * Value object pairing a task id with a reason, compared field by field so equal requests match in
 * sets and maps.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

/** Request to bring the native PiP host task back to the foreground. */
public final class NativePipHostForegroundRestoreRequest {
  public final int taskId;
  public final String reason;

  public NativePipHostForegroundRestoreRequest(int taskId, String reason) {
    this.taskId = taskId;
    this.reason = reason;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof NativePipHostForegroundRestoreRequest)) {
      return false;
    }
    NativePipHostForegroundRestoreRequest that = (NativePipHostForegroundRestoreRequest) other;
    if (this.taskId != that.taskId) {
      return false;
    }
    // Intrinsics.areEqual treats two null reasons as equal.
    return Intrinsics.areEqual(this.reason, that.reason);
  }

  @Override
  public int hashCode() {
    int result = Integer.hashCode(taskId) * 31;
    // Taking taskId 5 as an example, the hash is 155 plus the reason's hash.
    return reason.hashCode() + result;
  }

  @Override
  public String toString() {
    return "NativePipHostForegroundRestoreRequest(taskId=" + taskId + ", reason=" + reason + ")";
  }
}
