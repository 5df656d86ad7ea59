/*
 * Stand-in for media3's androidx.media3.extractor.TrackOutput, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.extractor;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;

public interface TrackOutput {

  /** Encryption data of a sample. */
  final class CryptoData {}

  void format(Format format);

  void sampleData(ParsableByteArray data, int length);

  void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData);
}
