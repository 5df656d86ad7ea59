/*
 * Wraps a Thread reference; two instances are equal when Intrinsics.areEqual finds their threads
 * equal, which for Thread means the same object.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class StartedState {
    public final Thread thread;

    public StartedState(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof StartedState) && Intrinsics.areEqual(this.thread, ((StartedState) obj).thread);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null thread makes hashCode throw NullPointerException.
        return this.thread.hashCode();
    }

    @Override
    public final String toString() {
        return "Started(thread=" + this.thread + ")";
    }
}
