/*
 * Orders SsdpCandidates by descending rank by comparing the second argument's rank with the
 * first's; both kinds behave the same.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class SsdpCandidateComparator implements Comparator {
  public final int kind;

  public SsdpCandidateComparator(int kind) {
    this.kind = kind;
  }

  @Override
  public final int compare(Object obj, Object obj2) {
    switch (this.kind) {
      case 0:
        // For ranks 1 and 3, compare(3, 1) is positive, so the rank-1 candidate sorts after the
        // rank-3 one.
        return Intrinsics.compare(
            ((SsdpCandidate) obj2).rank(),
            ((SsdpCandidate) obj).rank());
      default:
        return Intrinsics.compare(
            ((SsdpCandidate) obj2).rank(),
            ((SsdpCandidate) obj).rank());
    }
  }
}
