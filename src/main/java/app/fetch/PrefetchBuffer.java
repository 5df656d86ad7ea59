package app.fetch;

import android.net.Uri;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;

/**
 * The bytes one prefetch task (DispatchRunnable kind 1) has downloaded and nobody has read yet.
 * The worker reserves space in the shared BufferBudget, writes and finishes; a promoted
 * PrefetchedDataSource reads them out, which gives the space back. Every field is guarded by the
 * budget's lock.
 */
public final class PrefetchBuffer {
    public final BufferBudget budget;
    public final int taskId;
    public final Uri uri;
    public final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    public int chunkOffset;
    public boolean responded;
    public long length = -1;
    public Uri responseUri;
    public Map<String, java.util.List<String>> responseHeaders = Collections.emptyMap();
    public long bytesReceived;
    public long unreadBytes;
    public boolean ended;
    public IOException error;
    public boolean promoted;
    public boolean readPending;
    public boolean cancelled;
    public boolean done;

    public PrefetchBuffer(BufferBudget budget, int taskId, Uri uri) {
        this.budget = budget;
        this.taskId = taskId;
        this.uri = uri;
    }

    public void onResponse(long length, Uri responseUri, Map<String, java.util.List<String>> headers) {
        synchronized (budget) {
            this.length = length;
            this.responseUri = responseUri;
            this.responseHeaders = headers;
            responded = true;
            budget.notifyAll();
        }
    }

    /**
     * Waits until there is room, then returns how many bytes may be written; 0 once the buffer was
     * cancelled. Before promotion the shared budget limits the write; after it the reader drains
     * this buffer, so only this buffer's own unread bytes count (other tasks' prefetched bytes must
     * not stall the segment being played).
     */
    public int reserveSpace() throws InterruptedIOException {
        synchronized (budget) {
            while (!cancelled && (promoted ? unreadBytes >= budget.maxBytes : budget.allocatedBytes >= budget.maxBytes)) {
                try {
                    budget.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("prefetch space wait interrupted");
                }
            }
            if (cancelled) {
                return 0;
            }
            return promoted ? 16384 : Math.min(16384, budget.maxBytes - budget.allocatedBytes);
        }
    }

    public void write(byte[] data, int count) {
        synchronized (budget) {
            if (cancelled || count <= 0) {
                return;
            }
            byte[] chunk = new byte[count];
            System.arraycopy(data, 0, chunk, 0, count);
            chunks.addLast(chunk);
            bytesReceived += count;
            unreadBytes += count;
            budget.allocatedBytes += count;
            budget.notifyAll();
        }
    }

    /** The download ended: at its end (error null) or with error. */
    public void finish(IOException error) {
        synchronized (budget) {
            if (!ended) {
                ended = true;
                this.error = error;
            }
            budget.notifyAll();
        }
    }

    /** The worker is gone; wakes everyone waiting on the budget. */
    public void signalDone() {
        synchronized (budget) {
            done = true;
            budget.notifyAll();
        }
    }

    /** Drops what is buffered and gives its space back; the writer stops at its next reserve. */
    public void cancel() {
        synchronized (budget) {
            cancelled = true;
            for (byte[] chunk : chunks) {
                budget.allocatedBytes -= chunk.length;
            }
            chunks.clear();
            chunkOffset = 0;
            unreadBytes = 0;
            budget.notifyAll();
        }
    }

    /** Reads buffered bytes, waiting for them; -1 at the end, the download's error if it failed. */
    public int read(byte[] target, int offset, int length) throws IOException {
        synchronized (budget) {
            while (chunks.isEmpty() && !ended && !cancelled) {
                try {
                    budget.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("prefetch read interrupted");
                }
            }
            if (cancelled) {
                throw new InterruptedIOException("prefetch canceled");
            }
            byte[] chunk = chunks.peekFirst();
            if (chunk == null) {
                if (error != null) {
                    throw error;
                }
                return -1;
            }
            int count = Math.min(length, chunk.length - chunkOffset);
            System.arraycopy(chunk, chunkOffset, target, offset, count);
            chunkOffset += count;
            unreadBytes -= count;
            if (chunkOffset == chunk.length) {
                chunks.removeFirst();
                chunkOffset = 0;
                budget.allocatedBytes -= chunk.length;
                budget.notifyAll();
            }
            return count;
        }
    }
}
