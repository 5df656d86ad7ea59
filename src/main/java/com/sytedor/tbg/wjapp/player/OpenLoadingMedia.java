/*
 * Immutable pair of a media URL and a starting position in milliseconds, with equals and hashCode
 * taken over both fields.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

public final class OpenLoadingMedia {
    public final String mediaUrl;
    public final long initialPositionMs;

    public OpenLoadingMedia(String mediaUrl, long initialPositionMs) {
        this.mediaUrl = mediaUrl;
        this.initialPositionMs = initialPositionMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpenLoadingMedia)) {
            return false;
        }
        OpenLoadingMedia that = (OpenLoadingMedia) other;
        if (!Intrinsics.areEqual(mediaUrl, that.mediaUrl)) {
            return false;
        }
        if (initialPositionMs == that.initialPositionMs) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Returns the position's hash plus the URL hash times 31. This dereferences mediaUrl, so a
        // null URL throws NullPointerException here, while equals accepts null through
        // Intrinsics.areEqual.
        return Long.hashCode(initialPositionMs) + mediaUrl.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "ExoPlayerOpenLoadingMedia(mediaUrl=" + mediaUrl + ", initialPositionMs=" + initialPositionMs + ")";
    }
}
