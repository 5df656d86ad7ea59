/*
 * Tracks one foreground gate: its state, generation, start and stop tokens, task sets, and a
 * pending close event with numbered ids. The constructor can restore a closing gate, either
 * re-emitting its close event or treating the saved id as already accepted. beginClose opens a
 * close event, rearm attaches task ids and blocks the gate, and confirmOpen accepts the event by
 * id and generation. drainTasks hands over the active tasks of a start whose token matches.
 */
package app.foreground;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Foreground gate state; every transition is synchronized on this instance. */
public final class ForegroundSession {
	public final LinkedHashSet activeTasks = new LinkedHashSet();
	public final LinkedHashSet pendingTasks = new LinkedHashSet();
	public boolean deferred;

	public Long startToken;
	public Long stopToken;
	public ForegroundState2 state;

	public long generation;

	public String closeReason;

	public Long lastAccepted;
	public Long lastAcceptedGeneration;
	public long counter;
	public long sequence;
	public TimeoutEvent pendingClose;

	public ForegroundSession(long generation, boolean restoreClosing, String closeReason, long nextEventId, List restoredTaskIds, boolean shouldEmitClose) {
		this.state = restoreClosing ? ForegroundState2.BLOCKED : ForegroundState2.STOPPED_OPEN;
		// Generation is kept at 1 or above, so 0 or negative input becomes 1.
		this.generation = generation < 1 ? 1L : generation;
		this.closeReason = restoreClosing ? closeReason : "";

		// When a close will be re-emitted, the counter starts one below max(nextEventId, 1), so
		// the ++ below returns that id: nextEventId 5 gives counter 4 and close event 5. Otherwise
		// the counter is max(nextEventId, 0).
		long seq = !restoreClosing || !shouldEmitClose ? (nextEventId < 0 ? 0L : nextEventId) : (nextEventId < 1 ? 1L : nextEventId) - 1;
		this.counter = seq;

		this.pendingClose = restoreClosing && shouldEmitClose ? TimeoutEvent.withTaskIds(new TimeoutEvent(++this.counter, this.generation, closeReason, EmptyList.INSTANCE, true), CollectionsKt.distinct(restoredTaskIds)) : null;
		// A restored close that is not re-emitted treats nextEventId as already accepted: with 7,
		// confirmOpen(7, generation) succeeds and the next beginClose uses id 8.
		this.lastAccepted = restoreClosing && !shouldEmitClose && nextEventId > 0 ? nextEventId : null;
		this.lastAcceptedGeneration = this.lastAccepted != null ? this.generation : null;
	}

	public synchronized boolean confirmOpen(long eventId, long generation) {
		// Only a BLOCKED gate can be confirmed, so a CLOSING gate must be rearmed first.
		if (this.state != ForegroundState2.BLOCKED) {
			return false;
		}
		TimeoutEvent timeoutEvent = this.pendingClose;
		if (timeoutEvent != null) {
			if (timeoutEvent.eventId != eventId || timeoutEvent.generation != generation) {
				return false;
			}
			Long l = timeoutEvent.eventId;
			// The matching close is consumed and remembered, so a repeat confirmation with the
			// same pair still returns true but changes nothing.
			this.pendingClose = null;
			this.lastAccepted = l;
			this.lastAcceptedGeneration = timeoutEvent.generation;
			return true;
		}
		Long accepted = this.lastAccepted;
		Long acceptedGeneration = this.lastAcceptedGeneration;
		return accepted != null && eventId == accepted.longValue() && acceptedGeneration != null && generation == acceptedGeneration.longValue();
	}

	public synchronized TimeoutEvent beginClose(String reason) {
		// Repeated calls return the same event without using a new id or changing the reason.
		if (this.pendingClose != null) {
			return this.pendingClose;
		}
		// A blank reason becomes timeout, and the id comes from the shared counter, e.g. counter 4
		// gives id 5.
		String reason2 = StringsKt.isBlank(reason) ? "timeout" : reason;
		TimeoutEvent timeoutEvent = new TimeoutEvent(++this.counter, this.generation, reason2, EmptyList.INSTANCE, true);
		this.pendingClose = timeoutEvent;
		this.closeReason = reason2;
		this.state = ForegroundState2.CLOSING;
		return timeoutEvent;
	}

	public synchronized TimeoutEvent rearm(long eventId, Collection taskIds) {
		Intrinsics.checkNotNullParameter(taskIds, "taskIds");
		TimeoutEvent timeoutEvent = this.pendingClose;
		if (timeoutEvent == null) {
			return null;
		}
		// The id must match, and the event's generation must equal the session's current one; on a
		// mismatch every field is left untouched.
		if (timeoutEvent.eventId != eventId || timeoutEvent.generation != this.generation) {
			return null;
		}
		TimeoutEvent timeoutEvent2 = TimeoutEvent.withTaskIds(timeoutEvent, CollectionsKt.distinct(taskIds));
		this.pendingClose = timeoutEvent2;
		// Rearming wipes all task bookkeeping and both tokens before blocking, so no earlier start
		// token can later drain this gate.
		this.activeTasks.clear();
		this.pendingTasks.clear();
		this.deferred = false;
		this.startToken = null;
		this.stopToken = null;
		this.state = ForegroundState2.BLOCKED;
		return timeoutEvent2;
	}

	public synchronized List drainTasks(long generation, long startToken) {
		if (this.generation == generation) {
			Long token = this.startToken;
			// The generation, the start token and a starting state must all match; otherwise
			// nothing changes and an empty list is returned.
			if (token != null && token.longValue() == startToken && (state == ForegroundState2.PREPARING_START || state == ForegroundState2.STARTING)) {
				// The tasks are copied before the set is cleared, so the caller keeps them.
				List list = CollectionsKt.toList(activeTasks);
				activeTasks.clear();
				this.startToken = null;
				state = ForegroundState2.STOPPED_OPEN;
				return list;
			}
		}
		return EmptyList.INSTANCE;
	}

	public synchronized boolean isIdle() {
		// Idle means FOREGROUND with no active task, no pending task and no deferral.
		return state == ForegroundState2.FOREGROUND && activeTasks.isEmpty() && pendingTasks.isEmpty() && !deferred;
	}

	public synchronized GateSnapshot snapshot() {
		// The snapshot carries only the sizes of the task sets, not the sets themselves.
		return new GateSnapshot(state, generation, closeReason, startToken, stopToken, activeTasks.size(), pendingTasks.size(), deferred, pendingClose);
	}
}
