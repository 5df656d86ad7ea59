/*
 * Immutable value describing recovery state: an owner generation, whether recovery is blocked and
 * why, an event id, the affected task ids, and whether an event is still pending. Equality and
 * hashing cover all six fields. toString labels the value XhtDownloadForegroundRecovery rather
 * than the class name, which matters when searching logs.
 */
package app.foreground;


import java.util.List;

public final class RecoverySnapshot {
  public final long generation;
  public final boolean blocked;
  public final String reason;
  public final long eventId;
  public final List taskIds;
  public final boolean pendingEvent;

  public RecoverySnapshot(
      long generation, boolean blocked, String reason, long eventId, List taskIds, boolean pendingEvent) {
    this.generation = generation;
    this.blocked = blocked;
    this.reason = reason;
    this.eventId = eventId;
    this.taskIds = taskIds;
    this.pendingEvent = pendingEvent;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("XhtDownloadForegroundRecovery(generation=");
    sb.append(this.generation);
    sb.append(", blocked=");
    sb.append(this.blocked);
    sb.append(", reason=");
    sb.append(this.reason);
    sb.append(", eventId=");
    sb.append(this.eventId);
    sb.append(", taskIds=");
    sb.append(this.taskIds);
    sb.append(", pendingEvent=");
    sb.append(this.pendingEvent);
    sb.append(")");
    return sb.toString();
  }

  @Override
  public final int hashCode() {
    // Folds the six fields in declaration order with a factor of 31 at each step. It calls
    // reason.hashCode() and taskIds.hashCode() directly, so both must be non-null.
    return Boolean.hashCode(this.pendingEvent)
        + ((this.taskIds.hashCode()
                + ((Long.hashCode(this.eventId)
                    + (
                        ((Long.hashCode(this.generation) * 31 + Boolean.hashCode(this.blocked)) * 31
                        + this.reason.hashCode())
                        * 31)
                    ) * 31)
                    )
            * 31);
  }

  @Override
  public final boolean equals(Object obj) {
    // The same instance returns true at once; otherwise every field must match.
    if (this != obj) {
      if (!(obj instanceof RecoverySnapshot)) {
        return false;
      }
      RecoverySnapshot recoverySnapshot = (RecoverySnapshot) obj;
      if (this.generation != recoverySnapshot.generation
          || this.blocked != recoverySnapshot.blocked
          || !this.reason.equals(recoverySnapshot.reason)
          || this.eventId != recoverySnapshot.eventId
          || !this.taskIds.equals(recoverySnapshot.taskIds)
          || this.pendingEvent != recoverySnapshot.pendingEvent) {
        return false;
      }
    }
    return true;
  }
}
