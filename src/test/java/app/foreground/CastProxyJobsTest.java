/*
 * Robolectric tests that drive the cast proxy channel the way Dart calls it, then check two
 * things: the reply Dart gets, and the life of CastProxyForegroundService. A start goes one of two
 * ways. Phone.call answers only once the start has been taken, as its TRUE results show. Otherwise
 * pendingStart holds the start intent, so the test can first let time pass, send a newer start,
 * stop, or destroy the window, and only then deliver it. CastBridge keeps the pending start in
 * static fields, which setup resets before each test. The main looper is moved by hand to check
 * the four-second answer window and the eight-second keep-alive.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import com.sytedor.tbg.wjapp.CastProxyForegroundService;
import com.sytedor.tbg.wjapp.start.Phone;
import io.flutter.embedding.engine.dart.DartMessenger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cast proxy on x0.c0: Dart starts CastProxyForegroundService with a device name and a request
 * token and hears whether the service took that start; Dart or the user stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class CastProxyJobsTest {
    /**
     * Channel every call here goes to; messages sent back to Dart show up in phone.sent prefixed
     * with it, as in "x0.c0.stopRequested null".
     */
    private static final String C0 = "x0.c0";
    /**
     * Action the bridge puts on a start intent; a stop from Dart carries the matching STOP action
     * instead.
     */
    private static final String START = "com.sytedor.tbg.wjapp.cast_proxy.START";
    private Phone phone;

    @Before
    public void startApp() throws Exception {
        // The pending start lives in statics, which the tests of this class share.
        CastBridge.activeDeviceName = null;
        CastBridge.activeRequestToken = null;
        CastBridge.pendingCallback = null;
        // Tests reuse tokens such as t1 and t2, so the request sets are emptied as well as the
        // single fields, so that no token is judged against an earlier test's requests.
        CastBridge.activeRequests.clear();
        CastBridge.finishedRequests.clear();
        phone = Phone.start(null);
    }

    /**
     * Builds the arguments Dart would send. A null deviceName leaves the key out entirely rather
     * than mapping it to null, while requestToken is always put, even when empty.
     */
    private static Map<String, Object> args(String deviceName, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (deviceName != null) m.put("deviceName", deviceName);
        m.put("requestToken", token);
        return m;
    }

    /** Dart's start, whose service start is left for the test to run: {reply, intent}. */
    private Object[] pendingStart(String token) throws Exception {
        // callFromDart hands back the reply unanswered; it is answered later, when the service
        // takes the start or the start is refused.
        DartMessenger.Reply reply = phone.dart().callFromDart(C0, "start", args("TV", token));
        // The start the bridge asked for is only recorded, so the service does not exist until the
        // test delivers this intent.
        Intent intent = shadowOf(phone.app).getNextStartedService();
        assertNotNull(intent);
        return new Object[] {reply, intent};
    }

    /**
     * Looks up the controller Phone keeps for the service's component; null means the service
     * never ran or has been stopped and removed.
     */
    private CastProxyForegroundService service() {
        ServiceController<? extends Service> c =
                phone.services.get(new ComponentName(phone.app, CastProxyForegroundService.class));
        return c == null ? null : (CastProxyForegroundService) c.get();
    }

    /**
     * Runs the main looper's timers due within ms, then settles Phone so anything they posted,
     * such as a service stop, also runs.
     */
    private void later(long ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        phone.settle(0);
    }

    @Test
    public void anAcceptedCastStaysForegroundForEightSecondsAfterItsLatestStart() throws Exception {
        // The name has spaces at both ends; the intent's extra shows it trimmed to "Living room
        // TV".
        DartMessenger.Reply reply = phone.dart().callFromDart(C0, "start", args(" Living room TV ", "t1"));
        Intent intent = shadowOf(phone.app).getNextStartedService();
        assertEquals(START, intent.getAction());
        assertEquals("Living room TV", intent.getStringExtra("deviceName"));
        assertEquals("t1", intent.getStringExtra("requestToken"));
        assertFalse(reply.replied);
        phone.startService(intent);
        // Delivering the intent is what answers Dart with true.
        assertEquals(Boolean.TRUE, reply.result);
        CastProxyForegroundService service = service();
        assertEquals(6201, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's title ends with the trimmed device name.
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).endsWith("Living room TV"));

        // Each accepted start restarts the countdown.
        later(5_000);
        // A second accepted start at 5 s moves the stop from 8 s to 13 s.
        assertEquals(Boolean.TRUE, phone.call(C0, "start", args("TV", "t2")).result);
        later(5_000);
        // At 10 s, 8 s after the first start but only 5 s after the second, the service is still
        // running.
        assertNotNull(service());
        later(3_000);
        // At 13 s, 8 s after the latest start, the service is gone and has left the foreground.
        assertNull(service());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aStartWithoutATokenOrNotTakenWithinFourSecondsIsRefused() throws Exception {
        // No device name and an empty token: refused at once, and no service start is asked for.
        assertEquals(Boolean.FALSE, phone.call(C0, "start", args(null, "")).result);
        assertNull(shadowOf(phone.app).getNextStartedService());

        Object[] start = pendingStart("t1");
        DartMessenger.Reply reply = (DartMessenger.Reply) start[0];
        // At 3,999 ms the start is still unanswered; one more millisecond, at 4,000 ms, refuses
        // it.
        ShadowLooper.idleMainLooper(3_999, TimeUnit.MILLISECONDS);
        assertFalse(reply.replied);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Boolean.FALSE, reply.result);
        // The service that comes late refuses the token and stops.
        phone.startService((Intent) start[1]);
        phone.settle(0);
        assertNull(service());
    }

    @Test
    public void aNewerStartMakesThePendingOneStaleWhileTheAcceptedCastGoesOn() throws Exception {
        assertEquals(Boolean.TRUE, phone.call(C0, "start", args("Kitchen", "t1")).result);
        // t2 is left pending while the Kitchen cast of t1 is running.
        Object[] stale = pendingStart("t2");
        // Starting t3 while t2 waits refuses t2 at once.
        Object[] current = pendingStart("t3");
        assertEquals(Boolean.FALSE, ((DartMessenger.Reply) stale[0]).result);

        // The stale intent arrives, yet the running cast keeps its Kitchen title rather than
        // taking the "TV" name carried by t2.
        phone.startService((Intent) stale[1]);
        phone.settle(0);
        CastProxyForegroundService service = service();
        assertNotNull(service);
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)
                .endsWith("Kitchen"));
        // t3 is still unanswered; only delivering its own intent answers it.
        assertFalse(((DartMessenger.Reply) current[0]).replied);
        phone.startService((Intent) current[1]);
        assertEquals(Boolean.TRUE, ((DartMessenger.Reply) current[0]).result);
    }

    @Test
    public void dartsStopEndsTheCastOrCancelsTheStartUnderWay() throws Exception {
        assertEquals(Boolean.TRUE, phone.call(C0, "start", args("TV", "t1")).result);
        // Stopping with the active token answers true and asks the system to stop the service.
        assertEquals(Boolean.TRUE, phone.call(C0, "stop", args(null, "t1")).result);
        Intent stop = shadowOf(phone.app).getNextStoppedService();
        assertEquals("com.sytedor.tbg.wjapp.cast_proxy.STOP", stop.getAction());
        CastProxyForegroundService service = service();
        // The test destroys the stopped service itself and drops it from Phone's map; destroying
        // it leaves the foreground.
        phone.services.remove(stop.getComponent()).destroy();
        assertTrue(shadowOf(service).isForegroundStopped());

        Object[] start = pendingStart("t2");
        // Stopping a start still pending refuses it, and no service stop is requested because no
        // service runs.
        assertEquals(Boolean.TRUE, phone.call(C0, "stop", args(null, "t2")).result);
        assertEquals(Boolean.FALSE, ((DartMessenger.Reply) start[0]).result);
        assertNull(shadowOf(phone.app).getNextStoppedService());
        phone.startService((Intent) start[1]);
        phone.settle(0);
        assertNull(service());
    }

    @Test
    public void theUsersStopFromTheNotificationOrTheMediaSessionReachesDart() throws Exception {
        assertEquals(Boolean.TRUE, phone.call(C0, "start", args("TV", "t1")).result);
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(1, notification.actions.length);
        // The action's saved intent is delivered to the service as a tap on the notification would
        // deliver it.
        phone.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // Dart hears stopRequested, with no arguments, as soon as the stop is delivered; the
        // service goes once Phone settles.
        assertEquals("x0.c0.stopRequested null", phone.sent.get(phone.sent.size() - 1));
        phone.settle(0);
        assertNull(service());

        // The media session's stop, and its pause alike, end the cast the same way.
        assertEquals(Boolean.TRUE, phone.call(C0, "start", args("TV", "t2")).result);
        sessionCallback().onStop();
        phone.settle(0);
        assertNull(service());
        assertEquals(Boolean.TRUE, phone.call(C0, "start", args("TV", "t3")).result);
        sessionCallback().onPause();
        phone.settle(0);
        assertNull(service());
        // Each of the three ended casts (notification, onStop, onPause) sent exactly one
        // stopRequested.
        assertEquals(3, phone.sent.stream().filter("x0.c0.stopRequested null"::equals).count());
    }

    @Test
    public void theUsersStopReachesDartAfterAnOlderAppWindowCloses() throws Exception {
        ActivityController<? extends Activity> older = phone.activity("com.sytedor.tbg.wjapp.MainActivity");
        phone.launch(new Intent().setClassName(phone.app, "com.sytedor.tbg.wjapp.MainActivity"));
        // The older window is destroyed after a newer one is launched, so the stop must still
        // reach Dart with only the newer window left.
        older.pause().stop().destroy();
        phone.activities.remove(older);
        assertEquals(Boolean.TRUE, phone.call(C0, "start", args("TV", "t1")).result);
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        phone.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals("x0.c0.stopRequested null", phone.sent.get(phone.sent.size() - 1));
    }

    /**
     * The callback that the service gave its media session. Robolectric's MediaSession has no
     * controller that reaches it, so the test calls it as the system's media controls would.
     */
    private MediaSession.Callback sessionCallback() {
        // Two reflective steps: the session's mCallback field holds an object whose own mCallback
        // field is the callback.
        Object handler = ReflectionHelpers.getField(service().getMediaSession(), "mCallback");
        return ReflectionHelpers.getField(handler, "mCallback");
    }

    @Test
    public void closingTheAppRefusesTheStartUnderWay() throws Exception {
        Object[] start = pendingStart("t1");
        // Destroying the window refuses the pending start and leaves CastBridge.channel null.
        phone.lifecycle("destroy", "com.sytedor.tbg.wjapp.MainActivity");
        assertEquals(Boolean.FALSE, ((DartMessenger.Reply) start[0]).result);
        assertNull(CastBridge.channel);
        // The late intent finds its start refused, and the service does not stay.
        phone.startService((Intent) start[1]);
        phone.settle(0);
        assertNull(service());
    }
}
