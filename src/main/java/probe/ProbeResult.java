package probe;

import androidx.media3.datasource.DataSpec;

/**
 * A bounded range probe built by app.fetch.RangeHeaders.buildRangeRequest: the spec asked for, the
 * spec actually sent (from 0 with an explicit Range header) and the number of bytes the range
 * covers.
 */
public final class ProbeResult {
    public final DataSpec original;
    public final DataSpec request;
    public final long length;

    public ProbeResult(DataSpec original, DataSpec request, long length) {
        this.original = original;
        this.request = request;
        this.length = length;
    }
}
