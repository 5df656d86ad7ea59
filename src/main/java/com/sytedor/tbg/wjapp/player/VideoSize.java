/*
 * Holds an immutable width and height pair with value equality, so two instances with the same
 * dimensions compare equal and hash alike.
 */
package com.sytedor.tbg.wjapp.player;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoSize)) {
            return false;
        }
        VideoSize videoSize = (VideoSize) other;
        if (this.width != videoSize.width) {
            return false;
        }
        return this.height == videoSize.height;
    }

    @Override
    public final int hashCode() {
        // Combines the two as 31 × width + height; for 1920 by 1080 that is 59520 + 1080 = 60600.
        int i = Integer.hashCode(this.width) * 31;
        return Integer.hashCode(this.height) + i;
    }

    @Override
    public final String toString() {
        return "MpvVideoSize(width=" + this.width + ", height=" + this.height + ')';
    }
}
