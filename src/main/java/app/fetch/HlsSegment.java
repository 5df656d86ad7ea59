package app.fetch;

import android.net.Uri;

/**
 * One item of a parsed playlist (HlsPlaylistParser.parse). type: 1 = media segment, 2 = key, 3 =
 * init map. Keys and maps have segmentIndex -1 and sequence Long.MIN_VALUE.
 */
public final class HlsSegment {
    public final Uri uri;
    public final int type;
    public final int itemIndex;
    public final int typeIndex;
    public final int segmentIndex;
    public final long sequence;
    public final long duration;

    public HlsSegment(Uri uri, int type, int itemIndex, int typeIndex, int segmentIndex, long sequence, long duration) {
        this.uri = uri;
        this.type = type;
        this.itemIndex = itemIndex;
        this.typeIndex = typeIndex;
        this.segmentIndex = segmentIndex;
        this.sequence = sequence;
        this.duration = duration;
    }
}
