package app.fetch;

import android.net.Uri;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

/**
 * Serves a promoted prefetch (HlsRefreshingDataSource): the bytes its worker has buffered and goes
 * on receiving, from the start of the segment. Closing it releases the prefetch task through the
 * callback.
 */
public final class PrefetchedDataSource implements DataSource {
    public final PrefetchBuffer buffer;
    public final Runnable onClose;
    public boolean opened;

    public PrefetchedDataSource(PrefetchBuffer buffer, Runnable onClose) {
        this.buffer = buffer;
        this.onClose = onClose;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    /** Waits for the response; the length the worker's source reported, or the error of a download that got nothing. */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        synchronized (buffer.budget) {
            buffer.readPending = true;
            opened = true;
            while (!buffer.responded && !buffer.ended && !buffer.cancelled) {
                try {
                    buffer.budget.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("prefetch open interrupted");
                }
            }
            if (!buffer.responded) {
                throw buffer.error != null ? buffer.error : new IOException("prefetch ended without a response");
            }
            return buffer.length;
        }
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        return length == 0 ? 0 : buffer.read(target, offset, length);
    }

    @Override
    public Uri getUri() {
        synchronized (buffer.budget) {
            return buffer.responseUri != null ? buffer.responseUri : buffer.uri;
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        synchronized (buffer.budget) {
            return buffer.responseHeaders;
        }
    }

    @Override
    public void close() {
        synchronized (buffer.budget) {
            buffer.readPending = false;
            if (!opened) {
                return;
            }
            opened = false;
        }
        onClose.run();
    }
}
