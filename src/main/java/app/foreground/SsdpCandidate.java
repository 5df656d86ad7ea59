package app.foreground;

import checks.Checks;
import hashing.HashUtils;
import text.Texts;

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
   * Ranks by the most specific term in searchTarget and uniqueServiceName: avtransport 3,
   * mediarenderer 2, upnp:rootdevice 1, else 0. The first match wins.
   */
  public final int rank() {
    String combined = androidx.datastore.preferences.protobuf.g_2.k(this.searchTarget, " ", this.uniqueServiceName);
    Locale locale = Locale.US;
    Checks.checkNotNullExpressionValue(locale, "US");
    // Locale.US keeps lower-casing independent of the device locale, so terms such as
    // "mediarenderer" still match.
    String lower = combined.toLowerCase(locale);
    Checks.checkNotNullExpressionValue(lower, "toLowerCase(...)");
    if (Texts.containsText(lower, "avtransport", false)) {
      return 3;
    }
    if (Texts.containsText(lower, "mediarenderer", false)) {
      return 2;
    }
    return Texts.containsText(lower, "upnp:rootdevice", false) ? 1 : 0;
  }

  @Override
  public final int hashCode() {
    // location and uniqueServiceName must be non-null here, though equals tolerates nulls.
    return this.uniqueServiceName.hashCode() + HashUtils.mixString(HashUtils.mixString(this.location.hashCode() * 31, this.fallbackId, 31), this.searchTarget, 31);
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
    return Checks.areEqual(this.location, ssdpCandidate.location) && Checks.areEqual(this.fallbackId, ssdpCandidate.fallbackId) && Checks.areEqual(this.searchTarget, ssdpCandidate.searchTarget) && Checks.areEqual(this.uniqueServiceName, ssdpCandidate.uniqueServiceName);
  }
}
