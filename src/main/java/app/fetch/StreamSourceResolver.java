package app.fetch;

import app.resolve.ResolvedStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * How an HLS stream is resolved again when its URLs fail: the resolver ("parser") URLs and the
 * headers to request them with, and the after-parse options (parseAfterEnable,
 * parseAfterFeatures, parseAfterHeaders of the "resolvePlayback" call). With no URLs nothing is
 * ever refreshed.
 */
public final class StreamSourceResolver {
    /** Resolver responses are read up to this many bytes, the playlist cap. */
    public static final int MAX_RESPONSE_BYTES = 4194304;

    public final ArrayList<String> urls;
    public final HashMap headers;
    public final boolean useHostFilter;
    public final String hostFilter;
    public final HashMap extraHeaders;

    public StreamSourceResolver(List<String> urls, Map headers, boolean useHostFilter, String hostFilter, Map extraHeaders) {
        this.urls = new ArrayList<>(urls);
        this.headers = new HashMap(headers);
        this.useHostFilter = useHostFilter;
        this.hostFilter = hostFilter;
        this.extraHeaders = new HashMap(extraHeaders);
    }

    public static String readLimited(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                if (out.size() + n > MAX_RESPONSE_BYTES) {
                    throw new IOException("resolver response is too large");
                }
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A resolver answers with the playable URL, as plain text or as JSON {"url", "headers"}. The
     * result's headers are the playback headers, then the answer's, then (when parseAfterEnable
     * is set) the after-parse headers. Null when the answer names no http(s) URL.
     */
    public ResolvedStream resolve(String body, HashMap playbackHeaders) {
        String text = body.trim();
        HashMap resultHeaders = new HashMap(playbackHeaders);
        String url;
        if (text.startsWith("{")) {
            try {
                JSONObject answer = new JSONObject(text);
                url = answer.optString("url", "").trim();
                JSONObject answerHeaders = answer.optJSONObject("headers");
                if (answerHeaders != null) {
                    for (Iterator<String> keys = answerHeaders.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        String value = answerHeaders.optString(key, "").trim();
                        if (!key.trim().isEmpty() && !value.isEmpty()) {
                            resultHeaders.put(key.trim(), value);
                        }
                    }
                }
            } catch (JSONException e) {
                return null;
            }
        } else {
            url = text;
        }
        String lower = url.toLowerCase(java.util.Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return null;
        }
        if (useHostFilter) {
            resultHeaders.putAll(extraHeaders);
        }
        return new ResolvedStream(url, resultHeaders);
    }
}
