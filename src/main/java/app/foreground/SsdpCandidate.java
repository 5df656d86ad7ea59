/*
 * Holds the fields of one SSDP discovery response and scores it by how specific a device type its
 * search target and unique service name advertise. ReduceOperation kind 0 and
 * SsdpCandidateComparator both use that score to choose or order candidates.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;

public final class SsdpCandidate {
  public final String location;
  public final String fallbackId;
  public final String searchTarget;
  public final String uniqueServiceName;

  public SsdpCandidate(String location, String fallbackId, String searchTarget, String uniqueServiceName) {
    this.location = location;
    this.fallbackId = fallbackId;
    this.searchTarget = searchTarget;
    this.uniqueServiceName = uniqueServiceName;
  }

  /**
   * Lowercases the search target and unique service name with Locale.US, so matching ignores case
   * whatever the device locale is. Scores are checked in order: "avtransport" 3, "mediarenderer"
   * 2, "upnp:rootdevice" 1, otherwise 0. For example, a search target of
   * urn:schemas-upnp-org:device:MediaRenderer:1 scores 2.
   */
  public final int rank() {
    String combined = this.searchTarget + " " + this.uniqueServiceName;
    Locale locale = Locale.US;
    Intrinsics.checkNotNullExpressionValue(locale, "US");
    String lower = combined.toLowerCase(locale);
    Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
    if (StringsKt.contains(lower, "avtransport", false)) {
      return 3;
    }
    if (StringsKt.contains(lower, "mediarenderer", false)) {
      return 2;
    }
    return StringsKt.contains(lower, "upnp:rootdevice", false) ? 1 : 0;
  }

  @Override
  public final int hashCode() {
    // Combines location, fallbackId, searchTarget and uniqueServiceName in that order with a
    // factor of 31 at each step, and calls hashCode on each field directly.
    return this.uniqueServiceName.hashCode() + ((this.location.hashCode() * 31 + this.fallbackId.hashCode()) * 31 + this.searchTarget.hashCode()) * 31;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SsdpCandidate(location=");
    sb.append(this.location);
    sb.append(", fallbackId=");
    sb.append(this.fallbackId);
    sb.append(", searchTarget=");
    sb.append(this.searchTarget);
    sb.append(", uniqueServiceName=");
    sb.append(this.uniqueServiceName);
    sb.append(")");
    return sb.toString();
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SsdpCandidate)) {
      return false;
    }
    SsdpCandidate ssdpCandidate = (SsdpCandidate) obj;
    // Compares all four fields with Intrinsics.areEqual, which treats two nulls as equal.
    return Intrinsics.areEqual(this.location, ssdpCandidate.location) && Intrinsics.areEqual(this.fallbackId, ssdpCandidate.fallbackId) && Intrinsics.areEqual(this.searchTarget, ssdpCandidate.searchTarget) && Intrinsics.areEqual(this.uniqueServiceName, ssdpCandidate.uniqueServiceName);
  }
}
