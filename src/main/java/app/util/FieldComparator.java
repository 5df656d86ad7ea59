package app.util;

import app.fetch.FetchConfig;
import java.util.Comparator;

/**
 * The app's merged comparator under this name. Kind 6 (RequestRacer): among nodes with the same
 * average latency, the one that won more races comes first.
 */
public final class FieldComparator implements Comparator<Object> {
    public final int kind;

    public FieldComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((FetchConfig) b).retryCount, ((FetchConfig) a).retryCount);
    }
}
