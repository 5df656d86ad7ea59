/*
 * Exercises x0.m0 end to end through PlayerJobs: calls go in as Dart would send them, and the
 * reply maps, errors and recorded x0.e0 snapshots are checked by their k-keys. The cases cover
 * refusals without a core, how m0 reuses or replaces the process-wide core by backend, and control
 * replies. They also cover snapshot delivery between listen and cancel, identity checks on release
 * and park, and the x0.v0 view's surface. Media comes from a local MockWebServer or from a WAV in
 * a temporary folder, and each case gets a fresh harness that close resets.
 */
package com.sytedor.tbg.wjapp.player;

import static com.sytedor.tbg.wjapp.player.PlayerJobs.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartMessenger;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native player's channel x0.m0 (m0..m15), its snapshot stream x0.e0 and its view x0.v0. */
@RunWith(RobolectricTestRunner.class)
public class PlayerChannelJobsTest {
    /**
     * Holds the WAV written for the mpv case; JUnit deletes it after each case.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PlayerJobs jobs;
    private MockWebServer server;

    @Before
    public void start() throws Exception {
        jobs = PlayerJobs.start();
        server = PlayerJobs.media();
    }

    @After
    public void stop() throws Exception {
        jobs.close();
        server.shutdown();
    }


    /**
     * Absolute URL on the server's ephemeral port.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void withoutACoreOnlyTheQueriesAnswer() throws Exception {
        // With no core, m12 succeeds with a null result, while m1 to m9 fail with
        // NATIVE_PLAYER_NO_CORE even when given valid arguments.
        assertNull(jobs.call("m12", null));
        for (String method : new String[] {"m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9"}) {
            DartMessenger.Reply reply = jobs.reply(method, PlayerJobs.args("k0", url("/index.m3u8"), "k12", 5, "k14", "cover"));
            assertEquals(method, "NATIVE_PLAYER_NO_CORE", reply.errorCode);
        }
        // m13 and m14 don't fail without a core; they report k52 "current_null", and m14 echoes
        // its k11 reason.
        Map<String, Object> release = jobs.call("m13", null);
        assertEquals("current_null", release.get("k52"));
        assertEquals(false, release.get("k51"));
        Map<String, Object> park = jobs.call("m14", PlayerJobs.args("k11", "home"));
        assertEquals("current_null", park.get("k52"));
        assertEquals(false, park.get("k53"));
        assertEquals("home", park.get("k11"));

        // A URL made only of spaces counts as missing.
        DartMessenger.Reply blank = jobs.reply("m0", PlayerJobs.args("k0", "  ", "k1", "mpv"));
        assertEquals("NATIVE_PLAYER_BAD_ARGS", blank.errorCode);
        assertEquals("url is required", blank.errorMessage);
    }

    @Test
    public void openReusesTheCoreOfTheSameBackendAndReplacesAnother() throws Exception {
        File tone = PlayerJobs.writeWav(folder.getRoot(), 500);
        // k1 " MPV " still selects mpv, so the backend name is trimmed and matched regardless of
        // case; k27 echoes the source.
        Map<String, Object> local = jobs.call("m0", PlayerJobs.args("k0", tone.getPath(), "k1", " MPV ", "k6", false));
        assertEquals("mpv", local.get("k25"));
        assertEquals(tone.getPath(), local.get("k27"));
        PlayerCore mpvCore = NativePlayerCoreHolder.INSTANCE.current();

        Map<String, Object> remote = jobs.call("m0", PlayerJobs.args("k0", url("/tone.wav"), "k1", "mpv", "k6", false));
        // A second m0 on the same backend keeps k23, k24 and k26 and only changes the source in
        // k27.
        assertEquals(local.get("k23"), remote.get("k23"));
        assertEquals(local.get("k24"), remote.get("k24"));
        assertEquals(local.get("k26"), remote.get("k26"));
        assertEquals(url("/tone.wav"), remote.get("k27"));

        // Switching to exoplayer gives a new k23 and k24 and releases both the old core and its
        // mpv backend.
        Map<String, Object> exo = jobs.call("m0", PlayerJobs.args("k0", url("/index.m3u8"), "k2", "hls"));
        assertEquals("exoplayer", exo.get("k25"));
        assertNotEquals(remote.get("k23"), exo.get("k23"));
        assertNotEquals(remote.get("k24"), exo.get("k24"));
        assertTrue(mpvCore.released);
        assertTrue(((MpvPlayerBackend) mpvCore.backend()).released);
        // Each of these keys is present in the open reply.
        for (String key : new String[] {"k23", "k24", "k25", "k26", "k27", "k32", "k41", "k48"}) {
            assertTrue(key, exo.containsKey(key));
        }
        assertEquals(exo.get("k23"), jobs.call("m12", null).get("k23"));
    }

    @Test
    public void controlsReplyWithTheChangedSnapshot() throws Exception {
        jobs.call("m0", PlayerJobs.args("k0", url("/index.m3u8"), "k2", "hls", "k6", true));
        // Controls are sent only after k32 reaches 3.
        jobs.awaitState(s -> num(s, "k32") == 3, 5000);

        // Each control replies with the snapshot after the change: m3 gives k6 false and m2 gives
        // true, while m5's k13 of 1.5 comes back as k7, a different key from its argument.
        assertEquals(false, jobs.call("m3", null).get("k6"));
        assertEquals(true, jobs.call("m2", null).get("k6"));
        assertEquals(200L, num(jobs.call("m4", PlayerJobs.args("k12", 200)), "k12"));
        assertEquals(1.5f, ((Number) jobs.call("m5", PlayerJobs.args("k13", 1.5)).get("k7")).floatValue(), 0f);
        assertEquals(0.5f, ((Number) jobs.call("m6", PlayerJobs.args("k8", 0.5)).get("k8")).floatValue(), 0f);
        assertEquals(true, jobs.call("m7", PlayerJobs.args("k10", true)).get("k10"));
        assertEquals(true, jobs.call("m8", PlayerJobs.args("k9", true)).get("k9"));
        assertNotNull(jobs.call("m9", PlayerJobs.args("k14", "cover")));
        // m9 rejects an unknown mode with NATIVE_PLAYER_BAD_ARGS.
        DartMessenger.Reply bogus = jobs.reply("m9", PlayerJobs.args("k14", "bogus"));
        assertEquals("NATIVE_PLAYER_BAD_ARGS", bogus.errorCode);

        // the settings survive into the next snapshot that Dart gets
        Map<String, Object> state = jobs.call("m12", null);
        assertEquals(true, state.get("k9"));
        assertEquals(true, state.get("k10"));
        assertEquals(1.5f, ((Number) state.get("k7")).floatValue(), 0f);
    }

    @Test
    public void snapshotsReachDartOnListenAndOnEachChange() throws Exception {
        Map<String, Object> opened = jobs.call("m0", PlayerJobs.args("k0", url("/index.m3u8"), "k2", "hls"));
        // Opening alone sends nothing, because no one listens on x0.e0 yet.
        assertTrue(jobs.snapshots.isEmpty());

        jobs.phone.dart().listenFromDart("x0.e0", null);
        // Listening at once delivers exactly one snapshot, for the open core.
        assertEquals(1, jobs.snapshots.size());
        assertEquals(opened.get("k23"), jobs.snapshots.get(0).get("k23"));

        jobs.call("m3", null);
        jobs.awaitSnapshot(s -> Boolean.FALSE.equals(s.get("k6")), 1000);
        jobs.call("m2", null);
        // m2's snapshot is already the last one recorded when its call returns, with no waiting.
        Map<?, ?> playing = jobs.snapshots.get(jobs.snapshots.size() - 1);
        assertEquals(true, playing.get("k6"));

        // After cancel, changes no longer reach the recorder.
        jobs.phone.dart().cancelFromDart("x0.e0", null);
        int seen = jobs.snapshots.size();
        jobs.call("m3", null);
        assertEquals(seen, jobs.snapshots.size());
    }

    @Test
    public void releaseChecksTheCoreItNames() throws Exception {
        Map<String, Object> opened = jobs.call("m0", PlayerJobs.args("k0", url("/index.m3u8"), "k2", "hls"));
        long coreId = num(opened, "k23");

        // A k21 one above the open core's id is refused as "identity_mismatch", and the core
        // survives.
        Map<String, Object> mismatch = jobs.call("m13", PlayerJobs.args("k21", coreId + 1, "k11", "route"));
        assertEquals("identity_mismatch", mismatch.get("k52"));
        assertEquals(false, mismatch.get("k51"));
        assertNotNull(jobs.call("m12", null));

        // With matching k21 and k22 the release succeeds, echoes k11 and k23, and leaves no core.
        Map<String, Object> released = jobs.call("m13", PlayerJobs.args("k21", coreId, "k22", opened.get("k24"), "k11", "route"));
        assertEquals(true, released.get("k51"));
        assertNull(released.get("k52"));
        assertEquals("route", released.get("k11"));
        assertEquals(coreId, num(released, "k23"));
        assertNull(jobs.call("m12", null));
    }

    @Test
    public void parkKeepsTheCorePaused() throws Exception {
        Map<String, Object> opened = jobs.call("m0", PlayerJobs.args("k0", url("/index.m3u8"), "k2", "hls", "k6", true));

        // m14 with a k22 one above the open core's value is refused the same way.
        Map<String, Object> mismatch = jobs.call("m14", PlayerJobs.args("k22", num(opened, "k24") + 1));
        assertEquals("identity_mismatch", mismatch.get("k52"));
        assertEquals(false, mismatch.get("k53"));

        // Outside picture-in-picture, m15 parks at once (k53 true, k54 false); the core keeps its
        // k23 and is paused.
        Map<String, Object> parked = jobs.call("m15", PlayerJobs.args("k11", "background", "k20", true));
        assertEquals(true, parked.get("k53"));
        assertEquals(false, parked.get("k54"));
        assertNull(parked.get("k52"));
        Map<String, Object> state = jobs.call("m12", null);
        assertEquals(opened.get("k23"), state.get("k23"));
        assertEquals(false, state.get("k6"));
    }

    @Test
    public void theViewLendsItsSurfaceUntilDisposed() throws Exception {
        jobs.call("m0", PlayerJobs.args("k0", url("/index.m3u8"), "k2", "hls"));
        // k37 tells whether a view lends the core a surface.
        assertEquals(false, jobs.call("m12", null).get("k37"));

        jobs.phone.view("x0.v0", 3, 640, 360);
        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        assertEquals(true, jobs.call("m12", null).get("k37"));
        assertEquals("flutter:3", core.surfaceOwner);

        // Disposing view 3 takes the surface back.
        jobs.phone.disposeView(3);
        assertEquals(false, jobs.call("m12", null).get("k37"));
        assertNull(core.surfaceOwner);
    }
}
