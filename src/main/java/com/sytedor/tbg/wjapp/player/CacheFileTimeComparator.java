/*
 * Orders cache files by lastModifiedMs ascending, oldest first; Long.compare avoids subtraction
 * overflow.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Comparator;

public final class CacheFileTimeComparator implements Comparator<CacheFile> {
    @Override
    public final int compare(CacheFile o1, CacheFile o2) {
        return Long.compare(o1.lastModifiedMs, o2.lastModifiedMs);
    }
}
