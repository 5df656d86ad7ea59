/*
 * Mutable pair of a sink object and an owner id, both nullable, with null-safe equality and
 * hashing over the two fields; toString labels it Entry.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Objects;

public final class SinkEntry {
    public Object sink;
    public String ownerId;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SinkEntry)) {
            return false;
        }
        SinkEntry other = (SinkEntry) o;
        return Objects.equals(sink, other.sink) && Objects.equals(ownerId, other.ownerId);
    }

    @Override
    public final int hashCode() {
        return (sink == null ? 0 : sink.hashCode()) * 31 + (ownerId != null ? ownerId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Entry(sink=" + sink + ", ownerId=" + ownerId + ")";
    }
}
