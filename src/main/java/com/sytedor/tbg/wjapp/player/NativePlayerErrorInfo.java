/*
 * Immutable description of a native player error: its kind, whether falling back to mpv is
 * allowed, and three optional reason strings, with value-based equals and hashCode.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

public final class NativePlayerErrorInfo {
  public final NativePlayerErrorKind kind;
  public final boolean mpvFallbackEligible;
  public final String fallbackReason;
  public final String fallbackRejectedReason;
  public final String fallbackAutoSwitchBlockedReason;

  /**
   * The mask selects defaults: bit 2 clear makes mpvFallbackEligible true, bits 4 and 8 null the
   * reason and rejected-reason arguments, and bit 16 clear fills the auto-switch blocked reason
   * with a fixed text while bit 16 set leaves it null. Example: i = 0 keeps both strings, marks
   * eligible and sets the fixed text; i = 30 gives not eligible and all three reasons null.
   */
  public NativePlayerErrorInfo(NativePlayerErrorKind nativePlayerErrorKind, String str, String str2, int i) {
    boolean z2 = (i & 2) == 0;
    String str4 = (i & 4) != 0 ? null : str;
    String str5 = (i & 8) != 0 ? null : str2;
    String str6 = (i & 16) == 0 ? "native_mpv_fallback_requires_xht_proxy_url_from_dart" : null;
    this.kind = nativePlayerErrorKind;
    this.mpvFallbackEligible = z2;
    this.fallbackReason = str4;
    this.fallbackRejectedReason = str5;
    this.fallbackAutoSwitchBlockedReason = str6;
  }

  @Override
  public final int hashCode() {
    // kind is dereferenced without a null check, so hashing assumes a non-null kind; the three
    // strings may be null.
    int iD = (this.kind.hashCode() * 31 + Boolean.hashCode(this.mpvFallbackEligible)) * 31;
    String str = this.fallbackReason;
    int iHashCode = (iD + (str == null ? 0 : str.hashCode())) * 31;
    String str2 = this.fallbackRejectedReason;
    int iHashCode2 = (iHashCode + (str2 == null ? 0 : str2.hashCode())) * 31;
    String str3 = this.fallbackAutoSwitchBlockedReason;
    return iHashCode2 + (str3 != null ? str3.hashCode() : 0);
  }

  @Override
  public final String toString() {
    return new StringBuilder("NativePlayerErrorInfo(kind=").append(this.kind).append(", mpvFallbackEligible=").append(this.mpvFallbackEligible).append(", fallbackReason=").append(this.fallbackReason).append(", fallbackRejectedReason=").append(this.fallbackRejectedReason).append(", fallbackAutoSwitchBlockedReason=").append(this.fallbackAutoSwitchBlockedReason).append(")").toString();
  }

  @Override
  public final boolean equals(Object obj) {
    if (this != obj) {
      return (obj instanceof NativePlayerErrorInfo) && this.kind == ((NativePlayerErrorInfo) obj).kind && this.mpvFallbackEligible == ((NativePlayerErrorInfo) obj).mpvFallbackEligible && Intrinsics.areEqual(this.fallbackReason, ((NativePlayerErrorInfo) obj).fallbackReason) && Intrinsics.areEqual(this.fallbackRejectedReason, ((NativePlayerErrorInfo) obj).fallbackRejectedReason) && Intrinsics.areEqual(this.fallbackAutoSwitchBlockedReason, ((NativePlayerErrorInfo) obj).fallbackAutoSwitchBlockedReason);
    }
    return true;
  }
}
