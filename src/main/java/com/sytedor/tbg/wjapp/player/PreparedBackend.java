package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a backend kind with its backend object, which may be null. Two instances are equal only
 * with the same kind and equal backends.
 */
public final class PreparedBackend {
  public final PlayerBackendType kind;
  public final Object backend;

  public PreparedBackend(PlayerBackendType kind, Object backend) {
    this.kind = kind;
    this.backend = backend;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PreparedBackend)) {
      return false;
    }
    PreparedBackend that = (PreparedBackend) o;
    if (kind != that.kind) {
      return false;
    }
    if (!Intrinsics.areEqual(backend, that.backend)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = kind.hashCode();
    result = 31 * result;
    Object obj = backend;
    if (obj != null) {
      // A null backend adds nothing, so the hash is then 31 times the kind's hash.
      return result + obj.hashCode();
    }
    return result;
  }

  @Override
  public String toString() {
    return "PreparedNativePlayerBackend(kind=" + kind + ", backend=" + backend + ")";
  }
}
