/*
 * An immutable snapshot of a foreground guard: its physical identity, instance state,
 * start-obligation phase, destroy reason, and two flags for a pending destroy and for whether a
 * next generation can open. It has value equality and hashing over all six fields. isAliveFor
 * reduces the snapshot to one question: is this the live instance for a given identity.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadForegroundGuardSnapshot {
   /**
    * Unlike the three non-null checked fields, identity may be null; hashCode treats a null
    * identity as 0.
    */
   public final PhysicalIdentity identity;
   public final InstanceState instanceState;
   public final ForegroundPhase startObligationState;
   public final String destroyReason;
   public final boolean destroyPending;
   public final boolean canOpenNextGeneration;

   public DownloadForegroundGuardSnapshot(PhysicalIdentity identity, InstanceState instanceState, ForegroundPhase startObligationState, String destroyReason, boolean destroyPending, boolean canOpenNextGeneration) {
      Intrinsics.checkNotNullParameter(instanceState, "instanceState");
      Intrinsics.checkNotNullParameter(startObligationState, "startObligationState");
      Intrinsics.checkNotNullParameter(destroyReason, "destroyReason");
      this.identity = identity;
      this.instanceState = instanceState;
      this.startObligationState = startObligationState;
      this.destroyReason = destroyReason;
      this.destroyPending = destroyPending;
      this.canOpenNextGeneration = canOpenNextGeneration;
   }

   /**
    * Returns true only for the same identity and a state of CREATED or DESTROY_REQUESTED. A null
    * stored identity never matches, because the argument is checked non-null.
    */
   public final boolean isAliveFor(PhysicalIdentity var1) {
      Intrinsics.checkNotNullParameter(var1, "expectedIdentity");
      if (Intrinsics.areEqual(this.identity, var1)) {
         InstanceState var2 = this.instanceState;
         if (var2 == InstanceState.CREATED || var2 == InstanceState.DESTROY_REQUESTED) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final boolean equals(Object var1) {
      if (this == var1) {
         return true;
      } else if (!(var1 instanceof DownloadForegroundGuardSnapshot)) {
         return false;
      } else {
         DownloadForegroundGuardSnapshot var2 = (DownloadForegroundGuardSnapshot)var1;
         if (!Intrinsics.areEqual(this.identity, var2.identity)) {
            return false;
         } else if (this.instanceState != var2.instanceState) {
            return false;
         } else if (this.startObligationState != var2.startObligationState) {
            return false;
         } else if (!Intrinsics.areEqual(this.destroyReason, var2.destroyReason)) {
            return false;
         } else if (this.destroyPending != var2.destroyPending) {
            return false;
         } else {
            return this.canOpenNextGeneration == var2.canOpenNextGeneration;
         }
      }
   }

   @Override
   public final int hashCode() {
      PhysicalIdentity var1 = this.identity;
      int var2;
      if (var1 == null) {
         var2 = 0;
      } else {
         var2 = var1.hashCode();
      }

      // A 31-multiplier hash over the fields in declaration order, consistent with equals, since
      // both use every field.
      return (((((this.startObligationState.hashCode() + (this.instanceState.hashCode() + var2 * 31) * 31) * 31) + this.destroyReason.hashCode()) * 31 + Boolean.hashCode(this.destroyPending)) * 31) + Boolean.hashCode(this.canOpenNextGeneration);
   }

   @Override
   public final String toString() {
      return "XhtDownloadForegroundPhysicalGuardSnapshot(identity=" + this.identity + ", instanceState=" + this.instanceState
              + ", startObligationState=" + this.startObligationState + ", destroyReason=" + this.destroyReason
              + ", destroyPending=" + this.destroyPending + ", canOpenNextGeneration=" + this.canOpenNextGeneration + ")";
   }
}
