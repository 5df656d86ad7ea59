/*
 * Pairs a Uri with an integer position; the constructor takes the index first.
 */
package app.fetch;

import android.net.Uri;

public final class IndexedUri {
    public final Uri uri;
    public final int index;

    public IndexedUri(int idx, Uri uri) {
        this.uri = uri;
        this.index = idx;
    }
}
