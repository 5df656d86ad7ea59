/*
 * Drives the running app through the Phone harness and checks MainActivity's small platform
 * channels. A test either calls a channel method with phone.call and checks the reply, or records
 * the size of phone.sent before an action and reads only what was sent to Dart after it.
 * phone.settle(20) is called before such reads, so the messages queued by the action have been
 * delivered.
 */
package com.sytedor.tbg.wjapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import app.foreground.RequestCache;
import com.sytedor.tbg.wjapp.start.Phone;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's small channels (x0.d0, x0.w0, x0.t0, x0.p0, x0.u0) through the running app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
  /**
   * Class name used with phone.activity and phone.lifecycle to reach the main activity.
   */
  private static final String MAIN = "com.sytedor.tbg.wjapp.MainActivity";

  /**
   * Takes alternating key, value pairs; an odd-length argument list makes kv[i + 1] throw
   * ArrayIndexOutOfBoundsException.
   */
  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /** What the app sent to Dart since mark, in order. */
  private static List<String> sentSince(Phone phone, int mark) {
    synchronized (phone.sent) {
      // subList is only a view, so the slice is copied while holding the list's lock; later
      // appends cannot change what the caller gets back.
      return new ArrayList<>(phone.sent.subList(mark, phone.sent.size()));
    }
  }

  @Test
  public void memoryInfoReportsTheSystemsFigures() throws Exception {
    Phone phone = Phone.start(null);
    DartMessenger.Reply reply = phone.call("x0.d0", "getMemoryInfo", null);
    // The expected figures work out to 4 GiB total, 2 GiB available and a 256 MiB threshold.
    assertEquals(
        "{totalMemBytes=4294967296, availMemBytes=2147483648, thresholdBytes=268435456,"
            + " lowMemory=false, isLowRamDevice=false}",
        Phone.show(reply));
  }

  @Test
  public void cutoutLayoutGoesToShortEdgesAndBackToTheSavedMode() throws Exception {
    Phone phone = Phone.start(null);
    Activity activity = phone.activity(MAIN).get();
    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
    // Starts from NEVER (2), so the restore below has a saved mode that differs from short edges.
    attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    activity.getWindow().setAttributes(attrs);

    Map<String, Object> reason = map("reason", "test");
    assertEquals(Boolean.TRUE, phone.call("x0.w0", "enableFullscreenCutoutLayout", reason).result);
    // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.
    assertEquals(1, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    assertEquals(Boolean.TRUE, phone.call("x0.w0", "restoreFullscreenCutoutLayout", reason).result);
    // Restore puts back the NEVER (2) that was in place before enable.
    assertEquals(2, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

    // ALWAYS (3) is kept as it is on API 30+; restoring afterwards leaves it.
    attrs = activity.getWindow().getAttributes();
    attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    activity.getWindow().setAttributes(attrs);
    assertEquals(Boolean.TRUE, phone.call("x0.w0", "enableFullscreenCutoutLayout", reason).result);
    assertEquals(3, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    assertEquals(Boolean.TRUE, phone.call("x0.w0", "restoreFullscreenCutoutLayout", reason).result);
    assertEquals(3, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
  }

  @Test
  public void labelRenderAnswersPngOrErrorsAndAConfigChangeInvalidates() throws Exception {
    Phone phone = Phone.start(null);
    byte[] png =
        (byte[]) phone.call("x0.t0", "render", map("text", "Hello", "fontSize", 24)).result;
    // 0x89 followed by the ASCII letters PNG is the start of the PNG file signature.
    assertEquals((byte) 0x89, png[0]);
    assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

    // Phone.show renders an error as code, message and details; the details here are null.
    assertEquals("error bad_args Missing arguments null", Phone.show(phone.call("x0.t0", "render", null)));
    assertEquals(
        "error render_failed Complete labels must be single-line null",
        Phone.show(
            phone.call("x0.t0", "render", map("text", "a", "maxLines", 2, "complete", true))));
    // A method this channel does not handle is answered with notImplemented.
    assertEquals("notImplemented", Phone.show(phone.call("x0.t0", "diagnosticFont", null)));

    int mark = phone.sent.size();
    // A configuration change on the main activity is expected to send exactly one invalidate on
    // x0.t0.
    phone.lifecycle("config", MAIN);
    phone.settle(20);
    assertEquals(List.of("x0.t0.invalidate null"), sentSince(phone, mark));
  }

  @Test
  public void memoryPressureIsForwardedByLevelAndPictureInPicture() throws Exception {
    Phone phone = Phone.start(null);
    int mark = phone.sent.size();
    // Of these levels, 5 and 20 send nothing while 10, 15, 40 and 60 are forwarded. Level 20 is
    // forwarded later only while in picture-in-picture.
    for (int level : new int[] {5, 10, 15, 20, 40, 60}) phone.trim(level);
    // onLowMemory is forwarded as level -1.
    phone.lowMemory();
    phone.pip(true);
    phone.trim(20);
    phone.pip(false);
    phone.settle(20);
    assertEquals(
        List.of(
            "x0.p0.memoryPressure {level=10, inPictureInPicture=false}",
            "x0.p0.memoryPressure {level=15, inPictureInPicture=false}",
            "x0.p0.memoryPressure {level=40, inPictureInPicture=false}",
            "x0.p0.memoryPressure {level=60, inPictureInPicture=false}",
            "x0.p0.memoryPressure {level=-1, inPictureInPicture=false}",
            "x0.p0.modeChanged {inPictureInPicture=true}",
            "x0.p0.memoryPressure {level=20, inPictureInPicture=true}",
            "x0.p0.modeChanged {inPictureInPicture=false}"),
        sentSince(phone, mark));
  }

  @Test
  public void mediaActionBroadcastsReachDartAsActions() throws Exception {
    Phone phone = Phone.start(null);
    int mark = phone.sent.size();
    for (String a : new String[] {"a0", "a1", "a2"}) {
      // setPackage keeps each broadcast inside the app's own package. a0, a1 and a2 should arrive
      // as rewind, togglePlayPause and forward, in that order.
      phone.app.sendBroadcast(
          new Intent("com.sytedor.tbg.wjapp.x1." + a).setPackage(phone.app.getPackageName()));
    }
    phone.settle(20);
    assertEquals(
        List.of(
            "x0.p0.action {action=rewind}",
            "x0.p0.action {action=togglePlayPause}",
            "x0.p0.action {action=forward}"),
        sentSince(phone, mark));
  }

  @Test
  public void applicationLogsEachMemoryPressure() throws Exception {
    Phone phone = Phone.start(null);
    // Clears earlier log output, so only the two calls below are compared.
    ShadowLog.clear();
    phone.app.onTrimMemory(15);
    phone.app.onLowMemory();
    List<String> logged = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MemoryPressureLog")) logged.add(item.msg);
    assertEquals(
        List.of(
            "level=15 source=XhtApplication.onTrimMemory",
            "level=-1 source=XhtApplication.onLowMemory"),
        logged);
  }

  @Test
  public void destroyRemovesTheRequestChannelAndSendsNoMoreEvents() throws Exception {
    Phone phone = Phone.start(null);
    FlutterEngine engine = ((FlutterActivity) phone.activity(MAIN).get()).getFlutterEngine();
    DartMessenger dart = DartMessenger.of(engine);
    // RequestCache.channels is keyed by the engine itself, and the destroy below must remove the
    // entry.
    assertTrue(RequestCache.channels.containsKey(engine));
    assertEquals("notImplemented", Phone.show(dart.callFromDart("x0.u0", "anything", null)));

    // The activity is fetched before destroy, so it can still be called directly afterwards.
    Activity main = phone.activity(MAIN).get();
    phone.lifecycle("destroy", MAIN);
    assertFalse(RequestCache.channels.containsKey(engine));
    int mark = phone.sent.size();
    // A trim on the destroyed activity must send nothing to Dart.
    main.onTrimMemory(15);
    phone.settle(20);
    assertEquals(List.of(), sentSince(phone, mark));
  }
}
