/*
 * Drives the isolated player engine through the Phone harness. "x0.i0" calls on the main engine
 * warm the engine or open a player activity, X3 for a light theme and X4 for a dark one, and warm
 * and open are passed to the player side over "x0.i1". Download calls made on "x0.i1" are sent
 * back to the main engine's "x0.i0". EngineManager keeps its state in static fields, which every
 * test resets first, and the main looper is advanced by hand to get past the 700 ms launch window
 * and the delayed engine destroy. The last test covers how a touch on a detached engine is
 * handled.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.sytedor.tbg.wjapp.start.Phone;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartMessenger;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The isolated player engine: x0.i0 warm/open, the X3/X4 hosts and their x0.i1 channel. */
@RunWith(RobolectricTestRunner.class)
public class IsolatedEngineJobsTest {
  /**
   * Fully qualified class names, matched against the live activities to count how many of each are
   * open.
   */
  private static final String MAIN = "com.sytedor.tbg.wjapp.MainActivity";
  private static final String X3 = "com.sytedor.tbg.wjapp.X3";
  private static final String X4 = "com.sytedor.tbg.wjapp.X4";

  /** The engine manager and the main-engine channel list are process-wide: each test starts clean. */
  @Before
  public void forgetEarlierEngines() {
    // These fields are static, so without this reset an engine or pending flag from an earlier
    // test would carry into the next one.
    EngineManager.engine = null;
    EngineManager.engineMode = null;
    EngineManager.dirty = false;
    EngineManager.destroyScheduled = false;
    EngineManager.pendingDestroy = null;
    EngineManager.activityStartPending = false;
    EngineManager.openDeliveryScheduled = false;
    EngineManager.pendingOpenArgs = null;
    EngineManager.hosts.clear();
    MainThreadHolder.pending.clear();
    // The engine is also cached under this key, so removing the entry keeps a stale engine from
    // being found through the cache.
    FlutterEngineCache.getInstance().remove("xht_isolated_player_engine");
  }

  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  private static List<String> sent(Phone phone, String prefix) {
    List<String> out = new ArrayList<>();
    // Copies the matching entries while holding the list's monitor, so the copy cannot interleave
    // with other code that locks phone.sent the same way.
    synchronized (phone.sent) {
      for (String s : phone.sent) if (s.startsWith(prefix)) out.add(s);
    }
    return out;
  }

  private static int count(Phone phone, String className) {
    int n = 0;
    // Compares the exact runtime class name, so a subclass of X3 or X4 would not be counted.
    for (var c : phone.activities) if (c.get().getClass().getName().equals(className)) n++;
    return n;
  }

  /** Opens the light player from Dart on the main engine and lets it come up. */
  private static Phone openLight() throws Exception {
    Phone phone = Phone.start(null);
    // Scripts the harness's answer to "open" calls it receives, so the open passed to the player
    // side succeeds.
    phone.answers.put("open", true);
    assertEquals(Boolean.TRUE, phone.call("x0.i0", "open", map("themeMode", "light", "videoId", "v1")).result);
    // Lets the activity launch and the open delivery run before the count is checked.
    phone.settle(100);
    assertEquals(1, count(phone, X3));
    return phone;
  }

  @Test
  public void warmCreatesTheIsolatedEngineOnceAndCachesIt() throws Exception {
    Phone phone = Phone.start(null);
    // A dark warm starts the engine at the isolatedPlayerMainDark entry point.
    assertEquals(Boolean.TRUE, phone.call("x0.i0", "warm", map("themeMode", "dark")).result);
    FlutterEngine engine = EngineManager.engine;
    assertNotNull(engine);
    assertEquals(
        "isolatedPlayerMainDark",
        engine.getDartExecutor().getDartEntrypoint().dartEntrypointFunctionName);
    assertSame(engine, FlutterEngineCache.getInstance().get("xht_isolated_player_engine"));

    // A second warm with another theme reuses the first engine, whose entry point stays dark, but
    // both warms still reach the player over "x0.i1".
    assertEquals(Boolean.TRUE, phone.call("x0.i0", "warm", map("themeMode", "light")).result);
    phone.settle(50);
    assertSame(engine, EngineManager.engine);
    assertEquals(
        Arrays.asList("x0.i1.warm {themeMode=dark}", "x0.i1.warm {themeMode=light}"),
        sent(phone, "x0.i1."));
  }

  @Test
  public void openLaunchesTheThemedPlayerOnceAndDeliversOpenOnce() throws Exception {
    Phone phone = Phone.start(null);
    phone.answers.put("open", true);
    assertEquals(Boolean.TRUE, phone.call("x0.i0", "open", map("themeMode", "light", "videoId", "v1")).result);
    // A second open while the launch is pending starts nothing more; its arguments replace the first.
    assertEquals(Boolean.TRUE, phone.call("x0.i0", "open", map("themeMode", "dark", "videoId", "v2")).result);
    phone.settle(100);
    // Only one player launches, and its class comes from the first open's light theme even though
    // the later open asked for dark.
    assertEquals(1, count(phone, X3));
    assertEquals(0, count(phone, X4));
    // Exactly one open is delivered, carrying the arguments of the second call (v2).
    assertEquals(Arrays.asList("x0.i1.open {themeMode=dark, videoId=v2}"), sent(phone, "x0.i1.open"));
    assertSame(
        EngineManager.engine, ((FlutterActivity) phone.activity(X3).get()).getFlutterEngine());

    // Once the launch is no longer pending (700 ms), a dark open launches X4 on the same engine.
    ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    // This open comes from Dart on the main activity's own engine messenger rather than through
    // phone.call.
    DartMessenger main = DartMessenger.of(((FlutterActivity) phone.activity(MAIN).get()).getFlutterEngine());
    assertEquals(Boolean.TRUE, main.callFromDart("x0.i0", "open", map("themeMode", "dark", "videoId", "v3")).result);
    phone.settle(100);
    // Past the launch window, a dark open launches X4, and the delivered opens grow to two.
    assertEquals(1, count(phone, X4));
    assertEquals(2, sent(phone, "x0.i1.open").size());
  }

  @Test
  public void downloadCallsGoToTheMainEngineWhileItIsThere() throws Exception {
    Phone phone = openLight();
    phone.answers.put("downloadSnapshot", map("tasks", new ArrayList<>()));
    // A String[] answer stands for an error reply; it comes back with code BUSY, message "try
    // later" and null details.
    phone.answers.put("downloadPause", new String[] {"BUSY", "try later"});
    assertEquals("{tasks=[]}", Phone.show(phone.call("x0.i1", "downloadSnapshot", map())));
    assertEquals(
        "error BUSY try later null",
        Phone.show(phone.call("x0.i1", "downloadPause", map("taskId", "t1"))));
    // Both calls are forwarded unchanged to "x0.i0" on the main engine, with the same method names
    // and arguments.
    assertEquals(
        Arrays.asList("x0.i0.downloadSnapshot {}", "x0.i0.downloadPause {taskId=t1}"),
        sent(phone, "x0.i0.download"));

    // Once the main activity is destroyed, download calls fail with MAIN_ENGINE_UNAVAILABLE
    // instead of being forwarded.
    phone.lifecycle("destroy", MAIN);
    assertEquals(
        "error MAIN_ENGINE_UNAVAILABLE Main engine channel unavailable null",
        Phone.show(phone.call("x0.i1", "downloadSnapshot", map())));
  }

  @Test
  public void finishClosesThePlayerAndTheEngineIsDestroyedLater() throws Exception {
    Phone phone = openLight();
    ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS); // the launch is no longer pending
    FlutterEngine engine = EngineManager.engine;
    // finish takes no arguments and returns true; the settle lets the player activity go away.
    assertEquals(Boolean.TRUE, phone.call("x0.i1", "finish", null).result);
    phone.settle(50);
    assertEquals(0, count(phone, X3));

    // After 1700 ms of looper time the engine is still there, and by 1900 ms it has been
    // destroyed, so the destroy delay falls between those two times.
    ShadowLooper.idleMainLooper(1700, TimeUnit.MILLISECONDS);
    assertSame(engine, EngineManager.engine);
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    assertNull(EngineManager.engine);
    // Destroying the engine also removes its cache entry.
    assertNull(FlutterEngineCache.getInstance().get("xht_isolated_player_engine"));
    // The destroyed engine's messenger answers nothing any more.
    assertEquals(
        "notImplemented",
        Phone.show(DartMessenger.of(engine).callFromDart("x0.i1", "finish", null)));
  }

  @Test
  public void aTouchOnTheDetachedEngineIsSwallowedOnce() throws Exception {
    Phone phone = openLight();
    Activity player = phone.activity(X3).get();
    // The failure is made on the touch dispatch path, as FlutterJNI's own would be.
    List<Supplier<RuntimeException>> next = new ArrayList<>();
    // The listener throws whatever the first supplier in next produces, so each case below just
    // swaps that supplier.
    player.getWindow().getDecorView().setOnTouchListener((v, e) -> {
      throw next.get(0).get();
    });
    MotionEvent touch =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);

    next.add(() -> new IllegalStateException("some other failure"));
    // An unrelated exception is passed through to the caller.
    assertThrows(IllegalStateException.class, () -> player.dispatchTouchEvent(touch));
    // The same message from outside FlutterJNI is not the race either.
    next.set(0, () -> new RuntimeException("FlutterJNI is not attached to native"));
    assertThrows(RuntimeException.class, () -> player.dispatchTouchEvent(touch));
    // Neither of the failures above finishes the player.
    assertFalse(player.isFinishing());

    // Clears the log so the count at the end sees only the detached-engine touches.
    ShadowLog.clear();
    next.set(0, IsolatedEngineJobsTest::detachedJni);
    // With a FlutterJNI frame on top, the touch is reported as handled and the player starts
    // finishing.
    assertTrue(player.dispatchTouchEvent(touch));
    assertTrue(player.isFinishing());
    assertTrue(player.dispatchTouchEvent(touch));
    // A second such touch is swallowed too, but only one line is logged under this tag.
    assertEquals(1, ShadowLog.getLogsForTag("XhtIsolatedPlayer").size());
  }

  /** The exception FlutterJNI throws when a touch reaches an engine no longer attached. */
  private static RuntimeException detachedJni() {
    RuntimeException e =
        new RuntimeException("Cannot execute operation because FlutterJNI is not attached to native.");
    // Puts a FlutterJNI.ensureAttachedToNative frame on top of the real trace; the earlier case
    // shows that the message alone is not enough.
    StackTraceElement[] own = e.getStackTrace();
    StackTraceElement[] trace = new StackTraceElement[own.length + 1];
    trace[0] = new StackTraceElement("io.flutter.embedding.engine.FlutterJNI", "ensureAttachedToNative", "FlutterJNI.java", 1);
    System.arraycopy(own, 0, trace, 1, own.length);
    e.setStackTrace(trace);
    return e;
  }
}
