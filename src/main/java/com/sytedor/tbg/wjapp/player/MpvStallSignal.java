package com.sytedor.tbg.wjapp.player;

import androidx.annotation.NonNull;
import kotlin.jvm.internal.Intrinsics;

/**
 * Value pair of a sequence number and a non-null reason, compared and hashed by both.
 */
public final class MpvStallSignal {
  public final long sequence;
  @NonNull
  public final String reason;

  public MpvStallSignal(long sequence, @NonNull String reason) {
    // A null reason throws NullPointerException here, so reason.hashCode() below never runs on
    // null.
    Intrinsics.checkNotNullParameter(reason, "reason");
    this.sequence = sequence;
    this.reason = reason;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MpvStallSignal)) {
      return false;
    }
    MpvStallSignal that = (MpvStallSignal) other;
    if (sequence != that.sequence) {
      return false;
    }

    return Intrinsics.areEqual(reason, that.reason);
  }

  @Override
  public int hashCode() {
    // Long.hashCode folds the high and low 32 bits together with XOR.
    int result = Long.hashCode(sequence);
    result = 31 * result;

    return result + reason.hashCode();
  }

  @Override
  public String toString() {
    return "MpvStallSignal(sequence=" + sequence + ", reason=" + reason + ")";
  }
}
