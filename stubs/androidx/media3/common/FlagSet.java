/*
 * Stand-in for media3's androidx.media3.common.FlagSet, written for this project: only the members
 * the app's code and the stand-in use (media3 is not served here).
 */
package androidx.media3.common;

import android.util.SparseBooleanArray;

public final class FlagSet {
  public final SparseBooleanArray flags;

  public FlagSet(SparseBooleanArray flags) {
    this.flags = flags;
  }

  public boolean contains(int flag) {
    return flags.get(flag);
  }

  public int size() {
    return flags.size();
  }

  public int get(int index) {
    return flags.keyAt(index);
  }

  public static final class Builder {
    private final SparseBooleanArray flags = new SparseBooleanArray();

    public Builder add(int flag) {
      flags.append(flag, true);
      return this;
    }

    public FlagSet build() {
      return new FlagSet(flags);
    }
  }
}
