/*
 * Immutable bundle of the settings used to create a player: source uri, streaming protocol hint,
 * raw header map and user agent.
 */
package app.fetch;

import kotlin.collections.CollectionsKt;
import java.util.List;
import java.util.Map;

public final class CreationOptions {
    public final String uri;
    public final StreamingProtocol formatHint;
    public final Map httpHeaders;
    public final String userAgent;

    public CreationOptions(String uri, StreamingProtocol formatHint, Map httpHeaders, String userAgent) {
        this.uri = uri;
        this.formatHint = formatHint;
        this.httpHeaders = httpHeaders;
        this.userAgent = userAgent;
    }

    /**
     * Fields go in constructor order; equals and hashCode both use this list, so the header map's
     * own hash feeds the result and any new field must be listed here too.
     */
    public List<Object> toValueList() {
        return CollectionsKt.listOf(new Object[]{uri, formatHint, httpHeaders, userAgent});
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CreationOptions)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return d3.a_2.p(toValueList(), ((CreationOptions) obj).toValueList());
    }

    @Override
    public int hashCode() {
        return toValueList().hashCode();
    }

    @Override
    public String toString() {
        return "CreationOptions(uri=" + uri + ", formatHint=" + formatHint + ", httpHeaders=" + httpHeaders + ", userAgent=" + userAgent + ")";
    }
}
