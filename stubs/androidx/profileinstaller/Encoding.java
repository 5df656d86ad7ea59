/*
 * Stand-in for androidx.profileinstaller.Encoding (an AAR-only AndroidX library), written for this
 * project with only the member the app's code calls: reading a fixed number of bytes.
 */
package androidx.profileinstaller;

import java.io.IOException;
import java.io.InputStream;

public final class Encoding {
    private Encoding() {}

    public static byte[] read(InputStream is, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            int count = is.read(buffer, offset, length - offset);
            if (count < 0) {
                throw new IllegalStateException("Not enough bytes to read: " + length);
            }
            offset += count;
        }
        return buffer;
    }
}
