/*
 * Stand-in for media3's androidx.media3.common.DataReader, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

import java.io.IOException;

public interface DataReader {
  int read(byte[] buffer, int offset, int length) throws IOException;
}
