/*
 * Diagnostics output for the fetch layer, with URIs shown only as hashes. Every logging path is
 * gated twice, on the platform log level for tag XhtPlayerDiag at DEBUG and on a non-empty prefix.
 * The shared instance is the one handed to the default buffer monitor and to source bundles, so
 * its two one-shot flags fire at most once for all those users together.
 */
package app.fetch;

import androidx.media3.datasource.DataSpec;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiagnosticsLogger {
    public static final DiagnosticsLogger shared = new DiagnosticsLogger();
    public final AtomicBoolean segmentStartLogged = new AtomicBoolean(false);
    public final AtomicBoolean segmentPrefetchLogged = new AtomicBoolean(false);
    public final String prefix;

    public DiagnosticsLogger() {
        this.prefix = "";
    }

    /**
     * Reduces a Uri to hash codes of its full text and host plus its lower-cased scheme; a null
     * Uri or missing host hashes as 0 and a missing scheme prints none.
     */
    public static String describeUri(Uri uri) {
        if (uri == null) {
            return "uriHash=0 hostHash=0 scheme=none";
        }
        String raw = uri.toString();
        String host = uri.getHost();
        String scheme = uri.getScheme();
        int uriHash = raw.hashCode();
        int hostHash = host == null ? 0 : host.hashCode();
        String schemeSafe = scheme == null ? "none" : scheme.toLowerCase(Locale.US);
        return "uriHash=" + uriHash + " hostHash=" + hostHash + " scheme=" + schemeSafe;
    }

    public boolean isEnabled() {
        return Log.isLoggable("XhtPlayerDiag", Log.DEBUG);
    }

    public void logRedacted(String message) {
        if (!isEnabled() || prefix.isEmpty()) {
            return;
        }
        // Trims, drops blank input, then swaps http or https URLs for <url> and masks values of
        // token, sign, auth and password-style keys case-insensitively, e.g. auth=abc becomes
        // auth=<redacted>.
        String text = message.trim();
        if (text.isEmpty()) {
            return;
        }
        // The redacted text is built but not written anywhere.
        text.replaceAll("https?://[^\\s]+", "<url>")
                .replaceAll("(?i)(token|sign|auth|password|passwd|pwd)=([^&\\s]+)", "$1=<redacted>");
    }

    /**
     * compareAndSet lets exactly one caller log the first segment open; later calls and concurrent
     * losers get false.
     */
    public boolean logSegmentStart(CachedSegment entry, DataSpec dataSpec) {
        if (!isEnabled() || prefix.isEmpty() || !segmentStartLogged.compareAndSet(false, true)) {
            return false;
        }
        long start = dataSpec.position;
        // Inclusive end byte: position 100 with length 50 gives 149; an unset negative length
        // prints -1.
        long end = dataSpec.length < 0 ? -1 : start + dataSpec.length - 1;
        logRedacted("resource=segment " + describeUri(dataSpec.uri)
                + " mediaSequence=" + entry.mediaSequence
                + " segmentIndex=" + entry.segmentIndex
                + " rangeStart=" + start
                + " rangeEnd=" + end);
        return true;
    }

    /**
     * Same one-shot scheme on its own flag, so start and prefetch logging are independent; the
     * true result is what NormalizingDataSource uses to turn on detailed logging.
     */
    public boolean logSegmentPrefetch(CachedSegment entry, DataSpec dataSpec, boolean hit) {
        if (!isEnabled() || prefix.isEmpty() || !segmentPrefetchLogged.compareAndSet(false, true)) {
            return false;
        }
        long start = dataSpec.position;
        long end = dataSpec.length < 0 ? -1 : start + dataSpec.length - 1;
        logRedacted("resource=segment " + describeUri(dataSpec.uri)
                + " mediaSequence=" + entry.mediaSequence
                + " segmentIndex=" + entry.segmentIndex
                + " rangeStart=" + start
                + " rangeEnd=" + end
                + " prefetch=" + (hit ? "hit" : "miss"));
        return true;
    }
}
