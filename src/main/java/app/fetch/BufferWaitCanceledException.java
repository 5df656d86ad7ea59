/*
 * Interrupted I/O wait, thrown when SegmentBufferMonitor's buffer wait is interrupted.
 */
package app.fetch;

import java.io.InterruptedIOException;

public final class BufferWaitCanceledException extends InterruptedIOException {
    public BufferWaitCanceledException(String message) {
        super(message);
    }
}
