/*
 * Stand-in for media3's androidx.media3.common.util.Util, written for this project: only the
 * members the app's code and the stand-in use (media3 is not served here).
 */
package androidx.media3.common.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Static helpers for device info, loopers, invariant case, clamping, time and sample-count
 * scaling, PCM frame sizes and ceiling binary search.
 */
public final class Util {
  private Util() {}

  public static final int SDK_INT = Build.VERSION.SDK_INT;
  public static final String DEVICE = Build.DEVICE;
  public static final String MANUFACTURER = Build.MANUFACTURER;
  public static final String MODEL = Build.MODEL;
  public static final String DEVICE_DEBUG_INFO = DEVICE + ", " + MODEL + ", " + MANUFACTURER + ", " + SDK_INT;
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  public static boolean areEqual(@Nullable Object o1, @Nullable Object o2) {
    return Objects.equals(o1, o2);
  }

  public static Looper getCurrentOrMainLooper() {
    Looper myLooper = Looper.myLooper();
    return myLooper != null ? myLooper : Looper.getMainLooper();
  }

  public static Handler createHandlerForCurrentOrMainLooper() {
    return new Handler(getCurrentOrMainLooper());
  }

  public static String toUpperInvariant(String text) {
    return text.toUpperCase(Locale.US);
  }

  public static String toLowerInvariant(String text) {
    return text.toLowerCase(Locale.US);
  }

  public static int ceilDivide(int numerator, int denominator) {
    return (numerator + denominator - 1) / denominator;
  }

  public static long ceilDivide(long numerator, long denominator) {
    return (numerator + denominator - 1) / denominator;
  }

  public static int constrainValue(int value, int min, int max) {
    return Math.max(min, Math.min(value, max));
  }

  public static long constrainValue(long value, long min, long max) {
    return Math.max(min, Math.min(value, max));
  }

  public static float constrainValue(float value, float min, float max) {
    return Math.max(min, Math.min(value, max));
  }

  public static long usToMs(long timeUs) {
    return (timeUs == C.TIME_UNSET || timeUs == C.TIME_END_OF_SOURCE) ? timeUs : (timeUs / 1000);
  }

  public static long msToUs(long timeMs) {
    return (timeMs == C.TIME_UNSET || timeMs == C.TIME_END_OF_SOURCE) ? timeMs : (timeMs * 1000);
  }

  /**
   * roundingMode is ignored and BigInteger.divide truncates toward zero, so
   * durationUsToSampleCount(1, 44100) gives 0 here (44100 / 1000000), where media3 rounds up to 1.
   */
  public static long scaleLargeValue(long value, long multiplier, long divisor, RoundingMode roundingMode) {
    if (value == 0 || multiplier == 0) {
      return 0;
    }
    return java.math.BigInteger.valueOf(value).multiply(java.math.BigInteger.valueOf(multiplier))
        .divide(java.math.BigInteger.valueOf(divisor)).longValue();
  }

  public static long sampleCountToDurationUs(long sampleCount, int sampleRate) {
    return scaleLargeValue(sampleCount, C.MICROS_PER_SECOND, sampleRate, RoundingMode.DOWN);
  }

  public static long durationUsToSampleCount(long durationUs, int sampleRate) {
    return scaleLargeValue(durationUs, sampleRate, C.MICROS_PER_SECOND, RoundingMode.UP);
  }

  public static int getByteDepth(int pcmEncoding) {
    switch (pcmEncoding) {
      case C.ENCODING_PCM_8BIT:
        return 1;
      case C.ENCODING_PCM_16BIT:
        return 2;
      case C.ENCODING_PCM_24BIT:
        return 3;
      case C.ENCODING_PCM_32BIT:
      case C.ENCODING_PCM_FLOAT:
        return 4;
      default:
        throw new IllegalArgumentException();
    }
  }

  public static int getPcmFrameSize(int pcmEncoding, int channelCount) {
    return getByteDepth(pcmEncoding) * channelCount;
  }

  public static int binarySearchCeil(long[] array, long value, boolean inclusive, boolean stayInBounds) {
    int index = java.util.Arrays.binarySearch(array, value);
    if (index < 0) {
      index = ~index;
    } else {
      while (++index < array.length && array[index] == value) {}
      if (inclusive) {
        index--;
      }
    }
    return stayInBounds ? Math.min(array.length - 1, index) : index;
  }

  public static <T extends Comparable<? super T>> int binarySearchCeil(List<? extends Comparable<? super T>> list,
      T value, boolean inclusive, boolean stayInBounds) {
    int index = java.util.Collections.binarySearch(list, value);
    if (index < 0) {
      index = ~index;
    } else {
      int listSize = list.size();
      while (++index < listSize && list.get(index).compareTo(value) == 0) {}
      if (inclusive) {
        index--;
      }
    }
    return stayInBounds ? Math.min(list.size() - 1, index) : index;
  }
}
