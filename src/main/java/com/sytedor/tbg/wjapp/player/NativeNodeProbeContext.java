/*
 * Immutable pair of an owner id and a batch id attached to a probe batch, with value equality on
 * both strings.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Objects;

public final class NativeNodeProbeContext {
    public final String ownerId;
    public final String batchId;

    public NativeNodeProbeContext(String ownerId, String batchId) {
        this.ownerId = ownerId;
        this.batchId = batchId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeNodeProbeContext)) {
            return false;
        }
        NativeNodeProbeContext other = (NativeNodeProbeContext) o;
        return Objects.equals(ownerId, other.ownerId) && Objects.equals(batchId, other.batchId);
    }

    @Override
    public final int hashCode() {
        // Both ids must be non-null for hashing, while equals accepts nulls.
        return ownerId.hashCode() * 31 + batchId.hashCode();
    }

    @Override
    public final String toString() {
        return "NativeNodeProbeContext(ownerId=" + ownerId + ", batchId=" + batchId + ")";
    }
}
