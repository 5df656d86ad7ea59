/*
 * Stand-in for media3's androidx.media3.exoplayer.upstream.SlidingPercentile, written for this
 * project: the weighted sliding percentile DefaultBandwidthMeter estimates with; its fields are
 * public because the app's code resets them directly (media3 is not served here).
 */
package androidx.media3.exoplayer.upstream;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Unlike media3, removed samples are not pooled for reuse, so each addSample allocates a new
 * Sample; the ordering, trimming and lookup match.
 */
public class SlidingPercentile {
  private static final int SORT_ORDER_NONE = -1;
  private static final int SORT_ORDER_BY_VALUE = 0;
  private static final int SORT_ORDER_BY_INDEX = 1;

  private static final class Sample {
    int index;
    int weight;
    float value;
  }

  private final int maxWeight;
  public final ArrayList<Sample> samples;
  public int currentSortOrder;
  public int nextSampleIndex;
  public int totalWeight;

  public SlidingPercentile(int maxWeight) {
    this.maxWeight = maxWeight;
    samples = new ArrayList<>();
    currentSortOrder = SORT_ORDER_NONE;
  }

  public void reset() {
    samples.clear();
    currentSortOrder = SORT_ORDER_NONE;
    nextSampleIndex = 0;
    totalWeight = 0;
  }

  public void addSample(int weight, float value) {
    if (currentSortOrder != SORT_ORDER_BY_INDEX) {
      Collections.sort(samples, (a, b) -> a.index - b.index);
      currentSortOrder = SORT_ORDER_BY_INDEX;
    }
    Sample newSample = new Sample();
    newSample.index = nextSampleIndex++;
    newSample.weight = weight;
    newSample.value = value;
    samples.add(newSample);
    totalWeight += weight;
    while (totalWeight > maxWeight) {
      int excessWeight = totalWeight - maxWeight;
      Sample oldestSample = samples.get(0);
      if (oldestSample.weight <= excessWeight) {
        totalWeight -= oldestSample.weight;
        samples.remove(0);
      } else {
        oldestSample.weight -= excessWeight;
        totalWeight -= excessWeight;
      }
    }
  }

  public float getPercentile(float percentile) {
    if (currentSortOrder != SORT_ORDER_BY_VALUE) {
      Collections.sort(samples, (a, b) -> Float.compare(a.value, b.value));
      currentSortOrder = SORT_ORDER_BY_VALUE;
    }
    float desiredWeight = percentile * totalWeight;
    int accumulatedWeight = 0;
    for (int i = 0; i < samples.size(); i++) {
      Sample currentSample = samples.get(i);
      accumulatedWeight += currentSample.weight;
      if (accumulatedWeight >= desiredWeight) {
        return currentSample.value;
      }
    }
    return samples.isEmpty() ? Float.NaN : samples.get(samples.size() - 1).value;
  }
}
