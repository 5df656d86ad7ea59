/*
 * Tracks the lifecycle of one foreground service instance for a single process epoch (sessionId).
 * startSession hands ownership to a matching PhysicalIdentity and arms a 60-second deadline.
 * onForegroundCallResult records how the foreground call ended. requestStop and checkEarlyCutoff
 * move the session to DESTROY_REQUESTED with a reason ranked by priorityOf. A driver polls
 * nextAction with the current time; it gets either a PhysicalStopAttempt to carry out or the next
 * deadline, and reports back through recordAttemptResult or onAttemptFinished. Paused time counts
 * against a 19,800,000 ms budget.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class ServiceSession {
  /**
   * Added to the current time to push the deadline out while the start obligation is pending, and
   * used as the watchdog interval otherwise.
   */
  public static final long START_ACK_TIMEOUT_MS = 60000L;
  /**
   * Kept after destroySession, so that startSession can refuse to restart the same identity.
   */
  public PhysicalIdentity owner;
  public final long sessionId;
  public boolean destroyed;
  public InstanceState state = InstanceState.ABSENT;
  public ForegroundState3 foregroundLevel = ForegroundState3.UNKNOWN;
  public ForegroundPhase foregroundPhase;
  public String stopReason;
  public Long destroyRequestedAt;
  public StopOrder stopMode;
  public int foregroundCount;
  public int serviceCount;
  public CallOutcome startResult;
  public CallOutcome stopResult;
  /**
   * startSession never resets this, so attempt ids keep rising across restarts of the same
   * session.
   */
  public long attemptCounter;
  public PhysicalStopAttempt currentAttempt;
  public Long nextDeadline;
  public boolean foregroundRequested;
  /**
   * startSession does not reset this either, so paused time keeps adding up across restarts and
   * counts against the same budget.
   */
  public long totalPausedMs;
  public Long pausedSinceMs;

  public ServiceSession(long sessionId) {
    this.sessionId = sessionId;
    // The id must be positive; a PhysicalIdentity matches only when its processEpoch equals this
    // value.
    if (sessionId <= 0) throw new IllegalArgumentException("Failed requirement.");
    foregroundPhase = ForegroundPhase.NONE;
    stopReason = "";
  }

  public final boolean isOwnedBy(PhysicalIdentity session) {
    return isActive() && Intrinsics.areEqual(owner, session);
  }

  /**
   * Only CREATED and DESTROY_REQUESTED count as active, so a stop that is under way still owns the
   * session.
   */
  public final boolean isActive() {
    switch (state) {
      case ABSENT:
      case DESTROYED:
        return false;
      case CREATED:
      case DESTROY_REQUESTED:
        return true;
    }
    throw new NoWhenBranchMatchedException();
  }

  /**
   * Returns false on an epoch mismatch. While active it returns true only for the existing owner
   * and changes nothing. A destroyed owner cannot claim the session again. Any other caller resets
   * all per-run state; for example nowMs = 1000 sets nextDeadline to 61000.
   */
  public final boolean startSession(PhysicalIdentity session, long nowMs) {
    requireNonNegative(nowMs);
    if (session.processEpoch != sessionId) return false;
    if (isActive()) return Intrinsics.areEqual(owner, session);
    if (state == InstanceState.DESTROYED && Intrinsics.areEqual(owner, session))
      return false;
    owner = session;
    state = InstanceState.CREATED;
    foregroundLevel = ForegroundState3.UNKNOWN;
    foregroundPhase = ForegroundPhase.START_OBLIGATION_PENDING;
    stopReason = "";
    destroyRequestedAt = null;
    stopMode = null;
    foregroundCount = 0;
    serviceCount = 0;
    startResult = null;
    stopResult = null;
    currentAttempt = null;
    nextDeadline = saturatingAdd(nowMs, START_ACK_TIMEOUT_MS);
    pausedSinceMs = null;
    destroyed = false;
    return true;
  }

  /**
   * Calls from anyone but the active owner are ignored. A returned call marks the service
   * FOREGROUND. A thrown call requests a stop, or raises the stop reason if a stop is already
   * under way. Either way the pending phase is cleared, so the next poll is free to issue a stop
   * attempt.
   */
  public final boolean onForegroundCallResult(PhysicalIdentity session, CallOutcome callOutcome, long nowMs) {
    requireNonNegative(nowMs);
    if (!isOwnedBy(session)) return false;
    switch (callOutcome.ordinal()) {
      case 0:
        foregroundPhase = ForegroundPhase.FOREGROUND_CALL_RETURNED;
        break;
      case 1:
        foregroundPhase = ForegroundPhase.FOREGROUND_CALL_THROWN;
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }
    if (callOutcome == CallOutcome.CALL_RETURNED) {
      foregroundLevel = ForegroundState3.FOREGROUND;
      // Starts the paused interval only once; a second returned call does not move its start time.
      if (foregroundRequested && pausedSinceMs == null) pausedSinceMs = nowMs;
    } else if (state == InstanceState.DESTROY_REQUESTED)
      escalateStop("foreground_start_failed", StopOrder.STOP_SELF_THEN_STOP_FOREGROUND);
    else
      requestDestroy(
          "foreground_start_failed", StopOrder.STOP_SELF_THEN_STOP_FOREGROUND, nowMs);
    checkEarlyCutoff(nowMs);
    // While stopping, the deadline becomes now so the next nextAction call acts at once; otherwise
    // computeDeadline picks the watchdog or the cutoff time.
    nextDeadline = (state == InstanceState.DESTROY_REQUESTED) ? Long.valueOf(nowMs) : computeDeadline(nowMs);
    return true;
  }

  /** A destroy has been requested for the current owner and its stop is under way. */
  public final boolean isStopping() {
    return state == InstanceState.DESTROY_REQUESTED;
  }

  public final boolean isStartObligationPending() {
    return foregroundPhase == ForegroundPhase.START_OBLIGATION_PENDING;
  }

  /**
   * While the start obligation is pending, the deadline is pushed 60 s out so the stop waits for
   * the foreground call result; otherwise the stop becomes due at once.
   */
  public final boolean requestStop(
      long nowMs, PhysicalIdentity session, StopOrder stopOrder, String reason) {
    Intrinsics.checkNotNullParameter(reason, "reason");
    requireNonNegative(nowMs);
    if (!isOwnedBy(session)) return false;
    if (state != InstanceState.DESTROY_REQUESTED) {
      requestDestroy(reason, stopOrder, nowMs);
    } else {
      escalateStop(reason, stopOrder);
    }
    nextDeadline = isStartObligationPending() ? Long.valueOf(saturatingAdd(nowMs, START_ACK_TIMEOUT_MS)) : Long.valueOf(nowMs);
    return true;
  }

  /**
   * Counts the open paused interval up to now (0 if the clock is behind pausedSinceMs) and adds it
   * to the total without overflowing. For example, a total of 19,000,000 plus 900,000 open ms
   * gives 19,900,000, so the remainder clamps to 0 and the cutoff fires.
   */
  public final void checkEarlyCutoff(long nowMs) {
    if (!isActive()) return;
    long pausedMsNow =
        pausedSinceMs != null
            ? (nowMs < pausedSinceMs ? pausedSinceMs : nowMs) - pausedSinceMs
            : 0L;
    long total =
        totalPausedMs <= Long.MAX_VALUE - pausedMsNow
            ? totalPausedMs + pausedMsNow
            : Long.MAX_VALUE;
    // time budget of 19 800 000 ms (5.5 hours)
    long remainingMs = 19800000L - total;
    if (remainingMs < 0) {
      remainingMs = 0L;
    }
    // early_cutoff has priority 2, so it only replaces a blank, stale_start or idle_stop reason.
    if (remainingMs == 0L && priorityOf("early_cutoff") > priorityOf(stopReason)) {
      if (state == InstanceState.DESTROY_REQUESTED) {
        escalateStop("early_cutoff", StopOrder.STOP_FOREGROUND_THEN_STOP_SELF);
        return;
      }
      requestDestroy("early_cutoff", StopOrder.STOP_FOREGROUND_THEN_STOP_SELF, nowMs);
    }
  }

  /**
   * Unlike escalateStop, this overwrites the reason and order regardless of priority, and records
   * when the stop was requested.
   */
  public final void requestDestroy(String reason, StopOrder stopOrder, long nowMs) {
    state = InstanceState.DESTROY_REQUESTED;
    stopReason = StringsKt.isBlank(reason) ? "destroy_requested" : reason;
    destroyRequestedAt = nowMs;
    stopMode = stopOrder;
  }

  /**
   * Adds any open paused interval to the total before clearing it, so paused time carries over to
   * a later session run. The owner field is left as it is.
   */
  public final boolean destroySession(PhysicalIdentity session, long nowMs) {
    requireNonNegative(nowMs);
    if (!isOwnedBy(session)) return false;
    if (pausedSinceMs != null) {
      long paused =
          (nowMs < pausedSinceMs ? pausedSinceMs : nowMs)
              - pausedSinceMs;
      long newTotal =
          totalPausedMs > Long.MAX_VALUE - paused
              ? Long.MAX_VALUE
              : totalPausedMs + paused;
      totalPausedMs = newTotal;
      pausedSinceMs = null;
    }
    state = InstanceState.DESTROYED;
    foregroundLevel = ForegroundState3.UNKNOWN;
    foregroundPhase = ForegroundPhase.NONE;
    currentAttempt = null;
    destroyed = true;
    nextDeadline = null;
    return true;
  }

  /**
   * Only a strictly higher priority wins. For example, with early_cutoff (2) already set,
   * foreground_start_failed (2) leaves the reason and order unchanged.
   */
  public final void escalateStop(String reason, StopOrder stopOrder) {
    if (priorityOf(reason) <= priorityOf(stopReason)) return;
    stopReason = StringsKt.isBlank(reason) ? "destroy_requested" : reason;
    stopMode = stopOrder;
  }

  /**
   * The checks run in order: an inactive session clears its deadline; an attempt in flight or a
   * deadline still in the future returns the current state unchanged. Only then is the cutoff
   * checked, and a stop either waits on the start obligation or becomes a new attempt.
   */
  public final PollResult nextAction(long nowMs) {
    requireNonNegative(nowMs);
    if (!isActive()) {
      nextDeadline = null;
      return buildStartResult(this);
    }
    if (currentAttempt != null) return buildStartResult(this);
    if (nextDeadline != null && nowMs < nextDeadline) return buildStartResult(this);
    checkEarlyCutoff(nowMs);
    if (state == InstanceState.DESTROY_REQUESTED) {
      // A stop cannot begin until the foreground call outcome is known, so the poll is moved 60 s
      // later instead.
      if (isStartObligationPending()) {
        nextDeadline = saturatingAdd(nowMs, START_ACK_TIMEOUT_MS);
        return buildStartResult(this);
      }
      PhysicalIdentity session = owner;
      if (session == null) throw new IllegalStateException("Required value was null.");
      // Pre-increment makes the first attempt id 1.
      long id = ++attemptCounter;
      String reason = stopReason;
      StopOrder order = stopMode;
      if (order == null) throw new IllegalStateException("Required value was null.");
      currentAttempt = new PhysicalStopAttempt(id, session, order, reason);
      // No deadline is set while the attempt is outstanding; recordAttemptResult or
      // onAttemptFinished sets one again.
      nextDeadline = null;
      return new PollResult(
          currentAttempt,
          null,
          isActive() && isStartObligationPending(),
          isActive());
    }
    nextDeadline = computeDeadline(nowMs);
    return buildStartResult(this);
  }

  /**
   * Accepts only the attempt currently in flight, and only from its owner. If the session is still
   * active afterwards, it asks for demotion and schedules another poll 5000 ms later; for example
   * nowMs = 2000 gives 7000.
   */
  public final boolean recordAttemptResult(
      PhysicalStopAttempt attempt, CallOutcome startOut, CallOutcome stopOut, long nowMs) {
    Intrinsics.checkNotNullParameter(attempt, "attempt");
    requireNonNegative(nowMs);
    if (!Intrinsics.areEqual(currentAttempt, attempt)
        || !Intrinsics.areEqual(owner, attempt.identity)) return false;
    ++foregroundCount;
    ++serviceCount;
    startResult = startOut;
    stopResult = stopOut;
    if (isActive()) foregroundLevel = ForegroundState3.DEMOTION_REQUESTED;
    currentAttempt = null;
    nextDeadline = isActive() ? Long.valueOf(saturatingAdd(nowMs, 5000L)) : null;
    return true;
  }

  /**
   * Clears the outstanding attempt without recording outcomes and makes the next poll due at once,
   * so nextAction issues a new attempt with a higher id.
   */
  public final void onAttemptFinished(PhysicalStopAttempt attempt, long nowMs) {
    Intrinsics.checkNotNullParameter(attempt, "attempt");
    requireNonNegative(nowMs);
    if (!Intrinsics.areEqual(currentAttempt, attempt)
        || !Intrinsics.areEqual(owner, attempt.identity)) return;
    if (!isActive()) return;
    currentAttempt = null;
    nextDeadline = nowMs;
  }

  /**
   * Every caller here passes a non-negative right operand; for example left = Long.MAX_VALUE - 10
   * with right = 60000 returns Long.MAX_VALUE.
   */
  public static long saturatingAdd(long left, long right) {
    return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
  }

  /**
   * For a running session, returns the earlier of the watchdog (now + 60 s) and the moment the
   * paused budget runs out. For example, pausedSinceMs 1000 and totalPausedMs 19,790,000 give a
   * cutoff of 11,000; at now 5000 the watchdog is 65,000, so 11,000 is returned.
   */
  public final Long computeDeadline(long nowMs) {
    if (!isActive() || currentAttempt != null) return null;
    if (state == InstanceState.DESTROY_REQUESTED) {
      return isStartObligationPending()
          ? saturatingAdd(nowMs, START_ACK_TIMEOUT_MS)
          : nowMs;
    }
    long watchdogAt = saturatingAdd(nowMs, START_ACK_TIMEOUT_MS);
    Long cutoffAt = null;
    if (pausedSinceMs != null) {
      long remaining = 19800000L - totalPausedMs;
      long safe = remaining;
      if (safe < 0) safe = 0L;
      cutoffAt = saturatingAdd(pausedSinceMs, safe);
    }
    return cutoffAt == null ? watchdogAt : Math.min(watchdogAt, cutoffAt);
  }

  /**
   * A result with no attempt, reporting the stored deadline and whether the session is active and
   * still waiting on its start obligation.
   */
  public static PollResult buildStartResult(ServiceSession session) {
    return new PollResult(
        null,
        session.nextDeadline,
        session.isActive() && session.isStartObligationPending(),
        session.isActive());
  }

  /**
   * The last flag is true only when the session is inactive and no attempt is outstanding.
   */
  public final DownloadForegroundGuardSnapshot snapshot() {
    return new DownloadForegroundGuardSnapshot(
        owner, state, foregroundPhase, stopReason, state == InstanceState.DESTROY_REQUESTED, (!isActive() && currentAttempt == null));
  }

  /**
   * Uses the same paused-time arithmetic as checkEarlyCutoff but changes no state, and reports the
   * remaining budget clamped at 0.
   */
  public final SessionSnapshot toSnapshot(long nowMs) {
    requireNonNegative(nowMs);
    long pausedMsNow =
        pausedSinceMs != null
            ? (nowMs < pausedSinceMs ? pausedSinceMs : nowMs) - pausedSinceMs
            : 0L;
    long totalPausedMs2 =
        totalPausedMs <= Long.MAX_VALUE - pausedMsNow
            ? totalPausedMs + pausedMsNow
            : Long.MAX_VALUE;
    long remainingMs = 19800000L - totalPausedMs2;
    return new SessionSnapshot(
        sessionId,
        owner,
        state,
        foregroundLevel,
        foregroundPhase,
        stopReason,
        destroyRequestedAt,
        stopMode,
        foregroundCount,
        serviceCount,
        startResult,
        stopResult,
        currentAttempt,
        nextDeadline,
        foregroundRequested,
        totalPausedMs2,
        remainingMs < 0L ? 0L : remainingMs,
        destroyed,
        (!isActive() && currentAttempt == null));
  }

  public static void requireNonNegative(long nowMs) {
    if (nowMs < 0) throw new IllegalArgumentException("Failed requirement.");
  }

  /**
   * Ranks stop reasons: 3 for system timeouts, 2 for failures and early cutoff, 1 for stale or
   * idle stops. Any other non-blank reason, including destroy_requested, counts as 2; a blank
   * reason counts as 0.
   */
  public static int priorityOf(String reason) {
    switch (reason) {
      case "system_timeout":
      case "system_timeout_latch_failed":return 3;
      case "physical_registration_failed":
      case "early_cutoff":
      case "foreground_start_failed":return 2;
      case "stale_start":
      case "idle_stop":return 1;
    }
    return StringsKt.isBlank(reason) ? 0 : 2;
  }
}
