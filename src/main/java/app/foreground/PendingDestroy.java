/*
 * Record that ties a ticket to a FlutterEngine, its generation, a reason and the app Context, plus
 * two mutable slots for a DispatchRunnable and an IdleCallback. The five constructor values are
 * final, while the two slots start null and are assigned afterwards. Equality and hashing include
 * the two slots, so an instance's hashCode changes once either is set.
 */
package app.foreground;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import io.flutter.embedding.engine.FlutterEngine;

public final class PendingDestroy {
    public final long ticket;
    public final FlutterEngine engine;
    public final long generation;
    public final String reason;
    public final Context appContext;
    /**
     * Left null by the constructor and assigned later; both take part in equals and hashCode.
     */
    public DispatchRunnable runnable;
    public IdleCallback idleHandler;

    /**
     * engine and reason are rejected if null; appContext is not checked, yet equals, hashCode and
     * toString read it, and equals and hashCode throw on null.
     */
    public PendingDestroy(long ticket, FlutterEngine engine, long generation, String reason, Context appContext) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.ticket = ticket;
        this.engine = engine;
        this.generation = generation;
        this.reason = reason;
        this.appContext = appContext;
        this.runnable = null;
        this.idleHandler = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingDestroy)) {
            return false;
        }
        PendingDestroy p = (PendingDestroy) obj;
        // appContext is compared with its own equals, the other references with
        // Intrinsics.areEqual, where two nulls count as equal.
        if (this.ticket != p.ticket || !Intrinsics.areEqual(this.engine, p.engine) || this.generation != p.generation || !Intrinsics.areEqual(this.reason, p.reason) || !this.appContext.equals(p.appContext) || !Intrinsics.areEqual(this.runnable, p.runnable) || !Intrinsics.areEqual(this.idleHandler, p.idleHandler)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hash order is ticket, engine, generation, reason, appContext, runnable, idleHandler,
        // multiplying by 31 between fields; a null runnable or idleHandler adds 0.
        int result = (((this.engine.hashCode() + (Long.hashCode(this.ticket) * 31)) * 31 + Long.hashCode(this.generation)) * 31 + this.reason.hashCode()) * 31;
        Context context = this.appContext;
        DispatchRunnable dispatchRunnable = this.runnable;
        int withContext = (context.hashCode() + result) * 31;
        IdleCallback idleCallback = this.idleHandler;
        return ((withContext + (dispatchRunnable == null ? 0 : dispatchRunnable.hashCode())) * 31) + (idleCallback != null ? idleCallback.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PendingDestroy(ticket=");
        sb.append(this.ticket);
        sb.append(", engine=");
        sb.append(this.engine);
        sb.append(", generation=").append(this.generation).append(", reason=");
        sb.append(this.reason);
        sb.append(", appContext=");
        sb.append(this.appContext);
        sb.append(", runnable=");
        sb.append(this.runnable);
        sb.append(", idleHandler=");
        sb.append(this.idleHandler);
        sb.append(")");
        return sb.toString();
    }
}
