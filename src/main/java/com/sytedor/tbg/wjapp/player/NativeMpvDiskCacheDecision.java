/*
 * Immutable outcome of a disk cache choice: whether caching is enabled, the directory used, a
 * reason string and how many bytes were trimmed, with value equality over all four.
 */
package com.sytedor.tbg.wjapp.player;

import java.io.File;
import java.util.Objects;

public final class NativeMpvDiskCacheDecision {
    public final boolean enabled;
    public final File cacheDir;
    public final String reason;
    public final long trimmedBytes;

    public NativeMpvDiskCacheDecision(String reason) {
        // Shorthand for a disabled decision with no directory and zero bytes trimmed, keeping only
        // the reason. Example: a reason of x gives a value equal to the four-argument form with
        // false, null, x and 0.
        this(false, null, reason, 0L);
    }

    public NativeMpvDiskCacheDecision(boolean enabled, File cacheDir, String reason, long trimmedBytes) {
        this.enabled = enabled;
        this.cacheDir = cacheDir;
        this.reason = reason;
        this.trimmedBytes = trimmedBytes;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(enabled);
        result = result * 31 + (cacheDir == null ? 0 : cacheDir.hashCode());
        // reason must be non-null for hashCode, while cacheDir may be null; equals tolerates nulls
        // in both.
        result = result * 31 + reason.hashCode();
        return result * 31 + Long.hashCode(trimmedBytes);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeMpvDiskCacheDecision)) {
            return false;
        }
        NativeMpvDiskCacheDecision other = (NativeMpvDiskCacheDecision) o;
        return enabled == other.enabled && Objects.equals(cacheDir, other.cacheDir)
                && Objects.equals(reason, other.reason) && trimmedBytes == other.trimmedBytes;
    }

    @Override
    public final String toString() {
        return "NativeMpvDiskCacheDecision(enabled=" + enabled + ", cacheDir=" + cacheDir + ", reason=" + reason
                + ", trimmedBytes=" + trimmedBytes + ")";
    }
}
