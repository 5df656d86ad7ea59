/*
 * Immutable value describing one cached file: its File, size in bytes and last-modified time in
 * milliseconds, with value equality over all three fields.
 */
package com.sytedor.tbg.wjapp.player;

import java.io.File;
import java.util.Objects;

public final class CacheFile {
    public final File file;
    public final long sizeBytes;
    public final long lastModifiedMs;

    public CacheFile(File file, long sizeBytes, long lastModifiedMs) {
        this.file = file;
        this.sizeBytes = sizeBytes;
        this.lastModifiedMs = lastModifiedMs;
    }

    @Override
    public final int hashCode() {
        // file must be non-null here, though equals compares it null-safely; the multiplier-31
        // chain covers the same three fields that equals compares.
        int result = file.hashCode();
        result = result * 31 + Long.hashCode(sizeBytes);
        return result * 31 + Long.hashCode(lastModifiedMs);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheFile)) {
            return false;
        }
        CacheFile other = (CacheFile) o;
        return Objects.equals(file, other.file) && sizeBytes == other.sizeBytes
                && lastModifiedMs == other.lastModifiedMs;
    }

    @Override
    public final String toString() {
        return "CacheFile(file=" + file + ", sizeBytes=" + sizeBytes + ", lastModifiedMs=" + lastModifiedMs + ")";
    }
}
