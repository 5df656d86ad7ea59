/*
 * Gives cache files a deterministic order by delegating to a time comparator and breaking ties on
 * the path string.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Comparator;

public final class CacheFileOrderComparator implements Comparator<CacheFile> {
    public final CacheFileTimeComparator timeComparator;

    public CacheFileOrderComparator(CacheFileTimeComparator timeComparator) {
        this.timeComparator = timeComparator;
    }

    // Orders by modification time, then by absolute path.
    @Override
    public final int compare(CacheFile first, CacheFile second) {
        int timeOrder = this.timeComparator.compare(first, second);
        if (timeOrder != 0) {
            return timeOrder;
        }
        // Example: two files both modified at 1000 ms, /c/a and /c/b, compare below zero, so /c/a
        // sorts first.
        return first.file.getAbsolutePath().compareTo(second.file.getAbsolutePath());
    }
}
