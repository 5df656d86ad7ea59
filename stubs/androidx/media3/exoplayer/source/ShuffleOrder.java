/*
 * Stand-in for media3's androidx.media3.exoplayer.source.ShuffleOrder, written for this project:
 * only the members the app's code and the stand-in player use (media3 is not served here). The app's
 * code builds DefaultShuffleOrder from its two fields, so they and that constructor are public here.
 */
package androidx.media3.exoplayer.source;

import java.util.Arrays;
import java.util.Random;

public interface ShuffleOrder {

  class DefaultShuffleOrder implements ShuffleOrder {
    public final Random random;
    public final int[] shuffled;
    private final int[] indexInShuffled;

    public DefaultShuffleOrder(int length) {
      this(length, new Random());
    }

    private DefaultShuffleOrder(int length, Random random) {
      this(createShuffledList(length, random), random);
    }

    public DefaultShuffleOrder(int[] shuffled, Random random) {
      this.shuffled = shuffled;
      this.random = random;
      this.indexInShuffled = new int[shuffled.length];
      for (int i = 0; i < shuffled.length; i++) {
        indexInShuffled[shuffled[i]] = i;
      }
    }

    @Override
    public int getLength() {
      return shuffled.length;
    }

    @Override
    public int getFirstIndex() {
      return shuffled.length > 0 ? shuffled[0] : -1;
    }

    @Override
    public int getLastIndex() {
      return shuffled.length > 0 ? shuffled[shuffled.length - 1] : -1;
    }

    @Override
    public ShuffleOrder cloneAndClear() {
      return new DefaultShuffleOrder(0, new Random(random.nextLong()));
    }

    /**
     * In this stub the inserted indices go after all old ones, in order, while media3 puts them at
     * random points in the shuffled list; for example, [2, 0, 1] with two inserted at 1 gives [4,
     * 0, 3, 1, 2].
     */
    @Override
    public ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount) {
      int[] newShuffled = new int[shuffled.length + insertionCount];
      int j = 0;
      for (int index : shuffled) {
        newShuffled[j++] = index >= insertionIndex ? index + insertionCount : index;
      }
      for (int i = 0; i < insertionCount; i++) {
        newShuffled[j++] = insertionIndex + i;
      }
      return new DefaultShuffleOrder(newShuffled, new Random(random.nextLong()));
    }

    private static int[] createShuffledList(int length, Random random) {
      int[] shuffled = new int[length];
      for (int i = 0; i < length; i++) {
        int swapIndex = random.nextInt(i + 1);
        shuffled[i] = shuffled[swapIndex];
        shuffled[swapIndex] = i;
      }
      return shuffled;
    }

    @Override
    public String toString() {
      return Arrays.toString(shuffled);
    }
  }

  int getLength();

  int getFirstIndex();

  int getLastIndex();

  ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount);

  ShuffleOrder cloneAndClear();
}
