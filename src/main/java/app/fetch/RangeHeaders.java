/*
 * Byte-range helpers: one reads the Content-Range header from a response header map, the other
 * rewrites a GET DataSpec into a request for at most maxBytes, carried in a Range header.
 */
package app.fetch;

import androidx.media3.datasource.DataSpec;
import probe.ProbeResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class RangeHeaders {
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE; the groups capture start, end and total size, which may
     * be "*".
     */
    public static final Pattern contentRangePattern = Pattern.compile("^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$", 2);

    public static String getContentRangeHeader(Map<String, List<String>> map) {
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String key = entry.getKey();
            // The first key that matches, ignoring case, decides the result even when its list is
            // empty.
            if (key != null && "content-range".equalsIgnoreCase(key)) {
                List<String> value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    return value.get(0);
                }
                return null;
            }
        }
        return null;
    }

    public static ProbeResult buildRangeRequest(DataSpec spec, int maxBytes) {
        // Only GET requests without a body qualify (httpMethod 1 is DataSpec.HTTP_METHOD_GET).
        if (maxBytes <= 0 || spec.httpMethod != 1 || spec.httpBody != null) {
            return null;
        }
        long length = spec.length;
        // A known length below maxBytes returns null, so from here on rangeLength equals maxBytes.
        if (length != -1 && length < maxBytes) {
            return null;
        }
        long rangeLength = length == -1 ? maxBytes : Math.min(length, maxBytes);
        if (rangeLength <= 0 || spec.position > Long.MAX_VALUE - rangeLength) {
            return null;
        }
        HashMap<String, String> headers = new HashMap<>(spec.httpRequestHeaders);
        Iterator<String> it = headers.keySet().iterator();
        while (it.hasNext()) {
            if ("range".equalsIgnoreCase(it.next())) {
                it.remove();
            }
        }
        // The end is inclusive: position 1000 with rangeLength 500 gives "bytes=1000-1499".
        headers.put("Range", "bytes=" + spec.position + "-" + ((spec.position + rangeLength) - 1));
        DataSpec.Builder builder = spec.buildUpon();
        // Position and length are reset because the Range header now carries the window.
        builder.position = 0L;
        builder.length = -1L;
        builder.httpRequestHeaders = headers;
        return new ProbeResult(spec, builder.build(), rangeLength);
    }
}
