package app.fetch;

import androidx.datastore.preferences.protobuf.g_2;

import app.collections.ServiceState2;
import app.common.RoundingUtils;
import app.text.HashUtils;

import java.util.List;

/**
 * Value event. Equality and hashing both go through toList, so events with equal fields are equal
 * and hash alike.
 */
public final class InitializationEvent extends PlayerEvent {
    public final long duration;
    public final long width;
    public final long height;
    public final long rotationCorrection;

    public InitializationEvent(long duration, long width, long height, long rotationCorrection) {
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.rotationCorrection = rotationCorrection;
    }

    /**
     * The field order here defines equals and hashCode. A new field must also be added to this
     * list, or it is ignored by both.
     */
    public final List toList() {
        return ServiceState2.asList(new Long[]{this.duration, this.width, this.height, this.rotationCorrection});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof InitializationEvent)) {
            return false;
        }
        return this == obj || RoundingUtils.equal(toList(), ((InitializationEvent) obj).toList());
    }

    @Override
    public final int hashCode() {
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = g_2.n("InitializationEvent(duration=", this.duration, ", width=");
        sb.append(this.width);
        g_2.w(sb, ", height=", this.height, ", rotationCorrection=");
        return HashUtils.finish(sb, ")", this.rotationCorrection);
    }
}
