/*
 * Restores the download gate across simulated process restarts and reads it back over the "x0.d1"
 * channel. restart writes a chosen journal into the AnimatedValue preferences, resets the one-shot
 * ForegroundTimeoutTracker mark, unregisters the current tracker and reruns onCreate on the same
 * application. attach and gate then call attachAndSync and flatten its reply into one string that
 * a single assertEquals can check. The cases are journals that fall back to a blocked gate with an
 * unclean_shutdown event, a clean journal that opens the gate, and a blocked journal whose close
 * is either still pending or already acknowledged.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import app.journal.AnimatedValue;
import com.sytedor.tbg.wjapp.start.Phone;
import io.flutter.embedding.engine.dart.DartMessenger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the download gate is when the process starts again: XhtApplication restores it from the
 * journal that the last process left, and Dart reads it through attachAndSync on x0.d1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRestoreTest {
    /**
     * Created fresh for each test by startApp; every restart reuses this same application object
     * rather than building a new one.
     */
    private Phone phone;

    @Before
    public void startApp() throws Exception {
        phone = Phone.start(null);
    }

    /**
     * The process starts again with this journal (key, value, ...): XhtApplication.onCreate restores
     * once per process, so the test clears that mark first.
     */
    private void restart(Object... journal) {
        // clear() drops every key that an earlier restart wrote, so a key left out of the new
        // journal is really absent; restart() with no arguments gives an empty journal.
        SharedPreferences.Editor editor =
                phone.app.getSharedPreferences(AnimatedValue.PREFS_NAME, Context.MODE_PRIVATE).edit().clear();
        // Arguments come as key/value pairs; an odd count would read past the end at journal[i +
        // 1].
        for (int i = 0; i < journal.length; i += 2) {
            String key = (String) journal[i];
            Object value = journal[i + 1];
            // The Java type of each value picks the preference type: Integer for version, Long for
            // generations and event ids, Boolean for pending_event, String[] as a string set for
            // task_ids, and anything else is cast to String.
            if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof String[]) editor.putStringSet(key, new HashSet<>(Arrays.asList((String[]) value)));
            else editor.putString(key, (String) value);
        }
        // commit stores the values synchronously, so the journal is in place before onCreate reads
        // it below.
        editor.commit();
        // Without resetting the mark, onCreate would take the already-restored path and never read
        // the new journal.
        ForegroundTimeoutTracker.initialized.set(false);
        // Unregistering the current tracker first keeps a second set of lifecycle callbacks from
        // being added when onCreate runs again.
        phone.app.unregisterActivityLifecycleCallbacks(ForegroundTimeoutTracker.instance);
        phone.app.onCreate();
    }

    /**
     * Turns key/value pairs into an ordered argument map, sends the method on "x0.d1", and fails
     * at once when no reply came back instead of later on a null map.
     */
    private Map<?, ?> d1(String method, Object... keyValues) throws Exception {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        DartMessenger.Reply reply = phone.call("x0.d1", method, args);
        assertTrue(reply.replied);
        return (Map<?, ?>) reply.result;
    }

    private Map<?, ?> attach() throws Exception {
        // Protocol version 2 with the main role, used by every call in these tests.
        return d1("attachAndSync", "protocolVersion", 2, "role", "main");
    }

    /** The gate as attachAndSync shows it: phase, generation, reason and the pending event. */
    private String gate() throws Exception {
        Map<?, ?> a = attach();
        // Gives strings such as "blocked 3 unclean_shutdown {eventId=6, ...}"; when there is no
        // pending event the last part reads "null".
        return a.get("phase") + " " + a.get("generation") + " " + a.get("reason") + " " + Phone.show(a.get("pendingEvent"));
    }

    @Test
    public void aMissingDirtyOrUntrustedJournalRestoresABlockedGateWithAnUncleanShutdownEvent() throws Exception {
        // The leading space lets this follow "blocked N"; the two %d slots take the event id and
        // then the generation.
        String unclean = " unclean_shutdown {eventId=%d, generation=%d, reason=unclean_shutdown, taskIds=[], "
                + "reconstructAllTasks=true}";
        // An empty journal gives generation 1 with event id 1.
        restart();
        assertEquals("blocked 1" + String.format(unclean, 1, 1), gate());
        // A dirty journal keeps generation 3 and issues event id 6, one past the stored
        // last_event_id of 5.
        restart("version", 1, "state", "ACTIVE_DIRTY", "generation", 3L, "last_event_id", 5L);
        assertEquals("blocked 3" + String.format(unclean, 6, 3), gate());
        // A close of another generation, another version, an unknown state.
        restart("version", 1, "state", "BLOCKED", "generation", 3L, "last_event_id", 5L, "event_generation", 2L,
                "reason", "early_cutoff", "pending_event", false);
        // The stored close belongs to event_generation 2 rather than 3, so it is ignored and a new
        // unclean event 6 is issued.
        assertEquals("blocked 3" + String.format(unclean, 6, 3), gate());
        restart("version", 2, "state", "IDLE_CLEAN", "generation", 3L, "last_event_id", 5L);
        // Version 2 is not accepted, so even IDLE_CLEAN falls back to an unclean close; generation
        // 3 and event id 6 are still kept.
        assertEquals("blocked 3" + String.format(unclean, 6, 3), gate());
        restart("version", 1, "state", "RUNNING", "generation", 3L, "last_event_id", 5L);
        // Unlike the cases above, an unknown state drops back to generation 1 and event id 1.
        assertEquals("blocked 1" + String.format(unclean, 1, 1), gate());
    }

    @Test
    public void aCleanJournalRestoresAnOpenGateWhoseEventIdsGoOn() throws Exception {
        restart("version", 1, "state", "IDLE_CLEAN", "generation", 4L, "last_event_id", 7L);
        Map<?, ?> attached = attach();
        assertEquals("stopped_open", attached.get("phase"));
        assertEquals(4L, attached.get("generation"));
        assertEquals(false, attached.get("blocked"));
        assertNull(attached.get("pendingEvent"));
        // The next close gets id 8, one past the restored last_event_id of 7, so ids keep climbing
        // across the restart.
        assertEquals(8L, ForegroundTimeoutTracker.timeoutGate.beginClose("system_timeout").eventId);
    }

    @Test
    public void aBlockedJournalRestoresItsCloseStillPendingOrAlreadyAcknowledged() throws Exception {
        // The stored task ids include a blank entry and are out of order.
        restart("version", 1, "state", "BLOCKED", "generation", 5L, "last_event_id", 9L, "event_generation", 5L,
                "reason", "early_cutoff", "task_ids", new String[] {"b", " ", "a"}, "pending_event", true);
        // The blank id is dropped and the rest sorted to [a, b]; the event keeps id 9 itself
        // because the stored close is restored, not issued anew.
        assertEquals("blocked 5 early_cutoff {eventId=9, generation=5, reason=early_cutoff, taskIds=[a, b], "
                + "reconstructAllTasks=true}", gate());

        restart("version", 1, "state", "BLOCKED", "generation", 5L, "last_event_id", 9L, "event_generation", 5L,
                "reason", "early_cutoff", "task_ids", new String[] {"a"}, "pending_event", false);
        Map<?, ?> attached = attach();
        // pending_event false restores a gate that is still blocked but has nothing left to
        // deliver.
        assertEquals("blocked 5 early_cutoff null", gate());
        // Dart's acknowledgement of the stored event still counts, and the next generation opens.
        long owner = (Long) attached.get("ownerToken");
        // The acknowledgement needs the owner token from attachAndSync and the stored id 9 with
        // generation 5; it is still accepted after the restart.
        assertEquals(true, d1("ackTimeout", "ownerToken", owner, "eventId", 9L, "generation", 5L).get("acknowledged"));
        Map<?, ?> opened = d1("openNextGeneration", "ownerToken", owner, "actionId", "a1", "action", "resume_all");
        // Opening moves the generation from 5 to 6 and reports the reason "opened".
        assertEquals("opened 6", opened.get("reason") + " " + opened.get("generation"));
    }
}
