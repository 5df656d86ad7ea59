package app.fetch;

import android.net.Uri;

/**
 * One playlist item as HlsPlaylistParser.applyPlaylist stores it, keyed by its URI: the item of
 * HlsSegment plus the playlist it came from and the index of the variant that listed that playlist
 * (-1 when none did). Kinds: 1 = media segment, 2 = key, 3 = init map.
 */
public final class CachedSegment {
    public final Uri uri;
    public final Uri playlistUri;
    public final int kind;
    /** Position among all items of the playlist. */
    public final int index;
    /** Position among the items of the same kind (keys and maps each count on their own). */
    public final int group;
    /** Position among the media segments, -1 for keys and maps. */
    public final int segmentIndex;
    public final long mediaSequence;
    /** Microseconds, or C.TIME_UNSET when the playlist gave none. */
    public final long durationUs;
    public final int variantIndex;

    public CachedSegment(Uri uri, Uri playlistUri, int kind, int index, int group, int segmentIndex,
            long mediaSequence, long durationUs, int variantIndex) {
        this.uri = uri;
        this.playlistUri = playlistUri;
        this.kind = kind;
        this.index = index;
        this.group = group;
        this.segmentIndex = segmentIndex;
        this.mediaSequence = mediaSequence;
        this.durationUs = durationUs;
        this.variantIndex = variantIndex;
    }
}
