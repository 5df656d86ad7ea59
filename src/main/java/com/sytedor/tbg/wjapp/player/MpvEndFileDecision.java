package com.sytedor.tbg.wjapp.player;

import androidx.annotation.Nullable;
import kotlin.jvm.internal.Intrinsics;

/**
 * Value pair of an eofReached flag and an optional playback error message, compared and hashed by
 * both.
 */
public final class MpvEndFileDecision {
  public final boolean eofReached;
  @Nullable
  public final String playbackErrorMessage;

  public MpvEndFileDecision(boolean eofReached, @Nullable String playbackErrorMessage) {
    this.eofReached = eofReached;
    this.playbackErrorMessage = playbackErrorMessage;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MpvEndFileDecision)) {
      return false;
    }
    MpvEndFileDecision that = (MpvEndFileDecision) other;
    if (eofReached != that.eofReached) {
      return false;
    }

    // areEqual treats two null messages as equal.
    return Intrinsics.areEqual(playbackErrorMessage, that.playbackErrorMessage);
  }

  @Override
  public int hashCode() {
    int result = Boolean.hashCode(eofReached);
    result = 31 * result;

    String message = playbackErrorMessage;
    if (message != null) {
      // A null message adds nothing to the hash. For example, eofReached true with a null message
      // hashes to 1231 * 31 = 38161.
      return result + message.hashCode();
    }
    return result;
  }

  @Override
  public String toString() {
    return "MpvEndFileDecision(eofReached=" + eofReached + ", playbackErrorMessage=" + playbackErrorMessage + ")";
  }
}
