/*
 * Immutable record of one attempt to park a player core: whether it parked, whether release was
 * deferred, the core and state snapshot involved, why it was skipped if it was, and the core and
 * player-instance ids that were expected. Every reference field may be null, and equals and
 * hashCode both handle that.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

public final class NativePlayerParkOutcome {
  public final boolean parked;
  public final boolean deferredRelease;
  public final PlayerCore core;
  public final NativePlayerState snapshot;
  public final String skippedReason;
  public final Long expectedCoreId;
  public final Long expectedPlayerInstanceId;

  public NativePlayerParkOutcome(boolean parked, boolean deferredRelease, PlayerCore core, NativePlayerState snapshot, String skippedReason, Long expectedCoreId, Long expectedPlayerInstanceId) {
    this.parked = parked;
    this.deferredRelease = deferredRelease;
    this.core = core;
    this.snapshot = snapshot;
    this.skippedReason = skippedReason;
    this.expectedCoreId = expectedCoreId;
    this.expectedPlayerInstanceId = expectedPlayerInstanceId;
  }

  @Override
  public final int hashCode() {
    // Folds the two flags first, then each nullable field in declaration order with 31 as
    // multiplier and 0 for null.
    int iD = (Boolean.hashCode(this.parked) * 31 + Boolean.hashCode(this.deferredRelease)) * 31;
    PlayerCore core = this.core;
    int iHashCode = (iD + (core == null ? 0 : core.hashCode())) * 31;
    NativePlayerState nativePlayerState = this.snapshot;
    int iHashCode2 = (iHashCode + (nativePlayerState == null ? 0 : nativePlayerState.hashCode())) * 31;
    String str = this.skippedReason;
    int iHashCode3 = (iHashCode2 + (str == null ? 0 : str.hashCode())) * 31;
    Long l = this.expectedCoreId;
    int iHashCode4 = (iHashCode3 + (l == null ? 0 : l.hashCode())) * 31;
    Long l2 = this.expectedPlayerInstanceId;
    return iHashCode4 + (l2 != null ? l2.hashCode() : 0);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof NativePlayerParkOutcome)) {
      return false;
    }
    NativePlayerParkOutcome nativePlayerParkOutcome = (NativePlayerParkOutcome) obj;
    // The id fields are boxed Longs compared through areEqual, so two outcomes holding equal ids
    // in different Long objects still match, where == would compare references.
    return this.parked == nativePlayerParkOutcome.parked && this.deferredRelease == nativePlayerParkOutcome.deferredRelease && Intrinsics.areEqual(this.core, nativePlayerParkOutcome.core) && Intrinsics.areEqual(this.snapshot, nativePlayerParkOutcome.snapshot) && Intrinsics.areEqual(this.skippedReason, nativePlayerParkOutcome.skippedReason) && Intrinsics.areEqual(this.expectedCoreId, nativePlayerParkOutcome.expectedCoreId) && Intrinsics.areEqual(this.expectedPlayerInstanceId, nativePlayerParkOutcome.expectedPlayerInstanceId);
  }

  @Override
  public final String toString() {
    return "NativePlayerParkOutcome(parked=" + this.parked + ", deferredRelease=" + this.deferredRelease + ", core=" + this.core + ", snapshot=" + this.snapshot + ", skippedReason=" + this.skippedReason + ", expectedCoreId=" + this.expectedCoreId + ", expectedPlayerInstanceId=" + this.expectedPlayerInstanceId + ")";
  }
}
