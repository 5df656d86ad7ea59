package app.journal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.foreground.RecoverySnapshot;
import app.foreground.TimeoutEvent;
import kotlin.collections.EmptyList;
import kotlin.text.StringsKt;

/**
 * The download foreground journal: one SharedPreferences record that survives a process death and
 * tells XhtApplication how to rebuild the timeout gate. Every write replaces the whole record
 * (clear, then the keys of one state) and is committed synchronously, so the caller learns whether
 * it reached the disk before it moves the gate on.
 *
 * States (EngineState names): ACTIVE_DIRTY while a service start is under way (written by
 * StartJournalTask), IDLE_CLEAN when the gate is stopped open, BLOCKED while a close event waits
 * for Dart.
 */
public final class AnimatedValue {
    public static final String PREFS_NAME = "xht_download_foreground_journal";
    public static final int VERSION = 1;

    public final SharedPreferences store;

    public AnimatedValue(Context context) {
        this.store = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The gate is stopped open at generation; no service and no pending event. lastEventId is the
     * highest event id handed out so far (never stored below 0), so a later close gets a fresh id.
     */
    public boolean writeStoppedOpen(long generation, long lastEventId) {
        return store.edit().clear()
                .putInt("version", VERSION)
                .putString("state", "IDLE_CLEAN")
                .putLong("generation", generation)
                .putLong("last_event_id", lastEventId < 0L ? 0L : lastEventId)
                .commit();
    }

    /**
     * The gate is blocked by event. pendingEvent says whether Dart still has to acknowledge it:
     * true until an ackTimeout is confirmed, after which the event is kept as acknowledged.
     * Blank task ids are not stored.
     */
    public boolean writeCloseEvent(TimeoutEvent event, boolean pendingEvent) {
        Set<String> taskIds = new LinkedHashSet<>();
        List ids = event.taskIds == null ? EmptyList.INSTANCE : event.taskIds;
        for (Object id : ids) {
            if (id != null && !StringsKt.isBlank(id.toString())) {
                taskIds.add(id.toString());
            }
        }
        return store.edit().clear()
                .putInt("version", VERSION)
                .putString("state", "BLOCKED")
                .putLong("generation", event.generation)
                .putLong("last_event_id", event.eventId)
                .putLong("event_generation", event.generation)
                .putString("reason", event.reason)
                .putStringSet("task_ids", taskIds)
                .putBoolean("pending_event", pendingEvent)
                .commit();
    }

    /**
     * What a process start restores when the journal cannot be trusted as clean: no record, an
     * unreadable one, a start that never finished (ACTIVE_DIRTY) or a stale blocked record. The gate
     * comes back BLOCKED with a new "unclean_shutdown" event one past the last event id, which Dart
     * must acknowledge before the next generation opens. No task ids are known, so the event asks
     * Dart to reconstruct all tasks.
     */
    public static RecoverySnapshot uncleanShutdown(long generation, long lastEventId) {
        long eventId = lastEventId < 0L ? 1L : (lastEventId == Long.MAX_VALUE ? Long.MAX_VALUE : lastEventId + 1L);
        return new RecoverySnapshot(generation < 1L ? 1L : generation, true, "unclean_shutdown", eventId,
                EmptyList.INSTANCE, true);
    }
}
