/*
 * Immutable record of one lease on a FlutterEngine: a lease id, the engine, the generation it
 * belongs to, an owner label and a creation time in milliseconds. Equality and hashing cover all
 * five fields, so two leases on the same engine still differ whenever id, generation, owner or
 * time differ.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;
import io.flutter.embedding.engine.FlutterEngine;

public final class HostLease {
    public final long id;
    public final FlutterEngine engine;
    public final long generation;
    public final String owner;
    public final long createdAtMs;

    /**
     * Nothing is checked here; a null engine or owner is stored as given, but hashCode then
     * throws.
     */
    public HostLease(long id, FlutterEngine engine, long generation, String owner, long createdAtMs) {
        this.id = id;
        this.engine = engine;
        this.generation = generation;
        this.owner = owner;
        this.createdAtMs = createdAtMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostLease)) {
            return false;
        }
        HostLease p = (HostLease) obj;
        if (this.id != p.id || !Intrinsics.areEqual(this.engine, p.engine) || this.generation != p.generation || !Intrinsics.areEqual(this.owner, p.owner) || this.createdAtMs != p.createdAtMs) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hash order is id, engine, generation, owner, createdAtMs, with the running value
        // multiplied by 31 before each next field is added.
        int result = (((Long.hashCode(this.generation) + (this.engine.hashCode() + (Long.hashCode(this.id) * 31)) * 31) * 31) + this.owner.hashCode()) * 31;
        long createdAt = this.createdAtMs;
        // Folds the 64-bit time into 32 bits by xoring its high and low halves, the same value
        // Long.hashCode gives.
        return result + ((int) (createdAt ^ (createdAt >>> 32)));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HostLease(id=");
        sb.append(this.id);
        sb.append(", engine=");
        sb.append(this.engine);
        sb.append(", generation=").append(this.generation).append(", owner=");
        sb.append(this.owner);
        sb.append(", createdAtMs=");
        sb.append(this.createdAtMs);
        sb.append(")");
        return sb.toString();
    }
}
