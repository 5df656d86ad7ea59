package app.foreground;

import androidx.media3.common.MediaItem;

/**
 * lastTick starts at Long.MIN_VALUE with the no-arg constructor and at 0 with the int one.
 */
public final class TickCounter {
    public long lastTick;

    public TickCounter() {
        this.lastTick = Long.MIN_VALUE;
    }

    public MediaItem.ClippingProperties snapshot() {
        // media3's ClippingConfiguration.Builder, merged into this class: lastTick is its end position.
        MediaItem.ClippingConfiguration.Builder builder = new MediaItem.ClippingConfiguration.Builder();
        builder.setEndPositionMs(this.lastTick);
        return builder.buildClippingProperties();
    }

    // Leaves lastTick at 0.
    public TickCounter(int unused) {}
}
