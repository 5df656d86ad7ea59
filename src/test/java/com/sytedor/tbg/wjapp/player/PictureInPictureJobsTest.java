/*
 * Drives the picture-in-picture flow through the shared PlayerJobs harness. Each case opens a core
 * on the local HLS server and calls m11 on x0.m0. It then plays the system's part by hand: it
 * creates the window's surface, switches picture-in-picture on or off and steps MainActivity's
 * lifecycle. Checks read the core's surfaceOwner and released flag, FlutterHostTracker's static
 * flags, started intents and x0.e0 snapshots. openWithView, enterPip and pass fix the order these
 * steps need. start and stop give each case a fresh harness and server, because the core holder
 * and the tracker are process-wide.
 */
package com.sytedor.tbg.wjapp.player;

import static com.sytedor.tbg.wjapp.player.PlayerJobs.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Rational;
import android.view.Surface;
import android.view.SurfaceHolder;
import com.sytedor.tbg.wjapp.LauncherActivity;
import com.sytedor.tbg.wjapp.MainActivity;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Picture-in-picture: m11 on x0.m0 starts PipPlayerActivity, which takes the player's output while
 * in picture-in-picture and offers remote actions; leaving it hands playback back to the Flutter
 * host through PlayerLaunchActivity, or through the launcher's warm route.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureInPictureJobsTest {
    /**
     * Compared as strings with activity class names and started components, not loaded as classes.
     */
    private static final String MAIN = "com.sytedor.tbg.wjapp.MainActivity";
    private static final String PIP = "com.sytedor.tbg.wjapp.player.PipPlayerActivity";
    private PlayerJobs jobs;
    private MockWebServer server;

    @Before
    public void start() throws Exception {
        jobs = PlayerJobs.start();
        server = PlayerJobs.media();
    }

    @After
    public void stop() throws Exception {
        // Closing the harness releases the shared core and resets the tracker before the server
        // goes down, so the next case starts with no core and no picture-in-picture state.
        jobs.close();
        server.shutdown();
    }


    /**
     * Listens on x0.e0 first so later snapshots are recorded, then opens an HLS core and lends it
     * view 3 at 640x360. It waits up to 5 s for k32 to reach 3, and the returned core then has
     * surfaceOwner "flutter:3".
     */
    private PlayerCore openWithView() throws Exception {
        jobs.phone.dart().listenFromDart("x0.e0", null);
        jobs.call("m0", PlayerJobs.args("k0", server.url("/index.m3u8").toString(), "k2", "hls"));
        jobs.phone.view("x0.v0", 3, 640, 360);
        jobs.awaitState(s -> num(s, "k32") == 3, 5000);
        return NativePlayerCoreHolder.INSTANCE.current();
    }

    /** The system's surface of the window's SurfaceView (Robolectric's holder has none). */
    private static SurfaceHolder holder(Surface surface) {
        // Only getSurface and getSurfaceFrame are answered, with a frame matching the 640x360
        // view; every other method gets null, which for a primitive return type throws
        // NullPointerException.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface
                        : method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 640, 360) : null);
    }

    /** m11, the window it starts, the system putting it in picture-in-picture and the host behind. */
    private PipPlayerActivity enterPip(Surface surface) throws Exception {
        // Asks for 16:9 through k15 and k16; the settle after it lets the started window be
        // created before it is looked up by class name.
        assertEquals("accepted", jobs.call("m11", PlayerJobs.args("k15", 16, "k16", 9)).get("k11"));
        jobs.phone.settle(100);
        PipPlayerActivity pip = (PipPlayerActivity) jobs.phone.activity(PIP).get();
        // The surface is handed over before picture-in-picture starts, and the host is paused and
        // stopped only after it, the order the full hand-back case checks step by step.
        pip.surfaceCreated(holder(surface));
        jobs.phone.pip(true);
        jobs.phone.lifecycle("pause", MAIN);
        jobs.phone.lifecycle("stop", MAIN);
        jobs.phone.settle(100);
        return pip;
    }

    /** Lets ms pass on the phone's clock, then runs what that started or finished. */
    private void pass(long ms) throws Exception {
        // Advances the main looper's clock by ms and runs the tasks that fall due, then settles so
        // work they posted also runs; the cases give 600 ms for the window to finish and a
        // deferred release to happen.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        jobs.phone.settle(20);
    }

    /**
     * Counts entries of phone.activities whose activity class name equals className exactly.
     */
    private int count(String className) {
        int n = 0;
        for (ActivityController<? extends Activity> c : jobs.phone.activities) {
            if (c.get().getClass().getName().equals(className)) n++;
        }
        return n;
    }

    @Test
    public void m11AcceptsOneEnterAtATimeWithAHostAndACore() throws Exception {
        PackageManager pm = jobs.phone.app.getPackageManager();
        // With the feature off, m10 answers false and m11 answers "unsupported" even though no
        // core exists yet.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertEquals(false, jobs.reply("m10", null).result);
        assertEquals("unsupported", jobs.call("m11", null).get("k11"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, jobs.reply("m10", null).result);

        // With the feature on but no core, m11 refuses with k55 false and "player_not_ready".
        Map<String, Object> noCore = jobs.call("m11", null);
        assertEquals(false, noCore.get("k55"));
        assertEquals("player_not_ready", noCore.get("k11"));

        jobs.call("m0", PlayerJobs.args("k0", server.url("/index.m3u8").toString(), "k2", "hls"));
        // Trace of the intent extras: k15 0 becomes x0 1, k16 9 stays x1 9, and k17 true becomes
        // x2 true.
        Map<String, Object> accepted = jobs.call("m11", PlayerJobs.args("k15", 0, "k16", 9, "k17", true));
        assertEquals(true, accepted.get("k55"));
        assertEquals("accepted", accepted.get("k11"));
        Intent started = shadowOf(jobs.phone.app).peekNextStartedActivity();
        assertEquals(PIP, started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("x0", -1));
        assertEquals(9, started.getIntExtra("x1", -1));
        assertTrue(started.getBooleanExtra("x2", false));
        // The flags must equal exactly these two; any extra flag fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        // No settle has run, so the first enter is still pending and a second m11 is refused.
        assertEquals("enter_in_flight", jobs.call("m11", null).get("k11"));

        // a release that may wait is parked while the window is on its way
        Map<String, Object> release = jobs.call("m13", PlayerJobs.args("k19", true));
        // k50 true with k52 "pip_transition" marks the release as held back, and m12 still returns
        // a snapshot, so the core lives.
        assertEquals(true, release.get("k50"));
        assertEquals("pip_transition", release.get("k52"));
        assertNotNull(jobs.call("m12", null));

        // Once the host finishes, m11 answers "no_flutter_host" rather than "enter_in_flight".
        jobs.phone.activity(MAIN).get().finish();
        assertEquals("no_flutter_host", jobs.call("m11", null).get("k11"));
    }

    @Test
    public void theWindowsBufferFollowsTheAspectOnlyWhenAsked() throws Exception {
        jobs.call("m0", PlayerJobs.args("k0", server.url("/index.m3u8").toString(), "k2", "hls"));
        // Each row is x0, x1, sized flag, expected width and expected height. Sized 9:16 gives
        // 360x640, and unsized ignores the ratio and keeps 640x360. 32:9 and 1:5 come out near
        // 2.39:1 and 1:2.39 (640/268 ≈ 2.39) rather than the asked ratios.
        int[][] cases = {{9, 16, 1, 360, 640}, {9, 16, 0, 640, 360}, {32, 9, 1, 640, 268}, {1, 5, 1, 268, 640}};
        for (int[] c : cases) {
            Intent intent = new Intent(jobs.phone.app, PipPlayerActivity.class)
                    .putExtra("x0", c[0]).putExtra("x1", c[1]).putExtra("x2", c[2] == 1);
            // The window is built straight from an intent, without m11, and only created; it is
            // destroyed before the next row so windows don't accumulate.
            ActivityController<PipPlayerActivity> window = Robolectric.buildActivity(PipPlayerActivity.class, intent).create();
            // Labels each assertion with its row so a failure names the case.
            String name = c[0] + ":" + c[1] + (c[2] == 1 ? " sized" : "");
            assertEquals(name, c[3], window.get().videoWidth);
            assertEquals(name, c[4], window.get().videoHeight);
            window.destroy();
        }
    }

    @Test
    public void pictureInPictureTakesTheOutputAndHandsItBack() throws Exception {
        PlayerCore core = openWithView();
        assertEquals("flutter:3", core.surfaceOwner);
        Surface pipSurface = new Surface(new SurfaceTexture(7));

        assertEquals("accepted", jobs.call("m11", PlayerJobs.args("k15", 16, "k16", 9, "k17", true)).get("k11"));
        jobs.phone.settle(100);
        PipPlayerActivity pip = (PipPlayerActivity) jobs.phone.activity(PIP).get();
        // Accepting m11 also moves the host's task to the back.
        assertTrue(shadowOf(jobs.phone.activity(MAIN).get()).isTaskMovedToBack());
        // its surface waits until the window is in picture-in-picture
        pip.surfaceCreated(holder(pipSurface));
        assertEquals("flutter:3", core.surfaceOwner);
        jobs.phone.pip(true);
        // Only once picture-in-picture starts does the window's ownerTag replace the view's.
        assertEquals(pip.ownerTag, core.surfaceOwner);
        // The k34 snapshot and pipActive confirm that the mode change reached Dart and the
        // tracker.
        jobs.awaitSnapshot(s -> Boolean.TRUE.equals(s.get("k34")), 1000);
        assertTrue(FlutterHostTracker.pipActive);
        jobs.phone.lifecycle("pause", MAIN);
        jobs.phone.lifecycle("stop", MAIN);

        // Parameters come from the current snapshot: the 16:9 ratio asked at enter, three remote
        // actions with "Pause" second, and a close action.
        PictureInPictureParams params = pip.buildPipParams(core.snapshot());
        assertEquals(new Rational(16, 9), params.getAspectRatio());
        assertEquals(3, params.getActions().size());
        assertEquals("Pause", params.getActions().get(1).getTitle());
        assertNotNull(params.getCloseAction());

        // the remote actions
        jobs.phone.app.sendBroadcast(new Intent("com.sytedor.tbg.wjapp.x0.a1").setPackage(jobs.phone.app.getPackageName()));
        jobs.phone.settle(50);
        assertEquals(false, jobs.call("m12", null).get("k6"));
        // m4 asks for 10,000 ms on a 4 s playlist; a0 then lands at 0 and a2 at 3,999 ms.
        jobs.call("m4", PlayerJobs.args("k12", 10_000));
        jobs.phone.app.sendBroadcast(new Intent("com.sytedor.tbg.wjapp.x0.a0").setPackage(jobs.phone.app.getPackageName()));
        jobs.phone.settle(50);
        assertEquals(0L, num(jobs.call("m12", null), "k12"));
        jobs.phone.app.sendBroadcast(new Intent("com.sytedor.tbg.wjapp.x0.a2").setPackage(jobs.phone.app.getPackageName()));
        jobs.phone.settle(50);
        // forward stops at the playlist's end (4 s; media3 keeps a seek 1 us short of it)
        assertEquals(3_999L, num(jobs.call("m12", null), "k12"));

        // leaving picture-in-picture hands playback back through the trampoline
        jobs.phone.pip(false);
        // Leaving picture-in-picture sets restoring, saves the core's coreId and playerInstanceId,
        // and frees the surface; a later surfaceChanged from the window doesn't take it back.
        assertTrue(FlutterHostTracker.restoring);
        assertEquals(Long.valueOf(core.coreId), FlutterHostTracker.savedFirst);
        assertEquals(Long.valueOf(core.playerInstanceId), FlutterHostTracker.savedSecond);
        assertNull(core.surfaceOwner);
        pip.surfaceChanged(holder(pipSurface), 0, 640, 360);
        assertNull(core.surfaceOwner);
        // The trampoline's x0 extra names the event that started it, and after settling no
        // PlayerLaunchActivity remains.
        Intent trampoline = shadowOf(jobs.phone.app).peekNextStartedActivity();
        assertEquals(PlayerLaunchActivity.class.getName(), trampoline.getComponent().getClassName());
        assertEquals("X0.onPictureInPictureModeChanged", trampoline.getStringExtra("x0"));
        jobs.phone.settle(50);
        assertEquals(0, count(PlayerLaunchActivity.class.getName()));

        // Host start and resume end the restore: a snapshot with k35 at 1 and a k36 value arrives,
        // and restoring clears.
        jobs.phone.lifecycle("start", MAIN);
        jobs.phone.lifecycle("resume", MAIN);
        assertTrue(FlutterHostTracker.hostResumed);
        Map<?, ?> restored = jobs.awaitSnapshot(s -> num(s, "k35") == 1, 1000);
        assertNotNull(restored.get("k36"));
        assertFalse(FlutterHostTracker.restoring);
        // A new view 4 takes the surface as "flutter:4"; 600 ms later the window is gone and the
        // core still lives.
        jobs.phone.view("x0.v0", 4, 640, 360);
        assertEquals("flutter:4", core.surfaceOwner);
        pass(600);
        assertEquals(0, count(PIP));
        assertFalse(core.released);
    }

    @Test
    public void theLauncherAsksAPictureInPictureWindowToHandBack() throws Exception {
        PlayerCore core = openWithView();
        PipPlayerActivity pip = enterPip(new Surface(new SurfaceTexture(7)));
        // Kept so the case can show the launcher adds no MainActivity while a window is in
        // picture-in-picture.
        int mains = count(MAIN);

        // Launching LauncherActivity during picture-in-picture takes the warm route: the launcher
        // finishes itself, the window's hostResumed is set and pipActive clears.
        jobs.phone.launch(new Intent().setClassName(jobs.phone.app, LauncherActivity.class.getName()));
        jobs.phone.settle(100);
        assertEquals(mains, count(MAIN));
        assertEquals(0, count(LauncherActivity.class.getName()));
        assertTrue(pip.hostResumed);
        assertFalse(FlutterHostTracker.pipActive);
        Map<?, ?> restored = jobs.awaitSnapshot(s -> num(s, "k35") == 1, 1000);
        // k36 must start with the launcher's route string; the full value serves as the failure
        // message.
        assertTrue((String) restored.get("k36"), ((String) restored.get("k36")).startsWith("X0.flutterHostForeground:LauncherActivity"));
        assertFalse(FlutterHostTracker.restoring);
        pass(600);
        assertEquals(0, count(PIP));
        assertFalse(core.released);

        // with nothing in picture-in-picture the launcher starts the Flutter host
        jobs.phone.launch(new Intent().setClassName(jobs.phone.app, LauncherActivity.class.getName()));
        jobs.phone.settle(100);
        assertEquals(mains + 1, count(MAIN));
    }

    @Test
    public void aReleaseInPictureInPictureWaitsForTheWindowToClose() throws Exception {
        PlayerCore core = openWithView();
        enterPip(new Surface(new SurfaceTexture(7)));

        // During picture-in-picture, m15 with k20 true and reason "background" doesn't park (k53
        // false) but defers (k54 true) with k52 "pip_active"; the core stays.
        Map<String, Object> parked = jobs.call("m15", PlayerJobs.args("k20", true, "k11", "background"));
        assertEquals(false, parked.get("k53"));
        assertEquals(true, parked.get("k54"));
        assertEquals("pip_active", parked.get("k52"));
        assertFalse(core.released);

        // the window's close action hands back and finishes it; then the release happens
        jobs.phone.app.sendBroadcast(new Intent("com.sytedor.tbg.wjapp.x0.a3").setPackage(jobs.phone.app.getPackageName()));
        // The close action alone doesn't release; the host must come back first.
        jobs.phone.settle(50);
        assertFalse(core.released);
        jobs.phone.lifecycle("start", MAIN);
        jobs.phone.lifecycle("resume", MAIN);
        // After host start, resume and 600 ms, the window is gone, the deferred release has run
        // and m12 returns null.
        pass(600);
        assertEquals(0, count(PIP));
        assertTrue(core.released);
        assertNull(jobs.call("m12", null));
    }
}
