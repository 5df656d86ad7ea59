package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.foreground.TimeoutEvent;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the download foreground journal leaves in SharedPreferences for the next process. A plain
 * Application is enough: the journal needs only a Context, not the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JournalTest {

    @Test
    public void eachWriteReplacesTheWholeRecord() {
        Context context = RuntimeEnvironment.getApplication();
        AnimatedValue journal = new AnimatedValue(context);
        SharedPreferences prefs = journal.store;

        TimeoutEvent close = new TimeoutEvent(12L, 4L, "early_cutoff", Arrays.asList("a", " ", "b"), true);
        assertTrue(journal.writeCloseEvent(close, true));
        assertEquals(1, prefs.getInt("version", 0));
        assertEquals("BLOCKED", prefs.getString("state", null));
        assertEquals(4L, prefs.getLong("generation", 0L));
        assertEquals(12L, prefs.getLong("last_event_id", 0L));
        assertEquals(4L, prefs.getLong("event_generation", 0L));
        assertEquals("early_cutoff", prefs.getString("reason", null));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs.getStringSet("task_ids", null));
        assertTrue(prefs.getBoolean("pending_event", false));

        // Acknowledged: the same close, no longer pending.
        assertTrue(journal.writeCloseEvent(close, false));
        assertFalse(prefs.getBoolean("pending_event", true));

        // Reopened: nothing of the close stays, and the event id never goes below 0.
        assertTrue(journal.writeStoppedOpen(5L, -1L));
        assertEquals("IDLE_CLEAN", prefs.getString("state", null));
        assertEquals(5L, prefs.getLong("generation", 0L));
        assertEquals(0L, prefs.getLong("last_event_id", -1L));
        assertFalse(prefs.contains("reason"));
        assertFalse(prefs.contains("task_ids"));
        assertFalse(prefs.contains("pending_event"));
    }
}
