package app.playlist;

import android.net.Uri;
import java.util.List;

/**
 * A parsed playlist (app.fetch.HlsPlaylistParser.parse). valid tells whether the text began with
 * #EXTM3U. primarySegments holds every item in order (HlsSegment: segments, keys and maps),
 * secondarySegments only the media segments, variants the IndexedUri of each variant playlist.
 */
public final class HlsPlaylist {
    public final Uri baseUri;
    public final boolean valid;
    public final List primarySegments;
    public final List secondarySegments;
    public final List variants;

    public HlsPlaylist(Uri baseUri, boolean valid, List primarySegments, List secondarySegments, List variants) {
        this.baseUri = baseUri;
        this.valid = valid;
        this.primarySegments = primarySegments;
        this.secondarySegments = secondarySegments;
        this.variants = variants;
    }
}
