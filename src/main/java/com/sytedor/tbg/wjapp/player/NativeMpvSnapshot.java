/*
 * Immutable record of one player state reading: position, duration and buffered position in
 * milliseconds, video size, paused, loading, seeking and end flags, cache buffering percent, a
 * first-frame flag, an optional error message and network bitrate. Equality and hashing cover all
 * fourteen fields, so two readings compare equal only when every value matches.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Objects;

public final class NativeMpvSnapshot {
    public final long positionMs;
    public final long durationMs;
    public final long bufferedPositionMs;
    public final int videoWidth;
    public final int videoHeight;
    public final boolean paused;
    public final boolean fileLoaded;
    public final boolean pausedForCache;
    public final boolean seeking;
    public final boolean eofReached;
    /**
     * Stored as given, with no range check in either constructor.
     */
    public final int cacheBufferingPercent;
    public final boolean hasRenderedFrameSinceOpen;
    /**
     * May be null; equals and hashCode both handle a null message.
     */
    public final String playbackErrorMessage;
    public final long networkBitrateBps;

    public NativeMpvSnapshot(long positionMs, long durationMs, long bufferedPositionMs, int videoWidth,
            int videoHeight, boolean paused, boolean fileLoaded, boolean pausedForCache, boolean seeking,
            boolean eofReached, int cacheBufferingPercent, boolean hasRenderedFrameSinceOpen,
            String playbackErrorMessage, long networkBitrateBps) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.bufferedPositionMs = bufferedPositionMs;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.paused = paused;
        this.fileLoaded = fileLoaded;
        this.pausedForCache = pausedForCache;
        this.seeking = seeking;
        this.eofReached = eofReached;
        this.cacheBufferingPercent = cacheBufferingPercent;
        this.hasRenderedFrameSinceOpen = hasRenderedFrameSinceOpen;
        this.playbackErrorMessage = playbackErrorMessage;
        this.networkBitrateBps = networkBitrateBps;
    }

    // Bit 0x1000 of defaultsMask leaves playbackErrorMessage null.
    public NativeMpvSnapshot(long positionMs, long bufferedPositionMs, boolean paused, boolean seeking,
            String playbackErrorMessage, int defaultsMask) {
        // This short form fills duration, video size, buffering percent and bitrate with zero, and
        // fileLoaded, pausedForCache, eofReached and the first-frame flag with false. Only bit
        // 0x1000 of defaultsMask is read, so mask 0x1001 also clears the message while mask 1
        // keeps it.
        this(positionMs, 0L, bufferedPositionMs, 0, 0, paused, false, false, seeking, false, 0, false,
                (defaultsMask & 0x1000) != 0 ? null : playbackErrorMessage, 0L);
    }

    @Override
    public final int hashCode() {
        // Each field is folded with multiplier 31 in declaration order, with 0 for a null message,
        // over the same fields equals compares.
        int result = Long.hashCode(positionMs);
        result = result * 31 + Long.hashCode(durationMs);
        result = result * 31 + Long.hashCode(bufferedPositionMs);
        result = result * 31 + Integer.hashCode(videoWidth);
        result = result * 31 + Integer.hashCode(videoHeight);
        result = result * 31 + Boolean.hashCode(paused);
        result = result * 31 + Boolean.hashCode(fileLoaded);
        result = result * 31 + Boolean.hashCode(pausedForCache);
        result = result * 31 + Boolean.hashCode(seeking);
        result = result * 31 + Boolean.hashCode(eofReached);
        result = result * 31 + Integer.hashCode(cacheBufferingPercent);
        result = result * 31 + Boolean.hashCode(hasRenderedFrameSinceOpen);
        result = result * 31 + (playbackErrorMessage == null ? 0 : playbackErrorMessage.hashCode());
        return result * 31 + Long.hashCode(networkBitrateBps);
    }

    @Override
    public final String toString() {
        return "NativeMpvSnapshot(positionMs=" + positionMs + ", durationMs=" + durationMs
                + ", bufferedPositionMs=" + bufferedPositionMs + ", videoWidth=" + videoWidth + ", videoHeight="
                + videoHeight + ", paused=" + paused + ", fileLoaded=" + fileLoaded + ", pausedForCache="
                + pausedForCache + ", seeking=" + seeking + ", eofReached=" + eofReached
                + ", cacheBufferingPercent=" + cacheBufferingPercent + ", hasRenderedFrameSinceOpen="
                + hasRenderedFrameSinceOpen + ", playbackErrorMessage=" + playbackErrorMessage
                + ", networkBitrateBps=" + networkBitrateBps + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeMpvSnapshot)) {
            return false;
        }
        NativeMpvSnapshot other = (NativeMpvSnapshot) o;
        // Primitive fields compare by value and the message through Objects.equals, so two null
        // messages count as equal.
        return positionMs == other.positionMs && durationMs == other.durationMs
                && bufferedPositionMs == other.bufferedPositionMs && videoWidth == other.videoWidth
                && videoHeight == other.videoHeight && paused == other.paused && fileLoaded == other.fileLoaded
                && pausedForCache == other.pausedForCache && seeking == other.seeking
                && eofReached == other.eofReached && cacheBufferingPercent == other.cacheBufferingPercent
                && hasRenderedFrameSinceOpen == other.hasRenderedFrameSinceOpen
                && Objects.equals(playbackErrorMessage, other.playbackErrorMessage)
                && networkBitrateBps == other.networkBitrateBps;
    }
}
