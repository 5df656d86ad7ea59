package app.fetch;

import app.foreground.ByteRange;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The entity validator of one response: its ETag (or Last-Modified when there is no strong ETag),
 * sent as If-Range on every reopen, and the entity's total length. onStart checks each later
 * response against it, so a reopen that got another entity or another offset fails instead of
 * splicing foreign bytes into the stream.
 */
public final class ResponseSink {
    public final String etag;
    /** Total entity length, -1 while unknown. */
    public volatile long contentLength;

    public ResponseSink(String etag, long contentLength) {
        this.etag = etag;
        this.contentLength = contentLength;
    }

    /** Returns null when the response carries no validator usable with If-Range. */
    public static ResponseSink create(Map<String, List<String>> headers) {
        String validator = strongValidator(headers);
        return validator == null ? null : new ResponseSink(validator, contentLengthOf(headers, 0L));
    }

    public synchronized void onStart(Map<String, List<String>> headers, long position) throws IOException {
        String validator = strongValidator(headers);
        if (validator != null && !validator.equals(etag)) {
            throw new IOException("entity changed: validator mismatch at " + position);
        }
        ByteRange range = ByteRange.parse(RangeHeaders.getContentRangeHeader(headers));
        if (range != null && range.start != position) {
            throw new IOException("response starts at " + range.start + " instead of " + position);
        }
        long total = contentLengthOf(headers, position);
        if (total >= 0) {
            if (contentLength >= 0 && total != contentLength) {
                throw new IOException("entity length changed from " + contentLength + " to " + total);
            }
            contentLength = total;
        }
    }

    static String strongValidator(Map<String, List<String>> headers) {
        String tag = ResponseHeaders.findHeaderValue("ETag", headers);
        if (tag != null && !tag.startsWith("W/")) {
            return tag;
        }
        return ResponseHeaders.findHeaderValue("Last-Modified", headers);
    }

    /** From Content-Range's total, else from Content-Length of a response without a range. */
    static long contentLengthOf(Map<String, List<String>> headers, long position) {
        ByteRange range = ByteRange.parse(RangeHeaders.getContentRangeHeader(headers));
        if (range != null) {
            return range.total;
        }
        String length = ResponseHeaders.findHeaderValue("Content-Length", headers);
        try {
            return length == null || position != 0 ? -1L : Long.parseLong(length);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
