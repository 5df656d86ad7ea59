/*
 * Reads an int field chosen by kind: 0 gives FetchConfig.maxConcurrency, 1 gives ownerId, and any
 * other value reads segmentIndex from a CachedSegment.
 */
package app.fetch;

import java.util.function.ToIntFunction;

public final class IntFieldExtractor implements ToIntFunction {
  public final int kind;

  public IntFieldExtractor(int kind) {
    this.kind = kind;
  }

  public final int applyAsInt(Object arg0) {
    switch (kind) {
      case 0:
        return ((FetchConfig) arg0).maxConcurrency;
      case 1:
        return ((FetchConfig) arg0).ownerId;
      default:
        return ((CachedSegment) arg0).segmentIndex;
    }
  }
}
